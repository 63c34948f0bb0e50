/*
 * Shows a transaction's detail rows as label and value. The rows come once from the constructor,
 * while the price can change later through setPrice, and each bind puts the current price wherever
 * a value contains the placeholder.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;

import java.util.ArrayList;

import models.TransactionItem;

/**
 * The detail rows of a transaction as label and value. A value holding "{HARGA}" shows the
 * current selling price in its place.
 */
public class TransactionItemsAdapter extends RecyclerView.Adapter<TransactionItemsAdapter.ViewHolder> {

    private final ArrayList<TransactionItem> items;
    private String price;

    public TransactionItemsAdapter(ArrayList<TransactionItem> items, String price) {
        // The caller's list is kept as given rather than copied; a null list gives no rows.
        this.items = items != null ? items : new ArrayList<>();
        this.price = price;
    }

    /**
     * Shows a new formatted selling price in the rows that hold "{HARGA}".
     */
    public void setPrice(String price) {
        this.price = price;
        // Any row may contain the placeholder, so all rows are rebound.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transaction_detail_trx, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TransactionItem item = items.get(position);
        holder.label.setText(item.getLabel());
        String value = item.getValue() != null ? item.getValue() : "";
        // replace swaps every occurrence; e.g. the value "Total {HARGA}" with the price "Rp
        // 150.250" shows "Total Rp 150.250". A null value shows as empty, and a null price just
        // removes the placeholder.
        holder.value.setText(value.replace("{HARGA}", price != null ? price : ""));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView value;

        ViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.text_label_trx);
            value = itemView.findViewById(R.id.text_value_trx);
        }
    }
}
