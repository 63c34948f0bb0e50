package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Transactions: details as the transaction screen reads them, purchase, cancel, testimonials,
 * selling prices, vouchers, payment captcha and payment check.
 */
class Transactions {

    private static final Set<String> DIRECT_PAYMENTS = new HashSet<>(Arrays.asList(
            "bank_bca", "bank_bni", "bank_bri", "bank_mandiri", "bank_jatim", "bank_danamon", "bank_muamalat"));
    private static final long EDIT_WINDOW = 172800;
    private static final long PAYMENT_WINDOW = 86400;

    private final Store store;

    Transactions(Store store) throws JSONException {
        this.store = store;
    }

    private JSONObject owned(JSONObject user, String id) throws JSONException {
        JSONObject transaction = store.transaction(Api.parseInt(id == null ? "" : id, -1));
        if (transaction == null || !transaction.getString("username").equalsIgnoreCase(user.getString("username"))) {
            return null;
        }
        return transaction;
    }

    static String statusText(String state) {
        switch (state) {
            case "success": return "Sukses";
            case "waiting_payment": return "Menunggu Pembayaran";
            case "in_process": return "Diproses";
            case "cancelled": return "Dibatalkan";
            case "failed": return "Gagal";
            default: return state;
        }
    }

    JSONArray paymentsJson(String base) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject method : store.paymentMethods) {
            array.put(new JSONObject()
                    .put("id", method.getString("id"))
                    .put("name", method.optString("name"))
                    .put("group", method.optString("group"))
                    .put("checkable", method.optBoolean("checkable"))
                    .put("fee", method.optInt("fee"))
                    .put("logo", method.has("logo") ? absolute(base, method.getString("logo")) : ""));
        }
        return array;
    }

    static String absolute(String base, String path) {
        if (path == null || path.isEmpty() || path.matches("^[a-z]+:.*")) {
            return path == null ? "" : path;
        }
        return base + (path.startsWith("/") ? path.substring(1) : path);
    }

    // ---------------------------------------------------------------- details

    JSONObject details(JSONObject user, String id, String base) throws JSONException {
        JSONObject transaction = owned(user, id);
        if (transaction == null) {
            return Api.fail("Transaksi tidak ditemukan.");
        }
        return Api.ok().put("results", json(transaction, user, base));
    }

    JSONObject json(JSONObject trx, JSONObject user, String base) throws JSONException {
        JSONObject product = store.product(trx.getInt("product"));
        String state = trx.getString("state");
        String status = statusText(state);
        long price = trx.optLong("price");
        long created = trx.getLong("created");
        JSONObject json = new JSONObject();
        json.put("id", trx.getInt("id"));
        json.put("status", status);
        json.put("state", state);
        json.put("is_success", state.equals("success"));
        json.put("is_waiting_payment", state.equals("waiting_payment"));
        json.put("is_in_process", state.equals("in_process"));
        json.put("date", Store.date(created));
        json.put("timestamp", created);
        json.put("target", trx.optString("target"));
        json.put("alt_target", trx.has("alt_target") ? trx.getString("alt_target") : JSONObject.NULL);
        json.put("phone", trx.optString("phone"));
        json.put("customer_id", trx.optString("customer_id"));
        json.put("product", new JSONObject()
                .put("id", product.getString("product_id"))
                .put("voucher_id", product.getInt("id"))
                .put("name", product.getString("name"))
                .put("code", product.optString("code"))
                .put("provider_id", product.optString("provider_id")));
        json.put("voucher_id", product.getInt("id"));
        json.put("price", price);
        json.put("price_str", Store.rupiah(price));

        JSONObject followUp = product.has("follow_up") && state.equals("success")
                ? store.product(product.getInt("follow_up")) : null;
        if (followUp != null) {
            json.put("pay_product_id", String.valueOf(followUp.getInt("id")));
            json.put("pay_product", Catalog.productJson(followUp));
        } else {
            json.put("pay_product_id", JSONObject.NULL);
        }
        JSONObject choices = product.optJSONObject("choices");
        if (choices != null && followUp == null && state.equals("success")) {
            JSONArray items = new JSONArray();
            JSONArray ids = choices.optJSONArray("items");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject choice = store.product(ids.getInt(i));
                if (choice != null) {
                    items.put(Catalog.productJson(choice));
                }
            }
            json.put("product_choices", new JSONObject().put("button_text", choices.optString("button_text"))
                    .put("title", choices.optString("title")).put("items", items));
        }
        boolean hasCode = trx.has("code") && state.equals("success");
        json.put("has_vouchers", hasCode);
        json.put("page_url", base + "akun/riwayat-transaksi/view/" + trx.getInt("id"));

        long sellingPrice = trx.has("selling_price") ? trx.getLong("selling_price") : defaultSellingPrice(user, product, price);
        json.put("selling_price", sellingPrice);
        json.put("selling_status", trx.has("selling_status") ? trx.getString("selling_status") : JSONObject.NULL);
        json.put("price_hint", "Harga jual (modal " + Store.rupiah(price) + ")");
        JSONArray priceDetails = new JSONArray()
                .put(row("Harga", Store.rupiah(price)));
        JSONObject method = store.paymentMethod(trx.optString("payment"));
        int unique = trx.optInt("unique", 0);
        if (unique > 0) {
            priceDetails.put(row("Kode unik", Store.rupiah(unique)));
            priceDetails.put(row("Total bayar", Store.rupiah(price + unique)));
        }
        json.put("price_details", priceDetails);

        JSONArray items = new JSONArray()
                .put(row("ID Transaksi", "#" + trx.getInt("id")))
                .put(row("Produk", product.getString("name")))
                .put(row("Tujuan", trx.optString("target")));
        if (!trx.optString("customer_id").isEmpty() && !trx.optString("customer_id").equals(trx.optString("target"))) {
            items.put(row("ID Pelanggan", trx.optString("customer_id")));
        }
        JSONArray info = trx.optJSONArray("info");
        for (int i = 0; info != null && i < info.length(); i++) {
            items.put(row(info.getJSONArray(i).getString(0), info.getJSONArray(i).getString(1)));
        }
        items.put(row("Harga", "{HARGA}"))
                .put(row("Pembayaran", method != null ? method.optString("name") : trx.optString("payment")))
                .put(row("Status", status))
                .put(row("Tanggal", Store.date(created)));
        if (hasCode) {
            items.put(row(codeLabel(product), trx.getString("code")));
        }
        json.put("items", items);

        JSONObject payment = new JSONObject();
        payment.put("method", trx.optString("payment"));
        payment.put("name", method != null ? method.optString("name") : "");
        boolean transfer = method != null && method.has("account");
        payment.put("bank_name", transfer ? method.optString("name") : "");
        payment.put("bank_logo", transfer ? method.optString("logo") : "");
        payment.put("bank_account", transfer ? new JSONObject().put("account", method.getString("account"))
                .put("name", method.optString("holder")) : JSONObject.NULL);
        payment.put("amount", price + unique);
        payment.put("amount_str", Store.rupiah(price + unique));
        payment.put("expired_date", transfer ? Store.date(created + PAYMENT_WINDOW) : "");
        json.put("payment", payment);

        JSONArray rows = new JSONArray()
                .put(new JSONArray().put("ID Trx").put(String.valueOf(trx.getInt("id"))))
                .put(new JSONArray().put("Produk").put(product.getString("name")))
                .put(new JSONArray().put("Tujuan").put(trx.optString("target")));
        for (int i = 0; info != null && i < info.length(); i++) {
            rows.put(info.getJSONArray(i));
        }
        rows.put(new JSONArray().put("Harga").put("{HARGA}"))
                .put(new JSONArray().put("Status").put(status))
                .put(new JSONArray().put("Terima kasih atas kepercayaan Anda"));
        json.put("receipt", new JSONObject()
                .put("date", Store.dateShort(created))
                .put("title", "STRUK PEMBELIAN")
                .put("subtitle", product.optString("summary"))
                .put("rows", rows)
                .put("code", hasCode ? trx.getString("code") : "")
                .put("code_label", hasCode ? codeLabel(product) : "")
                .put("code_size", hasCode && product.has("receipt_code") ? "2h" : "")
                .put("note", "Simpan struk ini sebagai bukti pembayaran."));

        JSONObject actions = new JSONObject();
        actions.put("image", hasCode ? new JSONObject().put("label", "Lihat Struk")
                .put("url", base + "img/trx/" + trx.getInt("id") + ".png") : JSONObject.NULL);
        actions.put("redirect", state.equals("cancelled") || state.equals("failed")
                ? new JSONObject().put("label", "Beli Lagi").put("url", base + "order?product_id="
                + product.getString("product_id") + "&provider_id=" + product.optString("provider_id"))
                : JSONObject.NULL);
        actions.put("link", state.equals("failed")
                ? new JSONObject().put("label", "Ajukan Pengembalian Dana").put("url", base + "akun/refund")
                : JSONObject.NULL);
        json.put("actions", actions);

        JSONObject shipping = trx.optJSONObject("shipping");
        if (shipping != null) {
            JSONObject copy = new JSONObject(shipping.toString());
            copy.remove("history");
            JSONObject courier = copy.optJSONObject("courier");
            copy.put("service", courier != null ? courier.optString("service") : "");
            json.put("shipping", copy);
        } else {
            json.put("shipping", JSONObject.NULL);
        }
        if (state.equals("waiting_payment")) {
            json.put("bottom_message", "Transfer tepat sampai 3 digit terakhir agar pembayaran terverifikasi otomatis. "
                    + "<a href=\"" + base + "bantuan\">Bantuan</a>");
        } else if (state.equals("success")) {
            json.put("bottom_message", "Ada kendala? <a href=\"" + base + "contact\">Hubungi kami</a>.");
        }
        return json;
    }

    private static String codeLabel(JSONObject product) throws JSONException {
        return product.has("receipt_code") ? product.getString("receipt_code").toUpperCase() : "SN";
    }

    private static JSONObject row(String label, String value) throws JSONException {
        return new JSONObject().put("label", label).put("value", value);
    }

    /** The account's saved selling price for the product, else the price plus its markup setting. */
    long defaultSellingPrice(JSONObject user, JSONObject product, long price) throws JSONException {
        JSONObject saved = user.optJSONObject("selling_prices");
        String key = String.valueOf(product.getInt("id"));
        if (saved != null && saved.has(key)) {
            return saved.getLong(key);
        }
        if (price == 0) {
            return 0;
        }
        long markup = Api.parseInt(Settings.value(store, user, "markup", "1000"), 1000);
        return price + markup;
    }

    JSONObject testimonialJson(JSONObject user, String transactionId) throws JSONException {
        JSONObject transaction = owned(user, transactionId);
        if (transaction == null) {
            return Api.fail("Transaksi tidak ditemukan.");
        }
        JSONObject testimonial = store.testimonial(transaction.getInt("id"));
        if (testimonial == null) {
            return Api.ok().put("results", JSONObject.NULL);
        }
        return Api.ok().put("results", new JSONObject()
                .put("id", testimonial.getInt("id"))
                .put("name", user.optString("name"))
                .put("phone", Store.mask(user.optString("phone")))
                .put("is_published", testimonial.optBoolean("published", true))
                .put("message", testimonial.getString("message"))
                .put("timestamp", testimonial.getLong("created"))
                .put("date", Store.date(testimonial.getLong("created"))));
    }

    // ---------------------------------------------------------------- changes

    JSONObject testimonial(JSONObject user, String transactionId, String message) throws JSONException {
        if (store.config.optBoolean("hide_testimonial", false)) {
            return Api.fail("Ulasan sedang tidak dapat dikirim.");
        }
        JSONObject transaction = owned(user, transactionId);
        if (transaction == null) {
            return Api.fail("Transaksi tidak ditemukan.");
        }
        if (!transaction.getString("state").equals("success")) {
            return Api.fail("Ulasan hanya untuk transaksi yang sukses.");
        }
        message = message == null ? "" : message.trim();
        if (message.length() < 2) {
            return Api.fail("Ulasan minimal 2 karakter.");
        }
        JSONObject testimonial = store.testimonial(transaction.getInt("id"));
        if (testimonial != null) {
            if (testimonial.getLong("created") + EDIT_WINDOW < Store.now()) {
                return Api.fail("Ulasan hanya dapat diubah dalam 2 hari.");
            }
            testimonial.put("message", message);
            for (JSONObject review : store.reviews) {
                if (review.optInt("transaction_id") == transaction.getInt("id")) {
                    review.put("message", message);
                }
            }
            return Api.ok("Ulasan diperbarui.");
        }
        long now = Store.now();
        store.testimonials.add(new JSONObject().put("id", store.newId()).put("transaction_id", transaction.getInt("id"))
                .put("username", user.getString("username")).put("message", message).put("published", true)
                .put("created", now));
        store.reviews.add(new JSONObject().put("product", transaction.getInt("product"))
                .put("username", user.getString("username")).put("name", user.optString("name"))
                .put("phone", user.optString("phone")).put("message", message)
                .put("transaction_id", transaction.getInt("id")).put("created", now));
        return Api.ok("Terima kasih, ulasan Anda telah dikirim.");
    }

    JSONObject cancel(JSONObject user, String id) throws JSONException {
        JSONObject transaction = owned(user, id);
        if (transaction == null) {
            return Api.fail("Transaksi tidak ditemukan.");
        }
        if (!transaction.getString("state").equals("waiting_payment")) {
            return Api.fail("Transaksi berstatus " + statusText(transaction.getString("state")).toLowerCase()
                    + " tidak dapat dibatalkan.");
        }
        transaction.put("state", "cancelled");
        return Api.ok("Transaksi #" + transaction.getInt("id") + " dibatalkan.");
    }

    JSONObject sellingPrice(JSONObject user, JSONObject args) throws JSONException {
        String action = args.optString("action", "set");
        if (!action.equals("set") && !action.equals("share")) {
            return Api.fail("Aksi harga jual tidak dikenal.");
        }
        JSONObject data = args.optJSONObject("data");
        if (data == null || data.length() == 0) {
            return Api.fail("Data harga jual kosong.");
        }
        for (String voucherId : data.keySet()) {
            JSONObject entry = data.getJSONObject(voucherId);
            JSONObject transaction = owned(user, entry.optString("transaction_id"));
            if (transaction == null || transaction.getInt("product") != Api.parseInt(voucherId, -1)) {
                return Api.fail("Transaksi tidak ditemukan.");
            }
            long price;
            try {
                price = Long.parseLong(entry.optString("price").trim());
            } catch (NumberFormatException e) {
                return Api.fail("Harga jual tidak valid.");
            }
            String status = entry.optString("status", "lunas");
            if (price < 0 || (!status.equals("lunas") && !status.equals("kasbon"))) {
                return Api.fail("Harga jual tidak valid.");
            }
            transaction.put("selling_price", price);
            transaction.put("selling_status", status);
            user.getJSONObject("selling_prices").put(voucherId, price);
        }
        return Api.ok(action.equals("set") ? "Harga jual disimpan." : "");
    }

    JSONObject vouchers(JSONObject user, String voucherId) throws JSONException {
        int id = Api.parseInt(voucherId, -1);
        JSONObject product = store.product(id);
        if (product == null) {
            return Api.fail("Produk tidak ditemukan.");
        }
        JSONArray results = new JSONArray();
        for (JSONObject transaction : store.transactions) {
            store.settle(transaction);
            if (transaction.getInt("product") == id && transaction.getString("state").equals("success")
                    && transaction.has("code")
                    && transaction.getString("username").equalsIgnoreCase(user.getString("username"))) {
                results.put(new JSONObject().put("transaction_id", transaction.getInt("id"))
                        .put("date", Store.date(transaction.getLong("created")))
                        .put("target", transaction.optString("target"))
                        .put(codeLabel(product).toLowerCase(), transaction.getString("code")));
            }
        }
        return Api.ok().put("results", results);
    }

    // ---------------------------------------------------------------- purchase

    /**
     * Creates a transaction: paid from the balance (PIN checked when the account has one) it is
     * processed at once; by bank transfer it waits for the payment with a unique amount.
     */
    JSONObject purchase(JSONObject user, JSONObject args, String base) throws JSONException {
        JSONObject product = store.product(Api.parseInt(args.optString("voucher_id", args.optString("id", "")), -1));
        if (product == null) {
            return Api.fail("Produk tidak ditemukan.");
        }
        String category = args.optString("product_id", "");
        if (!category.isEmpty() && !category.equals(product.getString("product_id"))) {
            return Api.fail("Produk tidak sesuai kategori.");
        }
        String phone = args.optString("phone", "").trim();
        String customerId = args.optString("customer_id", "").trim();
        String target = args.optString("target", "").trim();
        if (phone.replaceAll("[^0-9]", "").length() < 9) {
            return Api.fail("Nomor HP tidak valid.");
        }
        if (target.isEmpty()) {
            target = !customerId.isEmpty() ? customerId : phone;
        }
        if (target.replaceAll("[^0-9]", "").length() < 5) {
            return Api.fail("Nomor tujuan tidak valid.");
        }
        int quantity = Math.max(1, Api.parseInt(args.optString("quantity", "1"), 1));
        String paymentId = args.optString("payment", "");
        if (paymentId.isEmpty()) {
            paymentId = Settings.value(store, user, "payment_default", "balance");
        }
        JSONObject method = store.paymentMethod(paymentId);
        if (method == null) {
            return Api.fail("Metode pembayaran tidak dikenal.");
        }
        long price = product.optLong("price") * quantity;
        String pin = user.optString("pin");
        if (args.has("pin") && !pin.isEmpty() && !pin.equals(args.optString("pin", ""))) {
            return Api.fail("PIN transaksi salah.");
        }
        JSONObject transaction = new JSONObject();
        transaction.put("id", store.newId());
        transaction.put("username", user.getString("username"));
        transaction.put("product", product.getInt("id"));
        transaction.put("target", target);
        transaction.put("phone", phone);
        transaction.put("customer_id", customerId);
        transaction.put("payment", paymentId);
        transaction.put("price", price);
        transaction.put("created", Store.now());
        if (paymentId.equals("balance")) {
            if (user.optLong("balance") < price) {
                return Api.fail("Saldo tidak cukup. Saldo Anda " + Store.rupiah(user.optLong("balance")) + ".");
            }
            user.put("balance", user.optLong("balance") - price);
            transaction.put("state", "in_process");
            transaction.put("done_at", Store.now() + store.server.optInt("process_seconds", 20));
        } else {
            transaction.put("state", "waiting_payment");
            transaction.put("unique", 1 + Store.randomInt(499));
            transaction.put("transfer_received", false);
        }
        if (product.optInt("shipping") == 1) {
            String address = args.optString("address", user.optString("address")).trim();
            JSONObject courier = product.getJSONObject("courier");
            transaction.put("shipping", new JSONObject()
                    .put("origin", new JSONObject().put("city", product.optString("shipping_from"))
                            .put("province", product.optString("shipping_province")))
                    .put("courier", courier)
                    .put("tracking_number", courier.getString("name").toUpperCase() + Store.randomDigits(10))
                    .put("destination", new JSONObject().put("name", user.optString("name")).put("phone", phone)
                            .put("street", address).put("city", user.optString("city"))
                            .put("province", user.optString("province")).put("postal_code", user.optString("postal_code")))
                    .put("history", new JSONArray()));
        }
        if (product.has("follow_up")) {
            JSONObject bill = store.product(product.getInt("follow_up"));
            transaction.put("info", new JSONArray()
                    .put(new JSONArray().put("Nama").put(user.optString("name").toUpperCase()))
                    .put(new JSONArray().put("Tagihan").put(Store.rupiah(bill != null ? bill.optLong("price") : 0))));
        }
        store.transactions.add(transaction);
        store.sales.add(new JSONObject().put("product", product.getInt("id")).put("username", user.getString("username"))
                .put("name", user.optString("name")).put("phone", phone).put("customer_id", customerId.isEmpty() ? target : customerId)
                .put("created", Store.now()).put("transaction_id", transaction.getInt("id")));
        return Api.ok("Transaksi #" + transaction.getInt("id") + " dibuat.")
                .put("results", json(transaction, user, base));
    }

    // ---------------------------------------------------------------- payment check

    JSONObject captcha(JSONObject user, String paymentId) throws JSONException {
        JSONObject method = store.paymentMethod(paymentId);
        if (method == null || !method.optBoolean("checkable")) {
            return Api.fail("Metode pembayaran tidak mendukung cek otomatis.");
        }
        for (Iterator<Map.Entry<String, JSONObject>> it = store.captchas.entrySet().iterator(); it.hasNext(); ) {
            if (it.next().getValue().getLong("expires") < Store.now()) {
                it.remove();
            }
        }
        String answer = Images.captchaText(5);
        String field = "cpt_" + Store.randomHex(3);
        String value = Store.randomHex(8);
        store.captchas.put(value, new JSONObject().put("field", field).put("value", value).put("answer", answer)
                .put("payment", paymentId).put("username", user.getString("username"))
                .put("expires", Store.now() + 600));
        return Api.ok().put("results", new JSONObject()
                .put("token", Api.base64(field + ":" + value))
                .put("captcha", "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(Images.captcha(answer))));
    }

    JSONObject pay(JSONObject user, String paymentId, int id, StubServer.Request request) throws JSONException {
        if (user == null) {
            return Api.fail(Api.SESSION_ERROR);
        }
        JSONObject transaction = owned(user, String.valueOf(id));
        if (transaction == null) {
            return Api.fail("Transaksi tidak ditemukan.");
        }
        if (!transaction.getString("state").equals("waiting_payment")) {
            return Api.fail("Transaksi tidak menunggu pembayaran.");
        }
        if (!transaction.getString("payment").equals(paymentId)) {
            return Api.fail("Metode pembayaran tidak sesuai.");
        }
        JSONObject method = store.paymentMethod(paymentId);
        if (method == null || !method.optBoolean("checkable")) {
            return Api.fail("Metode pembayaran tidak mendukung cek otomatis.");
        }
        if (!DIRECT_PAYMENTS.contains(paymentId)) {
            JSONObject captcha = null;
            for (JSONObject candidate : store.captchas.values()) {
                if (candidate.getString("value").equals(request.param(candidate.getString("field")))) {
                    captcha = candidate;
                    break;
                }
            }
            if (captcha == null || captcha.getLong("expires") < Store.now()
                    || !captcha.getString("payment").equals(paymentId)) {
                return Api.fail("Captcha kedaluwarsa, muat ulang captcha.");
            }
            store.captchas.remove(captcha.getString("value"));
            if (!captcha.getString("answer").equalsIgnoreCase(request.param("captcha", "").trim())) {
                return Api.fail("Kode captcha salah.");
            }
        }
        if (!transaction.optBoolean("transfer_received")) {
            return Api.fail("Pembayaran belum kami terima. Coba lagi beberapa saat lagi.");
        }
        transaction.put("state", "in_process");
        transaction.put("done_at", Store.now() + store.server.optInt("process_seconds", 20));
        return Api.ok("Pembayaran diterima, transaksi sedang diproses.");
    }
}
