/*
 * Shows an owned subscription as a card with title, validity and content text, leaving child
 * placement to the card's normal layout. onFinishInflate finds the three text views by id, so it
 * must run before fillViewWithData copies the adapter's strings into them.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.pelrilin.kabibi.R;

public class StoreSubscriptionOwnedItemView extends CardView
{
	private TextView titleTextView;
	private TextView contentTextView;
	private TextView validityTextView;


	public StoreSubscriptionOwnedItemView(Context context)
	{
		super(context);
	}


	public StoreSubscriptionOwnedItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public StoreSubscriptionOwnedItemView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}


	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		titleTextView = findViewById(R.id.subscription_title_text_view);
		validityTextView = findViewById(R.id.subscription_validity_text_view);
		contentTextView = findViewById(R.id.subscription_rubrics_text_view);
	}


	public void fillViewWithData(StoreSubscriptionOwnedItemViewAdapter adapter)
	{
		titleTextView.setText(adapter.title);
		validityTextView.setText(adapter.validity);
		contentTextView.setText(adapter.content);
	}


	/**
	 * Extending the item adapter lets these objects sit in the same
	 * List<StoreSubscriptionItemViewAdapter> that StoreSubscriptionView hands its recycler
	 * adapter; this title hides the parent's, and fillViewWithData reads this one.
	 */
	public static class StoreSubscriptionOwnedItemViewAdapter extends StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter
	{
		public String title;
		public String validity;
		public String content;
	}


	/**
	 * getStoreSubscriptionOwnedItemView casts the same view the parent holder keeps, so it throws
	 * ClassCastException for any other view type.
	 */
	public static class StoreSubscriptionOwnedItemViewHolder extends StoreSubscriptionItemView.StoreSubscriptionItemViewHolder
	{
		private View storeSubscriptionOwnedItemView;


		public StoreSubscriptionOwnedItemViewHolder(View view)
		{
			super(view);
			storeSubscriptionOwnedItemView = view;
		}


		public StoreSubscriptionOwnedItemView getStoreSubscriptionOwnedItemView()
		{
			return (StoreSubscriptionOwnedItemView) storeSubscriptionOwnedItemView;
		}
	}
}
