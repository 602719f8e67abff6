package com.melvato.movecoachlib.billing;

import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase as the app keeps and posts it: the store's signed purchase JSON, its
 * signature, and the product and token read from that JSON.
 */
public class Purchase {

    final String itemType;
    final String originalJson;
    final String signature;
    private final String sku;
    private final String token;

    public Purchase(String itemType, String originalJson, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = originalJson;
        this.signature = signature;
        JSONObject json = new JSONObject(originalJson);
        this.sku = json.optString("productId");
        this.token = json.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    /** The body of POST and DELETE iap. */
    public JsonObject toJsonReceipt() {
        JsonObject receipt = new JsonObject();
        receipt.addProperty("itemType", itemType);
        receipt.addProperty("productId", sku);
        receipt.addProperty("purchaseToken", token);
        receipt.addProperty("originalJson", originalJson);
        receipt.addProperty("signature", signature);
        return receipt;
    }
}
