package com.melvarex.viewer.events;

import android.graphics.Bitmap;

/**
 * Posted from the background for each page thumbnail rendered from the document; the receiver
 * stores it in the thumbnail cache.
 */
public class ThumbnailExtractedEvent {
    private final Bitmap bitmap;
    private final int pageIndex;

    public ThumbnailExtractedEvent(Bitmap bitmap, int pageIndex) {
        this.bitmap = bitmap;
        this.pageIndex = pageIndex;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
