/*
 * Exposes native features to JavaScript in a WebView, and most bridge methods either return data,
 * start an activity with intent extras, or post UI work with runOnUiThread, since bridge calls
 * arrive off the main thread. The field-filling flows (contact, favorite contact, calendar) first
 * store the page element id in targetFieldId, then later write a value back by loading a
 * javascript: URL on webView that sets the element's value and fires a change event. The photo
 * flow goes from photoMode to a permission check or rationale dialog, then the crop launcher, a
 * preview, and a multipart upload. Write-backs happen only after setWebView has given the bridge a
 * page.
 */
package app.net;

import app.core.AppSession;
import app.core.ConsentTexts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.canhub.cropper.CropImageView;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.w38s.ActivityResultHost;
import com.w38s.BaseActivity;
import com.w38s.BlogSinglePostActivity;
import com.w38s.DepositDetailsActivity;
import com.w38s.ExitActivity;
import com.w38s.LoginActivity;
import com.w38s.ProductDetailsActivity;
import com.w38s.R;
import com.w38s.ShareActivity;
import com.w38s.TransactionDetailsActivity;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import widgets.LoadingDialog;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.favorites.ui.AlertDialogBuilder;
import app.favorites.ui.FavoritesDialog;
import app.favorites.ui.FileDownloader;
import app.favorites.ui.LogoutHelper;
import app.favorites.ui.MessageHelper;
import app.favorites.ui.PinEditorDialog;
import app.favorites.ui.PrivacyPolicyDialog;
import app.favorites.ui.TermsDialog;

public class WebAppBridge {

    protected final Activity activity;
    protected final AppSession appSession;
    /**
     * Supplies the rationale and denied-permission texts for the camera dialogs; read once in the
     * constructor.
     */
    protected ConsentTexts.ConsentText consentTexts;
    /**
     * Element id that the next contact, favorite or date pick writes into; each pickContact,
     * pickFavoriteContact or showCalendar call overwrites it, so only the latest request's field
     * gets the value.
     */
    protected String targetFieldId;
    /**
     * Page that receives injected values and reloads after an upload; null until setWebView, and
     * set back to the page's own web view when a bottom sheet is dismissed.
     */
    protected WebView webView;
    /**
     * Holds only the dialog built by the latest showLoadingBar; hideLoadingBar dismisses that one
     * and clears the field.
     */
    protected LoadingDialog loadingDialog;

