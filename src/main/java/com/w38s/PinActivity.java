package com.w38s;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.mukesh.OtpView;

import app.favorites.ui.AlertDialogBuilder;

/**
 * PIN lock screen that requires a non-empty "pin" extra. A matching entry finishes the activity.
 */
public class PinActivity extends ActivityResultHost {

    OtpView otpView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String pin = getIntent().getStringExtra("pin");

        if (pin != null && !pin.isEmpty()) {

            // Set content view
            setContentView(R.layout.activity_pin);

            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }

            findViewById(R.id.pin_lay).setVisibility(View.VISIBLE);

            // Get references to views
            Chip infoChip = findViewById(R.id.info);
            otpView = findViewById(R.id.pin_view);

            // Setup PIN view
            otpView.setItemCount(pin.length());
            otpView.requestFocus();
            // One box per PIN character, so completion fires exactly when that many characters are
            // entered. A 4-digit PIN gives 4 boxes.
            otpView.setOtpCompletionListener(enteredPin -> verifyPin(pin, infoChip, enteredPin));

            // Setup show/hide button
            MaterialButton showHideButton = findViewById(R.id.show_hide_button);
            showHideButton.setOnClickListener(view -> togglePinVisibility(showHideButton, view));

            findViewById(R.id.exit_btn).setOnClickListener(v-> onExitClick(v));
            findViewById(R.id.try_relogin).setOnClickListener(v-> showLoginPrompt(v));

        } else {
            finish();
        }
    }

    /**
     * Show the login prompt.
     * @param view The view that was clicked.
     */
    private void showLoginPrompt(View view){
        new AlertDialogBuilder(this.context)
                .setTitle(R.string.login_msg)
                .setMessage(this.getString(R.string.do_you_want_to_login_message))
                .setPositiveButton(R.string.yes_text, this::goToLogin)
                .setNegativeButton(R.string.cancel, PinActivity::onDialogCancel)
                .show();
    }

    /**
     * Listener for the cancel button.
     * @param dialog The dialog interface.
     * @param which The button that was clicked.
     */
    private static void onDialogCancel(DialogInterface dialog, int which) {
    }


    /**
     * Navigate to the login page.
     * @param dialog The dialog interface.
     * @param which The button that was clicked.
     */
    private void goToLogin(DialogInterface dialog, int which) {
        // This activity is not finished here, so it stays on the back stack beneath the login
        // screen.
        startActivity(new Intent(context, LoginActivity.class));
    }

    /**
     * Verify the entered PIN.
     * @param pin The correct PIN.
     * @param infoChip The info chip to show the error message.
     * @param enteredPin The entered PIN.
     */
    private void verifyPin(String pin, Chip infoChip, String enteredPin) {
        // Exact, case-sensitive string match against the PIN from the intent.
        if (enteredPin.equals(pin)) {
            // Correct PIN, close activity
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(otpView.getWindowToken(), 0);
            }

            // The 200ms delay lets the keyboard hide before the screen closes.
            new Handler().postDelayed(PinActivity.this::finish, 200);
        } else {
            // Wrong PIN, show error feedback
            otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            otpView.setItemBackground(ContextCompat.getDrawable(this.context, R.drawable.rounded_textfield_bg_error));

            // Reset the PIN field after a short delay
            new Handler().postDelayed(this::clearPin, 500);

            // The error chip shows for 1500ms, while the field resets after 500ms, so the message
            // outlasts the red field.
            infoChip.setVisibility(View.VISIBLE);
            infoChip.startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.fade_in_up));

            new Handler().postDelayed(()-> hideChip(infoChip), 1500);
        }
    }

    /**
     * Clear the PIN.
     */
    private void clearPin() {
        otpView.setText("");
        otpView.setTextColor(getResources().getColor(R.color.colorPrimary));
        otpView.setItemBackground(ContextCompat.getDrawable(this.context, R.drawable.rounded_rectangle_field_bg));
    }

    /**
     * Hide the info chip.
     * @param infoChip The info chip to hide.
     */
    private static void hideChip(Chip infoChip) {
        infoChip.clearAnimation();
        infoChip.setVisibility(View.GONE);
    }

    /**
     * Toggle the visibility of the PIN.
     * @param showHideButton The show/hide button.
     * @param view The view that was clicked.
     */
    private void togglePinVisibility(MaterialButton showHideButton, View view) {

        // The button text doubles as state. When it reads the "show" label, the PIN is currently
        // masked, and the comparison ignores case.
        if (showHideButton.getText().toString().equalsIgnoreCase(getString(R.string.show_pin))) {
            // Show PIN
            otpView.setMaskingChar(null);
            showHideButton.setText(R.string.continue_text);
        } else {
            // Hide PIN
            otpView.setMaskingChar("\u25CF");
            showHideButton.setText(R.string.show_pin);
        }
    }


    /**
     * Exit the app.
     * @param view The view that was clicked.
     */
    private void onExitClick(View view){
        ExitActivity.exitApp(context);
    }

    /**
     * Back never leaves this screen. It returns focus to the PIN field and forces the keyboard
     * open instead, and super is never called.
     */
    @Override
    public void onBackPressed() {

        if (otpView != null) {
            otpView.requestFocus();
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }
}
