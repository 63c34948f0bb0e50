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
    public void onAddRequested(TextInputEditText edtCustNo, TextInputEditText edtName) {
        ((BaseActivity) bridge.activity).pickContact((phone, name, thumbnailUri) -> setFieldValues(edtCustNo, edtName, phone, name, thumbnailUri));
    }

    @Override
    public void onItemSelected(int id, ContactInfo info) {
        if (bridge.webView != null) {
            bridge.webView.loadUrl("javascript:(function(){var e = document.getElementById(" + jsString(bridge.targetFieldId)
                    + "); e.value = " + jsString(info.getNumber()) + ";e.dispatchEvent(new Event('change'));})()");
        }
    }

    private static String jsString(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    private static void setFieldValues(TextInputEditText edtCustNo,
            TextInputEditText edtName,
            String name,
            String number,
            String thumbnailUri) {
        if (number != null) {
            edtCustNo.setText(number);
            if (edtCustNo.isFocused()) {
                edtCustNo.setSelection(number.length());
            }
        }
        if (name != null) {
            edtName.setText(name);
            if (edtName.isFocused()) {
                edtName.setSelection(name.length());
            }
        }
    }
}
