/*
 * Lays out the library screen: a full-size grid of issue covers, an empty state shown in its place
 * when there are no issues, and a storage bar with used and free labels along the bottom edge.
 * fillContentsGridViewWithData switches between the grid and the empty state, and
 * showDefaultEmptyView must be called beforehand to choose whether the card view or the
 * alternative text is the one toggled. setDiskSpaceInformation fills or hides the storage bar, and
 * onMeasure and onLayout read these visibilities to decide what to size and place. Most other
 * public methods pass straight through to the grid or the empty card.
 */
package com.melvarex.views.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melvarex.utils.Utils;
import com.melvarex.views.DeletionGridView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.ToolbarWidget;
import com.pelrilin.kabibi.R;

import java.util.List;

public class LibraryView extends ViewGroup {

    private DeletionGridView deletionGridView;
    private EmptyLibraryView emptyLibraryView;
    private TextView emptyLibraryTextViewAlternative;
    /**
     * Chooses which empty state setEmptyViewVisibility toggles; it is false by default, so the
     * alternative text is used until showDefaultEmptyView(true) is called.
     */
    private boolean isDefaultEmptyLibraryViewVisible;
    private TextView freeSpaceTextView;
    private ProgressBar spaceViewProgressBar;
    private TextView totalSpaceTextView;

    public LibraryView(Context context) {
        super(context);
    }

