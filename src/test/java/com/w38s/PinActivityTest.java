/*
 * Exercises the app PIN lock as start-up opens it for a signed-in account. openLock() signs in,
 * stores the PIN settings in preferences, starts the app and checks that start-up targets
 * PinActivity with the stored PIN as its "pin" extra. It then builds the lock from that intent.
 * Each test then types into the PIN field or presses a button, and checks whether the lock
 * finishes, the error row shows and hides, the mask toggles, or which screen starts next.
 */
package com.w38s;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app PIN lock as start-up opens it for a signed-in account. */
@RunWith(RobolectricTestRunner.class)
public class PinActivityTest {
    @Rule
    public TestServer stub = new TestServer();

    private PinActivity pin;
    private EditText field;

    /** Start-up with the app PIN on (as PinAppActivity stores it) opens the lock with that PIN. */
    private void openLock() {
        stub.signIn("demo");
        // commit() writes the settings before startApp() reads them; without "pref_use_pin_app"
        // set to true, start-up would not route to the lock.
        LoginActivityTest.prefs().edit().putBoolean("pref_use_pin_app", true).putString("pin_app", "2468").commit();
        Intent intent = TestServer.startApp();
        assertEquals(PinActivity.class.getName(), intent.getComponent().getClassName());
        // The lock gets the PIN to compare against from this extra.
        assertEquals("2468", intent.getStringExtra("pin"));
        pin = Robolectric.buildActivity(PinActivity.class, intent).setup().get();
        field = pin.findViewById(R.id.pin_view);
    }

    @Test
    public void theRightPinUnlocks() {
        openLock();
        // Typing the full PIN is enough, with no button press; the 200 ms pass lets the unlock
        // that follows run and finish the lock.
        field.setText("2468");
        TestServer.pass(200);
        assertTrue(pin.isFinishing());
    }

    @Test // branches: a wrong PIN, and Back, keep the lock; without a PIN it closes
    public void aWrongPinShowsTheErrorAndClears() {
        openLock();
        field.setText("1357");
        // A wrong PIN shows the error row at once, the field is cleared after 500 ms, and the
        // error row hides again after a further 1000 ms.
        assertEquals(View.VISIBLE, pin.findViewById(R.id.info).getVisibility());
        TestServer.pass(500);
        assertEquals("", field.getText().toString());
        TestServer.pass(1000);
        assertEquals(View.GONE, pin.findViewById(R.id.info).getVisibility());
        // Back does not dismiss the lock.
        pin.onBackPressed();
        assertFalse(pin.isFinishing());
        // Built with no intent, and so with no "pin" extra, the lock finishes at once.
        assertTrue(Robolectric.buildActivity(PinActivity.class).setup().get().isFinishing());
    }

    @Test
    public void showHideTogglesTheMask() {
        openLock();
        MaterialButton button = pin.findViewById(R.id.show_hide_button);
        field.setText("24");
        // The first click removes the transformation method, so the PIN shows as plain text; the
        // second restores the mask and sets the label back to show_pin.
        button.performClick();
        assertNull(field.getTransformationMethod());
        button.performClick();
        assertNotNull(field.getTransformationMethod());
        assertEquals(pin.getString(R.string.show_pin), button.getText().toString());
    }

    @Test
    public void exitEndsTheApp() {
        openLock();
        pin.findViewById(R.id.exit_btn).performClick();
        // Exit starts ExitActivity.
        assertEquals(ExitActivity.class.getName(), LoginActivityTest.next(pin));
    }

    @Test
    public void logInAgainOpensLoginAboveTheLock() {
        openLock();
        pin.findViewById(R.id.try_relogin).performClick();
        // Logging in again first asks for confirmation, and the positive button accepts it.
        TestServer.dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.pass(0);
        assertEquals(LoginActivity.class.getName(), LoginActivityTest.next(pin));
        // Login opens above the lock, while the lock itself stays open.
        assertFalse(pin.isFinishing());
    }
}
