/*
 * Shows the text and list part of an issue details screen: a centered title and date, an optional
 * row with an enrichment marker and a reflow marker, and up to three horizontal cover lists
 * stacked below. Child views are found by id once inflation finishes. fillViewWithData then sets
 * the texts and which parts are shown, and the measure and layout passes place every child by
 * hand. onMeasure and onLayout both read child visibility, so the gaps they add follow the flags
 * last passed to fillViewWithData. The view's height is the sum of the shown children and fixed dp
 * gaps, whatever height the parent offers.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.utils.Utils;
import com.melvarex.views.widget.HorizontalCoverListWidget;
import com.pelrilin.kabibi.R;

public class IssueDetailsContentView extends ViewGroup {

    /**
     * Child references are bound in onFinishInflate and stay null before that, so
     * fillViewWithData, onMeasure and onLayout must only run on an inflated view.
     */
    private TextView          issueTitleTextView;
    private TextView          issueDateTextView;
    private ImageView         enrichmentIconImageView;
    private TextView          enrichedTextView;
    private ImageView         reflowIconImageView;
    private TextView          reflowTextView;
    private HorizontalCoverListWidget extractsHorizontalListView;
    private HorizontalCoverListWidget  supplementsHorizontalListView;
    private HorizontalCoverListWidget  suggestionsHorizontalListView;



    /**
     * Plain holder of what fillViewWithData shows. Each boolean flag decides whether its views are
     * shown, and a list adapter is read only when its matching flag is true, so it may be left
     * null otherwise.
     */
    public static class IssueDetailsViewAdapter {

        public String title;
        public String date;
        public boolean enrichmentAvailable;
        public boolean reflowAvailable;
        public boolean extractListAvailable;
        public boolean supplementListAvailable;
        public boolean suggestionsListAvailable;
        public HorizontalCoverListWidget.HorizontalCoverListAdapter extractsHorizontalCoverListAdapter;
        public HorizontalCoverListWidget.HorizontalCoverListAdapter supplementsHorizontalCoverListAdapter;
        public HorizontalCoverListWidget.HorizontalCoverListAdapter suggestionsHorizontalCoverListAdapter;
    }





    public IssueDetailsContentView(Context context) {
        super(context);
    }

    public IssueDetailsContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueDetailsContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Every id must exist in the inflated layout; findViewById returns null for a missing one, and
     * the later passes fail when they touch that field.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        issueTitleTextView = findViewById(R.id.issue_title_text_view);
        issueDateTextView = findViewById(R.id.issue_date_text_view);
        enrichmentIconImageView = findViewById(R.id.enrichment_icon_image_view);
        enrichedTextView = findViewById(R.id.enriched_text_view);
        reflowIconImageView = findViewById(R.id.reflow_icon_image_view);
        reflowTextView = findViewById(R.id.reflow_text_view);
        extractsHorizontalListView = findViewById(R.id.extracts_view);
        supplementsHorizontalListView = findViewById(R.id.supplements_view);
        suggestionsHorizontalListView = findViewById(R.id.suggestions_view);
    }

    /**
     * Visibility of the enrichment and reflow views follows the adapter flags on every call, so
     * reusing this view for an issue without them hides them again.
     */
    protected void fillViewWithData(IssueDetailsViewAdapter adapter) {
        issueTitleTextView.setText(adapter.title);
        issueDateTextView.setText(adapter.date);

        enrichmentIconImageView.setVisibility(adapter.enrichmentAvailable ? VISIBLE : GONE);
        enrichedTextView.setVisibility(adapter.enrichmentAvailable ? VISIBLE : GONE);

        reflowIconImageView.setVisibility(adapter.reflowAvailable ? VISIBLE : GONE);
        reflowTextView.setVisibility(adapter.reflowAvailable ? VISIBLE : GONE);

        extractsHorizontalListView.setVisibility(adapter.extractListAvailable ? VISIBLE : GONE);
        // A list is filled only when it is shown, so a hidden list keeps whatever content it was
        // last given.
        if (adapter.extractListAvailable) {
            extractsHorizontalListView.fillViewWithData(adapter.extractsHorizontalCoverListAdapter);
        }

        supplementsHorizontalListView.setVisibility(adapter.supplementListAvailable ? VISIBLE : GONE);
        if (adapter.supplementListAvailable) {
            supplementsHorizontalListView.fillViewWithData(adapter.supplementsHorizontalCoverListAdapter);
        }

        suggestionsHorizontalListView.setVisibility(adapter.suggestionsListAvailable ? VISIBLE : GONE);
        if (adapter.suggestionsListAvailable) {
            suggestionsHorizontalListView.fillViewWithData(adapter.suggestionsHorizontalCoverListAdapter);
        }

    }

    /**
     * These getters expose the list widgets to subclasses; they return null until inflation
     * finishes.
     */
    protected HorizontalCoverListWidget getExtractsHorizontalListView() {
        return extractsHorizontalListView;
    }

    protected HorizontalCoverListWidget getSupplementsHorizontalListView() {
        return supplementsHorizontalListView;
    }

    protected HorizontalCoverListWidget getSuggestionsHorizontalListView() {
        return suggestionsHorizontalListView;
    }

    /**
     * The height comes from the children, not the spec: viewHeight is overwritten by the sum of
     * the measured child heights plus the dp gaps gathered in usedHeight. For example, take a 20dp
     * title, a 15dp date, both markers shown, a 100dp extracts list and no supplements or
     * suggestions. usedHeight is 20 + 5 + 20 + 10 = 55dp, and the total is 20 + 15 + 30 + 100 + 55
     * = 220dp.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        int usedHeight = 0;
        // This is the top margin above the title; onLayout places the title at the same 20dp.
        usedHeight += Utils.convertDpToPx(getContext(), 20);

        // The title may wrap but never exceeds the view width, while the date and marker texts
        // below are measured at their natural size.
        issueTitleTextView.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        usedHeight += Utils.convertDpToPx(getContext(), 5);
        issueDateTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));


        // enrichmentHeight ends up as the height of the marker row. The icons are fixed 30dp
        // squares, and the row counts once whether one or both markers are shown, because the
        // reflow height is used only when the enrichment icon is hidden.
        int enrichmentHeight = 0;
        if (enrichmentIconImageView.getVisibility() == VISIBLE) {
            enrichmentIconImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY));

            enrichedTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            enrichmentHeight = enrichmentIconImageView.getMeasuredHeight();
        }

        int reflowHeight = 0;

        if (reflowIconImageView.getVisibility() == VISIBLE) {
            reflowIconImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY));

            reflowTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            reflowHeight = reflowIconImageView.getMeasuredHeight();

            if (enrichmentHeight == 0) {
                enrichmentHeight = reflowHeight;
            }
        }

        // Each shown list is measured at the full view width with its own height. The 20dp for
        // extracts and the 10dp for supplements match the gaps onLayout puts above those lists.
        if (extractsHorizontalListView.getVisibility() == VISIBLE) {
            extractsHorizontalListView.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            usedHeight += Utils.convertDpToPx(getContext(), 20);
        }

        if (supplementsHorizontalListView.getVisibility() == VISIBLE) {
            supplementsHorizontalListView.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            usedHeight += Utils.convertDpToPx(getContext(), 10);
        }

        if (suggestionsHorizontalListView.getVisibility() == VISIBLE) {
            suggestionsHorizontalListView.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            usedHeight += Utils.convertDpToPx(getContext(), 20);
        }

        // This is the 10dp gap between the date and the marker row, which onLayout also adds only
        // when a marker is shown.
        if (enrichmentHeight > 0) {
            usedHeight += Utils.convertDpToPx(getContext(), 10);
        }

        // Hidden lists are not re-measured in this pass, so each of their terms is the height they
        // were last measured at.
        viewHeight = issueTitleTextView.getMeasuredHeight()
                + issueDateTextView.getMeasuredHeight()
                + enrichmentHeight
                + extractsHorizontalListView.getMeasuredHeight()
                + supplementsHorizontalListView.getMeasuredHeight()
                + suggestionsHorizontalListView.getMeasuredHeight()
                + usedHeight;

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));

    }

    /**
     * Children are placed top to bottom, and each one's top is taken from getBottom of the one
     * above, so the order of the layout calls below must be kept.
     */
    @Override
    protected void onLayout(boolean b, int left, int top, int right, int bottom) {

        int leftCornerPosition = 0;
        int topCornerPosition = 0;
        int rightCornerPosition = 0;
        int bottomCornerPosition = 0;
        // The title is centered horizontally 20dp from the top. The assignments inside the call
        // leave its edges in the shared position variables.
        issueTitleTextView.layout(leftCornerPosition = (right - left - issueTitleTextView.getMeasuredWidth()) / 2,
                topCornerPosition = Utils.convertDpToPx(getContext(), 20),
                rightCornerPosition = leftCornerPosition + issueTitleTextView.getMeasuredWidth(),
                bottomCornerPosition = topCornerPosition + issueTitleTextView.getMeasuredHeight());

        // The date is centered horizontally, 5dp below the title's bottom.
        issueDateTextView.layout(leftCornerPosition = (right - left - issueDateTextView.getMeasuredWidth()) / 2,
                topCornerPosition = issueTitleTextView.getBottom() + Utils.convertDpToPx(getContext(), 5),
                rightCornerPosition = leftCornerPosition + issueDateTextView.getMeasuredWidth(),
                bottomCornerPosition = topCornerPosition + issueDateTextView.getMeasuredHeight());


        // The enrichment block is the icon, then a gap of a quarter of the icon width, then the
        // text, so its width is 125% of the icon width plus the text width. With both markers
        // shown it is centered in the left half: for a 1000px view and a 200px block, the left
        // edge is (500 - 200) / 2 = 150. With the reflow marker hidden it is centered in the full
        // width, at (1000 - 200) / 2 = 400.
        int enrichmentWidth = enrichmentIconImageView.getMeasuredWidth() * 125 / 100 + enrichedTextView.getMeasuredWidth();
        leftCornerPosition = (right - left) / 2 - enrichmentWidth;
        leftCornerPosition = leftCornerPosition / 2;
        if (reflowIconImageView.getVisibility() != VISIBLE) {
            leftCornerPosition = (right - left - enrichmentWidth) / 2;
        }

        // The enrichment icon is laid out even when hidden, but the 10dp gap under the date is
        // added only when it is shown.
        topCornerPosition = issueDateTextView.getBottom();

        if (enrichmentIconImageView.getVisibility() == VISIBLE) {
            topCornerPosition = topCornerPosition + Utils.convertDpToPx(getContext(), 10);
        }

        rightCornerPosition = leftCornerPosition + enrichmentIconImageView.getMeasuredWidth();
        bottomCornerPosition = topCornerPosition + enrichmentIconImageView.getMeasuredHeight();

        enrichmentIconImageView.layout(leftCornerPosition,
                topCornerPosition,
                rightCornerPosition,
                bottomCornerPosition);

        // The text starts a quarter of the icon width right of the icon and is vertically centered
        // on it through half the height difference.
        leftCornerPosition = enrichmentIconImageView.getRight() + enrichmentIconImageView.getMeasuredWidth() * 25 / 100;

        topCornerPosition = enrichmentIconImageView.getTop() + (enrichmentIconImageView.getMeasuredHeight() - enrichedTextView.getMeasuredHeight()) / 2;

        rightCornerPosition = leftCornerPosition + enrichedTextView.getMeasuredWidth();
        bottomCornerPosition = topCornerPosition + enrichedTextView.getMeasuredHeight();

        enrichedTextView.layout(leftCornerPosition, topCornerPosition, rightCornerPosition, bottomCornerPosition);

        // The reflow block is centered in the right half: for a 1000px view and a 200px block, the
        // left edge is 500 + (500 - 200) / 2 = 650. With the enrichment marker hidden it is
        // centered in the full width instead.
        int reflowWidth = reflowIconImageView.getMeasuredWidth() * 125 / 100 + reflowTextView.getMeasuredWidth();
        leftCornerPosition = (right - left) / 2 + (((right - left) / 2 - reflowWidth) / 2);
        if (enrichmentIconImageView.getVisibility() != VISIBLE) {
            leftCornerPosition = (right - left - reflowWidth) / 2;
        }

        topCornerPosition = issueDateTextView.getBottom();
        if (reflowIconImageView.getVisibility() == VISIBLE) {
            topCornerPosition = topCornerPosition + Utils.convertDpToPx(getContext(), 10);
        }

        rightCornerPosition = leftCornerPosition + reflowIconImageView.getMeasuredWidth();
        bottomCornerPosition = topCornerPosition + reflowIconImageView.getMeasuredHeight();

        reflowIconImageView.layout(leftCornerPosition,
                topCornerPosition,
                rightCornerPosition,
                bottomCornerPosition);

        // The reflow text sits 10dp right of its icon and is vertically centered on it.
        leftCornerPosition = reflowIconImageView.getRight() + Utils.convertDpToPx(this.getContext(), 10);

        topCornerPosition = reflowIconImageView.getTop() + (reflowIconImageView.getMeasuredHeight() - reflowTextView.getMeasuredHeight()) / 2;

        rightCornerPosition = leftCornerPosition + reflowTextView.getMeasuredWidth();
        bottomCornerPosition = topCornerPosition + reflowTextView.getMeasuredHeight();

        reflowTextView.layout(leftCornerPosition, topCornerPosition, rightCornerPosition, bottomCornerPosition);

        // Both icons share the same top, so the bottom of whichever one is shown marks the end of
        // the marker row; with neither shown, the extracts list follows the date.
        leftCornerPosition = (right - left - extractsHorizontalListView.getMeasuredWidth()) / 2;

        if (enrichmentIconImageView.getVisibility() == VISIBLE) {
            topCornerPosition = enrichmentIconImageView.getBottom();
        } else if (reflowIconImageView.getVisibility() == VISIBLE) {
            topCornerPosition = reflowIconImageView.getBottom();
        } else {
            topCornerPosition = issueDateTextView.getBottom();
        }

        // The 20dp gap above extracts is added only when that list is shown.
        if (extractsHorizontalListView.getVisibility() == VISIBLE) {
            topCornerPosition = topCornerPosition + Utils.convertDpToPx(getContext(), 20);
        }

        rightCornerPosition = leftCornerPosition + extractsHorizontalListView.getMeasuredWidth();
        bottomCornerPosition = topCornerPosition + extractsHorizontalListView.getMeasuredHeight();

        extractsHorizontalListView.layout(leftCornerPosition, topCornerPosition, rightCornerPosition, bottomCornerPosition);

        // Hidden lists are still laid out, so the next list can chain from getBottom of the one
        // above, and the gap is added only when this list is shown.
        leftCornerPosition = (right - left - supplementsHorizontalListView.getMeasuredWidth()) / 2;
        topCornerPosition = extractsHorizontalListView.getBottom();

        if (supplementsHorizontalListView.getVisibility() == VISIBLE) {
            topCornerPosition = topCornerPosition + Utils.convertDpToPx(getContext(), 10);
        }

        rightCornerPosition = leftCornerPosition + supplementsHorizontalListView.getMeasuredWidth();
        bottomCornerPosition = topCornerPosition + supplementsHorizontalListView.getMeasuredHeight();

        supplementsHorizontalListView.layout(leftCornerPosition, topCornerPosition, rightCornerPosition, bottomCornerPosition);

        leftCornerPosition = (right - left - suggestionsHorizontalListView.getMeasuredWidth()) / 2;
        // The suggestions list always gets a 10dp gap above it, whether it is shown or not.
        topCornerPosition = supplementsHorizontalListView.getBottom() + Utils.convertDpToPx(getContext(), 10);

        rightCornerPosition = leftCornerPosition + suggestionsHorizontalListView.getMeasuredWidth();
        bottomCornerPosition = topCornerPosition + suggestionsHorizontalListView.getMeasuredHeight();

        suggestionsHorizontalListView.layout(leftCornerPosition, topCornerPosition, rightCornerPosition, bottomCornerPosition);

    }

}
