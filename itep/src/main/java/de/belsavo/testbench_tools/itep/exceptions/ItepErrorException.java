package de.belsavo.testbench_tools.itep.exceptions;

import de.belsavo.itep.ItepConstant;

/**
 * Unchecked exception for a failed iTEP call (an error constant) or a failure around it.
 */
public class ItepErrorException extends RuntimeException {

    public ItepErrorException(ItepConstant result) {
        super("iTEP error: " + result);
    }

    public ItepErrorException(String message) {
        super(message);
    }

    public ItepErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public ItepErrorException(Throwable cause) {
        super(cause);
    }
}
