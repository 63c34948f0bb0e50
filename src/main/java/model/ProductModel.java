package model;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

import app.core.AppSession;

/**
 * A product (voucher) that can be bought: its numeric id, the code of its category, its provider,
 * and what the product screen and the purchase dialog show of it.
 */
public class ProductModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String productId = "";
    private String providerId = "";
    private String name = "";
    private String priceText = "";
    private String summary = "";
    private int shippingFlag;
    private int weight;

    /**
     * Reads a product from the server's JSON. A numeric {@code price} is formatted as rupiah; a
     * text price is shown as the server wrote it.
     */
    public static ProductModel fromJson(Context context, JSONObject json) throws JSONException {
        ProductModel product = new ProductModel();
        product.id = json.getInt("id");
        product.productId = json.getString("product_id");
        product.providerId = json.optString("provider_id", "");
        product.name = json.getString("name");
        Object price = json.opt("price");
        if (price instanceof Number) {
            product.priceText = AppSession.getInstance(context).formatCurrency(((Number) price).longValue());
        } else if (price != null && price != JSONObject.NULL) {
            product.priceText = String.valueOf(price);
        }
        product.summary = json.optString("summary", "");
        product.shippingFlag = json.optInt("shipping", 0);
        product.weight = json.optInt("weight", 0);
        return product;
    }

    /** The numeric product (voucher) id. */
    public int getId() {
        return id;
    }

    /** The code of the product's category, e.g. "pulsa". */
    public String getProductId() {
        return productId;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getName() {
        return name;
    }

    /** The price as shown, e.g. "Rp 10.500". */
    public String getPriceText() {
        return priceText;
    }

    public String getSummary() {
        return summary;
    }

    /** Non-zero when the product is shipped. */
    public int getShippingFlag() {
        return shippingFlag;
    }

    /** Weight in grams. */
    public int getWeight() {
        return weight;
    }
}
