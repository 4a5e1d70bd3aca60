/*
 * Selects one of two fetch modes, each carrying a fixed integer code.
 */
package io.selvedex.sdk.domain.model;

public enum DfnInAppMessageFetchMode {
    USER_ID(0), ADID(1);

    public final int value;

    DfnInAppMessageFetchMode(int value) {
        this.value = value;
    }

    /**
     * Any code other than 0 maps to ADID, so 1, 5 and -1 all give ADID.
     */
    public static DfnInAppMessageFetchMode fromInteger(int value) {
        if (value == 0)
            return USER_ID;
        else
            return ADID;
    }

    public int getValue() {
        return value;
    }
}
