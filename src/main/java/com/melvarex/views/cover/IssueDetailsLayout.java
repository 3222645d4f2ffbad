/*
 * Implements the issue details screen as a coordinator layout whose views must all be looked up in
 * onFinishInflate before any other method is used. The collapse fraction of the app bar drives
 * three effects: it darkens the header, shows the stored title once the bar is mostly collapsed,
 * and fades in an opaque status bar color once it is fully collapsed. Toolbar navigation and menu
 * clicks go to a single weakly held callback. Data and cover URLs are handed on to the content and
 * header children, and getters expose their inner views to callers.
 */
package com.melvarex.views.cover;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.melvarex.utils.Utils;
import com.melvarex.views.widget.HorizontalCoverListWidget;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;

public class IssueDetailsLayout extends CoordinatorLayout {


    /**
     * Receives the toolbar's navigation click as back and any menu item click as share.
     */
    public interface IssueDetailsLayoutCallback {
        void onBackButtonPressed();

        void onShareButtonPressed();
    }


    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbarLayout;

    /**
     * Set only by fillViewWithData, so before that call the collapsed toolbar gets a null title.
     */
    private String collapsingToolbarTitle;

    private IssueDetailsHeaderView issueDetailsHeaderView;
    private IssueDetailsButtonsView issueDetailsButtonsView;
    private IssueDetailsContentView issueDetailsContentView;

    /**
     * Held weakly, so the layout does not keep the callback reachable; once it is collected,
     * clicks are ignored.
     */
    private WeakReference<IssueDetailsLayoutCallback> issueDetailsLayoutCallbackWeakReference;

    private AppBarLayout.OnOffsetChangedListener onOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
        // Last collapse fraction handled; a repeated equal non-zero fraction skips the status bar
        // logic.
        private double previousScaleFactor;
        private ValueAnimator animator;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Scroll range between expanded and collapsed bar: with a 600 px collapsing layout and
            // a 150 px toolbar, limit is 450, and an offset of -225 gives a fraction of 0.5.
            int limit = collapsingToolbarLayout.getHeight() - toolbar.getHeight();
            double scaleFactor = Math.abs(verticalOffset) / (double) limit;
            float alpha = (float) scaleFactor;

            // The overlay starts only past 39% collapse and peaks at 0.61 when fully collapsed; a
            // fraction of 0.5 gives 0.11.
            if (scaleFactor > 0.39) {
                issueDetailsHeaderView.setBlackAlpha(alpha - 0.39F);
            } else {
                issueDetailsHeaderView.setBlackAlpha(0);
            }

            // The title appears only past 80% collapse and is cleared otherwise.
            if(scaleFactor > 0.8) {
                collapsingToolbarLayout.setTitle(collapsingToolbarTitle);
            } else {
                collapsingToolbarLayout.setTitle("");
            }

            // Alpha and title are already updated above, so only the status bar work is skipped
            // for an unchanged fraction.
            if(previousScaleFactor > 0 && previousScaleFactor == scaleFactor) {
                return;
            }

