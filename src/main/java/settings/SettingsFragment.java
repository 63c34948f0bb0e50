/*
 * Builds a preference screen from a JSON description in the fragment arguments, mixing
 * server-defined categories with fixed PIN, print and security sections. onCreatePreferences reads
 * the account and the JSON, and loadSettings clears and rebuilds the screen. Each built item gets
 * a change listener that passes the new value to saveSetting, either directly or, when the item
 * asks for PIN verification, through a PinDialog and a *PinCallback. saveSetting posts the change,
 * may replace settingsArray with the server's results, and rebuilds the screen when asked to
 * refresh. Security switches post their own update, and the print section stores a picked logo
 * locally.
 */
package settings;

import app.core.AppSession;
import models.Account;

import app.net.ApiClient;
import app.net.ToastHelper;

import util.StringUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.util.Base64;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.favorites.ui.PinDialog;

import com.w38s.R;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;
import com.w38s.utils.ImagePreference;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import widgets.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Fragment pengaturan dinamis beserta seksi PIN, Print, dan Keamanan */
public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Set in onCreatePreferences before loadSettings runs; the builders and listeners below read
     * them.
     */
    Activity activity;
    AppSession session;
    ApiClient apiClient;
    /**
     * Must be non-null: onCreatePreferences closes the screen without it, and addSecuritySection
     * reads its security data.
     */
    Account account;
    /**
     * Top-level screen description: each string entry names a fixed section and each object
     * describes one category of server items. saveSetting may replace it with the server's
     * results, and loadSettings then rebuilds from the new array.
     */
    JSONArray settingsArray;

    // Launcher untuk memilih logo dari galeri
    ActivityResultLauncher<String> logoPicker;
    // Preference khusus untuk logo cetak
    ImagePreference logoPreference;

    // Listener untuk menampilkan ringkasan nilai preference (summary)
    private static class SummaryListener implements Preference.OnPreferenceChangeListener {
        /**
         * Turns the new value into a summary. A ListPreference shows the label whose entry value
         * matches, so value b among values [a, b] with labels [A, B] gives index 1 and summary B.
         * A value not in the list clears the summary to empty.
         */
        @Override
        public boolean onPreferenceChange(Preference pref, Object val) {
            String label = val.toString();

            if (pref instanceof ListPreference) {
                ListPreference list = (ListPreference) pref;
                int idx = list.findIndexOfValue(label);
                if (idx >= 0) {
                    label = list.getEntries()[idx].toString();
                } else {
                    label = "";
                }
            } else if (!(pref instanceof EditTextPreference)) {
                // Preferences other than lists and text fields keep their summary, and the change
                // is still accepted.
                return true;
            }

            pref.setSummary(label);
            // Returning true lets the library apply and store the new value, unlike the
            // custom-item listeners, which return false.
            return true;
        }
    }

    /**
     * One stateless instance serves every summary-bound preference in the print section.
     */
    private final SummaryListener summaryListener = new SummaryListener();

    /**
     * Arguments are only put when non-null; a missing account or settings string makes
     * onCreatePreferences show an error and go back.
     */
    public static SettingsFragment newInstance(Account acc, String settings) {
        Bundle args = new Bundle();
        if (acc != null) args.putSerializable("account", acc);
        if (settings != null) args.putString("settings", settings);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // requireActivity throws if the fragment is not attached, so the fields are only set while
        // it is attached.
        activity = requireActivity();
        session = AppSession.getInstance(getContext());
        apiClient = new ApiClient(activity);

        Bundle args = getArguments();
        if (args != null) {
            // The JSON string is parsed here. A parse error is swallowed and leaves settingsArray
            // null, which the check below turns into the same error toast and back navigation.
            account = (Account) args.getSerializable("account");
            String json = args.getString("settings");
            if (json != null) {
                try {
                    settingsArray = new JSONArray(json);
                } catch (JSONException ignored) {}
            }
        }

        if (settingsArray == null || account == null) {
            ToastHelper.make(activity,"Pengaturan tidak ditemukan", Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
            // Without this return the builders would run with a null account or array.
            return;
        }

        // Registered before the screen is built, as the activity result API requires registration
        // before the fragment is started; the picked Uri goes to uploadLogo.
        logoPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), this::uploadLogo);
        // The XML supplies the root screen, and loadSettings removes everything in it before
        // adding its own entries.
        setPreferencesFromResource(R.xml.settings, rootKey);
        try {
            // A missing required field anywhere in the description throws here and closes the
            // screen with the exception's message.
            loadSettings();
        } catch (JSONException e) {
            ToastHelper.make(activity,e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Rebuilds the whole screen from settingsArray in array order, so saveSetting can call it
     * again after a refresh.
     */
    public void loadSettings() throws JSONException {
        if (settingsArray == null) {
            // This fallback list is used only when no array was set; display matches no case below
            // and only counts as seen.
            settingsArray = new JSONArray()
                .put("display")
                .put("pin")
                .put("print")
                .put("security");
        }

        PreferenceScreen screen = getPreferenceScreen();
        // Clearing first keeps a rebuild from stacking a second copy of every section.
        screen.removeAll();

        ArrayList<String> addedSections = new ArrayList<>();
        for (int i = 0; i < settingsArray.length(); i++) {
            // String entries place a fixed section at that spot. Every string is recorded,
            // including ones such as display or _pin that add nothing here.
            if (settingsArray.get(i) instanceof String) {
                addedSections.add(settingsArray.getString(i));
                switch (settingsArray.getString(i)) {
                    case "print":
                        addPrintSection(screen);
                        break;
                    case "pin":
                        addPinSection(screen);
                        break;
                    case "security":
                        addSecuritySection(screen);
                        break;
                }
            } else if (settingsArray.get(i) instanceof JSONObject) {
                // Object entries need title, enable and items, and every item needs type; a
                // missing one throws out of loadSettings.
                JSONObject catObj = settingsArray.getJSONObject(i);
                PreferenceCategory category = new PreferenceCategory(activity);
                category.setTitle(catObj.getString("title"));
                // A category with enable false disables every row inside it.
                category.setEnabled(catObj.getBoolean("enable"));
                category.setIconSpaceReserved(false);
                screen.addPreference(category);

                JSONArray itemsArray = catObj.getJSONArray("items");
                for (int j = 0; j < itemsArray.length(); j++) {
                    JSONObject item = itemsArray.getJSONObject(j);
                    String type = item.getString("type");
                    // Item types not listed here are skipped without error.
                    switch (type) {
                        case "switch":
                            addSwitchPreference(category, item);
                            break;
                        case "checkbox":
                            addCheckBoxPreference(category, item);
                            break;
                        case "dropDown":
                            addDropDownPreference(category, item);
                            break;
                        case "list":
                            addListPreference(category, item);
                            break;
                        case "multiSelectList":
                            addMultiSelectPreference(category, item);
                            break;
                        case "editText":
                            addEditTextPreference(category, item);
                            break;
                        case "url":
                            addUrlPreference(category, item);
                            break;
                    }
                }
            }
        }

        // Fixed sections not already placed are appended at the end, and listing the name with a
        // leading underscore suppresses it. Example: ["_print", {category}] gives the category,
        // then PIN, then security, and no print section.
        if (!addedSections.contains("pin") && !addedSections.contains("_pin")) {
            addPinSection(screen);
        }

        if (!addedSections.contains("print") && !addedSections.contains("_print")) {
            addPrintSection(screen);
        }

        if (!addedSections.contains("security") && !addedSections.contains("_security")) {
            addSecuritySection(screen);
        }
    }

    /**
     * Builds a server-driven switch; the checkbox, drop-down, list, multi-select and edit-text
     * builders below follow the same steps. The item must carry key, title, enable, summary and
     * defaultValue, or a JSONException ends the whole load.
     */
    private void addSwitchPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        SwitchPreference pref = new SwitchPreference(activity);
        String key = item.getString("key");
        // The row is stored under custom_set_ plus the server key. The clear-cache listeners and
        // saveSetting remove exactly this name, while the bare key is what goes to the server.
        pref.setKey("custom_set_" + key);
        pref.setTitle(item.getString("title"));
        pref.setEnabled(item.getBoolean("enable"));

        // An empty summary string leaves the preference with no summary, but the field itself must
        // exist.
        if (!item.getString("summary").isEmpty()) {
            pref.setSummary(item.getString("summary"));
        }

        // Runs before the preference joins the category, so its value is set while it is still
        // detached from preference storage.
        applyDefaultValue(pref, item);
        pref.setIconSpaceReserved(false);

        // A click drops the stored copy under the prefixed key; false lets the library carry on
        // with its own click handling.
        pref.setOnPreferenceClickListener((Preference p) -> onSwitchClearCache(pref, p));

        // Both flags are optional and default to false when absent.
        boolean requiresPin = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");

        // The lambda captures the prefixed preference and the raw key, and onSwitchChange decides
        // between a PIN prompt and a direct save.
        pref.setOnPreferenceChangeListener((Preference p, Object newVal) ->
                onSwitchChange(pref, requiresPin, key, item, refreshOnChange, p, newVal));

        category.addPreference(pref);
    }

    private void addCheckBoxPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        CheckBoxPreference pref = new CheckBoxPreference(activity);
        String key = item.getString("key");
        pref.setKey("custom_set_" + key);
        pref.setTitle(item.getString("title"));
        pref.setEnabled(item.getBoolean("enable"));

        if (!item.getString("summary").isEmpty()) {
            pref.setSummary(item.getString("summary"));
        }

        applyDefaultValue(pref, item);
        pref.setIconSpaceReserved(false);

        pref.setOnPreferenceClickListener((Preference p) -> onCheckBoxClearCache(pref, p));

        boolean requiresPin = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");

        pref.setOnPreferenceChangeListener((Preference p, Object newVal) ->
                onCheckBoxChange(pref, requiresPin, key, item, refreshOnChange, p, newVal));

        category.addPreference(pref);
    }

    private void addDropDownPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        // A list with no options is not added at all; applyDefaultValue has the same guard.
        if (item.getJSONArray("items").length() == 0) return;

        DropDownPreference pref = new DropDownPreference(activity);
        String key = item.getString("key");
        pref.setKey("custom_set_" + key);
        pref.setTitle(item.getString("title"));
        // Copies the title just set so the picker dialog shows the same text.
        pref.setDialogTitle(pref.getTitle());

        if (!item.getString("summary").isEmpty()) {
            pref.setSummary(item.getString("summary"));
        }

        pref.setEnabled(item.getBoolean("enable"));
        applyDefaultValue(pref, item);
        pref.setIconSpaceReserved(false);

        pref.setOnPreferenceClickListener((Preference p) -> onDropDownClearCache(pref, p));

        boolean requiresPin = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");

        pref.setOnPreferenceChangeListener((Preference p, Object newVal) ->
                onDropDownChange(pref, requiresPin, key, item, refreshOnChange, p, newVal));

        category.addPreference(pref);
    }

    private void addListPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        if (item.getJSONArray("items").length() == 0) return;

        ListPreference pref = new ListPreference(activity);
        String key = item.getString("key");
        pref.setKey("custom_set_" + key);
        pref.setTitle(item.getString("title"));
        pref.setDialogTitle(pref.getTitle());

        if (!item.getString("summary").isEmpty()) {
            pref.setSummary(item.getString("summary"));
        }

        pref.setEnabled(item.getBoolean("enable"));
        applyDefaultValue(pref, item);
        pref.setIconSpaceReserved(false);

        pref.setOnPreferenceClickListener((Preference p) -> onListClearCache(pref, p));

        boolean requiresPin = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");

        pref.setOnPreferenceChangeListener((Preference p, Object newVal) ->
                onListChange(pref, requiresPin, key, item, refreshOnChange, p, newVal));

        category.addPreference(pref);
    }

    private void addMultiSelectPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        // Unlike the drop-down and list builders there is no empty-items check, so a multi-select
        // with no options is still shown.
        MultiSelectListPreference pref = new MultiSelectListPreference(activity);
        String key = item.getString("key");
        pref.setKey("custom_set_" + key);
        pref.setTitle(item.getString("title"));
        pref.setDialogTitle(pref.getTitle());

        if (!item.getString("summary").isEmpty()) {
            pref.setSummary(item.getString("summary"));
        }

        pref.setEnabled(item.getBoolean("enable"));
        applyDefaultValue(pref, item);
        pref.setIconSpaceReserved(false);

        pref.setOnPreferenceClickListener((Preference p) -> onMultiSelectClearCache(pref, p));

        boolean requiresPin = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");

        pref.setOnPreferenceChangeListener((Preference p, Object newVal) ->
                onMultiSelectChange(pref, requiresPin, key, item, refreshOnChange, p, newVal));

        category.addPreference(pref);
    }

    private void addEditTextPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        EditTextPreference pref = new EditTextPreference(activity);
        String key = item.getString("key");
        pref.setKey("custom_set_" + key);
        pref.setDialogTitle(item.getString("title"));
        pref.setTitle(item.getString("title"));
        pref.setEnabled(item.getBoolean("enable"));

        if (!item.getString("summary").isEmpty()) {
            pref.setSummary(item.getString("summary"));
        }

        applyDefaultValue(pref, item);
        pref.setIconSpaceReserved(false);

        pref.setOnPreferenceClickListener((Preference p) -> onEditTextClearCache(pref, p));

        boolean requiresPin = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");

        pref.setOnPreferenceChangeListener((Preference p, Object newVal) ->
                onEditTextChange(pref, requiresPin, key, item, refreshOnChange, p, newVal));

        category.addPreference(pref);
    }

    /**
     * Builds a plain link row with no key, so nothing is stored; the item's defaultValue is the
     * URL opened on click.
     */
    private void addUrlPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        Preference pref = new Preference(activity);
        pref.setTitle(item.getString("title"));
        pref.setEnabled(item.getBoolean("enable"));

        if (!item.getString("summary").isEmpty()) {
            pref.setSummary(item.getString("summary"));
        }

        pref.setIconSpaceReserved(false);
        String url = item.getString("defaultValue");

        pref.setOnPreferenceClickListener((Preference p) -> onUrlClick(url, p));

        category.addPreference(pref);
    }

    /**
     * Hands the URL to the session to open and returns false so the click is not marked as
     * handled.
     */
    private boolean onUrlClick(String url, Preference p) {
        session.openUrl(url);
        return false;
    }

    /**
     * Removes the entry named by pref.getKey() from the session's preferences. The same pattern repeats
     * for every type below. Always returns false.
     */
    private boolean onCheckBoxClearCache(CheckBoxPreference pref, Preference p) {
        session.getPreferences()
                .edit()
                .remove(pref.getKey())
                .apply();

        return false;
    }

    private boolean onCheckBoxChange(CheckBoxPreference pref, boolean requiresPin, String key, JSONObject item, boolean refreshOnChange, Preference p, Object newVal) {
        // The widget is updated by hand because the false return below stops the library from
        // applying the change itself.
        pref.setChecked((Boolean) newVal);
        if (requiresPin) {
            // With PIN verification the widget keeps showing the new value while the dialog is
            // open. The callback then saves it with the PIN, or resets it to the item's
            // defaultValue on cancel.
            new PinDialog(activity)
                    .setListener(new CheckBoxPinCallback(this, pref, key, item, newVal, refreshOnChange, p))
                    .show();
        } else {
            // Without verification the value is sent at once with an empty PIN.
            saveSetting(pref, key, item, newVal.toString(), "", refreshOnChange, null);
        }
        return false;
    }

    private boolean onDropDownClearCache(DropDownPreference pref, Preference p) {
        session.getPreferences()
                .edit()
                .remove(pref.getKey())
                .apply();

        return false;
    }

    private boolean onDropDownChange(DropDownPreference pref, boolean requiresPin, String key, JSONObject item, boolean refreshOnChange, Preference p, Object newVal) {
        // Same flow as onCheckBoxChange, with the value applied as a string.
        pref.setValue(newVal.toString());
        if (requiresPin) {
            new PinDialog(activity)
                    .setListener(new DropDownPinCallback(this, pref, key, item, newVal, refreshOnChange, p))
                    .show();
        } else {
            saveSetting(pref, key, item, newVal.toString(), "", refreshOnChange, null);
        }
        return false;
    }

    private boolean onEditTextClearCache(EditTextPreference pref, Preference p) {
        session.getPreferences()
                .edit()
                .remove(pref.getKey())
                .apply();

        return false;
    }

    private boolean onEditTextChange(EditTextPreference pref, boolean requiresPin, String key, JSONObject item, boolean refreshOnChange, Preference p, Object newVal) {
        pref.setText(newVal.toString());
        if (requiresPin) {
            new PinDialog(activity)
                    .setListener(new EditTextPinCallback(this, pref, key, item, newVal, refreshOnChange, p))
                    .show();
        } else {
            saveSetting(pref, key, item, newVal.toString(), "", refreshOnChange, null);
        }
        return false;
    }

    private boolean onListClearCache(ListPreference pref, Preference p) {
        session.getPreferences()
                .edit()
                .remove(pref.getKey())
                .apply();

        return false;
    }

    private boolean onListChange(ListPreference pref, boolean requiresPin, String key, JSONObject item, boolean refreshOnChange, Preference p, Object newVal) {
        pref.setValue(newVal.toString());
        if (requiresPin) {
            new PinDialog(activity)
                    .setListener(new ListPinCallback(this, pref, key, item, newVal, refreshOnChange, p))
                    .show();
        } else {
            saveSetting(pref, key, item, newVal.toString(), "", refreshOnChange, null);
        }
        return false;
    }

    private boolean onMultiSelectClearCache(MultiSelectListPreference pref, Preference p) {
        session.getPreferences()
                .edit()
                .remove(pref.getKey())
                .apply();

        return false;
    }

    private boolean onMultiSelectChange(MultiSelectListPreference pref, boolean requiresPin, String key, JSONObject item, boolean refreshOnChange, Preference p, Object newVal) {
        // The library delivers the new selection as a set of entry values, which is set on the
        // widget before any save.
        Set<String> newSelection = (Set<String>) newVal;
        pref.setValues(newSelection);

        // Copies the set into an array for joining, in the set's iteration order.
        String[] selectedOptions = new String[newSelection.size()];
        int index = 0;
        for (String s : newSelection) {
            selectedOptions[index++] = s;
        }

        if (requiresPin) {
            new PinDialog(activity)
                    .setListener(new MultiSelectPinCallback(this, pref, key, item, newVal, refreshOnChange, p))
                    .show();
        } else {
            // The direct save sends the values comma-joined, so a selection of a and b becomes a,b
            // (or b,a, as the set orders them).
            saveSetting(pref, key, item, StringUtils.join(selectedOptions, ","), "", refreshOnChange, null);
        }
        return false;
    }

    private boolean onSwitchClearCache(SwitchPreference pref, Preference p) {
        session.getPreferences()
                .edit()
                .remove(pref.getKey())
                .apply();

        return false;
    }

    private boolean onSwitchChange(SwitchPreference pref, boolean requiresPin, String key, JSONObject item, boolean refreshOnChange, Preference p, Object newVal) {
        pref.setChecked((Boolean) newVal);
        if (requiresPin) {
            new PinDialog(activity)
                    .setListener(new SwitchPinCallback(this, pref, key, item, newVal, refreshOnChange, p))
                    .show();
        } else {
            saveSetting(pref, key, item, newVal.toString(), "", refreshOnChange, null);
        }
        return false;
    }

    /**
     * Writes the item's options and defaultValue onto a preference of any supported type. It is
     * called when building an item, when a PIN dialog is cancelled and when the server rejects a
     * change. A null item does nothing, and other preference types are left as they are.
     */
    final void applyDefaultValue(Preference pref, JSONObject item) throws JSONException {
        if (item == null) return;

        // DropDownPreference extends ListPreference, so this branch must come first or drop-downs
        // would fall into the list branch.
        if (pref instanceof DropDownPreference) {
            DropDownPreference dropList = (DropDownPreference) pref;
            JSONArray itemsArr = item.getJSONArray("items");
            if (itemsArr.length() == 0) return;

            // Options are parallel arrays: label i is shown for value i, and defaultValue selects
            // by value.
            String[] labels = new String[itemsArr.length()];
            String[] values = new String[itemsArr.length()];

            for (int i = 0; i < itemsArr.length(); i++) {
                JSONObject opt = itemsArr.getJSONObject(i);
                labels[i] = opt.getString("label");
                values[i] = opt.getString("value");
            }
            dropList.setEntries(labels);
            dropList.setEntryValues(values);
            dropList.setValue(item.getString("defaultValue"));

        } else if (pref instanceof ListPreference) {
            ListPreference list = (ListPreference) pref;
            JSONArray itemsArr = item.getJSONArray("items");
            if (itemsArr.length() <= 0) return;

            String[] labels = new String[itemsArr.length()];
            String[] values = new String[itemsArr.length()];

            for (int i = 0; i < itemsArr.length(); i++) {
                 JSONObject opt = itemsArr.getJSONObject(i);
                 labels[i] = opt.getString("label");
                 values[i] = opt.getString("value");
            }
            list.setEntries(labels);
            list.setEntryValues(values);
            list.setValue(item.getString("defaultValue"));

        } else if (pref instanceof MultiSelectListPreference) {
            MultiSelectListPreference multiList = (MultiSelectListPreference) pref;
            JSONArray itemsArr = item.getJSONArray("items");

            // The default for a multi-select is a comma-separated string, so a,b selects the
            // values a and b.
            Set<String> defaultSet = new HashSet<>(Arrays.asList(item.getString("defaultValue").split(",")));
            String[] labels = new String[itemsArr.length()];
            String[] values = new String[itemsArr.length()];

            for (int i = 0; i < itemsArr.length(); i++) {
                JSONObject opt = itemsArr.getJSONObject(i);
                labels[i] = opt.getString("label");
                values[i] = opt.getString("value");
            }

            multiList.setEntries(labels);
            multiList.setEntryValues(values);
            multiList.setValues(defaultSet);

        } else if (pref instanceof EditTextPreference) {
            EditTextPreference editText = (EditTextPreference) pref;
            editText.setText(item.getString("defaultValue"));

        } else if (pref instanceof SwitchPreference) {
            SwitchPreference switchPref = (SwitchPreference) pref;
            // setChecked shows the value now; setDefaultValue is what the library falls back to
            // when the preference is attached with no stored entry under its key.
            switchPref.setDefaultValue(item.getBoolean("defaultValue"));
            switchPref.setChecked(item.getBoolean("defaultValue"));

        } else if (pref instanceof CheckBoxPreference) {
            CheckBoxPreference checkBoxPref = (CheckBoxPreference) pref;
            checkBoxPref.setDefaultValue(item.getBoolean("defaultValue"));
            checkBoxPref.setChecked(item.getBoolean("defaultValue"));
        }
    }

    /**
     * Simpan pengaturan ke API
     */
    final void saveSetting(final Preference pref, String key, final JSONObject item, String value, String pin, final boolean refresh, final SettingSaveAction call) {
        // Sends one custom setting to the API and reacts to the reply. While the request runs, a
        // refreshing item gets a non-cancelable loading dialog and any other item is disabled;
        // both are undone in either callback.
        final LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(getContext())
                .setMessage(getString(R.string.loading_msg_text))
                .setCancelable(false)
                .build();

        if (refresh) {
            loading.show();
        } else if (pref != null) {
            pref.setEnabled(false);
        }

        // The session's base parameters are extended with the nested requests[settings] fields.
        // pin is empty for items without PIN verification, and refresh travels as 1 or 0.
        Map<String, String> params = session.createParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", key);
        params.put("requests[settings][value]", value);
        params.put("requests[settings][pin]", pin);
        params.put("requests[settings][refresh]", refresh ? "1" : "0");

        // The call is asynchronous, and the method returns before either callback runs.
        apiClient.post(session.getApiUrl("get"), params, new ApiClient.ApiCallback(){
            @Override
            public void onError(String response) {
                // The stored copy under the prefixed key is removed on both outcomes, so none
                // survives the request.
                session.getPreferences().edit().remove("custom_set_" + key).apply();
                if (refresh) {
                    loading.dismiss();
                } else if (pref != null) {
                    pref.setEnabled(true);
                }

                ToastHelper.make(getContext(), response, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }

            @Override
            public void onSuccess(String response) {
                session.getPreferences().edit().remove("custom_set_" + key).apply();
                if (refresh) {
                    loading.dismiss();
                } else if (pref != null) {
                    pref.setEnabled(true);
                }

                try {
                    JSONObject resObj = new JSONObject(response);
                    // Two success flags are checked: the outer one for the whole request and the
                    // inner one under settings for this change.
                    if (resObj.getBoolean("success")) {
                        if (resObj.has("settings")) {
                            if (resObj.getJSONObject("settings").getBoolean("success")) {
                                if (resObj.getJSONObject("settings").has("results")) {
                                    // The new array is only drawn on screen by the loadSettings
                                    // call below, so without refresh the change waits for the next
                                    // rebuild.
                                    settingsArray = resObj.getJSONObject("settings").getJSONArray("results");
                                }
                                if (resObj.getJSONObject("settings").has("message") && !resObj.getJSONObject("settings").getString("message").isEmpty()) {
                                    ToastHelper.make(getContext(), resObj.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.SUCCESS).show();
                                }
                            } else {
                                // A rejected change puts the widget back to the item's
                                // defaultValue, not to the value it had before.
                                if (pref != null) applyDefaultValue(pref, item);
                                if (resObj.getJSONObject("settings").has("message") && !resObj.getJSONObject("settings").getString("message").isEmpty()) {
                                    ToastHelper.make(getContext(), resObj.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                                }
                            }
                        }
                        // Refreshing items rebuild the screen from settingsArray whether or not
                        // the inner settings success was true.
                        if (refresh) {
                            loadSettings();
                        }
                    } else {
                        // On an outer failure only the top-level message is shown, and the widget
                        // keeps the new value.
                        ToastHelper.make(getContext(), resObj.getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    }
                } catch (JSONException e) {
                    // A malformed reply or a missing field shows the parser's message instead.
                    ToastHelper.make(getContext(), e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                }
            }
        });
    }

    interface SettingSaveAction {
    }

    // Seksi preferensi cetak
    private void addPrintSection(PreferenceScreen screen) {
        // Builds the print category from values already in the session preferences; each keyed
        // entry below is stored by the library under its key.
        PreferenceCategory cat = new PreferenceCategory(activity);
        cat.setTitle(R.string.dev_print);
        cat.setIconSpaceReserved(false);
        screen.addPreference(cat);

        // Ukuran kertas
        ListPreference size = new ListPreference(activity);
        size.setKey("print_size");
        size.setTitle(2131886563);
        // The summary shows the stored size, or 58mm when none is stored.
        String sizeVal = session.getPreferences().getString("print_size", "58mm");
        size.setSummary(sizeVal);

        // Entries and values are the same array, so the shown label equals the stored value.
        size.setEntries(session.getPrintSizes());
        size.setEntryValues(session.getPrintSizes());

        size.setDialogTitle(2131886563);
        // Index 0 is picked for 58mm and 1 for any other stored value, so the order of
        // getPrintSizes decides what each index means.
        size.setValueIndex(sizeVal.equals("58mm") ? 0 : 1);

        size.setIconSpaceReserved(false);
        // The shared listener maps the chosen size back to its label in the summary.
        size.setOnPreferenceChangeListener(summaryListener);
        cat.addPreference(size);

        // Header struk
        EditTextPreference header = new EditTextPreference(activity);
        header.setKey("print_header");
        header.setTitle(R.string.dev_header);
        header.setDialogTitle(R.string.dev_header);
        // bindSummaryListener below sets this summary again from the default shared preferences.
        header.setSummary(session.getPreferences().getString("print_header", ""));
        header.setIconSpaceReserved(false);
        bindSummaryListener(header);
        cat.addPreference(header);

        // Footer struk
        EditTextPreference footer = new EditTextPreference(activity);
        footer.setKey("print_footer");
        footer.setDialogTitle(getString(R.string.dev_footer));
        footer.setTitle(getString(R.string.dev_footer));
        footer.setSummary(session.getPreferences().getString("print_footer", ""));
        footer.setIconSpaceReserved(false);
        bindSummaryListener(footer);
        cat.addPreference(footer);

        // Tampilkan formulir input
        Preference showForms = new SwitchPreferenceCompat(activity);
        showForms.setKey("print_show_form");
        showForms.setTitle(getString(R.string.in_show_form));
        showForms.setSummary(getString(R.string.ph_show_form_sum));
        // On when nothing is stored, as the printer reads it.
        showForms.setDefaultValue(true);
        showForms.setIconSpaceReserved(false);
        cat.addPreference(showForms);

        // Logo struk: a tap opens the logo picker, and uploadLogo stores and previews the image.
        logoPreference = new ImagePreference(activity);
        logoPreference.setTitle(R.string.dev_display_logo);
        // false lets the library finish its normal click handling after the picker is launched.
        logoPreference.setOnPreferenceClickListener(preference -> { logoPicker.launch("image/*"); return false; });
        cat.addPreference(logoPreference);
    }

    /**
     * Konversi Bitmap ke Base64
     */
    private String bitmapToBase64(Bitmap bmp) {
        // PNG is lossless, so the quality argument has no effect; Base64.DEFAULT breaks the output
        // into lines.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Bind listener summary ke preference
     */
    private void bindSummaryListener(Preference pref) {
        pref.setOnPreferenceChangeListener(summaryListener);
        // Calls the listener once by hand so the summary shows the stored text as soon as the row
        // is built.
        summaryListener.onPreferenceChange(
            pref,
            PreferenceManager.getDefaultSharedPreferences(activity).getString(pref.getKey(), "")
        );
    }

    /**
     * Seksi PIN
     */
    private void addPinSection(PreferenceScreen screen) {
            // Builds two rows that each open a separate PIN activity; nothing here stores a value.
            PreferenceCategory cat = new PreferenceCategory(activity);
            cat.setTitle(R.string.dev_pin);
            cat.setIconSpaceReserved(false);
            screen.addPreference(cat);
        Preference editPin = new Preference(activity);
        editPin.setTitle(R.string.dev_pin_trx);
        editPin.setIconSpaceReserved(false);
        editPin.setOnPreferenceClickListener(preference -> {
            activity.startActivity(new Intent(activity, PinTrxActivity.class));
            return false;
        });
        cat.addPreference(editPin);
        Preference appPin = new Preference(activity);
        appPin.setTitle(R.string.dev_pin_app);
        appPin.setIconSpaceReserved(false);
        appPin.setOnPreferenceClickListener(preference -> {
            activity.startActivity(new Intent(activity, PinAppActivity.class));
            return false;
        });
        cat.addPreference(appPin);
    }

    /**
     * Posts all three security values together, so each change resends the full state read from
     * the three widgets. The changed row is disabled until a reply arrives. A rejected update
     * shows the message but leaves the widget at the new value.
     */
    private void sendSecurityUpdate(final Preference pref, String otpChannel, boolean loginNotify, boolean orderConfirm) {
        // Disabled before the request so the row cannot be changed again until a reply comes back.
        pref.setEnabled(false);
        Map<String, String> params = session.createParams();
        params.put("otp", otpChannel);
        // login_notify is sent as 1 or 0, and password_verify as yes or no.
        params.put("login_notify", loginNotify ? "1" : "0");
        params.put("password_verify", orderConfirm ? "yes" : "no");

        apiClient.post(session.getApiUrl("update-security"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String response) {
                // The row is re-enabled on both outcomes; an error response shows the raw response
                // text.
                pref.setEnabled(true);
                ToastHelper.make(getContext(), response, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }

            @Override
            public void onSuccess(String response) {
                pref.setEnabled(true);
                try {
                    JSONObject resObj = new JSONObject(response);
                    if (!resObj.getBoolean("success")) {
                        ToastHelper.make(getContext(), resObj.getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    }
                } catch (JSONException e) {
                    ToastHelper.make(getContext(), e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                }
            }
        });
    }

    // Seksi keamanan akun
    private void addSecuritySection(PreferenceScreen screen) {
        // Builds the account security category; its three keyed rows get their starting values
        // from the account rather than from settingsArray.
        PreferenceCategory cat = new PreferenceCategory(activity);
        cat.setTitle(R.string.dev_account_security);
        cat.setIconSpaceReserved(false);
        screen.addPreference(cat);

        // Pengaturan kata sandi
        Preference password = new Preference(activity);
        password.setTitle(R.string.dev_password);
        password.setSummary(R.string.dev_password_sum);
        password.setIconSpaceReserved(false);
        password.setOnPreferenceClickListener(preference -> {
            activity.startActivity(new Intent(activity, PasswordActivity.class));
            return false;
        });
        cat.addPreference(password);

        // Metode pengiriman kata sandi sementara
        String sms = getString(R.string.dev_sms);
        // Only the label is changed; the stored value for this option stays sms.
        sms = sms.replace("SMS", "WhatsApp");
        final String[] entries = {
            getString(R.string.dev_email),
            sms,
            getString(R.string.dev_off)
        };
        // Values line up with entries by index, and the summary lookups below rely on that.
        final String[] entriesValue = {
            "email",
            "sms",
            "none"
        };

        // Saluran OTP
        final ListPreference otpChannel = new ListPreference(activity);
        otpChannel.setKey("pref_otp");
        otpChannel.setTitle(R.string.dev_otp);
        otpChannel.setDialogTitle(R.string.dev_otp);
        // A null or empty OTP setting on the account shows as none.
        otpChannel.setValue(account.getSecurity().getOtp() != null && !account.getSecurity().getOtp().isEmpty() ? account.getSecurity().getOtp() : "none");
        int currentOtp = Arrays.asList(entriesValue).indexOf(otpChannel.getValue());
        // The starting summary is the label for the account's value, found by its index in the
        // value list.
        otpChannel.setSummary(entries[currentOtp]);
        otpChannel.setIconSpaceReserved(false);
        otpChannel.setEntries(entries);
        otpChannel.setEntryValues(entriesValue);
        cat.addPreference(otpChannel);

        final SwitchPreference loginNotify = new SwitchPreference(activity);
        loginNotify.setKey("pref_login_notify");
        loginNotify.setTitle(R.string.dev_account_status);
        loginNotify.setIconSpaceReserved(false);
        loginNotify.setSummary(R.string.dev_account_status_sum);
        // The account value is the default, used when no entry is stored under the key; each
        // listener below removes that entry after a change.
        loginNotify.setDefaultValue(account.getSecurity().isLoginNotify());
        loginNotify.setChecked(loginNotify.isChecked());
        cat.addPreference(loginNotify);

        final SwitchPreference passwordVerify = new SwitchPreference(activity);
        passwordVerify.setKey("pref_order_verify");
        passwordVerify.setTitle(R.string.dev_order_verify);
        passwordVerify.setIconSpaceReserved(false);
        passwordVerify.setSummary(R.string.dev_order_verify_sum);
        passwordVerify.setDefaultValue(account.getSecurity().isOrderVerify());
        passwordVerify.setChecked(passwordVerify.isChecked());
        cat.addPreference(passwordVerify);

        // Each security listener sets the widget itself, drops the stored entry, returns false so
        // the library stores nothing, and then posts the full state.
        otpChannel.setOnPreferenceChangeListener((Preference p, Object newVal) -> {
            otpChannel.setValue(newVal.toString());
            // The summary is the label at the index of the new value; for example, email gives the
            // first label.
            otpChannel.setSummary(entries[Arrays.asList(entriesValue).indexOf(newVal.toString())]);
            session.getPreferences().edit().remove(otpChannel.getKey()).apply();

            // The OTP value passed is the new one just set, and the two switches send their
            // current state.
            sendSecurityUpdate(otpChannel, otpChannel.getValue(), loginNotify.isChecked(), passwordVerify.isChecked());
            return false;
        });

        loginNotify.setOnPreferenceChangeListener((Preference p, Object newVal) -> {
            loginNotify.setChecked((Boolean) newVal);
            session.getPreferences().edit().remove(loginNotify.getKey()).apply();

            sendSecurityUpdate(loginNotify, otpChannel.getValue(), loginNotify.isChecked(), passwordVerify.isChecked());
            return false;
        });

        passwordVerify.setOnPreferenceChangeListener((Preference p, Object newVal) -> {
            passwordVerify.setChecked((Boolean) newVal);
            session.getPreferences().edit().remove(passwordVerify.getKey()).apply();

            sendSecurityUpdate(passwordVerify, otpChannel.getValue(), loginNotify.isChecked(), passwordVerify.isChecked());
            return false;
        });
    }

    /**
     * Simpan gambar terpilih sebagai logo cetak
     */
    private void uploadLogo(Uri uri) {
        // The picker returns no Uri when the user leaves without choosing, and then nothing
        // changes.
        if (uri == null) return;
        // A read failure is ignored, leaving the stored logo and the preview as they were.
        try {
            Bitmap original = MediaStore.Images.Media.getBitmap(
                activity.getContentResolver(), uri
            );
            // Both copies keep the source's aspect ratio at fixed widths: a 1000x500 image has
            // ratio 2.0 and gives 252x126 and 320x160.
            float ratio = (float) original.getWidth() / original.getHeight();
            int targetSmall = 252;
            int targetLarge = 320;

            int hSmall = Math.round(targetSmall / ratio);
            // filter false scales without smoothing.
            Bitmap small = Bitmap.createScaledBitmap(original, targetSmall, hSmall, false);

            int hLarge = Math.round(targetLarge / ratio);
            Bitmap large = Bitmap.createScaledBitmap(original, targetLarge, hLarge, false);

            // The larger copy is stored as Base64 under logo and print_use_logo is switched on;
            // the smaller one is only used for the preview.
            session.getPreferences()
                    .edit()
                    .putBoolean("print_use_logo", true)
                    .putString("logo", bitmapToBase64(large))
                    .apply();

            logoPreference.setLabel(SpannableString.valueOf(getString(R.string.dev_display_logo)), true);
            logoPreference.setImage(small, true);
        } catch (IOException ignore) {}
    }
}
