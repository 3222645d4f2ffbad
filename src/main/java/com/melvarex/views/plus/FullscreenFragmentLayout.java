/*
 * A full-screen container with a Toolbar across the top and a content view filling the height
 * below it. The two children are found by id after inflation, so they must come from XML. Tapping
 * the toolbar's navigation button is forwarded to a BackPressedCallback, which is held through a
 * WeakReference so this layout does not keep it alive.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.melvarex.views.widget.BackPressedCallback;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;

public class FullscreenFragmentLayout extends ViewGroup {

    private Toolbar toolbar;
    private View contentLayout;
    private WeakReference<BackPressedCallback> backPressedCallbackWeakReference;

    public FullscreenFragmentLayout(Context context) {
        super(context);
    }

    public FullscreenFragmentLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FullscreenFragmentLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        toolbar = findViewById(R.id.toolbar);
        // Only the navigation button is wired here. The callback itself is looked up each time it
        // is clicked.
        toolbar.setNavigationOnClickListener(onClickListener);
        contentLayout = findViewById(R.id.content_layout);
        // Starts with an empty reference, so taps made before setBackPressedCallback are ignored.
        backPressedCallbackWeakReference = new WeakReference<>(null);
    }

    public void setBackPressedCallback(BackPressedCallback backPressedCallback) {
        this.backPressedCallbackWeakReference = new WeakReference<>(backPressedCallback);
    }

    public void setTitle(String title) {
        toolbar.setTitle(title);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (toolbar.getVisibility() == VISIBLE) {
            toolbar.measure(
                    MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // The content gets exactly the height left under the toolbar. For example, 1920 − 168
        // gives 1752 px.
        contentLayout.measure(
                MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(availableHeight - toolbar.getMeasuredHeight(), MeasureSpec.EXACTLY));

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (toolbar.getVisibility() == VISIBLE) {
            l = 0;
            t = 0;
            r = l + toolbar.getMeasuredWidth();
            b = t + toolbar.getMeasuredHeight();

            toolbar.layout(l, t, r, b);
        }

        l = 0;
        // The content starts at the toolbar's bottom. A toolbar that has never been laid out has a
        // bottom of 0, so the content then starts at the top.
        t = toolbar.getBottom();
        r = l + contentLayout.getMeasuredWidth();
        b = t + contentLayout.getMeasuredHeight();

        contentLayout.layout(l, t, r, b);
    }

    private View.OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing if no callback was set or if it has been collected.
            if (FullscreenFragmentLayout.this.backPressedCallbackWeakReference.get() != null) {
                FullscreenFragmentLayout.this.backPressedCallbackWeakReference.get().onBackButtonPressed();
            }
        }
    };
}
