package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The API endpoints (api/X, also accepted without the "api/" prefix): form fields in, one JSON
 * object out with "success" and, when it is false, "message". The "get" endpoint is a batch: each
 * requests[name] is answered under its own key.
 */
class Api {

    static final String SESSION_ERROR = "Sesi login tidak valid, silakan masuk kembali.";
    private static final Set<String> ENDPOINTS = new HashSet<>(Arrays.asList(
            "login", "sign-with-google", "register-terms", "pre-register", "register", "get",
            "notifications", "notifications-mark-as-read", "delete-notifications", "send-feedback",
            "send-testimonial", "cancel_transaction", "update-security",
            "verification/send/ktp", "verification/send/selfie", "purchase", "update-pin", "change-pin",
            "change-password", "forgot-pin"));
    /** Batch requests answered without a signed-in account. */
    private static final Set<String> PUBLIC_REQUESTS = new HashSet<>(Arrays.asList("config"));

    private final Store store;
    private final Transactions transactions;

    Api(Store store) throws JSONException {
        this.store = store;
        this.transactions = new Transactions(store);
    }

    boolean handles(String endpoint) {
        return ENDPOINTS.contains(endpoint) || endpoint.matches("payment/[^/]+/trx/\\d+");
    }

    Reply handle(String endpoint, StubServer.Request request) throws JSONException {
        JSONObject answer;
        synchronized (store) {
            String base = request.baseUrl;
            if (endpoint.startsWith("payment/")) {
                String[] parts = endpoint.split("/");
                answer = transactions.pay(user(request), parts[1], Integer.parseInt(parts[3]), request);
            } else {
                switch (endpoint) {
                    case "login": answer = Accounts.login(store, request); break;
                    case "sign-with-google": answer = Accounts.signWithGoogle(store, request); break;
                    case "register-terms": answer = ok().put("results", new JSONObject()
                            .put("terms", store.terms.optString("terms"))
                            .put("privacy_policy", store.terms.optString("privacy_policy"))); break;
                    case "pre-register": answer = Accounts.preRegister(store, request); break;
                    case "register": answer = Accounts.register(store, request); break;
                    case "get": answer = batch(request, base); break;
                    default: answer = authenticated(endpoint, request); break;
                }
            }
        }
        return Reply.json(200, answer);
    }

    private JSONObject user(StubServer.Request request) throws JSONException {
        return store.authenticate(request.param("auth_username"), request.param("auth_token"));
    }

    private JSONObject authenticated(String endpoint, StubServer.Request request) throws JSONException {
        JSONObject user = user(request);
        if (user == null) {
            return fail(SESSION_ERROR);
        }
        switch (endpoint) {
            case "notifications": return Accounts.notifications(store, user, request.param("type", "2"));
            case "notifications-mark-as-read": return Accounts.markAsRead(store, user, request.param("id"));
            case "delete-notifications": return Accounts.deleteNotifications(store, user, request.param("type", ""));
            case "send-feedback": return Accounts.feedback(store, user, request);
            case "update-security": return Accounts.updateSecurity(store, user, request);
            case "verification/send/ktp": return Accounts.verification(store, user, "ktp", request);
            case "verification/send/selfie": return Accounts.verification(store, user, "selfie", request);
            case "send-testimonial": return transactions.testimonial(user, request.param("transaction_id"), request.param("message"));
            case "cancel_transaction": return transactions.cancel(user, request.param("id"));
            case "purchase": return withDetails(transactions.purchase(user, new JSONObject(request.fields), request.baseUrl), user, request.baseUrl);
            case "update-pin":
            case "change-pin": return Accounts.changePin(store, user, request);
            case "change-password": return Accounts.changePassword(user, request);
            case "forgot-pin": return ok("Masukkan password akun dan PIN baru.")
                    .put("url", request.baseUrl + "api/change-pin");
            default: return fail("Endpoint tidak dikenal: " + endpoint);
        }
    }

    /** A created transaction's answer also carries, as "data", what the "get" batch gives the transaction screen for it. */
    private JSONObject withDetails(JSONObject answer, JSONObject user, String base) throws JSONException {
        JSONObject results = answer.optJSONObject("results");
        if (results != null) {
            String id = String.valueOf(results.getInt("id"));
            JSONObject data = ok();
            for (String name : new String[]{"account", "transaction_details", "testimonial", "payments", "payment_group", "print_logo"}) {
                data.put(name, one(name, new JSONObject().put("id", id).put("transaction_id", id), user, base));
            }
            results.put("data", data);
        }
        return answer;
    }

