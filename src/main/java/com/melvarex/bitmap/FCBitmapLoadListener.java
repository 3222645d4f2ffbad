package com.melvarex.bitmap;

/**
 * Notified by FCBitmapManager when a bitmap requested asynchronously has been downloaded.
 */
public interface FCBitmapLoadListener {

    void bitmapLoaded(FCBitmap oBmp);
}
