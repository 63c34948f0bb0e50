package app.favorites.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.core.AppSession;
import app.net.ApiClient;
import model.ProductModel;
import widgets.LoadingDialog;

/**
 * The order form of a product: the phone number and the customer id it is bought for, each with
 * a picker. Confirming hands the order to the listener ({@link PurchaseDialogListener#onSubmit}),
 * which sends it with {@link #submit(Map)}; the server creates the transaction and the listener
 * opens it.
 */
public class PurchaseDialog {

    private final Activity activity;
    private final AppSession session;
    private ProductModel product;
    private String phone;
    private String customerId;
    private String target;
    private PurchaseDialogListener listener;
    private AlertDialog dialog;

    public PurchaseDialog(Activity activity) {
        this.activity = activity;
        this.session = AppSession.getInstance(activity);
    }

    public void setProduct(ProductModel product) {
        this.product = product;
    }

    /** The phone number the form starts with; may be null. */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /** The customer id the form starts with; may be null. */
    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /** The number the order is for when it differs from the phone, e.g. a bill checked before. */
    public void setTarget(String target) {
        this.target = target;
    }

    public void setListener(PurchaseDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the form. The buy button checks that a phone number is given, then passes the order
     * to the listener; the form stays open until the order is created.
     */
    public void show() {
        View view = View.inflate(activity, R.layout.dialog_purchase_product, null);
        TextView productName = view.findViewById(R.id.purchase_product_name_product);
        TextView productPrice = view.findViewById(R.id.purchase_product_price_product);
        TextInputLayout phoneLayout = view.findViewById(R.id.purchase_phone_layout_product);
        TextInputEditText phoneInput = view.findViewById(R.id.purchase_phone_product);
        TextInputLayout customerIdLayout = view.findViewById(R.id.purchase_customer_id_layout_product);
        TextInputEditText customerIdInput = view.findViewById(R.id.purchase_customer_id_product);

        if (product != null) {
            productName.setText(product.getName());
            productPrice.setText(product.getPriceText());
        }
        if (phone != null) {
            phoneInput.setText(phone);
        }
        if (customerId != null) {
            customerIdInput.setText(customerId);
        }
        phoneLayout.setEndIconOnClickListener(v -> {
            if (listener != null) {
                listener.onPhoneInput(phoneInput);
            }
        });
        customerIdLayout.setEndIconOnClickListener(v -> {
            if (listener != null) {
                listener.onCustomerIdInput(customerIdInput);
            }
        });

        dialog = new AlertDialogBuilder(activity)
                .setTitle(R.string.purchase_title_product)
                .setView(view)
                .setPositiveButton(R.string.purchase_buy_product, null)
                .setNegativeButton(R.string.purchase_cancel_product, null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String phoneText = phoneInput.getText() != null ? phoneInput.getText().toString().trim() : "";
            String customerIdText = customerIdInput.getText() != null ? customerIdInput.getText().toString().trim() : "";
            if (phoneText.isEmpty()) {
                phoneLayout.setError(activity.getString(R.string.purchase_phone_required_product));
                return;
            }
            phoneLayout.setError(null);
            Map<String, String> order = new HashMap<>();
            if (product != null) {
                order.put("voucher_id", String.valueOf(product.getId()));
                order.put("product_id", product.getProductId());
                order.put("provider_id", product.getProviderId());
            }
            order.put("phone", phoneText);
            order.put("customer_id", customerIdText);
            if (target != null && !target.isEmpty()) {
                order.put("target", target);
            }
            if (listener != null) {
                listener.onSubmit(this, order);
            } else {
                submit(order);
            }
        }));
        dialog.show();
    }

    /**
     * Sends the order to the server's {@code purchase} endpoint. When the server creates the
     * transaction the form closes and the listener opens it, with its details when the answer
     * carries them; a refusal or a failed request is handed to the listener as a message.
     */
    public void submit(Map<String, String> map) {
        Map<String, String> params = session.createParams();
        params.putAll(map);
        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(activity)
                .setMessage(activity.getString(R.string.purchase_processing_product))
                .setCancelable(false)
                .build();
        loading.show();
        new ApiClient(activity).post(session.getApiUrl("purchase"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loading.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        JSONObject results = json.getJSONObject("results");
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (listener != null) {
                            // The answer's "data", when given, lets the transaction screen skip its fetch.
                            JSONObject data = results.optJSONObject("data");
                            listener.onTransactionCreated(results.getInt("id"), data != null ? data.toString() : null);
                        }
                    } else if (listener != null) {
                        listener.onError(json.getString("message"));
                    }
                } catch (JSONException e) {
                    if (listener != null) {
                        listener.onError(e.getMessage());
                    }
                }
            }

            @Override
            public void onError(String message) {
                loading.dismiss();
                if (listener != null) {
                    listener.onError(message);
                }
            }
        });
    }

    /**
     * What the screen that opens the form does for it.
     */
    public interface PurchaseDialogListener {
        /** The user confirmed the order; the screen may check more, then calls {@code submit}. */
        void onSubmit(PurchaseDialog dialog, Map<String, String> map);

        /** The server created the transaction; {@code data} is its details when known, else null. */
        void onTransactionCreated(int transactionId, String data);

        /** The picker of the phone field was tapped. */
        void onPhoneInput(TextInputEditText text);

        /** The picker of the customer-id field was tapped. */
        void onCustomerIdInput(TextInputEditText text);

        /** A message to show: a refusal by the server or a failed request. */
        void onError(String message);
    }
}
