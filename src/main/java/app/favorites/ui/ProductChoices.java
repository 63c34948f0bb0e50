package app.favorites.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.w38s.R;
import com.w38s.TransactionDetailsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.ProductModel;

/**
 * The products a finished transaction offers to buy next (the server's product_choices: a
 * button text, an optional title and the items, each a product). They are listed in a bottom
 * sheet; picking one opens the transaction screen's purchase form for it, filled with the
 * transaction's phone number and customer id.
 */
public class ProductChoices {

    private final TransactionDetailsActivity activity;
    private final int transactionId;
    private final JSONObject choices;
    private BottomSheetDialog dialog;

    public ProductChoices(TransactionDetailsActivity activity, int transactionId, JSONObject choices) throws JSONException {
        this.activity = activity;
        this.transactionId = transactionId;
        this.choices = choices;
        // A choice list without items is refused here rather than when it is shown.
        choices.getJSONArray("items");
    }

    /**
     * The label of the button that opens the choices: the server's button_text, else a default.
     */
    public CharSequence getButtonText() {
        String text = choices.isNull("button_text") ? "" : choices.optString("button_text", "");
        return !text.isEmpty() ? text : activity.getString(R.string.product_choices_button_trx);
    }

    /**
     * Shows the choices. Throws when an item is not a readable product.
     */
    public void show() throws JSONException {
        if (activity.isFinishing()) {
            return;
        }
        View view = View.inflate(activity, R.layout.sheet_product_choices_trx, null);
        String title = choices.isNull("title") ? "" : choices.optString("title", "");
        ((TextView) view.findViewById(R.id.title_trx)).setText(!title.isEmpty() ? title
                : activity.getString(R.string.product_choices_title_trx).replace("{ID}", String.valueOf(transactionId)));
        LinearLayout list = view.findViewById(R.id.container_trx);
        JSONArray items = choices.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            ProductModel product = ProductModel.fromJson(activity, items.getJSONObject(i));
            View row = View.inflate(activity, R.layout.item_product_choice_trx, null);
            ((TextView) row.findViewById(R.id.text_label_trx)).setText(product.getName());
            ((TextView) row.findViewById(R.id.text_value_trx)).setText(product.getPriceText());
            row.setOnClickListener(v -> {
                dismiss();
                activity.createPurchaseDialog(product).show();
            });
            list.addView(row);
        }
        dialog = new BottomSheetDialog(activity);
        dialog.setContentView(view);
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            dialog.dismiss();
        }
    }
}
