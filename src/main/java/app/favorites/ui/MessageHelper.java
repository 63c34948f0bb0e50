package app.favorites.ui;

import android.app.Activity;
import android.content.Context;

import androidx.core.text.HtmlCompat;

import com.w38s.R;

/**
 * Shows a message to the user in a modal dialog with an OK button.
 */
public class MessageHelper {

    private MessageHelper() {
    }

    /**
     * Shows the message (HTML allowed). With {@code finishOnClose} the activity closes when the
     * dialog is closed. Nothing is shown for an activity that is finishing.
     */
    public static void show(Context context, String message, boolean finishOnClose) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        CharSequence text = message != null ? HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY) : "";
        new AlertDialogBuilder(context)
                .setMessage(text)
                .setCancelable(!finishOnClose)
                .setPositiveButton(R.string.ok_core, (dialog, which) -> dialog.dismiss())
                .setOnDismissListener(dialog -> {
                    if (finishOnClose && context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                })
                .show();
    }
}
