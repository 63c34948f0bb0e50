/*
 * Sends a new transaction PIN to the server's change-pin endpoint through send, with the account
 * password as proof. submit checks that the password is not blank, then checks the PIN with
 * isValidNewPin (the session's length, digits only, same confirmation), and only then builds the
 * request from session.createParams. The PIN is not kept on the device; the screen closes only on
 * a server success.
 */
package com.w38s.settings;

import android.os.Bundle;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.w38s.R;

import java.util.Map;

/**
 * Sets the transaction PIN on the server, the PIN that protected orders and settings ask for. The
 * account password confirms the change, and the new PIN is entered twice.
 */
public class PinTrxActivity extends SettingsFormActivity {

    private TextInputEditText password;
    private TextInputEditText newPin;
    private TextInputEditText confirmPin;

    @Override
    protected int formLayout() {
        return R.layout.activity_pin_trx_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        password = findViewById(R.id.password_settings);
        newPin = findViewById(R.id.new_pin_settings);
        confirmPin = findViewById(R.id.confirm_pin_settings);
        MaterialButton save = findViewById(R.id.save_settings);
        save.setOnClickListener(v -> submit());
    }

    private void submit() {
        String pin = text(newPin).trim();
        // The trim makes a password of only spaces count as empty; the same trimmed text is what
        // gets sent.
        if (text(password).trim().isEmpty()) {
            warn(getString(R.string.password_required_settings));
            return;
        }
        // The password check comes first, so its warning is the one shown when both fields are
        // wrong.
        if (!isValidNewPin(pin, text(confirmPin).trim())) {
            return;
        }
        Map<String, String> params = session.createParams();
        params.put("password", text(password).trim());
        params.put("pin", pin);
        send("change-pin", params, R.string.pin_saved_settings);
    }
}
