package models;

import org.json.JSONObject;

/**
 * A payment method the server offers, e.g. {"id": "bank_bca", "checkable": true}. A checkable
 * method lets the user ask the server to check a transfer from the transaction screen.
 */
public class PaymentMethod {

    private final String id;
    private final boolean checkable;

    public PaymentMethod(String id, boolean checkable) {
        this.id = id;
        this.checkable = checkable;
    }

    public static PaymentMethod fromJson(JSONObject json) {
        return new PaymentMethod(json.optString("id", ""), json.optBoolean("checkable", false));
    }

    public String getId() {
        return id;
    }

    public boolean isCheckable() {
        return checkable;
    }
}
