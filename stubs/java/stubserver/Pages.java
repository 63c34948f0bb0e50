package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The site's pages the app opens in its WebViews, as plain HTML built from the same state the API
 * answers from. Pages for an account read the auth_username/auth_token query the app adds to
 * links on this host. Paths under img/ answer PNG pictures.
 */
class Pages {

    private final Store store;
    private final Transactions transactions;

    Pages(Store store) throws JSONException {
        this.store = store;
        this.transactions = new Transactions(store);
    }

    Api.Reply handle(StubServer.Request request) throws JSONException {
        String path = request.path;
        if (path.startsWith("img/")) {
            return Api.Reply.png(Images.picture(path));
        }
        synchronized (store) {
            JSONObject user = store.authenticate(request.param("auth_username"), request.param("auth_token"));
            String[] parts = path.split("/");
            if (path.isEmpty() || path.equals("home")) {
                return page(200, "Beranda", home(user));
            }
            if (path.equals("order")) {
                return page(200, "Pesan", order(request, user));
            }
            if (parts.length == 4 && parts[0].equals("status-pengiriman") && parts[1].equals("trx")) {
                return tracking(Api.parseInt(parts[2], -1), parts[3]);
            }
            if (path.startsWith("akun/")) {
                if (user == null) {
                    return page(401, "Masuk", "<p>Silakan masuk ke aplikasi untuk melihat halaman ini.</p>");
                }
                if (parts.length == 4 && parts[1].equals("riwayat-transaksi") && parts[2].equals("view")) {
                    return transaction(user, Api.parseInt(parts[3], -1), request.baseUrl);
                }
                if (parts.length == 4 && parts[1].equals("deposit") && parts[2].equals("view")) {
                    return deposit(user, Api.parseInt(parts[3], -1));
                }
                if (path.equals("akun/verifikasi")) {
                    return verification(user);
                }
                if (path.equals("akun/refund")) {
                    return page(200, "Pengembalian Dana", "<p>Pengembalian dana transaksi gagal masuk ke saldo "
                            + "dalam 1x24 jam. Saldo Anda saat ini: <b>" + Store.rupiah(user.optLong("balance")) + "</b>.</p>");
                }
            }
            if (parts.length == 2 && parts[0].equals("blog")) {
                return blog(Api.parseInt(parts[1], -1));
            }
            if (parts.length == 2 && parts[0].equals("produk")) {
                JSONObject product = store.product(Api.parseInt(parts[1], -1));
                if (product != null) {
                    return page(200, product.getString("name"), "<h2>" + esc(product.getString("name")) + "</h2><p>"
                            + Store.rupiah(product.optLong("price")) + "</p>" + product.optString("description"));
                }
            }
            if (store.pages.has(path)) {
                return page(200, path, store.pages.getString(path));
            }
            return page(404, "Tidak ditemukan", "<p>Halaman <code>" + esc(path) + "</code> tidak ditemukan.</p>");
        }
    }

    private String home(JSONObject user) throws JSONException {
        StringBuilder html = new StringBuilder(store.pages.optString("home"));
        if (user != null) {
            html.append("<p id=\"account\">Halo, <b>").append(esc(user.optString("name"))).append("</b>. Saldo: <b id=\"balance\">")
                    .append(Store.rupiah(user.optLong("balance"))).append("</b></p>");
        }
        html.append("<h3>Produk</h3><ul id=\"categories\">");
        JSONArray types = store.config.optJSONArray("products");
        for (int i = 0; types != null && i < types.length(); i++) {
            JSONObject type = types.getJSONObject(i);
            html.append("<li><a href=\"/order?product_id=").append(enc(type.getString("id"))).append("\">")
                    .append(esc(type.optString("name"))).append("</a></li>");
        }
        html.append("</ul><h3>Menu</h3><ul id=\"menus\">");
        for (String id : store.menuTabPages.keySet()) {
            html.append("<li>").append(esc(store.menuTabPages.getJSONObject(id).optString("title")))
                    .append(" <small>(").append(esc(id)).append(")</small></li>");
        }
        html.append("</ul>");
        if (user != null) {
            html.append("<h3>Transaksi terakhir</h3><ul id=\"transactions\">");
            int shown = 0;
            for (int i = store.transactions.size() - 1; i >= 0 && shown < 5; i--) {
                JSONObject trx = store.settle(store.transactions.get(i));
                if (trx.getString("username").equalsIgnoreCase(user.getString("username"))) {
                    JSONObject product = store.product(trx.getInt("product"));
                    html.append("<li><a href=\"/akun/riwayat-transaksi/view/").append(trx.getInt("id")).append("\">#")
                            .append(trx.getInt("id")).append(" ").append(esc(product.getString("name"))).append("</a> - ")
                            .append(Transactions.statusText(trx.getString("state"))).append("</li>");
                    shown++;
                }
            }
            html.append("</ul>");
        }
        return html.toString();
    }

