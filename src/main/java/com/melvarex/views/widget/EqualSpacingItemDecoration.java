/*
 * Adds even spacing around RecyclerView items in horizontal-list, vertical-list or grid mode. For
 * each item, getItemOffsets reads the adapter position and the item count, and
 * setSpacingForDirection fills the offset rectangle for the chosen mode. When the mode is left as
 * -1, it is worked out from the first layout manager seen and then stored for all later calls.
 * setVerticalSpaceShrunk reduces only the grid's vertical gaps.
 */
package com.melvarex.views.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class EqualSpacingItemDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int GRID = 2;

    /**
     * -1 means "not resolved yet"; once resolved, the value is stored here and never re-resolved.
     */
    private int displayMode;
    private int spacing;
    private boolean verticalSpaceShrunk;

    public EqualSpacingItemDecoration(int spacing) {
        // -1 defers the choice of mode until the first offsets call.
        this(spacing, -1);
    }

    public EqualSpacingItemDecoration(int spacing, int displayMode) {
        this.spacing = spacing;
        this.displayMode = displayMode;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int childPosition = parent.getChildViewHolder(view).getAdapterPosition();

        int itemCount = state.getItemCount();

        setSpacingForDirection(outRect, parent.getLayoutManager(), childPosition, itemCount);
    }

    public void setVerticalSpaceShrunk(boolean shrunk) {
        verticalSpaceShrunk = shrunk;
    }

    private void setSpacingForDirection(Rect outRect,
                                        RecyclerView.LayoutManager layoutManager,
                                        int position,
                                        int itemCount) {

        // Resolve display mode automatically
        if (displayMode == -1) {
            displayMode = resolveDisplayMode(layoutManager);
        }

        switch (displayMode) {
            case HORIZONTAL:
                // Every item gets left spacing and only the last one also gets right spacing, so
                // the gaps between items and at both ends all equal spacing.
                outRect.left = spacing;
                outRect.right = position == itemCount - 1 ? spacing : 0;
                outRect.top = 0;
                outRect.bottom = 0;
                break;
            case VERTICAL:
                // Top spacing on every item and bottom spacing only on the last give equal
                // vertical gaps, with side margins on every item.
                outRect.left = spacing;
                outRect.right = spacing;
                outRect.top = spacing;
                outRect.bottom = position == itemCount - 1 ? spacing : 0;
                break;
            case GRID:
                if (layoutManager instanceof GridLayoutManager) {
                    GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;

                    //We check if the item spans all the span count. If so, we don't manage the spacing for it.
                    boolean hasSeenPlaceInHeaderGap = gridLayoutManager.getSpanCount() > 1
                            && gridLayoutManager.getSpanSizeLookup().getSpanSize(position) == gridLayoutManager.getSpanCount();

                    // Full-span items get no offsets, because RecyclerView clears the rectangle
                    // before each decoration runs.
                    if (hasSeenPlaceInHeaderGap) {
                        return;
                    }

                    //If the first item is a header, the position is decreased to compute spacing correctly!
                    boolean firstSpansAllTheWidth = gridLayoutManager.getSpanSizeLookup().getSpanSize(0) == gridLayoutManager.getSpanCount();
                    // With a full-width header at position 0, positions are shifted down by one so
                    // column 0 starts at the first real grid item. Columns are worked out on the
                    // assumption that every other item spans one cell.
                    position =  gridLayoutManager.getSpanCount() > 1
                            && firstSpansAllTheWidth ? position - 1 : position;

                    //Then we manage the spacing
                    int totalSpanCount = gridLayoutManager.getSpanCount();

                    int column = position % totalSpanCount;

                    // Example: spacing 30 with 3 spans gives left/right pairs of 30/10, 20/20 and
                    // 10/30. Neighbouring cells then add up to 30 between them, and both outer
                    // edges are 30.
                    outRect.left = spacing - column * spacing / totalSpanCount;
                    outRect.right = (column + 1) * spacing / totalSpanCount;

                    //We add spacing only for top items in the grid
                    if (position < totalSpanCount) {
                        outRect.top = verticalSpaceShrunk ? spacing * 2 / 3 : spacing;
                    }

                    // When shrunk, spacing 30 gives a bottom of 10 (integer division).
                    outRect.bottom = verticalSpaceShrunk ? spacing / 3 : spacing;
                }
                break;
        }
    }

    private int resolveDisplayMode(RecyclerView.LayoutManager layoutManager) {
        // GridLayoutManager is checked first because it is also a LinearLayoutManager, so a grid
        // that scrolls horizontally still resolves to GRID.
        if (layoutManager instanceof GridLayoutManager) {
            return GRID;
        }
        if (layoutManager.canScrollHorizontally()) {
            return HORIZONTAL;
        }
        return VERTICAL;
    }
}
