/*
 * Sizes itself to fit the current drawable's aspect ratio inside the width and height given by the
 * parent; when no drawable is set, it takes the spec sizes unchanged.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class AspectRatioImageView extends AppCompatImageView {
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        Drawable d = getDrawable();

        if (d != null) {
            // The drawable's height-to-width ratio; for example, a 400x400 drawable gives 1.0.
            float ratio = (float) d.getIntrinsicHeight() / (float) d.getIntrinsicWidth();

            // If the drawable is relatively taller than the box, the height fills the box and the
            // width shrinks: a 1000x500 box (ratio 0.5) with a 1.0 drawable measures 500x500.
            // Otherwise the width fills the box and the height follows from the ratio.
            if (ratio >= ((float) MeasureSpec.getSize(heightMeasureSpec) / (float) MeasureSpec.getSize(widthMeasureSpec))) {
                parentHeight = MeasureSpec.getSize(heightMeasureSpec);
                parentWidth = (int)((float) parentHeight / ratio);
            } else {
                parentWidth = MeasureSpec.getSize(widthMeasureSpec);
                parentHeight = (int) ((float) parentWidth * ratio);
            }
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));
    }
}
