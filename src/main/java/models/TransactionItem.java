package models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One label/value row of a transaction: a detail line on the screen or a price detail.
 */
public class TransactionItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String label;
    private final String value;

    public TransactionItem(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    /**
     * Reads an array of {"label": ..., "value": ...} objects; a missing array gives an empty list.
     */
    static ArrayList<TransactionItem> listFromJson(JSONArray array) throws JSONException {
        ArrayList<TransactionItem> items = new ArrayList<>();
        if (array == null) {
            return items;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            items.add(new TransactionItem(item.optString("label", ""), item.optString("value", "")));
        }
        return items;
    }
}
