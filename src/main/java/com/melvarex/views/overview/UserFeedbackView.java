/*
 * Asks the user for a star rating and, when the validate button is pressed, reports it as positive
 * or negative through a weakly held callback. The constructors inflate the layout into this view,
 * set the description text and hook up the button. onMeasure fixes a height derived from the
 * width, and onLayout stacks description, rating bar and button as one block centred in that
 * height.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;

public class UserFeedbackView extends ViewGroup
{
	// ========================================================================
	//  Member data
	// ========================================================================

	private TextView                                validateButtonTextView;
	private TextView                                descriptionTextView;
	private RatingBar                               ratingBar;
	/**
	 * Weak so the view does not keep its host alive; empty until setUserFeedbackViewCallback is
	 * called, and presses are ignored while it is empty or collected.
	 */
	private WeakReference<UserFeedbackViewCallback> userFeedbackViewCallbackWeakReference;
	private View.OnClickListener                    onClickListener;

	// ========================================================================
	//  Constructor
	// ========================================================================

	public UserFeedbackView( Context context )
	{
		super( context );
		initView();
	}

	public UserFeedbackView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		initView();
	}

	public UserFeedbackView( Context context, AttributeSet attrs, int defStyleAttr )
	{
		super( context, attrs, defStyleAttr );
		initView();
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
	}
	// ========================================================================
	//  Initialize
	// ========================================================================

	private void initView()
	{
		onClickListener = new View.OnClickListener()
			{
			@Override
			public void onClick( View v )
			{
				final UserFeedbackViewCallback callback = userFeedbackViewCallbackWeakReference.get();
				if ( callback == null )
				{
				return;
				}

				// A missing tag on this view yields an empty feature id instead of failing.
				final String feature_id = getTag( R.string.view_tag_key ) == null ? "" : getTag( R.string.view_tag_key ).toString();

				// Strictly above 3 counts as positive: 4 stars is positive, while 3 or fewer,
				// including 0, is negative.
				if ( ratingBar.getRating() > 3 )
				{
				callback.onPositiveFeedbackSent( feature_id );
				}
				else
				{
				callback.onNegativeFeedbackSent( feature_id );
				}
			}
		};
		
		// attachToRoot is true, so the inflated views become this view's children and are measured
		// and placed by hand below.
		LayoutInflater.from( getContext() ).inflate( R.layout.user_feedback_layout, this, true );

		descriptionTextView = (TextView) findViewById( R.id.description_text_view );
		descriptionTextView.setText( getContext().getString( R.string.user_feedback_description ));
		ratingBar = (RatingBar) findViewById( R.id.rating_bar );

		validateButtonTextView = (TextView) findViewById( R.id.validate_button );
		validateButtonTextView.setOnClickListener( onClickListener );

		userFeedbackViewCallbackWeakReference = new WeakReference<UserFeedbackViewCallback>( null );
	}

	// ========================================================================
	//  Accessors
	// ========================================================================

	public void setUserFeedbackViewCallback( UserFeedbackViewCallback callback )
	{
		userFeedbackViewCallbackWeakReference = new WeakReference<UserFeedbackViewCallback>( callback );
	}

	// ========================================================================
	//  Lifecycle
	// ========================================================================

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		final int widthSize  = MeasureSpec.getSize( widthMeasureSpec );

		// Height follows the width through the squared golden ratio
		int heightSize = (int) ( widthSize / Math.pow(GenericConst.GOLDEN_RATIO, 2) );
		// Each tablet or landscape condition divides by the ratio once more, truncating each time,
		// so a landscape tablet divides the width by it four times in all.
		if ( getResources().getBoolean( R.bool.deviceIsATablet ) )
		{
			heightSize = (int) ( heightSize / GenericConst.GOLDEN_RATIO );
		}
		if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			heightSize = (int) ( heightSize / GenericConst.GOLDEN_RATIO );
		}

		// The description and rating bar may take at most the full width; the button keeps its
		// natural size.
		descriptionTextView.measure( MeasureSpec.makeMeasureSpec( widthSize, MeasureSpec.AT_MOST ), MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED ));
		ratingBar.measure( MeasureSpec.makeMeasureSpec( widthSize, MeasureSpec.AT_MOST ), MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED ));
		validateButtonTextView.measure( MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED ), MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED ));

		setMeasuredDimension( MeasureSpec.makeMeasureSpec( widthSize, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( heightSize, MeasureSpec.EXACTLY ) );
	}

	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b )
	{
		final int widthSize  = r - l;
		final int heightSize = b - t;

		// Block height is the three children plus the two 10 dp gaps used below, so the whole
		// stack is centred vertically.
		final int allDescriptionHeight = descriptionTextView.getMeasuredHeight()  + ratingBar.getMeasuredHeight() + validateButtonTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20);

		final int descriptionTextL = ( widthSize - descriptionTextView.getMeasuredWidth() ) / 2;
		final int descriptionTextT = ( heightSize - allDescriptionHeight ) / 2;
		final int descriptionTextR = descriptionTextL + descriptionTextView.getMeasuredWidth();
		final int descriptionTextB = descriptionTextT + descriptionTextView.getMeasuredHeight();
		descriptionTextView.layout( descriptionTextL, descriptionTextT, descriptionTextR, descriptionTextB );

		final int ratingBarL = ( widthSize - ratingBar.getMeasuredWidth() ) / 2;
		// Each child is centred horizontally and sits 10 dp below the bottom of the one laid out
		// before it, so the order of these layout calls matters.
		final int ratingBarT = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
		final int ratingBarR = ratingBarL + ratingBar.getMeasuredWidth();
		final int ratingBarB = ratingBarT + ratingBar.getMeasuredHeight();
		ratingBar.layout( ratingBarL, ratingBarT, ratingBarR, ratingBarB );

		final int buttonL = ( widthSize - validateButtonTextView.getMeasuredWidth() ) / 2;
		final int buttonT = ratingBar.getBottom() + Utils.convertDpToPx(getContext(), 10);
		final int buttonR = buttonL + validateButtonTextView.getMeasuredWidth();
		final int buttonB = buttonT + validateButtonTextView.getMeasuredHeight();
		validateButtonTextView.layout( buttonL, buttonT, buttonR, buttonB );
	}

	// ========================================================================
	//  Inner objects
	// ========================================================================

	public interface UserFeedbackViewCallback
	{
		/**
		 * Both methods get the text of this view's view_tag_key tag, or an empty string when no
		 * tag is set.
		 */
		void onPositiveFeedbackSent( String feature_id );
		void onNegativeFeedbackSent( String feature_id );
	}
}
