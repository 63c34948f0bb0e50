package com.w38s.settings;

import android.os.Bundle;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.w38s.R;

import java.util.Map;

/**
 * Changes the account password on the server: the current password confirms the change, and the
 * new one is entered twice.
 */
public class PasswordActivity extends SettingsFormActivity {

    private TextInputEditText currentPassword;
    private TextInputEditText newPassword;
    private TextInputEditText confirmPassword;

    @Override
    protected int formLayout() {
        return R.layout.activity_password_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentPassword = findViewById(R.id.current_password_settings);
        newPassword = findViewById(R.id.new_password_settings);
        confirmPassword = findViewById(R.id.confirm_password_settings);
        MaterialButton save = findViewById(R.id.save_settings);
        save.setOnClickListener(v -> submit());
    }

    private void submit() {
        String current = text(currentPassword);
        String password = text(newPassword);
        if (current.isEmpty() || password.isEmpty()) {
            warn(getString(R.string.password_required_settings));
            return;
        }
        if (!password.equals(text(confirmPassword))) {
            warn(getString(R.string.password_mismatch_settings));
            return;
        }
        // The new password is the one to use from now on; the session stays.
        Map<String, String> params = session.createParams();
        params.put("password", current);
        params.put("new_password", password);
        send("change-password", params, R.string.password_changed_settings);
    }
}
