/*
 * Answers the favorites dialog for the web page. Choosing a saved entry writes its number into the
 * page element whose id the bridge holds in targetFieldId. The add action fills the dialog's own
 * name and phone inputs from the activity's contact picker.
 */
package app.net;

import app.core.ContactInfo;

import com.google.android.material.textfield.TextInputEditText;
import com.w38s.BaseActivity;

import org.json.JSONObject;

import app.favorites.ui.FavoritesDialog;

class ContactPickerCallback implements FavoritesDialog.SelectionListener {

    final WebAppBridge bridge;

    ContactPickerCallback(WebAppBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onAddRequested(TextInputEditText nameEdit, TextInputEditText phoneEdit) {
        ((BaseActivity) bridge.activity).pickContact((phone, name, thumbnailUri) -> setFieldValues(nameEdit, phoneEdit, phone, name, thumbnailUri));
    }

    @Override
    public void onItemSelected(int position, ContactInfo info) {
        if (bridge.webView != null) {
            // Runs only when the bridge has a page attached; the id and the number are both quoted
            // by jsString, so quotes or backslashes in them stay inside the string literal.
            bridge.webView.loadUrl("javascript:(function(){var e = document.getElementById(" + jsString(bridge.targetFieldId)
                    + "); e.value = " + jsString(info.getNumber()) + ";e.dispatchEvent(new Event('change'));})()");
        }
    }

    private static String jsString(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    private static void setFieldValues(TextInputEditText nameEdit,
            TextInputEditText phoneEdit,
            String phone,
            String name,
            String thumbnailUri) {
        // A null name or phone leaves that field as it was; the cursor moves to the end only in a
        // field that has focus.
        if (name != null) {
            nameEdit.setText(name);
            if (nameEdit.isFocused()) {
                nameEdit.setSelection(name.length());
            }
        }
        if (phone != null) {
            phoneEdit.setText(phone);
            if (phoneEdit.isFocused()) {
                phoneEdit.setSelection(phone.length());
            }
        }
    }
}
