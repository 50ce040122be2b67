/*
 * Stand-in for the iTEP runtime library, which no registry serves (see README.md).
 */
package de.belsavo.itep.result;

import de.belsavo.itep.ItepConstant;

public final class GetParameterResult {
    private final ItepConstant result;
    private final String name;
    private final String value;
    private final String valueType;

    public GetParameterResult(ItepConstant result, String name, String value, String valueType) {
        this.result = result;
        this.name = name;
        this.value = value;
        this.valueType = valueType;
    }

    public ItepConstant getResult() {
        return result;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getValueType() {
        return valueType;
    }
}
