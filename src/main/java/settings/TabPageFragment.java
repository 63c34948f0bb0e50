/*
 * Shows one tab's items through an ItemListFilter, which serves as the RecyclerView adapter, as a
 * list or a four-column grid. newInstance puts the items and mode in the arguments and also sets
 * the fields, so onCreate reads the arguments only when those fields are empty. View references
 * and the filter exist only between onViewCreated and onDestroyView. setListMode therefore either
 * applies the mode at once or stores it for the next view. An observer on the filter shows the
 * empty view and clear-search button together whenever the filter reports zero rows.
 */
package settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;

import java.util.ArrayList;

import adapters.ItemListFilter;
import app.net.MenuClickHandler;
import models.ProductType;

/**
 * One tab of a menu tab page: its items as a list or a grid. When a search leaves nothing, it
 * says so and offers to clear the search.
 */
public class TabPageFragment extends Fragment {

    private static final String ARG_ITEMS = "items";
    private static final String ARG_LIST_MODE = "list_mode";
    private static final int GRID_COLUMNS = 4;

    private ArrayList<ProductType.Item> items;
    private boolean listMode;
    private View.OnClickListener clearSearchListener;
    private ItemListFilter itemFilter;
    private RecyclerView recyclerView;
    private View emptyView;
    private View clearSearchButton;

    public static TabPageFragment newInstance(ArrayList<ProductType.Item> items, boolean listMode) {
        TabPageFragment fragment = new TabPageFragment();
        Bundle args = new Bundle();
        // Arguments let the items and mode survive when the system recreates the fragment. The
        // fields set below let the first onCreate skip reading them back.
        args.putSerializable(ARG_ITEMS, items);
        args.putBoolean(ARG_LIST_MODE, listMode);
        fragment.setArguments(args);
        fragment.items = items;
        fragment.listMode = listMode;
        return fragment;
    }

    /**
     * The action of the "clear search" button shown when a search finds nothing.
     */
    public TabPageFragment setClearSearchListener(View.OnClickListener listener) {
        this.clearSearchListener = listener;
        return this;
    }

    /**
     * Shows the items as a list (true) or a grid (false). Before the view exists the mode is kept
     * and applied when it is created.
     */
    public void setListMode(boolean listMode) {
        this.listMode = listMode;
        if (getArguments() != null) {
            // Keeps the arguments in step, so a recreated fragment restores the latest mode rather
            // than the one from newInstance.
            getArguments().putBoolean(ARG_LIST_MODE, listMode);
        }
        // The view is null before onViewCreated and after onDestroyView. The mode is then only
        // stored, and onViewCreated applies it.
        if (recyclerView != null) {
            applyListMode();
        }
    }

    /**
     * The filter of this tab's items, or null before the view is created.
     */
    public ItemListFilter getItemFilter() {
        return itemFilter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields are null only when the fragment was built without newInstance setting them,
        // as on recreation. Then the arguments are used, and list mode is the default when that
        // key is missing.
        if (items == null && getArguments() != null) {
            items = (ArrayList<ProductType.Item>) getArguments().getSerializable(ARG_ITEMS);
            listMode = getArguments().getBoolean(ARG_LIST_MODE, true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_page_product, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.tab_items_product);
        emptyView = view.findViewById(R.id.tab_empty_product);
        clearSearchButton = view.findViewById(R.id.tab_clear_search_product);
        // The listener field is read at click time, so one set after the view exists still works.
        clearSearchButton.setOnClickListener(v -> {
            if (clearSearchListener != null) {
                clearSearchListener.onClick(v);
            }
        });

        itemFilter = new ItemListFilter(items, listMode,
                item -> MenuClickHandler.openLink(requireActivity(), item.getUrl()));
        // Only onChanged is handled, so the empty view follows full data-set notifications. Zero
        // rows shows it, for example after a search matching nothing.
        itemFilter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Guards against calls after onDestroyView has cleared the views and the filter.
                if (emptyView != null) {
                    int visibility = itemFilter.getItemCount() == 0 ? View.VISIBLE : View.GONE;
                    emptyView.setVisibility(visibility);
                    clearSearchButton.setVisibility(visibility);
                }
            }
        });
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(itemFilter);
        // Must follow the two assignments above, because applyListMode uses both recyclerView and
        // itemFilter.
        applyListMode();
    }

    @Override
    public void onDestroyView() {
        // Clearing these ties setListMode's null check to the view's lifetime and drops references
        // to the destroyed views.
        recyclerView = null;
        emptyView = null;
        clearSearchButton = null;
        itemFilter = null;
        super.onDestroyView();
    }

    /**
     * A new layout manager is created on every call. The filter is also told the mode.
     */
    private void applyListMode() {
        recyclerView.setLayoutManager(listMode
                ? new LinearLayoutManager(requireContext())
                : new GridLayoutManager(requireContext(), GRID_COLUMNS));
        itemFilter.setListMode(listMode);
    }
}
