package app.favorites.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.text.HtmlCompat;

import com.w38s.R;

import app.net.ToastHelper;

/**
 * Verification by message: the user sends the given message from their own WhatsApp (or, for
 * another center type, by SMS) to the center number. The server then pushes a token that the
 * calling screen receives as the "com.w38s.TOKEN_RECEIVER" broadcast while this dialog is
 * showing. The dialog closes itself when the timeout runs out.
 */
public class WhatsAppVerifyDialog extends AppCompatDialog {

    /**
     * What the server answered for the verification step.
     */
    public static class WhatsAppVerifyInfo {
        /** Which verification asks; 0 for the account (login and registration). */
        public int index;
        public String centerNumber;
        /** "whatsapp", or another channel that is reached by SMS. */
        public String centerType;
        /** The text the user sends to the center number. */
        public String message;
        public String helpTop;
        public String helpBottom;
        /** Seconds the dialog waits for the token. */
        public int timeout;
    }

    private final Activity activity;
    private final WhatsAppVerifyInfo info;
    private final TextView countdownText;
    private CountDownTimer timer;

    public WhatsAppVerifyDialog(Activity activity, WhatsAppVerifyInfo info) {
        super(activity);
        this.activity = activity;
        this.info = info;

        View view = View.inflate(activity, R.layout.dialog_whatsapp_verify, null);
        setHelpText(view.findViewById(R.id.wa_help_top), info.helpTop);
        setHelpText(view.findViewById(R.id.wa_help_bottom), info.helpBottom);
        ((TextView) view.findViewById(R.id.wa_center_number)).setText(info.centerNumber);
        ((TextView) view.findViewById(R.id.wa_message)).setText(info.message);
        view.findViewById(R.id.wa_send_button).setOnClickListener(v -> onSendClick(v));
        countdownText = view.findViewById(R.id.wa_countdown);

        setContentView(view);
        setCanceledOnTouchOutside(false);
    }

    private static void setHelpText(TextView textView, String html) {
        if (html == null || html.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (info.timeout > 0) {
            timer = new CountDownTimer(info.timeout * 1000L, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    showRemaining(millisUntilFinished / 1000);
                }

                @Override
                public void onFinish() {
                    dismiss();
                }
            };
            showRemaining(info.timeout);
            timer.start();
        } else {
            countdownText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void showRemaining(long seconds) {
        countdownText.setText(activity.getString(R.string.whatsapp_verify_countdown)
                .replace("{SECONDS}", String.valueOf(seconds)));
    }

    private void onSendClick(View v) {
        String number = info.centerNumber.replaceAll("[^\\d]", "");
        Intent intent;
        if ("whatsapp".equalsIgnoreCase(info.centerType)) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/" + number + "?text=" + Uri.encode(info.message)));
        } else {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
            intent.putExtra("sms_body", info.message);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastHelper.make(activity, activity.getString(R.string.whatsapp_verify_no_app),
                    Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
        }
    }
}
