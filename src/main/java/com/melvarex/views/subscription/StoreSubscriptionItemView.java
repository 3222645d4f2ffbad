/*
 * Renders one purchasable subscription as a card and places its children with its own measure and
 * layout code. onFinishInflate looks up five children by id. fillViewWithData then copies a
 * StoreSubscriptionItemViewAdapter's strings into them and shows or hides the trial row. onMeasure
 * and onLayout read that visibility to decide whether the separator and trial text take space. The
 * nested holder lets a RecyclerView adapter reach the card through its item view.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

public class StoreSubscriptionItemView extends CardView
{
	/**
	 * The five child fields stay null until onFinishInflate, so the card must come from an XML
	 * layout holding these ids before fillViewWithData, onMeasure or onLayout run.
	 */
	private TextView titleTextView;
	private TextView descriptionTextView;
	private TextView priceTextView;
	private View separatorLineView;
	private TextView trialPeriodTextView;


	public StoreSubscriptionItemView(Context context)
	{
		super(context);
	}


	public StoreSubscriptionItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public StoreSubscriptionItemView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}


	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		titleTextView = (TextView) findViewById(R.id.title_text_view);
		descriptionTextView = (TextView) findViewById(R.id.description_text_view);
		priceTextView = (TextView) findViewById(R.id.price_text_view);
		separatorLineView = findViewById(R.id.separator_line_view);
		trialPeriodTextView = (TextView) findViewById(R.id.trial_period_text_view);
	}


	public void fillViewWithData(StoreSubscriptionItemViewAdapter adapter)
	{
		titleTextView.setText(adapter.title);
		descriptionTextView.setText(adapter.description);
		priceTextView.setText(adapter.price);

		// The visibility set here is what onMeasure and onLayout test to include or skip the
		// separator and trial row; when hidden, the old trial text stays in the view but takes no
		// space.
		if (adapter.isTrialPeriodVisible)
		{
			separatorLineView.setVisibility(VISIBLE);
			trialPeriodTextView.setVisibility(VISIBLE);
			trialPeriodTextView.setText(adapter.trialPeriod);
		} else
		{
			separatorLineView.setVisibility(GONE);
			trialPeriodTextView.setVisibility(GONE);
		}
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The description is measured at exactly width divided by GenericConst.GOLDEN_RATIO, so
		// its text wraps within that width, while title, price and trial text get their natural
		// size.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Height is title plus description plus a fixed 30dp of margin; the price shares the
		// title's row in onLayout, so its height is not added. Example: with 30dp as 90 px, a 60
		// px title and a 150 px description give 300, and a visible 40 px trial row adds 40 plus
		// 20dp (say 60 px) for 400.
		int measuredHeight;

		// Measure the title
		titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// Measure and add description height
		descriptionTextView.measure(MeasureSpec.makeMeasureSpec((int) (width / GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// Measure price height
		priceTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// defines a measured height before filling remaining height with trial period data (if any)
		measuredHeight = titleTextView.getMeasuredHeight() + descriptionTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 30);
		// Measure trial period height if there is any
		if (trialPeriodTextView.getVisibility() == VISIBLE)
		{
			// The separator spans nine tenths of the width at 1dp tall; for a 1000 px card that is
			// 900 px, which onLayout centres at left 50.
			separatorLineView.measure(MeasureSpec.makeMeasureSpec(width * 9 / 10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));
			trialPeriodTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			measuredHeight += trialPeriodTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20);
		}

		setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
	}


	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		int width = right - left;
		int leftPos, topPos, rightPos, bottomPos;

		// Layout title at the top of the view and on the left
		leftPos = Utils.convertDpToPx(getContext(), 10);
		topPos = Utils.convertDpToPx(getContext(), 10);
		rightPos = leftPos + titleTextView.getMeasuredWidth();
		bottomPos = topPos + titleTextView.getMeasuredHeight();
		titleTextView.layout(leftPos, topPos, rightPos, bottomPos);

		// Layout description just under the title and keep the same left position
		leftPos = titleTextView.getLeft();
		topPos = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
		rightPos = leftPos + descriptionTextView.getMeasuredWidth();
		bottomPos = topPos + descriptionTextView.getMeasuredHeight();
		descriptionTextView.layout(leftPos, topPos, rightPos, bottomPos);

		// Layout price at the top of the view and on the right
		rightPos = width - Utils.convertDpToPx(getContext(), 20);
		// The price's right edge sits 20dp in from the card's right edge and its top matches the
		// title's, so both share the first row.
		leftPos = rightPos - priceTextView.getMeasuredWidth();
		topPos = titleTextView.getTop();
		bottomPos = topPos + priceTextView.getMeasuredHeight();
		priceTextView.layout(leftPos, topPos, rightPos, bottomPos);

		// Repeating onMeasure's visibility test keeps layout in step with measurement; hidden
		// separator and trial views are not laid out.
		if (trialPeriodTextView.getVisibility() == VISIBLE)
		{
			// Layout separator centered on the width, just below the description
			leftPos = (width - separatorLineView.getMeasuredWidth()) / 2;
			topPos = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
			rightPos = leftPos + separatorLineView.getMeasuredWidth();
			bottomPos = topPos + separatorLineView.getMeasuredHeight();
			separatorLineView.layout(leftPos, topPos, rightPos, bottomPos);

			// Layout trial period centered on the width, just below the separator
			leftPos = (width - trialPeriodTextView.getMeasuredWidth()) / 2;
			topPos = separatorLineView.getBottom() + Utils.convertDpToPx(getContext(), 10);
			rightPos = leftPos + trialPeriodTextView.getMeasuredWidth();
			bottomPos = topPos + trialPeriodTextView.getMeasuredHeight();
			trialPeriodTextView.layout(leftPos, topPos, rightPos, bottomPos);
		}
	}


	/**
	 * Data read by fillViewWithData; trialPeriod is shown only when isTrialPeriodVisible is true.
	 */
	public static class StoreSubscriptionItemViewAdapter
	{
		public String title;
		public String description;
		public String price;

		public boolean isOwned;

		public boolean isTrialPeriodVisible;
		public String trialPeriod;
	}


	/**
	 * getStoreSubscriptionItemView casts the stored view, so building the holder with any other
	 * view type makes that getter throw ClassCastException.
	 */
	public static class StoreSubscriptionItemViewHolder extends RecyclerView.ViewHolder
	{
		private View storeSubscriptionItemView;


		public StoreSubscriptionItemViewHolder(View view)
		{
			super(view);
			storeSubscriptionItemView = view;
		}


		public StoreSubscriptionItemView getStoreSubscriptionItemView()
		{
			return (StoreSubscriptionItemView) storeSubscriptionItemView;
		}
	}
}
