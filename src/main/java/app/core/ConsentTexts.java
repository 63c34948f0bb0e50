package app.core;

import android.content.Context;

import com.w38s.R;

import org.json.JSONObject;

/**
 * The texts shown before and after the app asks for a permission, and the policy that says
 * whether the location step is taken and whether refusing it ends the app. They come from the
 * app config ({@code location_consent}, {@code camera_consent}); missing texts fall back to the
 * app's own.
 */
public class ConsentTexts {

    private final LocationConsent locationConsent;
    private final ConsentText consentText;

    ConsentTexts(Context context, JSONObject config) {
        JSONObject location = config.optJSONObject("location_consent");
        if (location == null) {
            location = new JSONObject();
        }
        locationConsent = new LocationConsent(
                new Policy(location.optBoolean("enabled", false), location.optBoolean("mandatory", false)),
                text(location, "disclosure_message", context.getString(R.string.location_disclosure_core)),
                text(location, "gps_disabled_message", context.getString(R.string.location_gps_disabled_core)),
                text(location, "denied_message", ""));

        JSONObject camera = config.optJSONObject("camera_consent");
        if (camera == null) {
            camera = new JSONObject();
        }
        consentText = new ConsentText(
                text(camera, "rationale_message", context.getString(R.string.camera_rationale_core)),
                text(camera, "denied_message", ""));
    }

    private static String text(JSONObject json, String key, String def) {
        String value = json.optString(key, def);
        return value != null && !value.equals("null") ? value : def;
    }

    /**
     * The location step before login and registration.
     */
    public LocationConsent getLocationConsent() {
        return locationConsent;
    }

    /**
     * The camera permission asked for identity photos.
     */
    public ConsentText getConsentText() {
        return consentText;
    }

    /**
     * Whether the location step is taken, and whether refusing it ends the app.
     */
    public static class Policy {
        private final boolean enabled;
        private final boolean mandatory;

        Policy(boolean enabled, boolean mandatory) {
            this.enabled = enabled;
            this.mandatory = mandatory;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isMandatory() {
            return mandatory;
        }
    }

    /**
     * Location consent: the policy and the HTML texts of the disclosure, the GPS-off dialog and
     * the refusal ("" = no refusal dialog).
     */
    public static class LocationConsent {
        private final Policy policy;
        private final String disclosureMessage;
        private final String gpsDisabledMessage;
        private final String deniedMessage;

        LocationConsent(Policy policy, String disclosureMessage, String gpsDisabledMessage, String deniedMessage) {
            this.policy = policy;
            this.disclosureMessage = disclosureMessage;
            this.gpsDisabledMessage = gpsDisabledMessage;
            this.deniedMessage = deniedMessage;
        }

        public Policy getPolicy() {
            return policy;
        }

        public String getDisclosureMessage() {
            return disclosureMessage;
        }

        public String getGpsDisabledMessage() {
            return gpsDisabledMessage;
        }

        public String getDeniedMessage() {
            return deniedMessage;
        }
    }

    /**
     * Camera consent: HTML shown before the request and after a refusal ("" = no dialog).
     */
    public static class ConsentText {
        private final String rationaleMessage;
        private final String deniedMessage;

        ConsentText(String rationaleMessage, String deniedMessage) {
            this.rationaleMessage = rationaleMessage;
            this.deniedMessage = deniedMessage;
        }

        public String getRationaleMessage() {
            return rationaleMessage;
        }

        public String getDeniedMessage() {
            return deniedMessage;
        }
    }
}
