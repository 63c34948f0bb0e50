package com.w38s;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.net.ApiClient;
import app.net.ToastHelper;

import models.Account;

import settings.SettingsFragment;

import widgets.LoadingDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the settings screen: fetches the account and the settings array from the server, then
 * shows {@link SettingsFragment}. A part missing from the answer is handed over as null, and the
 * fragment then says so and closes the screen.
 */
public class SettingsActivity extends ActivityResultHost {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar_settings);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A recreated screen gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            loadSettings();
        }
    }

    private void loadSettings() {
        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(this)
                .setMessage(getString(R.string.loading_msg_text))
                .setCancelable(false)
                .build();
        loading.show();

        Map<String, String> params = session.createParams();
        params.put("requests[account]", "1");
        params.put("requests[settings][action]", "get");
        new ApiClient(this).post(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loading.dismiss();
                Account account = null;
                String settings = null;
                try {
                    JSONObject resObj = new JSONObject(response);
                    JSONObject accountObj = resObj.optJSONObject("account");
                    if (accountObj != null && accountObj.optBoolean("success")) {
                        account = Account.fromJson(accountObj.getJSONObject("results"));
                    }
                    JSONObject settingsObj = resObj.optJSONObject("settings");
                    if (settingsObj != null && settingsObj.optBoolean("success")
                            && settingsObj.optJSONArray("results") != null) {
                        settings = settingsObj.getJSONArray("results").toString();
                    }
                } catch (JSONException ignored) {
                    // Whatever could not be read stays null.
                }
                showSettings(account, settings);
            }

            @Override
            public void onError(String message) {
                loading.dismiss();
                ToastHelper.make(SettingsActivity.this, message, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                finish();
            }
        });
    }

    private void showSettings(Account account, String settings) {
        if (isFinishing() || getSupportFragmentManager().isStateSaved()) {
            return;
        }
        // Committed at once: a fragment that closes the screen while it is created must find no
        // transaction pending, or its back press re-enters the fragment manager.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container_settings, SettingsFragment.newInstance(account, settings))
                .commitNow();
    }
}
