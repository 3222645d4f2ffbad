/*
 * Builds a subscription store screen on a CoordinatorLayout: a collapsing toolbar, a header image
 * area and a vertical RecyclerView of subscription cards. onFinishInflate wires the toolbar,
 * header and list once, creating one ArrayList that StoreSubscriptionRecyclerAdapter keeps.
 * fillViewWithData later refills that same list and notifies the adapter. Row taps and the
 * toolbar's navigation button go to a StoreSubscriptionViewCallback held only through a
 * WeakReference, so events are dropped when none is set or it has been collected. onMeasure sets
 * the header's minimum height from the available height on each pass.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.StoreSubscriptionRecyclerAdapter;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StoreSubscriptionView extends CoordinatorLayout
{
	//region UI WIDGETS
	private StoreSubscriptionHeaderView storeSubscriptionHeaderView;
	//endregion

	private List<StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter> storeSubscriptionItemViewAdapterList;
	private StoreSubscriptionRecyclerAdapter issuesRecyclerAdapter;

	/**
	 * Set to an empty reference in onFinishInflate so get() returns null until a callback is set;
	 * the caller must keep its own strong reference, or taps stop reaching it after garbage
	 * collection.
	 */
	private WeakReference<StoreSubscriptionViewCallback> storeSubscriptionViewCallbackWeakReference;


	public StoreSubscriptionView(Context context)
	{
		super(context);
	}


	public StoreSubscriptionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public StoreSubscriptionView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}


	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
		collapsingToolbarLayout.setTitle(getContext().getString(R.string.subscriptions_screen_title));
		// A transparent expanded title hides the text while the toolbar is expanded, so it only
		// shows once collapsed.
		collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(onClickListener);

		storeSubscriptionHeaderView = (StoreSubscriptionHeaderView) findViewById(R.id.header_view);

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		// Set layout manager
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(linearLayoutManager);
		// Add decoration to items
		recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), EqualSpacingItemDecoration.VERTICAL));
		// Prepare adapter
		storeSubscriptionItemViewAdapterList = new ArrayList<>();
		// The adapter is given this list instance and fillViewWithData mutates it in place;
		// assigning a new list to the field would leave the adapter showing the old one.
		issuesRecyclerAdapter = new StoreSubscriptionRecyclerAdapter(storeSubscriptionItemViewAdapterList);
		recyclerView.setAdapter(issuesRecyclerAdapter);
		// Add touch listener
		recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));

		storeSubscriptionViewCallbackWeakReference = new WeakReference<>(null);
	}


	/**
	 * A non-empty headerUrl wins and the cover fields are ignored; otherwise each of the three
	 * covers gets its URL, spare URL and timestamp. Call only after inflation, since the header
	 * view and list are created in onFinishInflate; a null subscriptionList makes ArrayList.addAll
	 * throw NullPointerException.
	 */
	public void fillViewWithData(StoreSubscriptionViewAdapter adapter, List<StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter> subscriptionList)
	{
		// Fill the header view
		if (!Utils.isEmptyString(adapter.headerUrl))
		{
			// the header URL is supplied so use it and ignore the others
			storeSubscriptionHeaderView.setHeaderImageUrl(adapter.headerUrl);
		} else
		{
			// there is no header URL supplied so use the covers...
			storeSubscriptionHeaderView.setCover1Url(adapter.coverUrl1, adapter.coverSpareUrl1, adapter.cover1Timestamp);
			storeSubscriptionHeaderView.setCover2Url(adapter.coverUrl2, adapter.coverSpareUrl2, adapter.cover2Timestamp);
			storeSubscriptionHeaderView.setCover3Url(adapter.coverUrl3, adapter.coverSpareUrl3, adapter.cover3Timestamp);
		}

		// Populate adapter with subscription list data
		if (!storeSubscriptionItemViewAdapterList.isEmpty())
			storeSubscriptionItemViewAdapterList.clear();
		// The list is emptied first so items replace rather than append; duplicates in
		// subscriptionList become separate rows.
		storeSubscriptionItemViewAdapterList.addAll(subscriptionList);

		// A full data-set notification is needed because the backing list changed without per-item
		// notifications.
		issuesRecyclerAdapter.notifyDataSetChanged();
	}


	public void setStoreSubscriptionViewCallback(StoreSubscriptionViewCallback storeSubscriptionViewCallback)
	{
		this.storeSubscriptionViewCallbackWeakReference = new WeakReference<>(storeSubscriptionViewCallback);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		/*
		 * Set header minHeight to its height so the toolbar visibility when
		 *  the scroll view is swiped bottom is consistent.
		 */
		// Calculate header minimum height. If inadequate, toolbar visibility will be abnormal when being swiped up.
		int headerHeight = (int) (height * 0.381966011231047); /* (3 - Math.sqrt(5)) / 2 = 0.382 */
		// Set before super.onMeasure so the CoordinatorLayout measures the header with this
		// minimum; with 1000 px of available height it becomes 381 px.
		storeSubscriptionHeaderView.setMinimumHeight(headerHeight);


		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}


	/*
	 * Model class for StoreSubscriptionView
	 */
	public static class StoreSubscriptionViewAdapter
	{
		public String headerUrl;

		public String coverUrl1;
		public String coverSpareUrl1;
		public long cover1Timestamp;

		public String coverUrl2;
		public String coverSpareUrl2;
		public long cover2Timestamp;

		public String coverUrl3;
		public String coverSpareUrl3;
		public long cover3Timestamp;

		public int ownedItemCount;
	}

	//region LISTENERS/CALLBACKS
	private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener()
	{
		@Override
		public void onItemClick(View view, int position)
		{
			// The touch listener's position is forwarded unchanged to onItemClickedAtIndex; long
			// presses are ignored.
			if (storeSubscriptionViewCallbackWeakReference.get() != null)
				storeSubscriptionViewCallbackWeakReference.get().onItemClickedAtIndex(position);
		}


		@Override
		public void onItemLongClick(View view, int position)
		{
			// Do nothing
		}
	};


	/**
	 * Created by a field initializer, which runs during construction, so it already exists when
	 * onFinishInflate attaches it to the toolbar's navigation button.
	 */
	private View.OnClickListener onClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (storeSubscriptionViewCallbackWeakReference.get() != null)
				storeSubscriptionViewCallbackWeakReference.get().onBackButtonPressed();
		}
	};
	//endregion


	public interface StoreSubscriptionViewCallback
	{
		void onItemClickedAtIndex(int index);


		void onBackButtonPressed();
	}
}
