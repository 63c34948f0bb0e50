package app.favorites.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.AppSession;
import app.net.WebAppBridge;

/**
 * Opens a link of the site inside the app: a full-screen web view with the app's JavaScript
 * bridge, so the page can call back into the app. Back goes back in the page history first,
 * then closes.
 */
public class LinkOpener {

    private final Activity activity;
    private final WebAppBridge bridge;

    public LinkOpener(Activity activity, WebAppBridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
    }

    /**
     * Shows the page at url (already signed by the caller when it needs the account).
     */
    public void open(String url) {
        if (activity.isFinishing()) {
            return;
        }
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient());
        AppSession.getInstance(activity).setupWebView(activity, webView, bridge);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        dialog.setContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            return false;
        });
        dialog.setOnDismissListener(dialogInterface -> webView.destroy());
        webView.loadUrl(url);
        dialog.show();
    }
}
