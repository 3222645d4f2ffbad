/*
 * Lays out a shortcut tile from its minimum width and height, not from the parent's size. The tile
 * has a colored card with a "see more" text and an icon centered in it, and a text label centered
 * along the bottom edge. onMeasure sizes every child from the minimum width, and onLayout then
 * places them from the bottom up. Each placement reads the bounds of a child that is already laid
 * out, so the order of those steps matters.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

public class ShortcutCoverView extends ViewGroup {

    /**
     * Adds nothing to IssueViewHolder; the separate type only distinguishes shortcut items.
     */
    public static class ShortcutCoverViewHolder extends IssueCoverView.IssueViewHolder {


        public ShortcutCoverViewHolder(View itemView) {
            super(itemView);
        }
    }

    private View coloredView;
    private TextView seeMoreTextView;
    private ImageView iconImageView;
    private TextView emptyTextView;

    public ShortcutCoverView(Context context) {
        super(context);
    }

    public ShortcutCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShortcutCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        coloredView = findViewById(R.id.colored_view);
        seeMoreTextView = (TextView) findViewById(R.id.see_more_text_view);
        iconImageView = (ImageView) findViewById(R.id.icon_view);
        emptyTextView = (TextView) findViewById(R.id.empty_text_view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minimumWidth = getMinimumWidth();
        int minimumHeight = getMinimumHeight();


        // The card is 92% of the minimum width, with a fixed height ratio: a 200 px width gives
        // 184 by 249.
        int coloredViewTargetSize = 92 * minimumWidth/ 100;
        coloredView.measure(MeasureSpec.makeMeasureSpec(coloredViewTargetSize, MeasureSpec.EXACTLY),  MeasureSpec.makeMeasureSpec((int)(1.3556701 * coloredViewTargetSize), MeasureSpec.EXACTLY));
        // The text may be up to 95% of the card width (174 for a 184 px card), and its height is
        // unconstrained.
        seeMoreTextView.measure(MeasureSpec.makeMeasureSpec(95 * coloredViewTargetSize / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Icon width is the colored view width divided by the golden ratio
        iconImageView.measure(MeasureSpec.makeMeasureSpec((int)(coloredView.getMeasuredWidth() / GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(coloredView.getMeasuredWidth() / GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY));
        // Measured unconstrained, so the label takes its natural size.
        emptyTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The parent's measure specs are not consulted.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(minimumWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(minimumHeight, MeasureSpec.EXACTLY));
    }



    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int height = b - t;
        // Centers the label horizontally at the bottom: a 200 px width with an 80 px label spans
        // 60 to 140.
        int leftOffset = (r - l - emptyTextView.getMeasuredWidth()) / 2;
        int rightOffset = leftOffset + emptyTextView.getMeasuredWidth();
        int topOffset = height - emptyTextView.getMeasuredHeight();
        emptyTextView.layout(leftOffset, topOffset, rightOffset, height);

        int coloredViewLeft = 0;
        int coloredViewRight = coloredViewLeft + coloredView.getMeasuredWidth();
        // Reads the label's top, so the label must be laid out first; the card sits 9 dp above it,
        // left aligned.
        int coloredViewBottom = emptyTextView.getTop() - Utils.convertDpToPx(getContext(), 9);
        int coloredViewTop = coloredViewBottom - coloredView.getMeasuredHeight();
        coloredView.layout(coloredViewLeft, coloredViewTop, coloredViewRight, coloredViewBottom);

        // The text, the icon and 8 dp of spacing are treated as one block that is centered
        // vertically in the card.
        int seeMoreAndIconHeights = seeMoreTextView.getMeasuredHeight() + iconImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 8);
        // Centers the text horizontally in the card: 184 minus 174, halved, gives a left of 5.
        int seeMoreAndIconLeftMargin = coloredView.getLeft() + (coloredView.getMeasuredWidth() - seeMoreTextView.getMeasuredWidth()) / 2;
        int seeMoreAndIconTopMargin = coloredView.getTop() + (coloredView.getMeasuredHeight() - seeMoreAndIconHeights) / 2;

        int seeMoreLeft = seeMoreAndIconLeftMargin;
        int seeMoreTop = seeMoreAndIconTopMargin;
        int seeMoreRight = seeMoreLeft + seeMoreTextView.getMeasuredWidth();
        int seeMoreBottom = seeMoreTop + seeMoreTextView.getMeasuredHeight();
        seeMoreTextView.layout(seeMoreLeft, seeMoreTop, seeMoreRight, seeMoreBottom);

        int iconLeft = coloredView.getLeft() + (coloredView.getMeasuredWidth() - iconImageView.getMeasuredWidth()) / 2;
        // Reads the text's bottom, so the icon is placed after it, 5 dp below and centered
        // horizontally in the card.
        int iconTop = seeMoreTextView.getBottom() + Utils.convertDpToPx(getContext(), 5);
        int iconRight = iconLeft + iconImageView.getMeasuredWidth();
        int iconBottom = iconTop + iconImageView.getMeasuredHeight();
        iconImageView.layout(iconLeft, iconTop, iconRight, iconBottom);

    }
}
