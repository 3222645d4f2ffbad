/*
 * Places two text buttons side by side below an issue's details: an optional preview button left
 * of center and the main action button right of center, or only the main button centered when the
 * preview is not visible. onMeasure first measures each button at its natural size, then
 * makeButtonsSizeEqual remeasures both at the wider width so they match. The view takes the
 * parent's full width and the main button's height, and onLayout places both buttons at the top
 * with a 15dp gap on each side of the center line.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

public class IssueDetailsButtonsView extends ViewGroup {

    private TextView previewButtonTextView;
    private TextView mainActionButtonTextView;

    public IssueDetailsButtonsView(Context context) {
        super(context);
    }

    public IssueDetailsButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueDetailsButtonsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        previewButtonTextView = (TextView) findViewById(R.id.preview_button);
        mainActionButtonTextView = (TextView) findViewById(R.id.main_action_button);
    }

    protected TextView getPreviewButtonTextView() {
        return previewButtonTextView;
    }

    protected TextView getMainActionButtonTextView() {
        return mainActionButtonTextView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the spec sizes are used, so the view fills whatever width the parent offers
        // regardless of mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (previewButtonTextView.getVisibility() == View.VISIBLE) {
            previewButtonTextView.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        mainActionButtonTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Must follow the natural-size measure above, because it compares those widths.
        makeButtonsSizeEqual();

        // Height follows only the main action button, which the layout puts at the top.
        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mainActionButtonTextView.getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    /**
     * Picks the larger of the two measured widths and remeasures the visible buttons exactly at
     * it; e.g. widths 240 and 300 both become 300.
     */
    private void makeButtonsSizeEqual() {
        int newButtonsWidth = mainActionButtonTextView.getMeasuredWidth();
        if (newButtonsWidth < previewButtonTextView.getMeasuredWidth()) {
            newButtonsWidth = previewButtonTextView.getMeasuredWidth();
        }

        if (previewButtonTextView.getVisibility() == View.VISIBLE) {
            previewButtonTextView.measure(
                    MeasureSpec.makeMeasureSpec(newButtonsWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        mainActionButtonTextView.measure(
                MeasureSpec.makeMeasureSpec(newButtonsWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;

        if (previewButtonTextView.getVisibility() == View.VISIBLE) {
            // The preview's right edge sits 15dp left of center and the main button's left edge
            // 15dp right of it; e.g. width 1080, 15dp = 45px, buttons 300px give preview 195–495
            // and main 585–885.
            int previewButtonRight = width / 2 - Utils.convertDpToPx(getContext(), 15);
            int previewButtonLeft = previewButtonRight - previewButtonTextView.getMeasuredWidth();
            int previewButtonBottom = previewButtonTextView.getMeasuredHeight();
            previewButtonTextView.layout(previewButtonLeft, 0, previewButtonRight, previewButtonBottom);
        }

        int mainActionButtonLeft = width / 2 + Utils.convertDpToPx(getContext(), 15);
        // Without the preview the main button is centered on its own.
        if (previewButtonTextView.getVisibility() != View.VISIBLE) {
            mainActionButtonLeft = (width - mainActionButtonTextView.getMeasuredWidth()) / 2;
        }
        int mainActionButtonRight = mainActionButtonLeft + mainActionButtonTextView.getMeasuredWidth();
        int mainActionButtonBottom = mainActionButtonTextView.getMeasuredHeight();
        mainActionButtonTextView.layout(mainActionButtonLeft, 0, mainActionButtonRight, mainActionButtonBottom);
    }
}
