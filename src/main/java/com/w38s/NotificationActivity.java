/*
 * Shows notifications in three tabbed pages and lets the user mark all as read or delete them by
 * filter. Both actions post the session parameters to the server behind a non-cancelable loading
 * dialog. On success they restart the activity from its own intent, so every page is rebuilt with
 * fresh data. The filter dialog's callbacks share the filterType field: opening sets it, selecting
 * changes it, and confirming reads it.
 */
package com.w38s;

import app.net.ApiClient;
import app.net.ToastHelper;
import app.favorites.ui.AlertDialogBuilder;
import app.favorites.ui.MessageHelper;
import adapters.TabPagerAdapter;
import settings.TabFragmentFactory;
import widgets.LoadingDialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends ActivityResultHost {

    /**
     * Holds the delete filter between the dialog callbacks; it is only "already_read" or "all",
     * and it stays null until the filter dialog is first opened.
     */
    String filterType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ViewPager2 viewPager = findViewById(R.id.viewPager2);

        TabLayout tabLayout = findViewById(R.id.tabs);
        TabPagerAdapter adapter = new TabPagerAdapter(this);

        // Page order fixes the tab order: factory arguments 2, 0 and 1 land at positions 0, 1 and
        // 2.
        adapter.addPage(TabFragmentFactory.newInstance(2), getString(2131886129));
        adapter.addPage(TabFragmentFactory.newInstance(0), getString(2131886755));
        adapter.addPage(TabFragmentFactory.newInstance(1),getString(2131886133));

        // Keeps one page on each side of the current one. With three pages, sitting on the middle
        // tab keeps all three alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);







        // attach() needs the adapter already set, so this must follow setAdapter; the mediator
        // then calls configureTab once per page position.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            configureTab(adapter, tab, position);
        }).attach();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true consumes the two handled items; every other item, including the up
        // button, falls through to the superclass.
        if (item.getItemId() == R.id.mark_as_read_menu) {

            markAllAsRead();

            return true;
            
        } else if (item.getItemId() == R.id.filter_menu) {

            showFilterDialog();
            
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private static void configureTab(TabPagerAdapter adapter, TabLayout.Tab tab, int position) {
        tab.setText(adapter.getPageTitle(position));
        // The title goes on the tab itself, and each tab gets its own inflated copy of the custom
        // layout.
        tab.setCustomView(R.layout.unread_tab_layout);
    }


    private void markAllAsRead(){
        // Create loading dialog
        LoadingDialog loadingDialog =  new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.loading_message))
                .setCancelable(false)
                .build();
        
        // The dialog cannot be cancelled, so it stays up until one of the callbacks below
        // dismisses it; both callbacks dismiss it before doing anything else.
        loadingDialog.show();
        
        // No extra fields are added; the request carries only what the session supplies.
        Map<String, String> params = session.createParams();
        
        // Make API request
        ApiClient apiClient = new ApiClient(this);
        apiClient.post(session.getApiUrl("notifications-mark-as-read"),params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                loadingDialog.dismiss();
                MessageHelper.show(context, errorMessage,false);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {

                    JSONObject json = new JSONObject(response);
                    
                    if (json.getBoolean("success")) {

                         ToastHelper.make(context,getString(R.string.notifications_marked_as_read_message), Toast.LENGTH_SHORT,ToastHelper.SUCCESS).show();

                        // Starting the same intent and then finishing replaces this screen with a
                        // fresh instance, which reloads all three pages with the same extras.
                        startActivity(getIntent());
                        NotificationActivity.this.finish();
                        
                    }else{
                        MessageHelper.show(context, json.getString("message"),false);
                    }
                    
                } catch (JSONException e) {
                    String message = e.getMessage();
                    // requireNonNull throws a NullPointerException when the parse error has no
                    // message, so the dialog is shown only for errors that carry text.
                    Objects.requireNonNull(message);
                    MessageHelper.show(context, message,false);
                }
            }
        });


    }


    private void showFilterDialog() {
        // Resets to the default that matches the preselected index 0, so confirming without
        // touching the list deletes with "already_read".
        filterType = "already_read";
        final String[] filterOptions = {getString(R.string.filter_already_read), getString(R.string.filter_all)};
        new AlertDialogBuilder(this.context)
                .setTitle(R.string.dialog_select_filter)
                .setSingleChoiceItems(filterOptions, 0, this::onFilterSelected)
                .setCancelable(false) // Not cancelable
                .setNegativeButton(R.string.cancel, NotificationActivity::onFilterCancel)
                .setPositiveButton(R.string.confirm, this::onDeleteConfirmed)
                .show();
    }

    private void onFilterSelected(DialogInterface dialog, int position) {
        // Maps the checked row to the request value: row 0 gives "already_read" and row 1 gives
        // "all".
        filterType = position == 0 ? "already_read" : "all";
    }

    private static void onFilterCancel(DialogInterface dialog, int which) {

    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        // Uses whatever filterType holds when the confirm button is pressed, so the latest
        // selection wins.
        deleteNotifications(filterType);
    }

    private void deleteNotifications(String type) {

        // Create loading dialog
        LoadingDialog loadingDialog =  new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.loading_message))
                .setCancelable(false)
                .build();
        
        loadingDialog.show();
        
        Map<String, String> params = session.createParams();
        // The chosen filter is sent next to the session parameters as the "type" field.
        params.put("type", type);
        
        // Make API request
        ApiClient apiClient = new ApiClient(this);
        apiClient.post(session.getApiUrl("delete-notifications"),params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                loadingDialog.dismiss();
                MessageHelper.show(context, errorMessage,false);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {

                    JSONObject json = new JSONObject(response);

                    if (json.getBoolean("success")) {

                        ToastHelper.make(context,getString(R.string.notifications_deleted_message), Toast.LENGTH_SHORT,ToastHelper.SUCCESS).show();

                        // On success the activity restarts itself, just as after marking all as
                        // read, so the tabs no longer show the deleted notifications.
                        startActivity(getIntent());
                        NotificationActivity.this.finish();

                    }else{

                        MessageHelper.show(context, json.getString("message"),false);
                    }

                } catch (JSONException e) {
                    String message = e.getMessage();
                    Objects.requireNonNull(message);
                    MessageHelper.show(context, message,false);
                }
            }
        });


    }
}