            // At full collapse, the darkened primary dark color is split into RGB channels so that
            // only its alpha is animated.
            if(scaleFactor == 1) {
                int color = Utils.darkenColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                final int red = (color >> 16) & 0xFF;
                final int green = (color >> 8) & 0xFF;
                final int blue = (color >> 0) & 0xFF;

                // Runs a value from 0 to 1 over 400 ms; the animator is kept so that a later
                // expansion can stop it.
                animator = ObjectAnimator.ofFloat(0, 1).setDuration(400);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        // Alpha follows the animated value, e.g. 0.5 gives 127, fading the status
                        // bar in from transparent.
                        int animatedColor = Color.argb((int)(value * 255), red, green, blue);
                        setStatusBarColor(animatedColor);
                    }
                });
                animator.start();
            } else if(scaleFactor < 0.95) {
                if(animator != null) {
                    // end() jumps to the final opaque color, so the transparent color must be set
                    // after it.
                    animator.end();
                }
                setStatusBarColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
            }

            previousScaleFactor = scaleFactor;
        }

        // Window.setStatusBarColor exists only from API 21, and the context must be an Activity
        // for the cast.
        private void setStatusBarColor(int color) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((Activity) getContext()).getWindow().setStatusBarColor(color);
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(issueDetailsLayoutCallbackWeakReference.get() != null) {
                issueDetailsLayoutCallbackWeakReference.get().onBackButtonPressed();
            }
        }
    };

    private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if(issueDetailsLayoutCallbackWeakReference.get() != null) {
                issueDetailsLayoutCallbackWeakReference.get().onShareButtonPressed();
            }
            // Returning false reports the menu click as not consumed.
            return false;
        }
    };

    public IssueDetailsLayout(Context context) {
        super(context);
    }

    public IssueDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueDetailsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((AppBarLayout)findViewById(R.id.app_bar_layout)).addOnOffsetChangedListener(onOffsetChangedListener);
        collapsingToolbarLayout = (CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar_layout);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        // Top padding equal to the status bar height keeps toolbar content out from under the
        // status bar.
        toolbar.setPadding(0, getStatusBarHeight(), 0, 0);
        toolbar.inflateMenu(R.menu.toolbar_share_white_menu);
        toolbar.setNavigationOnClickListener(onClickListener);
        toolbar.setOnMenuItemClickListener(onMenuItemClickListener);

        issueDetailsHeaderView = (IssueDetailsHeaderView)findViewById(R.id.issue_details_header_view);
        issueDetailsButtonsView = (IssueDetailsButtonsView)findViewById(R.id.issue_details_buttons_view);
        issueDetailsContentView = (IssueDetailsContentView)findViewById(R.id.issue_details_view);
        // An empty reference lets the listeners call get() safely before any callback is set.
        issueDetailsLayoutCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Returns 0 before API 21; otherwise it uses the system dimension and falls back to 25 dp when
     * that is absent.
     */
    private int getStatusBarHeight() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return 0;
        }

        int result = 0;
        // getIdentifier returns 0 when the resource is not found, which selects the fallback.
        int resourceId =  getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        } else {
            result = Utils.convertDpToPx(getContext(), 25);
        }


        return result;
    }



    /**
     * Replaces any earlier callback; only one is held at a time.
     */
    public void setIssueDetailsLayoutCallback(IssueDetailsLayoutCallback issueDetailsLayoutCallback) {
        this.issueDetailsLayoutCallbackWeakReference = new WeakReference<>(issueDetailsLayoutCallback);
    }

    public void fillViewWithData(IssueDetailsContentView.IssueDetailsViewAdapter issueDetailsViewAdapter) {
        // The title is stored for the collapse handler and shown only once the bar passes 80%
        // collapse.
        collapsingToolbarTitle = issueDetailsViewAdapter.title;

        issueDetailsContentView.fillViewWithData(issueDetailsViewAdapter);
    }


    public void loadCover(String coverPlaceHolderUrl, String coverUrlString, String coverUrlStringSpare, long coverTimestamp) {
        // Bundles the placeholder, main URL, spare URL and timestamp for the header to load.
        final IssueDetailsHeaderView.HeaderViewAdapter headerViewAdapter = new IssueDetailsHeaderView.HeaderViewAdapter();
        headerViewAdapter.placeHolderUrl = coverPlaceHolderUrl;
        headerViewAdapter.coverUrl = coverUrlString;
        headerViewAdapter.coverSpareUrl = coverUrlStringSpare;
        headerViewAdapter.coverTimestamp = coverTimestamp;
        issueDetailsHeaderView.loadCover(headerViewAdapter);
    }

    /**
     * These accessors return child views directly, so callers can fill images, text and lists.
     */
    public ImageView getCoverImageView() {
        return issueDetailsHeaderView.getCoverImageView();
    }

    public CoverLayerView getCoverLayerView() {
        return issueDetailsHeaderView.getCoverLayerView();
    }

    public TextView getPreviewButtonTextView() {
        return issueDetailsButtonsView.getPreviewButtonTextView();
    }

    public TextView getMainActionButtonTextView() {
        return issueDetailsButtonsView.getMainActionButtonTextView();
    }

    public HorizontalCoverListWidget getExtractsHorizontalListView() {
        return issueDetailsContentView.getExtractsHorizontalListView();
    }

    public HorizontalCoverListWidget getSupplementsHorizontalListView() {
        return issueDetailsContentView.getSupplementsHorizontalListView();
    }

    public HorizontalCoverListWidget getSuggestionsHorizontalListView() {
        return issueDetailsContentView.getSuggestionsHorizontalListView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int desiredWidth =  MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight =  MeasureSpec.getSize(heightMeasureSpec);

        int currentOrientation = getResources().getConfiguration().orientation;

        int minimumHeight = 0;
        if (currentOrientation  == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the header needs 85% of the available height, e.g. 1000 gives 850;
            // multiplying first keeps integer precision.
            minimumHeight = 85 * desiredHeight / 100;
        }
        else { // Portrait mode || configuration.ORIENTATION_UNDEFINED
            minimumHeight = desiredHeight;
        }

        // Set before super.onMeasure so that the header is measured with the new minimum.
        issueDetailsHeaderView.setMinimumHeight(minimumHeight);


        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
