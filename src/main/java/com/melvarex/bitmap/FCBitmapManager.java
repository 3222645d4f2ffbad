package com.melvarex.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.melvarex.utils.FCException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * FCBitmapManager class, reponsible for loading and kept loaded bitmaps
 *
 */
public class FCBitmapManager
{
	/** Singleton instance */
	static public FCBitmapManager g_oInstance = new FCBitmapManager();
	/**
	 * Set by initFromActivity; resource loading throws while this is null.
	 */
	public Context m_oContext;
	/**
	 * URL to the listeners waiting for its download; a present key means a download is already
	 * running, so each URL is fetched once.
	 */
	public HashMap<String, ArrayList<FCBitmapLoadListener> > m_oCurrentDownloads = new HashMap<String, ArrayList<FCBitmapLoadListener> >();
	/// in bytes
	public int m_nMaxSize = 4 * 1024 * 1024;
	/**
	 * Every loaded bitmap; m_nAvailable equals m_nMaxSize minus the sizes of the bitmaps listed
	 * here.
	 */
	public ArrayList<FCBitmap> m_oBitmaps = new ArrayList<FCBitmap>();
	/// in bytes
	public int m_nAvailable = m_nMaxSize;
	
	/**
	 * Init FCBitmapManager from activity's onCreate method. Must be called before any other use of FCBitmapManager.
	 * @param oContext Activity Context
	 */
	public void initFromActivity(Context oContext)
	{
		// Leave some memory for other uses
		m_nMaxSize = (int)(Runtime.getRuntime().maxMemory() - 6000000);
		// Accounting restarts from the new limit, so this should run before any bitmap is loaded.
		m_nAvailable = m_nMaxSize;
		FCBitmapManager.g_oInstance.m_oContext = oContext;
	}

	/**
	 * Get bitmap from built-in resources (Android-compiled (jpeg/png), or raw (bmp))
	 * @param nId Resource ID
	 * @return Locked bitmap object
	 * @throws FCException
	 */
	public synchronized FCBitmap getFromResources(int nId) throws FCException
	{
		// increment counts
		for (FCBitmap bmp : m_oBitmaps)
		{
			// m_nCount rises on every lookup and the hit is decremented back, so it counts
			// requests since the bitmap was last used; a high count means long unused.
			++bmp.m_nCount;
		}
		
		// look for pre-loaded bitmap of same resource (source 1 = built-in resources), if found - return it
		for (FCBitmap bmp : m_oBitmaps)
		{
			if (bmp.m_nSource == 1 && bmp.m_nResId == nId)
			{
				bmp.m_nCount--;
				bmp.m_bLocked = true;
				return bmp;
			}
		}
	
		// else, get approximate size of requested bitmap
		int nSize = getBitmapSizeFromResources(nId);
		// if too big even for empty memory
		if (nSize >= m_nMaxSize)
			throw new FCException("Requested bitmap does not fit into memory");
		// else, if not enough free memory => free memory
		if (m_nAvailable < nSize)
			freeSomeMemoryIntern(nSize);
	
		// now load bitmap (memory should be available)
		FCBitmap bmp = new FCBitmap();
		bmp.m_nSource = 1;
		bmp.m_nResId = nId;
		bmp.m_nUncompressedSize = nSize;
		bmp.m_oBmp = getBitmapFromResources(nId);
		bmp.m_nWidth = bmp.m_oBmp.getWidth();
		bmp.m_nHeight = bmp.m_oBmp.getHeight();
		bmp.m_nCount = 0;
		bmp.m_bRecycled = false;
	
		// update available memory
		m_nAvailable -= nSize;
	
		// add to vector
		m_oBitmaps.add(bmp);
		bmp.m_bLocked = true;
		
		return bmp;
	}

	/**
	 * Free some memory. Bitmaps taken from resources will be freed before another ones. Bitmap to be freed is the one used least (ex. at same count, biggest one). This is a blocking method.
	 * @param nBytesSize Amount of memory to recover (in bytes) - if -1, try to recover as much as possible
	 * @throws FCException
	 */
	public synchronized void freeSomeMemory(int nBytesSize) throws FCException
	{
		freeSomeMemoryIntern(nBytesSize);
	}

