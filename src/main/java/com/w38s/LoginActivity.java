/*
 * Runs the login screen. Users sign in with a username and password or with a Google account, and
 * the credentials are posted to the server's login API. Before a credential login is submitted,
 * the location consent policy may require a disclosure dialog, the fine-location permission and an
 * active GPS provider. Each branch of that chain ends in submitLogin, an app exit, or simply
 * stopping. A successful response stores the token and moves to StartupActivity. Otherwise the
 * screen opens a WhatsApp verification dialog or an OTP bottom sheet, and the code received there
 * goes back through the login button as a one-shot password held in pendingPassword.
 */
package com.w38s;

import app.core.ConsentTexts;

import app.net.WebAppBridge;
import app.net.ApiClient;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mukesh.OtpView;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.favorites.ui.PrivacyPolicyDialog;
import app.favorites.ui.TermsDialog;
import app.favorites.ui.WhatsAppVerifyDialog;
import app.favorites.ui.AlertDialogBuilder;
import app.favorites.ui.MessageHelper;

import widgets.LoadingDialog;

/**
 * Uses session, context and webAppBridge without declaring them, so they come from
 * ActivityResultHost. Every login path funnels through the login button click, so validation and
 * the location checks run the same way whether the user, auto-login, the token broadcast or the
 * OTP sheet triggers it.
 */
public class LoginActivity extends ActivityResultHost {
    /**
     * Loading dialog for the credential login. loginWithCredentials creates it only once and
     * reuses it afterwards, while signInWithGoogle always replaces it with a new instance.
     */
    LoadingDialog progressDialog;
    // 1 while returning from the location settings, 2 while asking for the location permission
    int pendingPermissionAction;

    /**
     * The two layouts are looked up in onCreate as the grandparents of these inputs and carry the
     * validation errors.
     */
    private TextInputEditText usernameInput;
    private TextInputEditText passwordInput;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;
    /**
     * Set by showHelpDialog. The token receiver acts only while this dialog is showing.
     */
    WhatsAppVerifyDialog helpDialog;
    /**
     * Registered in onCreate. It is unregistered either after a successful credential login, which
     * then sets it to null, or in onDestroy if it is still set.
     */
    BroadcastReceiver tokenReceiver;
    /**
     * Serves two purposes: the Google sign-in intent and the location settings screen.
     * onSignInResult tells them apart by checking pendingPermissionAction.
     */
    ActivityResultLauncher<Intent> signInLauncher;
    ActivityResultLauncher<String[]> permissionLauncher;
    GoogleSignInClient googleSignInClient;
    /**
     * Read once in onCreate. Its policy flags (enabled, mandatory) and its disclosure and denied
     * messages drive every location dialog below.
     */
    ConsentTexts.LocationConsent loginPolicy;


    /**
     * These three fields describe an open OTP sheet. otpView and resendChip are non-null only
     * between showOtpSheet and closeOtpSheet, and loginWithCredentials uses otpView == null to
     * choose between opening a sheet and flagging a wrong code.
     */
    OtpView otpView;
    Chip resendChip;
    BottomSheetDialog otpSheet;
    /**
     * One-shot password that overrides the password field. The token receiver or the OTP
     * completion sets it, and submitLogin reads and clears it. While it is set, validateInputs
     * skips the password length check.
     */
    private String pendingPassword;

    /**
     * The values that pendingPermissionAction takes. Only settingsRequestCode is compared, in
     * onSignInResult.
     */
    final int settingsRequestCode = 1;
    final int permissionRequestCode = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // clearStaleSession runs before the layout is set. If it redirects to StartupActivity, it
        // finishes this activity, but the rest of onCreate still runs.
        super.onCreate(savedInstanceState);

        // Register back press callback
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        clearStaleSession();

        setContentView(R.layout.activity_login);

        loginPolicy = session.getConsentTexts().getLocationConsent();

