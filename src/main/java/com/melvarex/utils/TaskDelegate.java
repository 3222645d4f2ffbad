package com.melvarex.utils;

/**
 * An interface to delegate tasks to another class or file.
 * This is used by the Utils class to delegate tasks that
 * require to get something asynchronously and then executes
 * something right after.
 */
public interface TaskDelegate {

    /**
     * A task that needs to be executed asynchronously.
     */
    String executeAsynchronously();

    /**
     * A task that needs to be executed right after the one
     * we execute asynchronously.
     */
    void executeOnCompletion(String result);

}
