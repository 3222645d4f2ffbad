/*
 * Shows a horizontally scrollable row of text links, one per rubric, with no scroll bar and no
 * overscroll glow. addLink inflates each link, stores the rubric id in its tag and gives it a
 * shared click listener, which sends that id to a weakly held RubricShortcutsViewCallback.
 * onMeasure stretches the row to the full width when its links do not fill it.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;

public class RubricShortcutsView extends HorizontalScrollView {

    /* instance variables */

    private WeakReference<RubricShortcutsViewCallback> rubricShortcutsViewCallbackWeakReference;
    /**
     * Row from the inflated layout that holds all the links. The scroll view itself has this row
     * as its only child.
     */
    private LinearLayoutCompat horizontalLinearLayout;

    /* interface */
    public interface RubricShortcutsViewCallback {
        void onLinkClicked(String rubricID);
    }

    public RubricShortcutsView(Context context) {
        super(context);
        initView();
    }

    public RubricShortcutsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RubricShortcutsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.overview_rubric_shortcuts_layout, this, true);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        horizontalLinearLayout = (LinearLayoutCompat) findViewById(R.id.shortcuts_layout);
        // Starts with an empty reference so the click listener can call get() before any callback
        // is set.
        rubricShortcutsViewCallbackWeakReference = new WeakReference<RubricShortcutsViewCallback>(null);
    }

    /* methods */

    public void setRubricShortcutsViewCallback(RubricShortcutsViewCallback rubricShortcutsViewCallback) {
        // Held weakly, so the host must keep its own reference or clicks are dropped.
        rubricShortcutsViewCallbackWeakReference = new WeakReference<RubricShortcutsViewCallback>(rubricShortcutsViewCallback);
    }

    public void addLink(String rubricId, String title) {
        // This view is passed only so the link's layout parameters can be resolved. The link is
        // not attached here because it belongs in the inner row.
        TextView newRubricTextView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.shortcut_text_view, this, false);
        newRubricTextView.setText(title);
        newRubricTextView.setTag(rubricId); /* we set the rubric ID as a tag on the TextView widget */
        newRubricTextView.setOnClickListener(onClickListener);
        horizontalLinearLayout.addView(newRubricTextView);
    }

    /* listeners */

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every link carries its rubric id as its tag, set in addLink.
            if (rubricShortcutsViewCallbackWeakReference.get() != null)
                rubricShortcutsViewCallbackWeakReference.get().onLinkClicked(v.getTag().toString());
        }
    };

    /* overrided methods */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A row narrower than the viewport is measured again at the full width with its height
        // unchanged. For example, a 600 px row in a 1080 px view becomes 1080 px, while a wider
        // row keeps its width and scrolls.
        if (width > horizontalLinearLayout.getMeasuredWidth())
            horizontalLinearLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(horizontalLinearLayout.getMeasuredHeight(), MeasureSpec.EXACTLY));
    }
}
