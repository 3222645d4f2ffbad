/*
 * Shows a centred title and a contact button above a WebView, plus an icon and offline message
 * that take the web view's place. onFinishInflate finds the children, enables JavaScript, wide
 * viewport and overview mode on the WebView, and installs a client that calls showOfflineMessage
 * on error code -2. Contact taps go to a weakly held callback. Callers load pages with loadURL and
 * switch between showWebView and showOfflineMessage. onMeasure reserves a header band and gives
 * the web view the rest of the height. onLayout stacks title, button and web view, then places the
 * icon and message over the web view's area.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;

public class SupportView extends ViewGroup {

    private TextView titleTextView;
    private TextView contactButtonTextView;
    private ImageView iconImageView;
    private TextView offlineMessageTextView;
    private WebView webView;

    /**
     * Weakly held, and reset to an empty reference at the end of onFinishInflate, so set the
     * callback after inflation.
     */
    private WeakReference<SupportViewCallback> supportViewCallbackWeakReference;

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only error code -2 switches to the offline message; any other error leaves the web
            // view shown.
            if (errorCode == -2) {
                showOfflineMessage();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }};

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // When no callback is set or it has been collected, get() returns null and the tap is
            // ignored.
            if (supportViewCallbackWeakReference.get() != null) {
                supportViewCallbackWeakReference.get().onContactButtonClicked();
            }
        }
    };

    public SupportView(Context context) {
        super(context);
    }

    public SupportView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SupportView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleTextView = (TextView) findViewById(R.id.page_title_text_view);
        contactButtonTextView = (TextView) findViewById(R.id.contact_button);
        // The listener is attached here, so taps can only reach the callback once inflation has
        // finished.
        contactButtonTextView.setOnClickListener(onClickListener);
        iconImageView = (ImageView) findViewById(R.id.icon_image_view);
        offlineMessageTextView = (TextView) findViewById(R.id.offline_message);

        webView =(WebView)findViewById(R.id.web_view);
        // Overview mode together with a wide viewport lets pages wider than the view open zoomed
        // out to fit its width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(webViewClient);

        supportViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Each of the two toggles sets all three visibilities, so the web view and the offline pair
     * never show together. loadURL only loads, so callers must call this themselves to leave the
     * offline state.
     */
    public void showWebView() {
        webView.setVisibility(View.VISIBLE);
        iconImageView.setVisibility(View.GONE);
        offlineMessageTextView.setVisibility(View.GONE);
    }

    public void showOfflineMessage() {
        webView.setVisibility(View.GONE);
        iconImageView.setVisibility(View.VISIBLE);
        offlineMessageTextView.setVisibility(View.VISIBLE);
    }

    public void setSupportViewCallback(SupportViewCallback callback) {
        supportViewCallbackWeakReference = new WeakReference<>(callback);
    }

    /**
     * Loading errors arrive later in the WebViewClient, which may switch to the offline message.
     */
    public void loadURL(String url) {
        webView.loadUrl(url);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Unspecified specs let each text child take its natural size.
        titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        contactButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The icon is forced to 100 dp wide, and its height is left free.
        iconImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 100), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        offlineMessageTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // This must match the gaps used in onLayout: a blank title-height band, the title, half a
        // button height, the button, and another half. For example, title 40 px and button 60 px
        // give 200 px, so the web view gets the height minus 200.
        int headerHeight = 2 * titleTextView.getMeasuredHeight() + 2 * contactButtonTextView.getMeasuredHeight();
        webView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(availableHeight - headerHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cumuledHorizontalSize = 0;
        int cumuledVerticalSize = 0;

        // Layout for title text view
        cumuledHorizontalSize = ((r - l) - titleTextView.getMeasuredWidth()) / 2;
        // The title's top sits one title height below the view's top, and it is centred
        // horizontally.
        cumuledVerticalSize = titleTextView.getMeasuredHeight();
        titleTextView.layout(cumuledHorizontalSize, cumuledVerticalSize, cumuledHorizontalSize + titleTextView.getMeasuredWidth(), cumuledVerticalSize + titleTextView.getMeasuredHeight());

        // Layout for contact text view
        cumuledHorizontalSize = ((r - l) - contactButtonTextView.getMeasuredWidth()) / 2;
        // The button is centred and starts half its own height below the title.
        cumuledVerticalSize = titleTextView.getBottom() + contactButtonTextView.getMeasuredHeight() / 2;
        contactButtonTextView.layout(cumuledHorizontalSize, cumuledVerticalSize, cumuledHorizontalSize + contactButtonTextView.getMeasuredWidth(), cumuledVerticalSize + contactButtonTextView.getMeasuredHeight());

        // Layout for web view
        cumuledHorizontalSize = 0;
        // Adding another half button height makes the web view's top equal headerHeight from
        // onMeasure, so its bottom lands on the view's bottom.
        cumuledVerticalSize = contactButtonTextView.getBottom() + contactButtonTextView.getMeasuredHeight() / 2;
        webView.layout(cumuledHorizontalSize, cumuledVerticalSize, cumuledHorizontalSize + webView.getMeasuredWidth(), cumuledVerticalSize + webView.getMeasuredHeight());

        // Layout for (optional) offline message
        // First we compute the offline message total height (with icon and text view)
        int offlineMessageHeight = iconImageView.getMeasuredHeight() + 2 * offlineMessageTextView.getMeasuredHeight();
        // Then set the icon layout
        cumuledHorizontalSize = ((r - l) - iconImageView.getMeasuredWidth()) / 2;
        // The icon, a one-line gap and the message form a block of icon + 2 × text height. This
        // line centres that block on a point 0.382 of the way down the web view. For example, web
        // top 200 and height 1000 give an anchor of 581. With a 100 px icon and 40 px text the
        // block is 180 px, so the icon's top is 491.
        cumuledVerticalSize = webView.getTop() + (int)(webView.getMeasuredHeight() * 0.381966011231047) - offlineMessageHeight / 2;
        iconImageView.layout(cumuledHorizontalSize, cumuledVerticalSize, cumuledHorizontalSize + iconImageView.getMeasuredWidth(), cumuledVerticalSize + iconImageView.getMeasuredHeight());
        // And set the text view layout
        cumuledHorizontalSize = ((r - l) - offlineMessageTextView.getMeasuredWidth()) / 2;
        // The message starts one text height below the icon. Continuing the example: the icon ends
        // at 591, and the message spans 631 to 671. The block is then 491 to 671, centred on 581.
        cumuledVerticalSize = iconImageView.getBottom() + offlineMessageTextView.getMeasuredHeight();
        offlineMessageTextView.layout(cumuledHorizontalSize, cumuledVerticalSize, cumuledHorizontalSize + offlineMessageTextView.getMeasuredWidth(), cumuledVerticalSize + offlineMessageTextView.getMeasuredHeight());
    }

    /**
     * Its single method is called when the contact button is tapped.
     */
    public interface SupportViewCallback {
        void onContactButtonClicked();
    }
}
