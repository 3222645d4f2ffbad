/*
 * Draws an empty-library card: a title across the top, a cover image at lower left, and a column
 * of description, icon and button to the right of the cover. onFinishInflate looks up the
 * children, wires the button click and a one-shot global-layout listener, and installs an empty
 * cover adapter; setCoverUrl and setEmptyLibraryViewCallback later replace that adapter and
 * callback. onMeasure picks the card size from the offered space, the device type and the
 * orientation, then sizes each child from it, and onLayout places the children from those measured
 * sizes. The cover image is requested once, after the first global layout, from whichever adapter
 * is set at that moment.
 */
package com.melvarex.views.library;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;

public class EmptyLibraryView extends CardView {
    private TextView buttonTextView;
    private ImageView coverImageView;
    private TextView descriptionTextView;
    private ImageView iconImageView;
    private TextView titleTextView;

    /**
     * Holds the cover URL, spare URL and timestamp that the global-layout listener reads;
     * setCoverUrl only stores it and does not start a load itself.
     */
    private EmptyLibraryViewAdapter emptyLibraryViewAdapter;

    /**
     * Held weakly so this view does not keep the callback object reachable; once the reference is
     * cleared, button clicks do nothing.
     */
    private WeakReference<EmptyLibraryViewCallback> emptyLibraryViewCallbackWeakReference;

    public EmptyLibraryView(Context context) {
        super(context);
    }

