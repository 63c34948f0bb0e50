/*
 * Serves the settings action from in-memory data. "get" returns a copy of the seed's settings
 * array in which every non-url item with a saved value has that value as its defaultValue. "set"
 * finds the item by key and refuses it when it is disabled or when it needs a transaction PIN that
 * is missing or wrong. It then converts the text according to the item's type and stores it in the
 * account's settings object before returning the resolved array again.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server-defined settings: the seed's array (section names and categories of items) with each
 * item's defaultValue replaced by the account's saved value.
 */
final class Settings {

    private Settings() {
    }

    static JSONObject handle(Store store, JSONObject user, JSONObject args) throws JSONException {
        String action = args.optString("action", "get");
        if (action.equals("get")) {
            return Api.ok().put("results", resolved(store, user));
        }
        if (!action.equals("set")) {
            return Api.fail("Aksi pengaturan tidak dikenal.");
        }
        String key = args.optString("key", "");
        JSONObject item = item(store, key);
        if (item == null) {
            return Api.fail("Pengaturan \"" + key + "\" tidak dikenal.");
        }
        if (!item.optBoolean("enable", true)) {
            return Api.fail("Pengaturan ini tidak dapat diubah.");
        }
        if (item.optBoolean("pinVerification", false)) {
            String pin = user.optString("pin");
            if (pin.isEmpty()) {
                return Api.fail("Buat PIN transaksi terlebih dahulu.");
            }
            if (!pin.equals(args.optString("pin", ""))) {
                return Api.fail("PIN transaksi salah.");
            }
        }
        Object value = parse(item, args.optString("value", ""));
        if (value == null) {
            return Api.fail("Nilai untuk \"" + item.optString("title", key) + "\" tidak valid.");
        }
        user.getJSONObject("settings").put(key, value);
        JSONObject answer = Api.ok("Pengaturan disimpan.");
        answer.put("results", resolved(store, user));
        return answer;
    }

    /** The saved value of a setting as text, else its seed default, else def. */
    static String value(Store store, JSONObject user, String key, String def) throws JSONException {
        JSONObject saved = user.optJSONObject("settings");
        if (saved != null && saved.has(key)) {
            return String.valueOf(saved.get(key));
        }
        JSONObject item = item(store, key);
        return item != null ? String.valueOf(item.opt("defaultValue")) : def;
    }

    private static JSONObject item(Store store, String key) throws JSONException {
        for (int i = 0; i < store.settings.length(); i++) {
            JSONObject category = store.settings.optJSONObject(i);
            JSONArray items = category != null ? category.optJSONArray("items") : null;
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                if (!item.optString("type").equals("url") && item.optString("key").equals(key) && !key.isEmpty()) {
                    return item;
                }
            }
        }
        return null;
    }

    /** The value typed for the item, or null when the item does not accept it. */
    private static Object parse(JSONObject item, String text) throws JSONException {
        String type = item.optString("type");
        switch (type) {
            case "switch":
            case "checkbox":
                if (text.equals("true") || text.equals("1")) {
                    return Boolean.TRUE;
                }
                if (text.equals("false") || text.equals("0")) {
                    return Boolean.FALSE;
                }
                return null;
            case "dropDown":
            case "list":
                return options(item).contains(text) ? text : null;
            case "multiSelectList": {
                String list = text.trim();
                if (list.startsWith("[") && list.endsWith("]")) {
                    list = list.substring(1, list.length() - 1);
                }
                List<String> chosen = new ArrayList<>();
                for (String part : list.split(",")) {
                    String value = part.trim();
                    if (value.isEmpty()) {
                        continue;
                    }
                    if (!options(item).contains(value)) {
                        return null;
                    }
                    if (!chosen.contains(value)) {
                        chosen.add(value);
                    }
                }
                return String.join(",", chosen);
            }
            case "editText":
                return text.length() <= 100 ? text.trim() : null;
            default:
                return null;
        }
    }

    private static List<String> options(JSONObject item) throws JSONException {
        List<String> values = new ArrayList<>();
        JSONArray items = item.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            values.add(items.getJSONObject(i).optString("value"));
        }
        return values;
    }

    static JSONArray resolved(Store store, JSONObject user) throws JSONException {
        JSONArray array = new JSONArray(store.settings.toString());
        JSONObject saved = user.optJSONObject("settings");
        for (int i = 0; i < array.length(); i++) {
            JSONObject category = array.optJSONObject(i);
            JSONArray items = category != null ? category.optJSONArray("items") : null;
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                String key = item.optString("key");
                if (saved != null && !key.isEmpty() && saved.has(key) && !item.optString("type").equals("url")) {
                    item.put("defaultValue", saved.get(key));
                }
            }
        }
        return array;
    }
}
