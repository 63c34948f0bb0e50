/*
 * Lets the user set a new transaction PIN, confirmed by the account password. The show method
 * builds the form and wires the save button only after the dialog is shown, so the button does not
 * close the dialog by itself. Each tap reads the fields at that moment and passes them to submit.
 * Submit checks the input locally first, then posts it to the given url with the session's
 * parameters. On success the form closes with a toast; a refusal, unreadable answer or failed
 * request shows a message dialog and leaves the form open for another try.
 */
package app.favorites.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.core.AppSession;
import app.net.ApiClient;
import app.net.ToastHelper;

import com.google.android.material.textfield.TextInputEditText;
import com.w38s.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import widgets.LoadingDialog;

/**
 * Dialog that sets a new transaction PIN on the server. The account password confirms the change,
 * so it serves both to change the PIN and to reset a forgotten one.
 */
public class PinEditorDialog {

    private final Activity activity;
    private final AppSession session;

    public PinEditorDialog(Activity activity) {
        this.activity = activity;
        this.session = AppSession.getInstance(activity);
    }

    /**
     * Shows the form. The password and the new PIN (entered twice) are checked here, then posted
     * to {@code url}, an API endpoint that answers {@code success} and {@code message}.
     */
    public void show(String url) {
        View view = View.inflate(activity, R.layout.dialog_pin_editor_web, null);
        TextInputEditText edtPassword = view.findViewById(R.id.edt_password_web);
        TextInputEditText edtPin = view.findViewById(R.id.edt_new_pin_web);
        TextInputEditText edtConfirm = view.findViewById(R.id.edt_confirm_pin_web);
        AlertDialog dialog = new AlertDialogBuilder(activity)
                .setTitle(R.string.edit_pin_web)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save_web, null)
                .create();
        // The save button is wired once shown, so that a form with mistakes keeps the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> submit(dialog, url, text(edtPassword), text(edtPin),
                        text(edtConfirm))));
        dialog.show();
    }

    /**
     * Spaces around the input are trimmed, so " 1234 " counts as 4 digits; a field with no text
     * gives "" rather than null.
     */
    private static String text(TextInputEditText field) {
        return field.getText() != null ? field.getText().toString().trim() : "";
    }

    private void submit(AlertDialog dialog, String url, String password, String pin, String confirm) {
        // The checks run in order (password, PIN, confirmation) and only the first failure is
        // shown. With a length of 6, "12345" and "12a456" both get the length message, and
        // "123456" against "123465" gets the mismatch message.
        int length = session.getPinLength();
        String error = null;
        if (password.isEmpty()) {
            error = activity.getString(R.string.password_required_web);
        } else if (pin.length() != length || !pin.matches("[0-9]+")) {
            error = activity.getString(R.string.pin_length_web, length);
        } else if (!pin.equals(confirm)) {
            error = activity.getString(R.string.pin_mismatch_web);
        }
        if (error != null) {
            ToastHelper.make(activity, error, Toast.LENGTH_SHORT, ToastHelper.WARNING).show();
            return;
        }

        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                .setMessage(activity.getString(R.string.please_wait))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        // The password and PIN are put after the session parameters, so they replace any entries
        // with the same key.
        Map<String, String> params = session.createParams();
        params.put("password", password);
        params.put("pin", pin);
        new ApiClient(activity).post(url, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing or non-boolean success field throws and ends up in the catch
                    // below, just like an unparseable body.
                    if (jsonObject.getBoolean("success")) {
                        dialog.dismiss();
                        ToastHelper.make(activity, jsonObject.getString("message"),
                                Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                    } else {
                        MessageHelper.show(activity, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    MessageHelper.show(activity, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                MessageHelper.show(activity, message, false);
            }
        });
    }
}
