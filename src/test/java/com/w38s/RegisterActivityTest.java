/*
 * Exercises registration against the stub server. open() reaches the screen as a user does: it
 * starts the app, taps register on the login screen, and builds the next started intent.
 * verifyPhone() chains choosing the first option, typing the phone, ticking the terms, submitting
 * and entering the code, then waits until the phone field is disabled and the full form shows.
 * fillForm() then types the username, email and password. Later tests build on these steps to
 * check account creation, form errors, the terms dialogs and the location-consent policies.
 * enterCode() reads the code the server recorded for an address.
 */
package com.w38s;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.favorites.ui.PrivacyPolicyDialog;
import app.favorites.ui.TermsDialog;
import app.favorites.ui.WhatsAppVerifyDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Registration, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterActivityTest {
    @Rule
    public TestServer stub = new TestServer();

    private RegisterActivity reg;

    /** Registration as the login screen's register button opens it. */
    private void open() {
        // The login screen as start-up opens it; its register button starts registration.
        LoginActivity login = LoginActivityTest.open(TestServer.startApp());
        login.findViewById(R.id.button_register).performClick();
        open(TestServer.nextStarted(login));
    }

    private void open(Intent intent) {
        // Checks the target, so a wrong next screen fails before the build.
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        reg = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) reg.findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) reg.findViewById(id)).setText(value);
    }

    private void click(int id) {
        reg.findViewById(id).performClick();
    }

    private int visibility(int id) {
        return reg.findViewById(id).getVisibility();
    }

    private void assertBackToLogin() {
        Intent login = TestServer.nextStarted(reg);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The intent back to login asks for the "right" animation.
        assertEquals("right", login.getStringExtra("animation"));
        assertTrue(reg.isFinishing());
    }

    private TextInputLayout layoutOf(int id) {
        // Two levels up, because TextInputLayout holds its field inside an inner frame.
        return (TextInputLayout) reg.findViewById(id).getParent().getParent();
    }

    private void tickTerms() {
        ((CheckBox) reg.findViewById(R.id.register_agree_before)).setChecked(true);
    }

    /** Types the code the server sent to this address into the open code sheet. */
    private BottomSheetDialog enterCode(String address) {
        // Reads the code the server last issued for the address; typing it into the sheet submits
        // it without a button press.
        BottomSheetDialog sheet = TestServer.dialog(BottomSheetDialog.class);
        ((EditText) sheet.findViewById(R.id.otp_view)).setText(stub.server.lastCode(address));
        return sheet;
    }

    /** The phone verified by code, the full form shown: a step of other tests. */
    private void verifyPhone(String phone) {
        click(R.id.register_option1);
        type(R.id.register_phone, phone);
        tickTerms();
        click(R.id.register_submit);
        enterCode(phone);
        // A disabled phone field marks the number as verified, with the rest of the form shown.
        TestServer.await(() -> !reg.findViewById(R.id.register_phone).isEnabled());
    }

    private void fillForm(String username) {
        type(R.id.register_username, username);
        type(R.id.register_email, username + "@example.com");
        type(R.id.register_password, "rahasia99");
    }

    @Test
    public void verificationOptionsComeFromTheConfig() {
        open();
        // The section title, message and option texts come from the server's config.
        assertEquals("Verifikasi Akun", text(R.id.layout_section_title));
        assertEquals("Pilih cara memverifikasi akun baru Anda.", text(R.id.scroller_txt));
        assertEquals("Nomor WhatsApp", text(R.id.register_verify_title_1));
        assertEquals("Kode dikirim ke email Anda", text(R.id.register_verify_summary_2));
        // The form fields stay hidden until a verification option is chosen.
        assertEquals(View.GONE, visibility(R.id.register_fields));
        // Choosing email shows the fields, hides the option list and the phone field, and changes
        // the message.
        click(R.id.register_option2);
        assertEquals(View.VISIBLE, visibility(R.id.register_fields));
        assertEquals(View.GONE, visibility(R.id.verify_container));
        assertEquals("Masukkan alamat email aktif", text(R.id.scroller_txt));
        assertEquals(View.GONE, layoutOf(R.id.register_phone).getVisibility());
    }

    @Test // branch: built-in texts where the config lacks them, a missing channel hidden
    public void builtInTextsStandInForMissingConfig() throws Exception {
        // The config holds only a WhatsApp title, so the missing title, message and summary fall
        // back to built-in strings, and the email option is hidden.
        stub.server.setConfig("reg_step_wa_email", new JSONObject().put("data",
                new JSONObject().put("whatsapp", new JSONObject().put("title", "WhatsApp"))));
        open();
        assertEquals(reg.getString(R.string.register_verify_title), text(R.id.layout_section_title));
        assertEquals(reg.getString(R.string.register_verify_msg), text(R.id.scroller_txt));
        assertEquals(View.GONE, visibility(R.id.register_verify_summary_1));
        assertEquals(View.GONE, visibility(R.id.register_option2));
        click(R.id.register_option1);
        assertEquals(reg.getString(R.string.register_verify_msg_whatsapp), text(R.id.scroller_txt));
    }

    @Test // with its rules: 9+ characters, terms ticked
    public void phoneIsVerifiedByCode() {
        open();
        click(R.id.register_option1);
        // Eight characters are below the nine-character minimum, so a toast appears and no code is
        // sent.
        type(R.id.register_phone, "08129999");
        click(R.id.register_submit);
        assertEquals(reg.getString(R.string.exceeded_default_phone), ShadowToast.getTextOfLatestToast());
        type(R.id.register_phone, "+62 812-9999-8888");
        click(R.id.register_submit);
        assertNotNull(reg.findViewById(R.id.akunx_messsage_container).getAnimation());
        assertNull(stub.server.lastCode("081299998888"));
        tickTerms();
        click(R.id.register_submit);
        // With the terms ticked, the code is sent to the normalised number "081299998888" and
        // entering it closes the sheet.
        BottomSheetDialog sheet = enterCode("081299998888");
        TestServer.await(() -> !sheet.isShowing());
        assertEquals("081299998888", text(R.id.register_phone));
        assertFalse(reg.findViewById(R.id.register_phone).isEnabled());
        assertEquals(View.VISIBLE, layoutOf(R.id.register_username).getVisibility());
        // After verification the submit button changes to the register label.
        assertEquals(reg.getString(R.string.register_button), text(R.id.register_submit));
    }

    @Test // branch: the WhatsApp centre and its CODE:TOKEN broadcast
    public void phoneIsVerifiedByWhatsAppCentre() {
        // whatsapp_center replaces the code sheet with a WhatsAppVerifyDialog that waits for a
        // broadcast.
        stub.server.setOption("phone_verification", "whatsapp_center");
        open();
        click(R.id.register_option1);
        type(R.id.register_phone, "081299998888");
        tickTerms();
        click(R.id.register_submit);
        WhatsAppVerifyDialog dialog = TestServer.dialog(WhatsAppVerifyDialog.class);
        // Delivers the token the server pushed for this number as the broadcast the screen listens
        // for, limited to the app's package.
        reg.sendBroadcast(new Intent("com.w38s.TOKEN_RECEIVER").setPackage(reg.getPackageName())
                .putExtra("token", stub.server.lastPushToken("081299998888")));
        TestServer.await(() -> !reg.findViewById(R.id.register_phone).isEnabled());
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, layoutOf(R.id.register_username).getVisibility());
    }

    @Test // prefilled from Google; with a wrong code first
    public void emailFromGoogleIsVerifiedByCode() {
        LoginActivity login = LoginActivityTest.open(TestServer.startApp());
        // A Google sign-in for an address with no account opens registration with the email
        // prefilled.
        login.signInWithGoogle("baru@example.com", "google-id-token");
        open(TestServer.nextStarted(login));
        click(R.id.register_option2);
        assertEquals("baru@example.com", text(R.id.register_email));
        tickTerms();
        click(R.id.register_submit);
        BottomSheetDialog sheet = TestServer.dialog(BottomSheetDialog.class);
        EditText otp = sheet.findViewById(R.id.otp_view);
        // Picks a code sure to differ from the issued one: "00000", or "11111" if "00000" was
        // issued.
        otp.setText("00000".equals(stub.server.lastCode("baru@example.com")) ? "11111" : "00000");
        Chip chip = sheet.findViewById(R.id.otp_error_chip);
        TestServer.await(() -> chip.getVisibility() == View.VISIBLE);
        assertEquals(reg.getString(R.string.error_otp_invalid), chip.getText().toString());
        // Closed at once: the field's reset and the chip's hiding come after; a new code is asked.
        sheet.findViewById(R.id.otp_close).performClick();
        // Lets the closing and the delayed resets run.
        TestServer.pass(1500);
        assertFalse(sheet.isShowing());
        // Submitting again requests a new code; once entered, it disables the email field and
        // shows the password field.
        click(R.id.register_submit);
        sheet = TestServer.dialog(BottomSheetDialog.class);
        otp = sheet.findViewById(R.id.otp_view);
        otp.setText(stub.server.lastCode("baru@example.com"));
        TestServer.await(() -> !reg.findViewById(R.id.register_email).isEnabled());
        assertFalse(sheet.isShowing());
        assertEquals(View.VISIBLE, layoutOf(R.id.register_password).getVisibility());
    }

    @Test // then the new account logs in
    public void createsTheAccountThatThenLogsIn() {
        open();
        verifyPhone("081299998888");
        fillForm("pengguna_baru");
        click(R.id.register_submit);
        // On success the next intent carries the new username and password to the login screen.
        Intent next = TestServer.nextStarted(reg);
        assertEquals(reg.getString(R.string.register_verify_verificated), ShadowToast.getTextOfLatestToast());
        assertEquals("pengguna_baru", next.getStringExtra("username"));
        assertEquals("rahasia99", next.getStringExtra("password"));
        assertTrue(reg.isFinishing());
        LoginActivity login = LoginActivityTest.open(next);
        // Lets login sign in with those values and go on to start-up, storing the server's token
        // for the new account.
        TestServer.pass(2000);
        assertEquals(StartupActivity.class.getName(), LoginActivityTest.next(login));
        assertEquals(stub.server.tokenFor("pengguna_baru"), LoginActivityTest.prefs().getString("auth_token", ""));
    }

    @Test // branches: every form error at once; a taken username shows the server's message
    public void formErrorsShowAtOnceAndRefusalsReEnableTheButton() {
        open();
        verifyPhone("081299998888");
        // Three invalid values each get their own layout error in one submit, while the verified
        // phone gets none.
        type(R.id.register_username, "abc");
        type(R.id.register_email, "a@b");
        type(R.id.register_password, "12345");
        click(R.id.register_submit);
        assertEquals(reg.getString(R.string.form_register_username_error), layoutOf(R.id.register_username).getError());
        assertEquals(reg.getString(R.string.label_invalid_email), layoutOf(R.id.register_email).getError());
        assertEquals(reg.getString(R.string.form_login_password_error), layoutOf(R.id.register_password).getError());
        assertNull(layoutOf(R.id.register_phone).getError());
        fillForm("demo");
        click(R.id.register_submit);
        // The button is disabled while the request runs and enabled again after the server refuses
        // the taken username.
        assertFalse(reg.findViewById(R.id.register_submit).isEnabled());
        TestServer.await(() -> TestServer.dialogText().contains("Username sudah digunakan."));
        assertTrue(reg.findViewById(R.id.register_submit).isEnabled());
        assertFalse(reg.isFinishing());
    }

    @Test // the phone rule the registration rests on
    public void normalizesPhoneNumbers() {
        // Built directly, without a lifecycle, since only the conversion is called.
        RegisterActivity activity = new RegisterActivity();
        // A leading +62 or 62 becomes 0 and spaces and dashes are dropped, while a dot stays; ""
        // stays "".
        assertEquals("081234567890", activity.normalizePhoneNumber("+62 812-3456-7890"));
        assertEquals("0812.345", activity.normalizePhoneNumber("62812.345"));
        assertEquals("", activity.normalizePhoneNumber(""));
    }

    @Test
    public void termsLinksOpenTheDialogsAndDecliningGoesBackToLogin() {
        open();
        click(R.id.register_option1);
        // Lets the terms label settle before its links are tapped.
        TestServer.pass(100);
        TextView label = reg.findViewById(R.id.register_terms_ck);
        TestServer.tapLink(label, "privacy-policy");
        PrivacyPolicyDialog privacy = TestServer.dialog(PrivacyPolicyDialog.class);
        // Waits for the dialog's policy text, which arrives after the dialog opens.
        TestServer.await(() -> TestServer.dialogText().contains("hanya dipakai untuk keamanan akun"));
        // Accepting the privacy policy keeps registration open.
        privacy.findViewById(R.id.terms_accept_button).performClick();
        assertFalse(reg.isFinishing());
        TestServer.tapLink(label, "tos");
        TermsDialog terms = TestServer.dialog(TermsDialog.class);
        TestServer.await(() -> TestServer.dialogText().contains("Transaksi yang sudah sukses tidak dapat dibatalkan"));
        // Once the terms text has loaded, its loading container is hidden.
        assertEquals(View.GONE, terms.findViewById(R.id.tos_loading_container).getVisibility());
        // Declining the terms goes back to login.
        terms.findViewById(R.id.terms_decline_button).performClick();
        assertBackToLogin();
    }

    @Test
    public void loginLinkGoesBackToLogin() {
        open();
        click(R.id.buttonLogin);
        assertBackToLogin();
    }

    @Test
    public void locationConsentComesBeforeTheAccountIsCreated() throws Exception {
        // true makes the location policy mandatory.
        stub.server.setConfig("location_consent", LoginActivityTest.locationPolicy(true));
        LoginActivityTest.setGps(true);
        open();
        verifyPhone("081299998888");
        fillForm("pengguna_baru");
        click(R.id.register_submit);
        // A disclosure dialog comes first; accepting it leads to the permission request and then
        // the location fix.
        AlertDialog disclosure = TestServer.dialog(AlertDialog.class);
        assertTrue(TestServer.dialogText().contains("Lokasi dipakai untuk keamanan akun."));
        disclosure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginActivityTest.answerLocationPermission(reg, true);
        LoginActivityTest.deliverLocation();
        assertEquals(LoginActivity.class.getName(), TestServer.nextStarted(reg).getComponent().getClassName());
        // The delivered location is stored, and then login is started.
        assertEquals("-6.2", LoginActivityTest.prefs().getString("latitude", ""));
    }

    @Test // branches: GPS left off leaves the screen under a mandatory policy, else goes on
    public void gpsLeftOffLeavesOrGoesOnAsThePolicySays() throws Exception {
        // The permission is granted in advance, so only GPS being off decides the outcome.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LoginActivityTest.setGps(false);
        stub.server.setConfig("location_consent", LoginActivityTest.locationPolicy(true));
        open();
        verifyPhone("081299998888");
        fillForm("pengguna_baru");
        click(R.id.register_submit);
        // With GPS off, the screen asks for location.
        assertTrue(TestServer.dialogText().contains(reg.getString(R.string.important_location)));
        TestServer.dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestServer.pass(0);
        // Declining under the mandatory policy closes the screen and creates no account.
        assertTrue(reg.isFinishing());
        assertNull(stub.server.tokenFor("pengguna_baru"));

        // Under a policy that does not require location, declining still creates the account and
        // goes to login.
        stub.server.setConfig("location_consent", LoginActivityTest.locationPolicy(false));
        open();
        verifyPhone("081299998888");
        fillForm("pengguna_baru");
        click(R.id.register_submit);
        TestServer.dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestServer.pass(0);
        assertEquals(LoginActivity.class.getName(), TestServer.nextStarted(reg).getComponent().getClassName());
        assertNotNull(stub.server.tokenFor("pengguna_baru"));
    }
}
