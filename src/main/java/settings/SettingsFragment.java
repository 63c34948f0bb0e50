package settings;

import core.AppSession;
import core.Account;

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
import androidx.preference.h_2;
import androidx.preference.k_2;

import app.favorites.ui.PinDialog;

import com.w38s.R;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;
import com.w38s.utils.ImagePreference;

import d.c_2;

import e.b_2;

import dialog.LoadingDialog;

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
public class SettingsFragment extends h_2 {

    /**
     * Set during setup. The screen closes before any preference is built if account or
     * settingsArray is null. A refresh reply can later replace settingsArray.
     */
    Activity activity;
    AppSession session;
    ApiClient apiClient;
    Account account;
    JSONArray settingsArray;

    // Launcher untuk memilih logo dari galeri
    c_2 logoPicker;
    // Preference khusus untuk logo cetak
    ImagePreference logoPreference;

    // Listener untuk menampilkan ringkasan nilai preference (summary)
    private static class SummaryListener implements Preference.d_2 {
        /**
         * For a list, the raw value is replaced by the entry label at the same index, and a value
         * not among the entries gives an empty label. Edit-text values are used as they are, and
         * any other preference is left alone. Always returns true.
         */
        @Override
        public boolean a(Preference pref, Object val) {
            String label = val.toString();

            if (pref instanceof ListPreference) {
                ListPreference list = (ListPreference) pref;
                int idx = list.R0(label);
                if (idx >= 0) {
                    label = list.S0()[idx].toString();
                } else {
                    label = "";
                }
            } else if (!(pref instanceof EditTextPreference)) {
                return true;
            }

            pref.A0(label);
            return true;
        }
    }

    /**
     * Holds no state, so this one instance is shared by every bound preference.
     */
    private final SummaryListener summaryListener = new SummaryListener();

