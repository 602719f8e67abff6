/*
 * Drives LoginWebActivity under Robolectric against the server that ServerTest supplies, and
 * follows three sign-in paths. In the first, the login page loads, copes with a failed load and a
 * pause, and then hands a token through the "App" JavaScript bridge, which opens PPMainActivity.
 * In the second, a stored token goes straight to PPMainActivity even when the activity is stopped
 * at once. In the third, a refused token is cleared and the login fragment is shown. waitForStart
 * is shared by the first two tests to pick up the next started activity.
 */
package com.melvato.movecoachlib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.ServerTest;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.login.LoginWebActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginWebActivityTest extends ServerTest {

    /**
     * Hands back the first non-null intent from getNextStartedActivity. The one-element array lets
     * the lambda keep the intent it found, because a lambda cannot assign a local variable.
     */
    private static Intent waitForStart(ShadowActivity activity) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = activity.getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void loginPageHandsItsTokenToTheApp() {
        ActivityController<LoginWebActivity> controller = Robolectric.buildActivity(LoginWebActivity.class).setup();
        LoginWebActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webview);
        // Only the prefix up to "&rnd=" is compared, so any value after it passes.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(RuncoachAPI.getLoginUrl() + "&rnd="));
        // a failed load is retried on return with the login page; a page done while away shows then
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A connection error is reported for the last loaded URL, so the resume that follows must
        // load the login page again.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "offline", shadowOf(webView).getLastLoadedUrl());
        controller.pause().resume();
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(RuncoachAPI.getLoginUrl() + "&rnd="));
        controller.pause();
        // The page finishes while the activity is paused; after the resume, the WebView is
        // expected to be visible.
        client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        controller.resume();
        assertEquals(View.VISIBLE, webView.getVisibility());
        // Registering a user on the server gives the token that the page would pass to
        // loginFromWebview.
        String token = server.store.register("ann@example.com", "secret1", "Ann", "Runner");

        ((LoginWebActivity) shadowOf(webView).getJavascriptInterface("App")).loginFromWebview(token);

        Intent started = waitForStart(shadowOf(activity));
        assertEquals(PPMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Ann", SharedPrefs.getUser().firstName);
        // Besides opening the main screen, login must store the user's profile, the API token and
        // the server's API URL.
        assertEquals(token, App.getAPIToken());
        assertEquals(server.apiUrl(), SharedPrefs.getApiUrl());
    }

    @Test
    public void storedTokenGoesStraightToTheMainScreen() {
        App.storeAPIToken(server.store.register("ann@example.com", "secret1", "Ann", "Runner"));
        // even when the app goes to the background while the sign-in is under way
        LoginWebActivity activity = Robolectric.buildActivity(LoginWebActivity.class).setup().pause().stop().get();
        assertEquals(PPMainActivity.class.getName(), waitForStart(shadowOf(activity)).getComponent().getClassName());
    }

    @Test
    public void refusedTokenShowsTheLoginPageAgain() {
        // "expired" was never returned by register, so the server refuses it; afterwards the
        // stored token must be the empty string.
        App.storeAPIToken("expired");
        LoginWebActivity activity = Robolectric.buildActivity(LoginWebActivity.class).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof LoginWebActivity.PPLoginWebFragment);
        assertEquals("", App.getAPIToken());
    }
}
