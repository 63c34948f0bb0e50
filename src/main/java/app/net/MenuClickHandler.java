package app.net;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.Toast;

import com.w38s.HomeActivity;
import com.w38s.MenuTabPageActivity;
import com.w38s.NotificationActivity;
import com.w38s.R;
import com.w38s.SettingsActivity;

import app.core.AppSession;

/**
 * Opens what an item of the bottom navigation stands for: the home page, the main menu page,
 * the notifications, the settings, or the link of an item from a custom bottom menu.
 */
public class MenuClickHandler {

    /** The menu tab page the "Menu" item opens. */
    public static final String MAIN_MENU_PAGE = "main";

    /**
     * Starts the screen of the item. The item of the screen already shown does nothing.
     */
    public static void handle(Activity activity, MenuItem item) {
        int id = item.getItemId();
        Intent intent = null;
        if (id == R.id.bottom_nav_home) {
            if (!(activity instanceof HomeActivity)) {
                intent = new Intent(activity, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        } else if (id == R.id.bottom_nav_menu) {
            if (!(activity instanceof MenuTabPageActivity)) {
                intent = new Intent(activity, MenuTabPageActivity.class);
                intent.putExtra("id", MAIN_MENU_PAGE);
            }
        } else if (id == R.id.bottom_nav_notification) {
            if (!(activity instanceof NotificationActivity)) {
                intent = new Intent(activity, NotificationActivity.class);
            }
        } else if (id == R.id.bottom_nav_settings) {
            if (!(activity instanceof SettingsActivity)) {
                intent = new Intent(activity, SettingsActivity.class);
            }
        } else if (item.getIntent() != null) {
            intent = item.getIntent();
        }
        if (intent == null) {
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastHelper.make(activity, activity.getString(R.string.cannot_open_menu_product),
                    Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
        }
    }

    /**
     * The intent that opens a link of a menu, banner or bottom-menu item: the site's own pages
     * (relative paths or addresses on the server) open in the app's home screen, other links in
     * the app the system chooses.
     */
    public static Intent createLinkIntent(Context context, String url) {
        AppSession session = AppSession.getInstance(context);
        String site = session.getUrl("");
        String link = url != null ? url : "";
        String absolute = session.resolveUrl(link);
        if (absolute.startsWith(site)) {
            Intent intent = new Intent(context, HomeActivity.class);
            intent.putExtra(HomeActivity.EXTRA_PATH, absolute.substring(site.length()));
            return intent;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(absolute));
    }

    /**
     * Opens a link as {@link #createLinkIntent} says; a link no app can open shows a toast.
     */
    public static void openLink(Activity activity, String url) {
        try {
            activity.startActivity(createLinkIntent(activity, url));
        } catch (ActivityNotFoundException e) {
            ToastHelper.make(activity, activity.getString(R.string.cannot_open_menu_product),
                    Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
        }
    }
}
