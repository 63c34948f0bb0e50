package com.w38s;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.net.WebAppBridge;

/**
 * The main screen: the site's home page (or the page an intent names, such as the order page) in
 * a WebView whose pages reach the app through {@link WebAppBridge}, and the bottom navigation
 * whose items open the app's other screens.
 */
public class HomeActivity extends BaseActivity {

    /** Site path to open instead of the home page, e.g. "order". */
    public static final String EXTRA_PATH = "path";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!session.isSignedIn()) {
            startActivity(new Intent(context, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_home_core);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        webView = findViewById(R.id.home_web_view_core);
        webAppBridge = new WebAppBridge(this);
        webView.setWebViewClient(new SiteWebViewClient());
        session.loadInWebView(this, webView, pageUrl(getIntent()), webAppBridge);

        BottomNavigationView bottomNavigation = findViewById(R.id.home_bottom_navigation_core);
        bottomNavigation.inflateMenu(R.menu.bottom_navigation);
        Menu menu = bottomNavigation.getMenu();
        if (menu.size() > 0) {
            menu.getItem(0).setChecked(true);
        }
        for (int i = 0; i < menu.size(); i++) {
            setupMenuItem(menu.getItem(i));
        }

        // Back goes back through the visited pages before it leaves the app.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * The page for the intent: the home page, or the path in {@link #EXTRA_PATH} with the order
     * extras (product_id, provider_id, phone, customer_id) as query parameters.
     */
    private String pageUrl(Intent intent) {
        String path = intent.getStringExtra(EXTRA_PATH);
        if (path == null || path.isEmpty()) {
            return session.getUrl("");
        }
        Uri.Builder builder = Uri.parse(session.getUrl(path)).buildUpon();
        String productId = intent.getStringExtra("product_id");
        if (productId != null) {
            builder.appendQueryParameter("product_id", productId);
        }
        // The provider id comes as an int from the web bridge and as the product's value from
        // the product screen, so it is taken whatever its type.
        Object providerId = intent.getExtras() != null ? intent.getExtras().get("provider_id") : null;
        if (providerId != null) {
            builder.appendQueryParameter("provider_id", String.valueOf(providerId));
        }
        String phone = intent.getStringExtra("phone");
        if (phone != null) {
            builder.appendQueryParameter("phone", phone);
        }
        String customerId = intent.getStringExtra("customer_id");
        if (customerId != null) {
            builder.appendQueryParameter("customer_id", customerId);
        }
        return builder.build().toString();
    }

    /**
     * Keeps the site's own pages in the WebView and hands other links to the system.
     */
    private class SiteWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String link) {
            Uri url = Uri.parse(link);
            Uri site = Uri.parse(session.getUrl(""));
            if (url.getHost() != null && url.getHost().equalsIgnoreCase(site.getHost())) {
                return false;
            }
            session.openUrl(url.toString());
            return true;
        }
    }
}
