package com.melvarex.model;

/**
 * A model object that getters return in place of null; isNil tells such an empty placeholder
 * apart from a real value.
 */
public interface NullObject {

    /**
     * True for the placeholder; callers test this instead of comparing with null.
     */
    boolean isNil();
}
