/*
 * Lays out a cover card as a custom ViewGroup that inflates its children, takes texts and image
 * addresses through an adapter object, and places every child by hand in one of two arrangements
 * chosen by screen orientation. fillViewWithData stores the adapter and sets the texts and the
 * triangle badge. After the first global layout, a one-shot listener loads the cover with Glide at
 * the cover view's measured size and starts the animated background with the same addresses.
 * onMeasure sizes the children and derives the card height, storing both dimensions in fields that
 * onLayout reuses to place the children. Presses on the details button go to a weakly held
 * callback, with the id taken from the view's tag.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.CoverSize;
import com.melvarex.views.widget.AnimatedBackgroundView;
import com.melvarex.views.widget.TriangleView;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;

/**
 * As a direct ViewGroup subclass it positions nothing automatically: each child gets its size and
 * place only from the measure and layout methods below, so a child added to the layout XML stays
 * unplaced until code here handles it.
 */
public class ALaUneView extends ViewGroup {

    // VIEWS
    private AnimatedBackgroundView animatedBackgroundView;
    /**
     * Looked up once in initView; the measure and layout code dereferences these without null
     * checks.
     */
    private TextView titleTextView;
    private ImageView coverImageView;
    private TriangleView triangleView;
    private CoverLayerView coverLayerView;
    private TextView coverNameTextView;
    private TextView previewButtonTextView;
    private TextView mainActionButtonTextView;
    private TextView detailsButtonTextView;

    // ADAPTER
    private ALaUneViewAdapter aLaUneViewAdapter;

    // DIMENSIONS
    private int measuredViewWidth;
    /**
     * Decided in onMeasure and read again by onLayout and the layout helpers, which ignore the
     * bounds passed to onLayout; the height is rewritten by each orientation's measure pass.
     */
    private int measuredViewHeight;

    // CALLBACK
    private WeakReference<ALaUneViewCallback> aLaUneViewCallbackWeakReference;

    /**
     * Every constructor inflates the layout.
     */
    public ALaUneView(Context context) {
        super(context);
        initView();
    }

    @SuppressWarnings("unused")
    public ALaUneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @SuppressWarnings("unused")
    public ALaUneView(Context context, AttributeSet attrs, int styleId) {
        super(context, attrs, styleId);
        initView();
    }

