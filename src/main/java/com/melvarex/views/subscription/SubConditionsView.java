/*
 * Lays out a dialog-style panel by hand: a centred title, HTML content in a NestedScrollView, and
 * two buttons side by side below it. onFinishInflate looks up the children and routes both buttons
 * to one click listener that forwards to a weakly held SubConditionsViewCallback. onMeasure
 * shrinks the panel to its content when the content is short. Otherwise it fills the available
 * height and gives the scroll view what remains. onLayout stacks the parts using the measured
 * sizes.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;

public class SubConditionsView extends ViewGroup
{
	//region UI WIDGETS
	private TextView titleTextView;
	private NestedScrollView contentScrollView;
	private TextView contentTextView;
	private TextView negativeButton;
	private TextView positiveButton;
	//endregion

	private WeakReference<SubConditionsViewCallback> subConditionsViewCallbackWeakReference;


	public SubConditionsView(Context context)
	{
		super(context);
	}


	public SubConditionsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public SubConditionsView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}


	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		titleTextView = (TextView) findViewById(R.id.title_text_view);
		contentScrollView = (NestedScrollView) findViewById(R.id.content_scroll_view);
		// The content text view is looked up inside the scroll view; onMeasure reads its measured
		// height to decide how tall the panel becomes.
		contentTextView = (TextView) contentScrollView.findViewById(R.id.content_text_view);
		negativeButton = (TextView) findViewById(R.id.negative_button);
		negativeButton.setOnClickListener(onClickListener);
		positiveButton = (TextView) findViewById(R.id.positive_button);
		positiveButton.setOnClickListener(onClickListener);

		subConditionsViewCallbackWeakReference = new WeakReference<>(null);
	}


	public void setSubConditionsViewCallback(SubConditionsViewCallback subConditionsViewCallback)
	{
		this.subConditionsViewCallbackWeakReference = new WeakReference<>(subConditionsViewCallback);
	}


	public void setContentText(String content)
	{
		// API 24 and newer use the flags overload with FROM_HTML_MODE_LEGACY; older releases only
		// have the one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			contentTextView.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));
		}
		else
		{
			contentTextView.setText(Html.fromHtml(content));
		}
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int measuredHeight;

		// Measure the title
		titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// Measure button height
		negativeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		positiveButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// Measure and add description height
		contentScrollView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

		// The fixed part is title plus positive button plus 65dp of margins. Example: with 1200 px
		// available, a 60 px title, an 80 px button and 65dp as 195 px, the fixed part is 335.
		// Then 500 px of content is under 865, giving a height of 835 and a 500 px scroll view,
		// while 1000 px of content gives 1200 and an 865 px scroll view that scrolls.
		measuredHeight = titleTextView.getMeasuredHeight() + positiveButton.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 65);
		// Shrink the view to fit the content when it is shorter than the available space
		if (contentTextView.getMeasuredHeight() < height - measuredHeight)
			measuredHeight = (measuredHeight + contentTextView.getMeasuredHeight());
		else
			measuredHeight = height;
		// This second measure fixes the scroll view's height to what the panel has left after the
		// fixed part; the earlier full-height pass only gave contentTextView a measured height for
		// the comparison above.
		contentScrollView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight - (titleTextView.getMeasuredHeight() + positiveButton.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 65)), MeasureSpec.EXACTLY));

		setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
	}


	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		int width = right - left;
		int leftPos, topPos, rightPos, bottomPos;

		// Layout title at the top of the view and at center
		leftPos = (width - titleTextView.getMeasuredWidth()) / 2;
		topPos = Utils.convertDpToPx(getContext(), 15);
		rightPos = leftPos + titleTextView.getMeasuredWidth();
		bottomPos = topPos + titleTextView.getMeasuredHeight();
		titleTextView.layout(leftPos, topPos, rightPos, bottomPos);

		// Layout description just under the title
		leftPos = (width - contentScrollView.getMeasuredWidth()) / 2;
		topPos = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 20);
		rightPos = leftPos + contentScrollView.getMeasuredWidth();
		bottomPos = topPos + contentScrollView.getMeasuredHeight();
		contentScrollView.layout(leftPos, topPos, rightPos, bottomPos);

		// Layout buttons under the description
		rightPos = (width / 2) - Utils.convertDpToPx(getContext(), 10);
		leftPos = rightPos - negativeButton.getMeasuredWidth();
		topPos = contentScrollView.getBottom() + Utils.convertDpToPx(getContext(), 15);
		bottomPos = topPos + negativeButton.getMeasuredHeight();
		negativeButton.layout(leftPos, topPos,rightPos, bottomPos);

		leftPos = (width / 2) + Utils.convertDpToPx(getContext(), 10);
		topPos = negativeButton.getTop();
		rightPos = leftPos + positiveButton.getMeasuredWidth();
		bottomPos = topPos + positiveButton.getMeasuredHeight();
		positiveButton.layout(leftPos, topPos, rightPos, bottomPos);
	}


	private OnClickListener onClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Clicks are dropped when no callback is set or it has been collected, so the caller
			// must keep its own reference to the callback.
			if (subConditionsViewCallbackWeakReference.get() == null)
				return;

			// Only the two buttons use this listener, so any id other than positive_button means
			// the negative button and leads to onCancelClickedAtIndex.
			if (v.getId() == R.id.positive_button)
				subConditionsViewCallbackWeakReference.get().onAcceptButtonPressed();
			else
				subConditionsViewCallbackWeakReference.get().onCancelClickedAtIndex();
		}
	};


	public interface SubConditionsViewCallback
	{
		void onCancelClickedAtIndex();
		void onAcceptButtonPressed();
	}
}
