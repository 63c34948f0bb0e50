package app.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.w38s.HomeActivity;
import com.w38s.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.net.ApiClient;
import app.net.WebAppBridge;
import model.ProductType;
import models.PaymentMethod;

/**
 * The app-wide session: the signed-in credentials and other values kept in the default shared
 * preferences, the app config the server sends at start-up, the server's addresses, and the small
 * caches the screens share (payment methods, product descriptions).
 */
public class AppSession {

    /** Name under which the web pages reach {@link WebAppBridge}. */
    private static final String JS_INTERFACE_NAME = "Android";

    private static final String KEY_USERNAME = "auth_username";
    private static final String KEY_TOKEN = "auth_token";
    private static final String KEY_ACCOUNT_DATA = "account_data";
    private static final String KEY_CONFIG = "app_config";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_WEB_REQUEST = "web_request";
    private static final String KEY_LAST_COMPLAINT = "last_complaint_time";
    private static final String KEY_LAST_PAYMENT_CHECK = "last_payment_check_time";
    private static final String DESCRIPTION_PREFIX = "description_";

    private static AppSession instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private JSONObject config;
    private ConsentTexts consentTexts;
    private final ArrayList<PaymentMethod> payments = new ArrayList<>();
    private JSONObject paymentGroups = new JSONObject();

    private AppSession(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.config = readStoredConfig();
    }

