/*
 * Hosts the overview screen: a toolbar with three initially hidden menu actions, a progress bar
 * and a vertical content container that callers fill with child views and spacers. onFinishInflate
 * sets the fields every other method reads, so it must have run first. onMeasure stretches the
 * content to at least its parent's height, and onLayout relies on that height when centerContent
 * has asked for the first child to be placed near the golden-section line. Menu clicks are
 * forwarded to a weakly held callback.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Space;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.melvarex.utils.Utils;
import com.google.android.material.appbar.AppBarLayout;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;

public class OverviewView extends CoordinatorLayout {
    private ProgressBar progressBar;
    private LinearLayoutCompat contentView;
    private View parentContentView;
    private MenuItem searchMenuItem;
    private MenuItem loginMenuItem;
    private MenuItem corporateMenuItem;
    private boolean isContentCentered;
    private WeakReference<OverviewViewCallback> overviewViewCallbackWeakReference;

    public OverviewView(Context context) {
        super(context);
    }

    public OverviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.toolbar_overview_menu);
        toolbar.setOnMenuItemClickListener(onMenuItemClickListener);
        searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
        searchMenuItem.setVisible(false);
        loginMenuItem = toolbar.getMenu().findItem(R.id.action_login);
        loginMenuItem.setVisible(false);
        corporateMenuItem = toolbar.getMenu().findItem(R.id.action_corporate);
        corporateMenuItem.setVisible(false);
        // On tablets and in portrait the toolbar's scroll flags are cleared, so it stays fixed
        // instead of scrolling away with the content.
        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            params.setScrollFlags(0);
        }
        parentContentView = findViewById(R.id.parent_content_view);
        contentView = findViewById(R.id.content_view);
        progressBar = findViewById(R.id.progress_bar);
        // A callback set before inflation finishes is replaced here by an empty reference.
        overviewViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setOverviewViewCallback(OverviewViewCallback overviewViewCallback) {
        overviewViewCallbackWeakReference = new WeakReference<>(overviewViewCallback);
    }

    public int getChildViewCount() {
        return contentView.getChildCount();
    }

    public void addChildView(View view) {
        contentView.addView(view);
    }

    public void removeChildView(View view) {
        contentView.removeView(view);
    }

    /**
     * Appends a 10 dp square Space, giving a fixed gap after the previously added child.
     */
    public void addSpaceBetweenViews() {
        Space space = new Space(getContext());
        space.setLayoutParams(new ViewGroup.LayoutParams(Utils.convertDpToPx(getContext(), 10), Utils.convertDpToPx(getContext(), 10)));
        contentView.addView(space);
    }

    public void setEditorSubscriptionButtonVisible(boolean isVisible) {
        loginMenuItem.setVisible(isVisible);
    }

    public void setSearchButtonVisible(boolean isVisible) {
        searchMenuItem.setVisible(isVisible);
    }

    public void setCorporateSignInButtonVisible(boolean isVisible) {
        corporateMenuItem.setVisible(isVisible);
    }

    public void centerContent() {
        isContentCentered = true;
    }

    /**
     * Centering is reset as well, so refilled content must call centerContent again to be centred.
     */
    public void clearOverview() {
        contentView.removeAllViews();
        isContentCentered = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Content shorter than its parent is remeasured at exactly the parent's height, so
        // centering below works against the full visible height.
        if (contentView.getMeasuredHeight() < parentContentView.getMeasuredHeight()) {
            // Resize the measured height of the content view
            contentView.measure(MeasureSpec.makeMeasureSpec(contentView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentContentView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Layout progress bar
        int progressBarLeft = (r - l - progressBar.getMeasuredWidth()) / 2;
        // The action bar height is subtracted before halving; e.g. height 1000, bar 100 and action
        // bar 160 give top (1000 - 100 - 160) / 2 = 370.
        int progressBarTop = (b - t - progressBar.getMeasuredHeight() - Utils.getActionBarHeight(getContext())) / 2;
        progressBar.layout(progressBarLeft, progressBarTop, progressBarLeft + progressBar.getMeasuredWidth(), progressBarTop + progressBar.getMeasuredHeight());
        // centerContent expects the content view to hold at least one child by layout time, since
        // only the first child is positioned.
        if (isContentCentered) {
            View childView = contentView.getChildAt(0);
            int globalHeight = contentView.getMeasuredHeight();
            double goldenRatio = 0.381966011231047;
            // Compute on which Y the view will be laid out
            int topY = (int) (goldenRatio * globalHeight) - contentView.getChildAt(0).getMeasuredHeight() / 2;
            LinearLayoutCompat.LayoutParams layoutParams = (LinearLayoutCompat.LayoutParams) childView.getLayoutParams();
            layoutParams.setMargins(0, topY, 0, 0);
            // setLayoutParams requests another layout pass, in which the new top margin takes
            // effect.
            childView.setLayoutParams(layoutParams);
        }
    }

    private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Returns false in every case, including when no callback is held; unknown item ids
            // are ignored.
            if (overviewViewCallbackWeakReference.get() == null) {
                return false;
            }
            if (item.getItemId() == R.id.action_login) {
                overviewViewCallbackWeakReference.get().onEditorLoginButtonClicked();
            } else if (item.getItemId() == R.id.action_search) {
                overviewViewCallbackWeakReference.get().onSearchButtonClicked();
            } else if (item.getItemId() == R.id.action_corporate) {
                overviewViewCallbackWeakReference.get().onCorporateConnectionButtonClicked();
            }
            return false;
        }
    };

    public interface OverviewViewCallback {
        void onEditorLoginButtonClicked();

        void onSearchButtonClicked();

        void onCorporateConnectionButtonClicked();
    }
}
