/*
 * Shows a tab's items as list rows or grid cells and narrows them by a search text. The full list
 * is kept untouched, and the shown list points either at it or at a filtered copy produced by
 * getFilter; binding and the item count read only the shown list. The layout follows the view
 * type, so switching modes makes the rows be inflated again. Taps hand the bound item to the
 * listener given at construction.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.w38s.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.core.AppSession;
import models.ProductType;

/**
 * The items of a menu tab, as a list or a grid, narrowed by a search text through
 * {@link #getFilter()}: an item stays when its title contains the text, ignoring case.
 */
public class ItemListFilter extends RecyclerView.Adapter<ItemListFilter.ViewHolder> implements Filterable {

    /**
     * Filtering always starts from this list, which nothing here modifies, so widening the search
     * text brings items back. A null list becomes an empty one.
     */
    private final List<ProductType.Item> allItems;
    /**
     * Starts as the same list object as allItems and is replaced by each filter result.
     */
    private List<ProductType.Item> shownItems;
    private final OnItemClickListener listener;
    private boolean listMode;

    public ItemListFilter(List<ProductType.Item> items, boolean listMode, OnItemClickListener listener) {
        this.allItems = items != null ? items : new ArrayList<>();
        this.shownItems = this.allItems;
        this.listMode = listMode;
        this.listener = listener;
    }

    /** Switches between the list rows and the grid cells. */
    public void setListMode(boolean listMode) {
        // The check avoids a full refresh when the mode is unchanged; on a change, the refresh
        // makes every row bind again under the new view type, which inflates the other layout.
        if (this.listMode != listMode) {
            this.listMode = listMode;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same type: 0 picks the list layout, 1 the grid layout.
        return listMode ? 0 : 1;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == 0 ? R.layout.item_menu_list_product : R.layout.item_menu_grid_product;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ProductType.Item item = shownItems.get(position);
        holder.title.setText(item.getTitle());
        AppSession session = AppSession.getInstance(holder.itemView.getContext());
        // Images load only when the session allows web requests and the item has an image path;
        // the session makes the path absolute against the server base. Otherwise the no-network
        // picture is set directly, which also replaces whatever a recycled row still shows.
        if (session.isWebRequestEnabled() && !item.getImage().isEmpty()) {
            Picasso.get()
                    .load(session.getImageUrl(item.getImage()))
                    .placeholder(R.drawable.pending_network)
                    .error(R.drawable.pending_no_network)
                    .into(holder.icon);
        } else {
            holder.icon.setImageResource(R.drawable.pending_no_network);
        }
        // The lambda captures this row's item, so a tap reports the item most recently bound to
        // this view.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(item));
    }

    @Override
    public int getItemCount() {
        return shownItems.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The text is trimmed and lower-cased with Locale.ROOT, as are the titles below,
                // so matching ignores case and device language; e.g. "  PuLs " becomes "puls" and
                // keeps "Pulsa Reguler". A null or empty text keeps every item.
                String text = constraint != null ? constraint.toString().trim().toLowerCase(Locale.ROOT) : "";
                List<ProductType.Item> found = new ArrayList<>();
                for (ProductType.Item item : allItems) {
                    if (text.isEmpty() || item.getTitle().toLowerCase(Locale.ROOT).contains(text)) {
                        found.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Points the shown list at the fresh copy; this is a full refresh because any
                // number of rows may have appeared or vanished.
                shownItems = (List<ProductType.Item>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /** Called when an item is tapped. */
    public interface OnItemClickListener {
        void onItemClick(ProductType.Item item);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.menu_item_icon_product);
            title = view.findViewById(R.id.menu_item_title_product);
        }
    }
}
