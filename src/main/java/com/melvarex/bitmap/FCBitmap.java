package com.melvarex.bitmap;

import android.graphics.Bitmap;

/**
 * A bitmap held by FCBitmapManager, with its size, where it came from (source 1 = resources,
 * 2 = URL) and the bookkeeping the manager uses to decide which bitmaps to free.
 */
public class FCBitmap {
    public Bitmap m_oBmp;
    public int m_nWidth;
    public int m_nHeight;
    public int m_nSource;
    public int m_nResId;
    public String m_sURL;
    public int m_nUncompressedSize;
    public int m_nCount;
    public boolean m_bLocked;
    public boolean m_bRecycled;
}
