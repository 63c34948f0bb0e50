/*
 * Drives the settings screen end to end under Robolectric with native graphics, against the stub
 * server that the TestServer rule provides. Each test signs in, opens SettingsActivity from the
 * home screen's bottom navigation, and then works on the preference tree that SettingsFragment
 * builds. Helpers find preferences by title or by the "custom_set_" key prefix, tap them, drive
 * their dialogs, and idle the main looper so queued UI work runs before the asserts. Saved values
 * are checked against what the stub server returns for a settings "get" request, or against the
 * default SharedPreferences for items kept on the device. The screen and fragment fields are
 * shared state: open or show must set them before any other helper is used.
 */
package settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.*;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.w38s.HomeActivity;
import com.w38s.PinActivity;
import com.w38s.R;
import com.w38s.SettingsActivity;
import com.w38s.TestServer;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen's jobs and the rules they rest on, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsFragmentTest {
    /**
     * signIn, api and the settings the fragment loads all come from this rule's server. JUnit
     * builds a new test instance per test, so each test gets its own.
     */
    @Rule
    public TestServer stub = new TestServer();

    /**
     * Set by open and read by nextStarted and show. It is also used for the logo picker result.
     */
    private SettingsActivity screen;
    /**
     * Assigned inside open's polling lambda and again by show, so the helpers always read the
     * fragment currently in the container.
     */
    private SettingsFragment fragment;

    /** Signs in as demo and opens the settings from the home screen's bottom navigation. */
    private void open() {
        stub.signIn("demo");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.bottom_nav_settings).performClick();
        // nextStarted takes the intent the home screen started. The class check fails the test if
        // the tap opened some other screen.
        Intent intent = TestServer.nextStarted(home);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The preference screen may not exist right after setup, so this polls until the fragment
        // is in the container and has one. The assignment inside the condition captures that
        // fragment.
        TestServer.await(() -> (fragment = (SettingsFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.container_settings)) != null && fragment.getPreferenceScreen() != null);
    }

    /** The opened screen, rebuilt from this settings array. */
    private void show(String settings) {
        open();
        // Reuses the account the opened fragment holds, so only the settings array differs.
        // commitNow swaps the fragment synchronously, so the asserts that follow see the new tree.
        fragment = SettingsFragment.newInstance(fragment.account, settings);
        screen.getSupportFragmentManager().beginTransaction().replace(R.id.container_settings, fragment).commitNow();
    }

    /**
     * Collects top-level titles only, in screen order. String.valueOf turns a null title into
     * "null" instead of throwing.
     */
    private List<String> sections() {
        List<String> titles = new ArrayList<>();
        PreferenceScreen root = fragment.getPreferenceScreen();
        for (int i = 0; i < root.getPreferenceCount(); i++) titles.add(String.valueOf(root.getPreference(i).getTitle()));
        return titles;
    }

    /**
     * Depth-first search. A preference whose title matches is returned before its own children are
     * searched. The first match in order wins, and the result is null if nothing matches.
     */
    private static Preference find(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            Preference found = title.equals(String.valueOf(p.getTitle())) ? p
                    : p instanceof PreferenceGroup ? find((PreferenceGroup) p, title) : null;
            if (found != null) return found;
        }
        return null;
    }

    private Preference titled(String title) {
        return find(fragment.getPreferenceScreen(), title);
    }

    /**
     * Server-defined items live under "custom_set_" plus the server key. The unchecked cast lets
     * callers choose the type; a wrong choice fails with ClassCastException where the result is
     * assigned.
     */
    @SuppressWarnings("unchecked")
    private <T extends Preference> T item(String key) {
        return (T) fragment.findPreference("custom_set_" + key);
    }

    /** Taps a list or text item: its dialog. */
    private static AlertDialog dialogOf(Preference pref) {
        // Clicking a list or text preference makes the fragment show its dialog, and
        // TestServer.dialog then fetches that AlertDialog.
        pref.performClick();
        return TestServer.dialog(AlertDialog.class);
    }

    private static void choose(Preference pref, int index) {
        dialogOf(pref).getListView().performItemClick(null, index, index);
        // Idling lets the selection reach the preference's change listener before the caller
        // asserts.
        ui();
    }

    private static void type(Preference pref, String text) {
        AlertDialog dialog = dialogOf(pref);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        // Only the positive button commits the typed text. Closing the dialog any other way would
        // leave the value unchanged.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ui();
    }

    private static void ui() {
        // Robolectric queues posted work on the main looper, and idle runs everything queued so
        // far.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The PIN sheet shown for a protected change. */
    private static BottomSheetDialog pinSheet() {
        return TestServer.dialog(BottomSheetDialog.class);
    }

    private static Dialog enterPin(String pin) {
        Dialog sheet = pinSheet();
        ((EditText) sheet.findViewById(R.id.et_pin)).setText(pin);
        // Nothing is clicked after typing; the test relies on 400 ms passing for the sheet to act
        // on the typed PIN.
        TestServer.pass(400);
        return sheet;
    }

    private static void awaitSaved(Preference pref) {
        // The save tests show an item is disabled while its save is pending. Re-enabling therefore
        // marks the end of a save, whether it was accepted or refused.
        TestServer.await(pref::isEnabled);
    }

    /** The value the server now gives as the item's defaultValue. */
    private Object stored(String key) throws Exception {
        // Asks the stub server for the current settings the same way the app does. Entries in
        // results that are not objects, such as plain section names, fall through to an empty item
        // list.
        JSONArray settings = stub.api("get", "requests[settings][action]", "get").getJSONObject("settings").getJSONArray("results");
        for (int i = 0; i < settings.length(); i++) {
            JSONArray items = settings.optJSONObject(i) != null ? settings.getJSONObject(i).getJSONArray("items") : new JSONArray();
            for (int j = 0; j < items.length(); j++) {
                // Returns the raw JSON value, so the tests get Booleans for toggles and one
                // comma-joined String for multi-select items.
                if (key.equals(items.getJSONObject(j).optString("key"))) return items.getJSONObject(j).get("defaultValue");
            }
        }
        return null;
    }

    private static SharedPreferences prefs() {
        // The app's default SharedPreferences hold the print items, the logo and auth_token.
        return PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
    }

    @Test
    public void opensFromBottomNavigationAndClosesWithoutAccount() {
        open();
        // With the demo account, exactly these five top-level sections appear, in this order.
        assertEquals(Arrays.asList("PIN", "Transaksi", "Pengaturan Cetak", "Keamanan Akun", "Bantuan"), sections());

        stub.signIn("demo");
        // After auth_token is overwritten, an activity built without an intent must finish by
        // itself and show the not-found toast.
        prefs().edit().putString("auth_token", "salah").commit();
        Activity closed = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestServer.await(closed::isFinishing);
        assertEquals("Pengaturan tidak ditemukan", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sectionOrderHidingAndMissingKey() {
        // Traced result: "print" comes first, the inline object becomes section "A", "_pin" hides
        // PIN, "display" adds nothing, and the security section still appears although it is not
        // named.
        show("[\"print\", {\"title\": \"A\", \"enable\": true, \"items\": []}, \"_pin\", \"display\"]");
        assertEquals(Arrays.asList("Pengaturan Cetak", "A", "Keamanan Akun"), sections());

        // Hiding print and security leaves only PIN, which this array does not name.
        show("[\"_print\", \"_security\"]");
        assertEquals(Arrays.asList("PIN"), sections());

        // An object section without an "items" key makes the screen finish, with a toast that
        // names the missing key.
        show("[{\"title\": \"B\", \"enable\": true}]");
        assertTrue(screen.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("items"));
    }

    @Test
    public void defaultValuesPerType() {
        String options = "\"items\": [{\"label\": \"A\", \"value\": \"a\"}, {\"label\": \"B\", \"value\": \"b\"}, {\"label\": \"C\", \"value\": \"c\"}]";
        String common = "\"enable\": true, \"title\": \"T\", \"summary\": \"\", ";
        // Each item becomes "custom_set_" plus its key, and defaultValue sets its starting state.
        // For multi-select items the comma-joined default is split into a set, so "a,c" becomes
        // {a, c}.
        show("[{\"title\": \"K\", \"enable\": true, \"items\": ["
                + "{" + common + "\"type\": \"switch\", \"key\": \"s\", \"defaultValue\": true},"
                + "{" + common + "\"type\": \"checkbox\", \"key\": \"c\", \"defaultValue\": false},"
                + "{" + common + "\"type\": \"dropDown\", \"key\": \"d\", \"defaultValue\": \"b\", " + options + "},"
                + "{" + common + "\"type\": \"dropDown\", \"key\": \"d0\", \"defaultValue\": \"\", \"items\": []},"
                + "{" + common + "\"type\": \"list\", \"key\": \"l\", \"defaultValue\": \"c\", " + options + "},"
                + "{" + common + "\"type\": \"multiSelectList\", \"key\": \"m\", \"defaultValue\": \"a,c\", " + options + "},"
                + "{" + common + "\"type\": \"multiSelectList\", \"key\": \"m0\", \"defaultValue\": \"\", \"items\": []},"
                + "{" + common + "\"type\": \"editText\", \"key\": \"e\", \"defaultValue\": \"hai\"},"
                + "{" + common + "\"type\": \"slider\", \"key\": \"x\", \"defaultValue\": 1}]}]");
        assertTrue(this.<SwitchPreference>item("s").isChecked());
        assertFalse(this.<CheckBoxPreference>item("c").isChecked());
        assertEquals("b", this.<DropDownPreference>item("d").getValue());
        // A dropDown with no options produces no preference at all. An empty multiSelectList still
        // exists, with zero entries.
        assertNull(item("d0"));
        assertEquals("c", this.<ListPreference>item("l").getValue());
        assertEquals(new HashSet<>(Arrays.asList("a", "c")), this.<MultiSelectListPreference>item("m").getValues());
        assertEquals(0, this.<MultiSelectListPreference>item("m0").getEntries().length);
        assertEquals("hai", this.<EditTextPreference>item("e").getText());
        // The slider type produces no preference, and an empty summary leaves getSummary null
        // rather than "".
        assertNull(item("x"));
        assertNull(item("e").getSummary());
    }

    @Test
    public void serverItemsSaveAndRefreshOnChange() throws Exception {
        open();
        SwitchPreference notify = item("trx_notification");
        // The click flips the switch at once, from checked to unchecked. It also disables the
        // switch until the server answers.
        notify.performClick();
        assertFalse(notify.isChecked());
        assertFalse(notify.isEnabled());
        awaitSaved(notify);
        assertEquals("Pengaturan disimpan.", ShadowToast.getTextOfLatestToast());
        CheckBoxPreference auto = item("auto_sell_price");
        auto.performClick();
        awaitSaved(auto);
        DropDownPreference markup = item("markup");
        // callChangeListener only runs the listener, so the value shown here must have been
        // applied by the fragment itself.
        markup.callChangeListener("2000");
        assertEquals("2000", markup.getValue());
        awaitSaved(markup);
        MultiSelectListPreference channels = item("notify_channels");
        AlertDialog dialog = dialogOf(channels);
        // Toggling entries 0 and 2 must leave exactly email and wa selected.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ui();
        assertEquals(new HashSet<>(Arrays.asList("email", "wa")), channels.getValues());
        awaitSaved(channels);
        assertEquals(false, stored("trx_notification"));
        assertEquals(true, stored("auto_sell_price"));
        assertEquals("2000", stored("markup"));
        // Compared as sets because the order of the stored comma-joined string is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("email", "wa")), new HashSet<>(Arrays.asList(((String) stored("notify_channels")).split(","))));

        EditTextPreference name = item("store_name");
        type(name, "Toko Maju");
        // A text change shows a loading dialog and rebuilds the tree. The test therefore waits for
        // a new preference object under the same key, instead of using awaitSaved.
        assertTrue(ShadowDialog.getLatestDialog() instanceof widgets.LoadingDialog);
        TestServer.await(() -> item("store_name") != name);
        assertEquals("Toko Maju", this.<EditTextPreference>item("store_name").getText());
        assertEquals("Toko Maju", stored("store_name"));
    }

    @Test
    public void pinTravelsWithProtectedSave() throws Exception {
        open();
        ListPreference payment = item("payment_default");
        // payment_default is protected. Choosing entry 1 shows bank_bca at once and opens the PIN
        // sheet instead of saving.
        choose(payment, 1);
        assertEquals("bank_bca", payment.getValue());
        // With 123456 the save goes through, the sheet closes, and the server then holds bank_bca.
        Dialog sheet = enterPin("123456");
        awaitSaved(payment);
        assertFalse(sheet.isShowing());
        assertEquals("bank_bca", stored("payment_default"));
    }

    @Test
    public void rollbackOnRefusalAndOnCancelledPin() throws Exception {
        open();
        ListPreference payment = item("payment_default");
        choose(payment, 1);
        // A wrong PIN still ends the save and re-enables the item, but the value rolls back to
        // balance and the server's refusal is toasted.
        enterPin("000000");
        awaitSaved(payment);
        assertEquals("balance", payment.getValue());
        assertEquals("PIN transaksi salah.", ShadowToast.getTextOfLatestToast());

        choose(payment, 1);
        assertEquals("bank_bca", payment.getValue());
        Dialog sheet = pinSheet();
        // Cancelling the sheet also rolls back, and the server keeps balance.
        sheet.findViewById(R.id.cancel).performClick();
        ui();
        assertEquals("balance", payment.getValue());
        assertFalse(sheet.isShowing());
        assertEquals("balance", stored("payment_default"));
    }

    @Test
    public void pinHelpSetsNewPinThroughEditor() throws Exception {
        open();
        ListPreference payment = item("payment_default");
        choose(payment, 1);
        // The sheet's help link leads through a confirmation dialog to an editor for a new
        // transaction PIN. Meanwhile the pending change stays rolled back.
        pinSheet().findViewById(R.id.help).performClick();
        TestServer.dialog(AlertDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.edt_password_web) != null);
        assertEquals("balance", payment.getValue());
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.edt_password_web)).setText("rahasia123");
        ((EditText) editor.findViewById(R.id.edt_new_pin_web)).setText("654321");
        ((EditText) editor.findViewById(R.id.edt_confirm_pin_web)).setText("654321");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> !editor.isShowing());
        // The new PIN took effect if a protected set sent with 654321 now succeeds.
        assertTrue(stub.api("get", "requests[settings][action]", "set", "requests[settings][key]", "payment_default",
                "requests[settings][value]", "bank_bca", "requests[settings][pin]", "654321")
                .getJSONObject("settings").getBoolean("success"));
    }

    @Test
    public void urlItemOpensItsLink() {
        open();
        // A url-type item must start an ACTION_VIEW intent for the stub server's base URL joined
        // with "bantuan".
        titled("Pusat bantuan").performClick();
        Intent link = TestServer.nextStarted(screen);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(stub.server.baseUrl() + "bantuan", link.getDataString());
    }

    @Test
    public void printSectionStoresWhatPrinterReads() {
        open();
        // Print items carry no "custom_set_" prefix and are stored in the default
        // SharedPreferences that the checks below read.
        ListPreference size = fragment.findPreference("print_size");
        choose(size, 1);
        // The list summary shows the chosen entry, which is 80mm at index 1.
        assertEquals("80mm", size.getSummary());
        type(fragment.findPreference("print_header"), "Toko Maju");
        type(fragment.findPreference("print_footer"), "Terima kasih");
        assertEquals("Terima kasih", fragment.findPreference("print_footer").getSummary());
        SwitchPreferenceCompat form = fragment.findPreference("print_show_form");
        // print_show_form starts checked, so one click must store false. The true fallback in
        // getBoolean means the later assert passes only if false was written.
        assertTrue(form.isChecked());
        form.performClick();
        assertEquals("80mm", prefs().getString("print_size", ""));
        assertEquals("Toko Maju", prefs().getString("print_header", ""));
        assertEquals("Terima kasih", prefs().getString("print_footer", ""));
        assertFalse(prefs().getBoolean("print_show_form", true));
    }

    @Test
    public void pickedLogoIsStoredAndPreviewed() {
        open();
        Preference logo = titled("Logo Struk");
        logo.performClick();
        // Tapping the logo item launches a GET_CONTENT picker for a result. receiveResult feeds
        // back a content URI as though a picture had been picked.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ui();
        assertTrue(prefs().getBoolean("print_use_logo", false));
        // The picked image is stored Base64-encoded and must decode to a bitmap 320 pixels wide.
        byte[] stored = Base64.decode(prefs().getString("logo", ""), Base64.DEFAULT);
        assertEquals(320, BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());

        fragment.scrollToPreference(logo);
        RecyclerView list = fragment.getListView();
        // The RecyclerView needs a measure and layout pass before it binds rows. An 8000-pixel
        // height leaves room for the logo row after scrolling to it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        ImageView preview = list.findViewById(R.id.preference_image_settings);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The preview shows the logo 252 pixels wide, while the stored bitmap is 320.
        assertEquals(252, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void pinItemsSetTransactionAndAppPin() throws Exception {
        open();
        titled("PIN Transaksi").performClick();
        // The transaction PIN screen is built from the intent the item started. Success is judged
        // by the server accepting a protected set with the new PIN.
        Activity trx = Robolectric.buildActivity(PinTrxActivity.class, TestServer.nextStarted(screen)).setup().get();
        ((EditText) trx.findViewById(R.id.password_settings)).setText("rahasia123");
        ((EditText) trx.findViewById(R.id.new_pin_settings)).setText("654321");
        ((EditText) trx.findViewById(R.id.confirm_pin_settings)).setText("654321");
        trx.findViewById(R.id.save_settings).performClick();
        TestServer.await(trx::isFinishing);
        assertTrue(stub.api("get", "requests[settings][action]", "set", "requests[settings][key]", "payment_default",
                "requests[settings][value]", "bank_bca", "requests[settings][pin]", "654321")
                .getJSONObject("settings").getBoolean("success"));

        titled("PIN Aplikasi").performClick();
        Activity app = Robolectric.buildActivity(PinAppActivity.class, TestServer.nextStarted(screen)).setup().get();
        // The use-app-PIN toggle is switched on before the new PIN is entered twice.
        app.findViewById(R.id.use_pin_app_settings).performClick();
        ((EditText) app.findViewById(R.id.new_pin_settings)).setText("112233");
        ((EditText) app.findViewById(R.id.confirm_pin_settings)).setText("112233");
        app.findViewById(R.id.save_settings).performClick();
        // The app PIN needs no wait: the screen is already finishing right after the click.
        assertTrue(app.isFinishing());
        // Restarting the app must route to the PIN lock screen, with the new PIN passed as the
        // "pin" extra.
        Intent lock = TestServer.startApp();
        assertEquals(PinActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals("112233", lock.getStringExtra("pin"));
    }

    @Test
    public void passwordItemChangesPassword() throws Exception {
        open();
        titled("Kata Sandi").performClick();
        Activity password = Robolectric.buildActivity(PasswordActivity.class, TestServer.nextStarted(screen)).setup().get();
        ((EditText) password.findViewById(R.id.current_password_settings)).setText("rahasia123");
        ((EditText) password.findViewById(R.id.new_password_settings)).setText("baru12345");
        ((EditText) password.findViewById(R.id.confirm_password_settings)).setText("baru12345");
        password.findViewById(R.id.save_settings).performClick();
        TestServer.await(password::isFinishing);
        // A fresh login with the new password succeeding confirms the change.
        assertTrue(stub.api("login", "username", "demo", "password", "baru12345").getBoolean("success"));
    }

    @Test
    public void securityValuesSentTogether() throws Exception {
        open();
        ListPreference otp = fragment.findPreference("pref_otp");
        choose(otp, 0);
        // The summary shows the entry label "Email", while the server stores lowercase "email".
        assertEquals("Email", otp.getSummary());
        awaitSaved(otp);
        SwitchPreference loginNotify = fragment.findPreference("pref_login_notify");
        assertTrue(loginNotify.isChecked());
        loginNotify.performClick();
        awaitSaved(loginNotify);
        JSONObject security = stub.api("get", "requests[account]", "1").getJSONObject("account").getJSONObject("results").getJSONObject("security");
        assertEquals("email", security.getString("otp"));
        assertFalse(security.getBoolean("login_notify"));
        // order_verify was never touched. Reading all three fields back from the account's
        // security object checks that each save sends the security values together.
        assertFalse(security.getBoolean("order_verify"));
    }
}
