package com.melvarex.model;

/**
 * How signing in to a corporate account is kept between launches: never, always, or as the user
 * chooses with the sign-in checkbox.
 */
public enum CorporateAutoConnect {
    DISABLED,
    ENABLED,
    USER_DEFINED;

    /**
     * Matches the constant name in any case, e.g. "enabled"; an empty or unknown value gives
     * USER_DEFINED.
     */
    public static CorporateAutoConnect fromString(String str) {
        // A null str matches nothing, as equalsIgnoreCase is false for null, so it also gives
        // USER_DEFINED.
        for (CorporateAutoConnect value : values()) {
            if (value.name().equalsIgnoreCase(str)) {
                return value;
            }
        }
        return USER_DEFINED;
    }
}
