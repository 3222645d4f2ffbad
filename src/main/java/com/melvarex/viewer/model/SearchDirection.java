package com.melvarex.viewer.model;

/**
 * Direction of a search through the document: from the displayed page itself (NONE), or on from
 * the next page forward or the previous page backward.
 */
public enum SearchDirection {
    NONE,
    FORWARD,
    BACKWARD
}
