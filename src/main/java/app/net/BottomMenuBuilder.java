package app.net;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.w38s.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the items of a bottom navigation with the user's custom bottom menu (the preference
 * {@code custom_bottom_menu}):
 * {@code {"items":[{"id":"home|menu|notification|settings|link","title":"...","url":"..."}]}}.
 * A known id keeps its built-in target and icon (the title may be left out); a "link" item opens
 * its url. At most as many items as the navigation can hold are taken.
 */
public class BottomMenuBuilder {

    /**
     * Rebuilds the menu. The whole JSON is read before the menu is touched, so a malformed menu
     * throws and leaves the items as they were. The item that was checked stays checked when it
     * is still present.
     */
    public static void build(Context context, BottomNavigationView nav, JSONObject menuJson) throws JSONException {
        JSONArray items = menuJson.getJSONArray("items");
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < items.length() && entries.size() < nav.getMaxItemCount(); i++) {
            JSONObject itemJson = items.getJSONObject(i);
            String id = itemJson.getString("id");
            Entry entry = new Entry();
            switch (id) {
                case "home":
                    entry.itemId = R.id.bottom_nav_home;
                    entry.icon = R.drawable.ic_nav_home_product;
                    entry.title = itemJson.optString("title", context.getString(R.string.nav_home_product));
                    break;
                case "menu":
                    entry.itemId = R.id.bottom_nav_menu;
                    entry.icon = R.drawable.ic_nav_menu_product;
                    entry.title = itemJson.optString("title", context.getString(R.string.nav_menu_product));
                    break;
                case "notification":
                    entry.itemId = R.id.bottom_nav_notification;
                    entry.icon = R.drawable.ic_nav_notification_product;
                    entry.title = itemJson.optString("title", context.getString(R.string.nav_notification_product));
                    break;
                case "settings":
                    entry.itemId = R.id.bottom_nav_settings;
                    entry.icon = R.drawable.ic_nav_settings_product;
                    entry.title = itemJson.optString("title", context.getString(R.string.nav_settings_product));
                    break;
                case "link":
                    entry.itemId = Menu.FIRST + i;
                    entry.icon = R.drawable.ic_nav_link_product;
                    entry.title = itemJson.getString("title");
                    entry.url = itemJson.getString("url");
                    break;
                default:
                    throw new JSONException("Unknown bottom menu item: " + id);
            }
            entries.add(entry);
        }

        Menu menu = nav.getMenu();
        int checkedId = 0;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isChecked()) {
                checkedId = menu.getItem(i).getItemId();
            }
        }
        menu.clear();
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            MenuItem item = menu.add(Menu.NONE, entry.itemId, i, entry.title);
            item.setIcon(entry.icon);
            if (entry.url != null) {
                item.setIntent(MenuClickHandler.createLinkIntent(context, entry.url));
            }
        }
        MenuItem checked = menu.findItem(checkedId);
        if (checked != null) {
            checked.setChecked(true);
        }
    }

    private static class Entry {
        int itemId;
        int icon;
        String title;
        String url;
    }
}
