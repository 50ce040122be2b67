/*
 * Stand-in for the iTEP runtime library, which no registry serves (see README.md).
 */
package de.belsavo.itep.result;

import de.belsavo.itep.ItepConstant;

public final class GetVariableResult {
    private final ItepConstant result;
    private final String value;

    public GetVariableResult(ItepConstant result, String value) {
        this.result = result;
        this.value = value;
    }

    public ItepConstant getResult() {
        return result;
    }

    public String getValue() {
        return value;
    }
}
