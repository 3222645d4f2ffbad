/*
 * Shows a subscription promotion: a background block, three overlapping cover images fanned out
 * toward the left, and a description with an action button centred in a right-hand column, all
 * measured and placed by hand in onMeasure and onLayout. The constructors inflate the layout into
 * this view, look up its children and register a one-shot global layout listener. That listener
 * loads the three covers through Glide from the adapter given to fillViewWithData, at the sizes
 * onMeasure fixed. A press on the action button passes this view's tag, as a feature id, to the
 * weakly held callback.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;

public class SubscriptionHighlightView extends ViewGroup
{
	// ========================================================================
	//  Member data
	// ========================================================================

	private ViewTreeObserver.OnGlobalLayoutListener      onGlobalLayoutListener;
	/**
	 * Read only when the global layout listener fires, which dereferences it directly, so
	 * fillViewWithData must be called before the first layout pass.
	 */
	private SubscriptionHighlightViewAdapter             viewAdapter;
	private View                                         backgroundView;
	private ImageView                                    coverImageView1;
	private ImageView                                    coverImageView2;
	private ImageView                                    coverImageView3;
	private TextView                                     descriptionTextView;
	private TextView                                     offerTextView;
	private TextView                                     actionButtonTextView;
	private View.OnClickListener                         onClickListener;
	/**
	 * Held weakly, so the caller must keep its own strong reference to the callback; it starts as
	 * an empty reference, and presses are ignored while it is empty or collected.
	 */
	private WeakReference<SubscriptionHighlightViewCallback> subscriptionHighlightViewCallbackWeakReference;

	// ========================================================================
	//  Constructor
	// ========================================================================

	public SubscriptionHighlightView( Context context )
	{
		super( context );
		initView();
	}

	public SubscriptionHighlightView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		initView();
	}

	public SubscriptionHighlightView( Context context, AttributeSet attrs, int defStyleAttr )
	{
		super( context, attrs, defStyleAttr );
		initView();
	}

	// ========================================================================
	//  Initialize
	// ========================================================================

	private void initView()
	{
		// Waits for the first global layout so the image views already have measured sizes, which
		// become the requested image size.
		onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// Removing itself first makes the covers load once per view; a later
				// fillViewWithData does not load new ones.
				getViewTreeObserver().removeOnGlobalLayoutListener( this );

				loadImageCoverAtUrl( coverImageView1, viewAdapter.coverUrl_1, viewAdapter.coverSpareUrl_1, viewAdapter.coverTimestamp_1 );
				loadImageCoverAtUrl( coverImageView2, viewAdapter.coverUrl_2, viewAdapter.coverSpareUrl_2, viewAdapter.coverTimestamp_2 );
				loadImageCoverAtUrl( coverImageView3, viewAdapter.coverUrl_3, viewAdapter.coverSpareUrl_3, viewAdapter.coverTimestamp_3 );
			}

			// Loads one cover at exactly the image view's measured size, showing the placeholder
			// until it arrives and then fading it in. The timestamp forms the Glide signature, so
			// a changed timestamp for the same URL misses the cache and fetches again. The
			// listener is also given the spare URL and timestamp for this image view.
			private void loadImageCoverAtUrl( ImageView imageView, String url, String spareUrl, long timestamp )
			{
				// The application context ties the request to the application's lifetime rather
				// than to this view's activity.
				Glide.with( getContext().getApplicationContext() ).load( url )
						.listener( new ImageRequestListener( getContext() ).withImageView( imageView ).withImageSpareUrl( spareUrl ).withImageTimestamp( timestamp ) )
						.apply( new RequestOptions().placeholder( R.drawable.cover_placeholder ).override( imageView.getMeasuredWidth(), imageView.getMeasuredHeight() ).signature( new TimestampGlideSignature( timestamp ) ) )
						.transition( GenericTransitionOptions.with( android.R.anim.fade_in ) )
						.into( imageView );
			}
		};

		onClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				final SubscriptionHighlightViewCallback subscriptionHighlightViewCallback = subscriptionHighlightViewCallbackWeakReference.get();
				if( subscriptionHighlightViewCallback == null )
				{
					return;
				}

				// getTag here is this view's, not the clicked button's; a tag must be stored under
				// view_tag_key before any press, since toString is called on it directly.
				final String feature_id = getTag( R.string.view_tag_key ).toString();

				subscriptionHighlightViewCallback.onButtonPressed( feature_id );
			}
		};

		// attachToRoot is true, so the inflated views become direct children of this view and are
		// the ones measured and placed below.
		LayoutInflater.from( getContext() ).inflate( R.layout.subscription_highlight_layout, this, true );

		getViewTreeObserver().addOnGlobalLayoutListener( onGlobalLayoutListener );

		backgroundView = findViewById( R.id.background_view );
		coverImageView1 = (ImageView) findViewById( R.id.cover_image_view_1 );
		coverImageView2 = (ImageView) findViewById( R.id.cover_image_view_2 );
		coverImageView3 = (ImageView) findViewById( R.id.cover_image_view_3 );
		descriptionTextView = (TextView) findViewById( R.id.description_text_view );
		offerTextView = (TextView) findViewById( R.id.offer_text_view );

		actionButtonTextView = (TextView) findViewById( R.id.action_button );
		actionButtonTextView.setOnClickListener( onClickListener );

		subscriptionHighlightViewCallbackWeakReference = new WeakReference<SubscriptionHighlightViewCallback>( null );
	}

	// ========================================================================
	//  Accessors
	// ========================================================================

	public void setSubscriptionHighlightViewCallback( SubscriptionHighlightViewCallback subscriptionHighlightViewCallback )
	{
		subscriptionHighlightViewCallbackWeakReference = new WeakReference<SubscriptionHighlightViewCallback>( subscriptionHighlightViewCallback );
	}

	public void fillViewWithData( SubscriptionHighlightViewAdapter viewAdapter )
	{
		this.viewAdapter = viewAdapter;
	}

	public void setDescription( String description )
	{
		descriptionTextView.setText( description );
	}

	public void setOffer( String offer )
	{
		offerTextView.setText( offer );
	}

	// ========================================================================
	//  Lifecycle
	// ========================================================================

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		// Only the size of the width spec is used; its mode and the whole height spec are ignored.
		final int widthSize  = MeasureSpec.getSize( widthMeasureSpec );
		// Height follows the width through the golden ratio
		final int heightSize = (int) ( widthSize / GenericConst.GOLDEN_RATIO );

		// Halved on a tablet and halved again in landscape, so a landscape tablet gets a quarter
		// of heightSize.
		int backgroundHeight = heightSize;
		if ( getResources().getBoolean( R.bool.deviceIsATablet ) )
		{
			backgroundHeight /= 2;
		}
		if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			backgroundHeight /= 2;
		}

		backgroundView.measure( MeasureSpec.makeMeasureSpec( widthSize, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( backgroundHeight, MeasureSpec.EXACTLY ) );

		descriptionTextView.measure( MeasureSpec.makeMeasureSpec( widthSize / 2, MeasureSpec.AT_MOST ), MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED ) );

		actionButtonTextView.measure( MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED ), MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED ) );

		// The front cover is half the width and backgroundHeight / GOLDEN_RATIO tall; each
		// following cover is 90% as wide as the one before but as tall as the background, e.g.
		// widths 500, 450 and 405 for a 1000 px view.
		coverImageView1.measure( MeasureSpec.makeMeasureSpec( widthSize / 2, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( (int) ( backgroundHeight / GenericConst.GOLDEN_RATIO ), MeasureSpec.EXACTLY ) );
		coverImageView2.measure( MeasureSpec.makeMeasureSpec( coverImageView1.getMeasuredWidth() * 90 / 100, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( backgroundHeight, MeasureSpec.EXACTLY ) );
		coverImageView3.measure( MeasureSpec.makeMeasureSpec( coverImageView2.getMeasuredWidth() * 90 / 100, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( backgroundHeight, MeasureSpec.EXACTLY ) );

		// The view's own height is the background height, not heightSize.
		setMeasuredDimension( MeasureSpec.makeMeasureSpec( widthSize, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( backgroundHeight, MeasureSpec.EXACTLY ) );
	}

	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b )
	{
		final int widthSize  = r - l;
		final int heightSize = b - t;

		backgroundView.layout( 0, 0, widthSize, heightSize );

		// Right edge of the first cover at 0.381966 of the width, e.g. 381 for 1000 px; with its
		// 500 px width the left edge is -119, partly left of the view's bounds.
		final int coverImageView1R = (int) ( widthSize * 0.381966011231047 );
		final int coverImageView1L = coverImageView1R - coverImageView1.getMeasuredWidth();
		final int coverImageView1T = ( heightSize - coverImageView1.getMeasuredHeight() ) / 2;
		final int coverImageView1B = coverImageView1T + coverImageView1.getMeasuredHeight();
		coverImageView1.layout( coverImageView1L, coverImageView1T, coverImageView1R, coverImageView1B );

		// How far each next cover is shifted left of the previous one, in twentieths of its own
		// width: 5 (a quarter) normally, 12 (three fifths) on a tablet or in landscape.
		int CONST_MARGIN_COEFFICIENT = 5;
		if ( getResources().getBoolean( R.bool.deviceIsATablet ) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			CONST_MARGIN_COEFFICIENT = 12;
		}

		// Reads coverImageView1.getRight(), so cover 1 must be laid out first. E.g. cover 2 of
		// width 450 with coefficient 5 moves 450*5/20 = 112 px, giving right edge 381 - 112 = 269;
		// its bottom sits a tenth of its height above cover 1's bottom.
		final int coverImageView2R = coverImageView1.getRight() - coverImageView2.getMeasuredWidth() * CONST_MARGIN_COEFFICIENT / 20;
		final int coverImageView2L = coverImageView2R - coverImageView2.getMeasuredWidth();
		final int coverImageView2B = coverImageView1.getBottom() - coverImageView2.getMeasuredHeight() * 1 / 10;
		final int coverImageView2T = coverImageView2B - coverImageView2.getMeasuredHeight();
		coverImageView2.layout( coverImageView2L, coverImageView2T, coverImageView2R, coverImageView2B );

		// Same offsets again relative to cover 2, so each cover steps left and its bottom rises by
		// a tenth of its height.
		final int coverImageView3R = coverImageView2.getRight() - coverImageView3.getMeasuredWidth() * CONST_MARGIN_COEFFICIENT / 20;
		final int coverImageView3L = coverImageView3R - coverImageView3.getMeasuredWidth();
		final int coverImageView3B = coverImageView2.getBottom() - coverImageView3.getMeasuredHeight() * 1 / 10;
		final int coverImageView3T = coverImageView3B - coverImageView3.getMeasuredHeight();
		coverImageView3.layout( coverImageView3L, coverImageView3T, coverImageView3R, coverImageView3B );

		// The description and button share a right-hand column this wide, flush with the right
		// edge, each centred horizontally within it.
		final int descriptionTextWidth = (int) ( widthSize / GenericConst.GOLDEN_RATIO );

		// Height of the stacked block: description, a gap of half a button height, then the
		// button; the block is centred vertically.
		final int allButtonHeight = descriptionTextView.getMeasuredHeight() + actionButtonTextView.getMeasuredHeight() * 3 / 2;

		final int descriptionTextL = ( widthSize - descriptionTextWidth ) + ( descriptionTextWidth - descriptionTextView.getMeasuredWidth() ) / 2;
		final int descriptionTextT = ( heightSize - allButtonHeight ) / 2;
		final int descriptionTextR = descriptionTextL + descriptionTextView.getMeasuredWidth();
		final int descriptionTextB = descriptionTextT + descriptionTextView.getMeasuredHeight();
		descriptionTextView.layout( descriptionTextL, descriptionTextT, descriptionTextR, descriptionTextB );

		final int buttonL = ( widthSize - descriptionTextWidth ) + ( descriptionTextWidth - actionButtonTextView.getMeasuredWidth() ) / 2;
		// Uses the description's laid-out bottom, so the description must be placed first.
		final int buttonT = descriptionTextView.getBottom() + actionButtonTextView.getMeasuredHeight() / 2;
		final int buttonR = buttonL + actionButtonTextView.getMeasuredWidth();
		final int buttonB = buttonT + actionButtonTextView.getMeasuredHeight();
		actionButtonTextView.layout( buttonL, buttonT, buttonR, buttonB );
	}

	// ========================================================================
	//  Inner objects
	// ========================================================================

	public static class SubscriptionHighlightViewAdapter
	{
		/**
		 * Fields come in groups of URL, spare URL and timestamp, numbered 1 to 3 for
		 * coverImageView1 to coverImageView3, and are read directly by the layout listener.
		 */
		public String coverUrl_1;
		public String coverSpareUrl_1;
		public long   coverTimestamp_1;
		public String coverUrl_2;
		public String coverSpareUrl_2;
		public long   coverTimestamp_2;
		public String coverUrl_3;
		public String coverSpareUrl_3;
		public long   coverTimestamp_3;
	}

	public interface SubscriptionHighlightViewCallback
	{
		/**
		 * Receives the text of this view's view_tag_key tag when the action button is pressed.
		 */
		void onButtonPressed( String feature_id );
	}
}
