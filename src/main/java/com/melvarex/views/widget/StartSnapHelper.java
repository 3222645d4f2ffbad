package com.melvarex.views.widget;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps a linear RecyclerView so that an item lines up with the start of the list rather than
 * its centre.
 */
public class StartSnapHelper extends LinearSnapHelper {

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        OrientationHelper helper = getOrientationHelper(layoutManager);
        // Positive when the item starts after the start padding, so the list scrolls forward; e.g.
        // an item at 40 px with 16 px padding gives 24.
        int distance = helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
        // Only the scrolling axis gets a distance; the array is {x, y}.
        return layoutManager.canScrollHorizontally() ? new int[]{distance, 0} : new int[]{0, distance};
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // Any layout manager other than a LinearLayoutManager fails with a ClassCastException
        // here.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        // Once the last item is fully shown the list stays where it is; snapping would pull the
        // end back out of sight.
        if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1) {
            return null;
        }
        int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
        // An empty list has already returned above, since NO_POSITION is -1 and equals
        // getItemCount() - 1.
        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            return null;
        }
        // The first visible item is kept when at least half of it shows, otherwise the next one
        // moves to the start.
        View firstVisibleView = layoutManager.findViewByPosition(firstVisiblePosition);
        OrientationHelper helper = getOrientationHelper(layoutManager);
        // E.g. a 200 px item whose end is 120 px past the start padding is kept (120 ≥ 100); at 90
        // px the next item is chosen.
        if (helper.getDecoratedEnd(firstVisibleView) - helper.getStartAfterPadding() >= helper.getDecoratedMeasurement(firstVisibleView) / 2) {
            return firstVisibleView;
        }
        return layoutManager.findViewByPosition(firstVisiblePosition + 1);
    }

    /**
     * A fresh helper each call, picked by the axis the layout manager scrolls.
     */
    private OrientationHelper getOrientationHelper(RecyclerView.LayoutManager layoutManager) {
        return layoutManager.canScrollHorizontally()
                ? OrientationHelper.createHorizontalHelper(layoutManager)
                : OrientationHelper.createVerticalHelper(layoutManager);
    }
}
