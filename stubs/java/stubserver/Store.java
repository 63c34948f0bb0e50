/*
 * Holds the stub server's whole state in memory, built once from a seed JSON object whose records
 * are kept and changed in place. The constructor turns each record's age_seconds into a created
 * time in epoch seconds, moves the id counter past the largest seeded id, and gives seeded
 * in-process transactions a done_at time process_seconds ahead (20 by default). Transactions
 * settle lazily when fetched through transaction or pushed by finishProcessing: once done_at has
 * passed they become success, may receive a generated receipt code and add a notification. Codes
 * are not delivered anywhere: send stores them under each lower-cased address, and under its
 * normalized phone form, so that lastCode and lastMessage can read them back. It also prints them
 * when echoOutbox is set.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The stub server's state, in memory: the seed's records (each a JSONObject, changed in place),
 * the session tokens, the codes waiting to be checked, and the outbox of codes "sent". Every
 * access goes through the server's single lock (callers synchronize on this object).
 */
class Store {

    private static final SecureRandom RANDOM = new SecureRandom();
    static final Locale ID = new Locale("in", "ID");

    final JSONObject server;
    final JSONObject config;
    final JSONObject terms;
    final JSONObject pages;
    final JSONObject paymentGroups;
    final JSONObject menuTabPages;
    JSONArray settings;
    final List<JSONObject> accounts;
    final List<JSONObject> products;
    final List<JSONObject> reviews;
    final List<JSONObject> sales;
    final List<JSONObject> paymentMethods;
    final List<JSONObject> transactions;
    final List<JSONObject> testimonials;
    final List<JSONObject> notifications;
    final List<JSONObject> favoriteContacts;
    final List<JSONObject> blogPosts;
    final List<JSONObject> deposits;
    final List<JSONObject> feedback = new ArrayList<>();
    final List<JSONObject> uploads = new ArrayList<>();

    /** token -> username */
    final Map<String, String> sessions = new HashMap<>();
    /** username -> pending login code {code, expires, tries} */
    final Map<String, JSONObject> loginCodes = new HashMap<>();
    /** token -> pending registration code {type, value, code, expires} */
    final Map<String, JSONObject> registerCodes = new HashMap<>();
    /** token -> verified "phone:0812..." or "email:a@b" */
    final Map<String, String> verifiedTokens = new HashMap<>();
    /** captcha id -> {field, value, answer, payment, expires} */
    final Map<String, JSONObject> captchas = new HashMap<>();
    /** address (lower case) -> last {code, message} */
    private final Map<String, JSONObject> outbox = new HashMap<>();

    private int nextId = 5000;
    /** Standalone runs print every code sent, since nobody reads the outbox there. */
    boolean echoOutbox;

    Store(JSONObject seed) throws JSONException {
        long now = now();
        server = seed.optJSONObject("server") != null ? seed.getJSONObject("server") : new JSONObject();
        config = seed.optJSONObject("config") != null ? seed.getJSONObject("config") : new JSONObject();
        terms = seed.optJSONObject("terms") != null ? seed.getJSONObject("terms") : new JSONObject();
        pages = seed.optJSONObject("pages") != null ? seed.getJSONObject("pages") : new JSONObject();
        paymentGroups = seed.optJSONObject("payment_groups") != null ? seed.getJSONObject("payment_groups") : new JSONObject();
        menuTabPages = seed.optJSONObject("menu_tab_pages") != null ? seed.getJSONObject("menu_tab_pages") : new JSONObject();
        settings = seed.optJSONArray("settings") != null ? seed.getJSONArray("settings") : new JSONArray();
        accounts = list(seed, "accounts", now);
        products = list(seed, "products", now);
        reviews = list(seed, "reviews", now);
        sales = list(seed, "sales", now);
        paymentMethods = list(seed, "payment_methods", now);
        transactions = list(seed, "transactions", now);
        testimonials = list(seed, "testimonials", now);
        notifications = list(seed, "notifications", now);
        favoriteContacts = list(seed, "favorite_contacts", now);
        blogPosts = list(seed, "blog_posts", now);
        deposits = list(seed, "deposits", now);
        for (JSONObject transaction : transactions) {
            if ("in_process".equals(transaction.optString("state"))) {
                transaction.put("done_at", now + server.optInt("process_seconds", 20));
            }
        }
    }