    /**
     * Returns the single session of the app. Safe to call from any thread. The session belongs to
     * the application it was made for; a new application (process) gets its own.
     */
    public static synchronized AppSession getInstance(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != application) {
            instance = new AppSession(application);
        }
        return instance;
    }

    /**
     * The default shared preferences, the same file the preference screens persist into.
     */
    public SharedPreferences getPreferences() {
        return preferences;
    }

    // ---------------------------------------------------------------- server addresses

    /**
     * Base address of the server, always ending with "/". The string resource
     * {@code server_url} gives the default; the preference {@code server_url} overrides it.
     */
    private String getBaseUrl() {
        String url = preferences.getString(KEY_SERVER_URL, "");
        if (url == null || url.trim().isEmpty()) {
            url = context.getString(R.string.server_url);
        }
        url = url.trim();
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Address of an API endpoint, e.g. {@code getApiUrl("login")}.
     */
    public String getApiUrl(String endpoint) {
        return getBaseUrl() + "api/" + stripLeadingSlash(endpoint);
    }

    /**
     * Address of a site page. The path may start with "/" or not.
     */
    public String getUrl(String path) {
        return getBaseUrl() + stripLeadingSlash(path);
    }

    /**
     * Makes a link given by a page or the server absolute: relative paths are taken from the site
     * base, absolute and special (mailto:, tel:, intent:...) links stay as they are.
     */
    public String resolveUrl(String url) {
        if (url == null) {
            return getBaseUrl();
        }
        if (url.startsWith("//")) {
            return Uri.parse(getBaseUrl()).getScheme() + ":" + url;
        }
        if (Uri.parse(url).getScheme() != null) {
            return url;
        }
        return getUrl(url);
    }

    /**
     * Absolute address of a server image; absolute addresses stay as they are.
     */
    public String getImageUrl(String path) {
        return resolveUrl(path);
    }

    /**
     * Adds the signed-in credentials to a link on this app's server, so that the page it opens
     * is shown for the account. Links to other hosts are returned unchanged.
     */
    public String signUrl(String url) {
        String absolute = resolveUrl(url);
        Uri uri = Uri.parse(absolute);
        Uri base = Uri.parse(getBaseUrl());
        if (uri.getHost() == null || !uri.getHost().equalsIgnoreCase(base.getHost())
                || !isSignedIn()) {
            return absolute;
        }
        return uri.buildUpon()
                .appendQueryParameter(KEY_USERNAME, getSavedUsername())
                .appendQueryParameter(KEY_TOKEN, getSavedToken())
                .build()
                .toString();
    }

    /**
     * The site's domain: the config value {@code domain}, else the host of the server address.
     */
    public String getDomain() {
        String domain = (String) getConfigValue("domain", "");
        if (domain.isEmpty()) {
            String host = Uri.parse(getBaseUrl()).getHost();
            domain = host != null ? host : "";
        }
        return domain;
    }

    private static String stripLeadingSlash(String path) {
        if (path == null) {
            return "";
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    // ---------------------------------------------------------------- credentials

    public String getSavedUsername() {
        return preferences.getString(KEY_USERNAME, "");
    }

    public String getSavedToken() {
        return preferences.getString(KEY_TOKEN, "");
    }

    public void saveUsername(String username) {
        preferences.edit().putString(KEY_USERNAME, username != null ? username : "").apply();
    }

    public void saveToken(String token) {
        preferences.edit().putString(KEY_TOKEN, token != null ? token : "").apply();
    }

    /**
     * Stores the account data cached for this session (the JSON StartupActivity loads). A fresh
     * login stores "" so the previous user's data is not shown.
     */
    public void saveSessionValue(String value) {
        preferences.edit().putString(KEY_ACCOUNT_DATA, value != null ? value : "").apply();
    }

    /**
     * True when a username and a token are stored.
     */
    public boolean isSignedIn() {
        return !getSavedUsername().isEmpty() && !getSavedToken().isEmpty();
    }

    /**
     * Clears the credentials and the data cached for the signed-in account.
     */
    public void clearSession() {
        preferences.edit()
                .remove(KEY_USERNAME)
                .remove(KEY_TOKEN)
                .remove(KEY_ACCOUNT_DATA)
                .remove("pref_use_pin_app")
                .remove("pin_app")
                .remove("balance_str")
                .remove("user_name")
                .remove("user_email")
                .remove("last_trx_id")
                .remove("last_trx_data")
                .apply();
        synchronized (payments) {
            payments.clear();
        }
    }

    /**
     * New, mutable map of the params every request carries: the stored credentials and, when a
     * location fix was taken, the location.
     */
    public Map<String, String> createParams() {
        Map<String, String> params = new HashMap<>();
        params.put(KEY_USERNAME, getSavedUsername());
        params.put(KEY_TOKEN, getSavedToken());
        String latitude = preferences.getString("latitude", "");
        String longitude = preferences.getString("longitude", "");
        if (!latitude.isEmpty() && !longitude.isEmpty()) {
            params.put("latitude", latitude);
            params.put("longitude", longitude);
        }
        return params;
    }

    // ---------------------------------------------------------------- config

    private JSONObject readStoredConfig() {
        String stored = preferences.getString(KEY_CONFIG, "");
        if (!stored.isEmpty()) {
            try {
                return new JSONObject(stored);
            } catch (JSONException ignored) {
                // A damaged cache is dropped; the next start-up loads the config again.
            }
        }
        return new JSONObject();
    }

    /**
     * Replaces the app config with the one the server sent and keeps it for the next start.
     */
    public synchronized void updateConfig(JSONObject newConfig) {
        config = newConfig != null ? newConfig : new JSONObject();
        consentTexts = null;
        preferences.edit().putString(KEY_CONFIG, config.toString()).apply();
    }

    /**
     * A value of the app config, typed as in its JSON (String, Boolean, Integer, JSONObject,
     * JSONArray...), or {@code def} when the key is absent or null.
     */
    public synchronized Object getConfigValue(String key, Object def) {
        Object value = config.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return def;
        }
        if (def instanceof String && !(value instanceof String)) {
            return String.valueOf(value);
        }
        if (def instanceof Boolean && !(value instanceof Boolean)) {
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            return Boolean.parseBoolean(String.valueOf(value));
        }
        return value;
    }

    /**
     * A text from the config's {@code messages} object, or {@code def}.
     */
    public String getMessageText(String key, String def) {
        Object messages = getConfigValue("messages", null);
        if (messages instanceof JSONObject) {
            String text = ((JSONObject) messages).optString(key, "");
            if (!text.isEmpty()) {
                return text;
            }
        }
        return def;
    }

    /**
     * The consent texts and policies of the config.
     */
    public synchronized ConsentTexts getConsentTexts() {
        if (consentTexts == null) {
            consentTexts = new ConsentTexts(context, config);
        }
        return consentTexts;
    }

    /**
     * Number of digits of a PIN (config {@code pin_length}, at least 4).
     */
    public int getPinLength() {
        Object length = getConfigValue("pin_length", 6);
        int value = length instanceof Number ? ((Number) length).intValue() : 6;
        return Math.max(4, value);
    }

    /**
     * Whether screens offer their overflow options (config {@code options_menu}).
     */
    public boolean isOptionsMenuEnabled() {
        return (Boolean) getConfigValue("options_menu", Boolean.TRUE);
    }

    /**
     * The product category with this code from the config's {@code products}, or null when the
     * app does not know it.
     */
    public ProductType getProductType(String code) {
        Object products = getConfigValue("products", null);
        if (!(products instanceof JSONArray) || code == null) {
            return null;
        }
        JSONArray array = (JSONArray) products;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && code.equals(item.optString("id"))) {
                try {
                    return ProductType.fromJson(item);
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- preferences-backed values

    public boolean isWebRequestEnabled() {
        return preferences.getBoolean(KEY_WEB_REQUEST, true);
    }

    public void setWebRequestEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_WEB_REQUEST, enabled).apply();
    }

    public long getLastComplaintTime() {
        return preferences.getLong(KEY_LAST_COMPLAINT, 0);
    }

    public void setLastComplaintTime(long seconds) {
        preferences.edit().putLong(KEY_LAST_COMPLAINT, seconds).apply();
    }

    public long getLastPaymentCheckTime() {
        return preferences.getLong(KEY_LAST_PAYMENT_CHECK, 0);
    }

    public void setLastPaymentCheckTime(long seconds) {
        preferences.edit().putLong(KEY_LAST_PAYMENT_CHECK, seconds).apply();
    }

    /**
     * Keeps product descriptions (HTML) by their key.
     */
    public void saveDescriptions(Map<String, String> descriptions) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, String> entry : descriptions.entrySet()) {
            editor.putString(DESCRIPTION_PREFIX + entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    /**
     * The kept description of a product, looked up by its numeric id and then by its product id;
     * null when none is kept.
     */
    public String getCachedDescription(String productId, int id) {
        String description = preferences.getString(DESCRIPTION_PREFIX + id, null);
        if (description == null && productId != null) {
            description = preferences.getString(DESCRIPTION_PREFIX + productId, null);
        }
        return description;
    }

    /**
     * The receipt logo stored as Base64 PNG under {@code logo}, decoded at 1/sampleSize of its
     * size, or null.
     */
    public Bitmap getLogo(int sampleSize) {
        String encoded = preferences.getString("logo", "");
        if (encoded.isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = Math.max(1, sampleSize);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Receipt paper widths the printer settings offer.
     */
    public String[] getPrintSizes() {
        return new String[]{"58mm", "80mm"};
    }

    // ---------------------------------------------------------------- payments

    public void setPayments(JSONArray array) throws JSONException {
        ArrayList<PaymentMethod> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(PaymentMethod.fromJson(array.getJSONObject(i)));
        }
        synchronized (payments) {
            payments.clear();
            payments.addAll(list);
        }
    }

    public ArrayList<PaymentMethod> getPayments() {
        synchronized (payments) {
            return new ArrayList<>(payments);
        }
    }

    public synchronized void setPaymentGroups(JSONObject groups) {
        paymentGroups = groups != null ? groups : new JSONObject();
    }

    // ---------------------------------------------------------------- requests

    /**
     * Loads everything the transaction screen shows for one transaction in one batch request:
     * the account, the transaction, its testimonial, the payment methods and groups, and the
     * receipt logo flag. The raw answer goes to the callback.
     */
    public void loadTransaction(ApiClient client, int id, ApiClient.ApiCallback callback) {
        Map<String, String> params = createParams();
        params.put("requests[account]", "1");
        params.put("requests[transaction_details][id]", String.valueOf(id));
        params.put("requests[testimonial][transaction_id]", String.valueOf(id));
        params.put("requests[payments]", "1");
        params.put("requests[payment_group]", "1");
        params.put("requests[print_logo]", "1");
        client.post(getApiUrl("get"), params, callback);
    }

    // ---------------------------------------------------------------- formatting

    /**
     * Formats an amount of rupiah, e.g. 150250 as "Rp 150.250".
     */
    public String formatCurrency(long amount) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        DecimalFormat format = new DecimalFormat("#,##0", symbols);
        String text = format.format(Math.abs(amount));
        return (amount < 0 ? "-Rp " : "Rp ") + text;
    }

    /**
     * Character offset of the text under a touch point given in the view's coordinates.
     */
    public int getOffsetForPosition(TextView textView, float x, float y) {
        Layout layout = textView.getLayout();
        if (layout == null) {
            return -1;
        }
        float localX = x - textView.getTotalPaddingLeft() + textView.getScrollX();
        float localY = y - textView.getTotalPaddingTop() + textView.getScrollY();
        int line = layout.getLineForVertical((int) localY);
        return layout.getOffsetForHorizontal(line, localX);
    }

    // ---------------------------------------------------------------- device and theme

    public boolean isDarkMode() {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * True when every permission is granted. Storage writes need no permission from Android 11
     * on, so WRITE_EXTERNAL_STORAGE counts as granted there.
     */
    public boolean hasPermissions(String... permissions) {
        for (String permission : permissions) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                continue;
            }
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- navigation

    /**
     * Opens a link outside the app (browser, WhatsApp...). Callable from any thread.
     */
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resolveUrl(url)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            mainHandler.post(() -> Toast.makeText(context, R.string.no_app_to_open_core,
                    Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * The help contact: WhatsApp to the config's {@code login_help_wa} number, else the site's
     * contact page.
     */
    public Intent getHelpIntent() {
        String number = ((String) getConfigValue("login_help_wa", "")).replaceAll("[^0-9]", "");
        Uri uri = number.isEmpty() ? Uri.parse(getUrl("contact")) : Uri.parse("https://wa.me/" + number);
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Intent for the order page; callers add {@code product_id}, {@code provider_id},
     * {@code phone} and {@code customer_id}.
     */
    public Intent getOrderIntent() {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra(HomeActivity.EXTRA_PATH, "order");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    // ---------------------------------------------------------------- web views

    /**
     * Prepares a WebView for the site's pages: JavaScript and storage on, the page's theme
     * following the app, and the bridge attached as the page's {@code Android} object. The
     * WebViewClient the caller set stays.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void setupWebView(Activity activity, WebView webView, WebAppBridge bridge) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        if (bridge != null) {
            webView.removeJavascriptInterface(JS_INTERFACE_NAME);
            webView.addJavascriptInterface(bridge, JS_INTERFACE_NAME);
            bridge.setWebView(webView);
        }
    }

    /**
     * Prepares the WebView and opens a site page (relative paths resolved, signed for the
     * account).
     */
    public void loadInWebView(Activity activity, WebView webView, String url, WebAppBridge bridge) {
        setupWebView(activity, webView, bridge);
        webView.loadUrl(signUrl(url));
    }

    /**
     * Prepares the WebView and shows an HTML fragment, e.g. a product description; relative links
     * in it resolve against the site.
     */
    public void loadDescription(Activity activity, WebView webView, String html, WebAppBridge bridge) {
        setupWebView(activity, webView, bridge);
        webView.loadDataWithBaseURL(getBaseUrl(), html, "text/html", "UTF-8", null);
    }
}
