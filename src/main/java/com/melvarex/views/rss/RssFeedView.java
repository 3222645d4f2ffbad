/*
 * Shows a grid of article cards inside a pull-to-refresh container and reports refresh gestures
 * and item taps to an optional callback. initView runs from onFinishInflate: it wires the refresh
 * listener, finds the RecyclerView child, sets up its grid, spacing and touch handling, and
 * attaches an adapter built on a list that this view keeps. updateAdaptersWithData refills that
 * same list. The callback is held only through a weak reference, and every event checks that it is
 * still reachable before forwarding.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvarex.adapters.RssFeedListVerticalAdapter;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 *         Class description : RSS Feed list. Contains a recycler view containing various article view. Manages RSS Feed pull to refresh.
 */
public class RssFeedView extends SwipeRefreshLayout {

    /**********************
     * Listener interface *
     **********************/

    /**
     * This interface is used to intercept call originated from this class.
     */
    public interface RssFeedViewCallback {

        /**
         * Called when the user pulls the list to refresh it.
         */
        void onListRefreshed();

        /**
         * Called when the user clicks the item at the given index.
         */
        void onItemClickedAtIndex(int index);
    }

    /**********************
     * Private attributes *
     **********************/
    private List<RssFeedArticleView.RssFeedArticleViewAdapter> rssFeedArticleViewAdaptersList;
    /**
     * Created once in initView over rssFeedArticleViewAdaptersList, so the list instance must
     * never be replaced, only mutated.
     */
    private RssFeedListVerticalAdapter rssFeedListVerticalAdapter;

    /*********************
     * Interface elements *
     *********************/

    private WeakReference<RssFeedViewCallback> rssFeedViewCallbackWeakReference;

    /*****************
     * Lifecycle API *
     *****************/

    /**
     * {@inheritDoc}
     */
    public RssFeedView(Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    public RssFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /********************
     * Inherited API *
     ********************/

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    /*****************
     * Internal API *
     ***************/

    private void initView() {
        OnRefreshListener onRefreshListener = new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The weak referent can be collected at any time, so a missing callback silently
                // drops the refresh gesture and the spinner keeps running until
                // setListRefreshing(false) is called.
                if (rssFeedViewCallbackWeakReference.get() != null) {
                    rssFeedViewCallbackWeakReference.get().onListRefreshed();
                }
            }
        };

        setOnRefreshListener(onRefreshListener);
        setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.colorPrimary));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The column count comes from an integer resource, so it can vary by resource qualifier
        // without changing code.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.standard_number_of_columns));
        EqualSpacingItemDecoration itemDecoration = new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), EqualSpacingItemDecoration.GRID);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(gridLayoutManager);
        // onRecycledItemClickListener is a field initializer, so it is already assigned when
        // initView runs during inflation.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));

        rssFeedArticleViewAdaptersList = new ArrayList<>();
        rssFeedListVerticalAdapter = new RssFeedListVerticalAdapter(rssFeedArticleViewAdaptersList);
        recyclerView.setAdapter(rssFeedListVerticalAdapter);
        // A reference with no target, rather than null, lets the get() checks run safely before
        // any callback is set.
        rssFeedViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setRssFeedViewCallback(RssFeedViewCallback rssFeedViewCallback) {
        this.rssFeedViewCallbackWeakReference = new WeakReference<>(rssFeedViewCallback);
    }

    /**
     * This method helps to display article views inside RSS Feed list
     *
     * @param rssFeedArticles the list of RSS article feeds to display inside list
     */
    public void updateAdaptersWithData(List<RssFeedArticleView.RssFeedArticleViewAdapter> rssFeedArticles) {
        // The list is cleared and refilled in place because the adapter was built on this
        // instance; notifyDataSetChanged then rebinds every row. A null argument makes addAll
        // throw.
        if (!rssFeedArticleViewAdaptersList.isEmpty()) {
            rssFeedArticleViewAdaptersList.clear();
        }
        rssFeedArticleViewAdaptersList.addAll(rssFeedArticles);
        rssFeedListVerticalAdapter.notifyDataSetChanged();
    }

    /**
     * Callers use this to start the spinner themselves or to stop it once a reload started by
     * onListRefreshed finishes.
     */
    public void setListRefreshing(boolean refreshing){
        setRefreshing(refreshing);
    }

    private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // The adapter position is passed as the index, so it lines up with the list last given
            // to updateAdaptersWithData.
            if (rssFeedViewCallbackWeakReference.get() != null) {
                rssFeedViewCallbackWeakReference.get().onItemClickedAtIndex(position);
            }
        }

        // Long presses are received but intentionally produce no callback.
        @Override
        public void onItemLongClick(View view, int position) {

        }

    };
}
