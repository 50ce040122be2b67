/*
 * Stand-in for the iTEP runtime library, which no registry serves (see README.md).
 */
package de.belsavo.itep.result;

import de.belsavo.itep.ItepConstant;

public final class GetListEntryResult {
    private final ItepConstant result;
    private final String entry;

    public GetListEntryResult(ItepConstant result, String entry) {
        this.result = result;
        this.entry = entry;
    }

    public ItepConstant getResult() {
        return result;
    }

    public String getEntry() {
        return entry;
    }
}
