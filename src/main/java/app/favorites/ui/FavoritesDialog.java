/*
 * Shows a bottom sheet of favorite contacts that is backed by a local SQLite table and, when
 * backup is enabled, paged from a server. On show it migrates any favorites still held in
 * preferences into the table, builds the views and starts loading once the sheet appears. In
 * backup mode each fetch uploads local rows not yet backed up and queued server-side deletions,
 * then appends a page of results with a null footer row that triggers the next page on scroll. A
 * failure on the first page switches to local mode and reloads every row from the table. Taps
 * select a contact for the listener, long presses start multi-selection for bulk delete, and
 * swipes delete one row with an undo snackbar.
 */
package app.favorites.ui;

import app.core.AppSession;
import app.core.ContactInfo;

import app.net.ApiClient;
import app.net.ContactDbHelper;
import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;
import app.net.ToastHelper;

import r3.ContactAdapter;

import com.w38s.R;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesDialog extends BottomSheetDialog
{
	/**
	 * Fields below are shared by the view callbacks, the scroll listener and the network
	 * callbacks; the views are bound only in show(), so every helper that touches them must run
	 * after it.
	 */
	Activity activity;
	AppSession session;
	SQLiteDatabase database;
	ApiClient apiClient;
	
	/**
	 * Holds adapter positions as Integer values, not contact ids, so it is only valid while the
	 * list is not reloaded or reordered.
	 */
	ArrayList selectedIds;
	ContactAdapter contactsAdapter;
	private int totalPages;
	private int currentPage;
	private boolean isLoading;
	/**
	 * Set to the server id of the last row of each fetched page and reset to 0 by resetPaging.
	 */
	long lastContactId = 0;
	/**
	 * True selects server paging and server search; it is read from config once and is switched to
	 * false for the rest of the dialog when the first page fails to load.
	 */
	boolean backupEnabled;
	private String searchQuery;
	RecyclerView contactsList;
	RelativeLayout emptyStateLayout;
	
	EditText searchInput;
	MaterialButton searchButton;
	/**
	 * Set when the undo snackbar appears and cleared by undo, so the deferred table delete runs
	 * only for a removal that was not undone.
	 */
	ContactInfo pendingDeleteContact;
	
	FloatingActionButton actionButton;
	View dialogView;
	
	/**
	 * Callbacks to the host: onItemSelected fires on a plain tap outside selection mode just
	 * before the dialog closes, and onAddRequested fires from the phone field's end icon with both
	 * input fields.
	 */
	public interface SelectionListener {
        void onItemSelected(int position, ContactInfo contactInfo);
		void onAddRequested(TextInputEditText nameEdit, TextInputEditText phoneEdit);
    }
	
	SelectionListener selectionListener;
	
	/**
	 * The table is opened through the helper here, and the backup flag defaults to true when the
	 * config has no value for it.
	 */
	public FavoritesDialog(Activity activity) {
        super(activity);
        this.activity = activity;
		session = AppSession.getInstance(activity);
        apiClient = new ApiClient(activity);
		ContactDbHelper helper = new ContactDbHelper(activity);
		database = helper.getReadableDatabase();
        selectedIds = new ArrayList();
		backupEnabled = (Boolean) session.getConfigValue("backup_favorite_contacts", true);
    }
	
	/**
	 * The add form is a separate bottom sheet; its buttons are wired only once it is shown,
	 * because onDialogShown needs the shown dialog to size the sheet and to dismiss it.
	 */
	private void showAddDialog()
	{
		View dialogView = View.inflate(activity, R.layout.dialog_add_contact, null);
		((TextView) dialogView.findViewById(R.id.title)).setText(R.string.add_contact);
		
		BottomSheetDialog addDialog = new BottomSheetDialog(activity);
		addDialog.setContentView(dialogView);
		addDialog.setOnShowListener(di -> onDialogShown(dialogView, di));
		addDialog.show();
	}
	
	/**
	 * Rows can be swiped either way but not dragged; a swipe removes the row through
	 * removeWithUndo, and the drawing callback paints a red background with a delete icon behind
	 * the moving row before the default drawing.
	 */
	private void setupSwipeActions()
	{
		ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }
			
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				removeWithUndo(viewHolder.getBindingAdapterPosition());
            }
			
            @Override
            public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                new RecyclerViewSwipeDecorator.Builder(activity, canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
				.addBackgroundColor(ContextCompat.getColor(activity, R.color.red_500))
				.addActionIcon(R.drawable.ic_delete_outline_24)
				.create().decorate();
				
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
		ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(contactsList);
	}
	
	/**
	 * The tag string set here and in showDeleteButton is what onFabClick compares to pick between
	 * adding and deleting.
	 */
	private void showAddButton()
	{
		actionButton.setTag("add");
		actionButton.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.green_500)));
		actionButton.setImageTintList(ColorStateList.valueOf(Color.WHITE));
		actionButton.setImageResource(R.drawable.ic_person_add_outline_24);
	}
	
	private void showDeleteButton()
	{
		actionButton.setTag("delete");
		actionButton.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.red_500)));
		actionButton.setImageTintList(ColorStateList.valueOf(Color.WHITE));
		actionButton.setImageResource(R.drawable.ic_delete_outline_24);
	}
	
	/**
	 * Chooses the data source: in backup mode it only gathers rows still marked backup = 0 to
	 * upload and lets the server response fill the list; in local mode it reads the whole table
	 * straight into the adapter.
	 */
	private void loadContacts()
	{
		if (backupEnabled) {
			// Local contacts not yet backed up are sent along with the server request
			JSONArray backupList = new JSONArray();
			// Newest first, with id descending breaking ties between rows added in the same
			// second.
			Cursor cursor = database.rawQuery("select * from favorite_contacts where backup = 0 order by date_added desc, id desc", null);
			int count = cursor.getCount();
			cursor.moveToFirst();
			// The cursor is advanced before the JSON is built, so a JSONException drops only that
			// row from the upload and the loop still reaches the next one.
			for (int i = 0; i < count; i++) {
				String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("id")));
				String fullname = cursor.getString(cursor.getColumnIndex("name"));
				String mobile = cursor.getString(cursor.getColumnIndex("number"));
				long dateAdded = cursor.getLong(cursor.getColumnIndex("date_added"));
				cursor.moveToNext();
				try {
					JSONObject entry = new JSONObject().put("id", id).put("nm", fullname).put("nb", mobile).put("dt", dateAdded);
					backupList.put(entry);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			cursor.close();
			// An empty array still becomes the string "[]", so the backup parameter is sent on
			// every fetch that comes through here, including later pages.
			this.fetchFromServer(backupList.toString());
		} else {
			// Local mode has no paging: all rows load at once and totalPages stays 0, so the
			// scroll listener never asks for more.
			Cursor cursor = database.rawQuery("select * from favorite_contacts order by date_added desc, id desc", null);
			int count = cursor.getCount();

			cursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				String databaseId = String.valueOf(cursor.getInt(cursor.getColumnIndex("id")));

				int uid = cursor.getInt(cursor.getColumnIndex("uid"));
				String fullname = cursor.getString(cursor.getColumnIndex("name"));
				String mobile = cursor.getString(cursor.getColumnIndex("number"));
				String photo = cursor.getString(cursor.getColumnIndex("photo_uri"));
				long dateAdded = cursor.getLong(cursor.getColumnIndex("date_added"));
				// The stored backup flag is 1 for rows the server has confirmed; rows created here
				// locally keep whatever the insert left in that column.
				boolean backup = cursor.getInt(cursor.getColumnIndex("backup")) == 1;

				cursor.moveToNext();
				contactsAdapter.addItem(new ContactInfo().setId(databaseId).setUid(uid).setName(fullname).setNumber(mobile).setPhoto(photo).setDateAdded(dateAdded).setSelected(false).setBackup(backup));
			}
			cursor.close();

			// An empty table shows the empty state; otherwise only the progress view is hidden.
			if (contactsAdapter.getItemCount() == 0) {
				this.showEmptyState();
			} else {
				this.dialogView.findViewById(R.id.progress_view).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Posts one request for the current page and handles the response on the callbacks; search is
	 * disabled until either callback re-enables it, and isLoading is cleared there so the scroll
	 * listener can request again.
	 */
	private void fetchFromServer(String backupList)
	{
		searchInput.setEnabled(false);
		searchButton.setEnabled(false);
		
		Map params = session.createParams();
		params.put("requests[favorite_contacts][action]", "get");
		if (searchQuery != null && !searchQuery.isEmpty()) params.put("requests[favorite_contacts][search]", searchQuery.trim());
		params.put("requests[favorite_contacts][page]", String.valueOf(currentPage));
		
		// Guards against an empty string; loadContacts always passes at least "[]".
		if (!backupList.isEmpty()) {
			params.put("requests[favorite_contacts][backup]", backupList);
		}
		// The deletion queue is a JSON array of server ids kept in preferences; it is resent with
		// each fetch until a successful response clears it.
		if (session.getPreferences().contains("favorite_contacts_deleted")) {
			params.put("requests[favorite_contacts][deleted]", session.getPreferences().getString("favorite_contacts_deleted", "[]"));
		}
		
		apiClient.post(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
				@Override
				public void onError(String message) {
					// A network error, a false top-level or section success flag and a JSON parse
					// error are all handled the same way: drop the footer, show the message, and
					// on page 1 fall back to local mode, otherwise step currentPage back so the
					// next scroll retries that page.
					contactsAdapter.removeLoadingFooter();
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
					if (currentPage == 1) {
						dialogView.findViewById(R.id.progress_view).setVisibility(View.GONE);
						// Turning backup off before calling loadContacts makes it take the local
						// branch instead of calling the server again.
						backupEnabled = false;
						loadContacts();
					} else {
						// Example: a scroll raised currentPage from 2 to 3 and that request
						// failed, so it returns to 2 and the next footer hit asks for page 3
						// again.
						currentPage--;
					}
					isLoading = false;
					searchInput.setEnabled(true);
					searchButton.setEnabled(true);
				}
				
				@Override
				public void onSuccess(String response) {
					try {
						JSONObject result = new JSONObject(response);
						if (!result.getBoolean("success")) {
							contactsAdapter.removeLoadingFooter();
							Toast.makeText(activity, result.getString("message"), Toast.LENGTH_SHORT).show();
							if (currentPage == 1) {
								backupEnabled = false;
								loadContacts();
							} else {
								currentPage--;
							}
						} else {
							JSONObject contactsResult = result.getJSONObject("favorite_contacts");
							if (!contactsResult.getBoolean("success")) {
								contactsAdapter.removeLoadingFooter();
								Toast.makeText(activity, contactsResult.getString("message"), Toast.LENGTH_SHORT).show();
								if (currentPage == 1) {
									backupEnabled = false;
									loadContacts();
								} else {
									currentPage--;
								}
							} else {
								// The queued deletions are cleared only when they were sent with
								// this request, the response succeeded and none were queued since.
								// Otherwise they go out again with the next fetch.
								if (params.containsKey("requests[favorite_contacts][deleted]")
										&& params.get("requests[favorite_contacts][deleted]").equals(session.getPreferences().getString("favorite_contacts_deleted", null))) {
									session.getPreferences().edit().remove("favorite_contacts_deleted").apply();
								}
								// totalPages drives both the scroll listener and the footer
								// removal below.
								totalPages = result.getJSONObject("favorite_contacts").getInt("pages");
								if (result.getJSONObject("favorite_contacts").has("backup")) {
									// Mark local rows as backed up and store their server ids
									JSONArray backup = result.getJSONObject("favorite_contacts").getJSONArray("backup");
									// Each backup entry maps a local row to its server copy: "uid"
									// names the local id column value to update and "id" becomes
									// the row's uid, with backup set to 1 so the row is not
									// uploaded again.
									for (int i = 0; i < backup.length(); i++) {
										JSONObject backupObject = backup.getJSONObject(i);
										ContentValues backupValues = new ContentValues();
										backupValues.put("uid", backupObject.getInt("id"));
										backupValues.put("backup", 1);
										database.update("favorite_contacts", backupValues, "id = ?", new String[]{backupObject.getString("uid")});
									}
								}
								JSONArray results = result.getJSONObject("favorite_contacts").getJSONArray("results");
								// Existing rows are kept and the new page is appended after them;
								// start is taken after the old footer is removed so it indexes the
								// first new row.
								if (results.length() > 0) {
									contactsAdapter.removeLoadingFooter();
									int start = contactsAdapter.getItemCount();
									for (int j = 0; j < results.length(); j++) {
										JSONObject contactObject = results.getJSONObject(j);
										// ContactInfo id holds the local row id and uid the server
										// id, so the server's "uid" and "id" keys are swapped into
										// them here.
										contactsAdapter.addItem(new ContactInfo().setId(contactObject.getString("uid")).setUid(contactObject.getInt("id")).setName(contactObject.getString("name")).setNumber(contactObject.getString("number")).setPhoto("").setDateAdded(contactObject.getInt("date_added")).setSelected(false).setBackup(true));
										lastContactId = contactObject.getInt("id");
										// A server contact is cached locally only when no row has
										// the same number, which keeps the number unique in the
										// table the same way onAddConfirmed does.
										if (DatabaseUtils.queryNumEntries(database, "favorite_contacts", "number=?", new String[]{contactObject.getString("number")}) == 0) {
											ContentValues values = new ContentValues();
											values.put("uid", contactObject.getInt("id"));
											values.put("name", contactObject.getString("name"));
											values.put("number", contactObject.getString("number"));
											values.put("date_added", contactObject.getInt("date_added"));
											values.put("backup", 1);
											database.insert("favorite_contacts", null, values);
										}
									}
									contactsList.scrollToPosition(start);
									// A null item is the loading footer; the scroll listener
									// fetches the next page when this row becomes the last visible
									// one.
									contactsAdapter.addItem(null);
									if (currentPage == 1) {
										dialogView.findViewById(R.id.progress_view).setVisibility(View.GONE);
									}
								} else if (currentPage == 1) {
									showEmptyState();
								}
								// Example: with pages = 2, page 1 ends with a footer, scrolling to
								// it loads page 2, which adds its own footer and then removes it
								// here because 2 == 2.
								if (currentPage == totalPages) {
									contactsAdapter.removeLoadingFooter();
								}
							}
						}
					} catch (JSONException e) {
						contactsAdapter.removeLoadingFooter();
						Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
						if (currentPage == 1) {
							backupEnabled = false;
							loadContacts();
						} else {
							currentPage--;
						}
					}
					isLoading = false;
					searchInput.setEnabled(true);
					searchButton.setEnabled(true);
				}
			});
	}
	
	/**
	 * Delegates filling the two fields to the host through onAddRequested.
	 */
	private void onEndIconClick(TextInputEditText nameEdit, TextInputEditText phoneEdit, View v)
	{
		selectionListener.onAddRequested(nameEdit, phoneEdit);
	}
	
	/**
	 * Both fields must be non-empty, and the trimmed number must not already be in the table, or a
	 * warning toast is shown and the form stays open.
	 */
	private void onAddConfirmed(TextInputEditText fullnameEdit, TextInputEditText phoneEdit, DialogInterface di, View v)
	{
		if (Objects.requireNonNull(fullnameEdit.getText()).length() == 0 || Objects.requireNonNull(phoneEdit.getText()).length() == 0) {
			ToastHelper.make(activity.getApplicationContext(), "Nama dan Nomor HP harus diisi.", Toast.LENGTH_SHORT, ToastHelper.WARNING).show();
		} else {
			final String mobile = phoneEdit.getText().toString().trim();
			long count = DatabaseUtils.queryNumEntries(database, "favorite_contacts", "number=?", new String[]{mobile});
			if (count == 0) {
				final ContentValues contentValues = new ContentValues();
				contentValues.put("name", fullnameEdit.getText().toString().trim());
				contentValues.put("number", mobile);
				// date_added is stored in Unix seconds, the same unit the server's date_added
				// values are stored in.
				contentValues.put("date_added", System.currentTimeMillis() / 1000);
				database.insert("favorite_contacts", null, contentValues);
				if (contactsAdapter.getItemCount() > 0 && contactsList.getLayoutManager() != null) {
					contactsList.getLayoutManager().smoothScrollToPosition(contactsList, null, 0);
				}
				// resetPaging must come before loadContacts so the adapter is emptied and paging
				// starts again at page 1 instead of appending to the old list; the search is
				// dropped so the new row is not filtered out.
				resetPaging();
				searchQuery = "";
				loadContacts();
				di.dismiss();
			} else {
				ToastHelper.make(activity.getApplicationContext(), "Nomor HP sudah ada di daftar favorit.", Toast.LENGTH_SHORT, ToastHelper.WARNING).show();
			}
		}
	}
	
	private static void dismissDialog(DialogInterface di, View v)
	{
		di.dismiss();
	}
	
	/**
	 * Sets the peek height to the form's full height so the sheet opens fully expanded; the phone
	 * field's end icon is wired only when a selection listener exists to receive it.
	 */
	private void onDialogShown(View dialogView, DialogInterface di)
	{
		FrameLayout bottomSheet = ((BottomSheetDialog) di).findViewById(com.google.android.material.R.id.design_bottom_sheet);
		if (bottomSheet != null) {
			BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
			bottomSheetBehavior.setPeekHeight(dialogView.getHeight());
		}

		TextInputEditText fullnameEdit = dialogView.findViewById(R.id.fullname);
		TextInputEditText phoneEdit = dialogView.findViewById(R.id.mobile);
		if (selectionListener != null) {
			((TextInputLayout) phoneEdit.getParent().getParent()).setEndIconOnClickListener(v -> this.onEndIconClick(fullnameEdit, phoneEdit, v));
		}
		dialogView.findViewById(R.id.action_confirm).setOnClickListener(v -> this.onAddConfirmed(fullnameEdit, phoneEdit, di, v));
		dialogView.findViewById(R.id.action_cancel).setOnClickListener(v -> dismissDialog(di, v));
	}
	
	/**
	 * Clearing the pending contact first means the snackbar's dismissal callback, which still runs
	 * after the undo action, deletes nothing.
	 */
	private void undoRemove(int index, ContactInfo pendingContact, View v)
	{
		pendingDeleteContact = null;
		contactsAdapter.insertItem(index, pendingContact);
	}
	
	/**
	 * Back arrow behaviour: in selection mode it clears every selected flag, refilters with an
	 * empty string to show the full list and restores the add button; outside selection mode it
	 * closes the dialog.
	 */
	private void onNavigationClick(TextView xItemSelected, View v)
	{
		if (contactsAdapter.isSelectionMode()) {
			Iterator<Integer> it = selectedIds.iterator();
			while (it.hasNext()) {
				int selectedId = it.next();
				ContactInfo currentItem = contactsAdapter.getItem(selectedId);
				if (currentItem != null) {
					currentItem.setSelected(false);
					contactsAdapter.setItem(selectedId, currentItem);
				}
			}
			contactsAdapter.setSelectionMode(false);
			contactsAdapter.getFilter().filter("");
			emptyStateLayout.setVisibility(View.VISIBLE);
			xItemSelected.setVisibility(View.GONE);
			showAddButton();
		} else {
			this.dismiss();
		}
	}
	
	/**
	 * The keyboard Done action starts a server search only in backup mode and consumes the event;
	 * in local mode the text watcher already filters as the user types.
	 */
	private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if (actionId == EditorInfo.IME_ACTION_DONE && backupEnabled) {
			searchButton.performClick();
			return true;
		}
		return false;
	}
	
	/**
	 * An empty query is ignored here; clearing the search is handled by the text watcher instead.
	 */
	private void onSearchClick(View v)
	{
		String query = searchInput.getText().toString();
		if (!query.isEmpty()) {
			resetPaging();
			searchQuery = query;
			loadContacts();
		}
	}
	
	/**
	 * In selection mode a tap toggles the row's selection and updates the count label; removing
	 * the last selection leaves selection mode. Outside it the tap reports the contact to the
	 * listener and closes the dialog.
	 */
	private void onItemClick(TextView xItemSelected, int position, ContactInfo item)
	{
		if (contactsAdapter.isSelectionMode()) {
			if (item.isSelected()) {
				// removeAll with a one-element list removes by value, whereas remove(int) on this
				// list would treat the position as an index; for example, with [5, 2] and position
				// 2, remove(2) would fall outside the list.
				selectedIds.removeAll(Collections.singletonList(position));
			} else {
				selectedIds.add(position);
			}
			item.setSelected(!item.isSelected());
			contactsAdapter.setItem(position, item);
			if (selectedIds.size() == 0) {
				contactsAdapter.setSelectionMode(false);
				contactsAdapter.getFilter().filter("");
				emptyStateLayout.setVisibility(View.VISIBLE);
				xItemSelected.setVisibility(View.GONE);
				showAddButton();
			}
			// The label text is a resource template whose {NUM} placeholder receives the count,
			// e.g. 3 selected rows give "3" in place of {NUM}.
			xItemSelected.setText(activity.getString(R.string.item_selected).replace("{NUM}", String.valueOf(selectedIds.size())));
		} else {
			if (this.selectionListener != null) {
				this.selectionListener.onItemSelected(position, item);
			}
			this.dismiss();
		}
	}
	
	private void onItemLongClick(TextView xItemSelected, int position, ContactInfo item)
	{
		// A long press with isSelectionMode() false starts selection. The pressed position becomes the only
		// selected id and the button switches to delete.
		if (!contactsAdapter.isSelectionMode()) {
			selectedIds.clear();
			selectedIds.add(position);
			item.setSelected(true);
			contactsAdapter.setItem(position, item);
			contactsAdapter.setSelectionMode(true);
			emptyStateLayout.setVisibility(View.GONE);
			xItemSelected.setText(activity.getString(R.string.item_selected).replace("{NUM}", String.valueOf(selectedIds.size())));
			xItemSelected.setVisibility(View.VISIBLE);
			showDeleteButton();
		}
	}
	
	private static void ignoreClick(DialogInterface dialog, int which)
	{}
	
	/**
	 * Deletes every selected row from the table and the adapter, queues their server ids for
	 * deletion on the next fetch, then leaves selection mode.
	 */
	private void deleteSelected(TextView xItemSelected, DialogInterface d, int w)
	{
		JSONArray deletedList;
		// Positions are removed highest first so earlier removals do not shift the ones still to
		// come: with selections 1 and 3, removing 3 and then 1 hits both rows, while removing 1
		// first would move the old row 3 to position 2.
		Collections.sort(selectedIds, Collections.reverseOrder());
		try {
			// A queue that fails to parse is replaced by an empty array, so the ids queued before
			// it are lost but the new ones are kept.
			deletedList = new JSONArray(session.getPreferences().getString("favorite_contacts_deleted", "[]"));
		} catch (JSONException e) {
			deletedList = new JSONArray();
		}
		for (int selectedPosition : (ArrayList<Integer>) selectedIds) {
			ContactInfo item = contactsAdapter.getItem(selectedPosition);
			// A row leaves the adapter and is queued only when the table delete removed something.
			if (item != null && database.delete("favorite_contacts", "id=" + Integer.parseInt(item.getId()), null) > 0) {
				contactsAdapter.removeItem(selectedPosition);
				deletedList.put(item.getUid());
			}
		}
		session.getPreferences().edit().putString("favorite_contacts_deleted", deletedList.toString()).apply();
		selectedIds.clear();
		contactsAdapter.setSelectionMode(false);
		// Clearing a non-empty search fires the text watcher, which in backup mode resets paging
		// and reloads from the server.
		searchInput.setText("");
		emptyStateLayout.setVisibility(View.VISIBLE);
		xItemSelected.setVisibility(View.GONE);
		showAddButton();
		// In backup mode the empty state is left to the reload above.
		if (contactsAdapter.getItemCount() == 0 && !backupEnabled) {
			showEmptyState();
		}
	}
	
	private void onFabClick(TextView xItemSelected, View v)
	{
		// The tag set by showAddButton or showDeleteButton decides whether the button confirms a
		// bulk delete or opens the add form; the confirmation message receives the selection count
		// through {NUM}.
		if (actionButton.getTag().equals("delete")) {
			new AlertDialogBuilder(activity).setTitle(R.string.delete_contacts).setMessage(activity.getString(R.string.delete_contacts_confirmation).replace("{NUM}", String.valueOf(selectedIds.size()))).setNegativeButton(R.string.cancel, (d, w) -> ignoreClick(d, w)).setPositiveButton(R.string.delete, (d, w) -> this.deleteSelected(xItemSelected, d, w)).show();
		} else {
			showAddDialog();
		}
	}

	/**
	 * Loading starts only once the sheet is shown, after show() has bound every view that
	 * loadContacts and the fetch callbacks use.
	 */
	private void onDialogShowSetup(TextView xItemSelected, DialogInterface di)
	{
		FrameLayout bottomSheet = ((BottomSheetDialog) di).findViewById(com.google.android.material.R.id.design_bottom_sheet);
		if (bottomSheet != null) {
			BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
			bottomSheetBehavior.setPeekHeight(dialogView.getHeight());
		}

		loadContacts();
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setColorFilter(Color.WHITE);
		actionButton.setOnClickListener(v -> onFabClick(xItemSelected, v));
	}
	
	/**
	 * Removes the row from the adapter at once but defers the table delete until the snackbar goes
	 * away, so undo only has to reinsert the item.
	 */
	private void removeWithUndo(int index) {
        final ContactInfo removedContact = contactsAdapter.getItem(index);
		
        // Without a window there is nothing to anchor the snackbar to, so the swipe is ignored
        // rather than deleting without undo.
        if (getWindow() == null || removedContact == null) return;
		
        contactsAdapter.removeItem(index);
		
        Snackbar snackbar = Snackbar.make(getWindow().getDecorView(), R.string.item_removed,
			Snackbar.LENGTH_LONG);

        snackbar.setAction(R.string.cancel, v -> this.undoRemove(index, removedContact, v));
        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback() {
				@Override
				public void onDismissed(Object transientBottomBar, int event) {
					handleDismissed((Snackbar) transientBottomBar, event);
				}
				
				@Override
				public void onShown(Object transientBottomBar) {
					handleShown((Snackbar) transientBottomBar);
				}
				
				// The row is only deleted once the undo snackbar is gone
				public void handleDismissed(Snackbar transientBottomBar, int event) {
					super.onDismissed(transientBottomBar, event);
					if (pendingDeleteContact != null) {
						// Deletes by the local id, and queues the server id for the next fetch
						// only when a row was actually deleted.
						if (database.delete("favorite_contacts", "id=?", new String[]{pendingDeleteContact.getId()}) > 0) {
							JSONArray deletedList;
							try {
								deletedList = new JSONArray(session.getPreferences().getString("favorite_contacts_deleted", "[]"));
							} catch (JSONException e) {
								deletedList = new JSONArray();
							}
							deletedList.put(pendingDeleteContact.getUid());
							session.getPreferences().edit().putString("favorite_contacts_deleted", deletedList.toString()).apply();
							// The empty state depends on the table row count, not on the adapter,
							// so rows loaded only in the list do not count.
							if (DatabaseUtils.queryNumEntries(database, "favorite_contacts") == 0) {
								showEmptyState();
							}
						}
					}
				}
			
				public void handleShown(Snackbar transientBottomBar) {
					super.onShown(transientBottomBar);
					// The contact becomes pending only once the snackbar is visible; undo clears
					// it again before dismissal.
					pendingDeleteContact = removedContact;
				}
			});

        snackbar.setActionTextColor(Color.YELLOW);
		// Anchoring above the action button keeps the snackbar from covering it.
		snackbar.setAnchorView(actionButton);
        snackbar.show();
    }
	
	/**
	 * Returns the dialog to a first-page state: empties the adapter, clears paging counters and
	 * shows the loading and progress views while hiding the empty ones.
	 */
	private void resetPaging()
	{
		currentPage = 1;
		isLoading = false;
		totalPages = 0;
		lastContactId = 0;
		contactsAdapter.clearItems();
		dialogView.findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
		dialogView.findViewById(R.id.empty_view).setVisibility(View.GONE);
		dialogView.findViewById(R.id.more_request_error).setVisibility(View.GONE);
		dialogView.findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the empty view in place of the loading view; it is called when the first page or the
	 * whole table has no rows.
	 */
	private void showEmptyState()
	{
		dialogView.findViewById(R.id.loading_view).setVisibility(View.GONE);
		dialogView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
		dialogView.findViewById(R.id.more_request_error).setVisibility(View.VISIBLE);
		dialogView.findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns this so the call can be chained with show().
	 */
	public FavoritesDialog setSelectionListener(SelectionListener listener)
	{
		this.selectionListener = listener;
		return this;
	}
	
	@Override
	public void show()
	{
		// Migrate favorites stored in preferences into the database
		if (session.getPreferences().contains("favorite_contact_list")) {
			String storedFavorites = session.getPreferences().getString("favorite_contact_list", null);
			if (storedFavorites != null) {
				try {
					JSONArray favorites = new JSONArray(storedFavorites);
					for (int i = 0; i < favorites.length(); i++) {
						JSONObject favorite = favorites.getJSONObject(i);
						ContentValues values = new ContentValues();
						values.put("uid", 0);
						values.put("name", favorite.getString("name"));
						values.put("number", favorite.getString("phone"));
						values.put("photo_uri", favorite.has("photo") ? favorite.getString("photo") : "");
						values.put("date_added", System.currentTimeMillis() / 1000);
						values.put("backup", 0);
						database.insert("favorite_contacts", null, values);
					}
				} catch (JSONException ignored) {
					// A parse error stops the copy partway, so rows inserted before the bad entry
					// stay in the table and the key is still removed.
					session.getPreferences().edit().remove("favorite_contact_list").apply();
				}
			}
			// The key is removed whenever it was present, so the migration runs at most once per
			// stored list.
			session.getPreferences().edit().remove("favorite_contact_list").apply();
		}
		// Paging is reset by hand here because resetPaging touches the adapter and dialog view,
		// which are only created below.
		currentPage = 1;
		isLoading = false;
		totalPages = 0;
		
		// The view and adapter are rebuilt on every show, so a reopened dialog starts with an
		// empty list.
		dialogView = View.inflate(activity, R.layout.dialog_favorites, null);
		Toolbar toolbar = dialogView.findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_close_24);
		if (toolbar.getNavigationIcon() != null) {
			toolbar.getNavigationIcon().setTint(activity.getResources().getColor(R.color.colorControlNormal));
		}
		emptyStateLayout = dialogView.findViewById(R.id.fav_peoples_empty);
		searchInput = dialogView.findViewById(R.id.search_input);
		searchButton = dialogView.findViewById(R.id.search_button);
		TextView xItemSelected = dialogView.findViewById(R.id.item_selected);
		actionButton = dialogView.findViewById(R.id.fab);
		contactsAdapter = new ContactAdapter();
		
		dialogView.findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
		toolbar.setNavigationOnClickListener(v -> onNavigationClick(xItemSelected, v));
		// The watcher detaches itself while handling a change so that any text it changes does not
		// call it again, and reattaches at the end.
		searchInput.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
				public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
				public void afterTextChanged(Editable charSequence) {
					searchInput.removeTextChangedListener(this);
					if (backupEnabled) {
						// In backup mode typing only reveals the search button; the server search
						// waits for the button or Done. Clearing the field resets paging and
						// reloads without a search.
						if (charSequence.length() >= 1) {
							searchButton.setVisibility(View.VISIBLE);
						} else {
							searchButton.setVisibility(View.GONE);
							resetPaging();
							searchQuery = "";
							loadContacts();
						}
					} else {
						// In local mode the adapter's filter narrows the rows already loaded.
						contactsAdapter.getFilter().filter(charSequence.toString());
					}
					searchInput.addTextChangedListener(this);
				}
			});
		searchInput.setOnEditorActionListener((v, actionId, event) -> onSearchEditorAction(v, actionId, event));
		searchButton.setVisibility(View.GONE);
		searchButton.setOnClickListener(v -> onSearchClick(v));
		
		contactsAdapter.setOnItemClickListener((position, item) -> onItemClick(xItemSelected, position, (ContactInfo) item));
		contactsAdapter.setOnItemLongClickListener((position, item) -> onItemLongClick(xItemSelected, position, (ContactInfo) item));
		
		contactsList = dialogView.findViewById(R.id.contacts_list);
		final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
		contactsList.setLayoutManager(layoutManager);
		contactsList.setItemAnimator(new DefaultItemAnimator());
		contactsList.setAdapter(contactsAdapter);
		setupSwipeActions();
		
		// Fetches the next page when the footer (a null item) becomes the last visible row;
		// isLoading blocks repeat requests while one is in flight, and currentPage < totalPages
		// stops at the last page.
		contactsList.addOnScrollListener( new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					if (currentPage < totalPages && !isLoading) {
						if (contactsAdapter.getItem(layoutManager.findLastVisibleItemPosition()) == null) {
							isLoading = true;
							// currentPage is raised before the call because fetchFromServer sends
							// currentPage as the requested page.
							currentPage++;
							loadContacts();
						}
					}
				}
		   });
		   
		setContentView(dialogView);
		setCancelable(true);
		// The rest of the setup, including the first load, runs from the show listener once the
		// sheet is on screen.
		setOnShowListener(di -> onDialogShowSetup(xItemSelected, di));
		super.show();
	}
}
