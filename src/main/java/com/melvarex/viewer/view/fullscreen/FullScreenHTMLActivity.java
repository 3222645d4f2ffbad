package com.melvarex.viewer.view.fullscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an HTML enrichment full screen: the web page or file:// URL of url_link_key, with its links
 * kept inside.
 */
public class FullScreenHTMLActivity extends Activity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Local enrichment pages are files, which web views no longer open by default.
        webView.getSettings().setAllowFileAccess(true);
        // The plain WebViewClient keeps followed links inside this view instead of handing them to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url_link_key"));
        setContentView(webView);
    }
}
