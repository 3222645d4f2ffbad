package com.melvarex.views.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;

/**
 * The class {@link WebWidgetLayout} is a custom view which contains a {@link android.webkit.WebView}. This view manage the loading of a web url.
 */
public class WebWidgetLayout extends ViewGroup {

    private ProgressBar progressBar;
    private ImageView iconImageView;
    private TextView offlineMessageTextView;
    private WebView webView;

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    };

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Without a delegate, legacy URL loads go ahead inside the WebView.
            if (webViewDelegateWeakReference.get() == null) {
                return false;
            }

            // On API 24 and above the WebResourceRequest overload is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // nothing, method never called because API >= 24
                // see shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
                return false;
            } else {
                return webViewDelegateWeakReference.get().urlLoadingHandled(url);
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (webViewDelegateWeakReference.get() != null) {
                return webViewDelegateWeakReference.get().urlLoadingHandled(request.getUrl().toString());
            } else {
                // Unlike the legacy overload, a missing delegate here blocks the navigation.
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            if (webViewDelegateWeakReference.get() != null) {
                webViewDelegateWeakReference.get().onPageStarted(url);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only host lookup failures are handled; other errors are ignored. If the network is
            // down, the offline message is shown. If the network is reachable, the page is blanked
            // and the spinner is shown, pending a later showWebView.
            if (errorCode == ERROR_HOST_LOOKUP) {
                view.stopLoading();
                if (!Utils.isNetworkReachable(getContext())) {
                    showOfflineMessage();
                } else {
                    view.loadUrl("about:blank");
                    view.setVisibility(GONE);
                    contentLoadingSpinner.setVisibility(VISIBLE);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }
    };
    private ProgressBar contentLoadingSpinner;
    private WeakReference<WebViewDelegate> webViewDelegateWeakReference;

    public WebWidgetLayout(Context context) {
        super(context);
        initView();
    }

    public WebWidgetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WebWidgetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.web_widget_layout, this, true);
        // ----- Get views -----
        // Progress bar
        progressBar = findViewById(R.id.progress_bar);
        // Icon message view
        iconImageView = findViewById(R.id.icon_image_view);
        // Offline message view
        offlineMessageTextView = findViewById(R.id.offline_message);
        // Web view
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        contentLoadingSpinner = findViewById(R.id.content_loading_spinner);
        // Starts with an empty reference so the callbacks can call get() without a null check on
        // the reference itself.
        webViewDelegateWeakReference = new WeakReference<>(null);
    }

    /**
     * Method for setting a {@link WebViewDelegate}.
     *
     * @param delegate the class implementing methods relative to the web view
     */
    public void setWebViewDelegate(WebViewDelegate delegate) {
        // Held weakly so the view does not keep the delegate alive. The caller must keep its own
        // strong reference, or callbacks stop once it is collected.
        this.webViewDelegateWeakReference = new WeakReference<>(delegate);
    }

    /**
     * Method for getting the current url which is displayed on the {@link WebView}
     *
     * @return the current url
     */
    public String getCurrentUrl() {
        return webView.getUrl();
    }

    /**
     * Method for displaying a website's url on {@link WebView}.
     *
     * @param url the website's url
     */
    public void loadURL(String url) {
        webView.loadUrl(url);
    }

    /**
     * Method for displaying a raw html page on {@link WebView}.
     *
     * @param data the html data
     */
    public void loadData(String data) {
        // The empty base URL and history URL mean relative links in the data have no base to
        // resolve against.
        webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
    }

    /**
     * Method for displaying the {@link WebView} and making everything else hidden.
     */
    public void showWebView() {
        webView.setVisibility(VISIBLE);
        contentLoadingSpinner.setVisibility(GONE);
        iconImageView.setVisibility(GONE);
        offlineMessageTextView.setVisibility(GONE);
    }

    /**
     * Method for displaying the icon and the offlineMessage text view and hiding the {@link WebView}.
     */
    public void showOfflineMessage() {
        // The loading spinner is not hidden here, so it can stay visible with the offline message.
        webView.setVisibility(GONE);
        iconImageView.setVisibility(VISIBLE);
        offlineMessageTextView.setVisibility(VISIBLE);
    }

    /**
     * Method which resume the web page
     */
    public void resumeWebPage() {
        webView.onResume();
    }

    /**
     * Method which pause and stop the web page
     */
    public void stopWebPage() {
        // onPause pauses this WebView's processing; stopLoading cancels any load still in
        // progress.
        webView.onPause();
        webView.stopLoading();
    }

    public boolean webViewCanGoBack() {
        return webView.canGoBack();
    }

    public void webViewGoBack() {
        webView.goBack();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);

        // ----- Measure child views -----
        // Progress bar
        if (progressBar.getVisibility() == View.VISIBLE) {
            // The progress bar is a 3dp strip across the full width and is measured only while
            // visible.
            progressBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 3),
                    MeasureSpec.EXACTLY));
        }
        // Icon view
        iconImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 100), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Text view
        offlineMessageTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Web view
        webView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // Content loading spinner view
        contentLoadingSpinner.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 40), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 40), MeasureSpec.EXACTLY));

        // ----- Set measured dimension -----
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        // ----- Lay out child views -----
        // Progress bar
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.layout(0, 0, progressBar.getMeasuredWidth(), progressBar.getMeasuredHeight());
        }

        // Icon view
        int offlineMessageViewHeight = offlineMessageTextView.getMeasuredHeight() * 2 + iconImageView.getMeasuredHeight();

        int iconViewLeft = (width - iconImageView.getMeasuredWidth()) / 2;
        // 0.381966 is 1 minus the inverse golden ratio, so the block is centered about 38% down
        // the view. For example, with a height of 1000 and a block of 200, the top is 381 - 100 =
        // 281.
        int iconViewTop = (int) (height * 0.381966011231047) - offlineMessageViewHeight / 2;
        int iconViewRight = iconViewLeft + iconImageView.getMeasuredWidth();
        int iconViewBottom = iconViewTop + iconImageView.getMeasuredHeight();
        iconImageView.layout(iconViewLeft, iconViewTop, iconViewRight, iconViewBottom);

        // Text view
        int textViewLeft = (width - offlineMessageTextView.getMeasuredWidth()) / 2;
        // This depends on the icon being laid out first, since its bottom is read back here.
        int textViewTop = iconImageView.getBottom() + offlineMessageTextView.getMeasuredHeight();
        int textViewRight = textViewLeft + offlineMessageTextView.getMeasuredWidth();
        int textViewBottom = textViewTop + offlineMessageTextView.getMeasuredHeight();
        offlineMessageTextView.layout(textViewLeft, textViewTop, textViewRight, textViewBottom);

        // Web view
        int webViewTop = 0;
        // The web view starts below the progress bar while the bar is visible. It keeps its full
        // measured height, so its bottom extends past the view by the bar's height.
        if (progressBar.getVisibility() == View.VISIBLE) {
            webViewTop = progressBar.getBottom();
        }

        webView.layout(0, webViewTop, getMeasuredWidth(), webViewTop + webView.getMeasuredHeight());

        // Content loading spinner view
        int contentLoadingSpinnerLeft = (width - contentLoadingSpinner.getMeasuredWidth()) / 2;
        int contentLoadingSpinnerTop = (height - contentLoadingSpinner.getMeasuredHeight()) / 2;
        int contentLoadingSpinnerRight = contentLoadingSpinnerLeft + contentLoadingSpinner.getMeasuredWidth();
        int contentLoadingSpinnerBottom = contentLoadingSpinnerTop + contentLoadingSpinner.getMeasuredHeight();
        contentLoadingSpinner.layout(contentLoadingSpinnerLeft, contentLoadingSpinnerTop, contentLoadingSpinnerRight, contentLoadingSpinnerBottom);
    }

    /**
     * The interface {@link WebViewDelegate} exposes methods relative to the current web view
     */
    public interface WebViewDelegate {

        /**
         * Method which is called when a url is loading
         *
         * @param clickedUrl the url clicked in the web page
         * @return true if the url is handled, else return false
         */
        boolean urlLoadingHandled(String clickedUrl);

        /**
         * Method which is called when a page starts loading
         *
         * @param url the url of the web page
         */
        void onPageStarted(String url);
    }
}
