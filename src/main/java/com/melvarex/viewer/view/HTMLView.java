package com.melvarex.viewer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.WebProperties;

/**
 * A WEB enrichment of source type WEB or LOCAL on its page: a web page, or an HTML file of the
 * enrichment folder, in a web view that keeps its links inside. A double tap asks for the
 * fullscreen page.
 */
public class HTMLView extends BaseEnrichmentView {

    public interface OnHTMLViewEventListener {
        void onDoubleTapOccurred(String enrichmentId);
    }

    private OnHTMLViewEventListener onHTMLViewEventListener;

    @SuppressLint("SetJavaScriptEnabled")
    public HTMLView(Context context, Enrichment enrichment, String enrichmentPath, OnHTMLViewEventListener onHTMLViewEventListener) {
        super(context, enrichment);
        this.onHTMLViewEventListener = onHTMLViewEventListener;
        WebProperties webProperties = (WebProperties) enrichment.specificProperties;
        WebView webView = new WebView(context);
        // Embed players and many pages need JavaScript, which WebView leaves off by default.
        webView.getSettings().setJavaScriptEnabled(true);
        // LOCAL sources are files, which web views no longer open by default.
        webView.getSettings().setAllowFileAccess(true);
        // A plain WebViewClient keeps followed links in this view instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        // Only WEB loads the source as a URL; every other type is read as a file.
        if (webProperties.sourceType == WebProperties.SourceType.WEB) {
            webView.loadUrl(webProperties.source);
        } else {
            // enrichmentPath must be absolute for this to form a file URL.
            webView.loadUrl("file://" + enrichmentPath + webProperties.source);
        }
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDoubleTapOccurred() {
        // Reports only the id; the page in this view keeps running.
        onHTMLViewEventListener.onDoubleTapOccurred(enrichment.id);
    }
}
