package models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One tab of a menu tab page: its title, its code and the menu items it lists.
 */
public class ProductType {

    private String title;
    private String code;
    private ArrayList<Item> items;

    /**
     * Reads the page's {@code tabs}: each {@code {title, code, items: [{title, image, url}]}}.
     */
    public static ArrayList<ProductType> fromJsonArray(JSONArray array) throws JSONException {
        ArrayList<ProductType> tabs = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            ProductType tab = new ProductType();
            tab.title = json.getString("title");
            tab.code = json.optString("code", "");
            tab.items = new ArrayList<>();
            JSONArray items = json.getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                JSONObject o = items.getJSONObject(j);
                tab.items.add(new Item(o.getString("title"), o.optString("image", ""), o.optString("url", "")));
            }
            tabs.add(tab);
        }
        return tabs;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }

    /**
     * A menu item: its title, the address of its icon (may be empty) and the link it opens.
     */
    public static class Item implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String title;
        private final String image;
        private final String url;

        public Item(String title, String image, String url) {
            this.title = title;
            this.image = image;
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public String getImage() {
            return image;
        }

        public String getUrl() {
            return url;
        }
    }
}
