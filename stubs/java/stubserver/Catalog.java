package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Products with their reviews and sales rows, and the menu tab pages.
 */
final class Catalog {

    private Catalog() {
    }

    static JSONObject productJson(JSONObject product) throws JSONException {
        return new JSONObject()
                .put("id", product.getInt("id"))
                .put("product_id", product.getString("product_id"))
                .put("provider_id", product.optString("provider_id"))
                .put("code", product.optString("code"))
                .put("name", product.getString("name"))
                .put("price", product.optLong("price"))
                .put("price_str", Store.rupiah(product.optLong("price")))
                .put("summary", product.optString("summary"))
                .put("shipping", product.optInt("shipping"))
                .put("weight", product.optInt("weight"));
    }

    static JSONObject productDetails(Store store, String id) throws JSONException {
        JSONObject product = store.product(Api.parseInt(id, -1));
        if (product == null) {
            return Api.fail("Produk tidak ditemukan.");
        }
        JSONObject results = productJson(product);
        results.put("shipping_from", product.optString("shipping_from"));
        results.put("images", product.optJSONArray("images") != null ? product.getJSONArray("images") : new JSONArray());
        results.put("total_transactions", rowsOf(store.sales, product.getInt("id")).size());
        results.put("total_reviews", rowsOf(store.reviews, product.getInt("id")).size());
        results.put("description", product.optString("description"));
        return Api.ok().put("results", results);
    }

    private static List<JSONObject> rowsOf(List<JSONObject> rows, int productId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject row : rows) {
            if (row.optInt("product") == productId) {
                list.add(row);
            }
        }
        return list;
    }

    static JSONObject reviews(Store store, JSONObject user, String id, String page) throws JSONException {
        return rows(store, user, store.reviews, id, page, "message");
    }

    static JSONObject sales(Store store, JSONObject user, String id, String page) throws JSONException {
        return rows(store, user, store.sales, id, page, "customer_id");
    }

    /** A page of a product's reviews or sales: who, the masked phone, when, and the given field (a customer id masked). */
    private static JSONObject rows(Store store, JSONObject user, List<JSONObject> all, String id, String page, String field)
            throws JSONException {
        int productId = Api.parseInt(id, -1);
        if (store.product(productId) == null) {
            return Api.fail("Produk tidak ditemukan.");
        }
        JSONObject answer = Api.page(rowsOf(all, productId), Math.max(1, Api.parseInt(page, 1)),
                store.server.optInt("page_size", 10));
        JSONArray results = new JSONArray();
        JSONArray rows = answer.getJSONArray("results");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String value = row.optString(field);
            results.put(new JSONObject()
                    .put("is_user", row.optString("username").equalsIgnoreCase(user.getString("username")))
                    .put("name", row.optString("name"))
                    .put("phone", Store.mask(row.optString("phone")))
                    .put(field, field.equals("customer_id") ? Store.mask(value) : value)
                    .put("date", Store.date(row.getLong("created"))));
        }
        return answer.put("results", results);
    }

    static JSONObject menuTabPage(Store store, String id) throws JSONException {
        JSONObject page = store.menuTabPages.optJSONObject(id);
        if (page == null) {
            return Api.fail("Halaman tidak ditemukan.");
        }
        JSONObject results = new JSONObject(page.toString());
        if (!results.has("options")) {
            results.put("options", new JSONObject().put("show_back_btn", true).put("show_bottom_nav", false));
        }
        return Api.ok().put("results", results);
    }
}
