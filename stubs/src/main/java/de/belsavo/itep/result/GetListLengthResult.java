/*
 * Stand-in for the iTEP runtime library, which no registry serves (see README.md).
 */
package de.belsavo.itep.result;

import de.belsavo.itep.ItepConstant;

public final class GetListLengthResult {
    private final ItepConstant result;
    private final int length;

    public GetListLengthResult(ItepConstant result, int length) {
        this.result = result;
        this.length = length;
    }

    public ItepConstant getResult() {
        return result;
    }

    public int getLength() {
        return length;
    }
}
