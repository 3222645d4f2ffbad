package com.melvarex.viewer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.WebProperties;

/**
 * A WEB enrichment of source type EMBED on its page: a web media player (such as a video embed URL)
 * in a web view, paused with the page's media. A double tap asks for the fullscreen player.
 */
public class WebMediaView extends BaseEnrichmentView {

    public interface OnWebMediaViewEventListener {
        void onDoubleTapOccurred(String enrichmentId);
    }

    private OnWebMediaViewEventListener onWebMediaViewEventListener;
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    public WebMediaView(Context context, Enrichment enrichment, OnWebMediaViewEventListener onWebMediaViewEventListener) {
        super(context, enrichment);
        this.onWebMediaViewEventListener = onWebMediaViewEventListener;
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets the embed start playing without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(((WebProperties) enrichment.specificProperties).source);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void activate() {
        super.activate();
        // The web view resumes after the base activation. In deactivate, it pauses before the base
        // deactivation.
        webView.onResume();
    }

    @Override
    public void deactivate() {
        webView.onPause();
        super.deactivate();
    }

    @Override
    public void pauseMedia() {
        // Only the web view is paused; unlike deactivate, the base state is left as it is.
        webView.onPause();
    }

    @Override
    protected void onDoubleTapOccurred() {
        // Paused first, so the embed and the fullscreen player don't both run.
        webView.onPause();
        onWebMediaViewEventListener.onDoubleTapOccurred(enrichment.id);
    }
}
