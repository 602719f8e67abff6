/*
 * Shows the subscription paywall after a free trial: it reads launch options from the intent, lays
 * out and styles the screen, then loads the server's product list and a purchase manager in
 * parallel. Whichever of those two results arrives second starts the Play product query. That
 * query fills in each product's price, sorts the products by price and hands them to updateUi,
 * which labels up to three buttons. A button tap starts a purchase; its receipt is posted to the
 * server and the user is sent to the main screen. Every Rx subscription goes into one composite,
 * which is cleared, and the purchase manager disposed, only when the activity is finishing.
 */
package com.melvato.movecoachlib.ui.iap;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.ProductDetails;
import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.billing.Purchase;
import com.melvato.movecoachlib.billing.PurchaseManager;
import com.melvato.movecoachlib.model.RuncoachProduct;
import com.melvato.movecoachlib.model.SubscriptionInfo;
import com.melvato.movecoachlib.repository.FetchProductList;
import com.melvato.movecoachlib.repository.PostSubscriptionReceipt;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class TrialFinishedActivity extends AppCompatActivity {

    private final static String TAG = TrialFinishedActivity.class.getSimpleName();

    /**
     * Intent extra keys written by startActivity and read back in onCreate, so both sides share
     * these constants.
     */
    private static final String ARG_CAN_NAV_AWAY = "ARG_CAN_NAV_AWAY";
    private static final String ARG_SUB_INFO = "ARG_SUB_INFO";

    /**
     * Stays false when the activity is started without the extra, which hides the close button and
     * allows the trial-ended dialog.
     */
    private boolean canNavAway = false;
    private View loading;
    private Button subscriptionLow;
    private Button subscriptionMed;
    private Button subscriptionHigh;
    private TextView closeTextButton;

    private FetchProductList fetchProductList = new FetchProductList();
    /**
     * Holds every Rx subscription this screen starts, so onPause can cancel them together when the
     * activity finishes.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    private PostSubscriptionReceipt postSubscriptionReceipt = new PostSubscriptionReceipt();
    private SubscriptionInfo subscriptionInfo = null;
    /**
     * Set asynchronously by its own callback; the Play query starts only once both this and
     * runcoachProducts are non-null.
     */
    private PurchaseManager purchaseManager = null;
    /**
     * Server products, later sorted in place from cheapest to most expensive and read by index 0
     * to 2 in updateUi.
     */
    private List<RuncoachProduct> runcoachProducts = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to false when the extra is missing, and subscriptionInfo stays null if its
            // extra is absent.
            canNavAway = intent.getBooleanExtra(ARG_CAN_NAV_AWAY, false);
            subscriptionInfo = intent.getParcelableExtra(ARG_SUB_INFO);
        }

        setContentView(R.layout.activity_trial_finished);

        // header title
        View headerText = findViewById(R.id.header_text);

        // center text
        TextView centerText = findViewById(R.id.center_text);

        View extraTextTitle = findViewById(R.id.extra_text_title);
        TextView extraText = findViewById(R.id.extra_text);

        TextView trialEndedText = findViewById(R.id.trial_ended_text);
        trialEndedText.setVisibility(View.INVISIBLE);

        centerText.setVisibility(View.VISIBLE);
        centerText.setText("2-week free trial\n\nAfter free trial, your account will automatically be charged\n\nAll plans auto-renew according to each membership time period");

        // loading
        loading = findViewById(R.id.loading);

        // close button
        closeTextButton = findViewById(R.id.close_text_button);
        // GONE rather than INVISIBLE, so the button takes no space when the user must pick a plan.
        closeTextButton.setVisibility(canNavAway ? View.VISIBLE : View.GONE);
        closeTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrialFinishedActivity.this.finish();
            }
        });

        // dots
        View dots = findViewById(R.id.dots);

        // scroll view
        final View scrollView = findViewById(R.id.scrollView);
        subscriptionLow = findViewById(R.id.sub_button_low);
        subscriptionMed = findViewById(R.id.sub_button_med);
        subscriptionHigh = findViewById(R.id.sub_button_high);

        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // getScrollY() / 8 is integer division, so alpha drops by 0.1 for every full 8
                // pixels scrolled: a scroll of 7 keeps it at 1, 40 gives 1 - 5 * 0.1 = 0.5, and 88
                // gives -0.1, which the clamp below raises to 0.
                float alpha = (float) (1 - ((scrollView.getScrollY() / 8) * 0.1));
                if (alpha < 0) {
                    alpha = 0;
                }

                dots.setAlpha(alpha);
            }
        });

        FontManager.setTypeface(closeTextButton, FontManager.FONTAWESOME);
        FontManager.setTypeface(headerText, FontManager.OPENSANS_LIGHT);
        FontManager.setTypeface(centerText, FontManager.OPENSANS_LIGHT);
        FontManager.setTypeface(extraTextTitle, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(extraText, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(subscriptionLow, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(subscriptionMed, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(subscriptionHigh, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(trialEndedText, FontManager.OPENSANS_SEMIBOLD);

        // Change the height of the main content container to the screen
        // height minus 132dp
        RelativeLayout mainContentContainer =
                findViewById(R.id.main_content_container);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        // Holds size.y, the display's height in pixels.
        int widthInPixels = size.y;
        float dp = 132;
        Resources r = getResources();
        // Converts 132dp to pixels with the display density; at a density of 3, 132dp becomes 396
        // px, so a 1920 px tall display leaves a container height of 1524.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        // Set in onCreate, before the first layout pass, so the container is measured with this
        // height.
        mainContentContainer.getLayoutParams().height = (int) (widthInPixels - px);

        // set up the purchase manager
        subscriptions.add(
                PurchaseManager.getInstance(this)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                purchaseManager -> {
                                    // Runs on the main thread, as does the product-list callback,
                                    // so whichever result arrives second finds the other already
                                    // stored and starts the Play query.
                                    this.purchaseManager = purchaseManager;
                                    if (this.runcoachProducts != null) {
                                        getInventoryAndSKUsThenUpdateUi();
                                    }
                                },
                                e -> {
                                    e.printStackTrace();
                                    // Any setup failure ends the screen once the user dismisses
                                    // the alert.
                                    App.displayAlertDialog(
                                            this,
                                            "Error setting up subscription information.",
                                            "Error",
                                            dialog -> {
                                                // Finish activity
                                                finish();
                                            });
                                }
                        )
        );

        // fetch product list
        getRuncoachSubscriptionInformation();

        // alert user that free trial has finished
        // unless the user can navigate away
        // or if runners world
        if (!canNavAway && !App.isRunnersWorld()) {
            // Both branches show the same dialog, so the message appears whenever the user cannot
            // navigate away and the app is not Runners World, whatever subscriptionInfo holds.
            if (subscriptionInfo == null || subscriptionInfo.isShowFreeTrialHasEnded()) {
                showFreeTrialEndedMessage();
            }
            else {
                showFreeTrialEndedMessage();
            }
        }

        // The spinner stays until updateUi hides it; the error paths finish the activity instead.
        showLoading();
    }

    private void showFreeTrialEndedMessage() {
        App.displayAlertDialog(
                this,
                "Your 1-time free trial has ended. Please review the available subscription options.",
                "Trial Ended");
    }

    /**
     * Collects the server product ids, asks the purchase manager for their Play details and, on
     * success, updates the buttons; it dereferences both runcoachProducts and purchaseManager, so
     * it is called only after both are set.
     */
    private void getInventoryAndSKUsThenUpdateUi() {
        List<String> skus = new ArrayList<>();
        for (RuncoachProduct runcoachProduct : this.runcoachProducts) {
            skus.add(runcoachProduct.getProductId());
        }

        // The doOnNext work sits before observeOn, so pricing and sorting run on the io scheduler
        // and updateUi sees the finished list on the main thread.
        this.subscriptions.add(
                this.purchaseManager.getInventoryAndSkus(skus)
                        .subscribeOn(Schedulers.io())
                        .doOnNext(new Action1<List<ProductDetails>>() {
                            @Override
                            public void call(List<ProductDetails> skuDetailsList) {
                                // Set each product's price from the last pricing phase
                                // of its first subscription offer
                                for (RuncoachProduct runcoachProduct : TrialFinishedActivity.this.runcoachProducts) {
                                    // A product with no matching Play details is skipped here and
                                    // keeps whatever price it already had.
                                    Optional<ProductDetails> matchingDetails =
                                            skuDetailsList.stream()
                                                    .filter(d -> d.getProductId().equals(runcoachProduct.getProductId()))
                                                    .findFirst();
                                    if (matchingDetails.isPresent()) {
                                        // Only the first subscription offer of each product is
                                        // used.
                                        List<ProductDetails.PricingPhase> pricingPhases =
                                                matchingDetails.get()
                                                        .getSubscriptionOfferDetails()
                                                        .get(0).getPricingPhases().getPricingPhaseList();
                                        // Pricing phases come in order, so with a free trial phase
                                        // followed by the recurring phase, the last one gives the
                                        // recurring price.
                                        ProductDetails.PricingPhase subscriptionPhase = pricingPhases.get(pricingPhases.size() - 1);
                                        runcoachProduct.setPrice(subscriptionPhase.getFormattedPrice());
                                        // Play reports prices in micros, millionths of the
                                        // currency unit: 9990000 micros becomes 9.99.
                                        runcoachProduct.priceDouble = subscriptionPhase.getPriceAmountMicros() / 1000d / 1000d;
                                    }
                                }

                                // Sort the runcoach products by price low to high
                                Collections.sort(
                                    TrialFinishedActivity.this.runcoachProducts,
                                    new Comparator<RuncoachProduct>() {
                                        @Override
                                        public int compare(RuncoachProduct runcoachProduct1, RuncoachProduct runcoachProduct2) {
                                            // Returning the sign of the difference, instead of
                                            // casting it to int, keeps gaps smaller than 1, such
                                            // as 9.99 versus 9.49, from collapsing to 0.
                                            double delta = runcoachProduct1.getPriceAsDouble() - runcoachProduct2.getPriceAsDouble();
                                            if (delta == 0) {
                                                return 0;
                                            }
                                            else {
                                                return delta > 0 ? 1 : -1;
                                            }
                                        }
                                    }
                                );
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Action1<List<ProductDetails>>() {
                                    @Override
                                    public void call(List<ProductDetails> productDetails) {
                                        // The list passed in is ignored; updateUi reads the priced
                                        // and sorted runcoachProducts.
                                        TrialFinishedActivity.this.updateUi();
                                    }
                                },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable e) {
                                        e.printStackTrace();
                                        // A failed Play query ends the screen once the alert is
                                        // dismissed.
                                        App.displayAlertDialog(
                                                TrialFinishedActivity.this,
                                                "Error fetching subscription information.",
                                                "Error",
                                                new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        TrialFinishedActivity.this.finish();
                                                    }
                                                }
                                        );
                                    }
                                }
                        )
        );
    }

    /**
     * Started from onCreate independently of the purchase manager setup, so the two requests run
     * at the same time.
     */
    private void getRuncoachSubscriptionInformation() {
        subscriptions.add(
                fetchProductList.execute()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Action1<List<RuncoachProduct>>() {
                                    @Override
                                    public void call(List<RuncoachProduct> runcoachProducts) {
                                        // Stored before the purchase-manager check so that, if the
                                        // manager arrives later, its callback finds the list.
                                        TrialFinishedActivity.this.runcoachProducts = runcoachProducts;
                                        // also fetch play store product information
                                        // if the purchase manager is available
                                        if (TrialFinishedActivity.this.purchaseManager != null) {
                                            getInventoryAndSKUsThenUpdateUi();
                                        }
                                    }
                                },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable e) {
                                        e.printStackTrace();
                                        App.displayAlertDialog(
                                                TrialFinishedActivity.this,
                                                "Error fetching purchase information.",
                                                "Error",
                                                new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        TrialFinishedActivity.this.finish();
                                                    }
                                                }
                                        );
                                    }
                                }
                        )
        );
    }

    /**
     * Maps the sorted products to the low, medium and high buttons by index 0, 1 and 2.
     */
    private void updateUi() {
        // set up buttons
        if (
                this.runcoachProducts.size() < 1 ||
                this.runcoachProducts.get(0) == null ||
                this.runcoachProducts.get(0).getPriceAsDouble() == 0
        ) {
            // A missing, null or zero-priced product leaves the button with its layout text and no
            // click handler, so tapping it does nothing; with only two products, the high button
            // is left this way.
            subscriptionLow.setOnClickListener(null);
        }
        else {
            // Joins the label and formatted price; a label of Monthly with a price of $9.99 gives
            // "Monthly for $9.99".
            subscriptionLow.setText(
                    this.runcoachProducts.get(0).getLabel() + " for " +
                            this.runcoachProducts.get(0).getPrice()
            );
            subscriptionLow.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the list at tap time, so it buys whatever product sits at
                            // index 0 then.
                            makePurchase(TrialFinishedActivity.this.runcoachProducts.get(0).getProductId());
                        }
                    }
            );
        }

        if (
                this.runcoachProducts.size() < 2 ||
                        this.runcoachProducts.get(1) == null ||
                        this.runcoachProducts.get(1).getPriceAsDouble() == 0
                ) {
            subscriptionMed.setOnClickListener(null);
        }
        else {
            subscriptionMed.setText(
                    this.runcoachProducts.get(1).getLabel() + " for " +
                            this.runcoachProducts.get(1).getPrice()
            );
            subscriptionMed.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            makePurchase(TrialFinishedActivity.this.runcoachProducts.get(1).getProductId());
                        }
                    }
            );
        }

        if (
                this.runcoachProducts.size() < 3 ||
                        this.runcoachProducts.get(2) == null ||
                        this.runcoachProducts.get(2).getPriceAsDouble() == 0
                ) {
            subscriptionHigh.setOnClickListener(null);
        }
        else {
            subscriptionHigh.setText(
                    this.runcoachProducts.get(2).getLabel() + " for " +
                            this.runcoachProducts.get(2).getPrice()
            );
            subscriptionHigh.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            makePurchase(TrialFinishedActivity.this.runcoachProducts.get(2).getProductId());
                        }
                    }
            );
        }

        // Hides the spinner even when no button received a product.
        hideLoading();
    }

    /**
     * Relies on purchaseManager being set; this holds for any button listener, because updateUi
     * runs only after the manager is stored.
     */
    private void makePurchase(String productId) {
        subscriptions.add(
                this.purchaseManager.purchaseOrUpgradeSubscription(this, productId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                purchase -> {
                                    // send the purchase receipt to the server
                                    postSubscriptionReceipt(purchase);

                                    // The receipt post runs on its own and is not awaited; the
                                    // welcome dialog appears right away, and dismissing it opens
                                    // the main screen.
                                    App.displayAlertDialog(
                                            TrialFinishedActivity.this,
                                            "Welcome, " + SharedPrefs.getUser().firstName +
                                                    "! Enjoy the personalization of a world-class " +
                                                    "coach for all runners.",
                                            "Welcome",
                                            new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    // send user to main page
                                                    PPMainActivity.startActivityAndClearTop(
                                                            TrialFinishedActivity.this
                                                    );
                                                }
                                            }
                                    );
                                },
                                e -> {
                                    e.printStackTrace();
                                    // A failed purchase only shows an alert; the screen stays open
                                    // so the user can try another plan.
                                    App.displayAlertDialog(
                                            TrialFinishedActivity.this,
                                            "Error making purchase.",
                                            "Error"
                                    );
                                }
                        )
        );
    }

    /**
     * Sends the purchase to the server without waiting; success is ignored and a failure is only
     * logged, so the user is never told about it.
     */
    private void postSubscriptionReceipt(Purchase purchase) {
        subscriptions.add(
                this.postSubscriptionReceipt.execute(purchase)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Action1<Boolean>() {
                                    @Override
                                    public void call(Boolean result) {
                                        // the result is not used
                                    }
                                },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                }
                        )
        );
    }

    private void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loading.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        // Cleanup runs only when finishing, so a pause that is not a finish, such as another
        // activity coming to the front, keeps pending requests alive.
        if (isFinishing()) {
            // clear() unsubscribes every pending call, so no callback touches views or shows
            // dialogs after the activity goes away.
            subscriptions.clear();
            if (this.purchaseManager != null) {
                // Null when setup had not completed or had failed, so there is nothing to dispose.
                this.purchaseManager.dispose();
            }
        }

        super.onPause();
    }

    /**
     * Entry point for other screens; canNavAway controls the close button and the trial-ended
     * dialog, and subscriptionInfo may be null.
     */
    public static void startActivity(Context context, boolean canNavAway, SubscriptionInfo subscriptionInfo) {
        Intent intent = new Intent(context, TrialFinishedActivity.class);
        intent.putExtra(ARG_CAN_NAV_AWAY, canNavAway);
        intent.putExtra(ARG_SUB_INFO, subscriptionInfo);

        // clear the activities above this one when the user can't navigate away
        if (!canNavAway) {
            // With CLEAR_TOP, if this activity is already in the task, the activities above it are
            // closed so it ends up on top instead of being stacked above them.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        context.startActivity(intent);
    }

}