    public LibraryView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public LibraryView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        emptyLibraryView = (EmptyLibraryView) findViewById(R.id.empty_library_view);
        emptyLibraryTextViewAlternative = (TextView) findViewById(R.id.empty_library_message_alternative);
        deletionGridView = (DeletionGridView) findViewById(R.id.deletion_grid_view);
        spaceViewProgressBar = (ProgressBar) findViewById(R.id.space_view_progress_bar);
        // The bar's background is a darkened primary color, shown behind the progress fill.
        spaceViewProgressBar.setBackgroundColor(Utils.darkenColor(ContextCompat.getColor(getContext(), R.color.colorPrimary)));
        totalSpaceTextView = (TextView) findViewById(R.id.used_space_text_view);
        freeSpaceTextView = (TextView) findViewById(R.id.free_space_text_view);
    }

    public void showDefaultEmptyView(boolean isVisible) {
        // Only stored here; it takes effect on the next fillContentsGridViewWithData call and
        // changes no visibility now.
        this.isDefaultEmptyLibraryViewVisible = isVisible;
    }

    public void setEmptyLibraryCoverUrl(String imageUrl, String imageSpareUrl, long imageTimestamp) {
        // Packs the three values into a fresh adapter for the card; the card requests its image on
        // its first global layout, so values set after that are not loaded by it.
        EmptyLibraryView.EmptyLibraryViewAdapter emptyLibraryViewAdapter = new EmptyLibraryView.EmptyLibraryViewAdapter();
        emptyLibraryViewAdapter.coverUrl = imageUrl;
        emptyLibraryViewAdapter.coverSpareUrl = imageSpareUrl;
        emptyLibraryViewAdapter.coverTimestamp = imageTimestamp;
        emptyLibraryView.setCoverUrl(emptyLibraryViewAdapter);
    }

    public void fillContentsGridViewWithData(List<IssueCoverView.IssueCoverViewAdapter> coversViewAdapterList) {
        // An empty list hides the grid and shows the chosen empty state, and a non-empty one does
        // the reverse; the grid is filled in both cases, even with no items.
        if (coversViewAdapterList.isEmpty()) {
            deletionGridView.setVisibility(GONE);
            setEmptyViewVisibility(VISIBLE);
        } else {
            deletionGridView.setVisibility(VISIBLE);
            setEmptyViewVisibility(GONE);
        }
        deletionGridView.fillViewWithData(coversViewAdapterList);
    }

    private void setEmptyViewVisibility(int visibility) {
        // Only the selected empty view changes visibility; the other keeps whatever visibility it
        // already had.
        if (isDefaultEmptyLibraryViewVisible) {
            emptyLibraryView.setVisibility(visibility);
        } else {
            emptyLibraryTextViewAlternative.setVisibility(visibility);
        }
    }

    public void setDiskSpaceInformation(long totalSpace, long freeSpace) {
        // Either value being 0 hides the bar and both labels, which includes a completely full
        // disk; this branch also keeps the division below from dividing by zero.
        if (totalSpace == 0 || freeSpace == 0) {
            totalSpaceTextView.setVisibility(GONE);
            freeSpaceTextView.setVisibility(GONE);
            spaceViewProgressBar.setVisibility(GONE);
        } else {
            totalSpaceTextView.setText(getContext().getString(R.string.total_space, Utils.bytesToHuman(totalSpace)));
            freeSpaceTextView.setText(getContext().getString(R.string.free_space, Utils.bytesToHuman(freeSpace)));
            // Progress is the used percentage, computed in long before the cast, e.g. total 64 GB
            // and free 16 GB give 100 * 48 / 64 = 75.
            spaceViewProgressBar.setProgress((int)(100 * (totalSpace - freeSpace) / totalSpace));
        }
    }

    public void setToolbarWidget(ToolbarWidget toolbarWidget) {
        deletionGridView.setToolbarWidget(toolbarWidget);
    }

    public void setEmptyLibraryViewCallback(EmptyLibraryView.EmptyLibraryViewCallback emptyLibraryViewCallback) {
        emptyLibraryView.setEmptyLibraryViewCallback(emptyLibraryViewCallback);
    }

    public void seDeletionGridViewCallback(DeletionGridView.DeletionGridViewCallback deletionGridViewCallback) {
        deletionGridView.seDeletionGridViewCallback(deletionGridViewCallback);
    }

    public IssueCoverView getCoverViewAtIndex(int location) {
        return deletionGridView.getCoverViewAtIndex(location);
    }

    public boolean isDeletionModeActivated() {
        return deletionGridView.isDeletionModeActivated();
    }

    /**
     * Selection state is owned by the grid; getSelectedIndexArray and setSelectedIndexList pass it
     * through to and from the grid.
     */
    public int[] getSelectedIndexArray() {
        return deletionGridView.getSelectedIndexArray();
    }

    public void setSelectedIndexList(final int[] selectionIndexList) {
        deletionGridView.setSelectedIndexList(selectionIndexList);
    }

    public void resetView() {
        deletionGridView.resetView();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int layoutWidth = MeasureSpec.getSize(widthMeasureSpec);
        int layoutHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Hidden storage views are not measured, so their measured sizes stay at whatever was last
        // computed, or 0 if they were never measured.
        if (totalSpaceTextView.getVisibility() == VISIBLE) {
            totalSpaceTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        if (spaceViewProgressBar.getVisibility() == VISIBLE) {
            // The bar spans the full width and is one and a half times the total-space label's
            // height, e.g. a 40 px label gives a 60 px bar.
            spaceViewProgressBar.measure(MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(totalSpaceTextView.getMeasuredHeight() * 3 / 2, MeasureSpec.EXACTLY));
        }
        if (freeSpaceTextView.getVisibility() == VISIBLE) {
            freeSpaceTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        // The card is always measured, even when hidden, with the height above the storage bar as
        // its maximum.
        emptyLibraryView.measure(MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(layoutHeight - spaceViewProgressBar.getMeasuredHeight(), MeasureSpec.AT_MOST));
        if (emptyLibraryTextViewAlternative.getVisibility() == VISIBLE) {
            emptyLibraryTextViewAlternative.measure(MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        // The grid fills the whole area, including the bottom strip that the storage bar also
        // occupies.
        deletionGridView.measure(MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childLeft;
        int childTop;
        int childRight;
        int childBottom;
        int layoutWidth = right - left;
        int layoutHeight = bottom - top;

        if (emptyLibraryView.getVisibility() == VISIBLE) {
            childLeft = (layoutWidth - emptyLibraryView.getMeasuredWidth()) / 2;
            // Centring subtracts the action bar height first, so the empty state sits above the
            // true centre; a height of 1800, an action bar of 168 and a view of 900 give a top of
            // 366.
            childTop = (layoutHeight - Utils.getActionBarHeight(getContext()) - emptyLibraryView.getMeasuredHeight()) / 2;
            childRight = childLeft + emptyLibraryView.getMeasuredWidth();
            childBottom = childTop + emptyLibraryView.getMeasuredHeight();
            emptyLibraryView.layout(childLeft, childTop, childRight, childBottom);
        }
        if (emptyLibraryTextViewAlternative.getVisibility() == VISIBLE) {
            childLeft = (layoutWidth - emptyLibraryTextViewAlternative.getMeasuredWidth()) / 2;
            childTop = (layoutHeight - Utils.getActionBarHeight(getContext()) - emptyLibraryTextViewAlternative.getMeasuredHeight()) / 2;
            childRight = childLeft + emptyLibraryTextViewAlternative.getMeasuredWidth();
            childBottom = childTop + emptyLibraryTextViewAlternative.getMeasuredHeight();
            emptyLibraryTextViewAlternative.layout(childLeft, childTop, childRight, childBottom);
        }
        if (deletionGridView.getVisibility() == VISIBLE) {
            // The grid is anchored at the top-left corner at its full measured size.
            deletionGridView.layout(0, 0, deletionGridView.getMeasuredWidth(), deletionGridView.getMeasuredHeight());
        }

        // The labels are hidden together with the bar in setDiskSpaceInformation, so returning
        // here also skips laying them out.
        if (spaceViewProgressBar.getVisibility() == GONE) {
            return;
        }
        childRight = spaceViewProgressBar.getMeasuredWidth();
        // The bar sits flush with the bottom edge and spans its measured width.
        childTop = layoutHeight - spaceViewProgressBar.getMeasuredHeight();
        spaceViewProgressBar.layout(0, childTop, childRight, layoutHeight);
        // The total-space label sits 10 dp from the left edge and the free-space label 10 dp from
        // the right edge, each centred vertically on the bar.
        childLeft = Utils.convertDpToPx(getContext(), 10);
        childTop = spaceViewProgressBar.getTop() + (spaceViewProgressBar.getMeasuredHeight() - totalSpaceTextView.getMeasuredHeight()) / 2;
        childRight = childLeft + totalSpaceTextView.getMeasuredWidth();
        childBottom = childTop + totalSpaceTextView.getMeasuredHeight();
        totalSpaceTextView.layout(childLeft, childTop, childRight, childBottom);
        childRight = layoutWidth - Utils.convertDpToPx(getContext(), 10);
        childLeft = childRight - freeSpaceTextView.getMeasuredWidth();
        childTop = spaceViewProgressBar.getTop() + (spaceViewProgressBar.getMeasuredHeight() - freeSpaceTextView.getMeasuredHeight()) / 2;
        childBottom = childTop + freeSpaceTextView.getMeasuredHeight();
        freeSpaceTextView.layout(childLeft, childTop, childRight, childBottom);
    }
}