        webAppBridge = new WebAppBridge(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Both launchers are registered here because the Activity Result API requires registration
        // before the activity reaches the started state.
        signInLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onSignInResult(result));

        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> onPermissionResult(result));



        // Receives the verification token that is broadcast while the WhatsApp dialog is open, and
        // turns it into an automatic login.
        tokenReceiver = new BroadcastReceiver() {
            private void clickLogin() {
                findViewById(R.id.button_login).performClick();
            }

            private void applyPassword(String token) {
                // The token arrives Base64 encoded. The decoded text is used as the password for
                // the next login click.
                pendingPassword = new String(Base64.decode(token.getBytes(), Base64.DEFAULT));
                // The 200 ms delay lets the dismissed dialog go away first. The click then runs
                // onLoginClick, where validation passes without a typed password because
                // pendingPassword is set, and submitLogin finally consumes the decoded value.
                new Handler().postDelayed(() -> clickLogin(), 200);
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                // The guard ignores broadcasts that carry no token or arrive when no help dialog
                // is showing, so a late broadcast does not start a login.
                String token = intent.getStringExtra("token");

                if (token != null && helpDialog != null && helpDialog.isShowing()) {
                    helpDialog.dismiss();
                    runOnUiThread(() -> applyPassword(token));
                }
            }
        };

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(context, tokenReceiver, new IntentFilter("com.w38s.TOKEN_RECEIVER"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Requesting the ID token with the web client id makes account.getIdToken return a token
        // the server can check. requestEmail makes getEmail non-null for the sign-with-google
        // call.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);

        ImageButton googleSignInButton = findViewById(R.id.button_google_sign_in);
        googleSignInButton.setOnClickListener(this::onGoogleSignInClick);
        googleSignInButton.setVisibility(View.VISIBLE);
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

        usernameInput = findViewById(R.id.username_input);
        // In the Material layout the edit text sits in a frame inside the TextInputLayout, so the
        // layout is two parents up.
        usernameLayout = (TextInputLayout) usernameInput.getParent().getParent();
        passwordInput = findViewById(R.id.password_input);
        passwordLayout = (TextInputLayout) passwordInput.getParent().getParent();

        if (!session.getSavedUsername().isEmpty()) {
            usernameInput.setText(session.getSavedUsername());
        }
        usernameInput.setOnFocusChangeListener(this::onUsernameFocusChange);
        passwordInput.setOnFocusChangeListener(this::onPasswordFocusChange);

        MaterialButton loginButton = findViewById(R.id.button_login);
        loginButton.setOnClickListener(this::onLoginClick);

        View helpButton = findViewById(R.id.text_help);
        helpButton.setOnClickListener(this::onHelpClick);

        View registerButton = findViewById(R.id.button_register);
        registerButton.setOnClickListener(this::onRegisterClick);

        // Auto-login runs only when both extras are present. The fields are filled, a
        // non-cancelable dialog shows for 2 seconds, and its dismissal clicks the login button, so
        // the supplied credentials still pass validation and the location checks.
        if (getIntent().getStringExtra("username") != null && getIntent().getStringExtra("password") != null) {
            String username = getIntent().getStringExtra("username");
            String password = getIntent().getStringExtra("password");

            usernameInput.setText(username);
            passwordInput.setText(password);

            final LoadingDialog progressDialog = new LoadingDialog.LoadingDialogBuilder(this)
                .setMessage(getString(R.string.text_auto_login))
                .setCancelable(false).build();

            progressDialog.setOnDismissListener(dialog -> clickButtonOnDismiss(loginButton, dialog));
            progressDialog.show();

            new Handler().postDelayed(progressDialog::dismiss, 2000);

        }

        // These dialogs open from the links in the bottom message. Declining either one leaves the
        // login screen. Accepting does nothing.
        final PrivacyPolicyDialog privacyPolicyDlg = new PrivacyPolicyDialog(this, true);
        privacyPolicyDlg.setListener(new PrivacyPolicyDialog.PolicyDialogListener() {
            @Override
            public void onAccept() {
            }

            @Override
            public void onDecline() {
                getOnBackPressedDispatcher().onBackPressed();
                finish();
            }
        });

        final TermsDialog termsDialog = new TermsDialog(this, true);
        termsDialog.setListener(new TermsDialog.TermsDialogListener() {
            @Override
            public void onAccept() {
            }

            @Override
            public void onDecline() {
                getOnBackPressedDispatcher().onBackPressed();
                finish();
            }
        });

        TextView bottomMessage = findViewById(R.id.text_bottom_message);
        // The config value is cast to String. An empty value hides the message view. Otherwise
        // {APP_NAME} is replaced with the app name and the text is parsed as HTML.
        String messageHTML = (String) session.getConfigValue("login_bottom_message", "");

        if (!messageHTML.isEmpty()) {
            messageHTML = messageHTML.replace("{APP_NAME}", getString(R.string.app_name));

            // API 24 and later need the flags overload of fromHtml, and older versions only have
            // the single-argument form.
            bottomMessage.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(messageHTML,
                    Html.FROM_HTML_MODE_LEGACY) :
                    Html.fromHtml(messageHTML));

            bottomMessage.setVisibility(View.VISIBLE);
            bottomMessage.setOnTouchListener((v, e) -> onLinkTouch(bottomMessage, termsDialog, privacyPolicyDlg, v, e));
        } else {
            bottomMessage.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeating the check on every resume catches a session that was established while this
        // screen was in the background.
        clearStaleSession();
    }

    @Override
    protected void onDestroy() {
        // The null check covers a successful login, which already unregistered the receiver and
        // cleared the field.
        if (tokenReceiver != null) {
            unregisterReceiver(tokenReceiver);
        }
        super.onDestroy();
    }

    /**
     * Converts the touch point to a character offset through the session helper and looks for a
     * URLSpan at that offset. The span URLs "tos" and "privacy-policy" open the shared dialogs,
     * and any other URL goes to session.openUrl. The method returns false when a link was hit and
     * true otherwise.
     */
    private boolean onLinkTouch(TextView bottomMessage, TermsDialog termsDialog, PrivacyPolicyDialog privacyPolicyDlg, View v, MotionEvent event) {
        CharSequence text = bottomMessage.getText();
        int offset = session.getOffsetForPosition(bottomMessage, event.getX(), event.getY());

        // The cast holds because the text was set from Html.fromHtml, which returns a Spanned.
        URLSpan[] spans = ((Spanned) text).getSpans(offset, offset, URLSpan.class);
        if (spans.length > 0) {
            if (spans[0].getURL().equals("tos")) {
                termsDialog.show();
            } else if (spans[0].getURL().equals("privacy-policy")) {
                privacyPolicyDlg.show();
            } else {
                session.openUrl(spans[0].getURL());
            }
            return false;
        }

        return true;
    }

    private void clearStaleSession() {
        final SharedPreferences pref = session.getPreferences();
        // A session counts as stale only when the saved username, the saved token and the
        // "web_last_reg" preference are all non-empty. If any one is empty, nothing happens.
        boolean hasStaleSession = !session.getSavedUsername().isEmpty()
                && !session.getSavedToken().isEmpty()
                && !pref.getString("web_last_reg", "").isEmpty();
        
        if(hasStaleSession) {
            // Drops the per-user preferences, including "web_last_reg", before handing over to
            // StartupActivity.
            pref.edit()
                .remove("pref_use_pin_app")
                .remove("pref_fingerprint")
                .remove("show_privacy_policy")
                .remove("web_last_reg")
                .remove("qrcode_url")
                .remove("balance_str")
                .remove("user_name")
                .remove("user_email")
                .remove("last_numbers")
                .apply();
            finish();
            startActivity(new Intent(context, StartupActivity.class));
        }
    }

    /**
     * Starts the chain validateInputs, then checkLocationPermission, then checkLocationEnabled,
     * which ends in submitLogin unless a dialog stops it or the app exits.
     */
    private void onLoginClick(View view) {
        if (!validateInputs()) {
            return;
        }

        checkLocationPermission();
    }

    /**
     * Finishing after starting the help or register screen means Back from there does not return
     * to this login screen.
     */
    private void onHelpClick(View view) {
        startActivity(session.getHelpIntent());
        finish();
    }

    private void onRegisterClick(View view) {
        startActivity(new Intent(context, RegisterActivity.class));
        finish();
    }

    private static void clickButtonOnDismiss(MaterialButton loginButton, DialogInterface dialog) {
        loginButton.performClick();
    }

    /**
     * Results from the location settings screen arrive here as well. When pendingPermissionAction
     * marks a settings visit, the marker is reset and the GPS check runs again instead of reading
     * a Google account. A non-OK Google result is ignored.
     */
    private void onSignInResult(ActivityResult result) {
        if (pendingPermissionAction == settingsRequestCode) {
            pendingPermissionAction = 0;
            checkLocationEnabled();
            return;
        }

        if (result.getResultCode() == RESULT_OK) {
            Task<GoogleSignInAccount> task = GoogleSignIn
                    .getSignedInAccountFromIntent(result.getData());
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);

                final String email = account.getEmail();
                final String token = account.getIdToken();

                // Signing out of the client before the server call clears the cached account for
                // the next sign-in intent. The server call then runs in the completion listener
                // whatever the sign-out outcome.
                googleSignInClient.signOut().addOnCompleteListener(this, (info) ->
                        onGoogleAccountResult(email, token, info));
            } catch (ApiException e) {
                // Sign in failed, update UI appropriately
                showError(getString(R.string.error_sign_in_failed));
            }
        }
    }

    /**
     * The sign-out task is not inspected. The email and ID token captured earlier go straight to
     * signInWithGoogle.
     */
    private void onGoogleAccountResult(String userEmail, String token, Task<Void> task) {
        signInWithGoogle(userEmail, token);
    }

    private void onGoogleSignInClick(View view) {
        signInLauncher.launch(googleSignInClient.getSignInIntent());
    }

    /**
     * Focusing either field clears its error, which validateInputs set earlier.
     */
    private void onUsernameFocusChange(View view, boolean hasFocus) {
        usernameLayout.setErrorEnabled(false);
    }

    private void onPasswordFocusChange(View view, boolean hasFocus) {
        passwordLayout.setErrorEnabled(false);
    }

    /**
     * Hides the keyboard, then checks both fields without stopping early, so both errors can show
     * at once. The username must have 4 to 16 characters: "abc" fails and "abcd" passes. The
     * password must have 5 to 32 characters unless pendingPassword is set.
     */
    private boolean validateInputs() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
        CharSequence username = usernameInput.getText();
        CharSequence password = passwordInput.getText();
        boolean failValidation = false;

        if (username == null || username.length() < 4 || username.length() > 16) {
            usernameLayout.setErrorEnabled(true);
            usernameLayout.setError(getString(R.string.error_username_required));
            failValidation = true;
        }

        if (pendingPassword == null && (password == null || password.length() < 5 || password.length() > 32)) {
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getString(R.string.error_password_required));
            failValidation = true;
        }

        return !failValidation;
    }

    /**
     * When the policy is disabled, the login is submitted with no location step. When fine
     * location is already granted, the flow moves to the GPS check. Otherwise a non-cancelable
     * disclosure dialog asks first: Authorize requests the permission, and Cancel exits the app
     * under a mandatory policy and otherwise just closes, without submitting.
     */
    private void checkLocationPermission() {
        if (!loginPolicy.getPolicy().isEnabled()) {
            submitLogin();
            return;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest
                .permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            checkLocationEnabled();
            return;
        }

        String messageHTML = loginPolicy.getDisclosureMessage();

        View messageView = View.inflate(context, R.layout.layout_permission_message, null);
        TextView messageText = messageView.findViewById(R.id.message_text);

        messageText.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(messageHTML,
            Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(messageHTML));

        // The listener opens fresh terms or privacy dialogs from links inside the disclosure text.
        messageText.setOnTouchListener(createLinkTouchListener(messageText));

        new AlertDialogBuilder(context)
                .setCancelable(false)
                .setTitle(R.string.title_warning)
                .setView(messageView)
                .setNegativeButton(R.string.action_cancel, this::onLocationPermissionExit)
                .setPositiveButton(R.string.action_authorize, this::onRequestLocationPermission)
                .show();
    }

    /**
     * Checks only the GPS provider. If GPS is on, a loading dialog that requests the location is
     * shown, and its dismissal submits the login. If GPS is off, a dialog offers the location
     * settings. Without a LocationManager the login is submitted directly.
     */
    private void checkLocationEnabled() {
        LocationManager locationManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null) {
            boolean isLocationEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (isLocationEnabled) {
                LoadingDialog progressDialog = new LoadingDialog.LoadingDialogBuilder(context)
                        .requestLocation(this, true)
                        .build();

                progressDialog.setOnDismissListener(dialog -> onLocationDialogDismiss(dialog));
                progressDialog.show();
            } else {
                String messageHTML = loginPolicy.getDisclosureMessage();

                View messageView = View.inflate(context, R.layout.layout_permission_message, null);
                TextView messageText = messageView.findViewById(R.id.message_text);

                messageText.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(messageHTML,
                        Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(messageHTML));

                messageText.setOnTouchListener(createLinkTouchListener(messageText));

                new AlertDialogBuilder(context)
                        .setCancelable(false)
                        .setTitle(R.string.title_not_activated)
                        .setView(messageView)
                        .setNegativeButton(R.string.action_cancel, this::onLocationDisabledCancel)
                        .setPositiveButton(R.string.action_settings, this::onOpenLocationSettings)
                        .show();
            }
        } else {
            submitLogin();
        }
    }

    /**
     * Submission waits for the location dialog to close, whether or not a fix was obtained.
     */
    private void onLocationDialogDismiss(DialogInterface dialog) {
        submitLogin();
    }

    /**
     * Works like onLinkTouch, but it builds a new terms or privacy dialog on each tap, and
     * declining either dialog exits the app when the location policy is mandatory. It returns
     * false on a link hit and true otherwise.
     */
    private View.OnTouchListener createLinkTouchListener(TextView messageText) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CharSequence text = messageText.getText();
                int offset = session.getOffsetForPosition(messageText, event.getX(), event.getY());

                URLSpan[] spans = ((Spanned) text).getSpans(offset, offset, URLSpan.class);
                if (spans.length > 0) {
                    Dialog popupDialog = null;

                    if (spans[0].getURL().equals("tos")) {
                        popupDialog = new TermsDialog(LoginActivity.this, true)
                                .setListener(new TermsDialog.TermsDialogListener() {
                                    @Override
                                    public void onAccept() {
                                    }

                                    @Override
                                    public void onDecline() {
                                        if (loginPolicy.getPolicy().isMandatory()) {
                                            ExitActivity.exitApp(context);
                                        }
                                    }
                                });
                    } else if (spans[0].getURL().equals("privacy-policy")) {
                        popupDialog = new PrivacyPolicyDialog(LoginActivity.this, true)
                            .setListener(new PrivacyPolicyDialog.PolicyDialogListener() {
                                @Override
                                public void onAccept() {
                                }

                                @Override
                                public void onDecline() {
                                    if (loginPolicy.getPolicy().isMandatory()) {
                                        ExitActivity.exitApp(context);
                                    }
                                }
                            });
                    } else {
                        session.openUrl(spans[0].getURL());
                    }

                    if (popupDialog != null) {
                        popupDialog.show();
                    }

                    return false;
                }

                return true;
            }
        };
    }

    /**
     * Only the ACCESS_FINE_LOCATION entry is acted on. If granted, the GPS check runs. If denied
     * and a denied message exists, a dialog offers the app settings. If denied with an empty
     * message, the app exits under a mandatory policy and otherwise logs in without location.
     */
    private void onPermissionResult(Map<String, Boolean> result) {
        String locationPermission = Manifest.permission.ACCESS_FINE_LOCATION;

        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            if (entry.getKey().equals(locationPermission)) {
                if (entry.getValue()) {
                    checkLocationEnabled();
                } else {
                    String messageHTML = loginPolicy.getDeniedMessage();

                    if(!messageHTML.isEmpty()) {
                        View messageView = View.inflate(context, R.layout.layout_permission_message, null);
                        TextView messageText = messageView.findViewById(R.id.message_text);

                        messageText.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(messageHTML,
                            Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(messageHTML));

                        messageText.setOnTouchListener(createLinkTouchListener(messageText));

                        new AlertDialogBuilder(context)
                                .setCancelable(false)
                                .setTitle(R.string.title_warning)
                                .setView(messageView)
                                .setNegativeButton(R.string.action_cancel, this::onLocationDialogCancel)
                                .setPositiveButton(R.string.action_app_settings, this::onOpenAppSettings)
                                .show();
                    } else {
                        if (loginPolicy.getPolicy().isMandatory()) {
                            ExitActivity.exitApp(context);
                        } else {
                            submitLogin();
                        }
                    }
                }
            }
        }
    }

    /**
     * The marker is set before launching so that onSignInResult treats the returning result as a
     * settings visit and runs checkLocationEnabled again.
     */
    private void onOpenLocationSettings(DialogInterface dialog, int which) {
        pendingPermissionAction = settingsRequestCode;
        signInLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Declining to enable GPS exits under a mandatory policy and otherwise submits the login
     * without location.
     */
    private void onLocationDisabledCancel(DialogInterface dialog, int which) {
        if (loginPolicy.getPolicy().isMandatory()) {
            ExitActivity.exitApp(context);
        } else {
            submitLogin();
        }
    }

    /**
     * The answer arrives in onPermissionResult through permissionLauncher.
     */
    private void onRequestLocationPermission(DialogInterface dialog, int which) {
        pendingPermissionAction = permissionRequestCode;
        permissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
    }

    /**
     * Under a non-mandatory policy, cancelling the disclosure only closes the dialog, and no login
     * is submitted.
     */
    private void onLocationPermissionExit(DialogInterface dialog, int which) {
        if (loginPolicy.getPolicy().isMandatory()) {
            ExitActivity.exitApp(context);
        }
    }

    /**
     * Opens this app's details page in the system settings as a new task kept out of history and
     * recents. Under a mandatory policy, the app then exits right after starting that page.
     */
    private void onOpenAppSettings(DialogInterface dialog, int which) {
        final Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        settingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(settingsIntent);

        if (loginPolicy.getPolicy().isMandatory()) {
            ExitActivity.exitApp(context);
        }
    }

    /**
     * Cancelling the denied-permission dialog behaves like declining GPS: exit if the policy is
     * mandatory, otherwise log in without location.
     */
    private void onLocationDialogCancel(DialogInterface dialog, int which) {
        if (loginPolicy.getPolicy().isMandatory()) {
            ExitActivity.exitApp(context);
        } else {
            submitLogin();
        }
    }

    /**
     * Clears any field errors, then takes pendingPassword once and resets it so the next click
     * reads the typed password again. The username always comes from the input field.
     */
    private void submitLogin() {
        usernameLayout.setErrorEnabled(false);
        passwordLayout.setErrorEnabled(false);

        String password;

        if(pendingPassword != null) {
            password = pendingPassword;
            pendingPassword = null;
        } else {
            password = Objects.requireNonNull(passwordInput.getText()).toString();
        }

        String username = Objects.requireNonNull(usernameInput.getText()).toString();
        loginWithCredentials(username, password);
    }

    /**
     * Runs 500 ms after showOtpError turned the boxes red. It empties them and restores the normal
     * color and background so the user can type the code again.
     */
    private void resetOtpField() {
        // The sheet may have been closed since the error was shown.
        if (otpView == null) return;
        otpView.setText("");  // Clear the OTP field
        otpView.requestFocus();  // Refocus on OTP input
        otpView.setTextColor(getResources().getColor(R.color.colorDarkText));
        otpView.setItemBackground(ContextCompat
                .getDrawable(context, R.drawable.bg_otp_item));
    }

    /**
     * Runs 1.5 s after the chip was shown. The null check covers a sheet that was closed in the
     * meantime.
     */
    private void hideResendChip() {
        if (resendChip == null) return;
        resendChip.clearAnimation();
        resendChip.setVisibility(View.GONE);
    }

    private void clickLoginButton() {
        findViewById(R.id.button_login).performClick();
    }

    private void submitOtpCode(String otpCode) {
        // The OTP is sent as the password on the next login attempt
        pendingPassword = otpCode;

        // The 200 ms delay lets the last digit settle before the click. Validation then passes
        // without a typed password, and submitLogin sends the code.
        new Handler().postDelayed(() -> clickLoginButton(), 200);
    }

    /**
     * The button label holds the current state. If it reads the "hide" text (compared
     * case-insensitively), the digits are masked with a dot and the label changes to "show".
     * Otherwise the masking is removed and the label changes back to "hide".
     */
    private void toggleOtpMask(MaterialButton action, View v) {
        if(action.getText().toString().equalsIgnoreCase(getString(R.string.action_hide))) {
            otpView.setMaskingChar("●");
            action.setText(R.string.action_show);
        } else {
            otpView.setMaskingChar(null);
            action.setText(R.string.action_hide);
        }
    }

    /**
     * Clearing the fields first means a later login response opens a new sheet instead of
     * reporting a wrong code, and pending reset or hide callbacks return early.
     */
    private void closeOtpSheet(View v) {
        otpView = null;
        resendChip = null;
        otpSheet.dismiss();
    }

    /**
     * Runs from the show listener, when the content view has been measured. Setting the peek
     * height to the content height shows the whole sheet without dragging it up.
     */
    private static void configureOtpSheet(View dialogView, DialogInterface sheet) {
        final BottomSheetDialog sheetDialog =
                (BottomSheetDialog) sheet;

        final FrameLayout bottomSheet =
                sheetDialog.findViewById(R.id.design_bottom_sheet);

        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> behavior =
                    BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(dialogView.getHeight());
        }

        // Remove the dim and keep the keyboard open
        if (sheetDialog.getWindow() != null) {
            sheetDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            sheetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Posts the username and password to the "login" endpoint, using the session's base parameters
     * with the auth fields removed. On success, a center_number opens WhatsApp verification, an
     * empty "otp" completes the login, and a non-empty "otp" opens or flags the OTP sheet. On
     * failure, a message containing "OTP" or an open sheet is handled in the sheet. Anything else,
     * including malformed JSON, is shown as a message.
     */
    private void loginWithCredentials(String username, String password) {
        if(progressDialog == null) {
            progressDialog = new LoadingDialog.LoadingDialogBuilder(context)
                    .setMessage(getString(R.string.text_progress_wait))
                    .setCancelable(false)
                    .build();
        }

        // Reusing the dialog and showing it only if it is hidden keeps repeated clicks from
        // stacking dialogs.
        if(!progressDialog.isShowing()) {
            progressDialog.show();
        }

        Map<String, String> postData = session.createParams();
        postData.remove("auth_username");
        postData.remove("auth_token");
        postData.put("username", username);
        postData.put("password", password);

        String url = session.getApiUrl("login");
        new ApiClient(this).post(url, postData, new ApiClient.ApiCallback() {
            @Override
            public void onError(String error) {
                progressDialog.dismiss();
                showError(error);
            }

            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        // The username is saved as soon as the server accepts the credentials,
                        // before any verification step is finished.
                        session.saveUsername(username);

                        if (json.has("center_number")) {
                            WhatsAppVerifyDialog.WhatsAppVerifyInfo info = new WhatsAppVerifyDialog.WhatsAppVerifyInfo();
                            info.index = 0;
                            info.centerNumber = json.getString("center_number");
                            // center_type defaults to "whatsapp". The message, help_messages, top,
                            // bottom and timeout keys are required, and a missing one lands in the
                            // JSONException branch and is shown as an error.
                            info.centerType = (json.has("center_type")) ? json.getString("center_type") :
                                    "whatsapp";
                            info.message = json.getString("message");
                            info.helpTop = json.getJSONObject("help_messages").getString("top");
                            info.helpBottom = json.getJSONObject("help_messages").getString("bottom");
                            info.timeout = json.getInt("timeout");

                            showHelpDialog(info);
                        } else {
                            JSONObject results = json.getJSONObject("results");
                            String otpSource = results.getString("otp");
                            String otpInfo = (results.has("otp_value")) ?
                                    results.getString("otp_value") : null;

                            // An empty "otp" value means no further verification is needed, so the
                            // returned token is stored and the session value is reset.
                            if (otpSource.isEmpty()) {
                                // Clear old settings from logged out user
                                SharedPreferences pref = session.getPreferences();
                                pref.edit()
                                        .remove("pref_use_pin_app")
                                        .remove("pref_fingerprint")
                                        .remove("show_privacy_policy")
                                        .remove("qrcode_url")
                                        .remove("balance_str")
                                        .remove("user_name")
                                        .remove("user_email")
                                        .remove("last_numbers")
                                        .apply();

                                session.saveToken(results.getString("token"));
                                session.saveSessionValue("");

                                // The sheet is closed if a submitted code was what completed the
                                // login.
                                if (otpSheet != null && otpSheet.isShowing()) {
                                    otpSheet.dismiss();
                                }

                                // The token receiver is set to null so that onDestroy does not
                                // unregister it twice.
                                if (tokenReceiver != null) {
                                    unregisterReceiver(tokenReceiver);
                                    tokenReceiver = null;
                                }

                                startActivity(new Intent(context, StartupActivity.class));
                                finish();

                                return;
                            }

                            // A non-empty "otp" value with a sheet already open means the
                            // submitted code was not accepted.
                            if (otpView == null) {
                                showOtpSheet(otpSource, otpInfo);
                            } else {
                                showOtpError(getString(R.string.error_invalid_otp));
                            }
                        }
                    } else {
                        String error = json.getString("message");
                        // The match is case-sensitive. With no sheet open, showOtpSheet(null,
                        // null) opens a sheet with the exceeded-resends message. Any other failure
                        // while a sheet is open is shown in the sheet instead of as a message.
                        if (error.contains("OTP")) {
                            if (otpView == null) {
                                showOtpSheet(null, null);
                            } else {
                                showOtpError(getString(R.string.error_invalid_otp));
                            }

                            return;
                        } else if (otpView != null) {
                            showOtpError(getString(R.string.error_invalid_otp));

                            return;
                        }


                        showError(error);
                    }
                } catch (JSONException e) {
                    showError(e.getMessage());
                }
            }
        });
    }

    /**
     * Does nothing unless a sheet is open. Otherwise the boxes turn red, resetOtpField clears them
     * after 500 ms, and the chip fades in with the message and hides after 1.5 s.
     */
    private void showOtpError(String errorMessage) {
        if (resendChip != null && otpView != null) {
            otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            otpView.setItemBackground(ContextCompat
                    .getDrawable(context, R.drawable.bg_otp_err_item));

            new Handler().postDelayed(() -> resetOtpField(), 500);

            resendChip.setText(errorMessage);
            resendChip.setVisibility(View.VISIBLE);

            Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
            resendChip.startAnimation(fadeIn);

            // Show the chip for 1.5 seconds before hiding it
            new Handler().postDelayed(() -> hideResendChip(), 1500);
        }
    }

    private void showError(String error) {
        MessageHelper.show(context, error, false);
    }

    /**
     * Picks the summary text. A null source gives the exceeded-resends message. With an otp_value,
     * the "value sent" text is used with {SOURCE} replaced by that value, unless the config "otp"
     * object has a template under the source key; that template's {EMAIL} and {PHONE_NUMBER} both
     * become the value. Without a value, the summary names the source.
     */
    private void showOtpSheet(String source, String value) {
        String message;
        if(source == null) {
            message = getString(R.string.error_exceeded_resends);
        } else if(value != null) {
            message = getString(R.string.text_otp_value_sent).replace("{SOURCE}", value);
            JSONObject otpInfo = (JSONObject) session.getConfigValue("otp", new JSONObject());
            if(otpInfo.has(source)) {
                try {
                    message = otpInfo.getString(source).replace("{EMAIL}", value)
                            .replace("{PHONE_NUMBER}", value);
                } catch (JSONException e) {
                    e.getStackTrace();
                }
            }
        } else {
            message = getString(R.string.text_otp_sheet_summary).replace("{SOURCE}", source);
        }

        // Each call builds a new sheet and rebinds otpView and resendChip to its views, which
        // marks the sheet as open for loginWithCredentials.
        otpSheet = new BottomSheetDialog(context);
        View view = View.inflate(context, R.layout.layout_security_otp, null);
        view.findViewById(R.id.view_otp).setVisibility(View.VISIBLE);
        view.findViewById(R.id.linear_pin_view1).setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.text_title)).setText(R.string.title_otp_required);
        TextView textSummary = view.findViewById(R.id.message_text);
        textSummary.setText(message);
        textSummary.setVisibility(View.VISIBLE);

        resendChip = view.findViewById(R.id.chip_resend_otp);
        otpView = view.findViewById(R.id.otp_view);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Autofill services may offer the received code.
            otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }

        // Five boxes, so the completion listener fires with a five-character code and
        // submitOtpCode starts the next login.
        otpView.setItemCount(5);
        otpView.requestFocus();
        otpView.setOtpCompletionListener(this::submitOtpCode);

        MaterialButton viewCodeButton = view.findViewById(R.id.button_toggle_view_otp);
        viewCodeButton.setOnClickListener(c -> toggleOtpMask(viewCodeButton, c));

        TextView closeButton = view.findViewById(R.id.text_close_button);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(this::closeOtpSheet);

        // Because the sheet cannot be cancelled, only the close button dismisses it, and that
        // button also clears the sheet fields.
        otpSheet.setCancelable(false);
        otpSheet.setContentView(view);
        otpSheet.setOnShowListener(d -> configureOtpSheet(view, d));
        otpSheet.show();

    }

    /**
     * Replacing helpDialog points the token receiver at the newest dialog.
     */
    private void showHelpDialog(WhatsAppVerifyDialog.WhatsAppVerifyInfo info) {
        helpDialog = new WhatsAppVerifyDialog(this, info);
        helpDialog.show();
    }

    /**
     * Always builds a new progress dialog in the shared field and posts the Google email and ID
     * token to "sign-with-google". An empty username in the results opens RegisterActivity with
     * the returned email and token and keeps this screen. Otherwise the login is stored like a
     * credential login and the app moves to StartupActivity.
     */
    public void signInWithGoogle(String email, String token) {
        progressDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.text_progress_wait))
                .setCancelable(false)
                .build();

        progressDialog.show();

        final Map<String, String> postParams = session.createParams();
        postParams.put("token", token);
        postParams.put("email", email);

        new ApiClient(this)
                .post(session.getApiUrl(
                                "sign-with-google"), postParams,
                        new ApiClient.ApiCallback() {
                            @Override
                            public void onError(String error) {
                                progressDialog.dismiss();
                                showError(error);
                            }

                            @Override
                            public void onSuccess(String response) {
                                progressDialog.dismiss();

                                try {
                                    JSONObject json = new JSONObject(response);
                                    if (json.getBoolean("success")) {
                                        JSONObject results = json.getJSONObject("results");
                                        if (results.getString("username").isEmpty()) {
                                            Intent intent = new Intent(LoginActivity.this,
                                                    RegisterActivity.class);
                                            intent.putExtra("email", results.getString("email"));
                                            intent.putExtra("token", results.getString("token"));
                                            startActivity(intent);
                                        } else {
                                            session.saveUsername(results.getString("username"));
                                            session.saveToken(results.getString("token"));
                                            session.saveSessionValue("");

                                            // Removes the same per-user preferences as the
                                            // credential login, so the next user starts without
                                            // the previous user's cached settings.
                                            session.getPreferences().edit()
                                                    .remove("qrcode_url")
                                                    .remove("pref_use_pin_app")
                                                    .remove("pref_fingerprint")
                                                    .remove("show_privacy_policy")
                                                    .remove("balance_str")
                                                    .remove("user_name")
                                                    .remove("user_email")
                                                    .remove("last_numbers")
                                                    .apply();

                                            finish();
                                            startActivity(new Intent(context, StartupActivity.class));
                                        }
                                    } else {
                                        showError(json.getString("message"));
                                    }
                                } catch (JSONException e) {
                                    showError(e.getMessage());
                                }
                            }
                        });
    }
}
