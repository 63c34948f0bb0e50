package com.w38s;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.net.WebAppBridge;

/**
 * One blog post: the site's post page for the {@code id} extra, shown in a WebView whose page
 * reaches the app through {@link WebAppBridge}.
 */
public class BlogSinglePostActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webAppBridge = new WebAppBridge(this);
        session.loadInWebView(this, webView,
                "blog/" + getIntent().getIntExtra("id", 0), webAppBridge);
    }
}
