/*
 * Stand-in for the iTEP runtime library, which no registry serves (see README.md).
 */
package de.belsavo.itep.result;

import de.belsavo.itep.ItepConstant;

public final class GetAdvancedContentResult {
    private final ItepConstant result;

    public GetAdvancedContentResult(ItepConstant result) {
        this.result = result;
    }

    public ItepConstant getResult() {
        return result;
    }
}
