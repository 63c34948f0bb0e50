package app.favorites.ui;

import android.app.Activity;

import app.core.AppSession;
import app.net.ApiClient;

import com.w38s.R;

import widgets.LoadingDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The help of the transaction PIN prompt ("forgot PIN"). Once the user asks to reset the PIN, the
 * server answers either with the address where a new PIN is set (reported through
 * {@link AlertCallback#onAccepted}) or with a message for the user (through
 * {@link AlertCallback#showMessage}).
 */
public class AlertBuilder {

    private final Activity activity;
    private final AppSession session;
    private AlertCallback callback;

    public AlertBuilder(Activity activity) {
        this.activity = activity;
        this.session = AppSession.getInstance(activity);
    }

    public AlertBuilder setCallback(AlertCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Asks whether to reset the PIN; nothing happens on cancel.
     */
    public void show() {
        new AlertDialogBuilder(activity)
                .setTitle(R.string.forgot_pin_settings)
                .setMessage(activity.getString(R.string.forgot_pin_msg_settings))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.reset_pin_settings, (dialog, which) -> requestReset())
                .show();
    }

    private void requestReset() {
        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(activity)
                .setMessage(activity.getString(R.string.loading_msg_text))
                .setCancelable(false)
                .build();
        loading.show();
        Map<String, String> params = session.createParams();
        new ApiClient(activity).post(session.getApiUrl("forgot-pin"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loading.dismiss();
                if (callback == null) return;
                try {
                    JSONObject resObj = new JSONObject(response);
                    String url = resObj.optString("url");
                    if (resObj.getBoolean("success") && !url.isEmpty()) {
                        callback.onAccepted(url);
                    } else {
                        callback.showMessage(resObj.getString("message"));
                    }
                } catch (JSONException e) {
                    callback.showMessage(e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                loading.dismiss();
                if (callback != null) callback.showMessage(message);
            }
        });
    }

    public interface AlertCallback {
        /** A message from the server (or about the failed request) to show the user. */
        void showMessage(String msg);

        /** The reset was accepted: url is the API address where the new PIN is set. */
        void onAccepted(String url);
    }
}