    /**
     * Null arguments are left out of the bundle. Setup treats a missing account or settings string
     * as fatal and closes the screen.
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
    public void x(Bundle savedInstanceState, String rootKey) {
        activity = requireActivity();
        session = AppSession.getInstance(getContext());
        apiClient = new ApiClient(activity);

        Bundle args = getArguments();
        if (args != null) {
            account = (Account) args.getSerializable("account");
            String json = args.getString("settings");
            if (json != null) {
                // Malformed JSON is swallowed here. settingsArray stays null, and the check below
                // closes the screen.
                try {
                    settingsArray = new JSONArray(json);
                } catch (JSONException ignored) {}
            }
        }

        // Both are required: the security section reads the account, and the dynamic layout reads
        // settingsArray.
        if (settingsArray == null || account == null) {
            ToastHelper.makeText(activity,"Pengaturan tidak ditemukan", Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
            requireActivity().getOnBackPressedDispatcher().l();
            return;
        }

        // Activity-result launchers must be registered before the fragment is started, so this
        // happens during setup and not when a logo is picked.
        logoPicker = registerForActivityResult(new b_2(), this::uploadLogo);
        F(R.xml.settings, rootKey);
        // A missing required key in any category or item aborts the whole build. Its message is
        // shown and the screen closes.
        try {
            loadSettings();
        } catch (JSONException e) {
            ToastHelper.makeText(activity,e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
            requireActivity().getOnBackPressedDispatcher().l();
        }
    }

    /**
     * Builds the screen from settingsArray in its own order. String entries name built-in
     * sections, and objects are server-defined categories. This also runs again after a save that
     * asked for a refresh.
     */
    public void loadSettings() throws JSONException {
        // Default order when nothing is held. Setup never gets here with a null array, so this
        // only serves later calls.
        if (settingsArray == null) {
            settingsArray = new JSONArray()
                .put("display")
                .put("pin")
                .put("print")
                .put("security");
        }

        PreferenceScreen screen = t();
        screen.S0();

        ArrayList<String> addedSections = new ArrayList<>();
        for (int i = 0; i < settingsArray.length(); i++) {
            // Every string is recorded, known or not, so a name without a case adds nothing but
            // still counts. A repeated name adds its section again. Entries that are neither
            // string nor object are ignored.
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
                JSONObject catObj = settingsArray.getJSONObject(i);
                PreferenceCategory category = new PreferenceCategory(activity);
                category.D0(catObj.getString("title"));
                category.n0(catObj.getBoolean("enable"));
                category.r0(false);
                screen.K0(category);

                JSONArray itemsArray = catObj.getJSONArray("items");
                for (int j = 0; j < itemsArray.length(); j++) {
                    JSONObject item = itemsArray.getJSONObject(j);
                    String type = item.getString("type");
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

        // Built-in sections not named above are appended after everything else. A name prefixed
        // with "_" hides that section instead: ["_pin", "print"] gives print in place, no PIN
        // section, then security at the end.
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
     * Every builder below requires key, title, enable, summary and defaultValue in the item.
     * pinVerification and refreshOnChange are optional and default to false.
     */
    private void addSwitchPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        SwitchPreference pref = new SwitchPreference(activity);
        String key = item.getString("key");
        // The local key carries the "custom_set_" prefix. The server only ever gets the bare key,
        // and saveSetting removes the prefixed entry after each reply.
        pref.t0("custom_set_" + key);
        pref.D0(item.getString("title"));
        pref.n0(item.getBoolean("enable"));

        // An empty summary string is not applied.
        if (!item.getString("summary").isEmpty()) {
            pref.A0(item.getString("summary"));
        }

        applyDefaultValue(pref, item);
        pref.r0(false);

        pref.x0((Preference p) -> onSwitchValueCleared(pref, p));

        boolean requiresPin = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");

        pref.w0((Preference p, Object newVal) ->
                onSwitchChange(pref, requiresPin, key, item, refreshOnChange, p, newVal));

        category.K0(pref);
    }

    private void addCheckBoxPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        CheckBoxPreference pref = new CheckBoxPreference(activity);
        String key = item.getString("key");
        pref.t0("custom_set_" + key);
        pref.D0(item.getString("title"));
        pref.n0(item.getBoolean("enable"));

        if (!item.getString("summary").isEmpty()) {
            pref.A0(item.getString("summary"));
        }

        applyDefaultValue(pref, item);
        pref.r0(false);

        pref.x0((Preference p) -> onCheckBoxClearCache(pref, p));

        boolean requiresPin = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");

        pref.w0((Preference p, Object newVal) ->
                onCheckBoxChange(pref, requiresPin, key, item, refreshOnChange, p, newVal));

        category.K0(pref);
    }

    private void addDropDownPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        // Without options, the item is not added to the category at all.
        if (item.getJSONArray("items").length() == 0) return;

        DropDownPreference pref = new DropDownPreference(activity);
        String key = item.getString("key");
        pref.t0("custom_set_" + key);
        pref.D0(item.getString("title"));
        pref.Q0(pref.B());

        if (!item.getString("summary").isEmpty()) {
            pref.A0(item.getString("summary"));
        }

        pref.n0(item.getBoolean("enable"));
        applyDefaultValue(pref, item);
        pref.r0(false);

        pref.x0((Preference p) -> onDropDownClearCache(pref, p));

        boolean requiresPin = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");

        pref.w0((Preference p, Object newVal) ->
                onDropDownChange(pref, requiresPin, key, item, refreshOnChange, p, newVal));

        category.K0(pref);
    }

    private void addListPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        // Without options, the item is not added to the category at all.
        if (item.getJSONArray("items").length() == 0) return;

        ListPreference pref = new ListPreference(activity);
        String key = item.getString("key");
        pref.t0("custom_set_" + key);
        pref.D0(item.getString("title"));
        pref.Q0(pref.B());

        if (!item.getString("summary").isEmpty()) {
            pref.A0(item.getString("summary"));
        }

        pref.n0(item.getBoolean("enable"));
        applyDefaultValue(pref, item);
        pref.r0(false);

        pref.x0((Preference p) -> onListClearCache(pref, p));

        boolean requiresPin = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");

        pref.w0((Preference p, Object newVal) ->
                onListChange(pref, requiresPin, key, item, refreshOnChange, p, newVal));

