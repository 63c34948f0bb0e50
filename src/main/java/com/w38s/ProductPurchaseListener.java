/*
 * Carries PurchaseDialog events back to the product screen. A submit hands the form map back to
 * the dialog. Phone and customer-id inputs open the screen's input picker and write the picked
 * value into the field. Errors show through MessageHelper. A created transaction opens its details
 * and closes the product screen.
 */
package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import app.favorites.ui.MessageHelper;
import app.favorites.ui.PurchaseDialog;

class ProductPurchaseListener implements PurchaseDialog.PurchaseDialogListener {
    final ProductDetailsActivity activity;

    @Override
    public void onSubmit(PurchaseDialog purchaseDialog, Map<String, String> map) {
        purchaseDialog.submit(map);
    }

    @Override
    public void onPhoneInput(TextInputEditText textInputEditText) {
        // The picker reports value, detail and extra. Only value reaches the field.
        this.activity.openInputPicker(textInputEditText, (value, detail, extra) -> fillPhoneField(textInputEditText, value, detail, extra));
    }

    @Override
    public void onCustomerIdInput(TextInputEditText textInputEditText) {
        this.activity.openInputPicker(textInputEditText, (value, detail, extra) -> fillCustomerIdField(textInputEditText, value, detail, extra));
    }

    @Override
    public void onError(String message) {
        MessageHelper.show(this.activity.context, message, false);
    }

    @Override
    public void onTransactionCreated(int id, String data) {
        Intent intent = new Intent(this.activity.context, TransactionDetailsActivity.class);
        intent.putExtra("id", id);
        // The data extra is left out when data is null.
        if (data != null) {
            intent.putExtra("data", data);
        }
        this.activity.startActivity(intent);
        // Finishing the product screen means Back from the transaction details does not return to
        // it.
        this.activity.finish();
    }

    private void fillPhoneField(TextInputEditText textInputEditText, String value, String detail, String extra) {
        this.activity.fillInput(textInputEditText, value);
    }

    private void fillCustomerIdField(TextInputEditText textInputEditText, String value, String detail, String extra) {
        this.activity.fillInput(textInputEditText, value);
    }

    ProductPurchaseListener(ProductDetailsActivity productDetailsActivity) {
        this.activity = productDetailsActivity;
    }
}
