package com.melvato.movecoachlib.model;

/**
 * A subscription plan the server offers; the store prices it.
 */
public class RuncoachProduct {

    private final String productId;
    private final String label;
    private String price = "";
    private boolean owned;
    /** For ordering the plans by price; 0 while the store has not priced the plan. */
    public double priceDouble;

    public RuncoachProduct(String productId, String label) {
        this.productId = productId;
        this.label = label;
    }

    public String getProductId() {
        return productId;
    }

    public String getLabel() {
        return label;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public double getPriceAsDouble() {
        return priceDouble;
    }

    public boolean isOwned() {
        return owned;
    }

    public void setOwned(boolean owned) {
        this.owned = owned;
    }
}
