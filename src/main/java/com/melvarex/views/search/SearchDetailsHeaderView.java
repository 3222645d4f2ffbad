/*
 * Custom ViewGroup that places a cover image, an optional corner triangle, an overlay the size of
 * the cover, a name label and three buttons over an animated background and a top gradient, with
 * one arrangement for portrait and another for landscape. Children are looked up by id once
 * inflation finishes, then fillViewWithData pushes an adapter's URLs, timestamp, name and triangle
 * settings into them. onMeasure sizes the children and derives the view height, storing width and
 * height in fields that onLayout then reads to position the children, so each layout pass depends
 * on the measure pass before it. A click on the details button is forwarded to a callback held
 * only weakly.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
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

public class SearchDetailsHeaderView extends ViewGroup {

    /**
     * Width comes from the parent's spec and height is derived in the orientation-specific measure
     * method; both are kept as fields because the layout methods position children against them
     * instead of against the bounds passed to onLayout.
     */
    private int measuredViewWidth;
    private int measuredViewHeight;
    private AnimatedBackgroundView animatedBackgroundView;
    private View gradientView;
    private ImageView coverImageView;
    private TriangleView triangleView;
    private TextView coverNameTextView;
    private TextView mainActionButtonTextView;
    private TextView previewButtonTextView;
    private TextView detailsButtonTextView;
    private CoverLayerView coverLayerView;

    /**
     * Weak so the header does not keep its callback alive; the caller must hold its own strong
     * reference or details clicks are silently dropped.
     */
    private WeakReference<SearchDetailHeaderViewCallback> searchDetailHeaderViewCallbackWeakReference;
    /**
     * Last adapter given to fillViewWithData; layoutTriangleView reads its triangle settings, so
     * it must be set before any layout pass in which the triangle is visible.
     */
    private SearchDetailsHeaderViewAdapter searchDetailsHeaderViewAdapter;

    public SearchDetailsHeaderView(Context context) {
        super(context);
    }

    public SearchDetailsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchDetailsHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        animatedBackgroundView = (AnimatedBackgroundView) findViewById(R.id.animated_background_view);
        gradientView = findViewById(R.id.gradient_view);
        coverImageView = (ImageView) findViewById(R.id.cover_image_view);
        triangleView = (TriangleView) findViewById(R.id.triangle_view);
        coverNameTextView = (TextView) findViewById(R.id.cover_text_view);
        previewButtonTextView = (TextView) findViewById(R.id.preview_button);
        mainActionButtonTextView = (TextView) findViewById(R.id.main_action_button);
        detailsButtonTextView = (TextView) findViewById(R.id.details_button);
        // Only the details button gets a listener here; callers reach the other buttons through
        // the getters below.
        detailsButtonTextView.setOnClickListener(onClickListener);
        coverLayerView = (CoverLayerView) findViewById(R.id.cover_layer_view);
        coverLayerView.setCoverSize(CoverSize.LARGE);
        // Starts as an empty reference so onClick can call get() on a non-null field; it replaces
        // any callback set before inflation finished, so setSearchDetailHeaderViewCallback has to
        // be called afterwards.
        searchDetailHeaderViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setSearchDetailHeaderViewCallback(SearchDetailHeaderViewCallback searchDetailHeaderViewCallback) {
        this.searchDetailHeaderViewCallbackWeakReference = new WeakReference<>(searchDetailHeaderViewCallback);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing when no callback was set or the referenced callback has been
            // garbage-collected.
            if (searchDetailHeaderViewCallbackWeakReference.get() != null) {
                searchDetailHeaderViewCallbackWeakReference.get().onDetailsButtonPressed();
            }
        }
    };

    /**
     * Inject data inside SearchDetailsHeaderView
     *
     * @param searchDetailsHeaderViewAdapter adapter holding the data to inject
     */
    public void fillViewWithData(final SearchDetailsHeaderViewAdapter searchDetailsHeaderViewAdapter) {
        // Kept for layoutTriangleView, which picks the corner from
        // triangleViewAdapter.rotatedToLeft.
        this.searchDetailsHeaderViewAdapter = searchDetailsHeaderViewAdapter;
        // The measure and layout methods skip the triangle unless it is VISIBLE, so a disabled
        // triangle is neither sized nor placed.
        triangleView.setVisibility(searchDetailsHeaderViewAdapter.triangleViewAdapter.triangleViewEnabled ? View.VISIBLE : View.GONE);
        if (searchDetailsHeaderViewAdapter.triangleViewAdapter.triangleViewEnabled) {
            triangleView.fillViewWithData(searchDetailsHeaderViewAdapter.triangleViewAdapter);
        }

        // Loads through the application context so the request follows the application's lifecycle
        // rather than this view's; the placeholder shows until the image arrives, and the
        // signature built from coverTimestamp is folded into Glide's cache key, tying the cached
        // image to that timestamp.
        Glide.with(getContext().getApplicationContext()).load(searchDetailsHeaderViewAdapter.coverUrl).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Failure handling is delegated to ImageRequestListener, configured with the cover
                // view, the spare URL and the timestamp; its return value goes back to Glide
                // unchanged.
                return new ImageRequestListener(getContext()).withImageView(coverImageView).withImageSpareUrl(searchDetailsHeaderViewAdapter.coverSpareUrl).withImageTimestamp(searchDetailsHeaderViewAdapter.coverTimestamp).onLoadFailed(e, model, target, isFirstResource);
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // ViewOutlineProvider.BOUNDS makes the outline match the view's rectangle;
                    // outline providers exist only from API 21, hence the version check.
                    coverImageView.setOutlineProvider(ViewOutlineProvider.BOUNDS);
                }
                // Returning false lets Glide go on to set the drawable into coverImageView itself.
                return false;
            }
        }).apply(new RequestOptions().placeholder(R.drawable.cover_placeholder).signature(new TimestampGlideSignature(searchDetailsHeaderViewAdapter.coverTimestamp))).into(coverImageView);

        animatedBackgroundView.animateImageWithUrl(searchDetailsHeaderViewAdapter.coverUrl, searchDetailsHeaderViewAdapter.coverSpareUrl, searchDetailsHeaderViewAdapter.coverTimestamp);
        coverNameTextView.setText(searchDetailsHeaderViewAdapter.coverName);
    }

    /**
     * These getters are how callers reach the cover, its overlay and the preview and main buttons,
     * none of which get a listener in this class.
     */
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
        // Only the size part of the width spec is used; its mode is ignored, and the height spec
        // is never read because the height is derived from the content.
        measuredViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredViewHeight = (int) ((double) measuredViewWidth * 1.3556701);

        //Fixe la taile du gradient
        gradientView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.getActionBarHeight(getContext()), MeasureSpec.EXACTLY));

        // The gradient is measured first because the portrait branch adds its height to the view
        // height. Orientation comes from the resource configuration, not from the specs, so a wide
        // parent in portrait still gets the portrait arrangement.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            measureViewsForLandscape();
        } else {
            measureViewsForPortrait();
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredViewHeight, MeasureSpec.EXACTLY));
    }

    private void measureViewsForPortrait() {
        //Mesure de la cover
        int coverWidth = (int) ((double) measuredViewWidth / GenericConst.GOLDEN_RATIO);
        // The cover width is the view width divided by GenericConst.GOLDEN_RATIO, and its height
        // is 1.3556701 times that width, e.g. a 445 px wide cover is 603 px tall.
        int coverHeight = (int) ((double) coverWidth * 1.3556701);
        coverImageView.measure(MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverHeight, MeasureSpec.EXACTLY));
        //Mesure de la cover

        //mesure du triangle
        if (triangleView.getVisibility() == View.VISIBLE) {
            // The triangle is square, with a side 0.381966011231047 of the cover width, e.g. 445
            // gives 169; on tablets it is divided by GenericConst.GOLDEN_RATIO once more.
            int widthTriangleView = (int) ((double) coverImageView.getMeasuredWidth() * 0.381966011231047);
            if (getResources().getBoolean(R.bool.deviceIsATablet)) {
                widthTriangleView = (int) ((double) widthTriangleView / GenericConst.GOLDEN_RATIO);
            }
            triangleView.measure(MeasureSpec.makeMeasureSpec(widthTriangleView, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(widthTriangleView, MeasureSpec.EXACTLY));
        }
        //mesure du triangle

        //mesure de la protection
        coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        //mesure de la protection

        //mesure des textes
        coverNameTextView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Buttons are first measured without constraints to get the natural widths that
        // makeButtonsSizeEqual compares; the name label above is instead capped at the view width
        // so it can wrap.
        previewButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mainActionButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        detailsButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        makeButtonsSizeEqual();
        //mesure des textes

        //Mesure du background
        int textsHeight = coverNameTextView.getMeasuredHeight() * 2 + mainActionButtonTextView.getMeasuredHeight();
        // Action bar strip, cover, twice the name height and the main button. This matches
        // layoutViewsForPortrait: the cover starts below the gradient, the name sits half its
        // height below the cover, and the button half a name height below that, so the button's
        // bottom lands exactly on this height.
        measuredViewHeight = coverImageView.getMeasuredHeight() + textsHeight + gradientView.getMeasuredHeight();

        // The background stops half a button height short of the view's bottom, so its lower edge
        // runs through the middle of the button row.
        animatedBackgroundView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredViewHeight - (mainActionButtonTextView.getMeasuredHeight() / 2), MeasureSpec.EXACTLY));
        //Mesure du background
    }

    /**
     * Widens all three buttons to the widest natural width, e.g. 120, 150 and 90 px give 150 for
     * each, by measuring them again with an EXACTLY width; it relies on the buttons having just
     * been measured.
     */
    private void makeButtonsSizeEqual() {
        int goodSize = previewButtonTextView.getMeasuredWidth();
        if (goodSize < mainActionButtonTextView.getMeasuredWidth()) {
            goodSize = mainActionButtonTextView.getMeasuredWidth();
        }
        if (goodSize < detailsButtonTextView.getMeasuredWidth()) {
            goodSize = detailsButtonTextView.getMeasuredWidth();
        }

        previewButtonTextView.measure(MeasureSpec.makeMeasureSpec(goodSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mainActionButtonTextView.measure(MeasureSpec.makeMeasureSpec(goodSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        detailsButtonTextView.measure(MeasureSpec.makeMeasureSpec(goodSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    private void measureViewsForLandscape() {
        // In landscape the cover size comes from the display metrics, not from the spec: 35% of
        // the screen width by 65% of its height, e.g. 1920 x 1080 gives 672 x 702. Multiplying
        // before dividing keeps the integer math from truncating early.
        int coverWidth = getResources().getDisplayMetrics().widthPixels * 35 / 100;
        int coverHeight = getResources().getDisplayMetrics().heightPixels * 65 / 100;
        // Tablets use 61% of the height instead, e.g. 658 for 1080.
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            coverHeight = getResources().getDisplayMetrics().heightPixels * 61 / 100;
        }

        coverImageView.measure(MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverHeight, MeasureSpec.EXACTLY));

        //mesure du triangle
        if (triangleView.getVisibility() == View.VISIBLE) {
            int triangleViewWidth = (int) ((double) coverImageView.getMeasuredWidth() * 0.381966011231047);
            if (getResources().getBoolean(R.bool.deviceIsATablet)) {
                // On tablets the triangle side shrinks to 80%, e.g. 256 becomes 204.
                triangleViewWidth = 8 * triangleViewWidth / 10;
            }
            triangleView.measure(MeasureSpec.makeMeasureSpec(triangleViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(triangleViewWidth, MeasureSpec.EXACTLY));
        }
        //mesure du triangle

        //mesure de la protection
        coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        //mesure de la protection

        //mesure des textes

        coverNameTextView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth / 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (previewButtonTextView.getVisibility() == View.VISIBLE) {
            previewButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        mainActionButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        detailsButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Height of the text column: name, main and details buttons plus 50 dp of spacing, and the
        // preview button with another 10 dp when it is visible. layoutViewsForLandscape repeats
        // this sum to place the column, so the two must change together.
        int textsHeight = coverNameTextView.getMeasuredHeight() + mainActionButtonTextView.getMeasuredHeight() + detailsButtonTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 50);
        if (previewButtonTextView.getVisibility() == View.VISIBLE) {
            textsHeight += previewButtonTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 10);
        }
        // Runs after textsHeight is taken, so the sum uses the heights from the unconstrained
        // pass.
        makeButtonsSizeEqual();

        //mesure des textes
        if (coverImageView.getMeasuredHeight() > textsHeight) {
            // The view is 1.2 times the taller of cover and text column, e.g. a 702 px cover
            // beside a 400 px column gives 842.
            measuredViewHeight = 12 * coverImageView.getMeasuredHeight() / 10;
        } else {
            measuredViewHeight = 12 * textsHeight / 10;
        }

        // As in portrait, the background ends half a main-button height above the bottom.
        animatedBackgroundView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredViewHeight - (mainActionButtonTextView.getMeasuredHeight() / 2), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Background and gradient are both anchored at the top-left corner at their measured
        // sizes; the rest depends on orientation, tested the same way as in onMeasure.
        animatedBackgroundView.layout(0, 0, animatedBackgroundView.getMeasuredWidth(), animatedBackgroundView.getMeasuredHeight());
        gradientView.layout(0, 0, gradientView.getMeasuredWidth(), gradientView.getMeasuredHeight());

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutViewsForLandscape();
        } else {
            layoutViewsForPortrait();
        }
    }

    private void layoutViewsForPortrait() {
        // The cover is centred horizontally and starts at the action bar height, just under the
        // gradient strip, which was measured to that same height.
        int widthSpace = (measuredViewWidth - coverImageView.getMeasuredWidth()) / 2;
        int top = Utils.getActionBarHeight(getContext());
        coverImageView.layout(widthSpace, top, widthSpace + coverImageView.getMeasuredWidth(), top + coverImageView.getMeasuredHeight());
        // Triangle and cover layer are placed after the cover because both read its laid-out
        // edges.
        layoutTriangleView();
        coverLayerView.layout(coverImageView.getLeft(), coverImageView.getTop(), coverImageView.getRight(), coverImageView.getBottom());
        int left = (measuredViewWidth - coverNameTextView.getMeasuredWidth()) / 2;
        // The name is centred and starts half its own height below the cover.
        top = coverImageView.getBottom() + coverNameTextView.getMeasuredHeight() / 2;
        coverNameTextView.layout(left, top, left + coverNameTextView.getMeasuredWidth(), top + coverNameTextView.getMeasuredHeight());
        left = (measuredViewWidth - mainActionButtonTextView.getMeasuredWidth()) / 2;
        // Without a preview button, the main button's right edge sits 5 dp left of centre and
        // details starts 10 dp after it, 5 dp right of centre, so the pair flanks the centre
        // evenly; with a preview button, the main button itself is centred.
        if (previewButtonTextView.getVisibility() != View.VISIBLE) {
            left = ((measuredViewWidth / 2) - (mainActionButtonTextView.getMeasuredWidth() + Utils.convertDpToPx(getContext(), 5)));
        }
        top = coverNameTextView.getBottom() + coverNameTextView.getMeasuredHeight() / 2;
        mainActionButtonTextView.layout(left, top, left + mainActionButtonTextView.getMeasuredWidth(), top + mainActionButtonTextView.getMeasuredHeight());
        // Preview goes 10 dp left of the main button and details 10 dp right of it, both sharing
        // its top, so the main button must be laid out first.
        left = mainActionButtonTextView.getLeft() - Utils.convertDpToPx(getContext(), 10) - previewButtonTextView.getMeasuredWidth();
        top = mainActionButtonTextView.getTop();
        previewButtonTextView.layout(left, top, left + previewButtonTextView.getMeasuredWidth(), top + previewButtonTextView.getMeasuredHeight());
        left = mainActionButtonTextView.getRight() + Utils.convertDpToPx(getContext(), 10);
        top = mainActionButtonTextView.getTop();
        detailsButtonTextView.layout(left, top, left + detailsButtonTextView.getMeasuredWidth(), top + detailsButtonTextView.getMeasuredHeight());
    }

    private void layoutViewsForLandscape() {
        // The cover's right edge is fixed at 0.381966011231047 of the view width and the cover
        // extends left from there, e.g. width 1920 puts the right edge at 733 and a 672 px cover
        // at left 61; vertically it is centred in the derived height.
        int right = (int) (0.381966011231047 * measuredViewWidth);
        int left = right - coverImageView.getMeasuredWidth();
        int top = (measuredViewHeight - coverImageView.getMeasuredHeight()) / 2;
        coverImageView.layout(left, top, right, top + coverImageView.getMeasuredHeight());
        layoutTriangleView();
        coverLayerView.layout(coverImageView.getLeft(), coverImageView.getTop(), coverImageView.getRight(), coverImageView.getBottom());

        // Same sum as in measureViewsForLandscape.
        int textsHeight = coverNameTextView.getMeasuredHeight() + mainActionButtonTextView.getMeasuredHeight() + detailsButtonTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 50);
        if (previewButtonTextView.getVisibility() == View.VISIBLE) {
            textsHeight+= previewButtonTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 10);
        }
        // The text column starts a twentieth of the view width right of the cover, e.g. 96 px for
        // 1920.
        left = coverImageView.getRight() + measuredViewWidth / 20;
        // The column is centred on a point 0.381966011231047 of the way down the cover, e.g. a 702
        // px cover at top 70 and a 400 px column give 70 + 268 - 200 = 138.
        top = coverImageView.getTop() + (int) ((double) coverImageView.getMeasuredHeight() * 0.381966011231047) - textsHeight / 2;
        float ratio = ((float) textsHeight / (float) coverImageView.getMeasuredHeight());
        // A column taller than 90% of the cover is centred in the whole view height instead, e.g.
        // 680 px beside a 702 px cover in an 842 px view starts at 81.
        if (ratio > 0.9) {
            top = (measuredViewHeight - textsHeight) / 2;
        }

        // Below the name come a 25 dp gap, then preview, main and details buttons 10 dp apart, all
        // left-aligned with the name.
        coverNameTextView.layout(left, top, left + coverNameTextView.getMeasuredWidth(), top + coverNameTextView.getMeasuredHeight());
        top = coverNameTextView.getBottom() + Utils.convertDpToPx(getContext(), 25);
        previewButtonTextView.layout(left, top, left + previewButtonTextView.getMeasuredWidth(), top + previewButtonTextView.getMeasuredHeight());
        top = previewButtonTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        mainActionButtonTextView.layout(left, top, left + mainActionButtonTextView.getMeasuredWidth(), top + mainActionButtonTextView.getMeasuredHeight());
        top = mainActionButtonTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        detailsButtonTextView.layout(left, top, left + detailsButtonTextView.getMeasuredWidth(), top + detailsButtonTextView.getMeasuredHeight());
    }

    /**
     * Puts the square triangle in the cover's top-right corner, or its top-left when rotatedToLeft
     * is set; because it reads the adapter, fillViewWithData must have run before any layout pass
     * with a visible triangle.
     */
    private void layoutTriangleView() {
        if (triangleView.getVisibility() == View.VISIBLE) {
            int left = coverImageView.getRight() - triangleView.getMeasuredWidth();
            int right = left + triangleView.getMeasuredWidth();
            int top = coverImageView.getTop();
            int bottom = top + triangleView.getMeasuredHeight();

            if (searchDetailsHeaderViewAdapter.triangleViewAdapter.rotatedToLeft) {
                left = coverImageView.getLeft();
                right = left + triangleView.getMeasuredWidth();
                top = coverImageView.getTop();
                bottom = top + triangleView.getMeasuredHeight();
            }
            triangleView.layout(left, top, right, bottom);
        }
    }

    /**
     * Data holder that the caller fills before calling fillViewWithData; the constructor creates
     * the triangle adapter so fillViewWithData can read triangleViewEnabled without a null check.
     */
    public static class SearchDetailsHeaderViewAdapter {
        public String coverName;
        public String coverUrl;
        /**
         * Passed to the cover's failure handler and to the animated background along with the main
         * URL.
         */
        public String coverSpareUrl;
        /**
         * Feeds the cover's Glide signature, its failure handler and the background load.
         */
        public long coverTimestamp;
        public TriangleView.TriangleViewAdapter triangleViewAdapter;

        public SearchDetailsHeaderViewAdapter() {
            triangleViewAdapter = new TriangleView.TriangleViewAdapter();
        }
    }

    /**
     * Receives details button clicks; the header holds it through a WeakReference.
     */
    public interface SearchDetailHeaderViewCallback {
        void onDetailsButtonPressed();
    }
}
