/*
 * Shows one page of the signed-in account's notifications for the type passed to newInstance.
 * newInstance stores the type in the arguments, onCreateView builds the list around an adapter
 * that shares this fragment's items list, and onViewCreated starts the single request. The
 * response callbacks refill that shared list, tell the adapter, and decide between the list and
 * the empty text. Nothing reloads the page after that one request.
 */
package settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.AppSession;
import app.net.ApiClient;

/**
 * One notification tab: lists the signed-in account's notifications of one type, loaded from the
 * server ("notifications"). Types: 0 unread, 1 read, 2 all.
 */
public class TabFragmentFactory extends Fragment {

    /**
     * Key under which newInstance stores the type and loadNotifications reads it back.
     */
    private static final String ARG_TYPE = "type";

    /**
     * The adapter holds this same list instance, so rows update only by changing this list in
     * place and then notifying the adapter.
     */
    private final List<JSONObject> items = new ArrayList<>();
    private NotificationAdapter adapter;
    private View progress;
    private TextView emptyText;

    public static TabFragmentFactory newInstance(int type) {
        TabFragmentFactory fragment = new TabFragmentFactory();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_list, container, false);
        RecyclerView list = view.findViewById(R.id.notification_list);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The list is passed by reference, not copied into the adapter.
        adapter = new NotificationAdapter(items);
        list.setAdapter(adapter);
        progress = view.findViewById(R.id.notification_progress);
        emptyText = view.findViewById(R.id.notification_empty);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadNotifications();
    }

    private void loadNotifications() {
        // Without arguments the type is 2 (all). With arguments but no type key, Bundle.getInt
        // gives 0, the unread type.
        int type = getArguments() != null ? getArguments().getInt(ARG_TYPE) : 2;
        AppSession session = AppSession.getInstance(requireContext());
        Map<String, String> params = session.createParams();
        params.put("type", String.valueOf(type));

        // The spinner shows and the empty text hides until one of the callbacks answers.
        progress.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        new ApiClient(requireContext()).post(session.getApiUrl("notifications"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The answer can arrive after the fragment is detached or its view destroyed. It
                // is dropped then instead of touching views that are no longer shown.
                if (!isAdded() || getView() == null) {
                    return;
                }
                progress.setVisibility(View.GONE);
                // The list is cleared before parsing, so a "success": false answer shows its
                // message over an empty list.
                items.clear();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        JSONArray results = json.getJSONArray("results");
                        for (int i = 0; i < results.length(); i++) {
                            items.add(results.getJSONObject(i));
                        }
                        emptyText.setText(R.string.notifications_empty);
                    } else {
                        emptyText.setText(json.getString("message"));
                    }
                } catch (JSONException e) {
                    // This covers malformed JSON or a missing success, results or message key. If
                    // the error comes partway through results, the rows already added stay and the
                    // empty text is hidden.
                    emptyText.setText(R.string.server_connect_error);
                }
                adapter.notifyDataSetChanged();
                // Visibility depends on the rows held, not on the success flag.
                emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(String message) {
                if (!isAdded() || getView() == null) {
                    return;
                }
                progress.setVisibility(View.GONE);
                // Rows from an earlier success are not cleared here, and the message is shown over
                // them.
                emptyText.setText(message);
                emptyText.setVisibility(View.VISIBLE);
            }
        });
    }

    private static class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {
        private final List<JSONObject> items;

        NotificationAdapter(List<JSONObject> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_notification, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // optString gives "" for a missing key. optBoolean gives false, so a notification
            // without "read" gets a bold title.
            JSONObject item = items.get(position);
            holder.title.setText(item.optString("title"));
            // Unread notifications have a bold title.
            holder.title.setTypeface(null, item.optBoolean("read") ? android.graphics.Typeface.NORMAL
                    : android.graphics.Typeface.BOLD);
            holder.message.setText(item.optString("message"));
            holder.date.setText(item.optString("date"));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView message;
            final TextView date;

            ViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.notification_item_title);
                message = itemView.findViewById(R.id.notification_item_message);
                date = itemView.findViewById(R.id.notification_item_date);
            }
        }
    }
}
