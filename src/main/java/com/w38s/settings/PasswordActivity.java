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
 * Changes the account password on the server: the current password confirms the change, and the
 * new one is entered twice.
 */
public class PasswordActivity extends ActivityResultHost {

    private TextInputEditText currentPassword;
    private TextInputEditText newPassword;
    private TextInputEditText confirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_settings);
        Toolbar toolbar = findViewById(R.id.toolbar_settings);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        currentPassword = findViewById(R.id.current_password_settings);
        newPassword = findViewById(R.id.new_password_settings);
        confirmPassword = findViewById(R.id.confirm_password_settings);
        MaterialButton save = findViewById(R.id.save_settings);
        save.setOnClickListener(v -> submit());
    }

    private static String text(TextInputEditText field) {
        return field.getText() != null ? field.getText().toString() : "";
    }

    private void submit() {
        String current = text(currentPassword);
        String password = text(newPassword);
        if (current.isEmpty() || password.isEmpty()) {
            ToastHelper.make(this, getString(R.string.password_required_settings), Toast.LENGTH_SHORT, ToastHelper.WARNING).show();
            return;
        }
        if (!password.equals(text(confirmPassword))) {
            ToastHelper.make(this, getString(R.string.password_mismatch_settings), Toast.LENGTH_SHORT, ToastHelper.WARNING).show();
            return;
        }

        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(this)
                .setMessage(getString(R.string.loading_msg_text))
                .setCancelable(false)
                .build();
        loading.show();
        Map<String, String> params = session.createParams();
        params.put("password", current);
        params.put("new_password", password);
        new ApiClient(this).post(session.getApiUrl("change-password"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loading.dismiss();
                try {
                    JSONObject resObj = new JSONObject(response);
                    if (resObj.getBoolean("success")) {
                        // The new password is the one to use from now on; the session stays.
                        String message = resObj.optString("message");
                        ToastHelper.make(PasswordActivity.this, message.isEmpty() ? getString(R.string.password_changed_settings) : message,
                                Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                        finish();
                    } else {
                        ToastHelper.make(PasswordActivity.this, resObj.getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    }
                } catch (JSONException e) {
                    ToastHelper.make(PasswordActivity.this, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                }
            }

            @Override
            public void onError(String message) {
                loading.dismiss();
                ToastHelper.make(PasswordActivity.this, message, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }
        });
    }
}