    private String order(StubServer.Request request, JSONObject user) throws JSONException {
        String productId = request.param("product_id", "");
        String providerId = request.param("provider_id", "");
        JSONObject type = store.productType(productId);
        StringBuilder html = new StringBuilder();
        html.append("<h2>").append(esc(type != null ? type.optString("name") : "Semua produk")).append("</h2>");
        html.append("<form><label>Nomor HP <input id=\"phone\" name=\"phone\" value=\"")
                .append(esc(request.param("phone", ""))).append("\"></label><br><label>ID Pelanggan <input id=\"customer_id\" name=\"customer_id\" value=\"")
                .append(esc(request.param("customer_id", ""))).append("\"></label></form><ul id=\"products\">");
        int count = 0;
        for (JSONObject product : store.products) {
            if ((productId.isEmpty() || product.getString("product_id").equals(productId))
                    && (providerId.isEmpty() || product.optString("provider_id").equals(providerId))) {
                html.append("<li data-id=\"").append(product.getInt("id")).append("\"><a href=\"/produk/")
                        .append(product.getInt("id")).append("\">").append(esc(product.getString("name")))
                        .append("</a> ").append(Store.rupiah(product.optLong("price"))).append("</li>");
                count++;
            }
        }
        html.append("</ul>");
        if (count == 0) {
            html.append("<p>Produk tidak tersedia.</p>");
        }
        return html.toString();
    }

    private Api.Reply tracking(int id, String trackingNumber) throws JSONException {
        JSONObject trx = store.transaction(id);
        JSONObject shipping = trx != null ? trx.optJSONObject("shipping") : null;
        if (shipping == null || !shipping.optString("tracking_number").equalsIgnoreCase(trackingNumber)) {
            return page(404, "Lacak Pengiriman", "<p>Nomor resi tidak ditemukan.</p>");
        }
        StringBuilder html = new StringBuilder("<h2>Resi ").append(esc(shipping.getString("tracking_number"))).append("</h2>");
        JSONObject courier = shipping.optJSONObject("courier");
        if (courier != null) {
            html.append("<p>").append(esc(courier.optString("name"))).append(" ")
                    .append(esc(courier.optString("service").replace('_', ' ').toUpperCase())).append("</p>");
        }
        html.append("<ol id=\"history\">");
        JSONArray history = shipping.optJSONArray("history");
        for (int i = 0; history != null && i < history.length(); i++) {
            JSONObject step = history.getJSONObject(i);
            html.append("<li><b>").append(esc(stepDate(step.optString("date")))).append("</b> ")
                    .append(esc(step.optString("status"))).append("</li>");
        }
        if (history == null || history.length() == 0) {
            html.append("<li>Paket sedang disiapkan penjual.</li>");
        }
        html.append("</ol>");
        return page(200, "Lacak Pengiriman", html.toString());
    }

