package com.w38s;

import models.ProductType;
import app.favorites.ui.MessageHelper;
import app.net.ApiClient;
import app.net.BottomMenuBuilder;
import app.net.MenuClickHandler;
import app.net.ToastHelper;
import app.resources.GridModeClickListener;
import app.resources.TabItemListener;
import adapters.ItemListFilter;
import adapters.TabPagerAdapter;
import banner.BannerView;
import settings.TabPageFragment;
import theme.ThemeColors;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one menu tab page, chosen by the "id" intent extra. The page has a title, an optional
 * banner, one chip-styled tab per "tabs" entry, a list/grid toggle and a search box that filters
 * every tab.
 */
public class MenuTabPageActivity extends ActivityResultHost {

    Toolbar toolbar;

    public void menuClickListener(MenuItem item) {
        MenuClickHandler.handle(MenuTabPageActivity.this,item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
        setContentView(R.layout.activity_menu_tab_page);

        // Toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Both the access token and the account id must be non-empty. Otherwise this activity
        // finishes and the login screen opens instead.
        if(!session.getSavedToken().isEmpty() && !session.getSavedUsername().isEmpty()) {
            String id = getIntent().getStringExtra("id");
            // Without an "id" extra there is no page to request, so the screen backs out.
            if (id != null) {

                loadMenuTabPage(id);

            } else {

                this.getOnBackPressedDispatcher().onBackPressed();
                finish();
            }
        }else{

            finish();
            startActivity(new Intent(MenuTabPageActivity.this,LoginActivity.class));

        }

    }







    /**
     * Converts dp to pixels with the system display density, and the cast drops the fraction. For
     * example, 6dp at density 2.75 gives 16.5, which becomes 16px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }



    /**
     * Load the menu tab page data
     * @param id - The id of the menu tab page
     */
    private void loadMenuTabPage(String id){
        Map<String, String> params = session.createParams();
        // The page id is sent as a nested request key on top of the shared request parameters.
        params.put("requests[menu_tab_page][id]",id);

        ApiClient apiClient = new ApiClient(MenuTabPageActivity.this);
        apiClient.post(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                ToastHelper.make(context, errorMessage, Toast.LENGTH_SHORT,ToastHelper.ERROR).show();
                MenuTabPageActivity.this.getOnBackPressedDispatcher().onBackPressed();
            }

            @Override
            public void onSuccess(String response) {
                try {

                    JSONObject json = new JSONObject(response);
                    // A top-level "success" of false shows the message and stays on screen. A
                    // missing "menu_tab_page" backs out silently. A nested "success" of false
                    // toasts its message and backs out.
                    if(json.getBoolean("success")){

                        if(json.has("menu_tab_page")){

                            if(json.getJSONObject("menu_tab_page").getBoolean("success")){

                                renderPage(json.getJSONObject("menu_tab_page").getJSONObject("results"));
                            }else{
                                ToastHelper.make(context, json.getJSONObject("menu_tab_page").getString("message"), Toast.LENGTH_SHORT,ToastHelper.ERROR).show();
                                MenuTabPageActivity.this.getOnBackPressedDispatcher().onBackPressed();
                            }

                        }else{

                            MenuTabPageActivity.this.getOnBackPressedDispatcher().onBackPressed();
                        }

                    }else{

                        MessageHelper.show(context, json.getString("message"),false);
                    }

                } catch (JSONException e) {
                    ToastHelper.make(context, e.getMessage(), Toast.LENGTH_SHORT,ToastHelper.ERROR).show();
                    MenuTabPageActivity.this.getOnBackPressedDispatcher().onBackPressed();
                }

            }
        });

    }



    /**
     * Render the page
     * @param options - The results of the menu tab page request
     */
    private void renderPage(JSONObject options) throws JSONException {

        if (getSupportActionBar() != null) {

            getSupportActionBar().setTitle(options.getString("title"));
        }

        EditText searchInput = findViewById(R.id.search_input);
        searchInput.removeTextChangedListener(null);



        // Get the TabLayout from the Activity
        TabLayout tabLayout = findViewById(R.id.tabs);
        ViewPager2 viewPager = findViewById(R.id.viewPager2);
        // Starts from an empty tab strip and an empty banner container before filling them from
        // this response.
        tabLayout.removeAllTabs();

        findViewById(R.id.more_button_layout).setVisibility(View.GONE);
        findViewById(R.id.search_icon).setVisibility(View.GONE);
        findViewById(R.id.back_search).setVisibility(View.GONE);
        findViewById(R.id.search_input_layout).setVisibility(View.VISIBLE);


        tabLayout.setVisibility(View.VISIBLE);





        LinearLayout bannerContainer = findViewById(R.id.banner_container);
        bannerContainer.removeAllViews();

        // Add the banner to the banner container
        if(options.has("banner")) {
            JSONObject bannerObj = options.getJSONObject("banner");

            // When "banner" is present, its "contents" array is required. An empty array adds no
            // banner at all.
            JSONArray items = bannerObj.getJSONArray("contents");
            if(items.length() > 0) {

                BannerView.Data data = new BannerView.Data();

                for (int i = 0;i<items.length();i++){
                    BannerView.Data.Item item = new BannerView.Data.Item();
                    item.image = items.getJSONObject(i).getString("image");
                    item.url = items.getJSONObject(i).getString("url");
                    data.items.add(item);
                }

                // An absent "config" is passed to the parser as an empty object, never as null.
                data.config = BannerView.Data.ConfigParser.parse(
                        bannerObj.has("config") ? bannerObj.getJSONObject("config") : new JSONObject()
                );


                BannerView bannerView = new BannerView(MenuTabPageActivity.this,data);
                bannerContainer.addView(bannerView.build().view);
            }
        }


        // Only the stored value "list" means list mode. Any other stored value means grid, and a
        // missing preference defaults to list.
        boolean isListMode = session.getPreferences().getString("list_mode", "list").equals("list");

        TabPagerAdapter adapter = new TabPagerAdapter(this);



        // Tab order follows the "tabs" array. That order fixes the adapter positions, the chip
        // positions and the initial selection.
        for (ProductType data : ProductType.fromJsonArray(options.getJSONArray("tabs"))) {


            adapter.addPage(TabPageFragment
                            .newInstance(
                                    data.getItems(),isListMode)
                            .setClearSearchListener( new TabItemListener(MenuTabPageActivity.this, searchInput, adapter, viewPager, tabLayout))
                    , data.getTitle(), data.getCode());



        }

        // Pages are rebuilt from the server response, so saved pager state is not restored into
        // them.
        viewPager.setSaveFromParentEnabled(false); // Disable state restoration
        viewPager.setAdapter(adapter);


        // Set up TabLayoutMediator to link TabLayout with ViewPager2
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {

            createTabChip(adapter, tabLayout, tab, position);

        }).attach();



        // Keeping every page alive keeps each fragment's view created. updatePagerHeight and the
        // mode switches then find a view for any tab, not just the visible one. The pager takes
        // no limit below 1, which a page without tabs would give.
        viewPager.setOffscreenPageLimit(Math.max(1, adapter.getItemCount())); // Keep all pages loaded
        // The selection listener only fires on later changes, so the first tab is highlighted here
        // by hand.
        highlightTab(tabLayout,0);

        // Highlight the chip of the selected tab
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                highlightTab(tabLayout,tab.getPosition());

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        // Apply left and right margins (wider outer margin on the first and last tab)
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // Tab views are children of the TabLayout's first child, so index i lines up with tab
            // position i.
            View tabView = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();

            if (tabLayout.getTabCount() == 1) {
                // Only one tab -> treated like the first tab
                params.setMargins(dpToPx(16), 0, dpToPx(6), 0);
            } else if (i == 0) {
                params.setMargins(dpToPx(16), 0, dpToPx(6), 0); // left margin
            } else if (i == tabLayout.getTabCount() - 1) {
                params.setMargins(dpToPx(6), 0, dpToPx(16), 0); // right margin
            } else {
                params.setMargins(dpToPx(6), 0, dpToPx(6), 0);
            }

            tabView.requestLayout();


        }

        // Grid and list mode buttons
        MaterialButton gridModeBtn = findViewById(R.id.grid_mode_button);
        MaterialButton listModeBtn = findViewById(R.id.list_mode_button);
        gridModeBtn.setOnClickListener(new GridModeClickListener(MenuTabPageActivity.this, gridModeBtn,listModeBtn, adapter, viewPager, tabLayout));
        listModeBtn.setOnClickListener(view->setListMode(listModeBtn,gridModeBtn, adapter, viewPager, tabLayout,view));


        // Set the current page view mode
        if(isListMode){
            // Clicking programmatically runs the same handler as a user tap. Button enabled states
            // and every fragment's mode then match the stored preference, which is rewritten with
            // the same value.
            listModeBtn.performClick();
        }else{
            gridModeBtn.performClick();
        }

        // Determine if the back button should be displayed
        if (options.getJSONObject("options").getBoolean("show_back_btn")) {

            toolbar.setNavigationOnClickListener(view -> MenuTabPageActivity.this.onBackClick(view));

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Show back button
            }
        }

        // Determine if the bottom menu should be displayed
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        if(options.getJSONObject("options").getBoolean("show_bottom_nav")) {
            // The local "hide_bottom_menu" setting overrides the server's request to show the
            // bottom menu.
            if(!(boolean) session.getConfigValue("hide_bottom_menu", false)) {
                Menu menu = bottomNavigationView.getMenu();
                menu.findItem(R.id.bottom_nav_menu).setChecked(true);

                if(session.getPreferences().getString("custom_bottom_menu", null) != null){

                    // A malformed stored custom menu is ignored and the existing menu items stay
                    // as they are.
                    try {
                        BottomMenuBuilder.build(context,bottomNavigationView,new JSONObject(session.getPreferences().getString("custom_bottom_menu", "{}")));

                    } catch (JSONException ignored) {
                    }
                }

                // This runs after the custom build, so setupMenuItem covers the items that are
                // actually present.
                for (int i = 0; i < menu.size(); i++) {

                    setupMenuItem(menu.getItem(i));
                }

                bottomNavigationView.setVisibility(View.VISIBLE);
            }else{
                // With no bottom menu shown, the container's padding is removed.
                findViewById(R.id.main_container).setPadding(0,0,0,0);
            }
        }else{
            findViewById(R.id.main_container).setPadding(0,0,0,0);
        }


        // Debounce timer for search
        Handler handler = new Handler();
        Runnable filterRunnable = ()->{
            applySearchFilter( adapter, searchInput);
        };

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable)  {
                // Each edit cancels the pending filter run. Filtering therefore happens once,
                // 400ms after the last keystroke, rather than on every character.
                handler.removeCallbacks(filterRunnable);
                handler.postDelayed(filterRunnable, 400); // 400ms debounce
            }
        });

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Pages differ in content height, so the pager is resized to fit each newly
                // selected page.
                updatePagerHeight(adapter,viewPager,position);

            }
        });




    }









    // Capture the clear button of the search text input
    public static void clearSearch(MenuTabPageActivity activity, EditText searchInput, TabPagerAdapter adapter, ViewPager2 viewPager, TabLayout tabLayout, View view){
        activity.clearSearchText( searchInput, adapter,viewPager, tabLayout, view);
    }

    // Capture the click on the grid mode button
    public static void selectGridMode(MenuTabPageActivity activity, MaterialButton gridModeBtn, MaterialButton listModeBtn, TabPagerAdapter adapter, ViewPager2 viewPager, TabLayout tabLayout, View view){
        activity.setGridMode(gridModeBtn, listModeBtn, adapter, viewPager, tabLayout, view);
    }

    /**
     * Clear the search text and refresh the current page
     * @param searchInput - The search text input
     * @param adapter - The tab pager adapter
     * @param viewPager - The view pager
     * @param tabLayout - The tab layout
     * @param view - The view that was clicked
     */
    private void clearSearchText(EditText searchInput, TabPagerAdapter adapter, ViewPager2 viewPager, TabLayout tabLayout, View view){
        searchInput.setText("");
        // Clearing the text triggers the 400ms debounced filter. Waiting 500ms re-measures the
        // page after that filter has run, so the height fits the unfiltered list.
        new Handler().postDelayed(()-> refreshCurrentPage( adapter,  viewPager, tabLayout),500);
    }




    /**
     * Refresh the current page
     * @param adapter - The tab pager adapter
     * @param viewPager - The view pager
     * @param tabLayout - The tab layout
     */
    private void refreshCurrentPage(TabPagerAdapter adapter, ViewPager2 viewPager, TabLayout tabLayout){
        updatePagerHeight(adapter,viewPager, tabLayout.getSelectedTabPosition());
    }

    /**
     * Set the grid mode for the tab pager adapter
     * @param gridModeBtn The grid mode button
     * @param listModeBtn The list mode button
     * @param adapter The tab pager adapter
     * @param viewPager The view pager
     * @param tabLayout The tab layout
     * @param view The view that was clicked
     */
    private void setGridMode(MaterialButton gridModeBtn, MaterialButton listModeBtn, TabPagerAdapter adapter, ViewPager2 viewPager, TabLayout tabLayout,View view){
        // The disabled button marks the active mode. The other one is re-enabled so it can be
        // tapped.
        gridModeBtn.setEnabled(false);
        listModeBtn.setEnabled(true);
        session.getPreferences().edit().putString("list_mode", "grid").apply();


        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every page is cast to TabPageFragment, which holds for all pages added in
            // renderPage.
            TabPageFragment fragment = (TabPageFragment) adapter.getFragment(i);
            fragment.setListMode(false);

        }

        // Switching between list and grid changes content height, so the visible page is
        // re-measured.
        updatePagerHeight(adapter,viewPager, tabLayout.getSelectedTabPosition());


    }


    /**
     * Set the list mode for the tab pager adapter
     * @param listModeBtn The list mode button
     * @param gridModeBtn The grid mode button
     * @param adapter The tab pager adapter
     * @param viewPager The view pager
     * @param tabLayout The tab layout
     * @param view The view that was clicked
     */
    private void setListMode(MaterialButton listModeBtn, MaterialButton gridModeBtn, TabPagerAdapter adapter, ViewPager2 viewPager, TabLayout tabLayout, View view){
        listModeBtn.setEnabled(false);
        gridModeBtn.setEnabled(true);
        session.getPreferences().edit().putString("list_mode", "list").apply();

        for (int i = 0; i < adapter.getItemCount(); i++) {

            TabPageFragment fragment = (TabPageFragment) adapter.getFragment(i);
            fragment.setListMode(true);

        }
        updatePagerHeight(adapter,viewPager, tabLayout.getSelectedTabPosition());

    }


    /**
     * Click listener for the back button
     * @param view The view that was clicked
     */
    private void onBackClick(View view){
        this.getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Apply the search filter to the tab pager adapter
     * @param adapter The tab pager adapter
     * @param searchInput The search input
     */
    private static void applySearchFilter(TabPagerAdapter adapter, EditText searchInput){
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ItemListFilter itemFilter = ((TabPageFragment) adapter.getFragment(i)).getItemFilter();

            // A fragment whose filter is not ready yet is skipped. It will not be filtered until
            // the text changes again.
            if(itemFilter != null){
                itemFilter.getFilter().filter(searchInput.getText().toString());
            }
        }
    }

    private void createTabChip(TabPagerAdapter adapter, TabLayout tabLayout, TabLayout.Tab tab, int position) {
        Chip chip = (Chip) View.inflate(context, R.layout.tab_chip_layout, null);
        // The chip carries its tab position as its tag.
        chip.setTag(position);
        chip.setText(adapter.getPageTitle(position));

        // The chip takes the click itself, so it selects its tab explicitly.
        chip.setOnClickListener(v -> selectTab(tabLayout, tab, v));
        tab.setCustomView(chip);
    }

    /**
     * Highlight the selected tab
     * @param tabLayout The tab layout
     * @param activePosition The position of the active tab
     */
    private void highlightTab(TabLayout tabLayout, int activePosition) {

        // The active chip gets a primary fill with white text. Others get the theme surface
        // colour, with white passed as the fallback, and primary text. Every chip keeps a primary
        // stroke.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null) continue;

            boolean isActive = tab.getPosition() == activePosition;
            Chip chip = (Chip) tab.getCustomView();

            if (chip != null) {
                chip.setChipBackgroundColor(
                        ColorStateList.valueOf(isActive
                                ? context.getResources().getColor(R.color.colorPrimary)
                                : ThemeColors.getColor(context, com.google.android.material.R.attr.colorSurface,Color.WHITE))
                );

                if (isActive) {
                    chip.setTextColor(Color.WHITE);
                } else {
                    chip.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                }

                chip.setChipStrokeColor(ColorStateList.valueOf(context.getResources().getColor(R.color.colorPrimary)));

            }
        }
    }


    /**
     * Update the pager height to match the height of the active fragment
     * @param adapter The tab pager adapter
     * @param viewPager The view pager
     * @param position The position of the active fragment
     */
    private void updatePagerHeight(TabPagerAdapter adapter, ViewPager2 viewPager,int position){

        // A page without tabs has no selected tab (-1) and no page to measure.
        if (position < 0) return;

        // Set the ViewPager height here
        View view = adapter.getFragment(position).getView();

        // A page whose view is not created yet leaves the height unchanged. The cast below
        // requires the pager to sit in a LinearLayout.
        if(view != null) {
            view.requestLayout();  // Request layout for this view
            // A view that has not been laid out yet has width 0 and is measured at that width.
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY), // Specify exact width available in parent
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED) // No limit for height so it can resize
            );
            // Check if we need to update the ViewPager's layout params
            if (viewPager.getLayoutParams().height != view.getMeasuredHeight()) {
                ((LinearLayout.LayoutParams) viewPager.getLayoutParams()).height = view.getMeasuredHeight();
            }

        }
    }

    private static void selectTab(TabLayout tabLayout, TabLayout.Tab tab, View v) {

        tabLayout.selectTab(tab);
    }
}
