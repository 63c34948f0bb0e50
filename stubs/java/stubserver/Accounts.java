package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Accounts: login with its OTP and WhatsApp steps, Google sign-in stand-in, registration codes,
 * registration, notifications, feedback, security settings and identity photos.
 */
final class Accounts {

    private static final int LOGIN_CODE_SECONDS = 300;
    private static final int MAX_CODE_TRIES = 5;

    private Accounts() {
    }

    static JSONObject accountJson(JSONObject account) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", account.getInt("id"));
        json.put("username", account.getString("username"));
        json.put("name", account.optString("name"));
        json.put("email", account.optString("email"));
        json.put("phone", account.optString("phone"));
        json.put("balance", account.optInt("balance"));
        json.put("balance_str", Store.rupiah(account.optLong("balance")));
        json.put("has_pin", !account.optString("pin").isEmpty());
        json.put("security", new JSONObject(account.optJSONObject("security") != null
                ? account.getJSONObject("security").toString() : "{}"));
        json.put("verification", new JSONObject(account.optJSONObject("verification") != null
                ? account.getJSONObject("verification").toString() : "{}"));
        return json;
    }

    // ---------------------------------------------------------------- login

    static JSONObject login(Store store, StubServer.Request request) throws JSONException {
        String username = request.param("username", "").trim();
        String password = request.param("password", "");
        if (username.isEmpty() || password.isEmpty()) {
            return Api.fail("Username dan password wajib diisi.");
        }
        JSONObject account = store.account(username);
        if (account == null) {
            account = username.contains("@") ? store.accountByEmail(username) : store.accountByPhone(username);
        }
        if (account == null) {
            return Api.fail("Username atau password salah.");
        }
        String key = account.getString("username");
        JSONObject pending = store.loginCodes.get(key);
        if (pending != null && pending.getLong("expires") < Store.now()) {
            store.loginCodes.remove(key);
            pending = null;
        }
        if (pending != null && password.equals(pending.getString("code"))) {
            store.loginCodes.remove(key);
            return signedIn(store, account);
        }
        if (password.equals(account.getString("password"))) {
            if (account.optBoolean("wa_center_login")) {
                return whatsAppStep(store, account);
            }
            String channel = account.getJSONObject("security").optString("otp", "none");
            if (channel.equals("email") || channel.equals("sms")) {
                return otpStep(store, account, channel);
            }
            return signedIn(store, account);
        }
        if (pending != null) {
            int tries = pending.optInt("tries") + 1;
            pending.put("tries", tries);
            if (tries >= MAX_CODE_TRIES) {
                store.loginCodes.remove(key);
                return Api.fail("Batas percobaan kode OTP habis, silakan masuk ulang.");
            }
            if (pending.getString("channel").equals("whatsapp")) {
                return Api.fail("Kode verifikasi WhatsApp salah.");
            }
            // The code was rejected: the same step is asked again.
            return Api.ok().put("results", new JSONObject()
                    .put("otp", pending.getString("channel"))
                    .put("otp_value", pending.getString("destination")));
        }
        return Api.fail("Username atau password salah.");
    }

    private static JSONObject otpStep(Store store, JSONObject account, String channel) throws JSONException {
        String code = Store.randomDigits(5);
        String destination = channel.equals("email") ? account.optString("email") : account.optString("phone");
        String masked = Store.mask(destination);
        store.loginCodes.put(account.getString("username"), new JSONObject()
                .put("code", code).put("channel", channel).put("destination", masked)
                .put("expires", Store.now() + LOGIN_CODE_SECONDS));
        store.send(code, "Kode OTP login Anda: " + code + ". Jangan berikan kode ini kepada siapa pun.",
                account.getString("username"), destination);
        return Api.ok().put("results", new JSONObject().put("otp", channel).put("otp_value", masked));
    }

    /**
     * The account confirms the login by a WhatsApp message to the centre number; the push
     * service then hands the app Base64 of the code, which the app posts as the password.
     */
    private static JSONObject whatsAppStep(Store store, JSONObject account) throws JSONException {
        int timeout = store.server.optInt("code_timeout", 120);
        String code = Store.randomDigits(6);
        store.loginCodes.put(account.getString("username"), new JSONObject()
                .put("code", code).put("channel", "whatsapp").put("destination", account.optString("phone"))
                .put("expires", Store.now() + timeout + 30));
        store.send(code, "push:" + Api.base64(code), account.getString("username"), account.optString("phone"));
        String center = store.server.optString("wa_center_number");
        return Api.ok()
                .put("center_number", center)
                .put("center_type", "whatsapp")
                .put("message", "Kirim pesan LOGIN " + account.getString("username").toUpperCase()
                        + " ke WhatsApp " + center + " dari nomor " + Store.mask(account.optString("phone")) + ".")
                .put("help_messages", new JSONObject()
                        .put("top", "Ketuk tombol di bawah untuk membuka WhatsApp dan kirim pesan yang sudah terisi.")
                        .put("bottom", "Login selesai otomatis setelah pesan Anda kami terima."))
                .put("timeout", timeout);
    }

    private static JSONObject signedIn(Store store, JSONObject account) throws JSONException {
        String token = store.newSession(account);
        if (account.getJSONObject("security").optBoolean("login_notify", false)) {
            store.notify(account.getString("username"), "security", "Login baru",
                    "Akun Anda baru saja masuk pada " + Store.date(Store.now()) + ".");
        }
        return Api.ok("Login berhasil.").put("results", new JSONObject()
                .put("otp", "").put("token", token).put("username", account.getString("username")));
    }

    /**
     * Stand-in for the Google sign-in check: the email the app got from Google is trusted. A known
     * email signs in; an unknown one gets an email token that registration accepts.
     */
    static JSONObject signWithGoogle(Store store, StubServer.Request request) throws JSONException {
        String email = request.param("email", "").trim();
        String idToken = request.param("token", "");
        if (email.isEmpty() || !email.contains("@") || idToken.isEmpty()) {
            return Api.fail("Login Google gagal: data akun tidak lengkap.");
        }
        JSONObject account = store.accountByEmail(email);
        if (account != null) {
            return Api.ok().put("results", new JSONObject()
                    .put("username", account.getString("username"))
                    .put("email", account.getString("email"))
                    .put("token", store.newSession(account)));
        }
        String token = Store.randomHex(16);
        store.verifiedTokens.put(token, "email:" + email.toLowerCase());
        return Api.ok().put("results", new JSONObject().put("username", "").put("email", email).put("token", token));
    }

    // ---------------------------------------------------------------- registration

    static JSONObject preRegister(Store store, StubServer.Request request) throws JSONException {
        String phone = request.param("phone", "").trim();
        String email = request.param("email", "").trim();
        String token = request.param("token", "");
        String code = request.param("code", "").trim();
        boolean byPhone = !phone.isEmpty();
        String type = byPhone ? "phone" : "email";
        String value = byPhone ? Store.normalizePhone(phone) : email.toLowerCase();
        if (value.isEmpty()) {
            return Api.fail("Isi nomor HP atau email.");
        }
        if (!code.isEmpty()) {
            JSONObject pending = store.registerCodes.get(token);
            if (pending == null || pending.getLong("expires") < Store.now()
                    || !pending.getString("type").equals(type) || !pending.getString("value").equals(value)) {
                return Api.fail("Kode verifikasi kedaluwarsa, minta kode baru.");
            }
            if (!pending.getString("code").equals(code)) {
                int tries = pending.optInt("tries") + 1;
                pending.put("tries", tries);
                if (tries >= MAX_CODE_TRIES) {
                    store.registerCodes.remove(token);
                }
                return Api.fail("Kode verifikasi salah.");
            }
            store.registerCodes.remove(token);
            String verified = Store.randomHex(16);
            store.verifiedTokens.put(verified, type + ":" + value);
            return Api.ok().put("results", new JSONObject().put("token", verified).put(type, value));
        }
        if (byPhone) {
            if (value.length() < 9 || !value.startsWith("0")) {
                return Api.fail("Nomor HP tidak valid.");
            }
            if (store.accountByPhone(value) != null) {
                return Api.fail("Nomor HP sudah terdaftar.");
            }
        } else {
            if (!value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return Api.fail("Alamat email tidak valid.");
            }
            if (store.accountByEmail(value) != null) {
                return Api.fail("Email sudah terdaftar.");
            }
        }
        int timeout = store.server.optInt("code_timeout", 120);
        String newCode = Store.randomDigits(5);
        String newToken = Store.randomHex(16);
        store.registerCodes.put(newToken, new JSONObject().put("type", type).put("value", value)
                .put("code", newCode).put("expires", Store.now() + Math.max(timeout, 300)));
        if (byPhone && "whatsapp_center".equals(store.server.optString("phone_verification"))) {
            // The push service hands the app Base64 of "CODE:TOKEN" once the message arrives.
            store.send(newCode, "push:" + Api.base64(newCode + ":" + newToken), value);
            String center = store.server.optString("wa_center_number");
            return Api.ok()
                    .put("center_number", center)
                    .put("center_type", "whatsapp")
                    .put("message", "Kirim pesan DAFTAR ke WhatsApp " + center + " dari nomor " + value + ".")
                    .put("help_messages", new JSONObject()
                            .put("top", "Ketuk tombol di bawah untuk membuka WhatsApp.")
                            .put("bottom", "Nomor terverifikasi otomatis setelah pesan Anda kami terima."))
                    .put("timeout", timeout);
        }
        String message = byPhone ? "Kode verifikasi telah dikirim lewat WhatsApp ke " + value + "."
                : "Kode verifikasi telah dikirim ke " + value + ".";
        store.send(newCode, "Kode verifikasi pendaftaran: " + newCode, value);
        return Api.ok().put("results", new JSONObject().put(type, value).put("token", newToken).put("message", message));
    }

    static JSONObject register(Store store, StubServer.Request request) throws JSONException {
        String username = request.param("username", "").trim();
        String email = request.param("email", "").trim().toLowerCase();
        String phone = Store.normalizePhone(request.param("phone", ""));
        String password = request.param("password", "");
        String pin = request.param("pin", "").trim();
        String emailToken = first(request.param("email_token"), request.param("etoken"));
        String phoneToken = first(request.param("phone_token"), request.param("ptoken"));
        List<String> errors = new ArrayList<>();
        if (!username.matches("[A-Za-z0-9_]{4,32}")) {
            errors.add("Username 4-32 karakter, hanya huruf, angka dan garis bawah.");
        } else if (store.account(username) != null) {
            errors.add("Username sudah digunakan.");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.add("Alamat email tidak valid.");
        } else if (store.accountByEmail(email) != null) {
            errors.add("Email sudah terdaftar.");
        }
        if (phone.length() < 9) {
            errors.add("Nomor HP tidak valid.");
        } else if (store.accountByPhone(phone) != null) {
            errors.add("Nomor HP sudah terdaftar.");
        }
        if (password.length() < 6 || password.length() > 32) {
            errors.add("Password 6-32 karakter.");
        }
        int pinLength = store.config.optInt("pin_length", 6);
        if (!pin.isEmpty() && !pin.matches("\\d{" + pinLength + "}")) {
            errors.add("PIN harus " + pinLength + " digit angka.");
        }
        boolean phoneVerified = ("phone:" + phone).equals(store.verifiedTokens.get(phoneToken));
        boolean emailVerified = ("email:" + email).equals(store.verifiedTokens.get(emailToken));
        if (verificationRequired(store) && !phoneVerified && !emailVerified) {
            errors.add("Verifikasi nomor HP atau email terlebih dahulu.");
        }
        if (!errors.isEmpty()) {
            return Api.fail(String.join("\n", errors));
        }
        store.verifiedTokens.remove(phoneToken);
        store.verifiedTokens.remove(emailToken);
        JSONObject account = new JSONObject();
        account.put("id", store.newId());
        account.put("username", username);
        account.put("password", password);
        account.put("pin", pin);
        account.put("name", username);
        account.put("email", email);
        account.put("phone", phone);
        account.put("address", request.param("address", ""));
        account.put("balance", store.server.optInt("new_account_balance", 0));
        account.put("security", new JSONObject().put("otp", "none").put("login_notify", false).put("order_verify", false));
        account.put("wa_center_login", false);
        account.put("print_logo", false);
        account.put("settings", new JSONObject());
        account.put("selling_prices", new JSONObject());
        account.put("verification", new JSONObject().put("ktp", "none").put("selfie", "none")
                .put("phone", phoneVerified).put("email", emailVerified));
        account.put("created", Store.now());
        store.accounts.add(account);
        store.notify(username, "info", "Selamat datang", "Akun " + username + " berhasil dibuat.");
        return Api.ok("Pendaftaran berhasil, silakan masuk.").put("results", new JSONObject().put("username", username));
    }

    private static boolean verificationRequired(Store store) throws JSONException {
        JSONObject steps = store.config.optJSONObject("reg_step_wa_email");
        JSONObject data = steps != null ? steps.optJSONObject("data") : null;
        if (data == null) {
            return false;
        }
        for (String channel : new String[]{"whatsapp", "email"}) {
            JSONObject option = data.optJSONObject(channel);
            if (option != null && option.optBoolean("enable", false)) {
                return true;
            }
        }
        return false;
    }

    private static String first(String a, String b) {
        return a != null && !a.isEmpty() ? a : (b != null ? b : "");
    }

    // ---------------------------------------------------------------- notifications

    /** Type 0 unread, 1 read, 2 all; newest first. */
    static JSONObject notifications(Store store, JSONObject user, String type) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject notification : store.notifications) {
            if (!notification.getString("username").equalsIgnoreCase(user.getString("username"))) {
                continue;
            }
            boolean read = notification.optBoolean("read");
            if (("0".equals(type) && read) || ("1".equals(type) && !read)) {
                continue;
            }
            rows.add(notification);
        }
        rows.sort((a, b) -> Long.compare(b.optLong("created"), a.optLong("created")));
        JSONArray results = new JSONArray();
        for (JSONObject row : rows) {
            results.put(new JSONObject()
                    .put("id", row.getInt("id"))
                    .put("type", row.optString("type"))
                    .put("title", row.optString("title"))
                    .put("message", row.optString("message"))
                    .put("date", Store.date(row.optLong("created")))
                    .put("read", row.optBoolean("read")));
        }
        int unread = 0;
        for (JSONObject notification : store.notifications) {
            if (notification.getString("username").equalsIgnoreCase(user.getString("username"))
                    && !notification.optBoolean("read")) {
                unread++;
            }
        }
        return Api.ok().put("results", results).put("unread", unread);
    }

    static JSONObject markAsRead(Store store, JSONObject user, String id) throws JSONException {
        int changed = 0;
        for (JSONObject notification : store.notifications) {
            if (notification.getString("username").equalsIgnoreCase(user.getString("username"))
                    && (id == null || id.isEmpty() || String.valueOf(notification.getInt("id")).equals(id))
                    && !notification.optBoolean("read")) {
                notification.put("read", true);
                changed++;
            }
        }
        return Api.ok(changed == 0 ? "Tidak ada notifikasi yang belum dibaca."
                : changed + " notifikasi ditandai sudah dibaca.");
    }

    static JSONObject deleteNotifications(Store store, JSONObject user, String type) throws JSONException {
        if (!type.equals("already_read") && !type.equals("all")) {
            return Api.fail("Jenis penghapusan tidak dikenal.");
        }
        int before = store.notifications.size();
        String username = user.getString("username");
        Api.removeIf(store.notifications, n -> n.optString("username").equalsIgnoreCase(username)
                && (type.equals("all") || n.optBoolean("read")));
        int removed = before - store.notifications.size();
        return Api.ok(removed == 0 ? "Tidak ada notifikasi yang dihapus." : removed + " notifikasi dihapus.");
    }

    // ---------------------------------------------------------------- other account requests

    static JSONObject feedback(Store store, JSONObject user, StubServer.Request request) throws JSONException {
        String message = request.param("message", "").trim();
        if (message.length() < 2) {
            return Api.fail("Pesan terlalu pendek.");
        }
        JSONObject row = new JSONObject().put("id", store.newId()).put("username", user.getString("username"))
                .put("message", message).put("invoice_id", request.param("invoice_id", "0"))
                .put("created", Store.now());
        store.feedback.add(row);
        return Api.ok("Pesan Anda telah terkirim, kami akan segera menanggapinya.");
    }

    static JSONObject updateSecurity(Store store, JSONObject user, StubServer.Request request) throws JSONException {
        String otp = request.param("otp", "");
        String notify = request.param("login_notify", "");
        String verify = request.param("password_verify", "");
        if (!otp.equals("email") && !otp.equals("sms") && !otp.equals("none")) {
            return Api.fail("Pilihan OTP tidak dikenal.");
        }
        if (!notify.equals("1") && !notify.equals("0")) {
            return Api.fail("Pilihan notifikasi login tidak dikenal.");
        }
        if (!verify.equals("yes") && !verify.equals("no")) {
            return Api.fail("Pilihan verifikasi pesanan tidak dikenal.");
        }
        if (otp.equals("email") && user.optString("email").isEmpty()) {
            return Api.fail("Akun belum memiliki email.");
        }
        if (otp.equals("sms") && user.optString("phone").isEmpty()) {
            return Api.fail("Akun belum memiliki nomor HP.");
        }
        user.put("security", new JSONObject().put("otp", otp).put("login_notify", notify.equals("1"))
                .put("order_verify", verify.equals("yes")));
        return Api.ok("Pengaturan keamanan disimpan.");
    }

    static JSONObject changePassword(JSONObject user, StubServer.Request request) throws JSONException {
        String current = request.param("password", "");
        String next = request.param("new_password", "");
        if (!current.equals(user.getString("password"))) {
            return Api.fail("Password saat ini salah.");
        }
        if (next.length() < 6 || next.length() > 32) {
            return Api.fail("Password baru 6-32 karakter.");
        }
        if (next.equals(current)) {
            return Api.fail("Password baru sama dengan password lama.");
        }
        user.put("password", next);
        return Api.ok("Password berhasil diubah.");
    }

    /** Sets the transaction PIN; the account password confirms it. */
    static JSONObject changePin(Store store, JSONObject user, StubServer.Request request) throws JSONException {
        String password = request.param("password", "");
        String pin = request.param("pin", "").trim();
        if (!password.equals(user.getString("password"))) {
            return Api.fail("Password salah.");
        }
        int length = store.config.optInt("pin_length", 6);
        if (!pin.matches("\\d{" + length + "}")) {
            return Api.fail("PIN harus " + length + " digit angka.");
        }
        boolean had = !user.optString("pin").isEmpty();
        user.put("pin", pin);
        return Api.ok(had ? "PIN transaksi berhasil diubah." : "PIN transaksi berhasil dibuat.");
    }

    static JSONObject verification(Store store, JSONObject user, String document, StubServer.Request request) throws JSONException {
        byte[] image = request.files.get("image");
        if (image == null || image.length == 0) {
            return Api.fail("Foto tidak ditemukan.");
        }
        if (image.length < 3 || (image[0] & 0xff) != 0xff || (image[1] & 0xff) != 0xd8) {
            return Api.fail("Foto harus berformat JPEG.");
        }
        JSONObject verification = user.optJSONObject("verification");
        if (verification == null) {
            verification = new JSONObject();
            user.put("verification", verification);
        }
        if ("approved".equals(verification.optString(document))) {
            return Api.fail("Dokumen ini sudah terverifikasi.");
        }
        verification.put(document, "pending");
        store.uploads.add(new JSONObject().put("username", user.getString("username")).put("document", document)
                .put("size", image.length).put("created", Store.now()));
        String label = document.equals("ktp") ? "Foto KTP" : "Foto selfie";
        return Api.ok(label + " berhasil dikirim, menunggu verifikasi.");
    }
}
