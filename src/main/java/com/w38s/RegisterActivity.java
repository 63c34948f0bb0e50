/*
 * Runs a staged sign-up screen. The user first picks WhatsApp or email verification from options
 * built from the "reg_step_wa_email" config. The chosen phone or email is posted to the
 * pre-register endpoint, and the reply opens either a WhatsApp verify dialog, whose code later
 * arrives as a broadcast on com.w38s.TOKEN_RECEIVER, or a bottom-sheet OTP entry; both paths end
 * in verifyOtp, which stores a phone or email token and reveals the full form. Submitting that
 * form validates the fields, passes an optional location permission and GPS check, then posts to
 * the register endpoint and opens LoginActivity with the new credentials. permissionRequestStep
 * tells the settings result which step launched it.
 */
package com.w38s;

import app.core.ConsentTexts;

import app.net.ApiClient;
import app.net.ToastHelper;
import app.net.WebAppBridge;

import app.favorites.ui.AlertDialogBuilder;
import app.favorites.ui.MessageHelper;
import app.favorites.ui.PrivacyPolicyDialog;
import app.favorites.ui.TermsDialog;
import app.favorites.ui.WhatsAppVerifyDialog;

import widgets.LoadingDialog;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mukesh.OtpView;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends ActivityResultHost {

    /**
     * Only ever assigned the empty string, after the terms response parses as JSON, so the
     * null-or-empty checks in onEmailSubmit, onWhatsAppSubmit and continueRegistration pass
     * whether or not that response arrived.
     */
    String registerToken;

    /**
     * Created in onCreate and used for the register-terms, pre-register (twice) and register
     * posts.
     */
    ApiClient apiClient;

    /**
     * preRegister and verifyOtp build a fresh dialog on each call, while submitRegistration reuses
     * whatever is stored here; every callback dismisses through this field, so it acts on the
     * dialog the field holds when the reply comes back.
     */
    LoadingDialog loadingDialog;

    /**
     * Markers stored in permissionRequestStep just before the settings screen or the permission
     * prompt is launched.
     */
    final int settingsStep = 1, permissionStep = 2;

    /**
     * Starts at 0, matching neither marker, so onSettingsResult does nothing until
     * onOpenLocationSettingsClick sets settingsStep.
     */
    int permissionRequestStep = 0;

    /**
     * Location consent texts from the session; its policy's enabled flag decides whether location
     * is asked for at all, and its mandatory flag decides whether declining closes the screen or
     * lets registration continue.
     */
    ConsentTexts.LocationConsent permissionFlow;

    /**
     * Both launchers are registered in onCreate, because the Activity Result API only accepts
     * registration before the activity is started.
     */
    ActivityResultLauncher<Intent> settingsLauncher;

    ActivityResultLauncher<String[]> permissionLauncher;

    /**
     * Container shaken whenever a submit is tried with the terms checkbox unticked; each shake is
     * cleared 500 ms later.
     */
    RelativeLayout animatedContainer;

    TextInputEditText usernameInput, addressInput, pinInput, emailInput, phoneInput, passwordInput, referralInput;

    /**
     * Each layout is found as the grandparent of its input, so the inputs must stay directly
     * inside a TextInputLayout's inner frame.
     */
    TextInputLayout usernameLayout, addressLayout, pinLayout, emailLayout, phoneLayout, passwordLayout, referralLayout;

    MaterialCheckBox termsCheckBox;

    MaterialButton submitButton;

    /**
     * Email passed in the launching intent; when non-empty it prefills the email field in both the
     * email step and the full form, and locks it in the full form.
     */
    String initialEmail;

    // OTP Sheet
    BottomSheetDialog otpSheet;

    /**
     * Set by showOtpSheet and nulled by onCloseOtpSheet; verifyOtp, showOtpError and the delayed
     * reset check it to decide between in-sheet errors and a toast.
     */
    OtpView otpView;

    /**
     * Lives in the OTP sheet layout; same lifetime as otpView, and hideErrorChip checks it because
     * its delayed call may run after the sheet is closed.
     */
    Chip errorChip;

    /**
     * Registered in onCreate; preRegister unregisters and nulls it when the OTP sheet path is
     * taken, otherwise onDestroy unregisters it.
     */
    BroadcastReceiver tokenReceiver; // Token Receiver
    /**
     * Kept so the token receiver only acts while this dialog is on screen and can dismiss it
     * before verifying.
     */
    WhatsAppVerifyDialog whatsAppVerifyDialog;

    /**
     * Set by a successful verifyOtp and sent under two key names each by submitRegistration;
     * emailToken may also be preset from the intent's "token" extra, and showOtpSheet clears
     * phoneToken.
     */
    String phoneToken, emailToken;

    /**
     * Registers the back callback, launchers and broadcast receiver before inflating the layout;
     * every view lookup comes after setContentView. The screen opens on the verification-choice
     * container with the form hidden.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set Callback On Back Pressed
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                RegisterActivity.this.finish();

                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // Read early because the link touch listeners and every permission step consult its
        // policy.
        permissionFlow = session.getConsentTexts().getLocationConsent();

        settingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onSettingsResult(result));

        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                this::onPermissionsResult);

        webAppBridge = new WebAppBridge(this);

        apiClient = new ApiClient(this);

        initialEmail = getIntent().getStringExtra("email");

        // Whatever the caller passes here is sent as the email token at final registration unless
        // a later email verifyOtp replaces it.
        emailToken = getIntent().getStringExtra("token");

        // Init Token Receiver
        tokenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String token = intent.getStringExtra("token");

                if (token != null && (whatsAppVerifyDialog != null &&
                        whatsAppVerifyDialog.isShowing())) {
                    // The dialog is dismissed before the token is checked, so a malformed token
                    // still closes it. The token is Base64-decoded and split on ':'; only exactly
                    // two parts continue, with parts[1] passed as the token and parts[0] as the
                    // code, so a decoded "X:Y" calls verifyOtp with token Y and code X.
                    whatsAppVerifyDialog.dismiss();

                    // Initial Data
                    byte[] data = Base64.decode(token.getBytes(), Base64.DEFAULT);

                    // Decode
                    String message = new String(data);

                    // Split
                    String[] parts = message.split(":");

                    // Set Value
                    if (parts.length == 2) {
                        // The account for verification is read from the phone field as it is at
                        // this moment, so nothing is sent if it has no text.
                        if (phoneInput != null && phoneInput.getText() != null) {
                            // verifyOtp builds and shows a loading dialog, so the call is posted
                            // to the UI thread.
                            runOnUiThread(() -> verifyOtp("whatsapp", phoneInput.getText().toString(),
                                    parts[1], parts[0]));
                        }

                    }
                }
            }
        };

        // Register Receiver
        ContextCompat.registerReceiver(context, tokenReceiver,
                new IntentFilter("com.w38s.TOKEN_RECEIVER"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Content View
        setContentView(R.layout.activity_register);

        // Hide Action Bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Fades the screen in, matching the fade used when it is closed by back.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // Privacy Policy
        PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog(
                this, true);

        // Declining the privacy policy returns to LoginActivity with the "right" animation and
        // closes this screen; accepting changes nothing here.
        privacyPolicyDialog.setListener(new PrivacyPolicyDialog.PolicyDialogListener() {
            @Override
            public void onAccept() {
            }

            @Override
            public void onDecline() {
                startActivity(new Intent(context, LoginActivity.class)
                        .putExtra("animation", "right"));

                finish();
            }
        });

        // Same decline behaviour as the privacy dialog; these two instances are the ones opened by
        // links in the agreement text.
        TermsDialog termsDialog = new TermsDialog(this, true);

        termsDialog.setListener(new TermsDialog.TermsDialogListener() {
            @Override
            public void onAccept() {

            }

            @Override
            public void onDecline() {
                startActivity(new Intent(context, LoginActivity.class)
                        .putExtra("animation", "right"));

                finish();
            }
        });

        TextView termsPolicyTxt = findViewById(R.id.register_terms_ck);

        // Text View Info
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and above the mode-taking fromHtml is used; the single-argument form is
            // the pre-N fallback.
            termsPolicyTxt.setText(android.text.Html.fromHtml(getString(R.string.register_agree_tos_policy),
                    android.text.Html.FROM_HTML_MODE_LEGACY));
        } else {
            termsPolicyTxt.setText(Html.fromHtml(getString(R.string.register_agree_tos_policy)));
        }

        // Animation Container
        animatedContainer = findViewById(R.id.akunx_messsage_container);

        // Check Box
        termsCheckBox = findViewById(R.id.register_agree_before);

        // Link spans in the agreement text are resolved by onLinkTouch, which opens the matching
        // dialog instance built above.
        termsPolicyTxt.setOnTouchListener((v, event) -> onLinkTouch(termsPolicyTxt, termsDialog,
                privacyPolicyDialog, v, event));

        usernameInput = findViewById(R.id.register_username);

        // Trims leading and trailing whitespace on every edit, so "ab " becomes "ab"; inner spaces
        // are kept.
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher detaches itself before setText, because setText would otherwise call
                // afterTextChanged again and recurse without end.
                usernameInput.removeTextChangedListener(this);

                usernameInput.setText(s.toString().trim());

                if (usernameInput.getText() != null) {
                    // setText resets the cursor, so it is moved back to the end of the trimmed
                    // text.
                    usernameInput.setSelection(usernameInput.getText().length());
                }

                usernameInput.addTextChangedListener(this);
            }
        });

        // A TextInputEditText sits in a frame inside its TextInputLayout, hence two getParent
        // calls; the same cast is used for every field below.
        usernameLayout = (TextInputLayout) usernameInput.getParent().getParent();

        addressInput = findViewById(R.id.register_address);

        addressLayout = (TextInputLayout) addressInput.getParent().getParent();

        pinInput = findViewById(R.id.register_pin);

        pinLayout = (TextInputLayout) pinInput.getParent().getParent();

        phoneInput = findViewById(R.id.register_phone);

        phoneLayout = (TextInputLayout) phoneInput.getParent().getParent();

        emailInput = findViewById(R.id.register_email);

        emailLayout = (TextInputLayout) emailInput.getParent().getParent();

        passwordInput = findViewById(R.id.register_password);

        passwordLayout = (TextInputLayout) passwordInput.getParent().getParent();

        referralInput = findViewById(R.id.register_referral);

        referralLayout = (TextInputLayout) referralInput.getParent().getParent();

        submitButton = findViewById(R.id.register_submit);

        // Set Hint Username
        if (session.getDomain().equals("alpha-store.example")) {
            // Hint override applies only when the session domain equals this one configured value.
            usernameLayout.setHint("Nama (Tanpa Spasi & Simbol)");
        }

        // Referral (Opsional)
        if (session.getDomain().equals("beta-store.example")) {
            // Marks the referral field optional for a second configured domain only.
            referralLayout.setHint("Referral (Opsional)");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setDefaultFocusHighlightEnabled exists from API 26, hence the version guard.
            phoneInput.setDefaultFocusHighlightEnabled(false);

            passwordInput.setDefaultFocusHighlightEnabled(false);
        }

        // Load Terms
        apiClient.post(session.getApiUrl("register-terms"), session.createParams(), new ApiClient.ApiCallback() {
            // The reply only hides the terms dialog's loading indicator and sets registerToken;
            // the response content itself is not read.
            @Override
            public void onSuccess(String response) {
                termsDialog.getRootView().findViewById(R.id.tos_loading_container).setVisibility(View.GONE);

                try {
                    // Parsing only checks that the reply is valid JSON; on failure registerToken
                    // stays null, which the submit checks treat the same as empty.
                    new JSONObject(response);

                    registerToken = "";
                } catch (JSONException e) {

                }

            }

            // Errors are ignored, leaving the terms dialog's loading indicator visible.
            @Override
            public void onError(String error) {

            }
        });

        findViewById(R.id.buttonLogin).setOnClickListener(v -> onLoginLinkClick(v));

        // Verification Step
        JSONObject verifyStepConfig = (JSONObject) session.getConfigValue("reg_step_wa_email",
                new JSONObject());

        // If either "title" or "message" is missing, both texts fall back to string resources; for
        // example, a config with a title but no message first shows the config title, then the
        // catch overwrites it.
        try {
            ((TextView) findViewById(R.id.layout_section_title)).setText(verifyStepConfig.getString("title"));

            ((TextView) findViewById(R.id.scroller_txt)).setText(verifyStepConfig.getString("message"));
        } catch (JSONException e) {
            ((TextView) findViewById(R.id.layout_section_title))
                    .setText(R.string.register_verify_title);

            ((TextView) findViewById(R.id.scroller_txt))
                    .setText(R.string.register_verify_msg);
        }

        // Form
        findViewById(R.id.register_fields).setVisibility(View.GONE);

        // Container
        findViewById(R.id.verify_container).setVisibility(View.VISIBLE);

        // Options
        MaterialCardView option1 = findViewById(R.id.register_option1);

        // Option 1 leads to WhatsApp verification and option 2 to email; each click hides the
        // choices and shows the form.
        option1.setOnClickListener(v -> onWhatsAppOptionClick(v));

        MaterialCardView option2 = findViewById(R.id.register_option2);

        option2.setOnClickListener(v -> onEmailOptionClick(v));

        // Get Data
        try {
            // Without a "data" object the outer catch leaves both options visible and in their
            // layout-defined enabled state.
            JSONObject json = verifyStepConfig.getJSONObject("data");

            // Whatsapp
            if (json.has("whatsapp")) {
                // Find View
                TextView title = findViewById(R.id.register_verify_title_1);

                TextView summary = findViewById(R.id.register_verify_summary_1);

                // Get Data
                try {
                    // Any missing "title", "summary" or "enable" hides the summary; fields read
                    // before the missing one are still applied, so a title with no summary sets
                    // the title, hides the summary and keeps the default enabled state.
                    JSONObject wa = json.getJSONObject("whatsapp");

                    // Set Text
                    title.setText(wa.getString("title"));

                    summary.setText(wa.getString("summary"));

                    // Enable Or Disable
                    option1.setEnabled(wa.getBoolean("enable"));
                } catch (JSONException e) {
                    summary.setVisibility(View.GONE);
                }
            } else {
                // The option is hidden entirely when the config has no "whatsapp" entry.
                option1.setVisibility(View.GONE);
            }

            // Email
            if (json.has("email")) {
                // Find View
                TextView title = findViewById(R.id.register_verify_title_2);

                TextView summary = findViewById(R.id.register_verify_summary_2);

                // Get Data
                try {
                    // Same rules as the WhatsApp entry, applied to the email option.
                    JSONObject email = json.getJSONObject("email");

                    // Set Text
                    title.setText(email.getString("title"));

                    summary.setText(email.getString("summary"));

                    // Enable Or Disable
                    option2.setEnabled(email.getBoolean("enable"));
                } catch (JSONException e) {
                    summary.setVisibility(View.GONE);
                }
            } else {
                // The option is hidden entirely when the config has no "email" entry.
                option2.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers the case where preRegister has already unregistered and nulled the
        // receiver; unregistering twice throws IllegalArgumentException.
        if (tokenReceiver != null) {
            unregisterReceiver(tokenReceiver);
        }
        super.onDestroy();
    }

    /**
     * The result is ignored; GPS is re-checked only when the location settings screen was the last
     * thing launched.
     */
    private void onSettingsResult(ActivityResult result) {
        if (permissionRequestStep == settingsStep) {
            checkLocationEnabled();
        }
    }

    /**
     * Maps the touch point to a character offset with the session helper and looks up URL spans
     * covering it. "tos" shows the terms dialog and "privacy-policy" the privacy dialog; other
     * URLs do nothing. Returns false when a link was hit and true otherwise, so touches off links
     * are consumed.
     */
    private boolean onLinkTouch(TextView termsPolicyTxt, TermsDialog termsDialog, PrivacyPolicyDialog privacyPolicyDialog,
            View v, MotionEvent event) {
        // The text was set from Html.fromHtml, which returns a Spanned, so the cast below holds.
        CharSequence text = termsPolicyTxt.getText();
        // Calculate Offset
        int offset = session.getOffsetForPosition(termsPolicyTxt, event.getX(), event.getY());

        // Initial Spans
        Spanned spans = (Spanned) text;

        // Find Span
        URLSpan[] linkSpans = spans.getSpans(offset, offset, URLSpan.class);

        if (linkSpans.length > 0) {
            if (linkSpans[0].getURL().equals("tos")) {
                termsDialog.show();
            } else if (linkSpans[0].getURL().equals("privacy-policy")) {
                privacyPolicyDialog.show();
            }

            return false;
        }

        return true;
    }

    /**
     * Same route as declining a policy: LoginActivity with the "right" animation, then this screen
     * closes.
     */
    private void onLoginLinkClick(View v) {
        startActivity(new Intent(context, LoginActivity.class)
                .putExtra("animation", "right"));

        finish();
    }

    /**
     * Shows the form container and hides the choices before showWhatsAppVerification trims the
     * form down to the phone field.
     */
    private void onWhatsAppOptionClick(View v) {
        findViewById(R.id.register_fields).setVisibility(View.VISIBLE);

        findViewById(R.id.verify_container).setVisibility(View.GONE);

        showWhatsAppVerification();
    }

    /**
     * Same swap as the WhatsApp option, then the form is trimmed to the email field.
     */
    private void onEmailOptionClick(View v) {
        findViewById(R.id.register_fields).setVisibility(View.VISIBLE);

        findViewById(R.id.verify_container).setVisibility(View.GONE);

        showEmailVerification();
    }

    /**
     * Posted 500 ms after the shake so the animation does not stay attached to the container.
     */
    private void clearEmailShake() {
        animatedContainer.clearAnimation();
    }

    private void onEmailSubmit(View v) {
        // Checking Email
        if (emailInput.getText() != null && emailInput.getText().length() > 6 &&
                emailInput.getText().toString().contains("@")) {
            if (!termsCheckBox.isChecked()) {
                // Click Animation
                Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);

                animatedContainer.startAnimation(shake);

                // Clear Animation
                new Handler().postDelayed(() -> clearEmailShake(), 500);
            } else {
                // Verify When User Haven't Any Token Yet
                if (registerToken == null || registerToken.isEmpty()) {
                    preRegister("email", emailInput.getText().toString(), "");
                }
            }
        } else {
            ToastHelper.make(context, getString(R.string.label_invalid_email), Toast.LENGTH_SHORT,
                    ToastHelper.ERROR).show();
        }
    }

    private void clearPhoneShake() {
        animatedContainer.clearAnimation();
    }

    /**
     * The raw phone text must exceed eight characters, so "081234567" (9) passes and "08123456"
     * (8) is rejected; normalization happens only at final registration. The terms and
     * registerToken gates match the email path.
     */
    private void onWhatsAppSubmit(View v) {
        // Checking Phone
        if (phoneInput.getText() != null && phoneInput.getText().length() > 8) {
            if (!termsCheckBox.isChecked()) {
                // Click Animation
                Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);

                animatedContainer.startAnimation(shake);

                // Clear Animation
                new Handler().postDelayed(() -> clearPhoneShake(), 500);
            } else {
                // Verify When User Haven't Any Token Yet
                if (registerToken == null || registerToken.isEmpty()) {
                    preRegister("whatsapp", phoneInput.getText().toString(), "");
                }
            }
        } else {
            ToastHelper.make(context, getString(R.string.exceeded_default_phone), Toast.LENGTH_SHORT,
                    ToastHelper.ERROR).show();
        }
    }

    /**
     * Runs 500 ms after showOtpError; it clears the entered code, refocuses and restores the
     * normal colours so a new code can be typed.
     */
    private void resetOtpField() {
        // The sheet may have been closed since the error was shown.
        if (otpView == null) return;
        otpView.setText("");

        otpView.requestFocus();

        // Default Reset
        otpView.setTextColor(getResources().getColor(R.color.black));

        otpView.setItemBackground(ContextCompat.getDrawable(context,
                R.drawable.input_bg));
    }

    /**
     * Runs 1500 ms after showOtpError; the null check covers a sheet closed in the meantime.
     */
    private void hideErrorChip() {
        if (errorChip == null) return;
        errorChip.clearAnimation();

        errorChip.setVisibility(View.GONE);
    }

    /**
     * Fired by the OtpView once all five cells are filled, using the type, account and token
     * captured when the sheet was built.
     */
    private void onOtpCompleted(String type, String account, String token, String otp) {
        verifyOtp(type, account, token, otp);
    }

    /**
     * Compares the button text with label_show, ignoring case: if it reads "show", masking is
     * removed and the label flips to hide; any other text re-applies the dot mask and sets the
     * label back to show.
     */
    private void toggleOtpMask(MaterialButton preview, View v) {
        CharSequence text = preview.getText();

        if (text.toString().equalsIgnoreCase(getString(R.string.label_show))) {
            otpView.setMaskingChar(null);

            preview.setText(R.string.label_hide);
        } else {
            otpView.setMaskingChar("●");

            preview.setText(R.string.label_show);
        }
    }

    /**
     * The views are nulled before dismissing so that delayed resets and late verifyOtp replies see
     * no sheet and fall back to a toast.
     */
    private void onCloseOtpSheet(View v) {
        otpView = null;

        errorChip = null;

        otpSheet.dismiss();
    }

    /**
     * Called from the sheet's show listener. It sets the peek height to the content view's height
     * at that moment so the sheet opens showing its content, removes the background dim, and keeps
     * the keyboard up with the window resized around it.
     */
    private static void configureBottomSheet(View contentView, DialogInterface dialog) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;

        // design_bottom_sheet is the Material library's container id inside a BottomSheetDialog;
        // the null check skips peek sizing if it is absent.
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);

        if (bottomSheet != null) {
            // Get Behavior
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior
                    .from(bottomSheet);

            // Peek At Content Height
            behavior.setPeekHeight(contentView.getHeight());
        }

        if (bottomSheetDialog.getWindow() != null) {
            bottomSheetDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            bottomSheetDialog.getWindow()
                    .setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * The message comes from data.email.message in the config, falling back to a string resource.
     * Only the email layout is shown; pinLayout keeps its layout-defined visibility.
     * setOnClickListener replaces any earlier submit handler.
     */
    private void showEmailVerification() {
        // Set Section Title
        ((TextView) findViewById(R.id.layout_section_title)).setText(R.string.register_email);

        // Set Default Message
        try {
            JSONObject verifyStepConfig = (JSONObject) session.getConfigValue("reg_step_wa_email",
                    new JSONObject());

            ((TextView) findViewById(R.id.scroller_txt)).setText(verifyStepConfig.getJSONObject("data")
                    .getJSONObject("email")
                    .getString("message"));
        } catch (JSONException e) {
            ((TextView) findViewById(R.id.scroller_txt)).setText(R.string.register_verify_msg_email);
        }

        // Set Default Email
        if (initialEmail != null && !initialEmail.isEmpty()) {
            emailInput.setText(initialEmail);
        }

        usernameLayout.setVisibility(View.GONE);

        phoneLayout.setVisibility(View.GONE);

        emailLayout.setVisibility(View.VISIBLE);

        passwordLayout.setVisibility(View.GONE);

        addressLayout.setVisibility(View.GONE);

        referralLayout.setVisibility(View.GONE);

        // Set Button Text
        submitButton.setText(R.string.get_verification_code);

        submitButton.setOnClickListener(v -> onEmailSubmit(v));
    }

    /**
     * The title uses the same register_email resource as the email step. The phone layout keeps
     * its visibility but gets the WhatsApp hint and icon; email, password, address, referral and
     * username are hidden, and submit is rewired to onWhatsAppSubmit.
     */
    private void showWhatsAppVerification() {
        // Set Section Title
        ((TextView) findViewById(R.id.layout_section_title)).setText(R.string.register_email);

        // Set Default Message
        try {
            JSONObject verifyStepConfig = (JSONObject) session.getConfigValue("reg_step_wa_email", new JSONObject());
            JSONObject whatsapp = verifyStepConfig.getJSONObject("data")
                    .getJSONObject("whatsapp");
            ((TextView) findViewById(R.id.scroller_txt)).setText(whatsapp.getString("message"));
        } catch (JSONException e) {
            ((TextView) findViewById(R.id.scroller_txt))
                    .setText(R.string.register_verify_msg_whatsapp);
        }

        usernameLayout.setVisibility(View.GONE);

        phoneLayout.setHint(R.string.form_register_phone_hint_wa);

        phoneLayout.setStartIconDrawable(R.drawable.ic_whatsapp);

        emailLayout.setVisibility(View.GONE);

        passwordLayout.setVisibility(View.GONE);

        addressLayout.setVisibility(View.GONE);

        referralLayout.setVisibility(View.GONE);

        // Set Button Text
        submitButton.setText(R.string.get_verification_code);

        submitButton.setOnClickListener(v -> onWhatsAppSubmit(v));
    }

    /**
     * Keeps only digits and dots, then rewrites a leading "628" as "08": "+62 812-345" becomes
     * "62812345" and then "0812345". Empty input is returned unchanged; a null argument would
     * throw, which is why callers pass "" instead.
     */
    public String normalizePhoneNumber(String phoneNo) {
        // Skip Empty Input
        if (!phoneNo.isEmpty()) {
            phoneNo = phoneNo.replaceAll("[^\\d.]", "");

            if (phoneNo.length() >= 3 && phoneNo.startsWith("628")) {
                phoneNo = "08" + phoneNo.substring(3);
            }
        }

        return phoneNo;
    }

    /**
     * Disables submit until a reply arrives and reuses an existing loading dialog or builds one.
     * Every field with null text is sent as "", "ref" is sent empty whatever the referral field
     * holds, and each verification token goes out under two key names.
     */
    private void submitRegistration(String token) {
        // Disable Button
        submitButton.setEnabled(false);

        // Show Loading
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                    .setMessage(getString(R.string.dialog_register_top))
                    .setCancelable(false)
                    .build();
        }

        // Verify Show
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        // Define Post Data
        Map<String, String> data = session.createParams();

        data.put("username", usernameInput.getText() != null ? usernameInput.getText().toString() : "");

        data.put("email", emailInput.getText() != null ? emailInput.getText().toString() : "");

        data.put("phone", normalizePhoneNumber(
                phoneInput.getText() != null ? phoneInput.getText().toString() : ""));

        data.put("password", passwordInput.getText() != null ? passwordInput.getText().toString() : "");

        data.put("address", addressInput.getText() != null ? addressInput.getText().toString() : "");

        data.put("pin", pinInput.getText() != null ? pinInput.getText().toString() : "");

        data.put("ref", "");

        data.put("etoken", emailToken != null ? emailToken : "");

        data.put("email_token", emailToken != null ? emailToken : "");

        data.put("ptoken", phoneToken != null ? phoneToken : "");

        data.put("phone_token", phoneToken != null ? phoneToken : "");

        // continueRegistration always passes "" here through registerWithToken.
        data.put("token", token);

        // On success, removes the "show_privacy_policy" preference, toasts, and opens
        // LoginActivity with the submitted username and password as extras before closing. A false
        // "success" or unparsable reply re-enables submit and shows the server or parse message.
        apiClient.post(session.getApiUrl("register"), data, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);

                    // Check For Success
                    if (json.getBoolean("success")) {

                        // Reset Privacy Policy Flag
                        session.getPreferences().edit().remove("show_privacy_policy").apply();

                        // Toast Message
                        ToastHelper.make(context, getString(R.string.register_verify_verificated), Toast.LENGTH_SHORT,
                                ToastHelper.SUCCESS).show();

                        // It's time to login
                        Intent intent = new Intent(context, LoginActivity.class);

                        // Put Extra
                        intent.putExtra("username", data.get("username"));

                        intent.putExtra("password", data.get("password"));

                        startActivity(intent);

                        finish();
                    } else {
                        // Enable Button
                        submitButton.setEnabled(true);

                        MessageHelper.show(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    // Enable Button
                    submitButton.setEnabled(true);

                    // Falls back to server_connect_error if the parse exception carries no
                    // message.
                    MessageHelper.show(context, (e.getMessage() != null ? e.getMessage() : getString(R.string.server_connect_error)), false);
                }
            }

            @Override
            public void onError(String error) {
                loadingDialog.dismiss();

                // Enable Button
                submitButton.setEnabled(true);

                MessageHelper.show(context, error, false);
            }
        });
    }

    /**
     * Clears and disables the layout's error on any edit, undoing the state set by onSubmitClick.
     * Each showRegistrationForm call adds another watcher, which only clears the error again.
     */
    private TextWatcher createErrorClearingWatcher(TextInputLayout layout) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                layout.setError("");

                layout.setErrorEnabled(false);
            }
        };
    }

    // Post To API
    private void preRegister(String type, String account, String token) {
        loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.dialog_verify_register))
                .setCancelable(false)
                .build();

        loadingDialog.show();

        // Define Post Data
        Map<String, String> data = session.createParams();

        data.remove("auth_username");

        data.remove("auth_token");

        // Set Account
        data.put(type.equals("whatsapp") ? "phone" : "email", account);

        data.put("token", token);

        apiClient.post(session.getApiUrl("pre-register"), data, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        // A WhatsApp reply with "center_number" opens the verify dialog.
                        // "message", "help_messages.top", "help_messages.bottom" and "timeout" are
                        // all required, and any missing one lands in the catch below;
                        // "center_type" defaults to "whatsapp".
                        if (type.equals("whatsapp") && json.has("center_number")) {
                            // Set Information
                            WhatsAppVerifyDialog.WhatsAppVerifyInfo info = new WhatsAppVerifyDialog.WhatsAppVerifyInfo();

                            // Set Index Required
                            info.index = 0;
                            info.centerNumber = json.getString("center_number");
                            info.centerType = json.has("center_type")
                                    ? json.getString("center_type")
                                    : "whatsapp";
                            info.message = json.getString("message");
                            info.helpTop = json.getJSONObject("help_messages").getString("top");
                            info.helpBottom = json.getJSONObject("help_messages").getString("bottom");
                            info.timeout = json.getInt("timeout");

                            // Show Verify Dialog
                            showWhatsAppVerifyDialog(info);
                        } else {
                            // Stop Listening For Tokens
                            if (tokenReceiver != null) {
                                // Once the OTP sheet is used, the broadcast path is no longer
                                // needed. Nulling the field stops a second unregister call (here
                                // or in onDestroy), which would throw IllegalArgumentException.
                                unregisterReceiver(tokenReceiver);

                                tokenReceiver = null;
                            }

                            // Show Dialog With Message
                            showOtpSheet(type,
                                    json.getJSONObject("results")
                                            .getString(type.equals("whatsapp") ? "phone" : "email"),
                                    json.getJSONObject("results").getString("token"),
                                    (json.getJSONObject("results").has("message")
                                            ? json.getJSONObject("results").getString("message")
                                            : ""));
                        }
                    } else {
                        // A false "success" shows the server's message; the account field stays
                        // editable for another try.
                        MessageHelper.show(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    // Objects.requireNonNull throws if the exception has no message.
                    MessageHelper.show(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String error) {
                loadingDialog.dismiss();

                MessageHelper.show(context, error, false);
            }
        });
    }

    private void registerWithToken(String token) {
        submitRegistration(token);
    }

    /**
     * Posts to the same pre-register endpoint as preRegister, adding the entered "code". Server
     * rejection, unparsable replies and network errors all show error_otp_invalid, inside the
     * sheet if it is still open, otherwise as a toast.
     */
    private void verifyOtp(String type, String account, String token, String otp) {
        loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.dialog_register_top))
                .setCancelable(false)
                .build();

        loadingDialog.show();

        // Define Post Data
        Map<String, String> data = session.createParams();

        data.remove("auth_username");

        data.remove("auth_token");

        data.put(type.equals("whatsapp") ? "phone" : "email", account);

        data.put("token", token);

        data.put("code", otp);

        apiClient.post(session.getApiUrl("pre-register"), data, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        // Fill Phone & Token
                        if (type.equals("whatsapp")) {
                            // The returned token and the server's form of the account replace the
                            // field contents, then the field is locked so the submitted phone
                            // matches the verified one.
                            phoneToken = json.getJSONObject("results").getString("token");

                            phoneInput.setText(json.getJSONObject("results").getString("phone"));

                            phoneInput.clearFocus();

                            phoneInput.setClickable(false);

                            phoneInput.setFocusable(false);

                            phoneInput.setFocusableInTouchMode(false);

                            phoneInput.setEnabled(false);
                        } else {
                            // Email counterpart: stores emailToken, writes back the server's
                            // email, then locks the field.
                            emailToken = json.getJSONObject("results").getString("token");

                            emailInput.setText(json.getJSONObject("results").getString("email"));

                            emailInput.clearFocus();

                            emailInput.setClickable(false);

                            emailInput.setFocusable(false);

                            emailInput.setFocusableInTouchMode(false);

                            emailInput.setEnabled(false);
                        }

                        // Dismiss
                        if (otpSheet != null) {
                            // otpSheet stays non-null after dismissal, so this call is also
                            // reached on the WhatsApp dialog path.
                            otpSheet.dismiss();
                        }

                        // Show Form
                        showRegistrationForm();
                    } else {
                        // Show Error
                        if (otpView != null) {
                            // The sheet is still open, so the error is shown in place and the code
                            // field resets after 500 ms.
                            showOtpError(getString(R.string.error_otp_invalid));
                        } else {
                            // Normal Toast
                            ToastHelper.make(context, getString(R.string.error_otp_invalid), Toast.LENGTH_SHORT,
                                    ToastHelper.ERROR).show();
                        }
                    }
                } catch (JSONException e) {
                    // Show Error
                    if (otpView != null) {
                        showOtpError(getString(R.string.error_otp_invalid));
                    } else {
                        // Normal Toast
                        ToastHelper.make(context, getString(R.string.error_otp_invalid), Toast.LENGTH_SHORT,
                                ToastHelper.ERROR).show();
                    }
                }
            }

            @Override
            public void onError(String error) {
                loadingDialog.dismiss();

                // Show Error
                if (otpView != null) {
                    showOtpError(getString(R.string.error_otp_invalid));
                } else {
                    // Normal Toast
                    ToastHelper.make(context, getString(R.string.error_otp_invalid), Toast.LENGTH_SHORT,
                            ToastHelper.ERROR).show();
                }
            }
        });
    }

    // Show Error Field
    private void showOtpError(String error) {
        // Does nothing once the sheet has been closed. Otherwise it turns the code red with the
        // error background, schedules resetOtpField after 500 ms, and shows and shakes the chip
        // before hiding it after 1500 ms.
        if (errorChip != null && otpView != null) {
            otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));

            otpView.setItemBackground(ContextCompat.getDrawable(context,
                    R.drawable.input_bg_error));

            new Handler().postDelayed(() -> resetOtpField(), 500);

            errorChip.setText(error);

            errorChip.setVisibility(View.VISIBLE);

            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);

            errorChip.startAnimation(shake);

            new Handler().postDelayed(() -> hideErrorChip(), 1500);
        }
    }

    // Show WhatsApp Verify Dialog
    private void showWhatsAppVerifyDialog(WhatsAppVerifyDialog.WhatsAppVerifyInfo info) {
        // Stored in the field so the token receiver can check isShowing and dismiss it.
        whatsAppVerifyDialog = new WhatsAppVerifyDialog(RegisterActivity.this, info);

        // Show Dialog
        whatsAppVerifyDialog.show();
    }

    /**
     * Clears phoneToken first, so opening a new sheet drops any phone token from an earlier
     * verification. An empty message is replaced by a template with {NUMBER} or {EMAIL} filled in
     * from the account; other types keep "". The sheet is not cancelable, so it closes only
     * through the close button or a successful verifyOtp.
     */
    private void showOtpSheet(String type, String account, String token, String message) {
        phoneToken = null;

        // Set Text
        if (message.isEmpty()) {
            if (type.equals("whatsapp")) {
                message = getString(R.string.register_verify_wa_msg_top)
                        .replace("{NUMBER}", account);
            } else if (type.equals("email")) {
                message = getString(R.string.register_verify_email_msg_top)
                        .replace("{EMAIL}", account);
            }
        }

        // create a new BottomSheetDialog
        otpSheet = new BottomSheetDialog(context);

        // inflate custom layout
        View contentView = View.inflate(context,
                R.layout.custom_role,
                null);

        // Show Verify View Container
        contentView.findViewById(R.id.verification_view).setVisibility(View.VISIBLE);

        // Hide Progress
        contentView.findViewById(R.id.login_progress).setVisibility(View.GONE);

        // Set OTP Page Title
        ((TextView) contentView.findViewById(R.id.layout_section_title))
                .setText(R.string.otp_page_title);

        // Set OTP Form
        TextView formMessage = contentView.findViewById(R.id.scroller_txt);

        formMessage.setText(message);

        formMessage.setVisibility(View.VISIBLE);

        // Error Chip
        errorChip = contentView.findViewById(R.id.otp_error_chip);

        // Define OtpView
        otpView = contentView.findViewById(R.id.otp_view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Marks the code field as important for autofill on API 26 and above.
            otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }

        // Five cells, so the completion listener fires after the fifth digit and sends the code
        // straight to verifyOtp.
        otpView.setItemCount(5);

        otpView.requestFocus(); // Activity Auto Focus Input

        // Configure Listener
        otpView.setOtpCompletionListener(otp -> onOtpCompleted(type, account, token, otp));

        // Preview Password After Typed
        MaterialButton preview = contentView.findViewById(R.id.otp_preview);

        preview.setOnClickListener(v -> toggleOtpMask(preview, v));

        // Close Button
        View closeBtn = contentView.findViewById(R.id.otp_close);

        closeBtn.setVisibility(View.VISIBLE);

        closeBtn.setOnClickListener(v -> onCloseOtpSheet(v));

        // Not Cancelable
        otpSheet.setCancelable(false);

        // set the content view of the dialog
        otpSheet.setContentView(contentView);

        // set OnShowListener to adjust bottom sheet UI after inflating view
        otpSheet.setOnShowListener(dialogInterface -> configureBottomSheet(contentView, dialogInterface));

        // Show OTP Sheet
        otpSheet.show();
    }

    // Listen Link Text Touch
    private View.OnTouchListener createLinkTouchListener(TextView textView) {
        // "tos" and "privacy-policy" spans open a new dialog; any other span URL is passed to
        // session.openUrl.
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CharSequence text = textView.getText();
                // Calculate Offset
                int offset = session.getOffsetForPosition(
                        textView, event.getX(), event.getY());

                // Initial Spans
                Spanned spans = (Spanned) text;

                // Find Span
                URLSpan[] linkSpans = spans.getSpans(offset, offset,
                        URLSpan.class);

                if (linkSpans.length > 0) {
                    Dialog dialogInstance = null;

                    if (linkSpans[0].getURL().equals("tos")) {
                        // Show Dialog Directly
                        dialogInstance = new TermsDialog(RegisterActivity.this, true)
                                .setListener(new TermsDialog.TermsDialogListener() {
                                    @Override
                                    public void onAccept() {
                                        // Do Nothing
                                    }

                                    @Override
                                    public void onDecline() {
                                        // Declining a dialog opened from these links exits the
                                        // whole app only when the location policy is mandatory;
                                        // otherwise the dialog just closes.
                                        if (permissionFlow.getPolicy().isMandatory()) {
                                            // Finish All
                                            ExitActivity.exitApp(RegisterActivity.this.context);
                                        }
                                    }
                                });
                    } else if (linkSpans[0].getURL().equals("privacy-policy")) {
                        // Privacy Policy Dialog
                        dialogInstance = new PrivacyPolicyDialog(RegisterActivity.this, true)
                                .setListener(new PrivacyPolicyDialog.PolicyDialogListener() {
                                    @Override
                                    public void onAccept() {
                                        // Do Nothing
                                    }

                                    @Override
                                    public void onDecline() {
                                        if (permissionFlow.getPolicy().isMandatory()) {
                                            // Finish All
                                            ExitActivity.exitApp(RegisterActivity.this.context);
                                        }
                                    }
                                });
                    } else {
                        // Send Intent
                        session.openUrl(linkSpans[0].getURL());

                        return false;
                    }

                    if (dialogInstance != null) {
                        dialogInstance.show();
                    }

                    return false;
                }

                return true;
            }
        };
    }

    // Location Permission
    private void ensureLocationPermission() {
        // With the policy disabled, registration continues immediately. With fine location already
        // granted, the GPS check follows; otherwise a non-cancelable disclosure dialog is shown
        // whose buttons lead to onPermissionExitClick or onPermissionRequestClick.
        if (permissionFlow.getPolicy().isEnabled()) {
            // Check Permission
            if (ContextCompat.checkSelfPermission(context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                checkLocationEnabled();
            } else {
                // Show Location Permission Prominent Disclosure
                String message = permissionFlow.getDisclosureMessage();

                // Inflate
                View contentView = View.inflate(context, R.layout.simple_scrollview, null);

                // Find View
                TextView messageTxt = contentView.findViewById(R.id.scroller_txt);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    messageTxt.setText(android.text.Html.fromHtml(message, android.text.Html.FROM_HTML_MODE_LEGACY));
                } else {
                    messageTxt.setText(Html.fromHtml(message));
                }

                // Links in the disclosure text go through createLinkTouchListener, so "tos" and
                // "privacy-policy" open fresh dialogs and other URLs open externally.
                messageTxt.setOnTouchListener(createLinkTouchListener(messageTxt));

                new AlertDialogBuilder(context)
                        .setCancelable(false)
                        .setTitle(R.string.important_permission)
                        .setView(contentView)
                        .setNegativeButton(R.string.label_exit, (dialog, which) -> onPermissionExitClick(dialog, which))
                        .setPositiveButton(R.string.continue_question, (dialog, which) -> onPermissionRequestClick(dialog, which))
                        .show();
            }
        } else {
            continueRegistration();
        }
    }

    /**
     * Every location outcome that allows registration ends here; the registerToken check decides
     * whether submitRegistration runs.
     */
    private void continueRegistration() {
        // Verify When User Haven't Any Token Yet
        if (registerToken == null || registerToken.isEmpty()) {
            registerWithToken("");
        }
    }

    /**
     * Called after a successful verifyOtp. It reveals username, phone, email and password, keeps
     * address and referral hidden, leaves pinLayout as the layout defines it, and rewires submit
     * to onSubmitClick.
     */
    private void showRegistrationForm() {
        ((TextView) findViewById(R.id.layout_section_title)).setText(R.string.register_email);

        usernameLayout.setVisibility(View.VISIBLE);

        phoneLayout.setHint(R.string.form_register_phone_hint_wa);

        phoneLayout.setStartIconDrawable(R.drawable.ic_whatsapp);

        TextView scrollerMsg = findViewById(R.id.scroller_txt);

        // The session's "register" message is used, or the default string if it has none.
        scrollerMsg.setText(session.getMessageText("register",
                getString(R.string.regiter_default_message)));

        submitButton.setText(R.string.register_button);

        phoneLayout.setVisibility(View.VISIBLE);

        emailLayout.setVisibility(View.VISIBLE);

        passwordLayout.setVisibility(View.VISIBLE);

        // Hide Currently Disabled
        addressLayout.setVisibility(View.GONE);

        referralLayout.setVisibility(View.GONE);

        // Default Email
        if (initialEmail != null && !initialEmail.isEmpty()) {
            // A caller-supplied email is shown locked, just as a verified email is.
            emailInput.setText(initialEmail);
            emailInput.setEnabled(false);
        }

        // Error Clearing Watchers
        usernameInput.addTextChangedListener(createErrorClearingWatcher(usernameLayout));

        emailInput.addTextChangedListener(createErrorClearingWatcher(emailLayout));

        phoneInput.addTextChangedListener(createErrorClearingWatcher(phoneLayout));

        passwordInput.addTextChangedListener(createErrorClearingWatcher(passwordLayout));

        addressInput.addTextChangedListener(createErrorClearingWatcher(addressLayout));

        pinInput.addTextChangedListener(createErrorClearingWatcher(pinLayout));

        referralInput.addTextChangedListener(createErrorClearingWatcher(referralLayout));

        submitButton.setOnClickListener(v -> onSubmitClick(v));

        // Limiter
        InputFilter[] filters = new InputFilter[] {
                new InputFilter.AllCaps(),
                new InputFilter.LengthFilter(20)
        };

        // Referral input is forced to upper case and cut to 20 characters, although the field is
        // hidden above.
        referralInput.setFilters(filters);
    }

    // Verify Location Enabled
    private void checkLocationEnabled() {
        // Registration continues directly if there is no LocationManager. With GPS off, a
        // non-cancelable dialog offers exit or the location settings screen. With GPS on, a
        // loading dialog requests a location and continues registration when it is dismissed.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                String content = permissionFlow.getGpsDisabledMessage();

                // Inflate
                View contentView = View.inflate(context, R.layout.simple_scrollview, null);

                // Find View
                TextView messageTxt = contentView.findViewById(R.id.scroller_txt);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    messageTxt.setText(android.text.Html.fromHtml(content, android.text.Html.FROM_HTML_MODE_LEGACY));
                } else {
                    messageTxt.setText(Html.fromHtml(content));
                }

                messageTxt.setOnTouchListener(createLinkTouchListener(messageTxt));

                new AlertDialogBuilder(context)
                        .setCancelable(false)
                        .setTitle(R.string.important_location)
                        .setView(contentView)
                        .setNegativeButton(R.string.label_exit, (dialog, which) -> onLocationDeniedClick(dialog, which))
                        .setPositiveButton(R.string.register_title_button, (dialog, which) -> onOpenLocationSettingsClick(dialog, which))
                        .show();
            } else {
                // Show Loading Progress
                LoadingDialog progressDialog = new LoadingDialog.LoadingDialogBuilder(context)
                        .requestLocation(RegisterActivity.this, true)
                        .build();

                progressDialog.setOnDismissListener(dialog -> onLocationDialogDismiss(dialog));

                progressDialog.show();
            }
        } else {
            continueRegistration();
        }
    }

    /**
     * Only a mandatory policy closes the screen: the back press runs the callback from onCreate,
     * then finish is called. A non-mandatory policy does nothing further from this button.
     */
    private void onPermissionExitClick(DialogInterface dialog, int which) {
        if (permissionFlow.getPolicy().isMandatory()) {
            // Finish All
            getOnBackPressedDispatcher().onBackPressed();

            // Finish Activity
            finish();
        }
    }

    /**
     * Recorded so onSettingsResult can tell this launch apart from a location settings launch.
     */
    private void onPermissionRequestClick(DialogInterface dialog, int which) {
        permissionRequestStep = permissionStep;

        permissionLauncher.launch(
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION });
    }

    /**
     * Only the fine-location entry is acted on. Granted leads to the GPS check. Denied with a
     * non-empty denial message shows a dialog offering exit or app settings; an empty message
     * closes the screen under a mandatory policy and otherwise continues registration.
     */
    private void onPermissionsResult(
            Map<String, Boolean> result) {
        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            if (entry.getKey().equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (entry.getValue()) {
                    // Check Location
                    checkLocationEnabled();
                } else {
                    // Launch Dialog If Rationale Text Is Not Empty
                    String rationale = permissionFlow.getDeniedMessage();

                    if (!rationale.isEmpty()) {
                        // Inflate
                        View contentView = View.inflate(context, R.layout.simple_scrollview, null);

                        // Find View
                        TextView messageTxt = contentView.findViewById(R.id.scroller_txt);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            messageTxt.setText(
                                    android.text.Html.fromHtml(rationale, android.text.Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            messageTxt.setText(Html.fromHtml(rationale));
                        }

                        messageTxt.setOnTouchListener(createLinkTouchListener(messageTxt));

                        new AlertDialogBuilder(context)
                                .setCancelable(false)
                                .setTitle(R.string.important_permission)
                                .setView(contentView)
                                .setNegativeButton(R.string.label_exit, (dialog, which) -> onRetryOrExitClick(dialog, which))
                                .setPositiveButton(R.string.permission_title_button,
                                        (dialog, which) -> openAppSettings(dialog, which))
                                .show();
                    } else {
                        if (permissionFlow.getPolicy().isMandatory()) {
                            // Finish All
                            getOnBackPressedDispatcher().onBackPressed();

                            // Finish
                            finish();
                        } else {
                            continueRegistration();
                        }
                    }
                }
            }
        }
    }

    /**
     * Under a mandatory policy the screen closes as on the other exit paths; otherwise
     * registration continues without location.
     */
    private void onRetryOrExitClick(DialogInterface dialog, int which) {
        if (permissionFlow.getPolicy().isMandatory()) {
            // Finish All
            getOnBackPressedDispatcher().onBackPressed();

            // Finish
            RegisterActivity.this.finish();
        } else {
            continueRegistration();
        }
    }

    /**
     * Opens this package's app details page in a new task that is kept out of history and recents.
     * Under a mandatory policy this screen also closes; otherwise it stays, with no automatic
     * re-check on return.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        // Jump To App Settings
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // Fire Intent
        RegisterActivity.this.context
                .startActivity(intent);

        if (permissionFlow.getPolicy().isMandatory()) {
            // Finish All
            getOnBackPressedDispatcher().onBackPressed();

            // Finish
            finish();
        }
    }

    /**
     * Marks settingsStep so the result callback re-runs checkLocationEnabled after the user
     * returns from the location settings.
     */
    private void onOpenLocationSettingsClick(DialogInterface dialog, int which) {
        permissionRequestStep = settingsStep;

        settingsLauncher
                .launch(new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Declining to enable GPS closes the screen under a mandatory policy, otherwise registration
     * continues without location.
     */
    private void onLocationDeniedClick(DialogInterface dialog, int which) {
        if (permissionFlow.getPolicy().isMandatory()) {
            // Finish All
            getOnBackPressedDispatcher().onBackPressed();

            // Finish Activity
            finish();
        } else {
            continueRegistration();
        }
    }

    /**
     * Posted 500 ms after the shake, as in the verification steps.
     */
    private void clearSubmitShake() {
        animatedContainer.clearAnimation();
    }

    /**
     * Checks every field before deciding, so all errors show together: username must be 4 to 32
     * characters, email and phone at least 4, password 6 to 32; "abc" as a username fails. With
     * terms unticked only the shake happens, though errors are still shown; with terms ticked and
     * no errors, the location flow starts.
     */
    private void onSubmitClick(View v) {
        boolean isError = false;

        // Validate Username
        if (usernameInput.getText() == null || usernameInput.getText().length() < 4
                || usernameInput.getText().length() > 32) {
            usernameLayout.setErrorEnabled(true);

            usernameLayout.setError(getString(R.string.form_register_username_error));

            isError = true;
        }

        // Validate Email
        if (emailInput.getText() == null || emailInput.getText().length() < 4) {
            emailLayout.setErrorEnabled(true);

            emailLayout.setError(getString(R.string.label_invalid_email));

            isError = true;
        }

        // Validate Phone
        if (phoneInput.getText() == null || phoneInput.getText().length() < 4) {
            phoneLayout.setErrorEnabled(true);

            phoneLayout.setError(getString(R.string.exceeded_default_phone));

            isError = true;
        }

        // Validate Password
        if (passwordInput.getText() == null || passwordInput.getText().length() < 6
                || passwordInput.getText().length() > 32) {
            passwordLayout.setErrorEnabled(true);

            passwordLayout.setError(getString(R.string.form_login_password_error));

            isError = true;
        }

        if (!termsCheckBox.isChecked()) {
            // Click Animation
            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);

            animatedContainer.startAnimation(shake);

            // Clear Animation
            new Handler().postDelayed(() -> clearSubmitShake(), 500);
        } else {

            // Verify & Permission
            if (!isError) {
                ensureLocationPermission();
            }
        }
    }

    /**
     * Runs on any dismissal of the location loading dialog, whether or not a location was
     * obtained.
     */
    private void onLocationDialogDismiss(DialogInterface dialog) {
        continueRegistration();
    }
}
