/*
 * Drives MenuTabPageActivity under Robolectric against the TestServer rule. The activity shows the
 * menu page named by the "id" extra as chip-labelled tabs of items, with search, list or grid
 * mode, a banner and bottom navigation. openMain arrives through the signed-in home screen's
 * bottom Menu item; other tests build the page directly with open(id) and then call rendered().
 * Tab contents are read from TabPagerAdapter fragments as their texts, one line each. The
 * list_mode and custom_bottom_menu preferences carry state from one page instance to the next.
 */
package com.w38s;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.Chip;
import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import adapters.TabPagerAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** MenuTabPageActivity: jobs against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTabPageActivityTest {
    /**
     * stub.home signs an account in and returns the home screen, and stub.signIn only signs in;
     * tests need one of these before the page will stay open.
     */
    @Rule
    public TestServer stub = new TestServer();

    /**
     * Replaced by openMain or by open followed by rendered; tabs, tabText and items all read this
     * field.
     */
    private MenuTabPageActivity page;

    /** The home screen's bottom "Menu" item opens the main menu page. */
    private void openMain() {
        HomeActivity home = stub.home("demo");
        home.findViewById(R.id.bottom_nav_menu).performClick();
        Intent intent = TestServer.nextStarted(home);
        // The home screen's Menu item requests the page with id "main", the same id the tests open
        // directly.
        assertEquals("main", intent.getStringExtra("id"));
        page = Robolectric.buildActivity(MenuTabPageActivity.class, intent).setup().get();
        rendered();
    }

    /** Waits until the page's answer is shown (the search box appears with it). */
    private void rendered() {
        // Visibility of the search box is the sign that the server's answer is displayed; the
        // short pass afterwards lets the tabs settle.
        TestServer.await(() -> page.findViewById(R.id.search_input_layout).getVisibility() == View.VISIBLE);
        TestServer.pass(10);
    }

    private MenuTabPageActivity open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuTabPageActivity.class);
        // A null id builds the intent without the extra, which lets the test check that the page
        // backs out.
        return Robolectric.buildActivity(MenuTabPageActivity.class, id == null ? intent : intent.putExtra("id", id)).setup().get();
    }

    private TabPagerAdapter tabs() {
        return (TabPagerAdapter) ((ViewPager2) page.findViewById(R.id.viewPager2)).getAdapter();
    }

    private String tabText(int i) {
        // A short pass before reading lets a tab's view catch up after a filter or mode change;
        // texts yields lines such as "Telkomsel\nIndosat\n".
        TestServer.pass(10);
        return TestServer.texts(tabs().getFragment(i).getView());
    }

    @Test
    public void opensThePageWithItsTitleChipsAndItems() {
        openMain();
        assertFalse(page.isFinishing());
        // The main page's answer: title "Pulsa & Data", chips "Pulsa" and "Listrik", with two
        // items on each tab.
        assertEquals("Pulsa & Data", page.getSupportActionBar().getTitle());
        TabLayout chips = page.findViewById(R.id.tabs);
        assertEquals("Pulsa", ((Chip) chips.getTabAt(0).getCustomView()).getText().toString());
        assertEquals("Listrik", ((Chip) chips.getTabAt(1).getCustomView()).getText().toString());
        assertEquals("Telkomsel\nIndosat\n", tabText(0));
        assertEquals("Token PLN\nTagihan PLN\n", tabText(1));
    }

    @Test
    public void withoutSignInOpensLoginAndWithoutIdBacksOut() {
        // Signed out, the page finishes and starts LoginActivity; once signed in, a missing id
        // still finishes it.
        MenuTabPageActivity signedOut = open("main");
        assertTrue(signedOut.isFinishing());
        assertEquals(LoginActivity.class.getName(), TestServer.nextStarted(signedOut).getComponent().getClassName());
        stub.signIn("demo");
        assertTrue(open(null).isFinishing());
    }

    @Test
    public void searchFiltersEveryTabAndClearingResetsTheFilter() {
        openMain();
        ((EditText) page.findViewById(R.id.search_input)).setText("INDO");
        // "INDO" matches "Indosat", so the filter ignores case. The 450 ms pass lets the filter
        // apply before the tabs are read.
        TestServer.pass(450);
        TestServer.await(() -> tabText(0).equals("Indosat\n"));
        // A tab with no match shows an empty message and a clear link; tapping the link empties
        // the search box and restores both tabs.
        assertEquals("Tidak ada item yang cocok\nHapus pencarian\n", tabText(1));
        tabs().getFragment(1).getView().findViewById(R.id.tab_clear_search_product).performClick();
        assertEquals("", ((EditText) page.findViewById(R.id.search_input)).getText().toString());
        TestServer.pass(450);
        TestServer.await(() -> tabText(1).equals("Token PLN\nTagihan PLN\n"));
        assertEquals("Telkomsel\nIndosat\n", tabText(0));
    }

    @Test
    public void gridModeSwitchesEveryTabAndIsRestored() {
        openMain();
        page.findViewById(R.id.grid_mode_button).performClick();
        // Grid mode is saved as "grid" under list_mode and applied to every tab at once.
        assertEquals("grid", PreferenceManager.getDefaultSharedPreferences(page).getString("list_mode", null));
        for (int i = 0; i < 2; i++) assertTrue(items(i).getLayoutManager() instanceof GridLayoutManager);
        page = open("main");
        rendered();
        // A new page reads list_mode back, disables the button for the mode already active and
        // opens its tabs in grid.
        assertFalse(page.findViewById(R.id.grid_mode_button).isEnabled());
        assertTrue(items(1).getLayoutManager() instanceof GridLayoutManager);
        page.findViewById(R.id.list_mode_button).performClick();
        assertFalse(items(1).getLayoutManager() instanceof GridLayoutManager);
        assertEquals("list", PreferenceManager.getDefaultSharedPreferences(page).getString("list_mode", null));
    }

    private RecyclerView items(int tab) {
        return tabs().getFragment(tab).getView().findViewById(R.id.tab_items_product);
    }

    @Test
    public void chipSelectsItsTabAndIsHighlighted() {
        openMain();
        TabLayout chips = page.findViewById(R.id.tabs);
        Chip listrik = (Chip) chips.getTabAt(1).getCustomView();
        listrik.performClick();
        TestServer.pass(10);
        // Tapping chip 1 moves the pager to index 1; the selected chip's text turns white and the
        // others' does not.
        assertEquals(1, ((ViewPager2) page.findViewById(R.id.viewPager2)).getCurrentItem());
        assertEquals(Color.WHITE, listrik.getCurrentTextColor());
        assertTrue(((Chip) chips.getTabAt(0).getCustomView()).getCurrentTextColor() != Color.WHITE);
    }

    @Test
    public void bannerSlideOpensItsLink() {
        openMain();
        View image = page.findViewById(R.id.banner_container).findViewById(R.id.banner_image_product);
        ((View) image.getParent()).performClick();
        Intent link = TestServer.nextStarted(page);
        assertEquals(HomeActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("order?product_id=pulsa", link.getStringExtra(HomeActivity.EXTRA_PATH));
    }

    @Test
    public void bottomNavigationOpensItsScreensAndTakesTheCustomMenu() {
        openMain();
        BottomNavigationView nav = page.findViewById(R.id.bottom_navigation);
        assertEquals(View.VISIBLE, nav.getVisibility());
        // On the main page the bar is visible with Menu checked; Notification opens
        // NotificationActivity.
        assertTrue(nav.getMenu().findItem(R.id.bottom_nav_menu).isChecked());
        nav.findViewById(R.id.bottom_nav_notification).performClick();
        assertEquals(NotificationActivity.class.getName(), TestServer.nextStarted(page).getComponent().getClassName());

        // A custom menu of two items: the Menu entry and a link titled "Promo" with url "promo".
        // It only takes effect on a newly opened page.
        PreferenceManager.getDefaultSharedPreferences(page).edit().putString("custom_bottom_menu",
                "{\"items\":[{\"id\":\"menu\"},{\"id\":\"link\",\"title\":\"Promo\",\"url\":\"promo\"}]}").commit();
        page = open("main");
        rendered();
        nav = page.findViewById(R.id.bottom_navigation);
        assertEquals(2, nav.getMenu().size());
        nav.findViewById(nav.getMenu().getItem(1).getItemId()).performClick();
        // The link item opens an intent whose EXTRA_PATH is its url.
        assertEquals("promo", TestServer.nextStarted(page).getStringExtra(HomeActivity.EXTRA_PATH));
    }

    @Test
    public void upGoesBackOnlyWhenThePageOffersIt() {
        openMain();
        MenuTabPageActivity main = page;
        // The "belanja" page shows neither an Up button nor the bottom bar, while Up on the main
        // page finishes it.
        page = open("belanja");
        rendered();
        assertNull(upButton(page));
        assertEquals(View.GONE, page.findViewById(R.id.bottom_navigation).getVisibility());
        upButton(main).performClick();
        assertTrue(main.isFinishing());
    }

    /** The toolbar's navigation (Up) button, or null when none shows. */
    private static View upButton(MenuTabPageActivity activity) {
        // Finds Up by matching an ImageButton's drawable to the toolbar's navigation icon.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) return child;
        }
        return null;
    }

    @Test
    public void pageWithoutTabsOpens() {
        stub.home("demo");
        // A page whose answer has no tabs still renders, with zero tabs, and stays open.
        page = open("kosong");
        rendered();
        assertEquals(0, tabs().getItemCount());
        assertFalse(page.isFinishing());
    }

    @Test
    public void missingPageToastsAndBacksOutWhileARefusedRequestShowsTheMessageAndStays() {
        stub.home("demo");
        MenuTabPageActivity missing = open("tidak-ada");
        // The unknown id "tidak-ada" produces the toast "Halaman tidak ditemukan." and the page
        // finishes.
        TestServer.await(missing::isFinishing);
        assertEquals("Halaman tidak ditemukan.", ShadowToast.getTextOfLatestToast());

        // A token the server refuses makes the request fail. Its message shows in a dialog and the
        // page stays open.
        PreferenceManager.getDefaultSharedPreferences(missing).edit().putString("auth_token", "kedaluwarsa").commit();
        MenuTabPageActivity refused = open("main");
        TestServer.await(() -> !TestServer.dialogText().isEmpty());
        assertFalse(refused.isFinishing());
    }
}
