/*
 * Shows transaction rows in a RecyclerView from a list that only grows: addItem appends and
 * announces one inserted row. Each bind fills in the buyer's name, the phone, the customer id and
 * the date, and shows the user mark only on transactions flagged as the user's.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;

import java.util.ArrayList;
import java.util.List;

import model.TransactionModel;

/**
 * The transactions sheet's rows: the buyer, the phone and customer id it was bought for, and
 * when. The user's own purchases carry a mark.
 */
public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.ViewHolder> {

    /**
     * Backing list in display order; positions index straight into it, and nothing here removes or
     * reorders entries.
     */
    private final List<TransactionModel> items = new ArrayList<>();

    /** Appends a transaction at the end of the list. */
    public void addItem(TransactionModel transaction) {
        items.add(transaction);
        // The appended transaction always lands at the last index, e.g. position 4 when the size
        // becomes 5, so only that row is inserted rather than the whole list being refreshed.
        notifyItemInserted(items.size() - 1);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transaction_product, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TransactionModel transaction = items.get(position);
        holder.name.setText(transaction.getName());
        holder.phone.setText(transaction.getPhone());
        holder.customerId.setText(transaction.getCustomerId());
        holder.date.setText(transaction.getDate());
        // GONE keeps the mark from taking space; both branches are needed because a recycled row
        // may still show the mark from the transaction it held before.
        holder.userMark.setVisibility(transaction.isUser() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView phone;
        final TextView customerId;
        final TextView date;
        final TextView userMark;

        ViewHolder(View view) {
            super(view);
            // Lookups happen once per inflated row; binding then only sets text on these fields.
            name = view.findViewById(R.id.transaction_name_product);
            phone = view.findViewById(R.id.transaction_phone_product);
            customerId = view.findViewById(R.id.transaction_customer_id_product);
            date = view.findViewById(R.id.transaction_date_product);
            userMark = view.findViewById(R.id.transaction_user_mark_product);
        }
    }
}
