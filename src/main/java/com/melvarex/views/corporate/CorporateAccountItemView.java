/*
 * Draws one card row with a name text on the left and a count text on the right, both centered
 * vertically, on a white card with 1dp elevation. Every constructor inflates the row layout and
 * finds both text views, and fillViewWithData then fills them from the nested holder. onMeasure
 * and onLayout place the two texts by hand, and the row's height comes from the minimum height a
 * caller sets, not from the text.
 */
package com.melvarex.views.corporate;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

public class CorporateAccountItemView extends CardView {
    private TextView rubricNameTextView;
    private TextView documentCountTextView;

    public CorporateAccountItemView(Context context) {
        super(context);
        initView();
    }

    public CorporateAccountItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CorporateAccountItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Inflating with this card as the attached root has to come first, because the findViewById
     * calls below only find the text views after it.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.corporate_account_item_layout, this, true);

        this.rubricNameTextView = (TextView) this.findViewById(R.id.rubric_name_text_view);
        this.documentCountTextView = (TextView) this.findViewById(R.id.document_count_text_view);

        this.setCardBackgroundColor(Color.WHITE);
        this.setCardElevation(Utils.convertDpToPx(this.getContext(), 1));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void fillViewWithData(CorporateAccountItemViewAdapter adapter) {
        this.rubricNameTextView.setText(adapter.rubricName);
        this.documentCountTextView.setText(adapter.documentCount);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is whatever setMinimumHeight gave, such as 55dp when CorporateSignOutView
        // builds the row, so longer text never makes the row taller.
        int height = this.getMinimumHeight();

        documentCountTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The name may use the width minus twice the count's width. At a width of 400 with a count
        // 50 wide, it gets at most 300, leaving room for the count and a gap.
        rubricNameTextView.measure(MeasureSpec.makeMeasureSpec(width - documentCountTextView.getMeasuredWidth() * 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int availableHeight = b - t;

        int leftPadding = Utils.convertDpToPx(this.getContext(), 10);
        int topPadding;
        int right;
        int bottom;

        topPadding = (availableHeight - rubricNameTextView.getMeasuredHeight()) / 2;
        right = leftPadding + rubricNameTextView.getMeasuredWidth();
        bottom = topPadding + rubricNameTextView.getMeasuredHeight();
        rubricNameTextView.layout(leftPadding, topPadding, right, bottom);

        // From here leftPadding holds the count's right edge, 10dp in from this view's right side,
        // and right holds its left edge, one measured width further left.
        leftPadding = (r - l) - Utils.convertDpToPx(this.getContext(), 10);
        right = leftPadding - documentCountTextView.getMeasuredWidth();
        topPadding = (availableHeight - documentCountTextView.getMeasuredHeight()) / 2;
        bottom = topPadding + documentCountTextView.getMeasuredHeight();
        documentCountTextView.layout(right, topPadding, leftPadding, bottom);
    }

    public static class CorporateAccountItemViewAdapter {
        public String rubricName;
        public String documentCount;

        public CorporateAccountItemViewAdapter() {
        }
    }
}
