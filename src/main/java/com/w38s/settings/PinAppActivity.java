/*
 * Lets the user set, replace or turn off the app PIN, kept in the session's SharedPreferences as a
 * flag plus the PIN text. onCreate shows the current-PIN field and the new-PIN group only when a
 * PIN is active, and the switch then shows or hides the new-PIN group. On save, submit first
 * checks any active PIN, then either clears both keys or checks the new PIN with isValidNewPin and
 * stores it. Each successful path shows a success toast and closes the screen.
 */
package com.w38s.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.net.ToastHelper;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.w38s.R;

/**
 * Sets or turns off the app PIN, the PIN the lock screen asks for when the app starts. It is kept
 * on the device as {@code pin_app}, switched on by {@code pref_use_pin_app}. Changing or turning
 * off a PIN in use asks for that PIN first.
 */
public class PinAppActivity extends SettingsFormActivity {

    private static final String KEY_USE_PIN = "pref_use_pin_app";
    private static final String KEY_PIN = "pin_app";

    private SwitchMaterial usePin;
    private TextInputEditText currentPin;
    private TextInputEditText newPin;
    private TextInputEditText confirmPin;
    private View newPinGroup;

    @Override
    protected int formLayout() {
        return R.layout.activity_pin_app_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        usePin = findViewById(R.id.use_pin_app_settings);
        currentPin = findViewById(R.id.current_pin_settings);
        newPin = findViewById(R.id.new_pin_settings);
        confirmPin = findViewById(R.id.confirm_pin_settings);
        newPinGroup = findViewById(R.id.new_pin_group_settings);
        MaterialButton save = findViewById(R.id.save_settings);

        // Active means the flag is on and a non-empty PIN is stored; a set flag with an empty PIN
        // counts as off, so no current PIN is asked.
        boolean active = !storedPin().isEmpty();
        // The current-PIN field is hidden when no PIN is active because submit skips the check in
        // that case.
        findViewById(R.id.current_pin_layout_settings).setVisibility(active ? View.VISIBLE : View.GONE);
        usePin.setChecked(active);
        newPinGroup.setVisibility(active ? View.VISIBLE : View.GONE);
        // The switch only changes what is shown; nothing is written until Save is pressed.
        usePin.setOnCheckedChangeListener((button, checked) ->
                newPinGroup.setVisibility(checked ? View.VISIBLE : View.GONE));
        save.setOnClickListener(v -> submit());
    }

    /**
     * The PIN in use, or "" when the lock is off.
     */
    private String storedPin() {
        SharedPreferences prefs = session.getPreferences();
        // The flag gates the PIN, so a PIN left under KEY_PIN while the flag is false reads as "".
        if (!prefs.getBoolean(KEY_USE_PIN, false)) {
            return "";
        }
        return prefs.getString(KEY_PIN, "");
    }

    private void submit() {
        String stored = storedPin();
        // Runs before the switch is read, so turning the lock off also needs the current PIN; the
        // entry is trimmed but the stored PIN is compared as saved.
        if (!stored.isEmpty() && !stored.equals(text(currentPin).trim())) {
            warn(getString(R.string.pin_wrong_settings));
            return;
        }

        if (!usePin.isChecked()) {
            // Clears the flag and removes the PIN in one edit; this also runs when no PIN was set.
            session.getPreferences().edit().putBoolean(KEY_USE_PIN, false).remove(KEY_PIN).apply();
            ToastHelper.make(this, getString(R.string.pin_app_off_settings), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
            finish();
            return;
        }

        String pin = text(newPin).trim();
        if (!isValidNewPin(pin, text(confirmPin).trim())) {
            // isValidNewPin has already shown its warning, so nothing else is needed here.
            return;
        }
        // The flag and the PIN are written in the same edit, so one is never saved without the
        // other.
        session.getPreferences().edit().putBoolean(KEY_USE_PIN, true).putString(KEY_PIN, pin).apply();
        ToastHelper.make(this, getString(R.string.pin_saved_settings), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
        finish();
    }
}