	private void freeSomeMemoryIntern(int nBytesSize) throws FCException
	{
		// A request of -1 loops until nothing unlocked remains, then it is set to 0 to leave the
		// loop.
		while (nBytesSize - m_nAvailable > 0 || nBytesSize == -1)
		{
			FCBitmap toUnloadFromResources = null;
			FCBitmap toUnloadFromElsewhere = null;
			for (FCBitmap bmp : m_oBitmaps)
			{
				if (!bmp.m_bLocked)
				{
					// if from resources:
					if (bmp.m_nSource == 1)
					{
						// Among unlocked bitmaps, pick the one with the highest count, breaking
						// ties with the larger size.
						if (toUnloadFromResources == null || toUnloadFromResources.m_nCount < bmp.m_nCount || (toUnloadFromResources.m_nCount == bmp.m_nCount && toUnloadFromResources.m_nUncompressedSize < bmp.m_nUncompressedSize))
							toUnloadFromResources = bmp;
					}
					else
					{
						if (toUnloadFromElsewhere == null || toUnloadFromElsewhere.m_nCount < bmp.m_nCount || (toUnloadFromElsewhere.m_nCount == bmp.m_nCount && toUnloadFromElsewhere.m_nUncompressedSize < bmp.m_nUncompressedSize))
							toUnloadFromElsewhere = bmp;
					}
				}
			}
			
			// if ressources bitmap has been found => unload it
			if (toUnloadFromResources != null)
			{
				// Resource bitmaps are evicted first because they can be reloaded from the
				// package.
				unloadIntern(toUnloadFromResources);
			}
			// else, look for other one
			else if (toUnloadFromElsewhere != null)
			{
				unloadIntern(toUnloadFromElsewhere);
			}
			else
			{
				// nothing found, but we tried to free as much as possible => OK
				if (nBytesSize == -1)
				{
					nBytesSize = 0;
				}
				// clean exception
				else
				{
					// Every remaining bitmap is locked, so the request cannot be met.
					throw new FCException("Cannot free the requested quantity of memory");
				}
			}
			
			// Sleep just in case...
			try {
				// The whole loop runs under the manager lock, so these sleeps block all other
				// callers too.
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Unload bitmap
	 * @param bmp Bitmap
	 */
	public synchronized void unload(FCBitmap bmp)
	{
		unloadIntern(bmp);
	}

	private void unloadIntern(FCBitmap bmp)
	{
		// unload bitmap
		bmp.m_oBmp.recycle();
		// Marking recycled lets lockBitmap refuse handles that callers still hold.
		bmp.m_bRecycled = true;
	
		// remove from vector
		m_oBitmaps.remove(bmp);
	
		// free available memory
		m_nAvailable += bmp.m_nUncompressedSize;
	}

	/**
	 * Get size of bitmap stored in app resources
	 * @param nId Bitmap ID
	 * @return Size of bitmap
	 * @throws FCException
	 */
	private int getBitmapSizeFromResources(int nId) throws FCException
	{
		if (m_oContext == null || m_oContext.getResources() == null)
		{
			throw new FCException("Exception caught while getting resources");
		}
	
		// read the img from stream
		InputStream bis = m_oContext.getResources().openRawResource(nId);	
	
		// get size
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(bis, null, bitmapOptions);
	
		// Size assumes 4 bytes per pixel; 100x50 gives 20000 bytes. Only the header is decoded, so
		// no pixel memory is used.
		return bitmapOptions.outWidth * bitmapOptions.outHeight << 2;
	}

	/**
	 * Get bitmap from app resources
	 * @param nId Bitmap ID
	 * @return Bitmap object
	 * @throws FCException
	 */
	private Bitmap getBitmapFromResources(int nId) throws FCException
	{
		Bitmap oBmp;
		
		try
		{
			// read the img from stream
			InputStream bis = m_oContext.getResources().openRawResource(nId);	
			oBmp = BitmapFactory.decodeStream(bis);
		}
		catch (OutOfMemoryError e)
		{
			throw new FCException("Out of memory exception caught while loading bitmap from resources");
		}

		return oBmp;
	}

	/**
	 * Lock/get an already loaded bitmap. Locking a bitmap will ensure it will not be unloaded out of memory (while locked).
	 * @param img Bitmap
	 * @return Bitmap object if bitmap has not been unloaded, or null
	 */
	public synchronized FCBitmap lockBitmap(FCBitmap img)
	{
		// A recycled bitmap has been removed from the manager and cannot be drawn.
		if (img.m_bRecycled)
			return null;
		
		img.m_bLocked = true;
		return img;
	}

	/**
	 * Get bitmap from URL (thread-safe)
	 * @param a_sURL URL to download from (bitmaps only)
	 * @param listener Object to notify when loading is complete
	 * @return Already loaded Bitmap object (from memory, no download involved), or null
	 */
	public synchronized FCBitmap getBitmapFromURLAsync(final String a_sURL, FCBitmapLoadListener listener)
	{
		// increment counts
		for (FCBitmap bmp : m_oBitmaps)
		{
			++bmp.m_nCount;
		}
		
		// look for pre-loaded bitmap of same URL (source 2 = URL), if found - return it
		for (FCBitmap bmp : m_oBitmaps)
		{
			if (bmp.m_nSource == 2 && bmp.m_sURL.equals(a_sURL))
			{
				bmp.m_nCount--;
				bmp.m_bLocked = true;
				return bmp;
			}
		}
		
		// The thread is created here but only started if no download for this URL is already
		// pending.
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				Bitmap downloaded = null;
				
				// download it
				// UNsafe code
				try
				{
					URL oURL = new URL(a_sURL);
					URLConnection oURLConn = oURL.openConnection();
					oURLConn.setUseCaches(true);
					downloaded = BitmapFactory.decodeStream(oURLConn.getInputStream());
					oURLConn.getInputStream().close();
				}
				catch (IOException e)
				{
					downloaded = null;
				}
				// End of unsafe code
				
				// data could not be decoded as a bitmap
				if (downloaded == null)
				{
					synchronized (m_oCurrentDownloads)
					{
						m_oCurrentDownloads.remove(a_sURL);
					}
					return;
				}
				
				// Takes the manager lock, so the manager state is updated as under the
				// synchronized public methods.
				synchronized (g_oInstance)
				{
					// else, get approximate size of requested bitmap
					int nSize = downloaded.getWidth() * downloaded.getHeight() << 2;
					// if too big even for empty memory
					if (nSize >= m_nMaxSize)
					{
						downloaded.recycle();
						return;
					}
					// else, if not enough free memory => free memory
					if (m_nAvailable < nSize)
					{
						try
						{
							freeSomeMemoryIntern(nSize);
						}
						catch (FCException e)
						{
							downloaded.recycle();
							return;
						}
					}
				
					// now load bitmap (memory should be available)
					FCBitmap bmp = new FCBitmap();
					bmp.m_nSource = 2;
					bmp.m_nUncompressedSize = nSize;
					bmp.m_oBmp = downloaded;
					bmp.m_nWidth = bmp.m_oBmp.getWidth();
					bmp.m_nHeight = bmp.m_oBmp.getHeight();
					bmp.m_nCount = 0;
					bmp.m_bRecycled = false;
					bmp.m_sURL = a_sURL;
				
					// update available memory
					m_nAvailable -= nSize;
				
					// add to vector
					m_oBitmaps.add(bmp);
					bmp.m_bLocked = true;

					// notify bitmap has been loaded
					synchronized (m_oCurrentDownloads)
					{
						// The listeners are called while both locks are held, so they should not
						// block.
						ArrayList<FCBitmapLoadListener> listeners = m_oCurrentDownloads.get(a_sURL);
						for (FCBitmapLoadListener listener : listeners)
						{
							listener.bitmapLoaded(bmp);
						}
						m_oCurrentDownloads.remove(a_sURL);
					}
				}
			}
		};
		
		synchronized (m_oCurrentDownloads)
		{
			// A second caller for the same URL is only added to the waiting list and gets null
			// now, with the bitmap later through its listener.
			if (m_oCurrentDownloads.containsKey(a_sURL))
			{
				ArrayList<FCBitmapLoadListener> l = m_oCurrentDownloads.get(a_sURL);
				if (!l.contains(listener))
					l.add(listener);
				// null means the bitmap will arrive through the listener.
				return null;
			}
			ArrayList<FCBitmapLoadListener> o = new ArrayList<FCBitmapLoadListener>();
			o.add(listener);
			m_oCurrentDownloads.put(a_sURL, o);
		}
		
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();

		return null;
	}

	/**
	 * Get bitmap from URL
	 * @param a_sURL URL to download from (bitmaps only ; all errors are handled)
	 * @return Downloaded bitmap object, or null if download failed
	 */
	public synchronized FCBitmap getBitmapFromURL(final String a_sURL)
	{
		// increment counts
		for (FCBitmap bmp : m_oBitmaps)
		{
			++bmp.m_nCount;
		}
		
		// look for pre-loaded bitmap of same URL (source 2 = URL), if found - return it
		for (FCBitmap bmp : m_oBitmaps)
		{
			if (bmp.m_nSource == 2 && bmp.m_sURL.equals(a_sURL))
			{
				bmp.m_nCount--;
				bmp.m_bLocked = true;
				return bmp;
			}
		}
		
		class DLBmpThread extends Thread
		{
			Bitmap oBmp = null;
			
			@Override
			public void run()
			{
				// download it
				try
				{
					URL oURL = new URL(a_sURL);
					URLConnection oURLConn = oURL.openConnection();
					oURLConn.setUseCaches(true);
					oBmp = BitmapFactory.decodeStream(oURLConn.getInputStream());
					oURLConn.getInputStream().close();
				}
				catch (MalformedURLException e)
				{
					oBmp = null;
				}
				catch (IOException e)
				{
					Log.e("MelvarexLog", e.toString());
					oBmp = null;
				}
			}
		}
		
		final DLBmpThread dlbt = new DLBmpThread();
		dlbt.start();
		
		// The download runs on another thread, but this method waits for it while holding the
		// manager lock, so other manager calls stall until it finishes.
		while (dlbt.isAlive())
		{
			try {
				Thread.sleep(10);
			}
			catch (Exception e) {}
		}
		
		if (dlbt.oBmp == null)
			return null;
		
		// else, get approximate size of requested bitmap
		int nSize = dlbt.oBmp.getWidth() * dlbt.oBmp.getHeight() << 2;
		// if too big even for empty memory
		if (nSize >= m_nMaxSize)
		{
			dlbt.oBmp.recycle();
			return null;
		}
		// else, if not enough free memory => free memory
		if (m_nAvailable < nSize)
		{
			try
			{
				freeSomeMemoryIntern(nSize);
			}
			catch (FCException e)
			{
				dlbt.oBmp.recycle();
				return null;
			}
		}
	
		// now load bitmap (memory should be available)
		FCBitmap bmp = new FCBitmap();
		bmp.m_nSource = 2;
		bmp.m_nUncompressedSize = nSize;
		bmp.m_oBmp = dlbt.oBmp;
		bmp.m_nWidth = bmp.m_oBmp.getWidth();
		bmp.m_nHeight = bmp.m_oBmp.getHeight();
		bmp.m_nCount = 0;
		bmp.m_bRecycled = false;
		bmp.m_sURL = a_sURL;
	
		// update available memory
		m_nAvailable -= nSize;
	
		// add to vector
		m_oBitmaps.add(bmp);
		bmp.m_bLocked = true;
		
		return bmp;
	}
}
