/*
 * Provides one shared RxJava 1 scheduler that posts work to a Handler on Android's main looper, so
 * observeOn(mainThread()) delivers results on the UI thread.
 */
package com.melvato.movecoachlib.util;

import android.os.Handler;
import android.os.Looper;

import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * RxJava 1 scheduler for the main thread.
 */
public class AndroidSchedulers {

    private static final Scheduler MAIN_THREAD = Schedulers.from(new Handler(Looper.getMainLooper())::post);

    public static Scheduler mainThread() {
        return MAIN_THREAD;
    }
}
