/*
 * Builds a white card that shows a titled, horizontally scrolling list of feed items, with an
 * optional plus button and a separator line beside the title. The list is backed by one ArrayList
 * that the RssFeedListHorizontalAdapter receives at construction, so setFeedItemViewAdapterList
 * refreshes the list by changing that shared list in place. Taps on the plus button and on list
 * items reach the host through a weakly held RssFeedViewCallback. The children come from an
 * inflated layout, but onMeasure and onLayout size and place each of them by hand, so changes to
 * spacing must be made in both methods.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.RssFeedListHorizontalAdapter;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.StartSnapHelper;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RssFeedView extends CardView {

    /* Instance Variables */
    //Views
    private TextView titleTextView;
    private View separatorView;
    private TextView moreButtonView;
    private RecyclerView recyclerView;

    /**
     * The adapter holds this same list instance, so it must be changed in place and never
     * reassigned.
     */
    private List<RssFeedItemView.RssFeedItemViewAdapter> rssFeedItemViewAdapterList;

    //Adapter
    private RssFeedListHorizontalAdapter rssFeedListHorizontalAdapter;

    /**
     * Held weakly so that this view does not keep its host alive. The host must keep its own
     * reference, or clicks are silently dropped.
     */
    private WeakReference<RssFeedViewCallback> rssFeedViewCallbackWeakReference;

    /* interfaces */
    public interface RssFeedViewCallback {
        void onPlusButtonClicked(String categoryId);    //called when user click on '+ Plus' button

        void onItemClickedAtIndex(int index);   //called when user click on the RecyclerView item
    }

    /**
     * Reads the category id from this card's own tag, so the tag must be set before the plus
     * button can be clicked.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (rssFeedViewCallbackWeakReference.get() != null) {
                String categoryId = getTag().toString();
                rssFeedViewCallbackWeakReference.get().onPlusButtonClicked(categoryId);
            }
        }
    };

    //RecyclerView OnItemClickListeners
    private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        // Passes the adapter position through unchanged as the item index.
        @Override
        public void onItemClick(View view, int position) {
            if (rssFeedViewCallbackWeakReference.get() != null)
                rssFeedViewCallbackWeakReference.get().onItemClickedAtIndex(position);
        }

        // Long presses are deliberately ignored.
        @Override
        public void onItemLongClick(View view, int position) {

        }
    };

    public RssFeedView(Context context) {
        super(context);
        initView();
    }

    public RssFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RssFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Shared by all three constructors. Field initializers such as the click listeners run before
     * the constructor body, so they are already set when they are attached here.
     */
    private void initView() {
        // The layout is attached directly to this card, so its views become children that
        // onMeasure and onLayout position themselves.
        LayoutInflater.from(getContext()).inflate(R.layout.horizontal_cover_list_layout, this, true);
        titleTextView = (TextView) findViewById(R.id.title_text_view);
        separatorView = findViewById(R.id.separator_line_view);
        moreButtonView = (TextView) findViewById(R.id.more_button);
        moreButtonView.setOnClickListener(onClickListener);
        setCardBackgroundColor(0xFFFFFFFF);
        setCardElevation(Utils.convertDpToPx(getContext(), 1));
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // This is valid because onMeasure always gives the list an exact size, so item changes
        // never resize it.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        rssFeedItemViewAdapterList = new ArrayList<>();

        // The adapter gets the same list instance that setFeedItemViewAdapterList later clears and
        // refills.
        rssFeedListHorizontalAdapter = new RssFeedListHorizontalAdapter(rssFeedItemViewAdapterList);
        recyclerView.setAdapter(rssFeedListHorizontalAdapter);

        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        new StartSnapHelper().attachToRecyclerView(recyclerView);

        // Starts with an empty reference so the listeners can call get() before any callback is
        // set.
        rssFeedViewCallbackWeakReference = new WeakReference<RssFeedViewCallback>(null);
    }

    /**
     * Replaces any earlier callback. Passing null turns click forwarding off.
     */
    public void setRssFeedViewCallback(RssFeedViewCallback rssFeedViewCallback) {
        rssFeedViewCallbackWeakReference = new WeakReference<RssFeedViewCallback>(rssFeedViewCallback);
    }

    public void setTitle(String title) {
        // When Utils.isEmptyString reports the title as empty, the previous text stays instead of
        // being blanked.
        if (!Utils.isEmptyString(title)) {
            titleTextView.setText(title);
        }
    }

    /* instance methods */

    /**
     * fill the list with data
     *
     * @param rssFeedItemViewAdapters the list of adapter used by the list items
     */
    public void setFeedItemViewAdapterList(List<RssFeedItemView.RssFeedItemViewAdapter> rssFeedItemViewAdapters) {
        // A null argument throws in addAll, and by then the old items have already been cleared.
        if (!rssFeedItemViewAdapterList.isEmpty())
            rssFeedItemViewAdapterList.clear();

        rssFeedItemViewAdapterList.addAll(rssFeedItemViewAdapters);
        // A full refresh is needed because the whole content may have changed.
        rssFeedListHorizontalAdapter.notifyDataSetChanged();
    }


    /* override methods */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The card takes 97% of the offered width; for example, a widthSize of 1000 gives a width
        // of 970.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int width = widthSize * 97 / 100;
        int height = 0;
        if (moreButtonView.getVisibility() == VISIBLE) {
            moreButtonView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        // The title may use at most 70% of the card width, which is 679 px for a width of 970, and
        // it wraps beyond that.
        titleTextView.measure(MeasureSpec.makeMeasureSpec(7 * width / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The separator fills the space left between the title and the plus button. The 35dp
        // leaves room for the 15dp title inset, the 10dp gap and the 6dp right margin used in
        // onLayout.
        int separatorViewWidth = width - titleTextView.getMeasuredWidth() - moreButtonView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 35);
        separatorView.measure(MeasureSpec.makeMeasureSpec(separatorViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));
        // The list height comes from the width. A width of 970 gives 570 px, which a tablet then
        // divides by the column count and a landscape phone divides by the golden ratio.
        height = (int) (width / 1.7);
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            height /= getResources().getInteger(R.integer.standard_number_of_columns);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            height = (int) (height / GenericConst.GOLDEN_RATIO);
        }
        recyclerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // The total height adds the title and 40dp, which covers the 10dp top inset and the 15dp
        // gap above the list set in onLayout.
        height += titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 40);
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Child coordinates are relative to this card, so only the width is taken from the bounds.
        int parentWidth = r - l;
        int moreButtonViewLeft, moreButtonViewTop, moreButtonViewRight, moreButtonViewBottom;
        if (moreButtonView.getVisibility() == VISIBLE) {
            // The plus button sits 6dp from the right edge and 10dp from the top.
            moreButtonViewRight = parentWidth - Utils.convertDpToPx(getContext(), 6);
            moreButtonViewLeft = moreButtonViewRight - moreButtonView.getMeasuredWidth();
            moreButtonViewTop = Utils.convertDpToPx(getContext(), 10);
            moreButtonViewBottom = moreButtonViewTop + moreButtonView.getMeasuredHeight();
            moreButtonView.layout(moreButtonViewLeft, moreButtonViewTop, moreButtonViewRight, moreButtonViewBottom);
        }

        int titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom;
        titleTextViewLeft = Utils.convertDpToPx(getContext(), 15);
        titleTextViewTop = Utils.convertDpToPx(getContext(), 10);
        if (moreButtonView.getVisibility() == VISIBLE) {
            // When the plus button is visible, the title is centred on it vertically. For example,
            // a 48 px button at top 10 with a 30 px title gives a title top of 19.
            titleTextViewTop = moreButtonView.getTop() + (moreButtonView.getMeasuredHeight() - titleTextView.getMeasuredHeight()) / 2;
        }
        titleTextViewRight = titleTextViewLeft + titleTextView.getMeasuredWidth();
        titleTextViewBottom = titleTextViewTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom);

        int separatorViewLeft, separatorViewTop, separatorViewRight, separatorViewBottom;
        // The separator starts 10dp to the right of the title, at the title's vertical middle.
        separatorViewLeft = titleTextView.getRight() + Utils.convertDpToPx(getContext(), 10);
        separatorViewTop = titleTextView.getTop() + titleTextView.getMeasuredHeight() / 2;
        separatorViewRight = separatorViewLeft + separatorView.getMeasuredWidth();
        separatorViewBottom = separatorViewTop + separatorView.getMeasuredHeight();
        separatorView.layout(separatorViewLeft, separatorViewTop, separatorViewRight, separatorViewBottom);

        int recyclerViewLeft, recyclerViewTop, recyclerViewRight, recyclerViewBottom;
        recyclerViewLeft = 0;
        // The list spans from the left edge and starts 15dp below the title.
        recyclerViewTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        recyclerViewRight = recyclerViewLeft + recyclerView.getMeasuredWidth();
        recyclerViewBottom = recyclerViewTop + recyclerView.getMeasuredHeight();
        recyclerView.layout(recyclerViewLeft, recyclerViewTop, recyclerViewRight, recyclerViewBottom);
    }
}
