/*
 * Shows either a general intro or a line about the transaction, and checks the message length when
 * the send button is pressed. It then posts the message with the session's base params through
 * ApiClient. The JSON reply decides between a success toast that closes the screen and an error
 * message. The transaction read in onCreate is kept in a field because send uses it again to
 * prefix the message.
 */
package com.w38s;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import app.favorites.ui.MessageHelper;
import app.net.ApiClient;
import app.net.ToastHelper;
import models.Transaction;
import widgets.LoadingDialog;

/**
 * A message to the site's support, sent as feedback. Opened for a transaction (extra
 * "transaction"), the message is sent as a complaint about it.
 */
public class ContactUsActivity extends BaseActivity {

    private Transaction transaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us_trx);
        Toolbar toolbar = findViewById(R.id.toolbar_trx);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The cast gives null when the extra is absent, which selects the general intro below.
        transaction = (Transaction) getIntent().getSerializableExtra("transaction");
        TextView about = findViewById(R.id.title_trx);
        if (transaction != null) {
            // The resource's {ID}, {PRODUCT} and {STATUS} placeholders are replaced with the
            // transaction's values; for example, an id of 42 turns "{ID}" into "42".
            about.setText(getString(R.string.contact_about_transaction_trx)
                    .replace("{ID}", String.valueOf(transaction.getId()))
                    .replace("{PRODUCT}", transaction.getProductName())
                    .replace("{STATUS}", transaction.getStatus()));
        } else {
            about.setText(R.string.contact_intro_trx);
        }

        TextInputEditText messageInput = findViewById(R.id.message_trx);
        MaterialButton sendButton = findViewById(R.id.send_trx);
        sendButton.setOnClickListener(v -> {
            String message = messageInput.getText() != null ? messageInput.getText().toString().trim() : "";
            // A TextInputEditText sits in the TextInputLayout's inner frame, so its grandparent is
            // the layout that shows the error; the cast fails if the layout nests it differently.
            TextInputLayout layout = (TextInputLayout) messageInput.getParent().getParent();
            // The length is checked after trimming: "a " trims to "a", whose length is 1, so it is
            // rejected.
            if (message.length() < 2) {
                layout.setError(getString(R.string.error_too_short_trx));
                return;
            }
            // Clears the error left by an earlier short attempt.
            layout.setError(null);
            send(message);
        });
    }

    /**
     * Posts the message to send-feedback, marked with the transaction id when there is one.
     * Success closes the screen.
     */
    private void send(String message) {
        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.processing_trx))
                .setCancelable(false)
                .build();
        loading.show();
        Map<String, String> params = session.createParams();
        params.put("message", transaction != null
                ? "Komplain Transaksi ID: " + transaction.getId() + " > " + message : message);
        // The invoice_id is "0" in both cases; the transaction is named only inside the message
        // text.
        params.put("invoice_id", "0");
        new ApiClient(this).post(session.getApiUrl("send-feedback"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loading.dismiss();
                // A reply that is not JSON, or that lacks success or message, throws
                // JSONException, and the exception's text is shown instead.
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        ToastHelper.make(context, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.SUCCESS).show();
                        finish();
                    } else {
                        MessageHelper.show(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    MessageHelper.show(context, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String message) {
                // The loading dialog cannot be cancelled, so both callbacks dismiss it before
                // showing their outcome.
                loading.dismiss();
                MessageHelper.show(context, message, false);
            }
        });
    }
}
