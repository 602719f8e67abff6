/*
 * Sends an email invite for a challenge and reports the server's success flag and error text as
 * one BooleanResultWithError. The work is deferred, so nothing happens until subscription. Each
 * subscription logs the inviteFriend action, posts the invite, and sends the outcome through an
 * AsyncSubject that emits one value and completes, or emits an error.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.BooleanResultWithError;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.google.gson.JsonObject;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class SendEmailInvite {
    private static final String TAG = "SendEmailInvite";


    public SendEmailInvite() {
    }

    public Observable<BooleanResultWithError> execute(final String emailAddress, final String challengeId) {
        return Observable.defer(new Func0<Observable<BooleanResultWithError>>() {
            @Override
            public Observable<BooleanResultWithError> call() {
                TrackActionTaken.execute(TrackActionTaken.INVITE_FRIEND);
                // An AsyncSubject keeps its last value after completing, so the subscriber still
                // gets the result even when the response arrives before it attaches.
                final AsyncSubject<BooleanResultWithError> async = AsyncSubject.create();
                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
                final BooleanResultWithError booleanResultWithError = new BooleanResultWithError();
                api.postEmailInvite(emailAddress, challengeId)
                        .subscribe(new Action1<Response<JsonObject>>() {
                            @Override
                            public void call(Response<JsonObject> response) {
                                // A non-2xx response becomes a generic "Error" throwable. A 2xx
                                // body must carry a boolean "success", and when that is false its
                                // "error" string is copied into the result.
                                if (!response.isSuccessful()) {
                                    async.onError(new Throwable("Error"));
                                } else {
                                    booleanResultWithError.result = response.body().get("success").getAsBoolean();
                                    if (!booleanResultWithError.result) {
                                        booleanResultWithError.errorMessage = response.body().get("error").getAsString();
                                    }
                                    async.onNext(booleanResultWithError);
                                    async.onCompleted();
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                async.onError(throwable);
                            }
                        });
                return async;
            }
        });
    }
}
