/*
 * Asks the API to delete the subscription tied to a purchase's receipt and exposes the outcome as
 * an Observable. On success it emits true and completes; on failure it errors with the request's
 * throwable, so it never emits false.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.billing.Purchase;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class DeleteSubscription {

    private static final String TAG = DeleteSubscription.class.getSimpleName();

    public Observable<Boolean> execute(final Purchase purchase) {

        // defer sends the request only when the Observable is subscribed, and again for each new
        // subscription. The AsyncSubject emits its last value on completion, including to
        // observers that subscribe after the result has arrived.
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {

                final AsyncSubject<Boolean> res = AsyncSubject.create();

                Action1<Void> onNext = new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        res.onNext(true);
                        res.onCompleted();
                    }
                };

                Action1<Throwable> onError = new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        res.onError(throwable);
                    }
                };

                RuncoachRestAdapter.getInstance()
                        .getNewApiRetrofit()
                        .create(RuncoachApiV2.class)
                        .deleteSubscription(purchase.toJsonReceipt())
                        .subscribe(onNext, onError);

                return res;
            }
        });
    }
}
