package com.w38s;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Base of the screens that take input for orders: it picks a phone contact for a field and writes
 * picked values back into fields.
 */
public class BaseActivity extends ActivityResultHost {

    private ActivityResultLauncher<Intent> contactLauncher;
    private InputPickerCallback pendingContactCallback;
    private Typeface appTypeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here, before the screen is started, as the result API requires.
        contactLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onContactPicked);
    }

    /**
     * Opens the picker for an input field; the picked value comes back as the callback's first
     * argument, followed by its name and an extra detail.
     */
    public void openInputPicker(TextInputEditText field, InputPickerCallback callback) {
        field.requestFocus();
        pickContact(callback);
    }

    /**
     * Opens the system phone-contact picker. The choice comes back on the main thread as
     * (phone number, display name, thumbnail URI or "").
     */
    public void pickContact(InputPickerCallback callback) {
        pendingContactCallback = callback;
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        contactLauncher.launch(intent);
    }

    private void onContactPicked(ActivityResult result) {
        InputPickerCallback callback = pendingContactCallback;
        pendingContactCallback = null;
        if (callback == null || result.getResultCode() != Activity.RESULT_OK
                || result.getData() == null || result.getData().getData() == null) {
            return;
        }
        Uri uri = result.getData().getData();
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
        };
        try (Cursor cursor = getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String phone = cursor.getString(0);
                String name = cursor.getString(1);
                String photo = cursor.getString(2);
                callback.onPicked(phone != null ? phone.replaceAll("[^0-9+]", "") : "",
                        name != null ? name : "",
                        photo != null ? photo : "");
            }
        } catch (SecurityException ignored) {
            // The picked row could not be read; nothing is filled in.
        }
    }

    /**
     * Writes the value into the field and puts the cursor at its end.
     */
    public void fillInput(TextInputEditText field, String value) {
        field.setText(value != null ? value : "");
        if (field.getText() != null) {
            field.setSelection(field.getText().length());
        }
    }

    /**
     * The typeface of the app's titles.
     */
    public Typeface getAppTypeface() {
        if (appTypeface == null) {
            appTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }
        return appTypeface;
    }

    /**
     * Receives a picked value with its name and an extra detail.
     */
    public interface InputPickerCallback {
        void onPicked(String value, String name, String extra);
    }
}
