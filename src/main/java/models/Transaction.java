/*
 * Builds one transaction from a transaction_details result in fromJson, reading every text value
 * through the private text helper so a missing or JSON-null key yields a default. The nested
 * Action, Receipt, Address and Courier types parse their own parts; a missing section leaves its
 * fields null, but the receipt is always set, and the courier and destination are always set when
 * shipping is present. After parsing, only the process flag, selling price and selling status can
 * change, each through a setter that calls notifyChanged. The listener is transient, so after the
 * object is passed as an extra the receiving screen must call setListener again.
 */
package models;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import model.ProductModel;

/**
 * A transaction as the server's transaction_details answer describes it: its state, target,
 * payment, selling price, detail rows, receipt, actions and shipping. It travels between screens
 * as a Serializable extra; the listener stays behind.
 */
public class Transaction implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String status;
    private boolean success;
    private boolean waitingPayment;
    private boolean inProcess;
    private String date;
    private String target;
    private String altTarget;
    private String phone;
    private String customerId;
    private String productName;
    private String productCode;
    /**
     * Parsed from pay_product with a Context, which ProductModel uses to format a numeric price.
     */
    private ProductModel product;
    private String paymentMethod;
    /**
     * Stays null when the payment has no bank_account object.
     */
    private HashMap<String, String> bankAccount;
    private String bankName;
    private String bankLogo;
    private String transferAmount;
    private String expiredDate;
    private long sellingPrice;
    private String sellingStatus;
    private String priceHint;
    /**
     * Holds whichever shape price_details had; see getPriceDetails.
     */
    private Object priceDetails;
    private int voucherId;
    private boolean hasVouchers;
    private String pageUrl;
    private ArrayList<TransactionItem> items;
    private Receipt receipt;
    private Action redirectAction;
    private Action linkAction;
    private Action imageAction;
    private Address origin;
    private Courier courier;
    private String trackingNumber;
    private String shippingService;
    private Address destinationAddress;
    /**
     * Not serialized: after being read back from an extra it is null and notifyChanged does
     * nothing until setListener is called.
     */
    private transient OnChangeListener listener;

    /**
     * Told when the state, the selling price or the selling status changes.
     */
    public interface OnChangeListener {
        void onTransactionChanged(Transaction transaction);
    }

    /**
     * A button the transaction offers: its label and the address it opens.
     */
    public static class Action implements Serializable {
        private static final long serialVersionUID = 1L;

        public String url;
        public String label;

        static Action fromJson(JSONObject json) {
            // Returning null for a missing object makes each action getter null when the server
            // offers no such button.
            if (json == null) {
                return null;
            }
            Action action = new Action();
            action.url = text(json, "url", "");
            action.label = text(json, "label", "");
            return action;
        }
    }

    /**
     * The printable receipt. Rows are one field (a line of text) or two (label and value, where
     * "{HARGA}" in the value stands for the selling price). The code size is "2h" for double
     * height, "2wh" for double size, anything else for normal text.
     */
    public static class Receipt implements Serializable {
        private static final long serialVersionUID = 1L;

        private String date = "";
        private String title = "";
        private String subtitle = "";
        private final ArrayList<String[]> rows = new ArrayList<>();
        private String code = "";
        private String codeLabel = "";
        private String codeSize = "";
        private String note = "";

        static Receipt fromJson(JSONObject json) throws JSONException {
            Receipt receipt = new Receipt();
            // A missing receipt still gives an object with empty texts and no rows, so getReceipt
            // is never null after fromJson.
            if (json == null) {
                return receipt;
            }
            receipt.date = text(json, "date", "");
            receipt.title = text(json, "title", "");
            receipt.subtitle = text(json, "subtitle", "");
            JSONArray rows = json.optJSONArray("rows");
            if (rows != null) {
                for (int i = 0; i < rows.length(); i++) {
                    // Each entry must be an array; any other value throws JSONException and fails
                    // the whole fromJson.
                    JSONArray row = rows.getJSONArray(i);
                    // Keeps at most two fields: ["Total", "{HARGA}", "x"] keeps the first two, and
                    // an empty row gives a zero-length array that is dropped below.
                    String[] fields = new String[Math.min(row.length(), 2)];
                    for (int j = 0; j < fields.length; j++) {
                        // A JSON null field becomes "" so printers never see null.
                        fields[j] = row.isNull(j) ? "" : row.getString(j);
                    }
                    if (fields.length > 0) {
                        receipt.rows.add(fields);
                    }
                }
            }
            receipt.code = text(json, "code", "");
            receipt.codeLabel = text(json, "code_label", "");
            receipt.codeSize = text(json, "code_size", "");
            receipt.note = text(json, "note", "");
            return receipt;
        }

        public String getDate() {
            return date;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public ArrayList<String[]> getRows() {
            return rows;
        }

        public String getCode() {
            return code;
        }

        public String getCodeLabel() {
            return codeLabel;
        }

        public String getCodeSize() {
            return codeSize;
        }

        public String getNote() {
            return note;
        }
    }

    /**
     * A shipping address: the sender's origin (city and province) or the recipient.
     */
    public static class Address implements Serializable {
        private static final long serialVersionUID = 1L;

        private String name;
        private String phone;
        private String street;
        private String city;
        private String province;
        private String postalCode;

        static Address fromJson(JSONObject json) {
            if (json == null) {
                // A missing address stays null; fromJson swaps in an empty one only for the
                // destination.
                return null;
            }
            Address address = new Address();
            address.name = text(json, "name", "");
            address.phone = text(json, "phone", "");
            address.street = text(json, "street", "");
            address.city = text(json, "city", "");
            address.province = text(json, "province", "");
            address.postalCode = text(json, "postal_code", "");
            return address;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getStreet() {
            return street;
        }

        public String getCity() {
            return city;
        }

        public String getProvince() {
            return province;
        }

        public String getPostalCode() {
            return postalCode;
        }
    }

    /**
     * The courier carrying a shipment, its service and the estimated days.
     */
    public static class Courier implements Serializable {
        private static final long serialVersionUID = 1L;

        private String name;
        private String service;
        private String estimate;

        static Courier fromJson(JSONObject json) {
            Courier courier = new Courier();
            // Never returns null: a missing courier object gives name, service and estimate all
            // "".
            courier.name = json != null ? text(json, "name", "") : "";
            courier.service = json != null ? text(json, "service", "") : "";
            courier.estimate = json != null ? text(json, "estimate", "") : "";
            return courier;
        }

        public String getName() {
            return name;
        }

        public String getService() {
            return service;
        }

        public String getEstimate() {
            return estimate;
        }
    }

    /**
     * Reads the results of a transaction_details request. The product to buy next, if any, is
     * the object {@code pay_product}.
     */
    public static Transaction fromJson(Context context, JSONObject json) throws JSONException {
        Transaction transaction = new Transaction();
        // id is required: getInt throws when it is missing or not a number, and the whole parse
        // fails.
        transaction.id = json.getInt("id");
        transaction.status = text(json, "status", "");
        transaction.success = json.optBoolean("is_success", false);
        transaction.waitingPayment = json.optBoolean("is_waiting_payment", false);
        transaction.inProcess = json.optBoolean("is_in_process", false);
        transaction.date = text(json, "date", "");
        transaction.target = text(json, "target", "");
        // Unlike most texts this defaults to null, so callers can tell a missing alt_target from
        // an empty one; selling_status and page_url work the same way.
        transaction.altTarget = text(json, "alt_target", null);
        transaction.phone = text(json, "phone", "");
        transaction.customerId = text(json, "customer_id", "");

        // Name and code come from the product object; the product to buy next is read separately
        // from pay_product.
        JSONObject product = json.optJSONObject("product");
        transaction.productName = product != null ? text(product, "name", "") : "";
        transaction.productCode = product != null ? text(product, "code", "") : "";
        JSONObject payProduct = json.optJSONObject("pay_product");
        if (payProduct != null) {
            // ProductModel.fromJson requires id, product_id and name, so a pay_product without
            // them makes this parse throw.
            transaction.product = ProductModel.fromJson(context, payProduct);
        }

        JSONObject payment = json.optJSONObject("payment");
        if (payment == null) {
            // An empty object stands in for a missing payment so the reads below give "" without
            // null checks.
            payment = new JSONObject();
        }
        transaction.paymentMethod = text(payment, "method", "");
        JSONObject account = payment.optJSONObject("bank_account");
        if (account != null) {
            transaction.bankAccount = new HashMap<>();
            transaction.bankAccount.put("account", text(account, "account", ""));
            transaction.bankAccount.put("name", text(account, "name", ""));
        }
        transaction.bankName = text(payment, "bank_name", "");
        transaction.bankLogo = text(payment, "bank_logo", "");
        transaction.transferAmount = text(payment, "amount_str", "");
        transaction.expiredDate = text(payment, "expired_date", "");

        // 0 when the key is missing or not a number.
        transaction.sellingPrice = json.optLong("selling_price", 0L);
        transaction.sellingStatus = text(json, "selling_status", null);
        transaction.priceHint = text(json, "price_hint", "");
        // An array becomes a list of TransactionItem, a string is kept as is, and any other value
        // (object, number, missing) leaves the field null.
        Object priceDetails = json.opt("price_details");
        if (priceDetails instanceof JSONArray) {
            transaction.priceDetails = TransactionItem.listFromJson((JSONArray) priceDetails);
        } else if (priceDetails instanceof String) {
            transaction.priceDetails = priceDetails;
        }
        transaction.voucherId = json.optInt("voucher_id", 0);
        transaction.hasVouchers = json.optBoolean("has_vouchers", false);
        transaction.pageUrl = text(json, "page_url", null);
        // optJSONArray gives null when items is missing or not an array, and that null is passed
        // on as is.
        transaction.items = TransactionItem.listFromJson(json.optJSONArray("items"));
        transaction.receipt = Receipt.fromJson(json.optJSONObject("receipt"));

        JSONObject actions = json.optJSONObject("actions");
        // Without an actions object all three actions stay null; within it each missing action is
        // null on its own.
        if (actions != null) {
            transaction.redirectAction = Action.fromJson(actions.optJSONObject("redirect"));
            transaction.linkAction = Action.fromJson(actions.optJSONObject("link"));
            transaction.imageAction = Action.fromJson(actions.optJSONObject("image"));
        }

        JSONObject shipping = json.optJSONObject("shipping");
        // Without a shipping object every shipping field stays null, including the courier and the
        // tracking number.
        if (shipping != null) {
            transaction.origin = Address.fromJson(shipping.optJSONObject("origin"));
            transaction.courier = Courier.fromJson(shipping.optJSONObject("courier"));
            transaction.trackingNumber = text(shipping, "tracking_number", "");
            transaction.shippingService = text(shipping, "service", "");
            transaction.destinationAddress = Address.fromJson(shipping.optJSONObject("destination"));
            // Gives callers a destination with all texts "" whenever shipping is present; origin
            // gets no such fallback and may be null.
            if (transaction.destinationAddress == null) {
                transaction.destinationAddress = Address.fromJson(new JSONObject());
            }
        }
        return transaction;
    }

    /**
     * A string value, or def when the key is missing or null.
     */
    private static String text(JSONObject json, String key, String def) {
        // The isNull check keeps a JSON null from coming back as the text "null"; a number value
        // is returned as its text, e.g. 500 becomes "500".
        return json.has(key) && !json.isNull(key) ? json.optString(key, def) : def;
    }

    private void notifyChanged() {
        // Without a listener changes are stored silently.
        if (listener != null) {
            listener.onTransactionChanged(this);
        }
    }

    public void setListener(OnChangeListener listener) {
        this.listener = listener;
    }

    public int getId() {
        return id;
    }

    public boolean isInProcess() {
        return inProcess;
    }

    public void setInProcess(boolean inProcess) {
        // Notifies only on a real change, so setting the same value twice calls the listener once.
        if (this.inProcess != inProcess) {
            this.inProcess = inProcess;
            notifyChanged();
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isWaitingPayment() {
        return waitingPayment;
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductCode() {
        return productCode;
    }

    /**
     * The product this transaction leads on to (e.g. the bill after a successful inquiry), or null.
     */
    public ProductModel getProduct() {
        return product;
    }

    public String getTarget() {
        return target;
    }

    public String getAltTarget() {
        return altTarget;
    }

    public String getPhone() {
        return phone;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * The account to transfer to, with the keys "account" and "name", or null.
     */
    public Map<String, String> getBankAccount() {
        // Returns the held map itself, so a caller's changes to it show in this transaction.
        return bankAccount;
    }

    public String getBankName() {
        return bankName;
    }

    public String getBankLogo() {
        return bankLogo;
    }

    public String getTransferAmount() {
        return transferAmount;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public long getSellingPrice() {
        return sellingPrice;
    }

    public void setSellingPrice(long sellingPrice) {
        // As with the process flag, an unchanged price does not notify.
        if (this.sellingPrice != sellingPrice) {
            this.sellingPrice = sellingPrice;
            notifyChanged();
        }
    }

    public String getSellingStatus() {
        return sellingStatus;
    }

    public void setSellingStatus(String sellingStatus) {
        // Unlike the other setters this notifies on every call, even when the status is the same.
        this.sellingStatus = sellingStatus;
        notifyChanged();
    }

    /**
     * The stored text is returned as a CharSequence; it is "" when the server sent no price_hint.
     */
    public CharSequence getPriceHint() {
        return priceHint;
    }

    /**
     * A String, an ArrayList of TransactionItem, or null.
     */
    public Object getPriceDetails() {
        // A String when the server sent text, an ArrayList of TransactionItem when it sent an
        // array, otherwise null.
        return priceDetails;
    }

    public int getVoucherId() {
        return voucherId;
    }

    public boolean hasVouchers() {
        return hasVouchers;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    /**
     * Whatever TransactionItem.listFromJson returned for the items array.
     */
    public ArrayList<TransactionItem> getItems() {
        return items;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public Action getRedirectAction() {
        return redirectAction;
    }

    public Action getLinkAction() {
        return linkAction;
    }

    public Action getImageAction() {
        return imageAction;
    }

    public Address getOrigin() {
        return origin;
    }

    public Courier getCourier() {
        return courier;
    }

    public String getTrackingNumber() {
        return trackingNumber;
    }

    public String getShippingService() {
        return shippingService;
    }

    public Address getDestinationAddress() {
        return destinationAddress;
    }
}
