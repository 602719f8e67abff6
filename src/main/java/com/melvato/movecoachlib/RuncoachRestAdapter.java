/*
 * Builds and holds two Retrofit clients with identical HTTP settings: one on the event base URL
 * and one on the newer API base URL. Each base URL comes from SharedPrefs when saved, otherwise
 * from string resources. A shared instance is created when the class loads, and
 * setNewEndpointsAndReset saves new URLs and swaps in a fresh instance. Interceptors read the
 * token field on every request, so setUserAuthorizationToken takes effect on the next call without
 * rebuilding the clients.
 */
package com.melvato.movecoachlib;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RuncoachRestAdapter {

    private static final String TAG = RuncoachRestAdapter.class.getSimpleName();

    private Retrofit oldApiRetrofit;
    private Retrofit newApiRetrofit;

    private static final String HEADER_KEY_AUTH = "Authorization";
    private static final String HEADER_KEY_BEARER = "Bearer ";
    private static final String HEADER_KEY_PLATFORM = "platform";
    private static final String HEADER_KEY_APP_VERSION = "appVersion";
    private static final String HEADER_KEY_BUNDLE_ID = "bundleId";

    private boolean LOGS_ON = false;

    /**
     * Null means unauthenticated: neither interceptor adds any header while it is null.
     */
    private String userAuthorizationToken;

    /**
     * Resolved during class initialization, so App.getContext() must already return a context
     * before this class is first used.
     */
    private static final String INITIAL_LOGIN_URL_FOR_EVENT = App.getContext().getString(R.string.api_base_url);
    private static final String INITIAL_API_URL = App.getContext().getString(R.string.new_api_base_url);

    // Must be created after the initial URLs above are set
    private static RuncoachRestAdapter instance = new RuncoachRestAdapter();

    public static RuncoachRestAdapter getInstance() {
        return instance;
    }

    /**
     * The token is loaded from SharedPrefs here, so a fresh instance starts with the last stored
     * token.
     */
    public RuncoachRestAdapter() {

        this.userAuthorizationToken = SharedPrefs.getLastUserToken();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(60, TimeUnit.SECONDS);
        builder.readTimeout(60, TimeUnit.SECONDS);

        // As a network interceptor this runs for each request actually sent on the wire; addHeader
        // appends rather than replaces, so a request that already has an Authorization header ends
        // up with two.
        builder.addNetworkInterceptor(chain -> {
            Request newRequest;
            if (userAuthorizationToken != null) {
                newRequest = chain.request().newBuilder()
                                      .addHeader(HEADER_KEY_AUTH, HEADER_KEY_BEARER + userAuthorizationToken)
                                      .build();
            } else {
                newRequest = chain.request();
            }

            return chain.proceed(newRequest);
        });

        // Adds the bundle id, app version and platform headers only when a token is present.
        builder.addNetworkInterceptor(chain -> {
                Request newRequest;
                if (userAuthorizationToken != null) {
                    newRequest = chain.request()
                                     .newBuilder()
                                     .addHeader(HEADER_KEY_BUNDLE_ID, App.getContext().getPackageName())
                                     .addHeader(HEADER_KEY_APP_VERSION, App.getVersion())
                                     .addHeader(HEADER_KEY_PLATFORM, "android")
                                     .build();
                } else {
                    newRequest = chain.request();
                }

                return chain.proceed(newRequest);
        });


        String initialEventUrl = this.getEventUrlToUse();
        String initialApiUrl = this.getApiUrlToUse();

        // Each Retrofit gets its own client built from the same builder, so both share the
        // timeouts and interceptors; Retrofit throws IllegalArgumentException if a base URL does
        // not end in "/".
        oldApiRetrofit = new Retrofit.Builder()
                .client(builder.build())
                .baseUrl(initialEventUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        newApiRetrofit = new Retrofit.Builder()
                .client(builder.build())
                .baseUrl(initialApiUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public void setUserAuthorizationToken(String userAuthorizationToken) {
        this.userAuthorizationToken = userAuthorizationToken;
    }

    public Retrofit getOldApiRetrofit() {
        return oldApiRetrofit;
    }

    public Retrofit getNewApiRetrofit() { return newApiRetrofit; }

    /**
     * Objects taken from the old instance keep their old URLs; only later getInstance() calls see
     * the new endpoints. The new instance takes its token from SharedPrefs.getLastUserToken(), not
     * from the old instance.
     */
    public static void setNewEndpointsAndReset(String eventEndpoint, String apiEndpoint ) {
        SharedPrefs.setEventUrl(eventEndpoint);
        SharedPrefs.setApiUrl(apiEndpoint);

        instance = new RuncoachRestAdapter();

    }
    /**
     * Only null falls back to the resource URL; any other saved value, including an empty string,
     * is used as it is.
     */
    public String getEventUrlToUse() {
        String eventUrlToUse = getSavedEventUrl();
        return eventUrlToUse == null ? INITIAL_LOGIN_URL_FOR_EVENT : eventUrlToUse;
    }

    public String getApiUrlToUse() {
        String apiUrlToUse = getSavedApiUrl();
        return apiUrlToUse == null ? INITIAL_API_URL : apiUrlToUse;
    }

    private String getSavedEventUrl() {
        return SharedPrefs.getEventUrl();
    }

    private String getSavedApiUrl() {
        return SharedPrefs.getApiUrl();
    }
}
