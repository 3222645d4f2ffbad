/*
 * Shows a hit count centred in a fixed 55 dp band, above a horizontally scrolling list of search
 * detail items. Children come from the inflated layout and are looked up in onFinishInflate.
 * fillViewWithData then refreshes the count and the items by refilling the list the adapter
 * already holds. Its height comes from the band plus a list height derived from the width, not
 * from the parent's height.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.SearchDetailsAdapter;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

import java.util.ArrayList;
import java.util.List;

public class SearchDetailsContentView extends ViewGroup {

	private RecyclerView recyclerView;
	private SearchDetailsAdapter searchDetailsAdapter;
	private List<SearchDetailsItemView.SearchDetailsItemViewAdapter> searchDetailsItemViewAdapterList;

	private View countTextViewBackground;
	private TextView countTextView;

	public SearchDetailsContentView(Context context) {
		super(context);
	}

	public SearchDetailsContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchDetailsContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		countTextViewBackground = findViewById(R.id.count_text_view_background);
		countTextView = findViewById(R.id.count_text_view);
		recyclerView = findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);
		searchDetailsItemViewAdapterList = new ArrayList<>();
		searchDetailsAdapter = new SearchDetailsAdapter(searchDetailsItemViewAdapterList);
		recyclerView.setAdapter(searchDetailsAdapter);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
		recyclerView.setLayoutManager(layoutManager);
	}

	/**
	 * The adapter shares this view's own list, so the caller's items are copied into it instead of
	 * replacing the reference.
	 */
	protected void fillViewWithData(String hits, List<SearchDetailsItemView.SearchDetailsItemViewAdapter> searchDetailsItemViewAdapterList) {
		countTextView.setText(hits);
		if (!this.searchDetailsItemViewAdapterList.isEmpty()) {
			this.searchDetailsItemViewAdapterList.clear();
		}
		this.searchDetailsItemViewAdapterList.addAll(searchDetailsItemViewAdapterList);
		searchDetailsAdapter.notifyDataSetChanged();
	}

	/**
	 * Each call adds another touch listener and keeps the earlier ones, so it should be called
	 * once after inflation.
	 */
	public void setOnRecycledItemClickListener(RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener) {
		RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
		recyclerView.addOnItemTouchListener(recyclerItemClickListener);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		countTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		countTextViewBackground.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
										MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 55), MeasureSpec.EXACTLY));

		// The default list height is two thirds of the width; for example, 1080 px gives 720 px.
		int recyclerViewHeight = (int) (measuredWidth / 1.5);
		boolean deviceIsATablet = getResources().getBoolean(R.bool.deviceIsATablet);
		int orientation = getResources().getConfiguration().orientation;

		if (deviceIsATablet || orientation == Configuration.ORIENTATION_LANDSCAPE) {
			//Height follows the width of one issue column
			recyclerViewHeight = (int) ((measuredWidth / getResources().getInteger(R.integer.number_of_columns_for_issues)) * 1.5450849719223825);
		}

		recyclerView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(recyclerViewHeight, MeasureSpec.EXACTLY));

		// The parent's height is ignored; the view is as tall as the band plus the list.
		measuredHeight = countTextViewBackground.getMeasuredHeight() + recyclerView.getMeasuredHeight();

		//Final set the width and height for the view
		setMeasuredDimension(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int containerWidth = r - l;

		int cl, ct, cr, cb;
		cl = 0;
		ct = 0;
		cr = cl + countTextViewBackground.getMeasuredWidth();
		cb = ct + countTextViewBackground.getMeasuredHeight();
		countTextViewBackground.layout(cl, ct, cr, cb);

		cl = (containerWidth - countTextView.getMeasuredWidth()) / 2;
		// The count is centred both ways within the band.
		ct = countTextViewBackground.getTop() + (countTextViewBackground.getMeasuredHeight() - countTextView.getMeasuredHeight()) / 2;
		cr = cl + countTextView.getMeasuredWidth();
		cb = ct + countTextView.getMeasuredHeight();
		countTextView.layout(cl, ct, cr, cb);

		cl = (containerWidth - recyclerView.getMeasuredWidth()) / 2;
		// The list starts directly under the band, matching the height summed in onMeasure.
		ct = countTextViewBackground.getBottom();
		cr = cl + recyclerView.getMeasuredWidth();
		cb = ct + recyclerView.getMeasuredHeight();
		recyclerView.layout(cl, ct, cr, cb);
	}
}
