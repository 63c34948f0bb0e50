package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product category of the app config (e.g. "pulsa"): its name and the label of its providers.
 */
public class ProductType {

    private String name;
    private String providerLabel;

    /**
     * Reads a category of the config's {@code products}: {@code name} and {@code provider_label}.
     */
    public static ProductType fromJson(JSONObject json) throws JSONException {
        ProductType type = new ProductType();
        type.name = json.getString("name");
        type.providerLabel = json.optString("provider_label", "");
        return type;
    }

    public String getName() {
        return name;
    }

    /** What the product screen shows on the provider row. */
    public String getProviderLabel() {
        return providerLabel;
    }
}