    public EmptyLibraryView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public EmptyLibraryView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = (TextView) findViewById(R.id.title_text_view);
        descriptionTextView = (TextView) findViewById(R.id.description_text_view);
        iconImageView = (ImageView) findViewById(R.id.icon_image_view);
        buttonTextView = (TextView) findViewById(R.id.button_text_view);
        buttonTextView.setOnClickListener(onClickListener);
        coverImageView = (ImageView) findViewById(R.id.cover_image_view);
        // Defers the image request until the cover has been measured, so Glide can be asked for an
        // image of exactly the cover's size.
        coverImageView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        // Starts as a reference to null, so onClick finds no callback before
        // setEmptyLibraryViewCallback is called, rather than reading a null field.
        emptyLibraryViewCallbackWeakReference = new WeakReference<>(null);
        // Empty adapter so the listener always has an object to read even if setCoverUrl is never
        // called; its URL fields are then null.
        emptyLibraryViewAdapter = new EmptyLibraryViewAdapter();
    }

    protected void setCoverUrl(EmptyLibraryViewAdapter emptyLibraryViewAdapter) {
        this.emptyLibraryViewAdapter = emptyLibraryViewAdapter;
    }

    public void setEmptyLibraryViewCallback(EmptyLibraryViewCallback emptyLibraryViewCallback) {
        this.emptyLibraryViewCallbackWeakReference = new WeakReference<>(emptyLibraryViewCallback);
    }

    // Card and cover sizes follow golden-ratio proportions
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int layoutWidth = MeasureSpec.getSize(widthMeasureSpec);
        int layoutHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Measures the title without limits first, so its natural width is known for the tablet
        // rule below.
        titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The default card is 97% of the offered width, e.g. 1000 px gives 970, and the height is
        // that width divided by GOLDEN_RATIO.
        int measuredWidth = layoutWidth * 97 / 100;
        int measuredHeight = (int) (measuredWidth / GenericConst.GOLDEN_RATIO);
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            // On tablets the card is 130% of the title's natural width when that fits, e.g. a 600
            // px title gives 780; otherwise the 97% width stays, and in both cases the height is
            // recomputed from the width.
            int titleBasedWidth = titleTextView.getMeasuredWidth() * 13 / 10;
            if (titleBasedWidth <= layoutWidth) {
                measuredWidth = titleBasedWidth;
            }
            measuredHeight = (int) (measuredWidth / GenericConst.GOLDEN_RATIO);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // On phones in landscape the card narrows to the width divided by GOLDEN_RATIO,
                // and the height is 90% of what remains after the action bar, e.g. (1080 - 168) *
                // 9 / 10 = 820.
                measuredWidth = (int) (layoutWidth / GenericConst.GOLDEN_RATIO);
                measuredHeight = (layoutHeight - Utils.getActionBarHeight(getContext())) * 9 / 10;
            }
        }
        // Measures the title again, capped at the card width, so a long title wraps instead of
        // running past the card.
        titleTextView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The cover is a fixed fraction of the card width, e.g. 970 px gives 370, and its height
        // is the card height divided by GOLDEN_RATIO.
        coverImageView.measure(MeasureSpec.makeMeasureSpec((int)(measuredWidth * 0.381966011231047), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(measuredHeight / GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY));
        iconImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 45), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The description gets 85% of the card width minus four thirds of the cover width, which
        // matches the cover inset and gap used in onLayout; a 970 px card with a 370 px cover
        // gives 824 - 493 = 331 px.
        descriptionTextView.measure(MeasureSpec.makeMeasureSpec(measuredWidth * 85 / 100 - coverImageView.getMeasuredWidth() * 4 / 3, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        buttonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int layoutWidth = right - left;
        int layoutHeight = bottom - top;
        // The margin is 8 dp on phones and 20 dp on tablets; twice the margin separates the title
        // from the cover, and one margin separates the description, icon and button.
        int defaultMargin = Utils.convertDpToPx(getContext(), 8);
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            defaultMargin = Utils.convertDpToPx(getContext(), 20);
        }

        int imageWidthBorders = 85;
        // The cover's left edge is inset so that an 85%-wide strip is centred, e.g. a width of 970
        // gives a strip of 824 starting at 73.
        int imageBordersWidth = imageWidthBorders * layoutWidth / 100;

        // Title, double margin and cover form one block that is centred vertically, while the
        // title alone is centred horizontally.
        int contentHeight = titleTextView.getMeasuredHeight() + defaultMargin * 2 + coverImageView.getMeasuredHeight();
        int childLeft = (layoutWidth - titleTextView.getMeasuredWidth()) / 2;
        int childTop = (layoutHeight - contentHeight) / 2;
        int childRight = childLeft + titleTextView.getMeasuredWidth();
        int childBottom = childTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(childLeft, childTop, childRight, childBottom);

        childLeft = (layoutWidth - imageBordersWidth) / 2;
        childTop = titleTextView.getBottom() + defaultMargin * 2;
        childRight = childLeft + coverImageView.getMeasuredWidth();
        childBottom = childTop + coverImageView.getMeasuredHeight();
        coverImageView.layout(childLeft, childTop, childRight, childBottom);

        // The right-hand column, with one margin between each of its three items, is centred
        // against the cover's height, so it starts above the cover's top when the column is
        // taller.
        contentHeight = descriptionTextView.getMeasuredHeight() + iconImageView.getMeasuredHeight() + buttonTextView.getMeasuredHeight() + defaultMargin * 2;
        // The column starts a third of the cover width to the right of the cover, e.g. 123 px for
        // a 370 px cover.
        childLeft = coverImageView.getRight() + coverImageView.getMeasuredWidth() / 3;
        childTop = coverImageView.getTop() + (coverImageView.getMeasuredHeight() - contentHeight) / 2;
        childRight = childLeft + descriptionTextView.getMeasuredWidth();
        childBottom = childTop + descriptionTextView.getMeasuredHeight();
        descriptionTextView.layout(childLeft, childTop, childRight, childBottom);

        // The icon and button are each centred on the description's measured width, stacked below
        // it one margin apart.
        childLeft = descriptionTextView.getLeft() + (descriptionTextView.getMeasuredWidth() - iconImageView.getMeasuredWidth()) / 2;
        childTop = descriptionTextView.getBottom() + defaultMargin;
        childRight = childLeft + iconImageView.getMeasuredWidth();
        childBottom = childTop + iconImageView.getMeasuredHeight();
        iconImageView.layout(childLeft, childTop, childRight, childBottom);
        childLeft = descriptionTextView.getLeft() + (descriptionTextView.getMeasuredWidth() - buttonTextView.getMeasuredWidth()) / 2;
        childTop = iconImageView.getBottom() + defaultMargin;
        childRight = childLeft + buttonTextView.getMeasuredWidth();
        childBottom = childTop + buttonTextView.getMeasuredHeight();
        buttonTextView.layout(childLeft, childTop, childRight, childBottom);
    }

    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override public void onGlobalLayout() {
            // Removing the listener first makes it fire only once, so later layout passes do not
            // start new loads.
            coverImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // Loads at the cover's measured size, shows the placeholder until the image arrives,
            // skips the animation, fetches a half-size thumbnail first, and uses a timestamp-based
            // signature so a new timestamp does not reuse an image cached under another one; the
            // spare URL and timestamp also go to ImageRequestListener.
            Glide.with(getContext().getApplicationContext())
                    .load(emptyLibraryViewAdapter.coverUrl)
                    .listener(new ImageRequestListener(getContext())
                            .withImageView(coverImageView)
                            .withImageSpareUrl(emptyLibraryViewAdapter.coverSpareUrl)
                            .withImageTimestamp(emptyLibraryViewAdapter.coverTimestamp))
                    .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder).override(coverImageView.getMeasuredWidth(), coverImageView.getMeasuredHeight()).dontAnimate().signature(new TimestampGlideSignature(emptyLibraryViewAdapter.coverTimestamp)))
                    .thumbnail(0.5f)
                    .into(coverImageView);
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            if (emptyLibraryViewCallbackWeakReference.get() != null) {
                emptyLibraryViewCallbackWeakReference.get().onButtonClicked();
            }
        }
    };

    /**
     * Implemented by the host to react to the button; onButtonClicked is called only from the
     * click listener.
     */
    @SuppressWarnings("WeakerAccess") public interface EmptyLibraryViewCallback {
        void onButtonClicked();
    }

    /**
     * Plain value holder for the cover request; its fields are read only when the global-layout
     * listener fires.
     */
    @SuppressWarnings("WeakerAccess") public static class EmptyLibraryViewAdapter {
        public String coverSpareUrl;
        public long coverTimestamp;
        public String coverUrl;
    }
}
