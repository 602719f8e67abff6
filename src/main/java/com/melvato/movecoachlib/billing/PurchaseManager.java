/*
 * Wraps the Play Billing client for subscriptions, turning its callbacks into RxJava Observables
 * backed by AsyncSubjects that either emit one value and complete, or error. getInstance connects
 * first and emits the manager only once setup succeeds. getInventoryAndSkus must then load product
 * details before purchaseOrUpgradeSubscription can find the product. getPurchases records existing
 * subscriptions, so a later purchase replaces the first one. The purchase outcome arrives through
 * onPurchasesUpdated, which forwards it to the listener built for the most recent flow.
 */
package com.melvato.movecoachlib.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.melvato.movecoachlib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;

import rx.Observable;
import rx.subjects.AsyncSubject;

public class PurchaseManager implements PurchasesUpdatedListener {

  private final BillingClient billingClient;
  /**
   * Product details from the last successful details query; replaced on each success and searched
   * by product id when a purchase is launched.
   */
  private final List<ProductDetails> playStoreProducts = new ArrayList<>();
  /**
   * Subscriptions from the last successful purchases query; when non-empty, the first entry's
   * token becomes the old purchase in an upgrade.
   */
  private final List<Purchase> playStorePurchases = new ArrayList<>();
  /**
   * Bridge to the subject of the most recent purchase flow; while null, purchase updates are
   * ignored.
   */
  private OnPurchaseFinishedListener listener;

  public static Observable<PurchaseManager> getInstance(Context context) {
    // AsyncSubject replays its final value after completion, so subscribers that attach after
    // setup finishes still receive the manager.
    AsyncSubject<PurchaseManager> async = AsyncSubject.create();
    PurchaseManager purchaseManager = new PurchaseManager(context);
    purchaseManager.billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          async.onNext(purchaseManager);
          async.onCompleted();
          return;
        }

        // A non-OK setup result errors with the same message as a disconnect.
        async.onError(new Throwable("Billing service disconnected"));
      }

      @Override
      public void onBillingServiceDisconnected() {
        async.onError(new Throwable("Billing service disconnected"));
      }
    });
    return async;
  }

  private PurchaseManager(Context context) {
    billingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases()
        .build();
  }

  public Observable<List<ProductDetails>> getInventoryAndSkus(List<String> names) {
    AsyncSubject<List<ProductDetails>> async = AsyncSubject.create();
    // Each requested name becomes one subscription product in a single query; for example, two
    // names produce a two-entry product list.
    QueryProductDetailsParams queryProductDetailsParams =
        QueryProductDetailsParams.newBuilder()
            .setProductList(
                names.stream()
                    .map(name -> QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(name)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build())
                    .collect(Collectors.toList())
            )
            .build();
    billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
      @Override
      public void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetails) {
        Log.d("Billing", "onProductDetailsResponse");
        if(result.getResponseCode() != BillingClient.BillingResponseCode.OK){
          async.onError(new Throwable(result.getDebugMessage()));
          return;
        }
        playStoreProducts.clear();
        playStoreProducts.addAll(productDetails);
        async.onNext(productDetails);
        async.onCompleted();
      }
    });
    return async;
  }

  public Observable<Purchase> purchaseOrUpgradeSubscription(Activity activity, String sku) {
    AsyncSubject<Purchase> subject = AsyncSubject.create();
    // The sku must be among the products loaded by getInventoryAndSkus, otherwise get() throws
    // NoSuchElementException; the first offer's token is used, so the product needs at least one
    // subscription offer.
    ProductDetails product = playStoreProducts.stream()
        .filter(productDetails -> productDetails.getProductId().equals(sku))
        .findFirst().get();

    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
    productDetailsParamsList.add(
        BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product)
            .setOfferToken(product.getSubscriptionOfferDetails().get(0).getOfferToken())
            .build()
    );

    BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList);

    // With a stored subscription, the new one replaces the first stored purchase and is charged
    // full price; otherwise a plain new purchase is launched.
    if(!playStorePurchases.isEmpty()){
      BillingFlowParams.SubscriptionUpdateParams params = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
          .setOldPurchaseToken(playStorePurchases.get(0).getToken())
          .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE)
          .build();

      billingFlowParamsBuilder.setSubscriptionUpdateParams(params);
    }

    // Launch the billing flow
    BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build());

    if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
      subject.onError(new Throwable(billingResult.getDebugMessage()));
    }

    // The listener is replaced for each flow, so only the latest call's subject receives the
    // outcome reported by onPurchasesUpdated.
    listener = getListener(subject);

    return subject;
  }

  /**
   * Success emits the purchase and completes, failure errors, and cancellation completes with no
   * value, so subscribers must handle an empty result.
   */
  OnPurchaseFinishedListener getListener(AsyncSubject<Purchase> async) {
    return new OnPurchaseFinishedListener() {
      @Override
      public void onPurchaseSuccessful(Purchase purchase) {
        async.onNext(purchase);
        async.onCompleted();
      }

      @Override
      public void onPurchaseFailure() {
        async.onError(new Throwable("Purchase failed"));
      }

      @Override
      public void onUserCanceled() {
        async.onCompleted();
      }
    };
  }

  public Observable<List<Purchase>> getPurchases() {
    AsyncSubject<List<Purchase>> async = AsyncSubject.create();

    billingClient.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
        new PurchasesResponseListener() {
          @Override
          public void onQueryPurchasesResponse(BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
            if(result.getResponseCode() != BillingClient.BillingResponseCode.OK){
              async.onError(new Throwable(result.getDebugMessage()));
              return;
            }

            try {
              // A JSONException is rethrown unchecked so it can leave the lambda; the catch below
              // turns it into an error before the cache is touched.
              List<Purchase> newPurchases = purchases.stream()
                  .map(p -> {
                    try {
                      return new Purchase("subs", p.getOriginalJson(), p.getSignature());
                    } catch (JSONException e) {
                      throw new RuntimeException(e);
                    }
                  })
                  .collect(Collectors.toList());
              playStorePurchases.clear();
              playStorePurchases.addAll(newPurchases);
              async.onNext(newPurchases);
              async.onCompleted();
            } catch (RuntimeException e) {
              async.onError(e);
            }
          }
        }
    );
    return async;
  }

  @Override
  public void onPurchasesUpdated(BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
    if(listener == null){
      return;
    }
    // On OK, only the first purchase in the list is reported, and a parse failure is reported as a
    // purchase failure.
    if(result.getResponseCode() == BillingClient.BillingResponseCode.OK){
      com.android.billingclient.api.Purchase purchase = purchases.get(0);
      try {
        listener.onPurchaseSuccessful(
            new Purchase("subs", purchase.getOriginalJson(), purchase.getSignature())
        );
      } catch (JSONException e) {
        listener.onPurchaseFailure();
      }
    } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
      // Handle an error caused by a user cancelling the purchase flow.
      listener.onUserCanceled();
    } else {
      // Handle any other error codes.
      listener.onPurchaseFailure();
    }
  }

  /**
   * VerifyUserIsSubscribed calls this on each of its exits after it obtains a manager.
   */
  public void dispose() {
    billingClient.endConnection();
  }
}
