/*
 * Exercises WebAppBridge the way a page would, calling its JavaScript methods directly on the
 * bridge that HomeActivity attaches to its WebView under the name "Android". openHome saves a user
 * and a token from the rule's server, starts StartupActivity, follows it into HomeActivity and
 * takes that bridge; each test then checks the effect of a call group: started intents, shown
 * dialogs, toasts, javascript: URLs loaded into the WebView, download requests or permission
 * requests. Small helpers idle the main looper before reading results, since most effects are
 * posted, and build test images. Camera tests share cropAndUpload, which answers the cropper with
 * a bitmap and presses the preview's upload button.
 */
package app.net;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageView;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.w38s.BlogSinglePostActivity;
import com.w38s.DepositDetailsActivity;
import com.w38s.ExitActivity;
import com.w38s.HomeActivity;
import com.w38s.LoginActivity;
import com.w38s.ProductDetailsActivity;
import com.w38s.R;
import com.w38s.ShareActivity;
import com.w38s.StartupActivity;
import com.w38s.TestServer;
import com.w38s.TransactionDetailsActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import app.core.AppSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The site's pages call WebAppBridge; no JavaScript runs here, so each test calls the
 * bridge's JavaScript methods on the bridge HomeActivity attached to its WebView, as a page would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebAppBridgeTest {
    /**
     * The rule's server answers the app's requests and issues tokens per user through tokenFor.
     */
    @Rule
    public TestServer stub = new TestServer();

    private Application app;
    private AppSession session;
    private HomeActivity home;
    private WebView webView;
    private WebAppBridge bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The session store StartupActivity reads, so saving a username and token here makes it go
        // on to HomeActivity.
        session = AppSession.getInstance(app);
    }

    /** Signs in, starts the app as a user does (StartupActivity, then HomeActivity) and takes the page's bridge. */
    private void openHome(String user) {
        session.saveUsername(user);
        session.saveToken(stub.server.tokenFor(user));
        // Building HomeActivity from the intent StartupActivity started keeps whatever extras it
        // set.
        Intent next = TestServer.nextStarted(Robolectric.buildActivity(StartupActivity.class).setup().get());
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        webView = home.findViewById(R.id.home_web_view_core);
        bridge = attachedBridge(webView);
        // Drops intents started while starting up, so next() only sees those the test's own calls
        // start.
        shadowOf(app).clearNextStartedActivities();
    }

    private static WebAppBridge attachedBridge(WebView view) {
        WebAppBridge attached = (WebAppBridge) shadowOf(view).getJavascriptInterface("Android");
        assertNotNull("bridge attached", attached);
        // The bridge's webView field must be the view it is attached to; the bottom sheet test
        // relies on it moving and coming back.
        assertSame(view, attached.webView);
        return attached;
    }

    private static void ui() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private Intent next(Class<?> expected) {
        // Starts are often posted, so the looper is idled before the started intent is read.
        ui();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        // Pass null for intents without a component, such as ACTION_VIEW or a chooser, whose
        // getComponent() would be null.
        if (expected != null) {
            assertEquals(expected.getName(), intent.getComponent().getClassName());
        }
        return intent;
    }

    private static Dialog latest() {
        ui();
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        ui();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // HttpURLConnection.getInputStream throws for error statuses, so from 400 up the error
        // stream is read and its body is still returned.
        try (InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, in child order and including the root, returning the first view of that
        // type or null when there is none.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Bitmap picture() {
        // A 40 by 30 solid bitmap; only needs to encode and decode, not to look like anything.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return bitmap;
    }

    private static String base64Png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture().compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP gives one line without newlines, the form a page passes as a string.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    // ---------------------------------------------------------------- the calls, a test for each group

    @Test
    public void infoAndLocalData() {
        openHome("demo");
        assertEquals("id.co.example.android", bridge.getAppPackageName());
        assertEquals(241224, bridge.getAppVersionCode());
        assertEquals("24.12.24", bridge.getAppVersionName());
        assertFalse(bridge.isDarkMode());
        // Masking with 0xffffff drops the alpha byte, so the format gives a six-digit lowercase
        // #rrggbb string.
        assertEquals(String.format("#%06x", home.getColor(R.color.dark_primary) & 0xffffff), bridge.getPrimaryColor());
        assertEquals(String.format("#%06x", home.getColor(R.color.dark_background) & 0xffffff), bridge.getBackgroundColor());

        assertEquals("[]", bridge.getFavorites());
        try (ContactDbHelper db = new ContactDbHelper(home)) {
            // Two favourites inserted straight into the table; the bridge returns their voucher
            // ids with the last inserted first, 201 then 101.
            db.getWritableDatabase().execSQL("insert into favorites (product_id, voucher_id) values ('pulsa', 101), ('pln', 201)");
        }
        assertEquals("[201,101]", bridge.getFavorites());

        bridge.setLatLong("-6.2", "106.8");
        assertEquals("-6.2", bridge.getLatitude());
        assertEquals("106.8", bridge.getLongitude());
        // The stored latitude also goes out with the session's request parameters.
        assertEquals("-6.2", session.createParams().get("latitude"));
    }

    @Test
    public void navigation() throws Exception {
        openHome("demo");
        String base = stub.server.baseUrl();
        bridge.loginPage();
        next(LoginActivity.class);
        bridge.openURL("promo");
        Intent view = next(null);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A relative path given to openURL is opened in a browser intent resolved against the
        // server's base URL.
        assertEquals(base + "promo", view.getDataString());

        // orderPage starts another HomeActivity carrying the four values as extras; building it
        // shows its WebView loads the order URL with them as query parameters, and the served page
        // echoes the customer id.
        bridge.orderPage("pulsa", 7, "081234567890", "CUST9");
        Intent order = next(HomeActivity.class);
        assertEquals("pulsa", order.getStringExtra("product_id"));
        assertEquals(7, order.getIntExtra("provider_id", 0));
        assertEquals("081234567890", order.getStringExtra("phone"));
        assertEquals("CUST9", order.getStringExtra("customer_id"));
        WebView orderView = Robolectric.buildActivity(HomeActivity.class, order).setup().get()
                .findViewById(R.id.home_web_view_core);
        attachedBridge(orderView);
        String orderUrl = shadowOf(orderView).getLastLoadedUrl();
        assertTrue(orderUrl, orderUrl.startsWith(base + "order?product_id=pulsa&provider_id=7&phone=081234567890&customer_id=CUST9"));
        assertTrue(fetch(orderUrl).contains("value=\"CUST9\""));

        bridge.productDetailsPage(101);
        assertEquals(101, next(ProductDetailsActivity.class).getIntExtra("id", 0));
        bridge.transactionDetailsPage(1001);
        assertEquals(1001, next(TransactionDetailsActivity.class).getIntExtra("id", 0));
        bridge.depositDetailsPage(1);
        // The deposit and blog screens hold their WebView somewhere inside the content view, so it
        // is found by type; each gets its own attached bridge and loads the page for the given id.
        WebView deposit = find(Robolectric.buildActivity(DepositDetailsActivity.class,
                next(DepositDetailsActivity.class)).setup().get().findViewById(android.R.id.content), WebView.class);
        attachedBridge(deposit);
        assertTrue(fetch(shadowOf(deposit).getLastLoadedUrl()).contains("Deposit #1"));
        bridge.blogSinglePostPage(1);
        WebView blog = find(Robolectric.buildActivity(BlogSinglePostActivity.class,
                next(BlogSinglePostActivity.class)).setup().get().findViewById(android.R.id.content), WebView.class);
        attachedBridge(blog);
        assertTrue(fetch(shadowOf(blog).getLastLoadedUrl()).contains("Cara membeli token listrik"));

        bridge.exitApp();
        next(ExitActivity.class);
        // finish() ends the current screen; logout() then clears the session, leaving the saved
        // token as "", and starts login with FLAG_ACTIVITY_CLEAR_TASK.
        bridge.finish();
        assertTrue(home.isFinishing());
        bridge.logout();
        Intent login = next(LoginActivity.class);
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(session.isSignedIn());
        assertEquals("", session.getSavedToken());
    }

    @Test
    public void fieldsGetPickedValues() {
        openHome("demo");
        TestServer.phonebook("0812-3456-7890", "Budi");
        bridge.pickContact("nomor");
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        ui();
        // The picked phonebook number, stripped of dashes, is written into field "nomor" through a
        // javascript: URL.
        String js = shadowOf(webView).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:") && js.contains("getElementById(\"nomor\")")
                && js.contains("e.value = \"081234567890\""));

        bridge.pickFavoriteContact("tujuan");
        Dialog favorites = latest();
        RecyclerView list = favorites.findViewById(R.id.contacts_list);
        // A one-element array lets the lambda hand back the bound number view.
        TextView[] number = new TextView[1];
        // Each poll lays the list out again until the first row is bound and its number text is
        // filled from the server.
        TestServer.await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            View row = list.getChildAt(0);
            number[0] = row != null ? row.findViewById(R.id.contact_number_settings) : null;
            return number[0] != null && number[0].getText().length() > 0;
        });
        list.getChildAt(0).performClick();
        ui();
        js = shadowOf(webView).getLastLoadedUrl();
        assertTrue(js, js.contains("getElementById(\"tujuan\")") && js.contains("\"" + number[0].getText() + "\""));
        assertFalse(favorites.isShowing());

        bridge.showCalendar("tanggal");
        Dialog calendar = latest();
        CalendarView calendarView = find(calendar.getWindow().getDecorView(), CalendarView.class);
        // The picker's listener sits in a private field of the CalendarView's delegate; calling it
        // stands for the user choosing a day.
        CalendarView.OnDateChangeListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(calendarView, "mDelegate"), "mOnDateChangeListener");
        // Months are zero-based, so month 0 is January and the field gets '05-01-2026', day first.
        listener.onSelectedDayChange(calendarView, 2026, 0, 5);
        js = shadowOf(webView).getLastLoadedUrl();
        assertTrue(js, js.contains("getElementById(\"tanggal\")") && js.contains("e.value = '05-01-2026'"));
        assertFalse(calendar.isShowing());
    }

    @Test
    public void dialogs() {
        openHome("demo");
        // With two arguments the alert is a plain AlertDialog using the message view, and it
        // cannot be cancelled.
        bridge.showAlert("Judul", "Isi pesan");
        Dialog alert = latest();
        assertEquals("Isi pesan", text(alert, android.R.id.message));
        assertFalse(shadowOf(alert).isCancelable());

        // With a status type the alert uses the custom layout with its own title and message
        // views.
        bridge.showAlert("Status", "Berhasil", "success");
        Dialog status = latest();
        assertEquals("Status", text(status, R.id.txt_title));
        assertEquals("Berhasil", text(status, R.id.txt_message));

        // The sheet's WebView gets the same bridge object and loads the path under the base URL;
        // closing the sheet hands the bridge back to the page's WebView.
        bridge.showBottomSheetDialog("Info", "promo");
        BottomSheetDialog cancelable = (BottomSheetDialog) latest();
        WebView sheetView = cancelable.findViewById(R.id.web_view);
        assertSame(bridge, attachedBridge(sheetView));
        assertTrue(shadowOf(sheetView).getLastLoadedUrl().startsWith(stub.server.baseUrl() + "promo"));
        assertEquals("Info", text(cancelable, R.id.txt_title));
        cancelable.findViewById(R.id.btn_close).performClick();
        ui();
        assertFalse(cancelable.isShowing());
        assertSame(webView, bridge.webView); // the page below gets the bridge back
        // With false the sheet cannot be cancelled, and its close button leads to ExitActivity.
        bridge.showBottomSheetDialog("Pengumuman", "promo", false);
        BottomSheetDialog sheet = (BottomSheetDialog) latest();
        assertFalse(shadowOf(sheet).isCancelable());
        sheet.findViewById(R.id.btn_close).performClick();
        next(ExitActivity.class);

        bridge.showImageBase64Dialog(base64Png());
        Dialog image = latest();
        SubsamplingScaleImageView imageView = find(image.getWindow().getDecorView(), SubsamplingScaleImageView.class);
        // The image viewer decodes the picture asynchronously, so the test waits for hasImage.
        TestServer.await(imageView::hasImage);
        assertFalse(shadowOf(image).isCancelable());

        bridge.showLoadingBar("Memuat...");
        ui();
        assertTrue(bridge.loadingDialog.isShowing());
        bridge.hideLoadingBar();
        ui();
        // hideLoadingBar dismisses the dialog and also sets the field to null.
        assertNull(bridge.loadingDialog);

        bridge.showToast("info", "Halo");
        assertEquals("Halo", ShadowToast.getTextOfLatestToast());

        bridge.editPin();
        Dialog pin = latest();
        ((TextView) pin.findViewById(R.id.edt_password_web)).setText("rahasia123");
        ((TextView) pin.findViewById(R.id.edt_new_pin_web)).setText("246810");
        ((TextView) pin.findViewById(R.id.edt_confirm_pin_web)).setText("246810");
        // The PIN change is sent to the server; the success toast arrives after the request
        // finishes and the dialog is closed.
        click(pin, AlertDialog.BUTTON_POSITIVE);
        TestServer.await(() -> ShadowToast.showedToast("PIN transaksi berhasil diubah."));
        assertFalse(pin.isShowing());
    }

    @Test
    public void files() {
        openHome("demo");
        String link = stub.server.baseUrl() + "img/struk.png";
        bridge.download(link, "struk.png");
        ui();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // One request is queued; its id may be 1 or 0 in the shadow manager, so both are tried.
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(1);
        if (request == null) {
            request = shadowOf(manager).getRequest(0);
        }
        String uri = shadowOf(request).getUri().toString();
        // Login name and token are appended to the link as query parameters, so the download is
        // authenticated.
        assertTrue(uri, uri.startsWith(link + "?auth_username=demo&auth_token="));
        assertEquals("struk.png", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("Download/struk.png"));
        assertEquals(home.getString(R.string.downloading_web, "struk.png"), ShadowToast.getTextOfLatestToast());

        String png = base64Png();
        bridge.shareBase64Image(png);
        // The image passes to ShareActivity as a base64 extra; that activity wraps an image/png
        // ACTION_SEND in a chooser, shares a content URI from the app's file provider, and
        // finishes.
        Intent share = next(ShareActivity.class);
        assertEquals(png, share.getStringExtra("base64img"));
        ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        Intent chooser = next(null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.w38s.provider", image.getAuthority());
        assertTrue(shareActivity.isFinishing());
    }

    /** The cropper answers with a photo, the preview shows, and its upload button is pressed. */
    private void cropAndUpload() throws Exception {
        ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        // The camera flow must have opened the cropper for a result before this is called.
        assertEquals("com.canhub.cropper.CropImageActivity", crop.intent.getComponent().getClassName());
        File photo = new File(home.getCacheDir(), "foto.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The crop result points at the JPEG just written to the cache directory.
        CropImage.ActivityResult result = new CropImage.ActivityResult(null, Uri.fromFile(photo), null, new float[0], null, 0, null, 1);
        // ImageDecoder cannot read the file here (Java 17 without --add-opens java.base/java.io),
        // so the result carries the cropped bitmap itself, which getBitmap(context) returns first.
        ReflectionHelpers.setField(CropImageView.CropResult.class, result, "bitmap", picture());
        shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result));
        Dialog preview = latest();
        assertNotNull(find(preview.getWindow().getDecorView(), SubsamplingScaleImageView.class));
        // Pressing the preview's positive button starts the upload.
        click(preview, AlertDialog.BUTTON_POSITIVE);
    }

    private ShadowActivity.PermissionsRequest allowAfterRationale(String expectedText) {
        Dialog rationale = latest();
        // The rationale dialog comes first; only its positive button leads to the system
        // permission request.
        assertTrue(text(rationale, R.id.txt_message).contains(expectedText));
        click(rationale, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        return request;
    }

    @Test
    public void ktpPhotoIsUploaded() throws Exception {
        openHome("demo");
        bridge.takePhotoKTP();
        ShadowActivity.PermissionsRequest request = allowAfterRationale("Izin kamera diperlukan");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Camera granted and the second requested permission denied is still enough for the
        // cropper to open.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The answer's body comes 4 s after its headers; the screen keeps running meanwhile.
        stub.server.setOption("body_delay_ms", 4000);
        long[] last = {System.currentTimeMillis()};
        cropAndUpload();
        // Each poll idles the main looper and fails if more than two seconds passed since the last
        // one, so an upload that blocks the main thread through the four-second body delay is
        // caught; success ends with the toast and one page reload.
        TestServer.await(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue("main thread blocked", System.currentTimeMillis() - last[0] < 2000);
            last[0] = System.currentTimeMillis();
            return ShadowToast.showedToast("Foto KTP berhasil dikirim, menunggu verifikasi.");
        });
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    // ---------------------------------------------------------------- branches

    @Test
    public void toastTypes() {
        openHome("demo");
        // Each type maps to a ToastHelper style, an unknown type to NORMAL; the bridge's toast
        // must match a toast made with that style, and the five colours must all differ.
        String[] types = {"success", "warning", "error", "info", "lain"};
        int[] styles = {ToastHelper.SUCCESS, ToastHelper.WARNING, ToastHelper.ERROR, ToastHelper.INFO, ToastHelper.NORMAL};
        Set<Integer> colours = new HashSet<>();
        for (int i = 0; i < types.length; i++) {
            bridge.showToast(types[i], "Pesan " + i);
            Toast toast = ShadowToast.getLatestToast();
            assertEquals("Pesan " + i, ShadowToast.getTextOfLatestToast());
            int colour = colour(toast);
            assertEquals(types[i], colour(ToastHelper.make(home, "", Toast.LENGTH_SHORT, styles[i])), colour);
            colours.add(colour);
        }
        assertEquals(5, colours.size());
    }

    private static int colour(Toast toast) {
        // Toasts here carry a GradientDrawable background; its colour list's default colour is the
        // one compared.
        return ((GradientDrawable) toast.getView().getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void statusAlertTypes() {
        openHome("demo");
        // Each status type has its header colour and icon, an unknown type falling back to gray
        // and the exclamation icon; the progress bar and tooltip stay hidden and the dialog cannot
        // be cancelled.
        String[] types = {"error", "warning", "success", "lain"};
        int[] colours = {R.color.red, R.color.yellow, R.color.green, R.color.gray};
        int[] icons = {R.drawable.ic_error, R.drawable.ic_information, R.drawable.ic_check, R.drawable.ic_exclamation};
        for (int i = 0; i < types.length; i++) {
            bridge.showAlert("Judul", "Pesan", types[i]);
            Dialog dialog = latest();
            View header = dialog.findViewById(R.id.layout_dialog_header);
            assertEquals(types[i], home.getColor(colours[i]), ((ColorDrawable) header.getBackground()).getColor());
            ImageView icon = dialog.findViewById(R.id.img_status);
            assertEquals(types[i], icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(View.GONE, dialog.findViewById(R.id.progress_bar).getVisibility());
            assertEquals(View.GONE, dialog.findViewById(R.id.txt_tootip).getVisibility());
            assertFalse(shadowOf(dialog).isCancelable());
        }
    }

    @Test
    public void cameraPermissionDeniedOrAlreadyGranted() {
        openHome("demo");
        bridge.takePhotoSelfie();
        ShadowActivity.PermissionsRequest request = allowAfterRationale("Izin kamera diperlukan");
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // With camera denied a dialog explains it; its positive button opens this app's details
        // screen in system settings, started for a result.
        Dialog denied = latest();
        assertTrue(text(denied, R.id.txt_message).contains("Izin kamera ditolak."));
        click(denied, AlertDialog.BUTTON_POSITIVE);
        Intent settings = next(null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + home.getPackageName(), settings.getDataString());
        assertSame(settings, shadowOf(home).getNextStartedActivityForResult().intent);

        // Granted before: no rationale, the cropper opens at once.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The latest dialog is kept so the next call can be shown to add no new dialog.
        Dialog before = latest();
        bridge.takePhotoSelfie();
        assertSame(before, latest());
        assertEquals("com.canhub.cropper.CropImageActivity",
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void uploadRefusedByServer() throws Exception {
        // The server refuses an upload for this user; its message is shown in a dialog and the
        // page is not reloaded.
        openHome("siti"); // her selfie is already verified
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        bridge.takePhotoSelfie();
        cropAndUpload();
        TestServer.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog != null ? dialog.findViewById(android.R.id.message) : null;
            return message != null && "Dokumen ini sudah terverifikasi.".equals(message.getText().toString());
        });
        assertEquals(0, shadowOf(webView).getReloadInvocations());
    }
}
