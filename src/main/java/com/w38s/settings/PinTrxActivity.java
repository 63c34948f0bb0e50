package com.w38s.settings;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.net.ApiClient;
import app.net.ToastHelper;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.w38s.ActivityResultHost;
import com.w38s.R;

import widgets.LoadingDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the transaction PIN on the server, the PIN that protected orders and settings ask for. The
 * account password confirms the change, and the new PIN is entered twice.
 */
public class PinTrxActivity extends ActivityResultHost {

    private TextInputEditText password;
    private TextInputEditText newPin;
    private TextInputEditText confirmPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_trx_settings);
        Toolbar toolbar = findViewById(R.id.toolbar_settings);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        password = findViewById(R.id.password_settings);
        newPin = findViewById(R.id.new_pin_settings);
        confirmPin = findViewById(R.id.confirm_pin_settings);
        MaterialButton save = findViewById(R.id.save_settings);
        save.setOnClickListener(v -> submit());
    }

    private static String text(TextInputEditText field) {
        return field.getText() != null ? field.getText().toString().trim() : "";
    }

    private void submit() {
        int length = session.getPinLength();
        String pin = text(newPin);
        if (text(password).isEmpty()) {
            ToastHelper.make(this, getString(R.string.password_required_settings), Toast.LENGTH_SHORT, ToastHelper.WARNING).show();
            return;
        }
        if (pin.length() != length || !pin.matches("[0-9]+")) {
            ToastHelper.make(this, getString(R.string.pin_length_settings, length), Toast.LENGTH_SHORT, ToastHelper.WARNING).show();
            return;
        }
        if (!pin.equals(text(confirmPin))) {
            ToastHelper.make(this, getString(R.string.pin_mismatch_settings), Toast.LENGTH_SHORT, ToastHelper.WARNING).show();
            return;
        }

        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(this)
                .setMessage(getString(R.string.loading_msg_text))
                .setCancelable(false)
                .build();
        loading.show();
        Map<String, String> params = session.createParams();
        params.put("password", text(password));
        params.put("pin", pin);
        new ApiClient(this).post(session.getApiUrl("change-pin"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loading.dismiss();
                try {
                    JSONObject resObj = new JSONObject(response);
                    if (resObj.getBoolean("success")) {
                        String message = resObj.optString("message");
                        ToastHelper.make(PinTrxActivity.this, message.isEmpty() ? getString(R.string.pin_saved_settings) : message,
                                Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                        finish();
                    } else {
                        ToastHelper.make(PinTrxActivity.this, resObj.getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    }
                } catch (JSONException e) {
                    ToastHelper.make(PinTrxActivity.this, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                }
            }

            @Override
            public void onError(String message) {
                loading.dismiss();
                ToastHelper.make(PinTrxActivity.this, message, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }
        });
    }
}
