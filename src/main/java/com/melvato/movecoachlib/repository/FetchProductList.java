/*
 * Requests the product list from one of two old-API endpoints, chosen by App.isRunnersWorld(), and
 * turns each JSON entry into a RuncoachProduct.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.RuncoachProduct;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

/**
 * Fetches the plans the server offers: {"products": [{"productId": "...", "label": "..."}]}.
 */
public class FetchProductList {

    /** One list, in the server's order, that the caller may sort and shorten. */
    public Observable<List<RuncoachProduct>> execute() {
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);
        Observable<JsonObject> products = App.isRunnersWorld() ? api.getProductListRunnersWorld() : api.getProductList();
        return products.map(json -> {
            List<RuncoachProduct> list = new ArrayList<>();
            // A body without "products", or an entry without productId or label, throws here, so
            // the subscriber gets an error rather than a partial list.
            for (JsonElement element : json.getAsJsonArray("products")) {
                JsonObject product = element.getAsJsonObject();
                list.add(new RuncoachProduct(product.get("productId").getAsString(), product.get("label").getAsString()));
            }
            return list;
        });
    }
}
