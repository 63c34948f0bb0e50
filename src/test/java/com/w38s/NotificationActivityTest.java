/*
 * Exercises the notification screen under Robolectric against the TestServer rule's stub server,
 * signed in as "demo". Each test opens the screen through open(), which signs in and then builds
 * the activity. page() switches the ViewPager2 to a tab and waits for that tab's fragment to
 * finish loading before reading its texts, and pickFilter() drives the filter dialog. Marking all
 * as read or deleting finishes the screen and starts it again, so those tests take the next
 * started intent and pass it to open(Intent) before checking the reloaded lists.
 */
package com.w38s;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import adapters.TabPagerAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NotificationActivity, for the signed-in account "demo" of the seed. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {
    @Rule
    public TestServer stub = new TestServer();

    private NotificationActivity screen;

    /** The screen as the bottom navigation opens it (no extras), or as it restarts itself. */
    private void open(Intent intent) {
        // Checks the intent's target first, so a restart that leads to another screen fails here
        // rather than in a later lookup.
        assertEquals(NotificationActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the screen is visible and its first loads are
        // under way when open returns.
        screen = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
    }

    private void open() {
        // Signing in must come before building, because the screen loads the account's
        // notifications as it starts.
        stub.signIn("demo");
        open(new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class));
    }

    /** The texts the tab page at this position lists once loaded. */
    private String page(int position) {
        ViewPager2 pager = screen.findViewById(R.id.viewPager2);
        // Passing false switches the page without a smooth scroll, so the fragment for that
        // position is current at once.
        pager.setCurrentItem(position, false);
        Fragment fragment = ((TabPagerAdapter) pager.getAdapter()).getFragment(position);
        // A loaded page has a view whose progress indicator is GONE; until then its list may still
        // be empty.
        TestServer.await(() -> fragment.getView() != null
                && fragment.getView().findViewById(R.id.notification_progress).getVisibility() == View.GONE);
        // Gives the rows a short time to be bound after the progress indicator hides, before their
        // texts are collected.
        TestServer.pass(100);
        return TestServer.texts(fragment.getView());
    }

    private void pickFilter(int position) {
        shadowOf(screen).clickMenuItem(R.id.filter_menu);
        AlertDialog dialog = TestServer.dialog(AlertDialog.class);
        // The item click selects the filter at this list position, and the positive button
        // confirms it.
        dialog.getListView().performItemClick(null, position, position);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the queued work from the confirmation run before the caller looks for the screen's
        // restart.
        TestServer.pass(0);
    }

    @Test
    public void tabsListTheAccountsNotificationsByType() {
        open();
        TabLayout tabs = screen.findViewById(R.id.tabs);
        // There are three tabs (all, unread, read), and the titles must carry the three matching
        // strings.
        assertEquals(3, tabs.getTabCount());
        String titles = TestServer.texts(tabs);
        assertTrue(titles.contains(screen.getString(R.string.tab_notifications_all)));
        assertTrue(titles.contains(screen.getString(R.string.tab_notifications_unread)));
        assertTrue(titles.contains(screen.getString(R.string.tab_notifications_read)));
        String all = page(0);
        assertTrue(all.contains("Selamat datang") && all.contains("Transaksi sukses") && all.contains("Promo akhir tahun"));
        // This seed text must not appear anywhere in the demo account's lists.
        assertFalse(all.contains("Akun terverifikasi"));
        String unread = page(1);
        assertTrue(unread.contains("Transaksi sukses") && unread.contains("Promo akhir tahun"));
        // A notification that is already read is left off the unread tab but shown on the read
        // tab.
        assertFalse(unread.contains("Selamat datang"));
        String read = page(2);
        assertTrue(read.contains("Selamat datang"));
        assertFalse(read.contains("Promo akhir tahun"));
    }

    @Test // with a refusal (an expired session): the server's message
    public void markAllAsReadReloadsTheListsOrShowsTheRefusal() {
        open();
        // Marking all as read shows a toast and makes the screen finish and start itself again.
        shadowOf(screen).clickMenuItem(R.id.mark_as_read_menu);
        Intent again = TestServer.nextStarted(screen);
        assertEquals(screen.getString(R.string.notifications_marked_as_read_message), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        open(again);
        // After the reload the unread tab shows the empty-list text, and a formerly unread item
        // appears under read.
        assertTrue(page(1).contains(screen.getString(R.string.notifications_empty)));
        assertTrue(page(2).contains("Promo akhir tahun"));
        // Replaces the stored token so the next request is refused as an expired session; commit()
        // writes it before the click that follows.
        LoginActivityTest.prefs().edit().putString("auth_token", "kedaluwarsa").commit();
        shadowOf(screen).clickMenuItem(R.id.mark_as_read_menu);
        TestServer.await(() -> TestServer.dialogText().contains("Sesi login tidak valid"));
        // A refusal shows the server's message in a dialog and leaves the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test // "Sudah dibaca" first, then "Semua"
    public void deleteByFilterRemovesWhatTheFilterNames() {
        open();
        // Position 0 is the read filter, which deletes only notifications that are already read.
        pickFilter(0);
        Intent again = TestServer.nextStarted(screen);
        assertEquals(screen.getString(R.string.notifications_deleted_message), ShadowToast.getTextOfLatestToast());
        open(again);
        String all = page(0);
        // The read welcome item is gone while the unread promo remains.
        assertFalse(all.contains("Selamat datang"));
        assertTrue(all.contains("Promo akhir tahun"));
        pickFilter(1);
        open(TestServer.nextStarted(screen));
        // Position 1 deletes everything, so the all tab shows the empty-list text.
        assertTrue(page(0).contains(screen.getString(R.string.notifications_empty)));
    }

    @Test
    public void upGoesBack() {
        open();
        // android.R.id.home is the toolbar's up button, which finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