    // ---------------------------------------------------------------- batch "get"

    private JSONObject batch(StubServer.Request request, String base) throws JSONException {
        JSONObject requests = request.nested.optJSONObject("requests");
        if (requests == null || requests.length() == 0) {
            return fail("Tidak ada permintaan.");
        }
        JSONObject user = user(request);
        boolean anyPublic = false;
        for (String name : requests.keySet()) {
            anyPublic |= PUBLIC_REQUESTS.contains(name);
        }
        if (user == null && !anyPublic) {
            return fail(SESSION_ERROR);
        }
        JSONObject answer = ok();
        for (String name : requests.keySet()) {
            Object value = requests.get(name);
            JSONObject args = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
            JSONObject part;
            try {
                // Beside a public request, a part that needs the account is refused on its own.
                part = user == null && !PUBLIC_REQUESTS.contains(name) ? fail(SESSION_ERROR) : one(name, args, user, base);
            } catch (JSONException | NumberFormatException e) {
                part = fail("Permintaan " + name + " tidak lengkap: " + e.getMessage());
            }
            answer.put(name, part);
        }
        return answer;
    }

    private JSONObject one(String name, JSONObject args, JSONObject user, String base) throws JSONException {
        switch (name) {
            case "config": return ok().put("results", new JSONObject(store.config.toString()));
            case "account": return ok().put("results", Accounts.accountJson(user));
            case "print_logo": return ok().put("result", user.optBoolean("print_logo", false));
            case "payments": return ok().put("results", transactions.paymentsJson(base));
            case "payment_group": return ok().put("results", new JSONObject(store.paymentGroups.toString()));
            case "transaction_details": return transactions.details(user, args.getString("id"), base);
            case "testimonial": return transactions.testimonialJson(user, args.getString("transaction_id"));
            case "payment_captcha": return transactions.captcha(user, args.optString("payment"));
            case "selling_price": return transactions.sellingPrice(user, args);
            case "vouchers_by_id": return transactions.vouchers(user, args.getString("id"));
            case "product_details": return Catalog.productDetails(store, args.getString("id"));
            case "voucher_reviews": return Catalog.reviews(store, user, args.getString("id"), args.optString("page", "1"));
            case "voucher_transactions": return Catalog.sales(store, user, args.getString("id"), args.optString("page", "1"));
            case "menu_tab_page": return Catalog.menuTabPage(store, args.getString("id"));
            case "notifications": return Accounts.notifications(store, user, args.optString("type", "2"));
            case "settings": return Settings.handle(store, user, args);
            case "favorite_contacts": return Contacts.handle(store, user, args);
            default: return fail("Permintaan tidak dikenal: " + name);
        }
    }

    // ---------------------------------------------------------------- answers

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    static JSONObject ok(String message) throws JSONException {
        return ok().put("message", message);
    }

    static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    static int parseInt(String text, int def) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Pages of a list, newest first: {"pages": n, "results": [...]} for a 1-based page. */
    static JSONObject page(List<JSONObject> rows, int page, int size) throws JSONException {
        List<JSONObject> sorted = new ArrayList<>(rows);
        sorted.sort(Comparator.comparingLong((JSONObject row) -> row.optLong("created")).reversed());
        int pages = (sorted.size() + size - 1) / size;
        JSONArray results = new JSONArray();
        int from = Math.max(0, (page - 1) * size);
        for (int i = from; i < Math.min(sorted.size(), from + size); i++) {
            results.put(sorted.get(i));
        }
        return ok().put("pages", pages).put("page", page).put("results", results);
    }

    static String lower(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT);
    }

    static void removeIf(List<JSONObject> list, java.util.function.Predicate<JSONObject> test) {
        for (Iterator<JSONObject> it = list.iterator(); it.hasNext(); ) {
            if (test.test(it.next())) {
                it.remove();
            }
        }
    }

    /** An HTTP answer. */
    static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JSONObject json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(int status, String html) {
            return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Reply png(byte[] png) {
            return new Reply(200, "image/png", png);
        }
    }
}
