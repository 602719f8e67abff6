/*
 * Hosts the sign-in web page and turns its outcome into a signed-in session. Page script calls the
 * JavascriptInterface methods here to sign in, set a profile picture, check step-sensor support
 * and open third-party pages. A sign-in stores the token, fetches event data to reset the API
 * endpoints, then loads the user profile before opening the main screen. The login page, a loading
 * fragment and the profile result all share the single container view. An app link can open the
 * page with a custom token, and a stored token skips the page entirely.
 */
package com.melvato.movecoachlib.ui.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.DataManager;
import com.melvato.movecoachlib.IsStepCounterAvailable;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.ScheduleGoogleFitSyncAlarm;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.UserProfile;
import com.melvato.movecoachlib.ui.PPBaseWebViewFragment;
import com.melvato.movecoachlib.ui.PPLoadingFragment;
import com.melvato.movecoachlib.ui.ProfilePicActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.Objects;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class LoginWebActivity extends ProfilePicActivity {
    private static final String TAG = "LoginWebActivity";
    /**
     * Shared data layer, used here to start the step-counter sync and the post-login sync.
     */
    private DataManager dataManager = DataManager.getInstance();
    /**
     * Holds the login request chain so onDestroy can drop it.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    private IsStepCounterAvailable isStepCounterAvailable = new IsStepCounterAvailable();

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The activity is reused, so a repeated app link swaps in a fresh login fragment carrying
        // the new link. Any other new intent just sends the page's own script back to its first
        // step.
        if (openedViaWebApplink(intent)) {
            showWebLoginScreenFromAppLink(intent.getData().toString());
        }
        else {
            final WebView webView = (WebView) findViewById(R.id.webview);

            if (webView != null) {
                webView.loadUrl("javascript:showStep('mStep1')");
            }
        }
    }

    private boolean openedViaWebApplink(Intent intent) {
        // Matches only on the URI path, ignoring case, so the scheme, host and query may be
        // anything.
        return intent != null && intent.getData() != null && intent.getData().getPath() != null && intent.getData().getPath().equalsIgnoreCase(getString(R.string.path_web_log));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String token = App.getAPIToken();

        setContentView(R.layout.activity_layout);

        // The app link is checked first, so it wins even when a token is already stored. With no
        // link, an empty stored token shows the page, and a stored one signs in again without it.
        if (openedViaWebApplink(getIntent())) {
            showWebLoginScreenFromAppLink(getIntent().getData().toString());
        } else if (token.isEmpty()) {
            showWebLoginScreen();
        } else {
            onLoginSuccess(token);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending login chain before teardown, so no result tries to replace fragments
        // on a destroyed activity.
        subscriptions.clear();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        WebView webView = (WebView) findViewById(R.id.webview);
        // Back first walks the web page's history, and leaves the activity only when none remains.
        if(webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Displays the web view screen.
     */
    public static class PPLoginWebFragment extends PPBaseWebViewFragment {
        /**
         * Remembered so onResume can reload the same address.
         */
        private String mUrl = "";

        private static final String KEY_URL = "url";
        /**
         * Passes the app link through arguments. showWebLoginScreen builds the fragment without
         * arguments, so it gets the plain login URL.
         */
        public static PPLoginWebFragment getInstance(String url) {
            PPLoginWebFragment fragment = new PPLoginWebFragment();

            Bundle bundle = new Bundle();
            bundle.putString(KEY_URL, url);

            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);

            // The page is set up only on first creation. A recreated fragment skips this block and
            // relies on onResume.
            if (savedInstanceState == null) {
                Bundle bundle = getArguments();

                if (bundle != null) {
                    String url = bundle.getString(KEY_URL);

                    android.util.Log.i(TAG, bundle.toString());
                    if (url != null && !url.isEmpty()) {
                        // Blanks the url extra on the host activity's intent.
                        getActivity().getIntent().putExtra(KEY_URL, "");

                        android.util.Log.i(TAG, "url received: "+url);
                        Uri uri = Uri.parse(url);
                        StringBuilder loginUrl = new StringBuilder(RuncoachAPI.getLoginUrl());

                        // Only the rwCustomToken query parameter of the link is carried over,
                        // URI-encoded, and a missing one becomes an empty value. For example, a
                        // link ending "?rwCustomToken=a b" appends "&rwCustomToken=a%20b" to the
                        // login URL.
                        loginUrl
                                .append("&rwCustomToken=")
                                .append(Uri.encode(Objects.toString(uri.getQueryParameter("rwCustomToken"), "")));

                        mUrl = loginUrl.toString();
                    } else {
                        mUrl = RuncoachAPI.getLoginUrl();
                    }
                } else {
                    mUrl = RuncoachAPI.getLoginUrl();
                }
                initWebview(mUrl, getActivity());
            }

            return v;
        }

        @Override
        public void onResume() {
            super.onResume();

            android.util.Log.i(TAG, "Resuming");

            // Retries the login page it loaded whenever the previous load did not succeed.
            if (!mLoadSuccess) {
                setUrl(mUrl);
            }
        }
    }

    @Override
    protected void onSetProfilePicComplete(String imageUrl) {
        // Assumes the container holds the login fragment. If the loading fragment is there, this
        // cast fails.
        PPLoginWebFragment fragment = (PPLoginWebFragment) getSupportFragmentManager()
                .findFragmentById(R.id.container);

        if (fragment != null) {
            WebView webView = (WebView) fragment.getView().findViewById(R.id.webview);

            if (webView != null) {
                // The URL is escaped into a quoted literal so it cannot end the string or inject
                // script into the page.
                webView.loadUrl("javascript:onSetProfilePicComplete(" + toJsStringLiteral(imageUrl) + ");");
            }
        }
    }

    private static String toJsStringLiteral(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder("'");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || ".-_/:?=&".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.append('\'').toString();
    }

    /**
     * Utility method to bring up Fitbit in a web browser
     * @param token
     */
    @JavascriptInterface
    public void launchFitbitAuth(String token) {
        // The token is trimmed, and the app's return scheme lets the browser hand control back
        // after authorisation. FLAG_ACTIVITY_NEW_TASK opens the browser in its own task.
        String url = RuncoachRestAdapter.getInstance().getEventUrlToUse() + "fitbitLogin.php?token=" + token.trim() + "&returnScheme=" + getString(R.string.fitbit_scheme) + "&device=android";

        Log.i(TAG, "Launching chrome for Fitbit auth");

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @JavascriptInterface
    public boolean hasStepSensor() {
        return isStepCounterAvailable.execute(this);
    }

    @JavascriptInterface
    public boolean doesSupportGoogleFit() {
        // Always reports support, whatever the device.
        return true;
    }

    @JavascriptInterface
    public void onSyncStepCounter() {
        dataManager.syncStepCounter();
    }

    @JavascriptInterface
    public void onGoogleFitSyncEnabled() {
        new ScheduleGoogleFitSyncAlarm().execute(App.getContext());
    }

    @JavascriptInterface
    public void onClickedGoogleFitMarketLink() {
        // Tries the Play Store app first. If nothing handles market:, it falls back to the web
        // store page.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.google.android.apps.fitness")));
        }
        catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.fitness")));
        }
    }

    @JavascriptInterface
    public void redirectToAppStore(String appStoreUrl) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        // The argument is used as a package id, not a full URL. The activity finishes after
        // launching the store.
        myIntent.setData(Uri.parse("market://details?id=" + appStoreUrl));
        startActivity(myIntent);
        finish();
    }

    /**
     * Utility method to bring up Strava in a web browser
     */
    @JavascriptInterface
    public void launchStravaAuth() {
        //eventUrl + /stravaConnect.php?token=

        String url = RuncoachRestAdapter.getInstance().getEventUrlToUse() + "stravaConnect.php?token=" + SharedPrefs.getLastUserToken() + "&returnScheme=" + getString(R.string.fitbit_scheme) + "&device=android";

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Handle a request from the login webview to login
     * @param token
     */
    @JavascriptInterface
    public void loginFromWebview(String token) {
        // Called by page script. JavascriptInterface calls arrive on a WebView thread, not on the
        // main thread, so the work below is handed to it.
        String trimToken = token.trim();

        android.util.Log.d(TAG, "loginFromWebview()");

        App.closeKeyboard(this);

        // The fragment change and the sign-in run on the main thread.
        runOnUiThread(() -> {
            showLoadingScreen();
            onLoginSuccess(trimToken);
        });
    }

    /**
     * Handle a request from the login webview to set the profile pic
     * @param token
     */
    @JavascriptInterface
    public void setProfilePic(final String token) {
        final String trimToken = token.trim();

        android.util.Log.d(TAG, "setProfilePic()");

        App.closeKeyboard(this);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the main thread, like loginFromWebview, since it drives UI.
                promptSetProfilePic(trimToken);
            }
        });
    }

    private void onLoginSuccess(String token) {
        android.util.Log.d(TAG, "Login successful");

        // Stored before any request, so a later launch can retry with it. Each failure path below
        // clears it, except a non-successful HTTP response.
        App.storeAPIToken(token);

        // Set before the event-data call, so that request already carries the token.
        RuncoachRestAdapter.getInstance().setUserAuthorizationToken(token);

        Observable<RuncoachRestAdapter> getUserProfileObservable =
                RuncoachRestAdapter.getInstance()
                        // To get the user profile, we need the API url and the token.
                        // Return a observable that gets the event data and populates
                        // RuncoachRestAdapter with the API url.
                        // Map this to a observable that returns the original RuncoachRestAdapter
                        // instance.
                        .getOldApiRetrofit().create(RuncoachApiV2.class)
                        .getEventData()
                        .map(response -> {
                            // Only a success status both replaces the endpoints with the returned
                            // eventUrl and apiUrl and applies the token again to the adapter read
                            // after the reset. Anything else maps to null.
                            if (response.isSuccessful() && "success".equalsIgnoreCase(response.body().get("status").getAsString())) {
                                RuncoachRestAdapter.setNewEndpointsAndReset(
                                        response.body().getAsJsonObject("response").get("eventUrl").getAsString(),
                                        response.body().getAsJsonObject("response").get("apiUrl").getAsString());
                                RuncoachRestAdapter.getInstance().setUserAuthorizationToken(token);
                                return RuncoachRestAdapter.getInstance();
                            }
                            else {
                                return null;
                            }
                        });

        // The chain is: event data, then endpoint reset, then user profile. Network calls run on
        // io, and results arrive on the main thread because they replace fragments and start
        // activities. The subscription is held in subscriptions, so onDestroy drops any result
        // still in flight.
        subscriptions.add(getUserProfileObservable
                        .flatMap(adapter -> {
                            // Turns the null from a failed event-data step into an error, so the
                            // error handler clears the token and shows the page again.
                            if (adapter != null) {
                                return Observable.just(adapter);
                            }
                            else {
                                return Observable.error(new Throwable("Failed to login: Error with GET /eventData"));
                            }
                        })
                        .flatMap(adapter -> adapter.getOldApiRetrofit().create(RuncoachApiV2.class)
                                .getUserProfile())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {
                                    final JsonObject json = response.body();

                                    // An HTTP failure keeps the stored token and shows the error
                                    // from the body.
                                    if (!response.isSuccessful()) {
                                        showWebLoginScreen();
                                        App.displayResponseError(this, json);
                                    }
                                    else if (SafeJsonObject.getString(json, "status").equals("success")) {
                                        JsonObject rcUser = SafeJsonObject.getJsonObject(json, "response");
                                        // The profile is saved with the token before the Intercom
                                        // registration, which reads the user id back from
                                        // SharedPrefs.
                                        SharedPrefs.setUser(new UserProfile(token, rcUser));
                                        // Register the logged-in user with Intercom.
                                        final Registration registration = Registration.create().withUserId(SharedPrefs.getUser().userId);
                                        Intercom.client().registerIdentifiedUser(registration);

                                        syncUserData();
                                        startMainActivity(true);
                                    } else {
                                        // An HTTP success with a non-success status counts as a
                                        // rejected sign-in, so the token is dropped.
                                        App.clearAPIToken();
                                        showWebLoginScreen();
                                        App.displayResponseError(this, json);
                                    }
                                },
                                e -> {
                                    e.printStackTrace();
                                    // Network errors and the event-data failure end here, with the
                                    // token cleared and the login page shown again.
                                    App.clearAPIToken();
                                    showWebLoginScreen();
                                }
                        )
        );
    }

    private void syncUserData() {
        dataManager.syncForLogin();
    }

    private void startMainActivity(boolean animate) {
        // Finishing afterwards removes the login screen from the back stack.
        PPMainActivity.startActivity(LoginWebActivity.this);

        if (animate) {
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else {
            overridePendingTransition(0, 0);
        }

        finish();
    }

    private void showLoadingScreen() {
        // commitAllowingStateLoss lets these swaps run when a network result arrives after the
        // state is saved. The change is lost if the activity is then restored.
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.support_fade_in, R.anim.support_fade_out)
                .replace(R.id.container, new PPLoadingFragment())
                .commitAllowingStateLoss();
    }

    private void showWebLoginScreen() {
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.support_fade_in, R.anim.support_fade_out)
                .replace(R.id.container, new PPLoginWebFragment())
                .commitAllowingStateLoss();
    }

    private void showWebLoginScreenFromAppLink(String appLink) {
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.support_fade_in, R.anim.support_fade_out)
                .replace(R.id.container, PPLoginWebFragment.getInstance(appLink))
                .commitAllowingStateLoss();
    }

    public static void startActivity(Activity activity) {
        android.util.Log.i(TAG, "startActivity");
        Intent intent = new Intent(activity, LoginWebActivity.class);
        android.util.Log.i(TAG, "startActivity");
        activity.startActivity(intent);
        // Applied to the calling activity, so the login screen slides in from the right.
        activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public static void startActivityFromFitbitAuth(Context context) {
        Intent intent = new Intent(context, LoginWebActivity.class);

        // Marks the launch as a return from the Fitbit browser flow through the app's own scheme.
        intent.setData(Uri.parse(context.getString(R.string.fitbit_scheme) + "://launch"));

        context.startActivity(intent);
    }

    public static void startActivityFromAppLink(Context context, Intent intent) {
        Intent startIntent = new Intent(context, LoginWebActivity.class);

        // Copies only the data URI, which openedViaWebApplink then inspects. Extras of the
        // incoming intent are not forwarded.
        startIntent.setData(intent.getData());

        context.startActivity(startIntent);
    }
}
