/*
 * A card for one RecyclerView item, showing a centred icon with an upper-case title and a
 * description stacked under it. fillViewWithData copies a PlusLinkViewAdapter's values into the
 * children, which are found by id after XML inflation. Its height is derived from its width
 * through the golden ratio and shrunk in landscape and on tablets, but it always grows to fit the
 * stacked content, plus 12dp. PlusLinkViewHolder wraps the card so the RecyclerView binder can
 * reach it.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

public class PlusLinkView extends CardView {

    private static final double GOLDEN_RATIO = 1.6180339887;

    private ImageView iconImageView;
    private TextView titleTextView;
    private TextView descriptionTextView;

    public PlusLinkView(Context context) {
        super(context);
    }

    public PlusLinkView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PlusLinkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView(){
        iconImageView = findViewById(R.id.icon_image_view);
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
    }

    public void fillViewWithData(PlusLinkViewAdapter plusLinkViewAdapter) {
        Glide.with(getContext().getApplicationContext())
                .load(plusLinkViewAdapter.iconURL)
                .listener(new ImageRequestListener(getContext()))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.ic_icon_placeholder))
                .into(iconImageView);

        // title must be non-null, because it is upper-cased before being shown.
        titleTextView.setText(plusLinkViewAdapter.title.toUpperCase());
        descriptionTextView.setText(plusLinkViewAdapter.description);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);

        // The target height is the width divided by φ. For example, 1000 px gives 618 px.
        // Landscape divides it by φ again, giving 381 px, and a tablet divides it once more.
        int requiredHeight = (int) (availableWidth / GOLDEN_RATIO);
        // This value divides the width to give the icon width. 6 gives 166 px for 1000 px,
        // landscape uses 10, and a tablet adds 4, making 10 or 14.
        int iconWidthPercentage = 6;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            iconWidthPercentage = 10;
            requiredHeight = (int) (requiredHeight / GOLDEN_RATIO);
        }

        if(getResources().getBoolean(R.bool.deviceIsATablet)) {
            iconWidthPercentage += 4;
            requiredHeight = (int) (requiredHeight / GOLDEN_RATIO);
        }

        iconImageView.measure(
                MeasureSpec.makeMeasureSpec(availableWidth / iconWidthPercentage, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Both texts may use at most 90% of the width, so long text wraps and short text stays
        // centred at its own width.
        this.titleTextView.measure(
                MeasureSpec.makeMeasureSpec(90 * availableWidth / 100, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        descriptionTextView.measure(
                MeasureSpec.makeMeasureSpec(90 * availableWidth / 100, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The content height does not include the 5dp gap that onLayout puts between the icon and
        // the title.
        int contentHeight = iconImageView.getMeasuredHeight() + this.titleTextView.getMeasuredHeight() + descriptionTextView.getMeasuredHeight();

        if (contentHeight > requiredHeight) {
            requiredHeight = contentHeight;
        }
        // The 12dp is added after choosing the larger height, so even content that overflows gets
        // some margin.
        requiredHeight += Utils.convertDpToPx(getContext(), 12);

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(requiredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int contentWidth = r - l;
        // This matches the sum used in onMeasure, so the vertical centring here agrees with the
        // measured height.
        int contentHeight = iconImageView.getMeasuredHeight() + this.titleTextView.getMeasuredHeight() + descriptionTextView.getMeasuredHeight();

        l = (contentWidth - iconImageView.getMeasuredWidth()) / 2;
        // Centres the block vertically using the height (b − t) in the card's own coordinates. For
        // example, 630 − 400 gives a top of 115.
        t = (b - t - contentHeight) / 2;
        r = l + iconImageView.getMeasuredWidth();
        b = t + iconImageView.getMeasuredHeight();

        iconImageView.layout(l, t, r, b);

        l = (contentWidth - this.titleTextView.getMeasuredWidth()) / 2;
        t = iconImageView.getBottom() + Utils.convertDpToPx(getContext(), 5);
        r = l + this.titleTextView.getMeasuredWidth();
        b = t + this.titleTextView.getMeasuredHeight();

        this.titleTextView.layout(l, t, r, b);

        l = (contentWidth - descriptionTextView.getMeasuredWidth()) / 2;
        t = this.titleTextView.getBottom();
        r = l + descriptionTextView.getMeasuredWidth();
        b = t + descriptionTextView.getMeasuredHeight();

        descriptionTextView.layout(l, t, r, b);
    }

    public static class PlusLinkViewAdapter {
        public String title;
        public String description;
        public String iconURL;
    }

    /**
     * Keeps a typed reference, so the binder can call fillViewWithData without casting itemView.
     */
    public static class PlusLinkViewHolder extends RecyclerView.ViewHolder {

        private PlusLinkView plusLinkView;

        public PlusLinkViewHolder(PlusLinkView plusLinkView) {
            super(plusLinkView);
            this.plusLinkView = plusLinkView;
        }

        public PlusLinkView getPlusLinkView() {
            return plusLinkView;
        }
    }
}
