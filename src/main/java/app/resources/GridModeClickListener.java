/*
 * Holds the tab page's views and adapter so that a click can hand them all to
 * MenuTabPageActivity.selectGridMode, which does the switching. The listener keeps no state of its
 * own. Both mode buttons are passed, and the clicked view goes along as the last argument.
 */
package app.resources;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.w38s.MenuTabPageActivity;

import adapters.TabPagerAdapter;

/**
 * The grid-mode button of a menu tab page: switches every tab of the page to the grid.
 */
public class GridModeClickListener implements View.OnClickListener {

    private final MenuTabPageActivity activity;
    private final MaterialButton gridModeBtn;
    private final MaterialButton listModeBtn;
    private final TabPagerAdapter adapter;
    private final ViewPager2 viewPager;
    private final TabLayout tabLayout;

    /**
     * The references are kept as given and used at click time, so they must be the page's live
     * views.
     */
    public GridModeClickListener(MenuTabPageActivity activity, MaterialButton gridModeBtn, MaterialButton listModeBtn,
            TabPagerAdapter adapter, ViewPager2 viewPager, TabLayout tabLayout) {
        this.activity = activity;
        this.gridModeBtn = gridModeBtn;
        this.listModeBtn = listModeBtn;
        this.adapter = adapter;
        this.viewPager = viewPager;
        this.tabLayout = tabLayout;
    }

    @Override
    public void onClick(View v) {
        MenuTabPageActivity.selectGridMode(activity, gridModeBtn, listModeBtn, adapter, viewPager, tabLayout, v);
    }
}
