package models;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The signed-in account as the server describes it, with its security settings.
 */
public class Account implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String username;
    private String name;
    private String email;
    private String phone;
    private long balance;
    private String balanceText;
    private Security security = new Security("none", false, false);

    /**
     * The account from the server's {@code account.results}: id, username, name, email, phone,
     * balance, balance_str and the optional {@code security} object (otp, login_notify,
     * order_verify).
     */
    public static Account fromJson(JSONObject json) throws JSONException {
        Account account = new Account();
        account.setId(json.getInt("id"));
        account.setUsername(json.getString("username"));
        account.setName(json.optString("name", ""));
        account.setEmail(json.optString("email", ""));
        account.setPhone(json.optString("phone", ""));
        account.setBalance(json.optLong("balance", 0));
        account.setBalanceText(json.optString("balance_str", ""));
        JSONObject security = json.optJSONObject("security");
        if (security != null) {
            String otp = security.optString("otp", "none");
            account.setSecurity(new Security(otp.isEmpty() ? "none" : otp,
                    security.optBoolean("login_notify", false),
                    security.optBoolean("order_verify", false)));
        }
        return account;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name != null ? name : "";
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setBalance(long balance) {
        this.balance = balance;
    }

    /** The balance as the server formats it, e.g. "Rp 150.000". */
    public void setBalanceText(String balanceText) {
        this.balanceText = balanceText;
    }

    public Security getSecurity() {
        return security;
    }

    public void setSecurity(Security security) {
        this.security = security;
    }

    /**
     * How the account confirms logins and orders.
     */
    public static class Security implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String otp;
        private final boolean loginNotify;
        private final boolean orderVerify;

        /**
         * @param otp channel of the login code: "email", "sms" or "none"
         * @param loginNotify whether a login is reported to the user
         * @param orderVerify whether orders ask for the password
         */
        public Security(String otp, boolean loginNotify, boolean orderVerify) {
            this.otp = otp;
            this.loginNotify = loginNotify;
            this.orderVerify = orderVerify;
        }

        public String getOtp() {
            return otp;
        }

        public boolean isLoginNotify() {
            return loginNotify;
        }

        public boolean isOrderVerify() {
            return orderVerify;
        }
    }
}
