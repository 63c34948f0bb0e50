/*
 * Web view client that returns true for every URL, so link navigations are not followed and the
 * web view stays on its page.
 */
package app.net;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class UrlOverrideClient extends WebViewClient {

    final WebAppBridge bridge;

    UrlOverrideClient(WebAppBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return true;
    }
}
