/*
 * Shows a bottom sheet that collects a PIN in an OtpView and reports the outcome through a
 * PinListener. build() reuses the shared verification layout: it hides its scroll section, shows
 * the PIN entry area, sizes the field from the session's PIN length and attaches the input, cancel
 * and help handlers only if a listener is already set, so setListener must come before build() or
 * show(). show() builds on first use and reuses that sheet afterwards. A PIN is handed over when
 * all cells are filled or on the keyboard's Done action, each posted 300 ms later.
 */
package app.favorites.ui;

import app.core.AppSession;
import app.net.ToastHelper;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;
import com.w38s.R;

public class PinDialog {

    final Activity activity;
    private final AppSession session;
    private BottomSheetDialog dialog;
    PinListener listener;

    public PinDialog(Activity activity) {
        this.activity = activity;
        this.session = AppSession.getInstance(activity);
    }

    /**
     * The button label is the only mask state: a label equal to the "show" string, ignoring case,
     * clears the mask character to reveal digits and flips the label to "hide"; any other label
     * restores the bullet.
     */
    private void toggleMask(MaterialButton btn, OtpView etPin, View v) {
        if (btn.getText().toString().equalsIgnoreCase(activity.getString(R.string.show))) {
            etPin.setMaskingChar(null);
            btn.setText(R.string.hide);
        } else {
            etPin.setMaskingChar("●");
            btn.setText(R.string.show);
        }
    }

    private void submitPin(String pin) {
        listener.onPinEntered(this, pin);
    }

    private void submitPinDelayed(String pin) {
        // The listener runs 300 ms later through a Handler on the calling thread's looper, not
        // inside the completion callback.
        new Handler().postDelayed(() -> submitPin(pin), 300);
    }

    private void submitEnteredPin(OtpView etPin) {
        listener.onPinEntered(this, etPin.getText().toString());
    }

    private boolean onEditorAction(OtpView etPin, TextView tv, int actionId, KeyEvent event) {
        // Done submits once at least 4 characters are typed, even when the field has more cells;
        // with 6 cells, typing 1234 then Done submits "1234".
        if (actionId == EditorInfo.IME_ACTION_DONE && etPin.getText() != null &&
                etPin.getText().length() >= 4) {
            new Handler().postDelayed(() -> submitEnteredPin(etPin), 300);
            return true;
        }
        // Returning false leaves other Done actions to the default handling.
        return false;
    }

    /**
     * This only reports to the listener. The sheet stays open until dismiss() is called.
     */
    private void onCancelClicked(View v) {
        listener.onCancelled(this);
    }

    private void onHelpClicked(View v) {
        new AlertBuilder(activity)
                .setCallback(new MessageCallback(this))
                .show();
    }

    /**
     * Runs on back press or an outside tap, since the sheet is cancelable; the dialog closes
     * itself here, unlike the cancel button.
     */
    private void onDialogCancelled(DialogInterface d) {
        listener.onCancelled(this);
    }

    // Keeps the keyboard up and sizes the bottom sheet to the content once shown.
    private static void expandSheet(View view, DialogInterface d) {
        // The cast holds because this method is only registered as the show listener of the
        // BottomSheetDialog made in build().
        var sheet = (BottomSheetDialog) d;
        if (sheet.getWindow() != null) {
            sheet.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            sheet.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        var bottomSheet = (FrameLayout) sheet.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            // Peeking at the inflated view's full height shows the whole sheet in its collapsed
            // state.
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
    }

    public PinDialog build() {
        dialog = new BottomSheetDialog(activity);
        View sheet = View.inflate(activity, R.layout.dialog_verification, null);
        sheet.findViewById(R.id.scrollview).setVisibility(View.GONE);
        sheet.findViewById(R.id.sheet_pin_entry).setVisibility(View.VISIBLE);
        ((TextView) sheet.findViewById(R.id.pin_prompt)).setText(R.string.msg_enter_pin);
        var helper = (TextView) sheet.findViewById(R.id.tv_pin_helper);
        // The helper text comes from the session's "pin_helper" config value and falls back to the
        // bundled string.
        helper.setText((String) session.getConfigValue("pin_helper", activity.getString(R.string.default_39pin_helper)));
        helper.setVisibility(View.VISIBLE);

        OtpView etPin = sheet.findViewById(R.id.et_pin);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            etPin.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        // The cell count follows the session's PIN length, so the completion callback fires once
        // that many digits are entered.
        etPin.setItemCount(session.getPinLength());
        etPin.requestFocus();

        MaterialButton btnShow = sheet.findViewById(R.id.btn_show_pin);
        btnShow.setOnClickListener(v -> toggleMask(btnShow, etPin, v));

        MaterialButton btnCancel = sheet.findViewById(R.id.cancel);
        btnCancel.setText(R.string.lbl_cancel_call);
        MaterialButton btnHelp = sheet.findViewById(R.id.help);

        // Without a listener none of these are attached: buttons do nothing and PINs are never
        // reported. The handlers read the listener field when they run, so replacing a listener
        // later takes effect.
        if (listener != null) {
            etPin.setOtpCompletionListener(this::submitPinDelayed);
            etPin.setOnEditorActionListener((v, id, event) ->
                    onEditorAction(etPin, v, id, event));
            btnCancel.setOnClickListener(this::onCancelClicked);
            btnHelp.setOnClickListener(this::onHelpClicked);
            dialog.setOnCancelListener(this::onDialogCancelled);
        }
        dialog.setCancelable(true);
        dialog.setContentView(sheet);
        dialog.setOnShowListener(d -> expandSheet(sheet, d));
        return this;
    }

    public void dismiss() {
        // Does nothing when build() never ran or the sheet is already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public PinDialog setListener(PinListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        if (dialog == null) {
            build();
        }
        dialog.show();
    }

    public interface PinListener {
        void onPinEntered(PinDialog pinDialog, String pin);
        void onCancelled(PinDialog pinDialog);
    }

    class MessageCallback implements AlertBuilder.AlertCallback {
        /**
         * Holds the PinDialog passed in by onHelpClicked, which is the enclosing one.
         */
        final PinDialog pinDialog;

        MessageCallback(PinDialog pinDialog) {
            this.pinDialog = pinDialog;
        }

        @Override
        public void showMessage(String msg) {
            ToastHelper.make(PinDialog.this.activity, msg, Toast.LENGTH_SHORT, ToastHelper.INFO).show();
        }

        @Override
        public void onAccepted(String url) {
            // Reports a cancel to the listener and opens PinEditorDialog with the URL, without
            // dismissing this sheet itself.
            PinDialog.this.listener.onCancelled(pinDialog);
            new PinEditorDialog(PinDialog.this.activity).show(url);
        }
    }
}
