/*
 * Drives FavoritesDialog end to end under Robolectric against the rule's server. Each test signs
 * in as demo, builds HomeActivity once and has the WebView's "Android" bridge ask for a favourite
 * contact for the page field "tujuan", which leaves the dialog as the latest dialog. Helpers read
 * the adapter's rows, lay the RecyclerView out so rows bind and the loading footer can ask for the
 * next page, and write or query the local favorite_contacts table through ContactDbHelper. The
 * server's copy is read back with stub.api, and deletions waiting to be sent are watched through
 * the favorite_contacts_deleted preference.
 */
package app.favorites.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.w38s.HomeActivity;
import com.w38s.R;
import com.w38s.TestServer;

import org.json.JSONArray;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.ContactInfo;
import app.net.ContactDbHelper;
import app.net.WebAppBridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The favourite contacts dialog, opened from a page on the home screen, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesDialogTest {
    /**
     * Every request the dialog makes goes to this rule's server; options set on it before open(),
     * such as page size or body delay, shape the answers the dialog gets.
     */
    @Rule
    public TestServer stub = new TestServer();

    /**
     * The three numbers the server holds for demo, in the order the first load lists them.
     */
    private static final String ADIK = "085722223333", KANTOR = "0215550123", IBU = "081311112222";
    /**
     * Built on the first open() and kept, so a later open() asks the same page again.
     */
    private HomeActivity home;
    private WebView web;
    private FavoritesDialog dialog;
    /**
     * Opened on first use by db() and reused by insert() and local().
     */
    private SQLiteDatabase db;

    @Before
    public void signIn() {
        // The dialog loads from the server as demo, so the session must be signed in before any
        // open().
        stub.signIn("demo");
    }

    /** Lets the page on the home screen ask for a favourite contact. */
    private void open() {
        // Only the first call builds the activity; a second call just reopens the dialog, which
        // the backup tests use to start another fetch.
        if (home == null) {
            home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            web = home.findViewById(R.id.home_web_view_core);
        }
        ((WebAppBridge) shadowOf(web).getJavascriptInterface("Android")).pickFavoriteContact("tujuan");
        // The cast holds because the bridge call shows a FavoritesDialog and nothing else is shown
        // after it.
        dialog = (FavoritesDialog) ShadowDialog.getLatestDialog();
    }

    /** The numbers listed, "+" for the loading footer. */
    private List<String> shown() {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < dialog.contactsAdapter.getItemCount(); i++) {
            ContactInfo contact = dialog.contactsAdapter.getItem(i);
            // The adapter reports a null item for the loading footer, so a list still paging ends
            // in "+".
            numbers.add(contact == null ? "+" : contact.getNumber());
        }
        return numbers;
    }

    /** Waits, with the list on screen (the footer in view asks for the next page), until it shows these numbers. */
    private void awaitShown(String... numbers) {
        // A non-null holder(0) means at least one row is bound; since each poll lays the list out
        // again, a footer that comes into view can ask for the next page while waiting.
        TestServer.await(() -> holder(0) != null && shown().equals(Arrays.asList(numbers)));
    }

    private RecyclerView.ViewHolder holder(int position) {
        RecyclerView list = dialog.contactsList;
        // Without an exact measure and layout the RecyclerView binds no rows under Robolectric,
        // and findViewHolderForAdapterPosition returns null for any row not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    private View row(int position) {
        return holder(position).itemView;
    }

    private SQLiteDatabase db() {
        return db != null ? db : (db = new ContactDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase());
    }

    private long insert(String name, String number) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("number", number);
        // Seconds since the epoch, not milliseconds.
        values.put("date_added", System.currentTimeMillis() / 1000);
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails; the backup test later
        // looks this row up by it.
        return db().insert("favorite_contacts", null, values);
    }

    private String local(String sql) {
        // Gives the first column of the first row as a string, so counts come back as "0", "1" and
        // so on.
        return DatabaseUtils.stringForQuery(db(), sql, null);
    }

    /** The numbers the server holds for demo, newest first. */
    private List<String> onServer() throws Exception {
        JSONArray results = stub.api("get", "requests[favorite_contacts][action]", "get").getJSONObject("favorite_contacts").getJSONArray("results");
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) numbers.add(results.getJSONObject(i).getString("number"));
        return numbers;
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void ui() {
        // Runs the tasks posted to the main looper, so toasts, dialogs and adapter updates caused
        // by a click or result have happened before the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void listsServerPagesNewestFirstAndStopsAtLastPage() {
        // With pages of 2 the three numbers come in two pages: ADIK and KANTOR with the footer,
        // then IBU once the footer is laid out, so awaitShown only succeeds after page 2 loaded.
        stub.server.setOption("contacts_page_size", 2);
        open();
        awaitShown(ADIK, KANTOR, IBU);
        // Laying out the last row again must not ask for a third page: the list, currentPage (2)
        // and the hidden progress view show the last page was recognised.
        row(2);
        ui();
        assertEquals(Arrays.asList(ADIK, KANTOR, IBU), shown());
        assertEquals(2, (int) ReflectionHelpers.getField(dialog, "currentPage"));
        assertEquals(View.GONE, dialog.findViewById(R.id.progress_view).getVisibility());
    }

    @Test
    public void tapFillsPageFieldAndCloses() {
        open();
        awaitShown(ADIK, KANTOR, IBU);
        // Row 1 is KANTOR; the tap loads a javascript: URL that writes it into the page field and
        // then dismisses the dialog.
        row(1).performClick();
        ui();
        String js = shadowOf(web).getLastLoadedUrl();
        assertTrue(js, js.contains("getElementById(\"tujuan\")") && js.contains("e.value = \"" + KANTOR + "\""));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void searchAsksServerAndClearingReloads() {
        open();
        awaitShown(ADIK, KANTOR, IBU);
        // Typing only reveals the search button; the server is asked on its click, while emptying
        // the field reloads the full list with no click.
        dialog.searchInput.setText("kan");
        assertEquals(View.VISIBLE, dialog.searchButton.getVisibility());
        dialog.searchButton.performClick();
        awaitShown(KANTOR);
        dialog.searchInput.setText("");
        awaitShown(ADIK, KANTOR, IBU);
    }

    @Test
    public void addFillsFromPhoneContactsAndBacksUp() throws Exception {
        // The phonebook number has dashes; the field later holds only digits, so the picked number
        // is stripped of separators.
        TestServer.phonebook("0813-9999-8888", "Rina");
        open();
        awaitShown(ADIK, KANTOR, IBU);
        dialog.findViewById(R.id.fab).performClick();
        BottomSheetDialog add = TestServer.dialog(BottomSheetDialog.class);
        ui();
        // Confirming with both fields empty gives a toast instead of saving.
        add.findViewById(R.id.action_confirm).performClick();
        ui();
        assertEquals("Nama dan Nomor HP harus diisi.", ShadowToast.getTextOfLatestToast());
        // The end icon belongs to the text input layout two levels above the EditText, so it is
        // looked up from there.
        View field = (View) add.findViewById(R.id.mobile).getParent().getParent();
        field.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        ui();
        assertEquals("Rina", ((TextView) add.findViewById(R.id.fullname)).getText().toString());
        assertEquals("081399998888", ((TextView) add.findViewById(R.id.mobile)).getText().toString());
        add.findViewById(R.id.action_confirm).performClick();
        assertFalse(add.isShowing());
        // The new contact comes first in the list and first on the server, so saving also backs it
        // up.
        awaitShown("081399998888", ADIK, KANTOR, IBU);
        assertEquals(Arrays.asList("081399998888", ADIK, KANTOR, IBU), onServer());
    }

    @Test
    public void duplicateNumberRefusedAndNotStoredTwice() throws Exception {
        // A local row with KANTOR already present; after loading, the count of 1 shows the
        // server's KANTOR did not add a second row.
        insert("Kantor Baru", KANTOR);
        open();
        awaitShown(ADIK, KANTOR, IBU);
        assertEquals("1", local("select count(*) from favorite_contacts where number = '" + KANTOR + "'"));
        dialog.findViewById(R.id.fab).performClick();
        BottomSheetDialog add = TestServer.dialog(BottomSheetDialog.class);
        ui();
        ((EditText) add.findViewById(R.id.fullname)).setText("Lain");
        ((EditText) add.findViewById(R.id.mobile)).setText(" " + ADIK + " ");
        add.findViewById(R.id.action_confirm).performClick();
        ui();
        assertEquals("Nomor HP sudah ada di daftar favorit.", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isShowing());
        // Three rows: the server's three numbers, with KANTOR counted once.
        assertEquals("3", local("select count(*) from favorite_contacts"));
    }

    @Test
    public void swipeDeletesWithUndo() throws Exception {
        // A local-only contact, newest, so it is listed first.
        insert("Rina", "081399998888");
        open();
        awaitShown("081399998888", ADIK, KANTOR, IBU);
        ItemTouchHelper.Callback swipe = null;
        // The swipe callback is not exposed, so it is taken from the private mCallback of the
        // ItemTouchHelper found among the list's item decorations.
        for (int i = 0; i < dialog.contactsList.getItemDecorationCount(); i++) {
            if (dialog.contactsList.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                swipe = ReflectionHelpers.getField(dialog.contactsList.getItemDecorationAt(i), "mCallback");
            }
        }
        swipe.onSwiped(holder(0), ItemTouchHelper.LEFT);
        // Half a second later the row is already gone while the snackbar still offers undo.
        TestServer.pass(500);
        assertEquals(Arrays.asList(ADIK, KANTOR, IBU), shown());
        // Undo within the snackbar's time brings the row back and leaves no deletion queued.
        dialog.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        TestServer.pass(5000);
        assertEquals(Arrays.asList("081399998888", ADIK, KANTOR, IBU), shown());
        assertFalse(prefs().contains("favorite_contacts_deleted"));

        // This time no undo: after five seconds the local row is deleted.
        swipe.onSwiped(holder(0), ItemTouchHelper.LEFT);
        TestServer.pass(5000);
        assertEquals("0", local("select count(*) from favorite_contacts where number = '081399998888'"));
        open();
        // Reopening fetches again; once the queued deletions preference is cleared, the server no
        // longer has the number.
        TestServer.await(() -> !prefs().contains("favorite_contacts_deleted"));
        assertEquals(Arrays.asList(ADIK, KANTOR, IBU), onServer());
    }

    @Test
    public void multiSelectDeleteAfterConfirmation() throws Exception {
        insert("Rina", "081399998888");
        insert("Sari", "081377776666");
        open();
        awaitShown("081377776666", "081399998888", ADIK, KANTOR, IBU);
        // A long press starts selection with row 0 and a plain click then adds row 1, giving "2
        // dipilih"; in this mode the FAB asks for confirmation instead of opening the add sheet.
        row(0).performLongClick();
        row(1).performClick();
        assertEquals("2 dipilih", ((TextView) dialog.findViewById(R.id.item_selected)).getText().toString());
        dialog.findViewById(R.id.fab).performClick();
        AlertDialog confirm = TestServer.dialog(AlertDialog.class);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ui();
        assertEquals("0", local("select count(*) from favorite_contacts where name in ('Rina', 'Sari')"));
        awaitShown(ADIK, KANTOR, IBU);
        TestServer.await(() -> !prefs().contains("favorite_contacts_deleted"));
        assertEquals(Arrays.asList(ADIK, KANTOR, IBU), onServer());
    }

    @Test
    public void backupUploadsSendsDeletionsAndStoresServerRows() throws Exception {
        long rina = insert("Rina", "081399998888");
        // A deletion already queued before the dialog opens.
        prefs().edit().putString("favorite_contacts_deleted", "[1]").commit();
        // Half a second of body delay keeps the fetch on its way long enough to change the queue
        // below.
        stub.server.setOption("body_delay_ms", 500);
        open();
        ui();
        // Queued while the fetch is on its way: kept for the next fetch.
        prefs().edit().putString("favorite_contacts_deleted", "[1,2]").commit();
        awaitShown("081399998888", ADIK, KANTOR);
        // The fetch sent only [1], so it leaves the preference as it now stands instead of
        // clearing it; IBU missing from the server shows that [1] deleted that row.
        assertEquals("[1,2]", prefs().getString("favorite_contacts_deleted", null));
        assertEquals(Arrays.asList("081399998888", ADIK, KANTOR), onServer());
        // After upload the local row is marked backed up and has a non-zero uid from the server.
        assertEquals("1", local("select backup from favorite_contacts where id = " + rina));
        assertNotEquals("0", local("select uid from favorite_contacts where id = " + rina));
        assertEquals("3", local("select count(*) from favorite_contacts where backup = 1"));
        open();
        // The next fetch sends [1,2] and clears the queue; the server then also loses KANTOR.
        TestServer.await(() -> !prefs().contains("favorite_contacts_deleted"));
        assertEquals(Arrays.asList("081399998888", ADIK), onServer());
    }

    @Test
    public void oldFavoritesMigratedOnce() throws Exception {
        // Favourites in the older preference format, a JSON array of name and phone.
        prefs().edit().putString("favorite_contact_list", "[{\"name\": \"Lama\", \"phone\": \"085700001111\"}]").commit();
        open();
        awaitShown("085700001111", ADIK, KANTOR, IBU);
        // After migration the old key is removed, so it runs only once, and the contact is both
        // stored locally and uploaded.
        assertFalse(prefs().contains("favorite_contact_list"));
        assertEquals("Lama", local("select name from favorite_contacts where number = '085700001111'"));
        assertTrue(onServer().contains("085700001111"));
    }

    @Test
    public void failedFirstPageFallsBackToLocalFilteredLive() {
        insert("Rina", "081399998888");
        insert("Sari", "081377776666");
        // A token the server will not accept makes the first page fail, so the dialog shows local
        // rows only, backup is disabled, and search filters as the user types with the search
        // button hidden.
        prefs().edit().putString("auth_token", "salah").commit();
        open();
        awaitShown("081377776666", "081399998888");
        assertFalse(dialog.backupEnabled);
        dialog.searchInput.setText("rin");
        awaitShown("081399998888");
        assertEquals(View.GONE, dialog.searchButton.getVisibility());
    }
}
