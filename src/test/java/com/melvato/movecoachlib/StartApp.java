/*
 * start drives the whole flow in order: server, login activity, the form POST, the bridge call,
 * the next activity, then one picture for each menubar page. post plays the browser's part,
 * because Robolectric's WebView loads no page. show prints the visible texts through printTexts
 * and renders the decor view to a PNG. printTexts walks only visible views and, inside a
 * ViewPager, only the page that is scrolled into view.
 */
package com.melvato.movecoachlib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvato.movecoachlib.ui.login.LoginWebActivity;
import com.melvato.stubserver.StubServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would (README): the backend stand-in on 127.0.0.1:8642, the launcher
 * activity under Robolectric, the login page's part played over HTTP (register, then the page's
 * call of the bridge), and the main screen, whose texts it prints and whose picture it saves as
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(8642).start();
        try {
            LoginWebActivity login = Robolectric.buildActivity(LoginWebActivity.class).setup().get();
            WebView page = login.findViewById(R.id.webview);
            // The shadow records the URL the activity asked the WebView to load. The test fetches
            // that page itself.
            String url = shadowOf(page).getLastLoadedUrl();
            System.out.println("Login page: " + url);

            // The form is URL-encoded, so %40 stands for @ and + for a space. The goal date is ten
            // weeks after today.
            String html = post(url, "action=register&first=Ann&last=Runner&email=ann%40example.com&password=secret1"
                    + "&goalName=City+10K&goalMiles=6.2&goalDate=" + java.time.LocalDate.now().plusWeeks(10));
            // Captures the single-quoted argument of the bridge call in the returned HTML, so
            // App.loginFromWebview('abc') yields "abc".
            Matcher call = Pattern.compile("App\\.loginFromWebview\\('([^']+)'\\)").matcher(html);
            if (!call.find()) {
                throw new IllegalStateException("The login page did not sign in: " + html);
            }
            ((LoginWebActivity) shadowOf(page).getJavascriptInterface("App")).loginFromWebview(call.group(1));

            Intent[] next = new Intent[1];
            // A one-element array holds the intent because a lambda cannot assign a local
            // variable. The loop polls until login starts its next activity.
            ServerTest.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
            // The activity named in the intent is built with that same intent, so it receives the
            // intent's extras.
            android.app.Activity main = Robolectric.buildActivity(
                    Class.forName(next[0].getComponent().getClassName()).asSubclass(android.app.Activity.class), next[0]).setup().get();
            ServerTest.waitFor(() -> true);
            show(main, "target/main-screen.png");
            // each page that the menubar reaches
            ViewGroup menubar = main.findViewById(R.id.menubar);
            for (int i = 1; i < menubar.getChildCount(); i++) {
                View button = menubar.getChildAt(i);
                // Children without a click listener are passed over. A clickable child must be a
                // TextView, because its text names the file, so "Plan" gives main-screen-plan.png.
                if (button.hasOnClickListeners()) {
                    button.performClick();
                    // the main thread runs on for 1.5 s, as on a device, so that what the page
                    // posts meanwhile (the calendar's centring on today) is done before the picture
                    long settled = System.currentTimeMillis() + 1500;
                    // Polls in 10 ms steps, idling the main looper each time, until 1.5 s of real
                    // time have passed.
                    ServerTest.waitFor(() -> System.currentTimeMillis() > settled);
                    show(main, "target/main-screen-" + ((TextView) button).getText().toString().toLowerCase() + ".png");
                }
            }
        } finally {
            // Stopping in finally frees port 8642 even when a step fails, so the next run can bind
            // it.
            server.stop();
        }
    }

    private static void show(android.app.Activity main, String file) throws Exception {
        View screen = main.getWindow().getDecorView();
        System.out.println("Main screen (" + main.getClass().getSimpleName() + "):");
        printTexts(screen);
        // createBitmap throws when the width or height is 0, so the window must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // try-with-resources closes the file even if compress fails. The target directory must
        // already exist.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    /**
     * Writes the form as the request body and returns the response as UTF-8 text. getInputStream
     * throws IOException on an error status, so a refused registration fails the test.
     */
    private static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                // of a pager, only the page shown
                if (!(view instanceof androidx.viewpager.widget.ViewPager) || child.getLeft() == view.getScrollX()) {
                    // A page counts as shown when its left edge equals the pager's horizontal
                    // scroll. With pages 1080 px wide and scrollX at 1080, only the second page is
                    // printed.
                    printTexts(child);
                }
            }
        }
    }
}
