/*
 * Shows a menu list and, only when the inflated layout contains a detail FrameLayout, a detail
 * panel to its right. onFinishInflate looks up both children and picks the menu layout: a grid of
 * two or three columns when there is no detail panel, or a vertical list when there is one. It
 * also binds an adapter to a list that fillViewWithData later refills in place. Taps on menu items
 * go through a RecyclerItemClickListener to a callback held weakly. onMeasure and onLayout put the
 * menu at the left edge and fit the detail panel into the remaining width with a 5 dp margin.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.PlusMenuRecyclerAdapter;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlusSectionView extends ViewGroup {

    private FrameLayout detailsFrameLayout;
    private RecyclerView menuRecyclerView;

    private List<PlusLinkView.PlusLinkViewAdapter> plusLinkViewAdapterList;
    private PlusMenuRecyclerAdapter plusMenuRecyclerAdapter;

    /**
     * A weak reference, so this view does not keep the callback alive. onFinishInflate resets it
     * to an empty reference.
     */
    private WeakReference<PlusSectionViewCallback> plusSectionViewCallbackWeakReference;

    private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View childView, int position) {
            // get() is null when no callback was set or it has been collected, and the tap is then
            // ignored.
            if (plusSectionViewCallbackWeakReference.get() != null) {
                plusSectionViewCallbackWeakReference.get().onMenuItemClickedAtIndex(position);
            }
        }

        // Long presses have no effect.
        @Override
        public void onItemLongClick(View childView, int position) {

        }
    };

    public interface PlusSectionViewCallback {
        void onMenuItemClickedAtIndex(int position);
    }

    public PlusSectionView(Context context) {
        super(context);
    }

    public PlusSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlusSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Call this only after onFinishInflate, because that method replaces the reference with an
     * empty one and drops any earlier callback.
     */
    public void setPlusSectionViewCallback(PlusSectionViewCallback callback) {
        plusSectionViewCallbackWeakReference = new WeakReference<>(callback);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        menuRecyclerView = (RecyclerView) findViewById(R.id.menu_list);
        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        menuRecyclerView.addOnItemTouchListener(recyclerItemClickListener);

        detailsFrameLayout = (FrameLayout) findViewById(R.id.menu_detail_layout);

        // The default is 10 dp grid spacing. The list branch below swaps it for 5 dp vertical
        // spacing.
        EqualSpacingItemDecoration itemDecoration = new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), EqualSpacingItemDecoration.GRID);

        if (detailsFrameLayout == null) {
            // No detail panel: menu shown as a grid
            int numberOfColumns = 2;
            // Landscape gets three columns; every other orientation gets two.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                numberOfColumns = 3;
            }
            RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getContext(), numberOfColumns);
            menuRecyclerView.setLayoutManager(layoutManager);
        } else {
            // Detail panel present: menu shown as a vertical list
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            menuRecyclerView.setLayoutManager(layoutManager);
            itemDecoration = new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 5), EqualSpacingItemDecoration.VERTICAL);
        }
        menuRecyclerView.addItemDecoration(itemDecoration);
        // The adapter keeps this same list instance, so fillViewWithData must change it in place
        // rather than replace it.
        plusLinkViewAdapterList = new ArrayList<>();
        plusMenuRecyclerAdapter = new PlusMenuRecyclerAdapter(plusLinkViewAdapterList);
        menuRecyclerView.setAdapter(plusMenuRecyclerAdapter);

        plusSectionViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Replaces all menu entries and redraws them. Call it only after inflation has finished, since
     * the list is created in onFinishInflate. An empty argument leaves the menu empty.
     */
    public void fillViewWithData(List<PlusLinkView.PlusLinkViewAdapter> plusLinkViewAdapters) {
        if (!plusLinkViewAdapterList.isEmpty()) {
            plusLinkViewAdapterList.clear();
        }
        plusLinkViewAdapterList.addAll(plusLinkViewAdapters);
        plusMenuRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * True whenever the layout contains the detail frame, whatever that frame's own visibility
     * flag is.
     */
    public boolean isDetailViewVisible() {
        return (detailsFrameLayout != null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);

        int menuLayoutWidth = availableWidth;

        if (detailsFrameLayout != null) {
            // The menu takes about 0.382 of the width, truncated. For example, 1000 px gives 381
            // px.
            menuLayoutWidth = (int)(availableWidth * 0.381966011231047);
        }

        menuRecyclerView.measure(
                MeasureSpec.makeMeasureSpec(menuLayoutWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));

        if (detailsFrameLayout != null) {
            // The detail panel gets the leftover width and the full height, each minus 10 dp. At 2
            // px per dp with a 1000 px width, that is 1000 - 381 - 20 = 599 px wide.
            detailsFrameLayout.measure(
                    MeasureSpec.makeMeasureSpec(availableWidth - menuLayoutWidth - Utils.convertDpToPx(getContext(), 10), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(availableHeight - Utils.convertDpToPx(getContext(), 10), MeasureSpec.EXACTLY));
        }

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cumuledHorizontalSize = 0;
        int cumuledVerticalSize = 0;

        // Positions are relative to this view, so the menu starts at its top-left corner.
        menuRecyclerView.layout(cumuledHorizontalSize, cumuledVerticalSize, cumuledHorizontalSize + menuRecyclerView.getMeasuredWidth(), cumuledVerticalSize + menuRecyclerView.getMeasuredHeight());

        if (detailsFrameLayout != null) {
            // Offsetting by 5 dp right and down, after shrinking by 10 dp when measuring, leaves a
            // 5 dp gap on every side. For example: left 381 + 10 = 391, right 391 + 599 = 990,
            // which is 10 px short of 1000.
            cumuledHorizontalSize = menuRecyclerView.getRight() + Utils.convertDpToPx(getContext(), 5);
            cumuledVerticalSize = Utils.convertDpToPx(getContext(), 5);
            detailsFrameLayout.layout(cumuledHorizontalSize, cumuledVerticalSize, cumuledHorizontalSize + detailsFrameLayout.getMeasuredWidth(), cumuledVerticalSize + detailsFrameLayout.getMeasuredHeight());
        }
    }
}
