/*
 * Reuses TermsDialog with the privacy policy title and the "privacy_policy" key. Its setListener
 * accepts only a PolicyDialogListener and returns this dialog, so calls can be chained.
 */
package app.favorites.ui;

import android.app.Activity;

import com.w38s.R;

/** The privacy policy dialog: a TermsDialog showing results.privacy_policy of "register-terms". */
public class PrivacyPolicyDialog extends TermsDialog {

    public interface PolicyDialogListener extends TermsDialogListener {
    }

    public PrivacyPolicyDialog(Activity activity, boolean cancelable) {
        super(activity, cancelable, R.string.privacy_policy_title, "privacy_policy");
    }

    public PrivacyPolicyDialog setListener(PolicyDialogListener listener) {
        super.setListener(listener);
        return this;
    }
}
