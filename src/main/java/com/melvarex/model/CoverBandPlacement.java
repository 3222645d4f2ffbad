package com.melvarex.model;

/**
 * Where the band drawn across a cover corner is placed, or NONE to hide it.
 */
public enum CoverBandPlacement {
    NONE,
    LEFT,
    RIGHT;

    /**
     * Matches the constant name in any case, e.g. "left"; an empty or unknown value gives NONE.
     */
    public static CoverBandPlacement fromString(String str) {
        // A null str also gives NONE, since equalsIgnoreCase is false for null.
        for (CoverBandPlacement value : values()) {
            if (value.name().equalsIgnoreCase(str)) {
                return value;
            }
        }
        return NONE;
    }
}