    /** The records of a seed array; "age_seconds" becomes the "created" time. */
    private List<JSONObject> list(JSONObject seed, String key, long now) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = seed.optJSONArray(key);
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (item.has("age_seconds")) {
                item.put("created", now - item.getLong("age_seconds"));
                item.remove("age_seconds");
            } else if (!item.has("created")) {
                item.put("created", now);
            }
            nextId = Math.max(nextId, item.optInt("id", 0) + 1);
            list.add(item);
        }
        return list;
    }

    // ---------------------------------------------------------------- helpers

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    synchronized int newId() {
        return nextId++;
    }

    static String randomDigits(int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM.nextInt(10));
        }
        return builder.toString();
    }

    static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    static int randomInt(int bound) {
        return RANDOM.nextInt(bound);
    }

    static String date(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm", ID);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        return format.format(new Date(seconds * 1000));
    }

    static String dateShort(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm", ID);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        return format.format(new Date(seconds * 1000));
    }

    static String rupiah(long amount) {
        String digits = String.valueOf(Math.abs(amount));
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                builder.append('.');
            }
            builder.append(digits.charAt(i));
        }
        return (amount < 0 ? "-Rp " : "Rp ") + builder;
    }

    /** Phone numbers compared by digits, with 62/+62 read as 0. */
    static String normalizePhone(String phone) {
        if (phone == null) {
            return "";
        }
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.startsWith("62")) {
            digits = "0" + digits.substring(2);
        }
        return digits;
    }

    static String mask(String text) {
        if (text == null || text.length() < 6) {
            return text == null ? "" : text;
        }
        int at = text.indexOf('@');
        if (at > 1) {
            return text.charAt(0) + "***" + text.substring(at - 1);
        }
        return text.substring(0, 4) + "****" + text.substring(text.length() - 3);
    }

    // ---------------------------------------------------------------- lookups

    JSONObject account(String username) throws JSONException {
        if (username == null || username.isEmpty()) {
            return null;
        }
        for (JSONObject account : accounts) {
            if (account.getString("username").equalsIgnoreCase(username.trim())) {
                return account;
            }
        }
        return null;
    }

    JSONObject accountByEmail(String email) throws JSONException {
        for (JSONObject account : accounts) {
            if (email != null && account.optString("email").equalsIgnoreCase(email.trim())) {
                return account;
            }
        }
        return null;
    }

    JSONObject accountByPhone(String phone) throws JSONException {
        String normalized = normalizePhone(phone);
        for (JSONObject account : accounts) {
            if (!normalized.isEmpty() && normalizePhone(account.optString("phone")).equals(normalized)) {
                return account;
            }
        }
        return null;
    }

    /** The account of a username/token pair, or null when the pair is not a live session. */
    JSONObject authenticate(String username, String token) throws JSONException {
        if (username == null || token == null || token.isEmpty()) {
            return null;
        }
        String owner = sessions.get(token);
        if (owner == null || !owner.equalsIgnoreCase(username.trim())) {
            return null;
        }
        return account(owner);
    }

    String newSession(JSONObject account) throws JSONException {
        String token = randomHex(20);
        sessions.put(token, account.getString("username"));
        return token;
    }

    synchronized String tokenFor(String username) throws JSONException {
        JSONObject account = account(username);
        if (account == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : sessions.entrySet()) {
            if (entry.getValue().equals(account.getString("username"))) {
                return entry.getKey();
            }
        }
        return newSession(account);
    }

    JSONObject product(int id) throws JSONException {
        for (JSONObject product : products) {
            if (product.getInt("id") == id) {
                return product;
            }
        }
        return null;
    }

    JSONObject product(String idOrCode) throws JSONException {
        if (idOrCode == null) {
            return null;
        }
        for (JSONObject product : products) {
            if (String.valueOf(product.getInt("id")).equals(idOrCode)
                    || product.optString("code").equalsIgnoreCase(idOrCode)) {
                return product;
            }
        }
        return null;
    }

    JSONObject productType(String code) throws JSONException {
        JSONArray types = config.optJSONArray("products");
        for (int i = 0; types != null && i < types.length(); i++) {
            if (types.getJSONObject(i).optString("id").equals(code)) {
                return types.getJSONObject(i);
            }
        }
        return null;
    }

    JSONObject paymentMethod(String id) throws JSONException {
        for (JSONObject method : paymentMethods) {
            if (method.getString("id").equals(id)) {
                return method;
            }
        }
        return null;
    }

    JSONObject transaction(int id) throws JSONException {
        for (JSONObject transaction : transactions) {
            if (transaction.getInt("id") == id) {
                return settle(transaction);
            }
        }
        return null;
    }

    /** A transaction in process is done once its processing time has passed. */
    JSONObject settle(JSONObject transaction) throws JSONException {
        if ("in_process".equals(transaction.optString("state"))
                && transaction.optLong("done_at", 0) <= now()) {
            transaction.put("state", "success");
            JSONObject product = product(transaction.getInt("product"));
            if (product != null && product.has("receipt_code") && !transaction.has("code")) {
                transaction.put("code", randomDigits(4) + "-" + randomDigits(4) + "-" + randomDigits(4)
                        + "-" + randomDigits(4) + "-" + randomDigits(4));
            }
            notify(transaction.getString("username"), "transaction", "Transaksi sukses",
                    (product != null ? product.getString("name") : "Transaksi") + " untuk "
                            + transaction.optString("target") + " sukses.");
        }
        return transaction;
    }

    JSONObject testimonial(int transactionId) throws JSONException {
        for (JSONObject testimonial : testimonials) {
            if (testimonial.getInt("transaction_id") == transactionId) {
                return testimonial;
            }
        }
        return null;
    }

    void notify(String username, String type, String title, String message) throws JSONException {
        JSONObject notification = new JSONObject();
        notification.put("id", newId());
        notification.put("username", username);
        notification.put("type", type);
        notification.put("title", title);
        notification.put("message", message);
        notification.put("read", false);
        notification.put("created", now());
        notifications.add(notification);
    }

    // ---------------------------------------------------------------- outbox

    /** "Sends" a code: keeps it for every address given (username, email, phone). */
    synchronized void send(String code, String message, String... addresses) throws JSONException {
        JSONObject entry = new JSONObject().put("code", code).put("message", message);
        if (echoOutbox) {
            System.out.println("[outbox] " + String.join(", ", addresses) + ": code " + code + " (" + message + ")");
        }
        for (String address : addresses) {
            if (address != null && !address.isEmpty()) {
                outbox.put(address.trim().toLowerCase(Locale.ROOT), entry);
                String phone = normalizePhone(address);
                if (phone.length() >= 6 && !address.contains("@")) {
                    outbox.put(phone, entry);
                }
            }
        }
    }

    private JSONObject outboxEntry(String address) throws JSONException {
        if (address == null) {
            return null;
        }
        JSONObject entry = outbox.get(address.trim().toLowerCase(Locale.ROOT));
        if (entry == null && !address.contains("@")) {
            entry = outbox.get(normalizePhone(address));
        }
        return entry;
    }

    synchronized String lastCode(String address) throws JSONException {
        JSONObject entry = outboxEntry(address);
        return entry != null ? entry.getString("code") : null;
    }

    synchronized String lastMessage(String address) throws JSONException {
        JSONObject entry = outboxEntry(address);
        return entry != null ? entry.getString("message") : null;
    }

    // ---------------------------------------------------------------- test and admin hooks

    synchronized void receiveTransfer(int transactionId) throws JSONException {
        JSONObject transaction = transaction(transactionId);
        if (transaction != null) {
            transaction.put("transfer_received", true);
        }
    }

    synchronized void finishProcessing(int transactionId) throws JSONException {
        for (JSONObject transaction : transactions) {
            if (transaction.getInt("id") == transactionId && "in_process".equals(transaction.optString("state"))) {
                transaction.put("done_at", now());
                settle(transaction);
            }
        }
    }

    synchronized void setConfig(String key, Object value) throws JSONException {
        config.put(key, value == null ? JSONObject.NULL : value);
    }

    synchronized void setOption(String key, Object value) throws JSONException {
        server.put(key, value == null ? JSONObject.NULL : value);
    }
}
