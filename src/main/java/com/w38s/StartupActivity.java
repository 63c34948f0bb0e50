/*
 * Opens the app after fetching its configuration. onCreate and the retry button both call
 * loadConfig, which posts one request and hands the answer to onConfigLoaded. Any failure goes to
 * showError, which offers a retry. A good answer goes to route, which opens the login screen, the
 * PIN lock or the home screen, and each of those ends this activity.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import app.net.ApiClient;

/**
 * The app's entry: loads the app config (and, when signed in, the account) from the server into
 * the session, then opens the login screen when no account is signed in, else the home screen;
 * with the app PIN on, the PIN lock comes first.
 */
public class StartupActivity extends ActivityResultHost {

    private ProgressBar progress;
    private TextView message;
    private Button retry;
    private ActivityResultLauncher<Intent> pinLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_core);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        progress = findViewById(R.id.startup_progress_core);
        message = findViewById(R.id.startup_message_core);
        retry = findViewById(R.id.startup_retry_core);
        // Retry repeats the whole request, and signed-in state is read afresh each time.
        retry.setOnClickListener(v -> loadConfig());

        // PinActivity only finishes on the right PIN (its exit button ends the whole app), so any
        // return from it unlocks the app.
        pinLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> openHome());

        loadConfig();
    }

    private void loadConfig() {
        progress.setVisibility(View.VISIBLE);
        retry.setVisibility(View.GONE);
        message.setText(R.string.loading_config_core);

        // The signed-in state is captured once, so the answer is read the same way the request was
        // built. The account is requested only when it is true.
        boolean signedIn = session.isSignedIn();
        Map<String, String> params = session.createParams();
        params.put("requests[config]", "1");
        if (signedIn) {
            params.put("requests[account]", "1");
        }
        new ApiClient(this).post(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                onConfigLoaded(response, signedIn);
            }

            @Override
            public void onError(String error) {
                showError(error);
            }
        });
    }

    private void onConfigLoaded(String response, boolean signedIn) {
        try {
            JSONObject json = new JSONObject(response);
            // getBoolean and getJSONObject throw JSONException when a field is missing, and the
            // catch below shows that message.
            if (!json.getBoolean("success")) {
                showError(json.optString("message"));
                return;
            }
            JSONObject config = json.getJSONObject("config");
            if (!config.getBoolean("success")) {
                showError(config.optString("message"));
                return;
            }
            // The config is stored before the account is checked, so the login screen also gets
            // it.
            session.updateConfig(config.getJSONObject("results"));

            if (signedIn) {
                JSONObject account = json.optJSONObject("account");
                if (account != null && account.optBoolean("success")) {
                    session.saveSessionValue(account.getJSONObject("results").toString());
                } else {
                    // The server no longer accepts the stored credentials: sign in again.
                    session.clearSession();
                    openLogin();
                    return;
                }
            }
            // route checks the session again instead of using signedIn.
            route();
        } catch (JSONException e) {
            showError(e.getMessage());
        }
    }

    private void showError(String error) {
        progress.setVisibility(View.GONE);
        // An empty or null error shows the generic network message.
        message.setText(error != null && !error.isEmpty() ? error : getString(R.string.error_network_core));
        retry.setVisibility(View.VISIBLE);
    }

    private void route() {
        if (!session.isSignedIn()) {
            openLogin();
            return;
        }
        String pin = session.getPreferences().getString("pin_app", "");
        // The lock is used only when the preference is on and a PIN is stored. The stored PIN
        // travels to PinActivity as an extra.
        if (session.getPreferences().getBoolean("pref_use_pin_app", false) && !pin.isEmpty()) {
            Intent intent = new Intent(context, PinActivity.class);
            intent.putExtra("pin", pin);
            pinLauncher.launch(intent);
            return;
        }
        openHome();
    }

    private void openLogin() {
        startActivity(new Intent(context, LoginActivity.class));
        // Finishing keeps back from returning to this loading screen.
        finish();
    }

    private void openHome() {
        startActivity(new Intent(context, HomeActivity.class));
        finish();
    }
}
