package com.melvarex.model;

/**
 * The content search offered by the application: none, or the web search reached from the
 * overview, which also enables searching inside the reader.
 */
public enum SearchMode {
    NONE,
    WEB;

    /**
     * Matches the constant name in any case, e.g. "web"; an empty or unknown value gives NONE.
     */
    public static SearchMode fromString(String str) {
        // A null str also gives NONE, since equalsIgnoreCase is false for null.
        for (SearchMode value : values()) {
            if (value.name().equalsIgnoreCase(str)) {
                return value;
            }
        }
        return NONE;
    }
}
