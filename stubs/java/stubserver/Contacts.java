package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's favourite contacts kept on the server: backup of the app's unsynced rows,
 * deletions queued by the app, search and pages (newest first).
 */
final class Contacts {

    private Contacts() {
    }

    static JSONObject handle(Store store, JSONObject user, JSONObject args) throws JSONException {
        String action = args.optString("action", "get");
        if (!action.equals("get")) {
            return Api.fail("Aksi kontak favorit tidak dikenal.");
        }
        String username = user.getString("username");
        JSONArray deleted;
        JSONArray backup;
        try {
            deleted = new JSONArray(args.optString("deleted", "[]").isEmpty() ? "[]" : args.optString("deleted", "[]"));
            backup = new JSONArray(args.optString("backup", "[]").isEmpty() ? "[]" : args.optString("backup", "[]"));
        } catch (JSONException e) {
            return Api.fail("Data kontak tidak valid.");
        }
        for (int i = 0; i < deleted.length(); i++) {
            int id = Api.parseInt(String.valueOf(deleted.get(i)), 0);
            if (id > 0) {
                Api.removeIf(store.favoriteContacts, c -> c.optInt("id") == id
                        && c.optString("username").equalsIgnoreCase(username));
            }
        }
        JSONArray saved = new JSONArray();
        for (int i = 0; i < backup.length(); i++) {
            JSONObject entry = backup.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            String number = entry.optString("nb", "").trim();
            String name = entry.optString("nm", "").trim();
            String localId = String.valueOf(Api.parseInt(entry.optString("id", "0"), 0));
            if (number.isEmpty()) {
                continue;
            }
            JSONObject contact = null;
            for (JSONObject row : store.favoriteContacts) {
                if (row.getString("username").equalsIgnoreCase(username) && row.getString("number").equals(number)) {
                    contact = row;
                    break;
                }
            }
            if (contact == null) {
                contact = new JSONObject().put("id", store.newId()).put("username", username)
                        .put("created", entry.optLong("dt", Store.now()));
                store.favoriteContacts.add(contact);
            }
            contact.put("uid", localId).put("name", name.isEmpty() ? number : name).put("number", number);
            saved.put(new JSONObject().put("id", contact.getInt("id")).put("uid", localId));
        }
        String search = Api.lower(args.optString("search", "").trim());
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject contact : store.favoriteContacts) {
            if (contact.getString("username").equalsIgnoreCase(username)
                    && (search.isEmpty() || Api.lower(contact.optString("name")).contains(search)
                    || contact.optString("number").contains(search))) {
                rows.add(contact);
            }
        }
        JSONObject answer = Api.page(rows, Math.max(1, Api.parseInt(args.optString("page", "1"), 1)),
                store.server.optInt("contacts_page_size", 20));
        JSONArray results = new JSONArray();
        JSONArray page = answer.getJSONArray("results");
        for (int i = 0; i < page.length(); i++) {
            JSONObject contact = page.getJSONObject(i);
            results.put(new JSONObject()
                    .put("id", contact.getInt("id"))
                    .put("uid", String.valueOf(Api.parseInt(contact.optString("uid", "0"), 0)))
                    .put("name", contact.optString("name"))
                    .put("number", contact.optString("number"))
                    .put("date_added", contact.optLong("created")));
        }
        answer.put("results", results);
        if (backup.length() > 0) {
            answer.put("backup", saved);
        }
        return answer;
    }
}
