package r3;

import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ContactInfo;

import com.w38s.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of the favorite contacts list. A null item stands for the loading footer shown while the
 * next server page is on its way. Positions are positions in the shown (filtered) list.
 */
public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private static final int TYPE_CONTACT = 0;
    private static final int TYPE_LOADING = 1;

    /** Every contact held, without the footer; the filter works on this list. */
    private final ArrayList<ContactInfo> allItems = new ArrayList<>();
    /** The rows shown, the footer included. */
    private ArrayList<ContactInfo> items = new ArrayList<>();
    private boolean selectionMode;
    private OnItemClickListener clickListener;
    private OnItemClickListener longClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position, Object item);
    }

    /**
     * Adds a contact at the end, or the loading footer when item is null.
     */
    public void addItem(ContactInfo item) {
        items.add(item);
        if (item != null) {
            allItems.add(item);
        }
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Removes the loading footer; does nothing when there is none.
     */
    public void removeLoadingFooter() {
        int last = items.size() - 1;
        if (last >= 0 && items.get(last) == null) {
            items.remove(last);
            notifyItemRemoved(last);
        }
    }

    /**
     * The contact at a position, or null for the footer and for a position outside the list.
     */
    public ContactInfo getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    /**
     * Puts a contact back at a position (undo of a removal).
     */
    public void insertItem(int position, ContactInfo item) {
        int index = Math.max(0, Math.min(position, items.size()));
        items.add(index, item);
        if (item != null && !allItems.contains(item)) {
            allItems.add(Math.min(index, allItems.size()), item);
        }
        notifyItemInserted(index);
    }

    /**
     * Removes the row at a position.
     */
    public void removeItem(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        ContactInfo removed = items.remove(position);
        if (removed != null) {
            allItems.remove(removed);
        }
        notifyItemRemoved(position);
    }

    /**
     * Empties the list.
     */
    public void clearItems() {
        items.clear();
        allItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces the contact at a position and redraws its row.
     */
    public void setItem(int position, ContactInfo item) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        ContactInfo old = items.set(position, item);
        int sourceIndex = allItems.indexOf(old);
        if (sourceIndex >= 0 && item != null) {
            allItems.set(sourceIndex, item);
        }
        notifyItemChanged(position);
    }

    /**
     * Turns the multi-select mode on or off.
     */
    public void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
        notifyDataSetChanged();
    }

    /**
     * Whether the multi-select mode is on.
     */
    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Listener of a tap on a contact row.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Listener of a long press on a contact row.
     */
    public void setOnItemLongClickListener(OnItemClickListener listener) {
        this.longClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) == null ? TYPE_LOADING : TYPE_CONTACT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_LOADING) {
            return new LoadingHolder(inflater.inflate(R.layout.item_loading_settings, parent, false));
        }
        return new ContactHolder(inflater.inflate(R.layout.item_contact_settings, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof ContactHolder)) {
            return;
        }
        ContactHolder row = (ContactHolder) holder;
        ContactInfo item = items.get(position);
        String name = item.getName() != null ? item.getName() : "";
        row.name.setText(name);
        row.number.setText(item.getNumber());
        row.initial.setText(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.getDefault()));
        if (item.getPhoto() != null && !item.getPhoto().isEmpty()) {
            row.photo.setImageURI(Uri.parse(item.getPhoto()));
            row.photo.setVisibility(View.VISIBLE);
        } else {
            row.photo.setImageDrawable(null);
            row.photo.setVisibility(View.GONE);
        }
        row.itemView.setBackgroundColor(selectionMode && item.isSelected()
                ? Color.argb(0x33, 0x21, 0x96, 0xF3) : Color.TRANSPARENT);
    }

    @Override
    public Filter getFilter() {
        // Taken on the caller's (main) thread, so the worker thread never reads a list that changes.
        final ArrayList<ContactInfo> source = new ArrayList<>(allItems);
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
                ArrayList<ContactInfo> matches = new ArrayList<>();
                for (ContactInfo contact : source) {
                    String name = contact.getName() != null ? contact.getName().toLowerCase(Locale.getDefault()) : "";
                    String number = contact.getNumber() != null ? contact.getNumber() : "";
                    if (query.isEmpty() || name.contains(query) || number.contains(query)) {
                        matches.add(contact);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                items = new ArrayList<>((ArrayList<ContactInfo>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    class ContactHolder extends RecyclerView.ViewHolder {
        final TextView initial;
        final ImageView photo;
        final TextView name;
        final TextView number;

        ContactHolder(View view) {
            super(view);
            initial = view.findViewById(R.id.contact_initial_settings);
            photo = view.findViewById(R.id.contact_photo_settings);
            name = view.findViewById(R.id.contact_name_settings);
            number = view.findViewById(R.id.contact_number_settings);
            view.setOnClickListener(v -> {
                int position = getBindingAdapterPosition();
                if (clickListener != null && getItem(position) != null) {
                    clickListener.onItemClick(position, getItem(position));
                }
            });
            view.setOnLongClickListener(v -> {
                int position = getBindingAdapterPosition();
                if (longClickListener != null && getItem(position) != null) {
                    longClickListener.onItemClick(position, getItem(position));
                    return true;
                }
                return false;
            });
        }
    }

    static class LoadingHolder extends RecyclerView.ViewHolder {
        LoadingHolder(View view) {
            super(view);
        }
    }
}
