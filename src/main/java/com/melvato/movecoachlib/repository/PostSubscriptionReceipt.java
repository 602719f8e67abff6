/*
 * Posts a purchase receipt to the new API and emits whether the server accepted it. The purchase
 * stays in SharedPrefs until a post succeeds. Observable.defer delays the request until
 * subscription, and every subscription sends a fresh request. An AsyncSubject relays one Boolean
 * and then completes, or passes on the network error.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.billing.Purchase;
import com.melvato.movecoachlib.dto.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

/**
 * One off network call to post subscription receipts to the server.
 */

public class PostSubscriptionReceipt {

    private static final String TAG = PostSubscriptionReceipt.class.getSimpleName();

    public PostSubscriptionReceipt() {

    }

    /**
     * Emits true when the server's response is successful and false when it is not. Either way the
     * stream then completes. A thrown network error becomes onError, and SharedPrefs is left as it
     * was.
     */
    public Observable<Boolean> execute(final Purchase purchase) {

        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                    // The API call is subscribed before this subject is returned. An AsyncSubject
                    // keeps its last value and replays it after completion, so a result that
                    // arrives before the returned subject is subscribed is not lost.
                    final AsyncSubject<Boolean> asyncSubject = AsyncSubject.create();

                    Action1<Response<Void>> responseAction = new Action1<Response<Void>>() {
                        @Override
                        public void call(Response<Void> response) {

                            // Keep the purchase so it can be posted again if the server rejected it.
                            if(response.isSuccessful()){
                                // A successful post removes the saved purchase. A rejected one
                                // saves it so that it can be posted again later.
                                SharedPrefs.clearLastPurchase();
                            } else {
                                SharedPrefs.setLastPurchase(purchase);
                            }

                            // An AsyncSubject delivers its value only once onCompleted is called,
                            // so both calls are needed.
                            asyncSubject.onNext(response.isSuccessful());
                            asyncSubject.onCompleted();
                        }
                    };

                    Action1<Throwable> onError = new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            asyncSubject.onError(throwable);
                        }
                    };

                    // Unlike the other requests here, this one uses the new-API Retrofit instance.
                    RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
                    api.postSubscriptionReceipt(purchase.toJsonReceipt()).subscribe(responseAction, onError);

                return asyncSubject;
            }
        });
    }
}