        category.K0(pref);
    }

    private void addMultiSelectPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        // Unlike the two list builders, an empty items array still adds this preference, with no
        // options.
        MultiSelectListPreference pref = new MultiSelectListPreference(activity);
        String key = item.getString("key");
        pref.t0("custom_set_" + key);
        pref.D0(item.getString("title"));
        pref.Q0(pref.B());

        if (!item.getString("summary").isEmpty()) {
            pref.A0(item.getString("summary"));
        }

        pref.n0(item.getBoolean("enable"));
        applyDefaultValue(pref, item);
        pref.r0(false);

        pref.x0((Preference p) -> onMultiSelectClearCache(pref, p));

        boolean requiresPin = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");

        pref.w0((Preference p, Object newVal) ->
                onMultiSelectChange(pref, requiresPin, key, item, refreshOnChange, p, newVal));

        category.K0(pref);
    }

    private void addEditTextPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        EditTextPreference pref = new EditTextPreference(activity);
        String key = item.getString("key");
        pref.t0("custom_set_" + key);
        pref.Q0(item.getString("title"));
        pref.D0(item.getString("title"));
        pref.n0(item.getBoolean("enable"));

        if (!item.getString("summary").isEmpty()) {
            pref.A0(item.getString("summary"));
        }

        applyDefaultValue(pref, item);
        pref.r0(false);

        pref.x0((Preference p) -> onEditTextClearCache(pref, p));

        boolean requiresPin = item.has("pinVerification") && item.getBoolean("pinVerification");
        boolean refreshOnChange = item.has("refreshOnChange") && item.getBoolean("refreshOnChange");

        pref.w0((Preference p, Object newVal) ->
                onEditTextChange(pref, requiresPin, key, item, refreshOnChange, p, newVal));

        category.K0(pref);
    }

    /**
     * defaultValue holds the URL to open. This preference gets no key, and nothing is saved for
     * it.
     */
    private void addUrlPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        Preference pref = new Preference(activity);
        pref.D0(item.getString("title"));
        pref.n0(item.getBoolean("enable"));

        if (!item.getString("summary").isEmpty()) {
            pref.A0(item.getString("summary"));
        }

        pref.r0(false);
        String url = item.getString("defaultValue");

        pref.x0((Preference p) -> onUrlClick(url, p));

        category.K0(pref);
    }

    private boolean onUrlClick(String url, Preference p) {
        session.openUrl(url);
        return false;
    }

    /**
     * Removes the entry named by pref.o() from the session's preferences. The same pattern repeats
     * for every type below. Always returns false.
     */
    private boolean onCheckBoxClearCache(CheckBoxPreference pref, Preference p) {
        session.getPreferences()
                .edit()
                .remove(pref.o())
                .apply();

        return false;
    }

    private boolean onCheckBoxChange(CheckBoxPreference pref, boolean requiresPin, String key, JSONObject item, boolean refreshOnChange, Preference p, Object newVal) {
        // The new state shows at once, before any PIN prompt. A cancelled prompt or a rejected
        // save restores the item's defaultValue, not the previous state. Returns false on every
        // path.
        pref.K0((Boolean) newVal);
        if (requiresPin) {
            new PinDialog(activity)
                    .setListener(new CheckBoxPinCallback(this, pref, key, item, newVal, refreshOnChange, p))
                    .show();
        } else {
            saveSetting(pref, key, item, newVal.toString(), "", refreshOnChange, null);
        }
        return false;
    }

    private boolean onDropDownClearCache(DropDownPreference pref, Preference p) {
        session.getPreferences()
                .edit()
                .remove(pref.o())
                .apply();

        return false;
    }

    private boolean onDropDownChange(DropDownPreference pref, boolean requiresPin, String key, JSONObject item, boolean refreshOnChange, Preference p, Object newVal) {
        // Same flow as the checkbox handler, with the value applied and sent as a string.
        pref.Z0(newVal.toString());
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
                .remove(pref.o())
                .apply();

        return false;
    }

    private boolean onEditTextChange(EditTextPreference pref, boolean requiresPin, String key, JSONObject item, boolean refreshOnChange, Preference p, Object newVal) {
        pref.T0(newVal.toString());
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
                .remove(pref.o())
                .apply();

        return false;
    }

    private boolean onListChange(ListPreference pref, boolean requiresPin, String key, JSONObject item, boolean refreshOnChange, Preference p, Object newVal) {
        pref.Z0(newVal.toString());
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
                .remove(pref.o())
                .apply();

        return false;
    }

    private boolean onMultiSelectChange(MultiSelectListPreference pref, boolean requiresPin, String key, JSONObject item, boolean refreshOnChange, Preference p, Object newVal) {
        Set<String> newSelection = (Set<String>) newVal;
        pref.W0(newSelection);

        // Joined with commas in the set's iteration order, so {"a","b"} may become "a,b" or "b,a".
        // defaultValue is split on the same comma.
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
            saveSetting(pref, key, item, StringUtils.join(selectedOptions, ","), "", refreshOnChange, null);
        }
        return false;
    }

    /**
     * Same removal pattern as the other types. Always returns false.
     */
    private boolean onSwitchValueCleared(SwitchPreference pref, Preference p) {
        session.getPreferences()
                .edit()
                .remove(pref.o())
                .apply();

        return false;
    }

    private boolean onSwitchChange(SwitchPreference pref, boolean requiresPin, String key, JSONObject item, boolean refreshOnChange, Preference p, Object newVal) {
        // Same flow as the checkbox handler: shown first, then sent with or without a PIN.
        pref.K0((Boolean) newVal);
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
     * Resets pref from item: options plus defaultValue for lists, and defaultValue alone for text
     * and toggles. This runs at build time and also rolls back after a cancelled PIN or a rejected
     * save. A null item does nothing.
     */
    final void applyDefaultValue(Preference pref, JSONObject item) throws JSONException {
        if (item == null) return;

        // DropDownPreference extends ListPreference, so it must be tested first or the list branch
        // would catch it.
        if (pref instanceof DropDownPreference) {
            DropDownPreference dropList = (DropDownPreference) pref;
            JSONArray itemsArr = item.getJSONArray("items");
            if (itemsArr.length() == 0) return;

            // labels and values are parallel arrays: option i has label labels[i] and value
            // values[i].
            String[] labels = new String[itemsArr.length()];
            String[] values = new String[itemsArr.length()];

            for (int i = 0; i < itemsArr.length(); i++) {
                JSONObject opt = itemsArr.getJSONObject(i);
                labels[i] = opt.getString("label");
                values[i] = opt.getString("value");
            }
            dropList.X0(labels);
            dropList.Y0(values);
            dropList.Z0(item.getString("defaultValue"));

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
            list.X0(labels);
            list.Y0(values);
            list.Z0(item.getString("defaultValue"));

        } else if (pref instanceof MultiSelectListPreference) {
            MultiSelectListPreference multiList = (MultiSelectListPreference) pref;
            JSONArray itemsArr = item.getJSONArray("items");

            // defaultValue is a comma list: "a,b,a" gives the set {a, b}, so order and duplicates
            // are lost.
            Set<String> defaultSet = new HashSet<>(Arrays.asList(item.getString("defaultValue").split(",")));
            String[] labels = new String[itemsArr.length()];
            String[] values = new String[itemsArr.length()];

            for (int i = 0; i < itemsArr.length(); i++) {
                JSONObject opt = itemsArr.getJSONObject(i);
                labels[i] = opt.getString("label");
                values[i] = opt.getString("value");
            }

            multiList.U0(labels);
            multiList.V0(values);
            multiList.W0(defaultSet);

        } else if (pref instanceof EditTextPreference) {
            EditTextPreference editText = (EditTextPreference) pref;
            editText.T0(item.getString("defaultValue"));

        } else if (pref instanceof SwitchPreference) {
            SwitchPreference switchPref = (SwitchPreference) pref;
            // defaultValue must be a JSON boolean for toggles.
            switchPref.m0(item.getBoolean("defaultValue"));
            switchPref.K0(item.getBoolean("defaultValue"));

        } else if (pref instanceof CheckBoxPreference) {
            CheckBoxPreference checkBoxPref = (CheckBoxPreference) pref;
            checkBoxPref.m0(item.getBoolean("defaultValue"));
            checkBoxPref.K0(item.getBoolean("defaultValue"));
        }
    }

    /**
     * Simpan pengaturan ke API
     */
    final void saveSetting(final Preference pref, String key, final JSONObject item, String value, String pin, final boolean refresh, final SettingSaveAction call) {
        // With refresh, a non-cancelable loading dialog covers the screen and the layout is
        // rebuilt from the reply. Otherwise only pref is disabled until a reply arrives.
        final LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(getContext())
                .setMessage(getString(R.string.loading_msg_text))
                .setCancelable(false)
                .build();

        if (refresh) {
            loading.show();
        } else if (pref != null) {
            pref.n0(false);
        }

        // pin is empty when no PIN was asked for. refresh is sent as "1" or "0".
        Map<String, String> params = session.getDefaultParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", key);
        params.put("requests[settings][value]", value);
        params.put("requests[settings][pin]", pin);
        params.put("requests[settings][refresh]", refresh ? "1" : "0");

        apiClient.post(session.getUrl("get"), params, new ApiClient.ApiCallback(){
            @Override
            public void onSuccess(String response) {
                // The prefixed local entry is dropped on every reply, whatever its outcome.
                session.getPreferences().edit().remove("custom_set_" + key).apply();
                if (refresh) {
                    loading.dismiss();
                } else if (pref != null) {
                    pref.n0(true);
                }

                ToastHelper.makeText(getContext(), response, Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
            }

            @Override
            public void onError(String response) {
                session.getPreferences().edit().remove("custom_set_" + key).apply();
                if (refresh) {
                    loading.dismiss();
                } else if (pref != null) {
                    pref.n0(true);
                }

                // settings.success decides this item's outcome. If true, settings.results may
                // replace settingsArray. If false, pref is reset to the item's defaultValue.
                // Messages show only when non-empty.
                try {
                    JSONObject resObj = new JSONObject(response);
                    if (resObj.getBoolean("success")) {
                        if (resObj.has("settings")) {
                            if (resObj.getJSONObject("settings").getBoolean("success")) {
                                if (resObj.getJSONObject("settings").has("results")) {
                                    settingsArray = resObj.getJSONObject("settings").getJSONArray("results");
                                }
                                if (resObj.getJSONObject("settings").has("message") && !resObj.getJSONObject("settings").getString("message").isEmpty()) {
                                    ToastHelper.makeText(getContext(), resObj.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS).show();
                                }
                            } else {
                                if (pref != null) applyDefaultValue(pref, item);
                                if (resObj.getJSONObject("settings").has("message") && !resObj.getJSONObject("settings").getString("message").isEmpty()) {
                                    ToastHelper.makeText(getContext(), resObj.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                                }
                            }
                        }
                        // The rebuild runs whenever refresh was asked and the outer success is
                        // true, even if settings.success was false.
                        if (refresh) {
                            loadSettings();
                        }
                    } else {
                        ToastHelper.makeText(getContext(), resObj.getString("message"), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                    }
                } catch (JSONException e) {
                    ToastHelper.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                }
            }
        });
    }

    interface SettingSaveAction {
    }

    // Seksi preferensi cetak
    private void addPrintSection(PreferenceScreen screen) {
        PreferenceCategory cat = new PreferenceCategory(activity);
        cat.C0(R.string.dev_print);
        cat.r0(false);
        screen.K0(cat);

        // Ukuran kertas
        ListPreference size = new ListPreference(activity);
        size.t0("print_size");
        size.C0(2131886563);
        // Defaults to 58mm when nothing is stored.
        String sizeVal = session.getPreferences().getString("print_size", "58mm");
        size.A0(sizeVal);

        // Entries and values are the same array, so each stored value is also its label.
        size.X0(session.getPrintSizes());
        size.Y0(session.getPrintSizes());

        size.P0(2131886563);
        // Index 0 is selected only for "58mm", and any other stored size selects index 1. The
        // sizes list is expected to start with 58mm.
        size.a1(sizeVal.equals("58mm") ? 0 : 1);

        size.r0(false);
        cat.K0(size);

        // Header struk
        EditTextPreference header = new EditTextPreference(activity);
        header.t0("print_header");
        header.C0(R.string.dev_header);
        header.P0(R.string.dev_header);
        header.A0(session.getPreferences().getString("print_header", ""));
        header.r0(false);
        bindSummaryListener(header);
        cat.K0(header);

        // Footer struk
        EditTextPreference footer = new EditTextPreference(activity);
        footer.t0("print_footer");
        footer.Q0(getString(R.string.dev_footer));
        footer.D0(getString(R.string.dev_footer));
        footer.A0(session.getPreferences().getString("print_footer", ""));
        footer.r0(false);
        bindSummaryListener(footer);
        cat.K0(footer);

        // Tampilkan formulir input
        Preference showForms = new SwitchPreferenceCompat(activity);
        showForms.t0("print_show_form");
        showForms.D0(getString(R.string.in_show_form));
        showForms.A0(getString(R.string.ph_show_form_sum));
        showForms.r0(false);
        cat.K0(showForms);
    }

    /**
     * Konversi Bitmap ke Base64
     */
    private String bitmapToBase64(Bitmap bmp) {
        // PNG is lossless, so the quality argument 100 has no effect. Base64.DEFAULT inserts line
        // breaks into the output.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Bind listener summary ke preference
     */
    private void bindSummaryListener(Preference pref) {
        pref.w0(summaryListener);
        // Run once with the value read for this preference, or empty if none, so the text matches
        // before any change.
        summaryListener.a(
            pref,
            k_2.b(activity).getString(pref.o(), "")
        );
    }

    /**
     * Seksi PIN
     */
    private void addPinSection(PreferenceScreen screen) {
            // Both entries only open their activity; nothing is stored here.
            PreferenceCategory cat = new PreferenceCategory(activity);
            cat.C0(R.string.dev_pin);
            cat.r0(false);
            screen.K0(cat);
        Preference editPin = new Preference(activity);
        editPin.C0(R.string.dev_pin_trx);
        editPin.r0(false);
        editPin.x0(preference -> {
            activity.startActivity(new Intent(activity, PinTrxActivity.class));
            return false;
        });
        cat.K0(editPin);
        Preference appPin = new Preference(activity);
        appPin.C0(R.string.dev_pin_app);
        appPin.r0(false);
        appPin.x0(preference -> {
            activity.startActivity(new Intent(activity, PinAppActivity.class));
            return false;
        });
        cat.K0(appPin);
    }

    /**
     * The endpoint takes all three security values together, so each change resends the other two
     * unchanged. pref stays disabled until either callback runs. login_notify is sent as "1"/"0",
     * while password_verify is sent as "yes"/"no".
     */
    private void sendSecurityUpdate(final Preference pref, String otpChannel, boolean loginNotify, boolean orderConfirm) {
        pref.n0(false);
        Map<String, String> params = session.getDefaultParams();
        params.put("otp", otpChannel);
        params.put("login_notify", loginNotify ? "1" : "0");
        params.put("password_verify", orderConfirm ? "yes" : "no");

        apiClient.post(session.getUrl("update-security"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                pref.n0(true);
                ToastHelper.makeText(getContext(), response, Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
            }

            @Override
            public void onError(String response) {
                pref.n0(true);
                try {
                    JSONObject resObj = new JSONObject(response);
                    // Only an explicit success of false shows the server's message.
                    if (!resObj.getBoolean("success")) {
                        ToastHelper.makeText(getContext(), resObj.getString("message"), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                    }
                } catch (JSONException e) {
                    ToastHelper.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                }
            }
        });
    }

    // Seksi keamanan akun
    private void addSecuritySection(PreferenceScreen screen) {
        PreferenceCategory cat = new PreferenceCategory(activity);
        cat.C0(R.string.dev_account_security);
        cat.r0(false);
        screen.K0(cat);

        // Pengaturan kata sandi
        Preference password = new Preference(activity);
        password.C0(R.string.dev_password);
        password.z0(R.string.dev_password_sum);
        password.r0(false);
        password.x0(preference -> {
            activity.startActivity(new Intent(activity, PasswordActivity.class));
            return false;
        });
        cat.K0(password);

        // Metode pengiriman kata sandi sementara
        String sms = getString(R.string.dev_sms);
        session.getDomain().equals("shop.example");
        // The middle option is always labelled WhatsApp, while its value stays "sms".
        sms = sms.replace("SMS", "WhatsApp");
        // entries and entriesValue are parallel by index.
        final String[] entries = {
            getString(R.string.dev_email),
            sms,
            getString(R.string.dev_off)
        };
        final String[] entriesValue = {
            "email",
            "sms",
            "none"
        };

        // Saluran OTP
        final ListPreference otpChannel = new ListPreference(activity);
        otpChannel.t0("pref_otp");
        otpChannel.C0(R.string.dev_otp);
        otpChannel.P0(R.string.dev_otp);
        // A null or empty OTP from the account falls back to "none".
        otpChannel.Z0(account.getSecurity().getOtp() != null && !account.getSecurity().getOtp().isEmpty() ? account.getSecurity().getOtp() : "none");
        // The account's OTP must be email, sms or none. Any other value gives index -1, and the
        // label lookup throws.
        int currentOtp = Arrays.asList(entriesValue).indexOf(otpChannel.V0());
        otpChannel.A0(entries[currentOtp]);
        otpChannel.r0(false);
        otpChannel.X0(entries);
        otpChannel.Y0(entriesValue);
        cat.K0(otpChannel);

        final SwitchPreference loginNotify = new SwitchPreference(activity);
        loginNotify.t0("pref_login_notify");
        loginNotify.C0(R.string.dev_account_status);
        loginNotify.r0(false);
        loginNotify.z0(R.string.dev_account_status_sum);
        loginNotify.m0(account.getSecurity().isLoginNotify());
        loginNotify.K0(loginNotify.J0());
        cat.K0(loginNotify);

        final SwitchPreference passwordVerify = new SwitchPreference(activity);
        passwordVerify.t0("pref_order_verify");
        passwordVerify.C0(R.string.dev_order_verify);
        passwordVerify.r0(false);
        passwordVerify.z0(R.string.dev_order_verify_sum);
        passwordVerify.m0(account.getSecurity().isOrderVerify());
        passwordVerify.K0(passwordVerify.J0());
        cat.K0(passwordVerify);

        // Each listener applies its new value first and drops the locally stored entry. It then
        // sends all three current values.
        otpChannel.w0((Preference p, Object newVal) -> {
            otpChannel.Z0(newVal.toString());
            otpChannel.A0(entries[Arrays.asList(entriesValue).indexOf(newVal.toString())]);
            session.getPreferences().edit().remove(otpChannel.o()).apply();

            String selectedValues = otpChannel.V0();
            sendSecurityUpdate(otpChannel, selectedValues, loginNotify.J0(), passwordVerify.J0());
            return false;
        });

        loginNotify.w0((Preference p, Object newVal) -> {
            loginNotify.K0((Boolean) newVal);
            session.getPreferences().edit().remove(loginNotify.o()).apply();

            sendSecurityUpdate(loginNotify, otpChannel.V0(), loginNotify.J0(), passwordVerify.J0());
            return false;
        });

        passwordVerify.w0((Preference p, Object newVal) -> {
            passwordVerify.K0((Boolean) newVal);
            session.getPreferences().edit().remove(passwordVerify.o()).apply();

            sendSecurityUpdate(passwordVerify, otpChannel.V0(), loginNotify.J0(), passwordVerify.J0());
            return false;
        });
    }

    /**
     * Simpan gambar terpilih sebagai logo cetak
     */
    private void uploadLogo(Uri uri) {
        // A null uri means nothing was picked.
        if (uri == null) return;
        // If the image cannot be read, nothing is stored or shown.
        try {
            Bitmap original = MediaStore.Images.Media.getBitmap(
                activity.getContentResolver(), uri
            );
            // Heights keep the aspect ratio at fixed widths. A 1000x500 image has ratio 2.0,
            // giving 252x126 for display and 320x160 for storage.
            float ratio = (float) original.getWidth() / original.getHeight();
            int targetSmall = 252;
            int targetLarge = 320;

            int hSmall = Math.round(targetSmall / ratio);
            Bitmap small = Bitmap.createScaledBitmap(original, targetSmall, hSmall, false);

            int hLarge = Math.round(targetLarge / ratio);
            Bitmap large = Bitmap.createScaledBitmap(original, targetLarge, hLarge, false);

            // Only the larger copy is stored, Base64-encoded, and the logo flag is switched on in
            // the same edit.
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
