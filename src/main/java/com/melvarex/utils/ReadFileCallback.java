package com.melvarex.utils;

/**
 * Receives the content of a file read in the background by GenericFileUtils, on the main thread.
 */
public interface ReadFileCallback {

    /**
     * @param data The decrypted content, or an empty string when the file is missing or unreadable
     */
    void onReturnData(String data);
}
