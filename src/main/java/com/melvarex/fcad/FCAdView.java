package com.melvarex.fcad;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;

/**
 * Full-screen container for a banner or interstitial creative. The image, optional web view and
 * close button are laid out by hand in onLayout.
 */
public class FCAdView extends ViewGroup{
	private Context context;
	private FCAdObject fcAdObject = null;
	private FCAdViewListener adViewListener = null;
	private ImageView background_ImageView;
	private WebView webview = null;
	private ImageView closeButton = null;
	private boolean buttoncloseIsPushed = false;
	
	public static int CLOSE_RES_ID = -1;
	
	/**
	 * Constructor.
	 * 
	 * @param context The application Context.
	 */
	public FCAdView(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Constructor.
	 */
	public FCAdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Constructor.
	 */
	public FCAdView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * On Finish Inflate.
	 * 
	 * Load view layout elements.
	 */
	@Override
	protected void onFinishInflate () {
		super.onFinishInflate();
		initView();
	}

	/**
	 * Initialize view elements.
	 */
	private void initView() {
		// Ids are looked up by name in the host app's R class. If a name is absent the lookup
		// yields 0, so these fields may end up null.
		this.background_ImageView = (ImageView) findViewById(ResourcesManager.getResourseIdByName(this.getContext().getPackageName(), "id", "image_background"));
		this.closeButton = (ImageView) findViewById(ResourcesManager.getResourseIdByName(this.getContext().getPackageName(), "id", "close_button"));
	}
	
	/**
	 * Display the creative included in a FCAdObject.
	 * 
	 * @param _adObject the dowloaded creative to display.
	 */
	public void setFCAdObject(final FCAdObject _adObject)
	{
		this.fcAdObject = _adObject;
		
		// An interstitial prefers the portrait file only when the device is in portrait. Otherwise
		// it takes landscape, then falls back to portrait. If both files are null, no background
		// is set.
		if(this.fcAdObject.getType() == FCAdObject.FCAdType.BANNER)
		{
			setImageBackground(this.fcAdObject.getData().getFileBanner());
		}
		else if(this.fcAdObject.getType() == FCAdObject.FCAdType.INTERSTITIAL)
		{
			if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
					&& this.fcAdObject.getData().getFilePortrait() != null) //Portrait
			{
				setImageBackground(this.fcAdObject.getData().getFilePortrait());
			}
			else if(this.fcAdObject.getData().getFileLandscape() != null) //Landscape
				setImageBackground(this.fcAdObject.getData().getFileLandscape());
			else if(this.fcAdObject.getData().getFilePortrait() != null) //Fallback to the portrait creative
				setImageBackground(this.fcAdObject.getData().getFilePortrait());
		}
		
		// The listener reads fcAdObject when clicked, so a later setFCAdObject call changes which
		// link a click reports.
		this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v == FCAdView.this && fcAdObject.getData().getCurrentEntrie() != null)
				{
					String link = fcAdObject.getData().getCurrentEntrie().webLink;
					
					//If a webLink is registered and it is a valid URL with http:// or https://
                    if(adViewListener != null && link != null && !link.equals("") && (link.contains("http://") || link.contains("https://")))
					{
						adViewListener.onFCAdClick(link);
					}
				}
			}
		});
	}
	
	public void setFCAdViewListener(final FCAdViewListener _listener)
	{
		adViewListener = _listener;
	}
	
	public FCAdObject getFCAdObject()
	{
		return this.fcAdObject;
	}

	public void displayCloseButton() {
		if(this.closeButton != null)
		{
			this.closeButton.setVisibility(View.VISIBLE);
			this.closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			// The pushed flag is set only when a listener exists, so without a listener
			// isCloseButtonPushed stays false.
			this.closeButton.setOnClickListener(new OnClickListener()
			{			
				@Override
				public void onClick(View v) 
				{
					if(FCAdView.this.adViewListener != null)
					{
						FCAdView.this.adViewListener.onFCAdClosed();
						buttoncloseIsPushed = true;
					}
				}
			});
		}
		else
		{
			Log.e("FCAD Error", "Impossible to display close button => closeButton == null");
		}
	}
	
	public boolean isCloseButtonPushed()
	{
		return buttoncloseIsPushed;
	}
	
	/**
	 * Arrange view elements on display.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		// The button is a 29dp square, inset 20dp from the top and right edges. At density 2 that
		// is 58px with a 40px margin.
		int buttonSize = convertDpIntoItsEquivalentPx(this.getContext(), 29);
		int buttonMargin = convertDpIntoItsEquivalentPx(this.getContext(), 20);
		
		if(this.background_ImageView != null)
		{
			this.background_ImageView.measure(
			         MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
			         MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			this.background_ImageView.layout(0, 0, width,height);
		}
		
		if(this.webview != null)
		{
			this.webview.measure(
				         MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				         MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			this.webview.layout(0, 0, width,height);
		}
		
		if(this.closeButton != null)
		{
			this.closeButton.measure(
				         MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
				         MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));
			this.closeButton.layout(this.getWidth() - buttonSize - buttonMargin,
					buttonMargin,
					this.getWidth() - buttonMargin,
					buttonMargin + buttonSize);
		}
	}

	/**
	 * Convert DP units into their equivalent in PX.
	 * 
	 * <ul>
	 * <li> dp = px / (dpi / 160) </li>
	 * <li> (dpi = dots per inch) </li>
	 * </ul>
	 * 
	 * @param context Context.
	 * @param valueInDp Value to convert from DP units to PX.
	 * 
	 * @return Integer value of the equivalent in PX.
	 */
	public int convertDpIntoItsEquivalentPx(Context context, int valueInDp)
	{
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * Get/Calculate the maximum size of a bitmap dependending on device capacity.
	 * 
	 * @return Maximum size of a bitmap dimension (width or height).
	 */
	public int getBitmaptSizeMax()
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// The cap scales with density. At density 1.5 it is 1536px, at density 2 it is 2048px.
		return (int)( 1024.0f * metrics.density );
	}
	
	/**
	 * Display the  creative image as background
	 * 
	 * @param _fpath Full path of the creative image.
	 */
	public void setImageBackground(File _fpath) {
		if (_fpath != null)
		{
			//Get bitmap from file
			Bitmap b = null;
			
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			
			// Options are not decode-bounds-only, so the full bitmap is loaded before outWidth and
			// outHeight are read.
			b = BitmapFactory.decodeFile(_fpath.getAbsolutePath(), bmOptions);
			
			//Resize if a dimension exceeds the maximum size
			int width = bmOptions.outWidth;
			int height = bmOptions.outHeight;
			int bitmapSizeMax = getBitmaptSizeMax();
			
			// Aspect ratio is kept by capping the longer side. With a cap of 1536, 3000x1500
			// becomes 1536x768. A square image takes the portrait branch and becomes cap x cap.
			if(width > bitmapSizeMax || height > bitmapSizeMax)
			{
				boolean isLandscape = (width > height) ? true : false;
				int newWidth = isLandscape ? bitmapSizeMax : width * bitmapSizeMax / height;
				int newHeight = isLandscape ? height * bitmapSizeMax / width : bitmapSizeMax;
				b = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
			}
			
			this.background_ImageView.setImageBitmap(b);
			this.background_ImageView.setVisibility(View.VISIBLE);
		}
	}
}
