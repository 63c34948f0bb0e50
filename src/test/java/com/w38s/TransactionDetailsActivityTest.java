/*
 * Drives the transaction screen through Robolectric against the stub server, one job per test:
 * loading, polling, payment checks, cancelling, reviews, help, selling price, printing, sharing,
 * downloads and the action buttons. `open` runs the startup once per test instance (JUnit makes a
 * new instance for each test), then builds the screen and keeps its controller in shared fields
 * that the other helpers act on. `config` clears the started flag so the next `open` starts again
 * and loads the changed config. The action helpers let 20 ms of looper time pass after they act,
 * so that posted updates have run before the next assertion.
 */
package com.w38s;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.core.AppSession;
import app.net.BluetoothPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the transaction screen, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransactionDetailsActivityTest {
    /**
     * The rule gives each test a fresh server on loopback and the `server_url` preference that
     * points at it.
     */
    @Rule
    public TestServer stub = new TestServer();

    /**
     * A consumer that may throw, so that lambdas can call JSONObject methods, which declare
     * JSONException.
     */
    private interface Edit {
        void apply(JSONObject data) throws Exception;
    }

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so that tests can pause and resume the same instance that `screen`
     * points at.
     */
    private ActivityController<TransactionDetailsActivity> controller;
    private TransactionDetailsActivity screen;
    /**
     * False at the start of each test because the instance is new; `config` sets it back to false.
     */
    private boolean started;

    /** Starts the app signed in as demo (config, account) once, then opens the screen. */
    private TransactionDetailsActivity open(Intent intent) {
        if (!started) {
            // Frames run only as test time passes: the waiting screen's arrow animation restarts itself forever.
            ShadowChoreographer.setPaused(true);
            // FileProvider keeps the roots of the first test's storage folders.
            ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
            // The credentials must be stored before the startup runs, or the account it loads
            // would not be demo's.
            stub.signIn("demo");
            Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
            // The started intent is not opened; reaching it only shows that the startup has
            // finished its loading.
            await(() -> shadowOf(startup).getNextStartedActivity() != null);
            started = true;
        }
        // `screen` is replaced on every open, so later helpers always act on the newest screen.
        screen = (controller = Robolectric.buildActivity(TransactionDetailsActivity.class, intent)).setup().get();
        // Either the transaction loaded or the screen gave up and is finishing (unknown id or
        // unusable data), so both ends stop the wait; the extra 20 ms lets posted work run.
        await(() -> screen.transaction != null || screen.isFinishing());
        TestServer.pass(20);
        return screen;
    }

    private TransactionDetailsActivity open(int id) {
        return open(new Intent(app, TransactionDetailsActivity.class).putExtra("id", id));
    }

    /** Opens with the `data` extra: the batch the session loads for the id, changed by edit. */
    private TransactionDetailsActivity openData(int id, Edit edit) throws Exception {
        // `api` reads the stored credentials, so signing in here matters even when the startup has
        // not run yet.
        stub.signIn("demo");
        String trx = String.valueOf(id);
        // Each `requests[...]` field asks for one part of the batch; the answer has one key per
        // part, e.g. `transaction_details` with its `results`, as `trx` reads it.
        JSONObject data = stub.api("get", "requests[account]", "1", "requests[transaction_details][id]", trx,
                "requests[testimonial][transaction_id]", trx, "requests[payments]", "1", "requests[payment_group]", "1",
                "requests[print_logo]", "1");
        // The edit changes the batch in place before it is serialized; an empty lambda sends it
        // unchanged.
        edit.apply(data);
        return open(new Intent(app, TransactionDetailsActivity.class).putExtra("data", data.toString()));
    }

    private static JSONObject trx(JSONObject data) throws Exception {
        // Throws JSONException if either key is missing, which fails the test.
        return data.getJSONObject("transaction_details").getJSONObject("results");
    }

    /** Changes the server's app config; the next screen opens after a new start that loads it. */
    private void config(String key, Object value) {
        stub.server.setConfig(key, value);
        // Without this the next `open` would reuse the session that loaded the old config.
        started = false;
    }

    private String base() {
        return stub.server.baseUrl();
    }

    private String shown() {
        // Each text view adds its text and a newline, so a label view followed by its value view
        // reads as "Harga\nRp 21.500\n".
        TestServer.pass(20);
        return TestServer.texts(screen.findViewById(android.R.id.content));
    }

    private static String text(Dialog dialog, int id) {
        // Throws ClassCastException or NullPointerException if the id is not a text view in this
        // dialog.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * setText runs the field's text watchers as typing would, which the currency test depends on.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /**
     * Items are matched by their shown title, not by id; returns null when no item has that title.
     */
    private MenuItem item(int title) {
        Menu menu = screen.menu;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) return menu.getItem(i);
        }
        return null;
    }

    private void menu(int title) {
        // The title is the assertion message, so a failure names the item that is missing.
        assertNotNull(screen.getString(title), item(title));
        ((MenuBuilder) screen.menu).performItemAction(item(title), 0);
        TestServer.pass(20);
    }

    /** Lets test time pass until the condition holds (answers wait behind the next frame). */
    private static void await(BooleanSupplier condition) {
        // A 10 second wall-clock limit. Each round moves the looper clock 20 ms and sleeps 10 ms
        // of real time, so that server threads can answer; unlike `TestServer.await`, which only
        // idles, this advances test time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            TestServer.pass(20);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Adds 20 ms after the dialog shows so that its posted setup has run before the test reads it.
     */
    private static <T extends Dialog> T dialog(Class<T> type) {
        await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        TestServer.pass(20);
        return type.cast(ShadowDialog.getLatestDialog());
    }

    private static void click(int button) {
        // Acts on the latest AlertDialog, e.g. BUTTON_POSITIVE or BUTTON_NEGATIVE, waiting for it
        // to show first.
        dialog(AlertDialog.class).getButton(button).performClick();
        TestServer.pass(20);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        TestServer.pass(20);
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        TestServer.pass(20);
    }

    private Intent next() {
        // getNextStartedActivity removes the intent it returns, so each call yields a newer one;
        // the array carries the value out of the lambda.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void toast(String text) {
        // showedToast looks through every toast shown so far, not only the latest one.
        await(() -> ShadowToast.showedToast(text));
    }

    @Test
    public void loadsByIdOrDataAndClosesOnUnknownProductOrFailedLoad() throws Exception {
        // Loading by id fetches the transaction from the server; loading by `data` must show the
        // same price from the supplied batch.
        open(1001);
        String texts = shown();
        assertTrue(texts, texts.contains("Produk\nPLN 20.000\n") && texts.contains("Harga\nRp 21.500\n"));
        assertTrue(texts, texts.contains("Ada kendala? Hubungi kami."));
        openData(1001, d -> { });
        assertTrue(shown().contains("Harga\nRp 21.500\n"));
        // Both menu items must exist once the batch has loaded.
        assertNotNull(item(R.string.print_trx));
        assertNotNull(item(R.string.share_trx));
        // A product id that the loaded config does not know makes the screen finish with the
        // general error toast.
        openData(1001, d -> trx(d).getJSONObject("product").put("id", "tidak_ada"));
        assertTrue(screen.isFinishing());
        toast(screen.getString(R.string.error_occurred_trx));
        // An id the server does not have ends with the invalid-transaction toast.
        open(9999);
        assertTrue(screen.isFinishing());
        toast(screen.getString(R.string.trx_invalid_trx));
    }

    @Test
    public void pollsWhileInProcessReopensWhenDoneStopsOnPauseAndAfterThreeMinutes() throws Exception {
        // Keeps the new purchase in process until `finishProcessing`, so polling has something to
        // wait for.
        stub.server.setOption("process_seconds", 600);
        stub.signIn("demo");
        int id = stub.api("purchase", "voucher_id", "101", "phone", "081234567890").getJSONObject("results").getInt("id");
        open(id);
        // The timer runs only while the screen is resumed; pausing drops it and resuming starts it
        // again.
        assertNotNull(screen.timer);
        controller.pause();
        assertNull(screen.timer);
        controller.resume();
        assertNotNull(screen.timer);
        // 180000 ms is three minutes of looper time, after which polling stops for good; even a
        // pause and resume does not restart it.
        TestServer.pass(180000);
        assertNull(screen.timer);
        controller.pause().resume();
        assertNull(screen.timer);
        // A new screen polls again; when the server finishes, the poll starts a fresh screen with
        // only the id and finishes this one.
        open(id);
        stub.server.finishProcessing(id);
        Intent reopened = next();
        assertEquals(id, reopened.getIntExtra("id", 0));
        assertFalse(reopened.hasExtra("data"));
        assertTrue(screen.isFinishing());
        open(reopened);
        assertTrue(shown().contains("Status\nSukses\n"));
    }

    @Test
    public void waitingPaymentCopiesThenCaptchaRefusalCountsThirtySecondsAlsoAfterReopening() {
        open(1003);
        assertEquals("Bank Permata", ((TextView) screen.findViewById(R.id.payment_bank_name_trx)).getText().toString());
        assertTrue(shown(), shown().contains("Rp 10.771\nBayar sebelum "));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The amount is shown as "Rp 10.771" but copied as the bare digits "10771".
        tap(R.id.account_trx);
        assertEquals("4112345678", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tap(R.id.payment_amount_trx);
        assertEquals("10771", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        View check = screen.findViewById(R.id.confirm_button_trx);
        check.performClick();
        // A two-character code is refused with the invalid-captcha toast.
        type(dialog(AlertDialog.class), R.id.code_trx, "ab");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.invalid_captcha_trx), ShadowToast.getTextOfLatestToast());
        check.performClick();
        // A wrong five-character code fails the check, and the button stays disabled.
        type(dialog(AlertDialog.class), R.id.code_trx, "zzzzz");
        click(DialogInterface.BUTTON_POSITIVE);
        toast(screen.getString(R.string.confirm_payment_failed_trx));
        assertFalse(check.isEnabled());
        // The new screen still has a disabled button, so the 30 second wait outlasts the screen;
        // after 30000 ms the button is enabled with its first label.
        open(1003);
        check = screen.findViewById(R.id.confirm_button_trx);
        assertFalse(check.isEnabled());
        TestServer.pass(30000);
        assertTrue(check.isEnabled());
        assertEquals(screen.getString(R.string.payment_check_trx), ((TextView) check).getText().toString());
    }

    @Test
    public void paymentMethodBranchDirectBankPaysListedBanksOnlyAndCheckableOnly() throws Exception {
        // With the transfer received, the check reloads the screen with no captcha dialog, and the
        // reload shows it as in process.
        stub.server.receiveTransfer(1002);
        open(1002);
        tap(R.id.confirm_button_trx);
        Intent reload = next();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        open(reload);
        assertTrue(shown().contains("Status\nDiproses\n"));
        // With the payment method set to this bank, the account still shows but the confirm
        // section is hidden; with this QR method the screen finishes and opens the web receipt
        // instead.
        openData(1003, d -> trx(d).getJSONObject("payment").put("method", "bank_cimb"));
        assertTrue(shown().contains("4112345678"));
        assertEquals(View.GONE, screen.findViewById(R.id.confirm_layout_trx).getVisibility());
        openData(1003, d -> trx(d).getJSONObject("payment").put("method", "qris"));
        assertTrue(screen.isFinishing());
        assertEquals(base() + "akun/riwayat-transaksi/view/1003", next().getDataString());
    }

    @Test
    public void cancelsAfterConfirmationAndTheReloadShowsIt() {
        open(1002);
        // Cancelling asks for confirmation first; after yes, the screen starts its own reload and
        // the toast names the id.
        menu(R.string.cancel_transaction_trx);
        assertEquals(screen.getString(R.string.cancel_transaction_confirm_trx),
                text(dialog(AlertDialog.class), android.R.id.message));
        click(DialogInterface.BUTTON_POSITIVE);
        Intent reload = next();
        toast("Transaksi #1002 dibatalkan.");
        open(reload);
        assertTrue(shown().contains("Status\nDibatalkan\n"));
    }

    @Test
    public void testimonialAddViewAndEdit() {
        open(1001);
        tap(R.id.testimonial_trx);
        Dialog input = dialog(AlertDialog.class);
        // One character is too short. The error sits on the TextInputLayout, two parents up from
        // the edit text, and the dialog stays open.
        type(input, R.id.message_trx, "A");
        click(input, R.id.send_trx);
        assertEquals(screen.getString(R.string.error_too_short_trx),
                ((TextInputLayout) input.findViewById(R.id.message_trx).getParent().getParent()).getError());
        type(input, R.id.message_trx, "Cepat masuk");
        click(input, R.id.send_trx);
        // A sent review starts a reload, and in the reloaded screen the review opens read-only
        // with an edit button that prefills the text.
        open(next());
        tap(R.id.testimonial_trx);
        Dialog view = dialog(AlertDialog.class);
        assertEquals("Cepat masuk", text(view, R.id.message_trx));
        click(view, R.id.edit_button_trx);
        Dialog edit = dialog(AlertDialog.class);
        assertEquals("Cepat masuk", text(edit, R.id.message_trx));
        type(edit, R.id.message_trx, "Cepat sekali");
        click(edit, R.id.send_trx);
        toast("Ulasan diperbarui.");
        open(next());
        tap(R.id.testimonial_trx);
        assertEquals("Cepat sekali", text(dialog(AlertDialog.class), R.id.message_trx));
    }

    @Test
    public void twoDayEditWindow() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Ages in seconds against the 172800 s (two-day) limit: 259200 is three days, 172900 is
        // 100 s over and 172700 is 100 s under, so only the last shows the edit button.
        for (long age : new long[]{259200, 172900, 172700}) {
            openData(1005, d -> d.getJSONObject("testimonial").getJSONObject("results").put("timestamp", now - age));
            tap(R.id.testimonial_trx);
            assertEquals(age < 172800, dialog(AlertDialog.class).findViewById(R.id.edit_button_trx).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void helpTransferComplaintWithLimitIssueContactAndConfiguredButtons() throws Exception {
        open(1001);
        // The help button opens a dialog of choices; the first choice opens the transfer form, and
        // sending it closes the form with the server's toast.
        tap(R.id.help_2_trx);
        click(dialog(AlertDialog.class), R.id.help_1_trx);
        BottomSheetDialog form = dialog(BottomSheetDialog.class);
        type(form, R.id.bank_input_trx, "BANK BCA");
        type(form, R.id.account_name_trx, "Demo");
        type(form, R.id.account_number_trx, "123");
        type(form, R.id.amount_trx, "10771");
        type(form, R.id.date_trx, "16-12-2026");
        click(form, R.id.btn_send_trx);
        toast("Pesan Anda telah terkirim, kami akan segera menanggapinya.");
        assertFalse(form.isShowing());
        // The second choice, right after a sent message, hits the complaint wait and gets only the
        // wait toast.
        tap(R.id.help_2_trx);
        click(dialog(AlertDialog.class), R.id.help_2_trx);
        assertEquals(screen.getString(R.string.send_complaint_wait_trx), ShadowToast.getTextOfLatestToast());
        // Clearing the toasts makes the next `toast` check prove a new message rather than match
        // the earlier one.
        ShadowToast.reset();
        tap(R.id.help_2_trx);
        click(dialog(AlertDialog.class), R.id.help_3_trx);
        toast("Pesan Anda telah terkirim, kami akan segera menanggapinya.");
        tap(R.id.help_2_trx);
        // The fourth choice opens the contact screen with the transaction attached.
        click(dialog(AlertDialog.class), R.id.help_4_trx);
        Intent contact = next();
        assertEquals(ContactUsActivity.class.getName(), contact.getComponent().getClassName());
        assertNotNull(contact.getSerializableExtra("transaction"));
        // Both changes apply at the next `open`, which restarts the app; the configured message
        // becomes a help choice that opens a chat link.
        config("help_trx_messages", new org.json.JSONArray().put("Token belum masuk"));
        config("wa_cs", "6281100002222");
        open(1001);
        tap(R.id.help_2_trx);
        AlertDialog help = dialog(AlertDialog.class);
        assertEquals("Token belum masuk", text(help, R.id.text_label_trx));
        click(help, R.id.layout_trx);
        String wa = next().getDataString();
        // The text is form-encoded: spaces become "+", newlines "%0A" and the colon "%3A".
        assertTrue(wa, wa.startsWith("https://wa.me/6281100002222?text=Komplain+Transaksi%0A%0AID+TRX%3A+1001"));
        assertTrue(wa, wa.endsWith("%0A%0AToken+belum+masuk"));
    }

    @Test
    public void complaintLimitIs120Seconds() {
        AppSession session = AppSession.getInstance(app);
        // 110 and 130 seconds fall on either side of the 120 s limit; only 130 opens the form.
        for (long ago : new long[]{110, 130}) {
            open(1001);
            session.setLastComplaintTime(System.currentTimeMillis() / 1000 - ago);
            tap(R.id.help_2_trx);
            click(dialog(AlertDialog.class), R.id.help_1_trx);
            assertEquals(ago > 120, ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        }
    }

    @Test
    public void sellingPriceWithKasbonShowsInTheNextLoad() {
        // The domain takes effect because this `open` restarts the app with the changed config.
        config("domain", "client-one.example");
        open(1001);
        menu(R.string.edit_selling_price_trx);
        Dialog price = dialog(AlertDialog.class);
        // The current price is prefilled with dot grouping.
        assertEquals("21.500", text(price, R.id.price_trx));
        type(price, R.id.price_trx, "25000");
        ((RadioGroup) price.findViewById(R.id.status_trx)).check(R.id.kasbon_trx);
        click(price, R.id.save_trx);
        toast("Harga jual disimpan.");
        // The saved price and the chosen status show at once and again after a new load.
        assertTrue(shown().contains("Harga\nRp 25.000\n"));
        open(1001);
        assertTrue(shown().contains("Harga\nRp 25.000\n"));
        menu(R.string.edit_selling_price_trx);
        assertEquals(R.id.kasbon_trx, ((RadioGroup) dialog(AlertDialog.class).findViewById(R.id.status_trx)).getCheckedRadioButtonId());
    }

    @Test
    public void currencyInputGroupsThousandsAndAnEmptyPriceChangesNothing() {
        open(1001);
        menu(R.string.edit_selling_price_trx);
        Dialog price = dialog(AlertDialog.class);
        // Digits are regrouped with dots after each change: "1.500.0009" is taken as 15000009 and
        // shown as "15.000.009".
        type(price, R.id.price_trx, "1500000");
        assertEquals("1.500.000", text(price, R.id.price_trx));
        type(price, R.id.price_trx, "1.500.0009");
        assertEquals("15.000.009", text(price, R.id.price_trx));
        // Saving an empty price closes the dialog and leaves the shown price as it was.
        type(price, R.id.price_trx, "");
        click(price, R.id.save_trx);
        assertFalse(price.isShowing());
        assertTrue(shown().contains("Harga\nRp 21.500\n"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(R.string.share_trx);
        // In the share dialog an empty price sends the shown price as the `harga` extra.
        type(dialog(AlertDialog.class), R.id.price_trx, "");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Rp 21.500", shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra("harga"));
    }

    /** Pairs a printer that the app saved, opens the print dialog from the menu and waits for the connection. */
    private void printer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        // Bluetooth must be on, and the device bonded and saved as `print_device`, so the screen
        // connects without asking which printer to use.
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The shadow's one socket for every device gets this device as its remote end.
        ReflectionHelpers.setField(device.createRfcommSocketToServiceRecord(UUID.randomUUID()), "mDevice", device);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        AppSession.getInstance(app).getPreferences().edit().putString("print_device", device.getAddress()).commit();
        menu(R.string.print_trx);
        // The print button is enabled only once the connection exists, so both conditions are
        // awaited.
        await(() -> screen.printSocket != null && dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    /** Lays out and draws the dialog's window, as its first frame on a device does. */
    private static void draw(Dialog dialog) {
        View root = dialog.getWindow().getDecorView();
        // Width is exactly 720 and height at most 1280; the layout then uses the measured height,
        // so the canvas fits the content.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 720, root.getMeasuredHeight());
        root.draw(new Canvas(Bitmap.createBitmap(720, root.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Prints on this paper size and returns what the printer received. */
    private String print(String paper) throws Exception {
        AlertDialog dialog = dialog(AlertDialog.class);
        type(dialog, R.id.paper_size_trx, paper);
        click(DialogInterface.BUTTON_POSITIVE);
        // The sink returns what the screen wrote to the socket; reading goes byte by byte until
        // the text ends with the receipt's last dashed line, a blank line and the left-align
        // command.
        InputStream in = ((ShadowBluetoothSocket) Shadow.extract(screen.printSocket)).getOutputStreamSink();
        String end = "-----\n\n" + new String(BluetoothPrinter.Commands.ALIGN_LEFT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (!out.toString("UTF-8").endsWith(end)) out.write(in.read());
        return out.toString("UTF-8");
    }

    @Test
    public void printsTheReceiptOn58And80MillimetrePaper() throws Exception {
        open(1001);
        printer();
        draw(dialog(AlertDialog.class));
        String receipt = print("58mm");
        String left = new String(BluetoothPrinter.Commands.ALIGN_LEFT);
        String center = new String(BluetoothPrinter.Commands.ALIGN_CENTER);
        // The label, padding and value make one line: 5 + 18 + 9 = 32 characters on 58 mm paper,
        // and 5 + 34 + 9 = 48 on 80 mm.
        assertTrue(receipt, receipt.startsWith(center + "\n" + left + "DEMO PENGGUNA\n"));
        assertTrue(receipt, receipt.contains("\nHarga" + " ".repeat(18) + "Rp 21.500\n"));
        assertTrue(receipt, receipt.contains(center + "TOKEN\n" + new String(BluetoothPrinter.Commands.TEXT_DOUBLE_HEIGHT)
                + "1234-5678-9012-3456-7890" + new String(BluetoothPrinter.Commands.TEXT_NORMAL)));
        // The price typed in the print dialog replaces the placeholder in the receipt; the chosen
        // paper size is saved.
        type(dialog(AlertDialog.class), R.id.price_trx, "30000");
        receipt = print("80mm");
        assertTrue(receipt, receipt.contains("\nHarga" + " ".repeat(34) + "Rp 30.000\n"));
        assertFalse(receipt, receipt.contains("{HARGA}"));
        assertEquals("80mm", AppSession.getInstance(app).getPreferences().getString("print_size", ""));
        toast(""); // the server saved the printed price (its message is empty)
        open(1001);
        assertTrue(shown().contains("Harga\nRp 30.000\n"));
    }

    @Test
    public void codeSizesPickThePrintCommand() throws Exception {
        // Each code size must put its matching command just before the code.
        Map<String, byte[]> sizes = Map.of("2h", BluetoothPrinter.Commands.TEXT_DOUBLE_HEIGHT,
                "2wh", BluetoothPrinter.Commands.TEXT_DOUBLE_SIZE, "", BluetoothPrinter.Commands.TEXT_NORMAL);
        for (Map.Entry<String, byte[]> size : sizes.entrySet()) {
            openData(1001, d -> trx(d).getJSONObject("receipt").put("code_size", size.getKey()));
            // Every `openData` builds a new screen without a socket, so the printer is connected
            // again for each size.
            printer();
            assertTrue(size.getKey(), print("58mm").contains("TOKEN\n" + new String(size.getValue()) + "1234-"));
        }
    }

    @Test
    public void deniedBluetoothPermissionsAreNotAskedAgain() {
        open(1001);
        menu(R.string.print_trx);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Printing asks for BLUETOOTH_CONNECT first; when both are denied, the same request object
        // stays the last one, so nothing is asked again.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, asked.requestedPermissions[0]);
        int denied = PackageManager.PERMISSION_DENIED;
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{denied, denied});
        TestServer.pass(20);
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void sharesTheReceiptImage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(1001);
        menu(R.string.share_trx);
        draw(dialog(AlertDialog.class));
        // The header is cut to its first 32 characters, as the `header` extra shows.
        type(dialog(AlertDialog.class), R.id.header_trx, "TOKO MAJU JAYA, JL. MERDEKA 10 BANDUNG");
        click(DialogInterface.BUTTON_POSITIVE);
        Intent render = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("TOKO MAJU JAYA, JL. MERDEKA 10 B", render.getStringExtra("header"));
        assertEquals("Rp 21.500", render.getStringExtra("harga"));
        // The render screen is run by hand with the intent the share started; its image is 576
        // pixels wide.
        Activity share = Robolectric.buildActivity(ShareActivity.class, render).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        Intent result = shadowOf(share).getResultIntent();
        Uri uri = Uri.parse(result.getStringExtra("image_uri"));
        assertEquals(576, BitmapFactory.decodeStream(app.getContentResolver().openInputStream(uri)).getWidth());
        // Handing the result back makes the screen open a chooser that carries the image and saves
        // the header for next time.
        shadowOf(screen).receiveResult(render, Activity.RESULT_OK, result);
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(uri, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("TOKO MAJU JAYA, JL. MERDEKA 10 B", AppSession.getInstance(app).getPreferences().getString("print_header", ""));
    }

    @Test
    public void imageViewerDownloadsAndOffersThePreviousCopy() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // As on a device, the public folders lie in the external storage that FileProvider serves.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        open(1001);
        // The negative button on the proof dialog starts a download of the transaction image to
        // `Image-Trx-1001.png`.
        tap(R.id.proof_button_trx);
        click(DialogInterface.BUTTON_NEGATIVE);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        Cursor row = ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        assertTrue(row.moveToFirst());
        ShadowDownloadManager.ShadowRequest download = Shadow.extract(downloads.getRequest(row.getLong(row.getColumnIndex("_id"))));
        assertEquals(base() + "img/trx/1001.png", download.getUri().toString());
        File file = new File(download.getDestination().getPath());
        assertEquals("Image-Trx-1001.png", file.getName());
        // The test finishes the download itself: it writes four bytes and marks the request
        // successful, after which the screen opens a view intent.
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4});
        download.setTotalSize(4);
        download.setBytesSoFar(4);
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(Intent.ACTION_VIEW, next().getAction());
        // With the file already present, a second dialog offers downloading again; its negative
        // button opens the saved copy.
        tap(R.id.proof_button_trx);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Unduh Ulang", dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(next().getData().toString().endsWith("Image-Trx-1001.png"));
    }

    @Test
    public void trackingPageOpensInABottomSheet() {
        open(1005);
        // The shipping area, service and tracking number show; the button opens the tracking page
        // in a web view inside a bottom sheet.
        assertTrue(shown(), shown().contains("Bandung - Jawa Barat") && shown().contains("REG PACK") && shown().contains("JNE0012345678"));
        tap(R.id.view_tracking_trx);
        WebView web = dialog(BottomSheetDialog.class).findViewById(R.id.webview_trx);
        assertEquals(base() + "status-pengiriman/trx/1005/JNE0012345678", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void productChoicesOpenThePurchaseForm() {
        open(1010);
        // For this transaction the choices sheet opens by itself with two entries; picking the
        // second opens the purchase form with the product and the phone filled in.
        assertEquals("Donasi Lagi", ((TextView) screen.findViewById(R.id.primary_button_trx)).getText().toString());
        BottomSheetDialog sheet = dialog(BottomSheetDialog.class);
        ViewGroup list = sheet.findViewById(R.id.container_trx);
        assertEquals("Pilih nominal donasi", text(sheet, R.id.title_trx));
        assertEquals(2, list.getChildCount());
        list.getChildAt(1).performClick();
        AlertDialog purchase = dialog(AlertDialog.class);
        assertEquals("Donasi Yatim 50.000", text(purchase, R.id.purchase_product_name_product));
        assertEquals("081234567890", text(purchase, R.id.purchase_phone_product));
    }

    @Test
    public void vouchersShowTheServersList() {
        open(1001);
        menu(R.string.purchased_vouchers_trx);
        // The voucher list arrives from the server after the dialog shows, so its text is awaited.
        await(() -> TestServer.dialogText().contains("1234-5678-9012-3456-7890"));
    }

    @Test
    public void paysTheFollowUpProductAndOpensTheNewTransaction() {
        open(1007);
        // The purchase dialog opens by itself with the phone filled in; confirming it creates a
        // transaction, opens it and finishes this screen.
        assertEquals("Bayar Rp 152.500", ((TextView) screen.findViewById(R.id.primary_button_trx)).getText().toString());
        assertEquals("081234567890", text(dialog(AlertDialog.class), R.id.purchase_phone_product));
        click(DialogInterface.BUTTON_POSITIVE);
        Intent created = next();
        assertTrue(screen.isFinishing());
        open(created);
        assertTrue(shown(), shown().contains("Bayar Tagihan PLN") && shown().contains("531234567890"));
    }

    @Test
    public void redirectButtonOpensTheLink() {
        open(1006);
        tap(R.id.primary_button_trx);
        // The redirect action opens its link outside the app.
        assertEquals(base() + "order?product_id=pulsa&provider_id=telkomsel", next().getDataString());
    }

    @Test
    public void linkActionOpensTheSignedLinkWithTheId() throws Exception {
        // With no redirect, the link action is used; the screen adds the id and the stored
        // credentials to its URL and loads it in a dialog's web view.
        openData(1009, d -> trx(d).getJSONObject("actions").put("redirect", JSONObject.NULL)
                .getJSONObject("link").put("url", base() + "akun/refund?ref=app"));
        assertEquals("Ajukan Pengembalian Dana", ((TextView) screen.findViewById(R.id.help_button_trx)).getText().toString());
        tap(R.id.help_button_trx);
        WebView web = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(base() + "akun/refund?ref=app&id=1009&auth_username=demo&auth_token="));
    }

    @Test
    public void pageAndJ19BottomMessageLinksOpenOutside() {
        open(1001);
        // The e-receipt item and the first link in the bottom message both open outside the app.
        menu(R.string.e_receipt_trx);
        assertEquals(base() + "akun/riwayat-transaksi/view/1001", next().getDataString());
        TextView message = screen.findViewById(R.id.message_trx);
        ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class)[0].onClick(message);
        assertEquals(base() + "contact", next().getDataString());
    }

    @Test
    public void homeMenuStartsHomeInAClearedTask() {
        config("domain", "client-three.example");
        open(1001);
        menu(R.string.home_trx);
        Intent home = next();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Only these three flags are compared, so other flags on the intent do not matter.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        assertEquals(flags, home.getFlags() & flags);
    }
}
