/*
 * Drives LoginActivity under Robolectric with native graphics against the TestServer rule, whose
 * server hands back issued tokens, OTP codes and push tokens and takes config before the screen
 * opens. Each test opens the screen with open(), types or taps through its views, then checks
 * three things: the next started activity (via next()), whether the screen is finishing, and what
 * landed in the default shared preferences. The location tests need a fixed order. The policy is
 * set before opening, the disclosure is answered, then answerLocationPermission runs, and only
 * then deliverLocation, which waits for the location dialog before sending a fix.
 */
package com.w38s;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.favorites.ui.PrivacyPolicyDialog;
import app.favorites.ui.TermsDialog;
import app.favorites.ui.WhatsAppVerifyDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen's jobs against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginActivityTest {
    /**
     * A fresh stub per test; its server field supplies tokenFor, lastCode, lastPushToken,
     * setConfig and baseUrl, which the asserts compare against.
     */
    @Rule
    public TestServer stub = new TestServer();

    /**
     * Assigned by each test from open(); signInWith and layoutOf read it, so they only work after
     * that assignment.
     */
    private LoginActivity login;

    /** The login screen as the app opens it when no account is signed in. */
    static LoginActivity open(Intent intent) {
        // Fails early when the intent the app start produced points anywhere but the login screen,
        // since the build below would otherwise create LoginActivity regardless.
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before any test touches them.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Reduces the next started intent to its class name, which the tests compare with
     * StartupActivity, RegisterActivity or ExitActivity.
     */
    static String next(Activity activity) {
        return TestServer.nextStarted(activity).getComponent().getClassName();
    }

    /**
     * The application's default preferences, where the login leaves auth_username, auth_token and
     * latitude and where session keys are seeded.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The raw strings go in unchanged, so the length checks see exactly what a test passes,
     * including too-short and too-long values.
     */
    private void signInWith(String username, String password) {
        ((EditText) login.findViewById(R.id.username_input)).setText(username);
        ((EditText) login.findViewById(R.id.password_input)).setText(password);
        login.findViewById(R.id.button_login).performClick();
    }

    /**
     * The EditText's grandparent is taken as its TextInputLayout, because Material nests the field
     * in an inner frame; errors are set and read there.
     */
    private TextInputLayout layoutOf(int id) {
        return (TextInputLayout) login.findViewById(id).getParent().getParent();
    }

    /** Answers the permission request the screen made last. */
    static void answerLocationPermission(Activity activity, boolean grant) {
        TestServer.pass(0);
        // Granting also marks the permission as held for the application, so later permission
        // checks pass; a denial leaves it unset and only the result array says so.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Consumes the permission screen's start so that a later next(activity) returns the screen
        // the login opens afterwards.
        shadowOf(activity).getNextStartedActivity(); // the system's permission screen
        // Replays the recorded request code and permissions with a single result entry, which fits
        // the one location permission the screen asks for.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** Turns GPS on and hands the location dialog a fix. */
    static void deliverLocation() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The latitude -6.2 set here is what locationConsentComesBeforeTheLogin later expects to
        // find stored as the string "-6.2".
        fix.setLatitude(-6.2);
        fix.setLongitude(106.8);
        fix.setTime(System.currentTimeMillis());
        // The fix is only simulated once the dialog shows the getting_location_core text, so the
        // screen is already listening; a fix sent earlier could reach no listener.
        TestServer.await(() -> TestServer.dialogText().contains(RuntimeEnvironment.getApplication().getString(R.string.getting_location_core)));
        shadowOf(manager).simulateLocation(fix);
    }

    /**
     * Sets whether the GPS provider counts as enabled; only the accepted-consent test turns it on
     * before opening.
     */
    static void setGps(boolean on) {
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /**
     * Built for the "location_consent" config. disclosure_message is the text the disclosure
     * dialog must show, and mandatory decides whether refusing leads to ExitActivity (true) or
     * lets the login go on (false).
     */
    static JSONObject locationPolicy(boolean mandatory) throws Exception {
        return new JSONObject().put("enabled", true).put("mandatory", mandatory)
                .put("disclosure_message", "Lokasi dipakai untuk keamanan akun.").put("denied_message", "");
    }

    @Test
    public void logsInWithUsernameAndPassword() {
        login = open(TestServer.startApp());
        signInWith("demo", "rahasia123");
        assertEquals(StartupActivity.class.getName(), next(login));
        // A successful login finishes the login screen and stores both the username and the exact
        // token the server issued for "demo".
        assertTrue(login.isFinishing());
        assertEquals("demo", prefs().getString("auth_username", ""));
        assertEquals(stub.server.tokenFor("demo"), prefs().getString("auth_token", ""));
    }

    @Test // branches: the length limits, both errors at once, then the server's refusal
    public void checksLengthLimitsAndShowsTheServersRefusal() {
        login = open(TestServer.startApp());
        // Two bad pairs: a 3-character username with a 4-character password, and a 17-character
        // username with a 33-character password. Each must raise both field errors, probing both
        // ends of the limits.
        for (String[] wrong : new String[][]{{"abc", "1234"}, {"abcdefghijklmnopq", "123456789012345678901234567890123"}}) {
            // Errors are cleared on each pass, so the second row cannot pass on errors left over
            // from the first.
            layoutOf(R.id.username_input).setError(null);
            layoutOf(R.id.password_input).setError(null);
            signInWith(wrong[0], wrong[1]);
            assertEquals(login.getString(R.string.error_username_required), layoutOf(R.id.username_input).getError());
            assertEquals(login.getString(R.string.error_password_required), layoutOf(R.id.password_input).getError());
        }
        // "demo" and the 5-character "salah" clear the local checks and reach the server. Its
        // refusal appears in a dialog, and no field error is enabled.
        signInWith("demo", "salah");
        TestServer.await(() -> TestServer.dialogText().contains("Username atau password salah."));
        assertFalse(layoutOf(R.id.username_input).isErrorEnabled());
    }

    @Test
    public void autoLogsInWithTheExtrasOfRegistration() {
        login = open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("username", "demo").putExtra("password", "rahasia123"));
        // No button is tapped. The username and password extras, as registration passes them,
        // trigger the login, and 2000 ms are allowed for it to finish.
        TestServer.pass(2000);
        assertEquals(StartupActivity.class.getName(), next(login));
        assertEquals(stub.server.tokenFor("demo"), prefs().getString("auth_token", ""));
    }

    @Test
    public void otpCodeCompletesTheLogin() {
        login = open(TestServer.startApp());
        // This account answers with an OTP bottom sheet whose message shows the masked email
        // address.
        signInWith("siti", "siti12345");
        BottomSheetDialog sheet = TestServer.dialog(BottomSheetDialog.class);
        assertTrue(TestServer.texts(sheet.getWindow().getDecorView()).contains("Kode OTP telah dikirim ke email s***i@example.com."));
        EditText otp = sheet.findViewById(R.id.otp_view);
        TextView toggle = sheet.findViewById(R.id.button_toggle_view_otp);
        // The code starts masked behind a transformation method. The toggle clears it and switches
        // its label from show to hide.
        assertTrue(otp.getTransformationMethod() != null);
        assertEquals(login.getString(R.string.action_show), toggle.getText().toString());
        toggle.performClick();
        assertEquals(null, otp.getTransformationMethod());
        assertEquals(login.getString(R.string.action_hide), toggle.getText().toString());
        // Typing the server's latest code for "siti" is enough, with no submit tap; 250 ms later
        // the login has moved on to StartupActivity.
        otp.setText(stub.server.lastCode("siti"));
        TestServer.pass(250);
        assertEquals(StartupActivity.class.getName(), next(login));
        assertEquals("siti", prefs().getString("auth_username", ""));
    }

    @Test // branch: a wrong code
    public void wrongOtpCodeShowsTheInlineError() {
        login = open(TestServer.startApp());
        signInWith("siti", "siti12345");
        BottomSheetDialog sheet = TestServer.dialog(BottomSheetDialog.class);
        EditText otp = sheet.findViewById(R.id.otp_view);
        // Picks a code guaranteed to differ from the issued one: "11111" if the server happened to
        // send "00000", otherwise "00000".
        String wrong = "00000".equals(stub.server.lastCode("siti")) ? "11111" : "00000";
        otp.setText(wrong);
        TestServer.pass(250);
        Chip chip = sheet.findViewById(R.id.chip_resend_otp);
        // The resend chip doubles as the error display, becoming visible with the
        // error_invalid_otp text.
        TestServer.await(() -> chip.getVisibility() == android.view.View.VISIBLE);
        assertEquals(login.getString(R.string.error_invalid_otp), chip.getText().toString());
        TestServer.pass(500);
        // After a further 500 ms the field is emptied for another try while the sheet stays open.
        assertEquals("", otp.getText().toString());
        assertTrue(sheet.isShowing());
        // Closed right after a wrong code: the field's reset and the chip's hiding come after.
        TestServer.pass(1000);
        otp.setText(wrong);
        TestServer.pass(250);
        TestServer.await(() -> chip.getVisibility() == android.view.View.VISIBLE);
        sheet.findViewById(R.id.text_close_button).performClick();
        TestServer.pass(1500);
        assertFalse(sheet.isShowing());
    }

    @Test
    public void whatsAppTokenCompletesTheLogin() {
        login = open(TestServer.startApp());
        signInWith("wawan", "wawan12345");
        // This account gets the WhatsApp verification dialog instead of an OTP sheet, and the
        // dialog shows its phone number.
        WhatsAppVerifyDialog dialog = TestServer.dialog(WhatsAppVerifyDialog.class);
        assertTrue(TestServer.dialogText().contains("6281100001111"));
        // Stands in for the push message. A package-limited broadcast with action
        // com.w38s.TOKEN_RECEIVER carries the token the server pushed for "wawan", and the screen
        // uses it to finish the login.
        login.sendBroadcast(new Intent("com.w38s.TOKEN_RECEIVER").setPackage(login.getPackageName())
                .putExtra("token", stub.server.lastPushToken("wawan")));
        TestServer.pass(250);
        assertFalse(dialog.isShowing());
        assertEquals(StartupActivity.class.getName(), next(login));
        assertEquals(stub.server.tokenFor("wawan"), prefs().getString("auth_token", ""));
    }

    /** Taps the Google button and hands back the sign-in screen's result: this account (its stored JSON form). */
    private void googleSignIn(String email) throws Exception {
        login.findViewById(R.id.button_google_sign_in).performClick();
        // The Google button starts SignInHubActivity; its intent is captured so a result can be
        // returned to it.
        Intent signIn = shadowOf(login).getNextStartedActivity();
        assertEquals(SignInHubActivity.class.getName(), signIn.getComponent().getClassName());
        // With email null, org.json's put removes the key, so the account has no email.
        // Long.MAX_VALUE is the expiration time.
        JSONObject account = new JSONObject().put("id", "1").put("tokenId", "google-id-token").put("email", email)
                .put("expirationTime", Long.MAX_VALUE).put("obfuscatedIdentifier", "1").put("grantedScopes", new JSONArray());
        // GoogleSignInAccount.zab builds the account from that JSON; it is returned under the
        // "googleSignInAccount" extra as an OK result.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zab(account.toString())));
        TestServer.pass(250);
    }

    @Test
    public void googleSignInSignsKnownEmailsInAndSendsNewOnesToRegister() throws Exception {
        login = open(TestServer.startApp());
        // Three outcomes in turn. A missing email shows the incomplete-data error. An unknown
        // email opens RegisterActivity with the email and a non-empty token, leaving the login
        // screen open. A known email signs in as "demo".
        googleSignIn(null);
        TestServer.await(() -> TestServer.dialogText().contains("Login Google gagal: data akun tidak lengkap."));
        googleSignIn("baru@example.com");
        Intent register = TestServer.nextStarted(login);
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("baru@example.com", register.getStringExtra("email"));
        assertFalse(register.getStringExtra("token").isEmpty());
        assertFalse(login.isFinishing());
        googleSignIn("demo@example.com");
        assertEquals(StartupActivity.class.getName(), next(login));
        assertEquals("demo", prefs().getString("auth_username", ""));
    }

    @Test
    public void locationConsentComesBeforeTheLogin() throws Exception {
        // The policy and GPS are set before opening, so the disclosure comes up after the login
        // tap and before the login finishes.
        stub.server.setConfig("location_consent", locationPolicy(true));
        setGps(true);
        login = open(TestServer.startApp());
        signInWith("demo", "rahasia123");
        AlertDialog disclosure = TestServer.dialog(AlertDialog.class);
        assertTrue(TestServer.dialogText().contains("Lokasi dipakai untuk keamanan akun."));
        disclosure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answerLocationPermission(login, true);
        // Only after permission and a fix does the login reach StartupActivity, with the latitude
        // saved.
        deliverLocation();
        assertEquals(StartupActivity.class.getName(), next(login));
        assertEquals("-6.2", prefs().getString("latitude", ""));
    }

    @Test // branches: refusing ends the app under a mandatory policy, else the login goes on
    public void refusingLocationExitsOrGoesOnAsThePolicySays() throws Exception {
        // First half: under a mandatory policy, declining the disclosure opens ExitActivity.
        stub.server.setConfig("location_consent", locationPolicy(true));
        login = open(TestServer.startApp());
        signInWith("demo", "rahasia123");
        TestServer.dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(ExitActivity.class.getName(), next(login));

        // Second half: on a fresh screen with a non-mandatory policy, accepting the disclosure and
        // then denying the permission still reaches StartupActivity.
        stub.server.setConfig("location_consent", locationPolicy(false));
        login = open(TestServer.startApp());
        signInWith("demo", "rahasia123");
        TestServer.dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answerLocationPermission(login, false);
        assertEquals(StartupActivity.class.getName(), next(login));
    }

    @Test
    public void bottomMessageLinksOpenTermsAndPrivacy() {
        login = open(TestServer.startApp());
        TextView message = login.findViewById(R.id.text_bottom_message);
        // The bottom message starts with "Dengan masuk ke " plus app_name; its links are found by
        // the "privacy-policy" and "tos" fragments.
        assertTrue(message.getText().toString().startsWith("Dengan masuk ke " + login.getString(R.string.app_name)));
        TestServer.tapLink(message, "privacy-policy");
        Dialog privacy = TestServer.dialog(PrivacyPolicyDialog.class);
        TestServer.await(() -> TestServer.dialogText().contains("hanya dipakai untuk keamanan akun"));
        // Accepting the privacy policy keeps the login screen, while declining the terms finishes
        // it.
        privacy.findViewById(R.id.terms_accept_button).performClick();
        assertFalse(login.isFinishing());
        TestServer.tapLink(message, "tos");
        Dialog terms = TestServer.dialog(TermsDialog.class);
        TestServer.await(() -> TestServer.dialogText().contains("Transaksi yang sudah sukses tidak dapat dibatalkan"));
        terms.findViewById(R.id.terms_decline_button).performClick();
        assertTrue(login.isFinishing());
    }

    @Test
    public void helpOpensTheHelpContact() {
        login = open(TestServer.startApp());
        login.findViewById(R.id.text_help).performClick();
        Intent help = TestServer.nextStarted(login);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Help opens ACTION_VIEW on the server's base URL plus "contact" and finishes the login
        // screen.
        assertEquals(stub.server.baseUrl() + "contact", help.getDataString());
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerOpensRegistration() {
        login = open(TestServer.startApp());
        login.findViewById(R.id.button_register).performClick();
        assertEquals(RegisterActivity.class.getName(), next(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void anExistingSessionGoesBackToStartup() {
        // With a session already present, opening the login sends the user back to StartupActivity
        // and removes web_last_reg and pref_use_pin_app, both seeded here.
        stub.signIn("demo");
        prefs().edit().putString("web_last_reg", "1").putBoolean("pref_use_pin_app", true).commit();
        login = open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        assertEquals(StartupActivity.class.getName(), next(login));
        assertTrue(login.isFinishing());
        assertFalse(prefs().contains("web_last_reg") || prefs().contains("pref_use_pin_app"));
    }
}
