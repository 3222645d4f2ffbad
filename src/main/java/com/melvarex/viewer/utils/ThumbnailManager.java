package com.melvarex.viewer.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.melvarex.viewer.controller.ReaderDataHolder;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Manager class that is in charge of returning and caching thumbnail bitmaps
 * for the pages of the magazine.
 */
public class ThumbnailManager
{
	private static ThumbnailManager instance = null;

	/**
	 * Cache for the thumbnails, it's used to keep in memory a number of
	 * bitmaps for a better performance.
	 */
	private LruCache<String, android.graphics.Bitmap> memoryCache;

	/**
	 * Delegate that will be called to get thumbnails missing from the cache
	 */
	private WeakReference<ThumbnailManagerDelegate> thumbnailManagerDelegateWeakReference;

	/**
	 * Return the thumbnail manager instance and if it's not created yet create
	 * it and return it.
	 * 
	 * @return the thumbnail manager instance of type ThumbnailManager
	 */
	public static ThumbnailManager getInstance() {
		// The lazy creation is not synchronized, so the first call is expected to come from one
		// thread.
		if (instance == null) instance = new ThumbnailManager();
		return instance;
	}

	/**
	 * Private constructor that will create a new instance of the
	 * ThumbnailManager class and setup a LruCache object used for having
	 * bitmaps in the memory.
	 */
	private ThumbnailManager() {
		// The maximum heap is converted to kilobytes to match the unit returned by sizeOf.
		final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
		// Take one eighth of available memory for the thumbnail cache.
		final int cacheSize = maxMemory / 8;

		// The delegate starts as an empty weak reference, so get() returns null and no null check
		// on the reference itself is needed.
		thumbnailManagerDelegateWeakReference = new WeakReference<ThumbnailManagerDelegate>(null);

		memoryCache = new LruCache<String, android.graphics.Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, android.graphics.Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items
				return bitmap.getByteCount() / 1024;
			}

		};
	}

	/**
	 * Sets the delegate used to get the thumbnails that aren't in the memory
	 * cache.
	 * 
	 * @param thumbnailManagerDelegate
	 *            The delegate providing the thumbnail bitmaps
	 */
	public void setThumbnailManagerDelegate(ThumbnailManagerDelegate thumbnailManagerDelegate) {
		// The delegate is held weakly, so the caller must keep its own reference or cache misses
		// stop being filled.
		thumbnailManagerDelegateWeakReference = new WeakReference<ThumbnailManagerDelegate>(thumbnailManagerDelegate);
	}

	/**
	 * Checks whether the bitmap for the thumbnail at the given path is cached
	 * in the memory cache.
	 * 
	 * @param path
	 *            The path used as the key for the thumbnail bitmap in the
	 *            memory.
	 * @return True if the bitmap for the thumbnail is cached.
	 */
	public boolean isThumbCached(String path) {
		return getBitmapFromMemCache(path) != null;
	}

	/**
	 * Adds a bitmap to the memory cache at the given key
	 * 
	 * @param path
	 *            The key to add the bitmap at
	 * @param bitmap
	 *            The bitmap to add to the memory
	 */
	public void addBitmapToMemoryCache(String path, android.graphics.Bitmap bitmap) {
		if (path == null || bitmap == null || bitmap.isRecycled()) return;
		// An existing usable entry is never replaced. A recycled entry counts as missing and is
		// overwritten.
		if (getBitmapFromMemCache(path) == null) memoryCache.put(path, bitmap);
	}

	/**
	 * Returns the bitmap that resides in cache for the thumbnail at the given
	 * path.
	 * 
	 * @param path
	 *            The path used as the key for the thumbnail bitmap
	 * @return The bitmap matching the path.
	 */
	private android.graphics.Bitmap getBitmapFromMemCache(String path) {
		android.graphics.Bitmap bitmap = memoryCache.get(path);
		// A recycled bitmap can still sit in the cache, and it is treated as a miss.
		if (bitmap == null || bitmap.isRecycled()) return null;
		return bitmap;
	}

	/**
	 * Returns the thumbnail bitmap from the memory cache. If it isn't residing in
	 * the memory cache it will try to get it from the
	 * {@link ThumbnailManagerDelegate} and cache it.
	 * 
	 * @param cacheKey
	 *            The key of the thumbnail to load
	 * @return The loaded bitmap of the thumbnail
	 */
	public android.graphics.Bitmap loadThumbBitmap(String cacheKey) {
		android.graphics.Bitmap bitmap = getBitmapFromMemCache(cacheKey);
		// The delegate is looked up again on the next line, so it can be collected in between and
		// give null there.
		if (bitmap == null && thumbnailManagerDelegateWeakReference.get() != null) {
			bitmap = thumbnailManagerDelegateWeakReference.get().getThumbnailBitmap(cacheKey);
			addBitmapToMemoryCache(cacheKey, bitmap);
		}
		return bitmap;
	}

	/**
	 * Loads a thumbnail and inserts it in the ImageView provided
	 * asynchronously.
	 * 
	 * @param cacheKey
	 *            the key of the thumbnail to load
	 * @param iv
	 *            the ImageView in which the bitmap of the thumbnail needs to be
	 *            inserted.
	 */
	public void loadThumbToImageViewAsynchronously(String cacheKey, ImageView iv) {
		loadThumbToImageViewAsynchronouslyFromPath(iv, cacheKey);
	}

	/**
	 * Loads a thumbnail bitmap and inserts it in the ImageView provided.
	 * This method will do this asynchronously.
	 * 
	 * @param iv
	 *            the ImageView in which the bitmap of the thumbnail needs to be
	 *            inserted with.
	 * @param path
	 *            the key of the thumbnail to load
	 */
	private void loadThumbToImageViewAsynchronouslyFromPath(ImageView iv, String path) {
		new LoadThumbTask(iv, path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Returns the thumbnail for a view index, combining two page thumbnails
	 * side by side when the view shows two pages.
	 */
	public android.graphics.Bitmap getConstructedThumbForPage(int pageIndex) {
		ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
		List<Integer> indices = readerDataHolder.convertViewIndexToPageIndex(pageIndex);
		// One index means a single page. Two or more mean a spread, and only the first two pages
		// are combined.
		if (indices.isEmpty()) return null;
		else if (indices.size() == 1) return loadThumbBitmap(readerDataHolder.getThumbnailPathAtIndex(indices.get(0)));
		else return ReaderUtils.combineTowImagesIntoOne(loadThumbBitmap(readerDataHolder.getThumbnailPathAtIndex(indices.get(0))),
				loadThumbBitmap(readerDataHolder.getThumbnailPathAtIndex(indices.get(1))));
	}

	/**
	 * Class that extends an AsyncTask and that will handle the loading of a
	 * thumbnail bitmap and insert it in the ImageView. This class will utilize
	 * main class LruCache to store temporary the bitmap generated for
	 * performance optimization.
	 */
	private static class LoadThumbTask extends AsyncTask<Void, Void, android.graphics.Bitmap>
	{
		private WeakReference<ImageView> imageViewReference;
		private String imageFilePath;

		private LoadThumbTask(ImageView iv, String path)
		{
			this.imageViewReference = new WeakReference<ImageView>(iv);
			this.imageFilePath = path;
		}

		@Override
		protected android.graphics.Bitmap doInBackground(Void... params)
		{
			// This runs on a pool thread, so the cache and delegate are used from background
			// threads too.
			return ThumbnailManager.getInstance().loadThumbBitmap(imageFilePath);
		}

		@Override
		protected void onPostExecute(android.graphics.Bitmap result)
		{
			// The bitmap is checked again because it may have been recycled between loading and
			// delivery.
			if (imageViewReference.get() != null && result != null && !result.isRecycled())
				imageViewReference.get().setImageBitmap(result);
		}
	}

	public void clearCache() {
		try {
			// Evicting only drops cache references; it does not recycle the bitmaps.
			if (memoryCache != null && memoryCache.size() > 0)
				memoryCache.evictAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface ThumbnailManagerDelegate {

		android.graphics.Bitmap getThumbnailBitmap(String cacheKey);
	}
}