    /**
     * Filled in the constructor: camera only, no gallery, guidelines on, rotation and flipping
     * allowed.
     */
    protected CropImageOptions cropOptions;
    /**
     * Null when registration is skipped or refused; every launch site checks for null and returns
     * without doing anything.
     */
    protected androidx.activity.result.ActivityResultLauncher permissionLauncher, cropLauncher;
    protected final int PHOTO_MODE_KTP = 1, PHOTO_MODE_SELFIE = 2;
    /**
     * 0 means no photo flow has started; onPermissionResult ignores results in that state, and the
     * two modes choose the "ktp" or "selfie" document name after cropping.
     */
    protected int photoMode = 0;
    /**
     * Read by index in onPermissionResult: index 0 is the camera, index 1 is storage, and storage
     * is checked only below Android 11 (R).
     */
    protected final String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};


    @SuppressLint("Range")
    @JavascriptInterface
    public String getFavorites() {
        // Opens a readable database on each call and returns the voucher_id column as a JSON array
        // string, ordered by last_order ascending, then id descending; for rows with voucher ids
        // 12 and 7 the result is "[12,7]".
        JSONArray array = new JSONArray();
        SQLiteOpenHelper dbHelper = new ContactDbHelper(activity);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c =db.rawQuery("select * from favorites order by last_order, id desc", null);
        int count = c.getCount();

        // With an empty table count is 0, the loop never runs and the result is "[]".
        c.moveToFirst();
        for (int i = 0;i < count; i++) {
            array.put(c.getInt(c.getColumnIndex("voucher_id")));
            c.moveToNext();
        }
        // The cursor is closed before the database it reads from.
        c.close();
        db.close();
        return array.toString();
    }


    @JavascriptInterface
    public void exitApp() {
        ExitActivity.exitApp(activity);
    }

    @JavascriptInterface
    public void finish() {
        activity.finish();
    }

    @JavascriptInterface
    public String getAppPackageName() {
        // A fixed literal, not the running package's name.
        return "id.co.example.android";
    }

    @JavascriptInterface
    public int getAppVersionCode() {
        // Version code and name are literals, so they do not follow the installed package's
        // version.
        return 241224;
    }

    @JavascriptInterface
    public String getAppVersionName() {
        return "24.12.24";
    }

    @JavascriptInterface
    public void getContact(String id) {
        // Same behaviour as pickContact, under the name the page may call.
        pickContact(id);
    }

    @JavascriptInterface
    public void getFavoriteContact(String id) {
        pickFavoriteContact(id);
    }

    @JavascriptInterface
    public void hideLoadingBar() {
        // Posted to the main thread because the dialog was created there.
        activity.runOnUiThread(this::dismissLoadingDialog);
    }

    @JavascriptInterface
    public void loginPage() {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void logout() {
        LogoutHelper.logout(activity);
    }

    @JavascriptInterface
    public void openURL(String url) {
        appSession.openUrl(appSession.resolveUrl(url));
    }

    @JavascriptInterface
    public void orderPage(String productId) {
        // The four orderPage overloads let the page call with one to four arguments; each adds its
        // extras to the session's order intent, with provider_id stored as an int and the rest as
        // strings.
        Intent intent = AppSession.getInstance(activity).getOrderIntent();
        intent.putExtra("product_id", productId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void orderPage(String productId, int providerId) {
        Intent intent = AppSession.getInstance(activity).getOrderIntent();
        intent.putExtra("product_id", productId);
        intent.putExtra("provider_id", providerId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void orderPage(String productId, int providerId, String phone) {
        Intent intent = AppSession.getInstance(activity).getOrderIntent();
        intent.putExtra("product_id", productId);
        intent.putExtra("provider_id", providerId);
        intent.putExtra("phone", phone);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void orderPage(String productId, int providerId, String phone, String customerId) {
        Intent intent = AppSession.getInstance(activity).getOrderIntent();
        intent.putExtra("product_id", productId);
        intent.putExtra("provider_id", providerId);
        intent.putExtra("phone", phone);
        intent.putExtra("customer_id", customerId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void depositDetailsPage(int uniqueID) {
        Intent intent = new Intent(activity, DepositDetailsActivity.class);
        intent.putExtra("id", uniqueID);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void download(String url, String fileName) {
        activity.runOnUiThread(() -> downloadFile(url, fileName));
    }

    @JavascriptInterface
    public void editPin() {
        activity.runOnUiThread(this::showPinEditor);
    }

    @JavascriptInterface
    @SuppressLint("ResourceType")
    public String getPrimaryColor() {
        // getString on a color resource gives text such as "#ff1e88e5"; substring(3) drops the "#"
        // and the alpha pair, so the page gets "#1e88e5". This needs the resource in the
        // eight-digit #AARRGGBB form.
        return "#" + activity.getResources().getString(R.color.dark_primary).substring(3);
    }

    @JavascriptInterface
    @SuppressLint("ResourceType")
    public String getBackgroundColor() {
        return "#" + activity.getResources().getString(R.color.dark_background).substring(3);
    }

    @JavascriptInterface
    public void blogSinglePostPage(int blogID) {
        Intent intent = new Intent(activity, BlogSinglePostActivity.class);
        intent.putExtra("id", blogID);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public String getLatitude() {
        // Returns an empty string when setLatLong has never stored a value.
        return AppSession.getInstance(activity).getPreferences().getString("latitude", "");
    }

    @JavascriptInterface
    public String getLongitude() {
        return AppSession.getInstance(activity).getPreferences().getString("longitude", "");
    }

    @JavascriptInterface
    public boolean isDarkMode() {
        return AppSession.getInstance(activity).isDarkMode();
    }

    @JavascriptInterface
    public void pickContact(String id) {
        // The id is stored first on the bridge thread, so the picker's callback on the main thread
        // can find the target field.
        targetFieldId = id;
        activity.runOnUiThread(this::openContactPicker);
    }

    @JavascriptInterface
    public void pickFavoriteContact(String id) {
        targetFieldId = id;
        activity.runOnUiThread(this::openFavoriteContactPicker);
    }

    @JavascriptInterface
    public void productDetailsPage(int voucherID) {
        Intent intent = new Intent(activity, ProductDetailsActivity.class);
        intent.putExtra("id", voucherID);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void setLatLong(String latitude, String longitude) {
        // Stores the strings exactly as passed, without parsing; apply writes them asynchronously,
        // while later reads see the new values at once.
        AppSession.getInstance(activity).getPreferences().edit()
                .putString("latitude", latitude)
                .putString("longitude", longitude)
                .apply();
    }

    @JavascriptInterface
    public void shareBase64Image(String base64) {
        Intent intent = new Intent(activity, ShareActivity.class);
        // The image data goes to ShareActivity as the "base64img" extra.
        intent.putExtra("base64img", base64);
        intent.setType("text/plain");
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void showAlert(String title, String message) {
        activity.runOnUiThread(() -> showAlertDialog(title, message));
    }

    @JavascriptInterface
    public void showAlert(String title, String message, String alertType) {
        // Argument order differs from the callee: alertType moves to the middle, and it picks the
        // header color and icon.
        activity.runOnUiThread(() -> showStatusDialog(title, alertType, message));
    }

    @JavascriptInterface
    public void showBase64ImageDialog(String base64) {
        showImageBase64Dialog(base64);
    }

    @JavascriptInterface
    public void showBottomSheetDialog(String title, String url) {
        // Posts showBottomSheetOnUi, which calls the public three-argument method with cancelable
        // true, which posts buildBottomSheet, so the sheet is built after two hops through the
        // main thread queue.
        activity.runOnUiThread(() -> showBottomSheetOnUi(title, url));
    }

    @JavascriptInterface
    public void showBottomSheetDialog(String title, String url, boolean isCancelable) {
        activity.runOnUiThread(() -> buildBottomSheet(title, url, isCancelable));
    }

    @JavascriptInterface
    public void showCalendar(String id) {
        targetFieldId = id;
        activity.runOnUiThread(this::showCalendarDialog);
    }

    @JavascriptInterface
    public void showImageBase64Dialog(String base64) {
        activity.runOnUiThread(() -> showImageDialog(base64));
    }

    @JavascriptInterface
    public void showLoadingBar(String message) {
        activity.runOnUiThread(() -> showLoadingDialog(message));
    }

    @JavascriptInterface
    public void showToast(String type, String message) {
        // Any type other than the four listed keeps NORMAL; a null type throws
        // NullPointerException in the string switch.
        int toastType = ToastHelper.NORMAL;
        switch (type) {
            case "success":
                toastType = ToastHelper.SUCCESS;
                break;
            case "warning":
                toastType = ToastHelper.WARNING;
                break;
            case "error":
                toastType = ToastHelper.ERROR;
                break;
            case "info":
                toastType = ToastHelper.INFO;
                break;
        }
        ToastHelper.make(activity, message, Toast.LENGTH_SHORT, toastType).show();
    }

    @SuppressLint("ClickableViewAccessibility")
    @JavascriptInterface
    public void takePhotoKTP() {
        // Both photo entry points share one dialog flow; photoMode is the only difference and
        // decides the document name used for preview and upload.
        photoMode = PHOTO_MODE_KTP;
        activity.runOnUiThread(this::showKtpPhotoDialog);
    }

    @SuppressLint("ClickableViewAccessibility")
    @JavascriptInterface
    public void takePhotoSelfie() {
        photoMode = PHOTO_MODE_SELFIE;
        activity.runOnUiThread(this::showKtpPhotoDialog);
    }

    @JavascriptInterface
    public void transactionDetailsPage(int uniqueID) {
        Intent intent = new Intent(activity, TransactionDetailsActivity.class);
        intent.putExtra("id", uniqueID);
        activity.startActivity(intent);
    }

    public WebAppBridge(Activity activity) {
        // Registers the crop and permission launchers by default.
        this(activity, true);
    }

    public WebAppBridge(Activity activity, boolean autoRegisterLaunchers) {
        this.activity = activity;
        appSession = AppSession.getInstance(activity);
        consentTexts = appSession.getConsentTexts().getConsentText();

        cropOptions = new CropImageOptions();
        cropOptions.guidelines = CropImageView.Guidelines.ON;
        cropOptions.imageSourceIncludeGallery = false;
        cropOptions.imageSourceIncludeCamera = true;
        cropOptions.activityMenuIconColor = Color.WHITE;
        cropOptions.toolbarBackButtonColor = Color.WHITE;
        cropOptions.cropMenuCropButtonIcon = R.drawable.ic_toolbar_back;
        cropOptions.allowRotation = true;
        cropOptions.allowFlipping = true;

        if (autoRegisterLaunchers) {
            try {
                // The activity has to implement ActivityResultHost; the crop result goes to
                // onCropResult and the permission result to onPermissionResult.
                cropLauncher = ((ActivityResultHost) activity).registerForActivityResult(
                        new CropImageContract(),
                        result -> onCropResult(activity, result));
                permissionLauncher = ((ActivityResultHost) activity).registerForActivityResult(
                        new androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(),
                        result -> onPermissionResult(activity, result));
            } catch (IllegalStateException ignored) {
                // Launchers stay unset when registration is refused.
                cropLauncher = null;
                // With both launchers null, the photo flows stop without a message.
                permissionLauncher = null;
            }
        }
    }

    public WebAppBridge setWebView(WebView webView) {
        // Returns the bridge so it can be chained after construction.
        this.webView = webView;
        return this;
    }

    private void downloadFile(String url, String fileName) {
        new FileDownloader(activity, url, fileName).start();
    }

    private void showPinEditor() {
        new PinEditorDialog(activity).show(appSession.getApiUrl("update-pin"));
    }

    private void showLoadingDialog(String message) {
        loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                .setMessage(message)
                .setCancelable(false)
                .build();
        // Not cancelable, so it stays until hideLoadingBar dismisses it.
        loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Cleared even when nothing was showing, so a second hide does nothing.
        loadingDialog = null;
    }

    protected void onCropResult (Activity activity, CropImageView.CropResult result) {
        // An unsuccessful result, such as a cancelled crop, is dropped silently; a success without
        // a bitmap shows a fixed error message.
        if (result.isSuccessful()) {
            Bitmap bmp = result.getBitmap(activity);
            if (bmp != null) {
                // Any mode other than KTP, including 0, is named "selfie".
                showImagePreview(bmp, photoMode == PHOTO_MODE_KTP ? "ktp" : "selfie");
            } else {
                MessageHelper.show(activity,
                        "Terjadi kesalahan!", false);
            }
        }
    }

    protected void onPermissionResult (Activity activity, Map<?, ?> result) {
        // Results from flows other than the photo flow are ignored.
        if (photoMode != PHOTO_MODE_KTP && photoMode != PHOTO_MODE_SELFIE) {
            return;
        }
        // Boolean.TRUE.equals treats a missing or null entry as denied. On API 29 with the camera
        // granted and storage denied, the app's settings page opens instead of the cropper; on API
        // 30 and up only the camera grant matters.
        if (Boolean.TRUE.equals(result.get(permissions[0]))) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (Boolean.TRUE.equals(result.get(permissions[1]))) {
                    if (cropLauncher == null) {
                        return;
                    }
                    cropLauncher.launch(new CropImageContractOptions(null, cropOptions));
                } else{
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + activity.getPackageName());
                    intent.setData(uri);
                    activity.startActivity(intent);
                }
            } else {
                if (cropLauncher == null) {
                    return;
                }
                cropLauncher.launch(new CropImageContractOptions(null, cropOptions));
            }
        } else {
            // An empty denied message shows no dialog at all, so the denial passes without any
            // feedback.
            String text = consentTexts.getDeniedMessage();
            if (!text.isEmpty()) {
                View dialogView = View.inflate(activity, R.layout.item_rationale, null);
                TextView txtRationale = dialogView.findViewById(R.id.txt_message);
                txtRationale.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
                        : Html.fromHtml(text));
                // Links in the HTML text open terms, privacy or external pages through this
                // listener.
                txtRationale.setOnTouchListener(createLinkTouchListener(txtRationale));
                AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                builder
                        .setCancelable(false)
                        .setTitle(R.string.info)
                        .setView(dialogView)
                        .setNegativeButton(R.string.cancel,
                                (dialog, id) -> { })
                        .setPositiveButton(R.string.settings,
                                (dialog, id) -> {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            Uri uri = Uri.parse("package:" + activity.getPackageName());
                            intent.setData(uri);
                            // Opens settings as a new task that is kept out of history and the
                            // recents list, so it does not stay behind the app.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_NO_HISTORY
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            activity.startActivity(intent);
                        });
                builder.show();
            }
        }
    }

    private void injectFieldValue(String phone, String name, String thumbnailUri) {
        // Needs both a target id and a page; name and thumbnailUri are not used. With id "msisdn"
        // and phone "0812" the page runs getElementById("msisdn"), sets value "0812" and
        // dispatches change.
        if (targetFieldId != null && webView != null) {
            webView.loadUrl("javascript:(function(){var e = document.getElementById(" + jsString(targetFieldId)
                    + "); e.value = " + jsString(phone) + ";e.dispatchEvent(new Event('change'));})()");
        }
    }

    private static String jsString(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    private void openContactPicker() {
        ((BaseActivity) activity).pickContact((phone, name, thumbnailUri) ->
                injectFieldValue(phone, name, thumbnailUri));
    }

    private void openFavoriteContactPicker() {
        FavoritesDialog dialog = new FavoritesDialog(activity);
        // The callback writes the chosen entry's number into targetFieldId's element.
        dialog.setSelectionListener(new ContactPickerCallback(this));
        dialog.show();
    }

    private void showAlertDialog(String title, String message) {
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        // Not cancelable; only the OK button closes it.
        builder.setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    // nothing to do
        });
        builder.show();
    }

    private void showStatusDialog(String topTitle, String alertType, String description) {
        View dialogView = View.inflate(activity, R.layout.item_dialog, null);
        RelativeLayout layoutDialogHeader = dialogView.findViewById(R.id.layout_dialog_header);
        TextView txtTitle = dialogView.findViewById(R.id.txt_title);
        txtTitle.setText(topTitle);
        // The shared dialog layout's progress bar and tooltip are hidden, as this is a static
        // message.
        dialogView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
        ImageView imgStatus = dialogView.findViewById(R.id.img_status);
        int icResource = R.drawable.ic_exclamation;
        // "error", "warning" and "success" each set a header color and icon; any other type,
        // "info" included, gets a gray header and the exclamation icon, and a null type throws
        // NullPointerException.
        switch (alertType) {
            case "error":
                layoutDialogHeader.setBackgroundColor(activity.getResources().getColor(R.color.red));
                icResource = R.drawable.ic_error;
                break;
            case "warning":
                layoutDialogHeader.setBackgroundColor(activity.getResources().getColor(R.color.yellow));
                icResource = R.drawable.ic_information;
                break;
            case "success":
                layoutDialogHeader.setBackgroundColor(activity.getResources().getColor(R.color.green));
                icResource = R.drawable.ic_check;
                break;
            default:
                layoutDialogHeader.setBackgroundColor(activity.getResources().getColor(R.color.gray));

        }
        imgStatus.setImageResource(icResource);
        TextView txtMessage = dialogView.findViewById(R.id.txt_message);
        txtMessage.setText(description);
        dialogView.findViewById(R.id.txt_tootip).setVisibility(View.GONE);

        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    // nothing to do
        });
        builder.show();
    }

    private void showBottomSheetOnUi(String title, String url) {
        // Goes through the public overload with cancelable true.
        showBottomSheetDialog(title, url, true);
    }

    private void buildBottomSheet(String title, String url, boolean isCancelable) {
        View bottomSheetLayout = View.inflate(activity,
                R.layout.item_bottom_sheet, null);
        ImageButton btnClose = bottomSheetLayout.findViewById(R.id.btn_close);
        TextView txtTitle = bottomSheetLayout.findViewById(R.id.txt_title);
        txtTitle.setText(title);
        WebView webView = bottomSheetLayout.findViewById(R.id.web_view);
        // Captured before the sheet's page loads, so it can be restored when the sheet is
        // dismissed.
        WebView pageWebView = this.webView;
        // Links inside the sheet are not followed, so the sheet stays on the page it was given.
        webView.setWebViewClient(new UrlOverrideClient(this));
        appSession.loadInWebView(activity, webView, url, this);
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(activity);
        // The sheet's page has the bridge while it is shown; the page below gets it back after.
        bottomSheetDialog.setOnDismissListener(dialogInterface -> setWebView(pageWebView));
        // When not cancelable, back presses and outside touches do not close the sheet; only the
        // close button acts.
        bottomSheetDialog.setCancelable(isCancelable);
        bottomSheetDialog.setContentView(bottomSheetLayout);
        // On show, the peek height is set to the layout's height so the sheet opens with its whole
        // content showing.
        bottomSheetDialog.setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheetBehaviorLayout = bottomSheetDialog.findViewById(
                    com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheetBehaviorLayout != null) {
                BottomSheetBehavior
                        .from(bottomSheetBehaviorLayout).setPeekHeight(bottomSheetLayout.getHeight());
            }
            btnClose.setOnClickListener(btnCloseView -> {
                // A non-cancelable sheet's close button exits the app instead of returning to the
                // page.
                if (isCancelable) {
                    bottomSheetDialog.dismiss();
                } else {
                    ExitActivity.exitApp(activity);
                }
            });
        });
        bottomSheetDialog.show();
    }

    private void showCalendarDialog() {
        CalendarView calendarView = new CalendarView(activity);
        Dialog dialog = new AlertDialogBuilder(activity)
                .setView(calendarView).create();
        // The date listener is attached once the dialog is showing; the first date change writes
        // the value and closes the dialog.
        dialog.setOnShowListener(dialogInterface ->
                calendarView.setOnDateChangeListener((view, year, month, day) -> {
                    String dateStr = String.valueOf(day);
                    // CalendarView months start at 0, hence the +1; single digits get a leading
                    // zero, so day 5 becomes "05" and month index 8 becomes "09", giving
                    // day-month-year.
                    String monthStr = String.valueOf(month + 1);
                    String yearStr = String.valueOf(year);
                    if (dateStr.length() == 1) {
                        dateStr = "0" + dateStr;
                    }
                    if (monthStr.length() == 1) {
                        monthStr = "0" + monthStr;
                    }
                    String dateFormatted = dateStr + "-" + monthStr + "-" + yearStr;
                    if (webView != null) {
                        // The formatted date is only digits and dashes, so it is placed directly
                        // inside single quotes without jsString.
                        webView.loadUrl("javascript:(function(){var e = document.getElementById(" + jsString(targetFieldId) + "); " +
                                "e.value = '" + dateFormatted + "';" +
                                "e.dispatchEvent(new Event('change'));})()");
                    }
                    dialog.dismiss();
                }));
        dialog.show();
    }

    private void showImageDialog(String base64) {
        SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(activity);
        imageView.setZoomEnabled(true);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        // Base64.decode throws IllegalArgumentException on malformed input.
        byte[] decodedBytes = Base64.decode(base64, Base64.DEFAULT);
        // The load uses the application context, so it is not tied to the activity's lifecycle;
        // the dialog opens at once and BitmapTarget fills the view when decoding finishes.
        Glide.with(activity.getApplicationContext())
                .load(decodedBytes).into(new BitmapTarget(this, imageView));
        new AlertDialogBuilder(activity).setView(imageView).setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    // do nothing
        }).show();
    }

    protected void uploadImage(Bitmap bitmapImage, String nameDoc) {
        // A local dialog separate from the loadingDialog field, so hideLoadingBar cannot close it;
        // it stays until the request ends.
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                .setMessage(activity.getString(R.string.please_wait))
                .setCancelable(false)
                .build();
        loadingDialog.show();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Compressed to JPEG at quality 50, sent as the "image" part named after the document,
        // plus the saved username and token, to the verification/send/<nameDoc> endpoint.
        bitmapImage.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        byte[] imageByte = stream.toByteArray();

        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image", nameDoc + ".jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), imageByte))
                .addFormDataPart("auth_username", appSession.getSavedUsername())
                .addFormDataPart("auth_token", appSession.getSavedToken())
                .build();
        Request request = new Request.Builder()
                .url(appSession.getApiUrl("verification/send/" + nameDoc))
                .post(body)
                .build();

        // Callbacks run on an OkHttp thread, so every dialog, toast and page action is posted to
        // the main thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                activity.runOnUiThread(() -> {
                    loadingDialog.dismiss();
                    MessageHelper.show(activity, Objects.requireNonNull(e.getMessage()), false);
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is read here, off the main thread, as it arrives.
                String body;
                // try-with-resources closes the body after string() has read it whole.
                try (ResponseBody responseBody = response.body()) {
                    body = responseBody != null ? responseBody.string() : null;
                } catch (IOException e) {
                    // A read error goes through the same path as a network failure: dismiss the
                    // dialog and show the error text.
                    onFailure(call, e);
                    return;
                }
                activity.runOnUiThread(() -> {
                    loadingDialog.dismiss();
                    // A null body only dismisses the dialog. The HTTP status is not checked, so
                    // any body is parsed as JSON with "success" and "message".
                    if (body != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            // A missing "success" or "message" key throws JSONException, whose
                            // message is shown instead.
                            boolean success = jsonObject.getBoolean("success");
                            if (success) {
                                ToastHelper.make(activity,
                                    jsonObject.getString("message"),
                                    Toast.LENGTH_SHORT, ToastHelper.INFO)
                                        .show();
                                if (webView != null) {
                                    // A reload lets the page show its updated verification state.
                                    webView.reload();
                                }
                            } else {
                                MessageHelper.show(activity,
                                        jsonObject.getString("message"), false);
                            }
                        } catch (JSONException e) {
                            MessageHelper.show(activity, Objects.requireNonNull(e.getMessage()), false);
                        }
                    }
                });
            }
        });
    }

    protected void showImagePreview(Bitmap bitmapImage, String nameDoc) {
        SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(activity);
        imageView.setZoomEnabled(true);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        // Shows the cropped bitmap before anything is sent; upload, retake or cancel decide what
        // happens next.
        imageView.setImage(ImageSource.bitmap(bitmapImage));
        new AlertDialogBuilder(activity).setView(imageView).setCancelable(false)
                .setPositiveButton(R.string.upload, (dialog, id) -> {
                    uploadImage(bitmapImage, nameDoc);
                })
                .setNegativeButton("Ulangi", (dialog, id) -> {
                    // Retake calls the public photo method again, which sets photoMode anew and
                    // restarts the permission and crop flow.
                    if (nameDoc.equals("ktp")) {
                        takePhotoKTP();
                    } else if (nameDoc.equals("selfie")) {
                        takePhotoSelfie();
                    }
                })
                .setNeutralButton(R.string.cancel,
                        (dialog, id) -> {
                    // do nothing
        }).show();
    }

    private void showKtpPhotoDialog() {
        // With permissions already granted the cropper opens directly; otherwise the rationale
        // dialog comes first, and its allow button starts the permission request whose result
        // reaches onPermissionResult.
        if (appSession.hasPermissions(permissions)) {
            if (cropLauncher == null) {
                return;
            }
            cropLauncher.launch(new CropImageContractOptions(null, cropOptions));
            return;
        }
        // Checked before the dialog is built, so a missing launcher never shows a rationale that
        // could not act.
        if (permissionLauncher == null) {
            return;
        }
        // The rationale is HTML; FROM_HTML_MODE_LEGACY is used on API 24 and up, the one-argument
        // form below that.
        String text = consentTexts.getRationaleMessage();
        View dialogView = View.inflate(activity, R.layout.item_rationale, null);
        TextView txtRationale = dialogView.findViewById(R.id.txt_message);
        txtRationale.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(text));
        txtRationale.setOnTouchListener(createLinkTouchListener(txtRationale));
        new AlertDialogBuilder(activity)
                .setCancelable(false)
                .setTitle(R.string.info)
                .setView(dialogView)
                .setNegativeButton(R.string.cancel,
                        (dialog, id) -> {
                    // do nothing
        })
                .setPositiveButton(R.string.allow,
                        (dialog, id) -> permissionLauncher.launch(permissions)).show();
    }

    private View.OnTouchListener createLinkTouchListener(TextView textView) {
        // Maps the touch position to a character offset through appSession, then looks for a
        // URLSpan at that offset. The text has to be a Spanned, as set from Html.fromHtml.
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                CharSequence text = textView.getText();
                int offset = appSession.getOffsetForPosition(textView, event.getX(), event.getY());
                URLSpan[] urlSpans = ((Spanned) text).getSpans(offset, offset, URLSpan.class);
                if (urlSpans.length > 0) {
                    Dialog dialog;
                    // The link "tos" opens the terms dialog and "privacy-policy" the privacy
                    // dialog; their accept and decline callbacks are empty, so they are for
                    // reading only.
                    if (urlSpans[0].getURL().equals("tos")) {
                        dialog = new TermsDialog(activity, true)
                                .setListener(new TermsDialog.TermsDialogListener() {
                                    @Override
                                    public void onAccept() {

                                    }

                                    @Override
                                    public void onDecline() {

                                    }
                                });
                    } else if (urlSpans[0].getURL().equals("privacy-policy")) {
                        dialog = new PrivacyPolicyDialog(activity, true)
                                .setListener(new PrivacyPolicyDialog.PolicyDialogListener() {
                                    @Override
                                    public void onAccept() {
                                    }
                                    @Override
                                    public void onDecline() {
                                    }
                                });
                    } else {
                        // Any other link target opens as a URL.
                        appSession.openUrl(urlSpans[0].getURL());
                        return false;
                    }
                    dialog.show();
                    return false;
                }
                // Touches on a link return false, so the event goes on to the view; touches
                // elsewhere return true and are consumed.
                return true;
            }
        };
    }

    public static File createJpegFile(String folderPath, String imgFileName) {
        String ds = File.separator;
        // Only builds the File, it does not create it. For folder "/x" and name "ktp" the path is
        // "/x/ktp.jpg"; an existing file is deleted and the same path returned.
        File file = new File(folderPath + ds + imgFileName + ".jpg");
        if (file.exists() && !file.delete()) {
            // If the old file cannot be deleted, the current time in milliseconds is appended, as
            // in "/x/ktp-<millis>.jpg".
            file = new File(folderPath + ds + imgFileName + "-" + (new Date()).getTime() + ".jpg");
        }
        return file;
    }
}