    /**
     * Loads the cover and starts the background once the cover view has been measured and laid
     * out.
     */
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removed first, so the load runs only after the first global layout, when
            // coverImageView has a measured size for override; later layouts don't reload. It
            // reads aLaUneViewAdapter, so fillViewWithData must have been called before that first
            // layout.
            coverImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // Uses the application context, so the Glide request is not tied to the lifecycle of
            // an activity or fragment.
            Glide.with(getContext().getApplicationContext())
                    .load(aLaUneViewAdapter.coverUrl)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Failure handling passes to ImageRequestListener with the spare
                            // address and the timestamp; its boolean result tells Glide whether
                            // the failure was handled.
                            return new ImageRequestListener(getContext())
                                    .withImageView(coverImageView)
                                    .withImageSpareUrl(aLaUneViewAdapter.coverSpareUrl)
                                    .withImageTimestamp(aLaUneViewAdapter.coverTimestamp)
                                    .onLoadFailed(e, model, target, isFirstResource);
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Outline providers exist from API 21; BOUNDS gives the image a
                            // rectangular outline equal to its bounds. Returning false lets Glide
                            // put the drawable into the view as usual.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                coverImageView.setOutlineProvider(ViewOutlineProvider.BOUNDS);
                            }
                            return false;
                        }
                    })
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.cover_placeholder)
                            .override(coverImageView.getMeasuredWidth(), coverImageView.getMeasuredHeight())
                            .signature(new TimestampGlideSignature(aLaUneViewAdapter.coverTimestamp))
                    )
                    .thumbnail(Glide.with(getContext().getApplicationContext())
                            .load(aLaUneViewAdapter.placeHolderUrl)
                            .listener(new RequestListener<Drawable>() {
                                // Thumbnail request: the placeholder address is loaded with the
                                // same size and timestamp signature and is shown until the full
                                // cover arrives; a failed thumbnail returns false and leaves the
                                // main request to continue.
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        coverImageView.setOutlineProvider(ViewOutlineProvider.BOUNDS);
                                    }
                                    return false;
                                }
                            })
                            .apply(new RequestOptions().override(coverImageView.getMeasuredWidth(), coverImageView.getMeasuredHeight()).signature(new TimestampGlideSignature(aLaUneViewAdapter.coverTimestamp))))
                    .into(coverImageView);
            // The background animation gets the same address, spare address and timestamp, so it
            // starts alongside the cover load.
            animatedBackgroundView.animateImageWithUrl(aLaUneViewAdapter.coverUrl, aLaUneViewAdapter.coverSpareUrl, aLaUneViewAdapter.coverTimestamp);
        }
    };

    private void initView() {
        // attachToRoot is true, so the inflated children become children of this view and the
        // findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.overview_a_la_une_layout, this, true);

        animatedBackgroundView = (AnimatedBackgroundView) findViewById(R.id.animated_background_view);
        titleTextView = (TextView) findViewById(R.id.title_text_view);
        coverImageView = (ImageView) findViewById(R.id.cover_image_view);
        // Registers the one-shot cover loader; it fires on the first global layout after the view
        // is attached.
        coverImageView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        triangleView = (TriangleView) findViewById(R.id.triangle_view);
        coverNameTextView = (TextView) findViewById(R.id.cover_text_view);
        previewButtonTextView = (TextView) findViewById(R.id.preview_button);
        mainActionButtonTextView = (TextView) findViewById(R.id.main_action_button);
        detailsButtonTextView = (TextView) findViewById(R.id.details_button);
        // Only the details button gets a listener here; the preview and main action buttons are
        // exposed through getters for the owner to wire.
        detailsButtonTextView.setOnClickListener(onClickListener);
        coverLayerView = (CoverLayerView) findViewById(R.id.cover_layer_view);
        // The overlay is given its size class up front; its pixel size is copied from the cover
        // during measure.
        coverLayerView.setCoverSize(CoverSize.LARGE);

        // Starts with an empty reference instead of null, so onClick can call get() without
        // checking the reference itself.
        aLaUneViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setALaUneViewCallback(ALaUneViewCallback aLaUneViewCallback) {
        // Held weakly, so this view does not keep the callback alive; once it is collected,
        // details presses are ignored.
        aLaUneViewCallbackWeakReference = new WeakReference<>(aLaUneViewCallback);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No callback was set, or the callback has been collected: the press is dropped.
            if (aLaUneViewCallbackWeakReference.get() == null) {
                return;
            }
            // The id comes from the tag stored under R.string.view_tag_key, which the owner must
            // set before a press; its toString is passed on.
            String coverId = getTag(R.string.view_tag_key).toString();
            aLaUneViewCallbackWeakReference.get().onDetailsButtonPressed(coverId);
        }
    };

    public void fillViewWithData(ALaUneViewAdapter aLaUneViewAdapter) {
        // Kept for the global layout listener and layoutTriangleView, which later read the
        // addresses, the timestamp and the rotation flag.
        this.aLaUneViewAdapter = aLaUneViewAdapter;

        // Visibility must be set before a measure pass, because both measure helpers and
        // layoutTriangleView size and place the triangle only when it is VISIBLE.
        triangleView.setVisibility(aLaUneViewAdapter.triangleViewAdapter.triangleViewEnabled ? VISIBLE : GONE);
        if (aLaUneViewAdapter.triangleViewAdapter.triangleViewEnabled) {
            triangleView.fillViewWithData(aLaUneViewAdapter.triangleViewAdapter);
        }
        titleTextView.setText(aLaUneViewAdapter.rubricName);
        coverNameTextView.setText(aLaUneViewAdapter.coverName);
    }

    public CoverLayerView getCoverLayerView() {
        return coverLayerView;
    }

    public ImageView getCoverImageView() {
        return coverImageView;
    }

    public TextView getPreviewButtonTextView() {
        return previewButtonTextView;
    }

    public TextView getMainActionButtonTextView() {
        return mainActionButtonTextView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size of the width spec is used; its mode is ignored and the height spec is not
        // read. Both helpers below replace the height set here.
        measuredViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredViewHeight = (int) (measuredViewWidth * 1.3556701);

        // Orientation comes from the resources configuration, not from the view's own proportions.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            measureViewsForLandscape();
        } else {
            measureViewsForPortrait();
        }

        // Both dimensions are reported as exact, so the parent gets the width it offered and the
        // height the helper derived.
        int widthMeasureSpecToUse = MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.EXACTLY);
        int heightMeasureSpecToUse = MeasureSpec.makeMeasureSpec(measuredViewHeight, MeasureSpec.EXACTLY);

        setMeasuredDimension(widthMeasureSpecToUse, heightMeasureSpecToUse);
    }

    /**
     * Measures a single centred column (title, cover, cover name, then a row of three buttons) and
     * derives the card height from it. Texts may be as wide as the view; buttons take their
     * natural size and are then equalised.
     */
    private void measureViewsForPortrait() {
        titleTextView.measure(
                MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Cover width is the view width divided by GOLDEN_RATIO, and its height is that width
        // times 1.3556701; for a 600 px wide cover that gives (int) 813.40 = 813 px.
        int coverImageViewWidth = (int) (measuredViewWidth / GenericConst.GOLDEN_RATIO);
        int coverImageViewHeight = (int) (coverImageViewWidth * 1.3556701);
        coverImageView.measure(
                MeasureSpec.makeMeasureSpec(coverImageViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(coverImageViewHeight, MeasureSpec.EXACTLY));

        if (triangleView.getVisibility() == View.VISIBLE) {
            // The triangle is a square whose side is 0.381966… of the cover width, so a 600 px
            // cover gives 229 px. On tablets, the compound division by GOLDEN_RATIO narrows the
            // double result back to int.
            int triangleViewSize = (int) (coverImageView.getMeasuredWidth() * 0.381966011231047);
            if (getResources().getBoolean(R.bool.deviceIsATablet)) {
                triangleViewSize /= GenericConst.GOLDEN_RATIO;
            }
            triangleView.measure(
                    MeasureSpec.makeMeasureSpec(triangleViewSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(triangleViewSize, MeasureSpec.EXACTLY));
        }

        // The overlay gets exactly the cover's size so it can sit directly over it.
        coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        coverNameTextView.measure(
                MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        previewButtonTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        mainActionButtonTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        detailsButtonTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Must follow the three natural-size measures, since it picks the widest of them.
        makeButtonsSizeEqual();

        // Mirrors the spacing in layoutViewsForPortrait: half a title height above and below the
        // title, half a name height above and below the name, then the button row plus half a
        // button height. For example, title 50, cover 813, name 40 and button 60 give 100 + 813 +
        // 80 + 90 = 1083.
        measuredViewHeight = titleTextView.getMeasuredHeight() * 2
                + coverImageView.getMeasuredHeight()
                + coverNameTextView.getMeasuredHeight() * 2
                + mainActionButtonTextView.getMeasuredHeight() * 3 / 2;

        // The background stops one button height short of the card, at 2·title + cover + 2·name +
        // button/2, which is the vertical middle of the button row.
        animatedBackgroundView.measure(
                MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredViewHeight - mainActionButtonTextView.getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    /**
     * Takes the largest current measured width among the three buttons and re-measures each at
     * exactly that width, leaving heights unconstrained. Widths of 180, 240 and 200 all become
     * 240.
     */
    private void makeButtonsSizeEqual() {
        int buttonWidth = previewButtonTextView.getMeasuredWidth();

        if (buttonWidth < mainActionButtonTextView.getMeasuredWidth()) {
            buttonWidth = mainActionButtonTextView.getMeasuredWidth();
        }

        if (buttonWidth < detailsButtonTextView.getMeasuredWidth()) {
            buttonWidth = detailsButtonTextView.getMeasuredWidth();
        }

        previewButtonTextView.measure(
                MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        mainActionButtonTextView.measure(
                MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        detailsButtonTextView.measure(
                MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    /**
     * Measures two columns: the cover on the left and a text column on the right, with each text
     * limited to half the view width.
     */
    private void measureViewsForLandscape() {
        titleTextView.measure(
                MeasureSpec.makeMeasureSpec(measuredViewWidth / 2, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Cover size comes from the display metrics, not from the measure spec: 35% of screen
        // width by 80% of screen height, or 61% on tablets. A 2000 × 1200 px display gives 700 ×
        // 960, or 700 × 732 on a tablet.
        int coverImageViewWidth = 35 * getResources().getDisplayMetrics().widthPixels / 100;
        int coverImageViewHeight = 80 * getResources().getDisplayMetrics().heightPixels / 100;
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            coverImageViewHeight = 61 * getResources().getDisplayMetrics().heightPixels / 100;
        }
        coverImageView.measure(
                MeasureSpec.makeMeasureSpec(coverImageViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(coverImageViewHeight, MeasureSpec.EXACTLY));

        if (triangleView.getVisibility() == View.VISIBLE) {
            int triangleViewSize = (int) (coverImageView.getMeasuredWidth() * 0.381966011231047);
            if (getResources().getBoolean(R.bool.deviceIsATablet)) {
                // Tablets shrink the triangle to 80% with integer arithmetic: a 700 px cover gives
                // 267, then 2136 / 10 = 213.
                triangleViewSize = triangleViewSize * 8 / 10;
            }
            triangleView.measure(
                    MeasureSpec.makeMeasureSpec(triangleViewSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(triangleViewSize, MeasureSpec.EXACTLY));
        }

        coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        coverNameTextView.measure(
                MeasureSpec.makeMeasureSpec(measuredViewWidth / 2, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The preview button takes its natural size only when visible, matching the optional
        // preview term in the column height below.
        if (previewButtonTextView.getVisibility() == View.VISIBLE) {
            previewButtonTextView.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        mainActionButtonTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        detailsButtonTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Estimated height of the right column. With the preview shown, the 50 dp plus the extra
        // 10 dp equal the gaps that layoutViewsForLandscape leaves between the texts (15 + 25 + 10
        // + 10 dp). The same sum is repeated there, and both must change together.
        int rightTextHeight = titleTextView.getMeasuredHeight()
                + coverNameTextView.getMeasuredHeight()
                + mainActionButtonTextView.getMeasuredHeight()
                + detailsButtonTextView.getMeasuredHeight()
                + Utils.convertDpToPx(getContext(), 50);
        if (previewButtonTextView.getVisibility() == View.VISIBLE) {
            rightTextHeight +=
                    previewButtonTextView.getMeasuredHeight()
                            + Utils.convertDpToPx(getContext(), 10);
        }

        makeButtonsSizeEqual();

        // Card height is 120% of the taller of cover and text column, in integer arithmetic: a 960
        // px cover beside a 400 px column gives 1152.
        if (coverImageView.getMeasuredHeight() > rightTextHeight) {
            measuredViewHeight = coverImageView.getMeasuredHeight() * 12 / 10;
        } else {
            measuredViewHeight = rightTextHeight * 12 / 10;
        }

        // In landscape the background covers the whole card.
        animatedBackgroundView.measure(
                MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredViewHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The background is placed at the origin with its measured size, which in portrait is
        // shorter than the card.
        animatedBackgroundView.layout(0, 0, animatedBackgroundView.getMeasuredWidth(), animatedBackgroundView.getMeasuredHeight());

        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutViewsForLandscape();
        } else {
            layoutViewsForPortrait();
        }
    }

    /**
     * Stacks the column top to bottom, with each step reading the bottom of the view placed before
     * it, so the order of these calls matters.
     */
    private void layoutViewsForPortrait() {
        int titleX = (measuredViewWidth - titleTextView.getMeasuredWidth()) / 2;
        int titleY = titleTextView.getMeasuredHeight() / 2;
        int right = titleX + titleTextView.getMeasuredWidth();
        int bottom = titleY + titleTextView.getMeasuredHeight();
        titleTextView.layout(titleX, titleY, right, bottom);

        int coverImageViewX = (measuredViewWidth - coverImageView.getMeasuredWidth()) / 2;
        int coverImageViewY = titleTextView.getBottom() + titleTextView.getMeasuredHeight() / 2;
        right = coverImageViewX + coverImageView.getMeasuredWidth();
        bottom = coverImageViewY + coverImageView.getMeasuredHeight();
        coverImageView.layout(coverImageViewX, coverImageViewY, right, bottom);

        layoutTriangleView();

        coverLayerView.layout(coverImageView.getLeft(), coverImageView.getTop(), coverImageView.getRight(), coverImageView.getBottom());

        int coverNameTextViewX = (measuredViewWidth - coverNameTextView.getMeasuredWidth()) / 2;
        int coverNameTextViewY = coverImageView.getBottom() + coverNameTextView.getMeasuredHeight() / 2;
        right = coverNameTextViewX + coverNameTextView.getMeasuredWidth();
        bottom = coverNameTextViewY + coverNameTextView.getMeasuredHeight();
        coverNameTextView.layout(coverNameTextViewX, coverNameTextViewY, right, bottom);

        int mainActionButtonSideMargin = Utils.convertDpToPx(getContext(), 5);
        int mainActionButtonX = (measuredViewWidth - mainActionButtonTextView.getMeasuredWidth()) / 2;
        // Without the preview button, the main action's right edge sits 5 dp left of centre, and
        // the equal-width details button starts 10 dp after it, so the pair is symmetric about the
        // centre. With the preview shown, the main action is centred and the other two flank it 10
        // dp away.
        if (previewButtonTextView.getVisibility() != View.VISIBLE) {
            mainActionButtonX = measuredViewWidth / 2 - (mainActionButtonTextView.getMeasuredWidth() + mainActionButtonSideMargin);
        }
        int mainActionButtonY = coverNameTextView.getBottom() + coverNameTextView.getMeasuredHeight() / 2;
        right = mainActionButtonX + mainActionButtonTextView.getMeasuredWidth();
        bottom = mainActionButtonY + mainActionButtonTextView.getMeasuredHeight();
        mainActionButtonTextView.layout(mainActionButtonX, mainActionButtonY, right, bottom);

        // Preview and details positions derive from the main action's final edges, so the main
        // action must be laid out first.
        int previewButtonRight = mainActionButtonTextView.getLeft() - Utils.convertDpToPx(getContext(), 10);
        int previewButtonX = previewButtonRight - previewButtonTextView.getMeasuredWidth();
        int previewButtonY = mainActionButtonTextView.getTop();
        bottom = previewButtonY + previewButtonTextView.getMeasuredHeight();
        previewButtonTextView.layout(previewButtonX, previewButtonY, previewButtonRight, bottom);

        int detailsButtonX = mainActionButtonTextView.getRight() + Utils.convertDpToPx(getContext(), 10);
        int detailsButtonY = mainActionButtonTextView.getTop();
        right = detailsButtonX + detailsButtonTextView.getMeasuredWidth();
        bottom = detailsButtonY + detailsButtonTextView.getMeasuredHeight();
        detailsButtonTextView.layout(detailsButtonX, detailsButtonY, right, bottom);
    }

    private void layoutViewsForLandscape() {
        // The cover's right edge sits at 0.381966… of the view width, and the cover is centred
        // vertically in the card. A width of 2000 gives a right edge of 763 and, with a 700 px
        // cover, a left edge of 63.
        int right = (int) (measuredViewWidth * 0.381966011231047);
        int coverImageViewX = right - coverImageView.getMeasuredWidth();
        int top = (measuredViewHeight - coverImageView.getMeasuredHeight()) / 2;
        int bottom = top + coverImageView.getMeasuredHeight();
        coverImageView.layout(coverImageViewX, top, right, bottom);

        layoutTriangleView();

        coverLayerView.layout(coverImageView.getLeft(), coverImageView.getTop(), coverImageView.getRight(), coverImageView.getBottom());

        // Same formula as in measureViewsForLandscape; the two must stay identical.
        int rightTextHeight = titleTextView.getMeasuredHeight()
                + coverNameTextView.getMeasuredHeight()
                + mainActionButtonTextView.getMeasuredHeight()
                + detailsButtonTextView.getMeasuredHeight()
                + Utils.convertDpToPx(getContext(), 50);
        if (previewButtonTextView.getVisibility() == View.VISIBLE) {
            rightTextHeight +=
                    previewButtonTextView.getMeasuredHeight()
                            + Utils.convertDpToPx(getContext(), 10);
        }

        // The text column starts a twentieth of the view width to the right of the cover, and its
        // vertical centre is aimed at 0.381966… of the cover height. A 960 px cover and a 400 px
        // column give top = cover top + 366 − 200 = cover top + 166.
        int textX = coverImageView.getRight() + measuredViewWidth / 20;
        int textY = coverImageView.getTop() + (int) (coverImageView.getMeasuredHeight() * 0.381966011231047) - rightTextHeight / 2;
        float heightRatio = (float) rightTextHeight / (float) coverImageView.getMeasuredHeight();
        // When the column is more than 90% as tall as the cover, it is centred in the card
        // instead: 900 over 960 is 0.9375, so the top becomes (1152 − 900) / 2 = 126.
        if (heightRatio > 0.9) {
            textY = (measuredViewHeight - rightTextHeight) / 2;
        }
        right = textX + titleTextView.getMeasuredWidth();
        bottom = textY + titleTextView.getMeasuredHeight();
        titleTextView.layout(textX, textY, right, bottom);

        // Each following text is left-aligned with the title and placed below the previous one
        // with fixed gaps of 15, 25, 10 and 10 dp.
        textX = titleTextView.getLeft();
        textY = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        right = textX + coverNameTextView.getMeasuredWidth();
        bottom = textY + coverNameTextView.getMeasuredHeight();
        coverNameTextView.layout(textX, textY, right, bottom);

        textX = titleTextView.getLeft();
        textY = coverNameTextView.getBottom() + Utils.convertDpToPx(getContext(), 25);
        right = textX + previewButtonTextView.getMeasuredWidth();
        bottom = textY + previewButtonTextView.getMeasuredHeight();
        previewButtonTextView.layout(textX, textY, right, bottom);

        textX = titleTextView.getLeft();
        textY = previewButtonTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        right = textX + mainActionButtonTextView.getMeasuredWidth();
        bottom = textY + mainActionButtonTextView.getMeasuredHeight();
        mainActionButtonTextView.layout(textX, textY, right, bottom);

        textX = titleTextView.getLeft();
        textY = mainActionButtonTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        right = textX + detailsButtonTextView.getMeasuredWidth();
        bottom = textY + detailsButtonTextView.getMeasuredHeight();
        detailsButtonTextView.layout(textX, textY, right, bottom);
    }

    /**
     * Pins the square triangle to the cover's top-right corner, or to its top-left when
     * rotatedToLeft is set. It reads the cover's laid-out bounds, so it must run after
     * coverImageView.layout.
     */
    private void layoutTriangleView() {
        if (triangleView.getVisibility() == View.VISIBLE) {
            int triangleViewX = coverImageView.getRight() - triangleView.getMeasuredWidth();
            int triangleViewY = coverImageView.getTop();
            int right = triangleViewX + triangleView.getMeasuredWidth();
            int bottom = triangleViewY + triangleView.getMeasuredHeight();
            if (aLaUneViewAdapter.triangleViewAdapter.rotatedToLeft) {
                triangleViewX = coverImageView.getLeft();
                triangleViewY = coverImageView.getTop();
                right = triangleViewX + triangleView.getMeasuredWidth();
                bottom = triangleViewY + triangleView.getMeasuredHeight();
            }
            triangleView.layout(triangleViewX, triangleViewY, right, bottom);
        }
    }

    /**
     * Data holder filled by the owner and passed to fillViewWithData. triangleViewAdapter is
     * created eagerly, so its flags can be read without a null check; coverTimestamp feeds the
     * Glide signatures and the background animation.
     */
    public static class ALaUneViewAdapter {
        public TriangleView.TriangleViewAdapter triangleViewAdapter = new TriangleView.TriangleViewAdapter();
        public String coverUrl;
        public String coverSpareUrl;
        public String placeHolderUrl;
        public String coverName;
        public String rubricName;
        public long coverTimestamp;
    }

    /**
     * Implemented by the owner to receive details presses, with the id read from the view's tag.
     */
    public interface ALaUneViewCallback {
        void onDetailsButtonPressed(String coverId);
    }
}
