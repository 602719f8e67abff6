/*
 * Shows up to three subscription plans with their store prices and lets the user buy one or open
 * the store's subscription settings. Two jobs start in onCreate: one sets up the purchase manager
 * and one fetches the product list from the backend. Whichever finishes second calls
 * getInventoryAndSKUsThenUpdateUi. That method merges the store's product details into the list,
 * drops products the store does not know, and sorts the rest by price before updateUi fills the
 * three slots. A purchase posts its receipt and fetches the list again, and every Rx subscription
 * lives in one CompositeSubscription that is cleared when the screen finishes.
 */
package com.melvato.movecoachlib.ui.iap;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.ProductDetails;
import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.billing.Purchase;
import com.melvato.movecoachlib.billing.PurchaseManager;
import com.melvato.movecoachlib.model.RuncoachProduct;
import com.melvato.movecoachlib.repository.FetchProductList;
import com.melvato.movecoachlib.repository.PostSubscriptionReceipt;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ManageSubscriptionsActivity extends AppCompatActivity {
  private static final String TAG = "ManageSubscriptionsActivity";

  /**
   * These helpers are created once per activity and reused, because each execute call returns a
   * new observable.
   */
  private FetchProductList fetchProductList = new FetchProductList();
  /**
   * Holds every Rx subscription the screen starts, so onPause can cancel all pending work in one
   * call when the activity is finishing.
   */
  private CompositeSubscription subscriptions = new CompositeSubscription();
  private PostSubscriptionReceipt postSubscriptionReceipt = new PostSubscriptionReceipt();

  /**
   * Stays null until PurchaseManager.getInstance emits; both async callbacks test it to learn
   * whether the other source has already arrived.
   */
  private PurchaseManager purchaseManager = null;

  /**
   * Stays null until the backend list arrives. The merge then changes it in place, removing
   * unmatched entries and sorting the rest, so indexes 0, 1 and 2 map to the low, med and high
   * slots.
   */
  private List<RuncoachProduct> runcoachProducts = null;

  private RelativeLayout manageSubscriptionContainer;
  /**
   * updateUi shows or hides each slot container according to how many products the merged list
   * holds.
   */
  private RelativeLayout lowContainer;
  private RelativeLayout medContainer;
  private RelativeLayout highContainer;
  private TextView lowTitle;
  private TextView medTitle;
  private TextView highTitle;
  private TextView lowPrice;
  private TextView medPrice;
  private TextView highPrice;

  /**
   * Shown at the end of onCreate and hidden only by updateUi; on any load error the dialog closes
   * the screen instead.
   */
  private View loading;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_manage_subscriptions);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // getSupportActionBar only returns the toolbar after setSupportActionBar has run, so these
    // calls must follow it.
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    manageSubscriptionContainer = findViewById(R.id.sub_manage_container);
    lowContainer = findViewById(R.id.sub_low_container);
    medContainer = findViewById(R.id.sub_med_container);
    highContainer = findViewById(R.id.sub_high_container);

    lowTitle = findViewById(R.id.sub_low_title);
    medTitle = findViewById(R.id.sub_med_title);
    highTitle = findViewById(R.id.sub_high_title);

    lowPrice = findViewById(R.id.sub_low_price);
    medPrice = findViewById(R.id.sub_med_price);
    highPrice = findViewById(R.id.sub_high_price);

    loading = findViewById(R.id.loading);

    TextView extraTitle = findViewById(R.id.extra_title);
    TextView extraContent = findViewById(R.id.extra_content);

    FontManager.setTypeface(manageSubscriptionContainer, FontManager.OPENSANS_REGULAR);
    // Opens the store's subscription settings page through ACTION_VIEW; if no app handles the
    // intent, the exception is printed and the screen stays as it is.
    manageSubscriptionContainer.setOnClickListener(
      new View.OnClickListener() {
        public void onClick(View view) {
          getPackageName();
          try {
            Intent i = new Intent(
                     Intent.ACTION_VIEW,
                     Uri.parse("https://play.google.com/store/account/subscriptions"));
            ManageSubscriptionsActivity.this.startActivity(i);
          } catch (ActivityNotFoundException e) {
            e.printStackTrace();
          }
        }
      });

    FontManager.setTypeface(lowTitle, FontManager.OPENSANS_REGULAR);
    FontManager.setTypeface(medTitle, FontManager.OPENSANS_REGULAR);
    FontManager.setTypeface(highTitle, FontManager.OPENSANS_REGULAR);

    FontManager.setTypeface(lowPrice, FontManager.OPENSANS_REGULAR);
    FontManager.setTypeface(medPrice, FontManager.OPENSANS_REGULAR);
    FontManager.setTypeface(highPrice, FontManager.OPENSANS_REGULAR);

    FontManager.setTypeface(extraTitle, FontManager.OPENSANS_SEMIBOLD);
    FontManager.setTypeface(extraContent, FontManager.OPENSANS_REGULAR);

    // Work runs on the io scheduler and results are delivered on the main thread, so
    // purchaseManager and runcoachProducts are only read and written there before the merge
    // starts.
    subscriptions.add(
      PurchaseManager.getInstance(this)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
            new Action1<PurchaseManager>() {
              @Override
              public void call(PurchaseManager p) {
                purchaseManager = p;
                // if subscription information from backend was already received, then update UI
                if (runcoachProducts != null) {
                  getInventoryAndSKUsThenUpdateUi();
                }
              }
            },
            new Action1<Throwable>() {
              @Override
              public void call(Throwable throwable) {
                throwable.printStackTrace();
                // A setup failure shows an error dialog, and dismissing it closes the screen.
                App.displayAlertDialog(
                  ManageSubscriptionsActivity.this,
                    "Error setting up subscription information.",
                    "Error",
                    new DialogInterface.OnDismissListener() {
                      @Override
                      public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                      }
                    });
              }
            }));

    // This fetch starts right after the setup request, and either one may finish first, which is
    // why both callbacks check for the other.
    getRuncoachSubscriptionInformation();

    // Adds the trial and renewal notes after the text already set in the layout, with blank lines
    // between them.
    extraContent.setText(
        extraContent.getText().toString()
        + "\n\n"
        + "- 2-week free trial \n\n"
        + "After free trial, your account will automatically be charged\n\n"
        + "All plans auto-renew according to each membership time period");

    showLoading();
  }

  /**
   * Also called after a successful purchase; the new list replaces the old one and, because
   * purchaseManager is set by then, the merge runs again and the "(Current)" labels are refreshed.
   */
  private void getRuncoachSubscriptionInformation() {
    // fetches product list from the backend
    subscriptions.add(
      fetchProductList
          .execute()
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
            new Action1<List<RuncoachProduct>>() {
              @Override
              public void call(List<RuncoachProduct> productList) {
                runcoachProducts = productList;
                // if purchaseManager is up, getSKU info and update UI
                if (purchaseManager != null) {
                  getInventoryAndSKUsThenUpdateUi();
                }
              }
            },
            new Action1<Throwable>() {
              @Override
              public void call(Throwable throwable) {
                throwable.printStackTrace();
                // A fetch failure shows a dialog, and dismissing it closes the screen.
                App.displayAlertDialog(
                  ManageSubscriptionsActivity.this,
                    "Error fetching purchase information.",
                    "Error",
                    new DialogInterface.OnDismissListener() {
                      @Override
                      public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                      }
                    });
              }
            }));
  }

  @Override
  protected void onPause() {
    // Cleanup runs only when the activity is finishing; on a pause where the activity stays alive,
    // the subscriptions keep running so their results still arrive.
    if (isFinishing()) {
      subscriptions.clear();
      if (purchaseManager != null) purchaseManager.dispose();
    }
    super.onPause();
  }

  /**
   * Sends the store purchase to the backend. Errors are only printed, with no dialog.
   */
  private void postSubscriptionReceipt(Purchase purchase) {
    // posts a subscription receipt from Google to the backend
    subscriptions.add(
        postSubscriptionReceipt
            .execute(purchase)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                new Action1<Boolean>() {
                  @Override
                  public void call(Boolean isPending) {
                    isPending.booleanValue();
                  }
                },
                new Action1<Throwable>() {
                  @Override
                  public void call(Throwable throwable) {
                    throwable.printStackTrace();
                  }
                }));
  }

  /**
   * Needs purchaseManager to be set. It is only called from slot listeners that updateUi installs,
   * and updateUi runs only after both sources have arrived.
   */
  private void makePurchase(String productId) {
    // purchase the product in Google Play, and then save receipt to the backend
    subscriptions.add(
        purchaseManager
            .purchaseOrUpgradeSubscription(this, productId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                new Action1<Purchase>() {
                  @Override
                  public void call(Purchase purchase) {
                    // Posting the receipt and fetching the list again run at the same time; the
                    // fetch leads to a new merge that marks the plan just bought.
                    postSubscriptionReceipt(purchase);
                    getRuncoachSubscriptionInformation();
                  }
                },
                new Action1<Throwable>() {
                  @Override
                  public void call(Throwable throwable) {
                    throwable.printStackTrace();
                    // Unlike the load errors, a purchase error leaves the screen open so the user
                    // can try again.
                    App.displayAlertDialog(ManageSubscriptionsActivity.this, "Error making purchase.", "Error");
                  }
                }));
  }

  /**
   * Needs runcoachProducts already merged and sorted. Slots are filled by index, so sorted prices
   * 4.99, 9.99 and 19.99 go to low, med and high; with only two products the high slot is hidden.
   */
  private void updateUi() {
    NumberFormat.getCurrencyInstance();

    if (runcoachProducts.size() > 0 && runcoachProducts.get(0) != null) {
      lowContainer.setVisibility(View.VISIBLE);

      lowTitle.setText(runcoachProducts.get(0).getLabel());
      lowPrice.setText(runcoachProducts.get(0).getPrice());
      // isOwned was set during the merge when a store purchase had the same product id.
      if (runcoachProducts.get(0).isOwned()) {
        lowTitle.setText(lowTitle.getText() + " (Current)");
      }

      // setOnClickListener replaces any earlier listener, so a second render does not stack
      // handlers. Selecting the container and calling dispatchSetSelected marks it and its
      // children as selected.
      lowContainer.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            lowContainer.setSelected(true);
            lowContainer.dispatchSetSelected(true);
            makePurchase(runcoachProducts.get(0).getProductId());
          }
        });
    } else {
      lowContainer.setVisibility(View.GONE);
    }

    if (runcoachProducts.size() > 1 && runcoachProducts.get(1) != null) {
      medContainer.setVisibility(View.VISIBLE);

      medTitle.setText(runcoachProducts.get(1).getLabel());
      medPrice.setText(runcoachProducts.get(1).getPrice());
      if (runcoachProducts.get(1).isOwned()) {
        medTitle.setText(medTitle.getText() + " (Current)");
      }

      medContainer.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            medContainer.setSelected(true);
            medContainer.dispatchSetSelected(true);
            makePurchase(runcoachProducts.get(1).getProductId());
          }
        });
    } else {
      medContainer.setVisibility(View.GONE);
    }

    if (runcoachProducts.size() > 2 && runcoachProducts.get(2) != null) {
      highContainer.setVisibility(View.VISIBLE);

      highTitle.setText(runcoachProducts.get(2).getLabel());
      highPrice.setText(runcoachProducts.get(2).getPrice());
      if (runcoachProducts.get(2).isOwned()) {
        highTitle.setText(highTitle.getText() + " (Current)");
      }

      highContainer.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            highContainer.setSelected(true);
            highContainer.dispatchSetSelected(true);
            makePurchase(runcoachProducts.get(2).getProductId());
          }
        });
    } else {
      highContainer.setVisibility(View.GONE);
    }

    // The only place the loading view is hidden, so it stays up until both sources and the merge
    // have succeeded.
    hideLoading();
  }

  /**
   * The doOnNext block runs on the io thread and changes runcoachProducts in place before updateUi
   * reads it on the main thread.
   */
  private void getInventoryAndSKUsThenUpdateUi() {
    // get product details from Google Play

    List<String> skuList = new ArrayList<>();
    for (RuncoachProduct runCoachProduct : runcoachProducts) {
      skuList.add(runCoachProduct.getProductId());
    }
    subscriptions.add(
        purchaseManager
            .getInventoryAndSkus(skuList)
            .subscribeOn(Schedulers.io())
            .doOnNext(
                (results) -> {
                  // Blocks this io thread until the purchases are emitted. single() requires
                  // exactly one emission; any other count raises an error, which reaches the error
                  // callback below.
                  List<Purchase> ownedSubs =
                      purchaseManager.getPurchases().toBlocking().single();
                  // Uses an explicit Iterator so that unmatched products can be removed during the
                  // loop without a ConcurrentModificationException.
                  Iterator<RuncoachProduct> runCoachProductIterator =
                      runcoachProducts.iterator();
                  while (runCoachProductIterator.hasNext()) {
                    RuncoachProduct runcoachProduct = runCoachProductIterator.next();
                    Optional<ProductDetails> skuDetailsOptional =
                        results.stream()
                            .filter(
                                skuDetails ->
                                    skuDetails
                                        .getProductId()
                                        .equals(runcoachProduct.getProductId()))
                            .findFirst();
                    if (skuDetailsOptional.isPresent()) {
                      // Reads the first subscription offer and takes the last entry of its pricing
                      // phase list as the price to show and to sort by.
                      List<ProductDetails.PricingPhase> pricingPhaseList =
                          skuDetailsOptional
                              .get()
                              .getSubscriptionOfferDetails()
                              .get(0)
                              .getPricingPhases()
                              .getPricingPhaseList();
                      ProductDetails.PricingPhase pricingPhase =
                          pricingPhaseList.get(pricingPhaseList.size() - 1);
                      runcoachProduct.setPrice(pricingPhase.getFormattedPrice());
                      // Converts micros to currency units by dividing by one million, for example
                      // 9,990,000 becomes 9.99.
                      runcoachProduct.priceDouble =
                          pricingPhase.getPriceAmountMicros() / 1000D / 1000D;
                      runcoachProduct.setOwned(
                          ownedSubs.stream()
                              .filter(
                                  (purchase) ->
                                      purchase
                                          .getSku()
                                          .equals(runcoachProduct.getProductId()))
                              .findFirst()
                              .isPresent());
                    } else {
                      // A product the store did not return is dropped, so it gets no slot and
                      // cannot be bought here.
                      runCoachProductIterator.remove();
                    }
                  }
                  // Sorts in ascending price order. The comparator returns only the sign of the
                  // difference, because casting a fractional gap such as 0.5 to int would give 0
                  // and wrongly report the two prices as equal.
                  Collections.sort(
                      runcoachProducts,
                      new Comparator<RuncoachProduct>() {
                        @Override
                        public int compare(
                            RuncoachProduct o1, RuncoachProduct o2) {
                          double diff = o1.getPriceAsDouble() - o2.getPriceAsDouble();
                          if (diff == 0D) return 0;
                          else return diff > 0D ? 1 : -1;
                        }
                      });
                })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                new Action1<List<ProductDetails>>() {
                  @Override
                  public void call(List<ProductDetails> skuDetailsList) {
                    // The emitted details list is not used; updateUi reads the merged field
                    // instead.
                    updateUi();
                  }
                },
                new Action1<Throwable>() {
                  @Override
                  public void call(Throwable throwable) {
                    throwable.printStackTrace();
                    // Errors from the details query, the blocking purchases read or the merge all
                    // end here and close the screen once the dialog is dismissed.
                    App.displayAlertDialog(
                      ManageSubscriptionsActivity.this,
                        "Error fetching subscription information.",
                        "Error",
                        new DialogInterface.OnDismissListener() {
                          @Override
                          public void onDismiss(DialogInterface dialogInterface) {
                            finish();
                          }
                        });
                  }
                }));
  }

  private void showLoading() {
    loading.setVisibility(View.VISIBLE);
  }

  private void hideLoading() {
    loading.setVisibility(View.GONE);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home item is the up arrow enabled in onCreate, and it closes this screen.
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Starts the screen without extras, since the activity loads all of its data itself.
   */
  public static void startActivity(Context context) {
    Intent intent = new Intent(context, ManageSubscriptionsActivity.class);
    context.startActivity(intent);
  }
}
