package app.favorites.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.text.HtmlCompat;

import com.w38s.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppSession;
import app.net.ApiClient;

/**
 * Shows the terms of service loaded from the server ("register-terms", key results.terms) with
 * accept and decline buttons. The loading indicator (tos_loading_container) is visible until the
 * text arrives. The content view exists right after construction, so callers may reach its views
 * through getRootView() before the dialog is shown. PrivacyPolicyDialog shows the privacy policy
 * (key results.privacy_policy) the same way.
 */
public class TermsDialog extends AppCompatDialog {

    public interface TermsDialogListener {
        void onAccept();

        void onDecline();
    }

    private final Activity activity;
    private final View rootView;
    private TermsDialogListener listener;
    private final String contentKey;
    private boolean contentLoaded;

    /**
     * @param cancelable whether back or a tap outside may close the dialog without an answer
     */
    public TermsDialog(Activity activity, boolean cancelable) {
        this(activity, cancelable, R.string.terms_title, "terms");
    }

    protected TermsDialog(Activity activity, boolean cancelable, int titleRes, String contentKey) {
        super(activity);
        this.activity = activity;
        this.contentKey = contentKey;
        rootView = View.inflate(activity, R.layout.dialog_terms, null);
        ((TextView) rootView.findViewById(R.id.terms_title_text)).setText(titleRes);
        rootView.findViewById(R.id.terms_accept_button).setOnClickListener(v -> onAcceptClick(v));
        rootView.findViewById(R.id.terms_decline_button).setOnClickListener(v -> onDeclineClick(v));
        setContentView(rootView);
        setCancelable(cancelable);
    }

    public TermsDialog setListener(TermsDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public View getRootView() {
        return rootView;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The text is fetched the first time the dialog is shown.
        if (!contentLoaded) {
            loadContent();
        }
    }

    private void loadContent() {
        View loading = rootView.findViewById(R.id.tos_loading_container);
        loading.setVisibility(View.VISIBLE);

        AppSession session = AppSession.getInstance(activity);
        new ApiClient(activity).post(session.getApiUrl("register-terms"), session.createParams(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loading.setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        showContent(json.getJSONObject("results").getString(contentKey));
                        contentLoaded = true;
                    } else {
                        showContent(json.getString("message"));
                    }
                } catch (JSONException e) {
                    showContent(activity.getString(R.string.server_connect_error));
                }
            }

            @Override
            public void onError(String message) {
                loading.setVisibility(View.GONE);
                showContent(message);
            }
        });
    }

    private void showContent(String html) {
        TextView content = rootView.findViewById(R.id.terms_content_text);
        content.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    private void onAcceptClick(View v) {
        dismiss();
        if (listener != null) {
            listener.onAccept();
        }
    }

    private void onDeclineClick(View v) {
        dismiss();
        if (listener != null) {
            listener.onDecline();
        }
    }
}