    /** "-2d 09:00" in the seed: that time of day, two days before today. */
    private static String stepDate(String date) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("-(\\d+)d (\\d{2}):(\\d{2})").matcher(date);
        if (!m.matches()) {
            return date;
        }
        java.util.Calendar calendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Jakarta"));
        calendar.add(java.util.Calendar.DAY_OF_MONTH, -Integer.parseInt(m.group(1)));
        calendar.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(2)));
        calendar.set(java.util.Calendar.MINUTE, Integer.parseInt(m.group(3)));
        return Store.date(calendar.getTimeInMillis() / 1000);
    }

    private Api.Reply transaction(JSONObject user, int id, String base) throws JSONException {
        JSONObject trx = store.transaction(id);
        if (trx == null || !trx.getString("username").equalsIgnoreCase(user.getString("username"))) {
            return page(404, "Transaksi", "<p>Transaksi tidak ditemukan.</p>");
        }
        JSONObject json = transactions.json(trx, user, base);
        StringBuilder html = new StringBuilder("<h2>Transaksi #").append(id).append("</h2><p id=\"status\">")
                .append(esc(json.getString("status"))).append("</p><table>");
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            String value = items.getJSONObject(i).getString("value").replace("{HARGA}", Store.rupiah(trx.optLong("price")));
            html.append("<tr><td>").append(esc(items.getJSONObject(i).getString("label"))).append("</td><td>")
                    .append(esc(value)).append("</td></tr>");
        }
        html.append("</table>");
        JSONObject payment = json.getJSONObject("payment");
        if (json.getBoolean("is_waiting_payment")) {
            html.append("<p>Transfer <b>").append(esc(payment.getString("amount_str"))).append("</b> ke ")
                    .append(esc(payment.optString("name")));
            if (payment.opt("bank_account") instanceof JSONObject) {
                html.append(" ").append(esc(payment.getJSONObject("bank_account").getString("account")))
                        .append(" a.n. ").append(esc(payment.getJSONObject("bank_account").getString("name")));
            }
            html.append(" sebelum ").append(esc(payment.getString("expired_date"))).append(".</p>");
        }
        return page(200, "Transaksi #" + id, html.toString());
    }

    private Api.Reply deposit(JSONObject user, int id) throws JSONException {
        for (JSONObject deposit : store.deposits) {
            if (deposit.getInt("id") == id && deposit.getString("username").equalsIgnoreCase(user.getString("username"))) {
                JSONObject method = store.paymentMethod(deposit.optString("method"));
                return page(200, "Deposit #" + id, "<h2>Deposit #" + id + "</h2><p>Jumlah: <b>"
                        + Store.rupiah(deposit.optLong("amount")) + "</b></p><p>Metode: "
                        + esc(method != null ? method.optString("name") : deposit.optString("method"))
                        + "</p><p>Status: " + esc(deposit.optString("status")) + "</p><p>Tanggal: "
                        + Store.date(deposit.getLong("created")) + "</p>");
            }
        }
        return page(404, "Deposit", "<p>Deposit tidak ditemukan.</p>");
    }

    private Api.Reply verification(JSONObject user) throws JSONException {
        JSONObject verification = user.optJSONObject("verification");
        if (verification == null) {
            verification = new JSONObject();
        }
        return page(200, "Verifikasi Akun", "<h2>Verifikasi Akun</h2><p>Foto KTP: <b id=\"ktp\">"
                + label(verification.optString("ktp", "none")) + "</b></p><p>Foto selfie: <b id=\"selfie\">"
                + label(verification.optString("selfie", "none")) + "</b></p>");
    }

    private static String label(String status) {
        switch (status) {
            case "pending": return "Menunggu verifikasi";
            case "approved": return "Terverifikasi";
            default: return "Belum dikirim";
        }
    }

    private Api.Reply blog(int id) throws JSONException {
        for (JSONObject post : store.blogPosts) {
            if (post.getInt("id") == id) {
                return page(200, post.optString("title"), "<h2>" + esc(post.optString("title")) + "</h2>"
                        + post.optString("content"));
            }
        }
        return page(404, "Blog", "<p>Artikel tidak ditemukan.</p>");
    }

    private static Api.Reply page(int status, String title, String body) throws JSONException {
        return Api.Reply.html(status, "<!DOCTYPE html><html lang=\"id\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title)
                + "</title></head><body>" + body + "</body></html>");
    }

    static String esc(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
