/*
 * Stand-in for the iTEP runtime library, which no registry serves (see README.md).
 */
package de.belsavo.itep.result;

import de.belsavo.itep.ItepConstant;

public final class GetNextCommandResult {
    private final ItepConstant result;
    private final String command;

    public GetNextCommandResult(ItepConstant result, String command) {
        this.result = result;
        this.command = command;
    }

    public ItepConstant getResult() {
        return result;
    }

    public String getCommand() {
        return command;
    }
}
