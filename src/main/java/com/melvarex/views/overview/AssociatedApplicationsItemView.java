/*
 * Shows one associated-application row: a square icon on the left, centred vertically, with a
 * title and a description stacked to its right. The children come from inflated XML and are looked
 * up in onFinishInflate, and fillViewWithData stores the adapter and sets both texts. The icon is
 * not loaded there. A one-shot global layout listener on the icon loads it with Glide after the
 * first layout pass, sized to the icon's measured size and read from the stored adapter's iconURL,
 * so fillViewWithData must run before that pass. onMeasure and onLayout size and place every child
 * by hand.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

public class AssociatedApplicationsItemView extends ViewGroup {
    private ImageView iconImageView;
    private TextView titleTextView, descriptionTextView;

    /**
     * Kept so the deferred icon load can read iconURL after layout, long after fillViewWithData
     * returned.
     */
    private AssociatedApplicationsItemViewAdapter associatedApplicationsItemViewAdapter;

    public AssociatedApplicationsItemView(Context context) {
        super(context);
    }

    public AssociatedApplicationsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AssociatedApplicationsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        iconImageView = findViewById(R.id.icon_image_view);
        // This is done here rather than in a constructor because the children only exist once
        // inflation has finished; the listener unregisters itself on its first call.
        iconImageView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
    }

    public void fillViewWithData(AssociatedApplicationsItemViewAdapter associatedApplicationsItemViewAdapter) {
        this.associatedApplicationsItemViewAdapter = associatedApplicationsItemViewAdapter;
        titleTextView.setText(associatedApplicationsItemViewAdapter.title);
        descriptionTextView.setText(associatedApplicationsItemViewAdapter.description);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content width is 95% of the parent's size, for example 400 px gives 380 px; the icon
        // is a square whose side is 85% of the height, so a 100 px height gives an 85x85 icon.
        int width = MeasureSpec.getSize(widthMeasureSpec) * 95 / 100;
        int height = MeasureSpec.getSize(heightMeasureSpec);

        iconImageView.measure(MeasureSpec.makeMeasureSpec(height * 85 / 100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height * 85 / 100, MeasureSpec.EXACTLY));

        // Example at density 2, where 30dp is 60 px: 380 - 85 - 60 = 235 px, which both texts may
        // use at most, so longer text wraps or is cut instead of overlapping the icon.
        int textWidth = width - iconImageView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 30);

        titleTextView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        descriptionTextView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The height is the parent's height spec size, so the measured text heights never change
        // the row's height.
        setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        int l = 0;
        // The icon is centred vertically in the row; a 100 px row with an 85 px icon gives a top
        // of (100 - 85) / 2 = 7.
        int t = ((i3 - i1) - iconImageView.getMeasuredHeight()) / 2;
        int r = l + iconImageView.getMeasuredWidth();
        int b1 = t + iconImageView.getMeasuredHeight();

        iconImageView.layout(l, t, r, b1);

        // The title starts 15dp to the right of the icon and its top is aligned with the icon's
        // top.
        l = iconImageView.getRight() + Utils.convertDpToPx(getContext(), 15);
        t = iconImageView.getTop();
        r = l + titleTextView.getMeasuredWidth();
        b1 = t + titleTextView.getMeasuredHeight();

        titleTextView.layout(l, t, r, b1);

        l = titleTextView.getLeft();
        // The description shares the title's left edge and sits 10dp below it.
        t = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        r = l + descriptionTextView.getMeasuredWidth();
        b1 = t + descriptionTextView.getMeasuredHeight();

        descriptionTextView.layout(l, t, r, b1);
    }

    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The listener is removed first, so later layout passes do not start the same load
            // again.
            iconImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // Sizing the request with override to the icon's measured size only works because this
            // runs after layout; the square placeholder shows until the image arrives.
            Glide.with(getContext().getApplicationContext()).load(associatedApplicationsItemViewAdapter.iconURL)
                    .listener(new ImageRequestListener(getContext()))
                    .apply(new RequestOptions().placeholder(R.drawable.square_placeholder)
                            .override(iconImageView.getMeasuredWidth(), iconImageView.getMeasuredHeight()))
                    .into(iconImageView);
        }
    };

    /**
     * A plain data holder whose fields are read by fillViewWithData and by the deferred icon load.
     */
    public static class AssociatedApplicationsItemViewAdapter {
        public String iconURL;
        public String title;
        public String description;
    }
}
