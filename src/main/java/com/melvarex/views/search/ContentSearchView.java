/*
 * Shows a search screen with a horizontal strip of removable keyword chips, an options icon, a
 * grid of issue results under a header row, and a centred progress spinner or message. The host
 * feeds it keywords, results, the header text and loading state, and gets user actions back
 * through ContentSearchViewCallback: result taps, an OR/AND option change made in a dialog,
 * keyword removal from a chip's cancel button, and reaching the bottom of the list to load more.
 * Child views come from the inflated layout and are looked up in onFinishInflate, so every other
 * method needs inflation to have finished first. The callback is held weakly and each dispatch
 * checks it for null.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssuesVerticalRecyclerAdapter;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.EqualSpacingItemDecoration;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays out its children by hand in onMeasure and onLayout rather than through a standard layout
 * container.
 */
public class ContentSearchView extends ViewGroup {

	public interface ContentSearchViewCallback {
		void onSearchResultClickedAtIndex(int index);
		void onSearchOptionChanged();
		void onScrollBottomReached();
		void onKeywordRemoved(String keyword);
	}

	/**
	 * Tapping this icon opens the single-choice dialog that sets selectedSearchOptionIndex.
	 */
	private ImageView configImageView;

	private View keywordScrollView;
	private LinearLayoutCompat keywordContainerView;
	/**
	 * Kept in the same order as the chips in keywordContainerView; addKeyword and removeKeyword
	 * change both together.
	 */
	private List<String> keywordsList;

	private TextView messageTextView;
	private ProgressBar progressBar;

	private RecyclerView recyclerView;
	private IssuesVerticalRecyclerAdapter issuesVerticalRecyclerAdapter;
	/**
	 * The adapter holds this same list instance, so results are replaced by changing its contents,
	 * never by assigning a new list.
	 */
	private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;

	/**
	 * A weak reference, so the host must keep its own strong reference to the callback or events
	 * stop silently.
	 */
	private WeakReference<ContentSearchViewCallback> contentSearchViewCallbackWeakReference;

	private GridLayoutManager layoutManager;
	

	/**
	 * Index into the dialog choices: 0 is the search_option_or entry and 1 is the search_option_or
	 * entry's counterpart, search_option_and. It starts at 0.
	 */
	private int selectedSearchOptionIndex;


	public ContentSearchView(Context context) {
		super(context);
	}

	public ContentSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContentSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		keywordScrollView = findViewById(R.id.horizontal_scroll_view);
		keywordContainerView = keywordScrollView.findViewById(R.id.horizontal_container_view);
		configImageView = findViewById(R.id.config_image_view);
		configImageView.setOnClickListener(onClickListener);

		messageTextView = findViewById(R.id.message_text_view);
		progressBar = findViewById(R.id.progress_bar);

		keywordsList = new ArrayList<>();

		recyclerView = findViewById(R.id.recycler_view);
		issueCoverViewAdaptersList = new ArrayList<>();
		issuesVerticalRecyclerAdapter = new IssuesVerticalRecyclerAdapter(issueCoverViewAdaptersList);
		issuesVerticalRecyclerAdapter.setHeaderTextVisible(true);
		recyclerView.setAdapter(issuesVerticalRecyclerAdapter);

		setupRecyclerView();

		RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
		recyclerView.addOnItemTouchListener(recyclerItemClickListener);
		recyclerView.addOnScrollListener(onScrollListener);

