package com.melvarex.viewer.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.model.PlacementZone;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Extracting a portion of a page bitmap will sometimes take long, enough to
 * make the application feel sluggish if it's ran on the UI thread. So we use
 * this AsyncTask to extract the bitmap without blocking the application.
 */
public class BitmapExtractor extends AsyncTask<Void, android.graphics.Bitmap, android.graphics.Bitmap>
{
	private PlacementZone placementZone;
	/**
	 * The weak reference lets the ImageView be collected while the task is still running; results
	 * are dropped if it is gone.
	 */
	private final WeakReference<ImageView> imageViewReference;
	private PDFCore core;
	private int pageNumber;

	public BitmapExtractor(ImageView imageView, PlacementZone zone, int pageNumber)
	{
		placementZone = zone;
		this.imageViewReference = new WeakReference<ImageView>(imageView);
		this.pageNumber = pageNumber;
		core = ReaderDataHolder.getReaderDataHolder().getMuPDFCore();
	}

	@Override
	protected Bitmap doInBackground(Void... params)
	{
		// First we extract the zone equivalent of the one in the
		// page but from the thumbnail so that a preview can be displayed
		// quickly. When the page bitmap is done extracting, it will
		// replace this one.
		android.graphics.Bitmap preview = extractEquivalentZoneFromThumbnail();
		// The thumbnail preview may be null, and the progress callback ignores a null bitmap.
		publishProgress(preview);

		PointF pageSize = core.getSinglePageSize(pageNumber);
		int pageWidth = (int)pageSize.x;
		int pageHeight = (int)pageSize.y;

		// The zone factors are fractions of the page size. For example, a 1000-wide page with
		// originXFactor 0.25 gives x = 250.
		int x = Math.round(pageWidth * placementZone.originXFactor);
		int y = Math.round(pageSize.y * placementZone.originYFactor);
		int w = Math.round(pageWidth * placementZone.widthFactor);
		int h = Math.round(pageSize.y * placementZone.heightFactor);

		// A zone that rounds to zero would make createBitmap throw, so each side is at least one
		// pixel.
		if (w == 0)
			w = 1;
		if (h == 0)
			h = 1;

		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
				w, h, android.graphics.Bitmap.Config.ARGB_8888);

		// The page is rendered at its full size, but only the w by h window starting at (x, y) is
		// drawn into the bitmap.
		core.drawPage(bitmap, pageNumber, pageWidth, pageHeight, x, y, w, h,
				core.new Cookie());

		return bitmap;
	}

	/**
	 * Extracts a similar zone from the thumbnail of the page. The zone will be
	 * a bitmap of the thumbnail that contains the relative zone of the one we
	 * wish to extract from the page bitmap.
	 * 
	 * @return a zone extracted from the thumbnail
	 */
	private android.graphics.Bitmap extractEquivalentZoneFromThumbnail()
	{
		// The thumbnail path is read for the same page index as the page being extracted.
		String path = ReaderDataHolder.getReaderDataHolder().getThumbnailPathAtIndex(pageNumber);
		File thumbnail = new File(path);
		if(! (thumbnail.exists() && thumbnail.canRead()))
			return null;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only the image dimensions are read and no pixels are
		// decoded.
		opts.inJustDecodeBounds = true;

		android.graphics.Bitmap bitmap = BitmapFactory.decodeFile(path, opts);

		if (bitmap == null) return null;

		// The zone is scaled to the thumbnail's own size, so the preview shows the same part of
		// the page as the full extraction.
		int x = Math.round(bitmap.getWidth() * placementZone.originXFactor);
		int y = Math.round(bitmap.getHeight() * placementZone.originYFactor);
		int w = Math.round(bitmap.getWidth() * placementZone.widthFactor);
		int h = Math.round(bitmap.getHeight() * placementZone.heightFactor);

		return android.graphics.Bitmap.createBitmap(bitmap, x, y, w, h);
	}

	@Override
	protected void onProgressUpdate(Bitmap... values) {
		// The values array is checked but its first element is not, so a null preview reaches the
		// setter, which ignores it.
		if (values != null)
			setImageViewWithResultBitmap(values[0]);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		setImageViewWithResultBitmap(result);
	}
    
    private void setImageViewWithResultBitmap(Bitmap result) {
        if (result == null || (imageViewReference == null))
            return;

        ImageView imageView = imageViewReference.get();
        if (imageView == null)
            return;

        imageView.setImageBitmap(result);
    }
}
