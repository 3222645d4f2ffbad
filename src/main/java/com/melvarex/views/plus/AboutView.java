/*
 * A full-height column, centred horizontally, that stacks an app icon, a separator, an optional
 * description, a developed-by line and a label icon. Sizes come from the offered width through
 * golden-ratio divisions, and both icons shrink further in landscape. onMeasure stores the total
 * content height in a field, and onLayout then uses it to push the column down by about 38.2% of
 * any spare height. The children are found by id after inflation, so this class must be inflated
 * from XML containing them, and the setters only work after that.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

public class AboutView extends ViewGroup {

    private static final double GOLDEN_RATIO = 1.6180339887;
    /**
     * Equal to 1/φ², which is also 2 − φ, or about 0.382.
     */
    private static final double ONE_OVER_GOLDEN_RATIO_SQUARED = 0.381966011231047;

    private ImageView appIconImageView;
    private View separatorView;
    private TextView developedByTextView;
    private TextView descriptionTextView;
    private ImageView labelIconImageView;
    /**
     * Written by onMeasure and read by onLayout to work out the spare vertical space. onLayout
     * also has a local variable with the same name.
     */
    private int contentHeight;

    public AboutView(Context context) {
        super(context);
    }

    public AboutView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AboutView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The constructors inflate nothing, so these children must come from the XML this view is
        // declared in.
        appIconImageView = findViewById(R.id.app_icon_image_view);
        separatorView = findViewById(R.id.separator_line_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        developedByTextView = findViewById(R.id.developed_by_text_view);
        labelIconImageView = findViewById(R.id.label_icon_image_view);
    }

    public void setLogoUrl(String url) {
        Glide.with(getContext().getApplicationContext())
                .load(url)
                .listener(new ImageRequestListener(getContext()))
                .into(appIconImageView);
    }

    public void setEditorText(String text) {
        // The description appears only once this is called. Until then it keeps the visibility set
        // in XML.
        descriptionTextView.setVisibility(VISIBLE);
        descriptionTextView.setText(text);
    }

    public void hideDevelopedByTextView() {
        developedByTextView.setVisibility(GONE);
    }

    public void setLabelIconUrl(String url) {
        Glide.with(getContext().getApplicationContext())
                .load(url)
                .listener(new ImageRequestListener(getContext()))
                .into(labelIconImageView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The icon is the width divided by φ. For example, 1080 px gives 667 px. In landscape it
        // is divided again by φ² (about 2.618), giving 254 px.
        int iconDimension = (int) (availableWidth / GOLDEN_RATIO);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            iconDimension = (int) (iconDimension / Math.pow(GOLDEN_RATIO, 2));
        }
        appIconImageView.measure(
                MeasureSpec.makeMeasureSpec(iconDimension, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The separator is the icon width divided by φ, so 667 px gives 412 px.
        separatorView.measure(
                MeasureSpec.makeMeasureSpec((int) (iconDimension / GOLDEN_RATIO), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

        if (descriptionTextView.getVisibility() == VISIBLE) {
            // AT_MOST 90% of the width lets short text stay narrow, while long text wraps inside
            // the margin.
            descriptionTextView.measure(
                    MeasureSpec.makeMeasureSpec((availableWidth * 9 / 10), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        developedByTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The label icon is the width times 1/φ². For example, 1080 px gives 412 px, and landscape
        // reduces it to 157 px.
        int labelIconWidth = (int) (availableWidth * ONE_OVER_GOLDEN_RATIO_SQUARED);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            labelIconWidth = (int) (labelIconWidth / Math.pow(GOLDEN_RATIO, 2));
        }

        labelIconImageView.measure(MeasureSpec.makeMeasureSpec(labelIconWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The developed-by height is counted twice because onLayout leaves a blank gap of that
        // same height before the label icon. The 40dp matches the two 20dp gaps after the app icon
        // and the separator.
        contentHeight = appIconImageView.getMeasuredHeight()
                + separatorView.getMeasuredHeight()
                + developedByTextView.getMeasuredHeight() * 2
                + labelIconImageView.getMeasuredHeight()
                + Utils.convertDpToPx(getContext(), 40);

        if (descriptionTextView.getVisibility() == VISIBLE) {
            contentHeight += descriptionTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20);
        }

        // The view is never shorter than the offered height, and it grows past it when the content
        // is taller.
        int requiredHeight = availableHeight;
        if (contentHeight > requiredHeight) {
            requiredHeight = contentHeight;
        }
        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(requiredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int contentWidth = r - l;
        int contentHeight = b - t;
        // For example, a height of 2000 and content of 1200 give 800 spare pixels and a top
        // padding of 305. When the content fills or overflows the view, the padding stays 0.
        int freeSpace = contentHeight - this.contentHeight;
        int topPadding = 0;
        if (freeSpace > 0) {
            topPadding = (int) (freeSpace * ONE_OVER_GOLDEN_RATIO_SQUARED);
        }

        l = (contentWidth - appIconImageView.getMeasuredWidth()) / 2;
        t = topPadding;
        r = l + appIconImageView.getMeasuredWidth();
        b = t + appIconImageView.getMeasuredHeight();
        appIconImageView.layout(l, t, r, b);

        l = (contentWidth - separatorView.getMeasuredWidth()) / 2;
        t = appIconImageView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        r = l + separatorView.getMeasuredWidth();
        b = t + separatorView.getMeasuredHeight();
        separatorView.layout(l, t, r, b);

        // The description is placed even when it is not visible. Its position is only used below
        // when it is visible.
        l = (contentWidth - descriptionTextView.getMeasuredWidth()) / 2;
        t = separatorView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        r = l + descriptionTextView.getMeasuredWidth();
        b = t + descriptionTextView.getMeasuredHeight();
        descriptionTextView.layout(l, t, r, b);

        l = (contentWidth - developedByTextView.getMeasuredWidth()) / 2;
        // When the description is shown, the developed-by line sits directly under it. Otherwise
        // it sits 20dp under the separator.
        t = descriptionTextView.getVisibility() == VISIBLE ? descriptionTextView.getBottom() : separatorView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        r = l + developedByTextView.getMeasuredWidth();
        b = t + developedByTextView.getMeasuredHeight();
        developedByTextView.layout(l, t, r, b);

        l = (contentWidth - labelIconImageView.getMeasuredWidth()) / 2;
        // The label icon starts one developed-by height below that line, which is the gap counted
        // in onMeasure.
        t = developedByTextView.getBottom() + developedByTextView.getMeasuredHeight();
        r = l + labelIconImageView.getMeasuredWidth();
        b = t + labelIconImageView.getMeasuredHeight();
        labelIconImageView.layout(l, t, r, b);
    }
}
