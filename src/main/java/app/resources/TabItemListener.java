/*
 * Captures the search field, adapter, pager and tab bar when it is built. On each click it passes
 * them, with the clicked view, to MenuTabPageActivity.clearSearch, which does the clearing.
 */
package app.resources;

import android.view.View;
import android.widget.EditText;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.w38s.MenuTabPageActivity;

import adapters.TabPagerAdapter;

/**
 * The "clear search" action of a tab page: empties the page's search box and re-fits the pager.
 */
public class TabItemListener implements View.OnClickListener {

    private final MenuTabPageActivity activity;
    private final EditText searchInput;
    private final TabPagerAdapter adapter;
    private final ViewPager2 viewPager;
    private final TabLayout tabLayout;

    /**
     * Nothing is checked here; a null argument reaches clearSearch unchanged.
     */
    public TabItemListener(MenuTabPageActivity activity, EditText searchInput, TabPagerAdapter adapter,
            ViewPager2 viewPager, TabLayout tabLayout) {
        this.activity = activity;
        this.searchInput = searchInput;
        this.adapter = adapter;
        this.viewPager = viewPager;
        this.tabLayout = tabLayout;
    }

    @Override
    public void onClick(View v) {
        MenuTabPageActivity.clearSearch(activity, searchInput, adapter, viewPager, tabLayout, v);
    }
}
