/*
 * Carries one multi-select change through a PIN dialog opened by
 * SettingsFragment.onMultiSelectChange for PIN-verified items. The held value is the selection set
 * from the change listener. A PIN sends it through saveSetting, and a cancel rebuilds the options
 * and resets the selection from the item's comma-separated defaultValue.
 */
package settings;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

import app.favorites.ui.PinDialog;

 class MultiSelectPinCallback implements PinDialog.PinListener {
    final SettingsFragment settingsFragment;
    final MultiSelectListPreference preference;
    final String key;
    final JSONObject item;
    final Object value;
    final boolean refresh;
    final Preference basePreference;

    MultiSelectPinCallback(SettingsFragment settingsFragment, MultiSelectListPreference preference, String key, JSONObject item, Object value, boolean refresh, Preference basePreference) {
        this.settingsFragment = settingsFragment;
        this.preference = preference;
        this.key = key;
        this.item = item;
        this.value = value;
        this.refresh = refresh;
        this.basePreference = basePreference;
    }

    @Override
    public void onPinEntered(PinDialog dialog, String pin) {
        dialog.dismiss();
        settingsFragment.saveSetting(preference, key, item, value.toString(), pin, refresh, null);
    }

    @Override
    public void onCancelled(PinDialog dialog) {
        // Reset errors from a malformed item are ignored so the dismiss below still runs.
        try {
            settingsFragment.applyDefaultValue(basePreference, item);
        } catch (JSONException ignored) {}
        dialog.dismiss();
    }
}
