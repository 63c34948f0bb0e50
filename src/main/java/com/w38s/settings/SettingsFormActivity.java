package com.w38s.settings;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.net.ApiClient;
import app.net.ToastHelper;

import com.google.android.material.textfield.TextInputEditText;
import com.w38s.ActivityResultHost;
import com.w38s.R;

import widgets.LoadingDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the PIN and password screens share: the form layout with its toolbar, the new PIN rule and
 * the request that saves the form on the server.
 */
public abstract class SettingsFormActivity extends ActivityResultHost {

    /** The form layout; each has the toolbar {@code toolbar_settings}. */
    protected abstract int formLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(formLayout());
        Toolbar toolbar = findViewById(R.id.toolbar_settings);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    protected static String text(TextInputEditText field) {
        return field.getText() != null ? field.getText().toString() : "";
    }

    protected void warn(String message) {
        ToastHelper.make(this, message, Toast.LENGTH_SHORT, ToastHelper.WARNING).show();
    }

    /**
     * A new PIN has the session's PIN length in digits and is entered the same twice; otherwise a
     * warning shows and false is returned.
     */
    protected boolean isValidNewPin(String pin, String confirmation) {
        int length = session.getPinLength();
        if (pin.length() != length || !pin.matches("[0-9]+")) {
            warn(getString(R.string.pin_length_settings, length));
            return false;
        }
        if (!pin.equals(confirmation)) {
            warn(getString(R.string.pin_mismatch_settings));
            return false;
        }
        return true;
    }

    /**
     * Posts the form to the endpoint. On success the server's message (or the saved text) shows and
     * the screen closes; a refusal or an error shows as an error toast.
     */
    protected void send(String endpoint, Map<String, String> params, int savedText) {
        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(this)
                .setMessage(getString(R.string.loading_msg_text))
                .setCancelable(false)
                .build();
        loading.show();
        new ApiClient(this).post(session.getApiUrl(endpoint), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loading.dismiss();
                try {
                    JSONObject resObj = new JSONObject(response);
                    if (resObj.getBoolean("success")) {
                        String message = resObj.optString("message");
                        ToastHelper.make(SettingsFormActivity.this, message.isEmpty() ? getString(savedText) : message,
                                Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                        finish();
                    } else {
                        ToastHelper.make(SettingsFormActivity.this, resObj.getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    }
                } catch (JSONException e) {
                    ToastHelper.make(SettingsFormActivity.this, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                }
            }

            @Override
            public void onError(String message) {
                loading.dismiss();
                ToastHelper.make(SettingsFormActivity.this, message, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }
        });
    }
}