		// Starts as an empty reference so the listeners can call get() without a null check on the
		// field. Because this replaces any earlier value, setContentSearchViewCallback must be
		// called after inflation finishes.
		contentSearchViewCallbackWeakReference = new WeakReference<>(null);
	}

	private void setupRecyclerView() {
		// The same column count drives the span lookup below, so header and loader rows span the
		// whole width.
		int columnsCount = getResources().getInteger(com.pelrilin.kabibi.R.integer.number_of_columns_for_issues);
		layoutManager = new GridLayoutManager(getContext(), columnsCount);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				//Issue items take one column, every other item type takes the whole row
				return (issuesVerticalRecyclerAdapter.getItemViewType(position) == IssuesVerticalRecyclerAdapter.VIEW_TYPE_COVER) ? 1 : columnsCount;
			}
		});
		recyclerView.setLayoutManager(layoutManager);

		int spaceInPx = Utils.computeSpacingForIssueGridView(getContext());
		EqualSpacingItemDecoration equalSpacingItemDecoration = new EqualSpacingItemDecoration(spaceInPx, EqualSpacingItemDecoration.GRID);
		equalSpacingItemDecoration.setVerticalSpaceShrunk(true);
		recyclerView.addItemDecoration(equalSpacingItemDecoration);
	}

	public int getSelectedSearchOptionIndex() {
		return selectedSearchOptionIndex;
	}

	public void setSelectedSearchOptionIndex(int selectedSearchOptionIndex) {
		this.selectedSearchOptionIndex = selectedSearchOptionIndex;
	}

	public void setContentSearchViewCallback(ContentSearchViewCallback contentSearchViewCallback) {
		this.contentSearchViewCallbackWeakReference = new WeakReference<>(contentSearchViewCallback);
	}

	/**
	 * Adds a chip at the end of the strip and records the keyword. The chip's tag is the keyword,
	 * which removeKeyword uses later to find it.
	 */
	public void addKeyword(String keyword) {
		KeywordView keywordView = new KeywordView(getContext());
		keywordView.setKeyword(keyword);
		keywordView.setKeywordViewCallback(keywordViewCallback);

		keywordContainerView.addView(keywordView);

		keywordsList.add(keyword);
	}

	/**
	 * Returns the live list, not a copy; changing it directly leaves the chips out of step.
	 */
	public List<String> getKeywordsList() {
		return keywordsList;
	}

	/**
	 * List.remove drops only the first equal entry, and findViewWithTag finds a chip by its tag,
	 * which KeywordView.setKeyword sets to the keyword. With duplicate keywords only one entry and
	 * one chip are removed each call.
	 */
	public void removeKeyword(String keyword) {
		keywordsList.remove(keyword);

		View keywordView = keywordContainerView.findViewWithTag(keyword);
		keywordContainerView.removeView(keywordView);
	}

	public void setRecyclerViewVisible(boolean visibility) {
		recyclerView.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	public void setHeaderText(String headerText) {
		issuesVerticalRecyclerAdapter.setHeaderText(headerText);
	}

	public void setSearchMessage(String searchMessage) {
		messageTextView.setText(searchMessage);
	}

	public void setSearchMessageVisibility(boolean visibility) {
		messageTextView.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	public boolean isProgressBarVisible() {
		return progressBar.getVisibility() == View.VISIBLE;
	}

	/**
	 * The message is always set to the opposite of the spinner, so hiding the spinner shows the
	 * message even if setSearchMessageVisibility hid it before.
	 */
	public void setProgressBarVisibility(boolean visible) {
		progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		messageTextView.setVisibility(progressBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/**
	 * The adapter's loader flag also stops onScrollListener from asking for more results while it
	 * is shown.
	 */
	public void setMoreResultsLoaderShown(boolean shown) {
		issuesVerticalRecyclerAdapter.setProgressViewShown(shown);
		issuesVerticalRecyclerAdapter.notifyDataSetChanged();
	}

	/**
	 * Clears and refills the shared list, then refreshes the whole grid.
	 */
	public void setViewAdapterList(List<IssueCoverView.IssueCoverViewAdapter> viewAdapterList) {
		if (!issueCoverViewAdaptersList.isEmpty()) {
			issueCoverViewAdaptersList.clear();
		}
		issueCoverViewAdaptersList.addAll(viewAdapterList);
		issuesVerticalRecyclerAdapter.notifyDataSetChanged();
	}

	/**
	 * Adapter position 0 is the header row, so result index i sits at position i + 1.
	 * findViewHolderForAdapterPosition only finds rows that are currently laid out.
	 */
	public IssueCoverView getItemViewAtIndex(int index) {
		IssueCoverView.IssueViewHolder issueViewHolder = (IssueCoverView.IssueViewHolder) recyclerView.findViewHolderForAdapterPosition(index + 1);
		return issueViewHolder.getIssueCoverView();
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// The icon takes its natural size; onLayout pins it to the right edge.
		configImageView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		keywordScrollView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// The message may wrap but never spans more than 90% of the width; for example, a 1080 px
		// width allows at most 972 px.
		messageTextView.measure(MeasureSpec.makeMeasureSpec(width * 9 / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		int widthAndHeightProgressBar = Utils.convertDpToPx(getContext(), 40);
		progressBar.measure(MeasureSpec.makeMeasureSpec(widthAndHeightProgressBar, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(widthAndHeightProgressBar, MeasureSpec.EXACTLY));

		// The list fills all the height the keyword strip leaves; for example, 1920 px total with
		// a 120 px strip gives 1800 px.
		recyclerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height - keywordScrollView.getMeasuredHeight(), MeasureSpec.EXACTLY));

		//Final set the width and height for the view
		setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int containerWidth = r - l;
		int containerHeight = b - t;

		int cl, ct, cr, cb;
		cl = 0;
		ct = 0;
		cr = cl + keywordScrollView.getMeasuredWidth();
		cb = ct + keywordScrollView.getMeasuredHeight();
		keywordScrollView.layout(cl, ct, cr, cb);

		// The icon is kept 5 dp from the right edge and centred vertically on the keyword strip.
		// The width used here is in this view's own coordinates.
		cr = containerWidth - Utils.convertDpToPx(getContext(), 5);
		// The icon overlaps the right end of the full-width strip.
		cl = cr - configImageView.getMeasuredWidth();
		ct = (keywordScrollView.getMeasuredHeight() - configImageView.getMeasuredHeight()) / 2;
		cb = ct + configImageView.getMeasuredHeight();
		configImageView.layout(cl, ct, cr, cb);

		// The spinner and the message are both centred on the whole view, drawn over the list
		// rather than below the strip.
		cl = (containerWidth - progressBar.getMeasuredWidth()) / 2;
		ct = (containerHeight - progressBar.getMeasuredHeight()) / 2;
		cr = cl + progressBar.getMeasuredWidth();
		cb = ct + progressBar.getMeasuredHeight();
		progressBar.layout(cl, ct, cr, cb);

		cl = (containerWidth - messageTextView.getMeasuredWidth()) / 2;
		ct = (containerHeight - messageTextView.getMeasuredHeight()) / 2;
		cr = cl + messageTextView.getMeasuredWidth();
		cb = ct + messageTextView.getMeasuredHeight();
		messageTextView.layout(cl, ct, cr, cb);

		cl = 0;
		// The list starts directly under the strip, which matches the height subtracted for it in
		// onMeasure.
		ct = keywordScrollView.getBottom();
		cr = cl + recyclerView.getMeasuredWidth();
		cb = ct + recyclerView.getMeasuredHeight();
		recyclerView.layout(cl, ct, cr, cb);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(getContext());
			alertDialogBuilder.setIcon(com.pelrilin.kabibi.R.mipmap.ic_launcher);
			alertDialogBuilder.setTitle(R.string.search_title);

			String[] choices = new String[]{
					getContext().getString(R.string.search_option_or),
					getContext().getString(R.string.search_option_and)
			};
			// The current index preselects a choice; picking any choice stores it, closes the
			// dialog and notifies the host even if the same choice was picked again.
			alertDialogBuilder.setSingleChoiceItems(choices, selectedSearchOptionIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					selectedSearchOptionIndex = which;
					dialog.dismiss();

					if (contentSearchViewCallbackWeakReference.get() != null) {
						contentSearchViewCallbackWeakReference.get().onSearchOptionChanged();
					}
				}
			});
			alertDialogBuilder.create().show();
		}
	};

	private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
		@Override
		public void onItemClick(View v, int pos) {
			// Result positions are shifted by one for the header row, so position 3 is reported as
			// result index 2, the inverse of getItemViewAtIndex.
			if (pos == 0) { //It means we have clicked on the header TextView
				return;
			}

			if (contentSearchViewCallbackWeakReference.get() != null) {
				contentSearchViewCallbackWeakReference.get().onSearchResultClickedAtIndex(pos - 1);
			}
		}

		@Override
		public void onItemLongClick(View v, int pos) {

		}
	};

	private KeywordView.KeywordViewCallback keywordViewCallback = new KeywordView.KeywordViewCallback() {
		@Override
		public void onCancelButtonClicked(String tag) {
			// The tag passed in is the chip's keyword; the chip is not removed here, so the host
			// must call removeKeyword itself.
			if (contentSearchViewCallbackWeakReference.get() != null) {
				contentSearchViewCallbackWeakReference.get().onKeywordRemoved(tag);
			}
		}
	};

	private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			// Checks again on each scroll event while no loader is shown. For example, with the
			// first visible position 17, 3 children and 20 items, 17 + 3 >= 20 reports the bottom.
			// Showing the loader with setMoreResultsLoaderShown(true) stops the repeated reports.
			if (!issuesVerticalRecyclerAdapter.isProgressViewShown() && contentSearchViewCallbackWeakReference.get() != null) {
				int visibleItemCount = layoutManager.getChildCount();
				int totalItemCount = layoutManager.getItemCount();
				int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

				if (pastVisiblesItems + visibleItemCount >= totalItemCount) {
					contentSearchViewCallbackWeakReference.get().onScrollBottomReached();
				}
			}
		}
	};
}
