/*
 * Shows review rows in a RecyclerView from a list that only grows: callers append through addItem,
 * which announces the one new row. Each bind copies a review's name, phone, date and message into
 * the row and shows the user mark only when the review is flagged as the user's.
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

import models.ReviewModel;

/**
 * The reviews sheet's rows: who wrote the review, when, and the message. The user's own reviews
 * carry a mark.
 */
public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ViewHolder> {

    /**
     * Backing list in display order; row positions are indexes into it, and nothing here removes
     * or reorders entries.
     */
    private final List<ReviewModel> items = new ArrayList<>();

    /** Appends a review at the end of the list. */
    public void addItem(ReviewModel review) {
        items.add(review);
        // The new item always sits at the last index, e.g. size 3 after adding gives position 2,
        // so only that row is laid out instead of the whole list.
        notifyItemInserted(items.size() - 1);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_review_product, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ReviewModel review = items.get(position);
        holder.name.setText(review.getName());
        holder.phone.setText(review.getPhone());
        holder.date.setText(review.getDate());
        holder.message.setText(review.getMessage());
        // GONE rather than INVISIBLE, so the mark takes no space on other rows; visibility is set
        // both ways because a recycled row may still carry the previous review's state.
        holder.userMark.setVisibility(review.isUser() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView phone;
        final TextView date;
        final TextView message;
        final TextView userMark;

        ViewHolder(View view) {
            super(view);
            // The views are looked up once per inflated row, so binds only reuse these fields.
            name = view.findViewById(R.id.review_name_product);
            phone = view.findViewById(R.id.review_phone_product);
            date = view.findViewById(R.id.review_date_product);
            message = view.findViewById(R.id.review_message_product);
            userMark = view.findViewById(R.id.review_user_mark_product);
        }
    }
}
