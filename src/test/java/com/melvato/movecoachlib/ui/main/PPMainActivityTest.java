/*
 * Checks navigation in the main activity for a signed-in user: the menubar buttons set the view
 * pager's page, the toolbar title and the selected button. The drawer's blog row must start the
 * web view activity with the blog URL. That activity is then built from the recorded intent, and
 * the address it loads is fetched over HTTP, so both the intent and the URL the page builds are
 * covered.
 */
package com.melvato.movecoachlib.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.ServerTest;
import com.melvato.movecoachlib.ui.PPWebViewActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PPMainActivityTest extends ServerTest {

    @Test
    public void menubarSwitchesPages() {
        signIn("Ann", "Runner");
        PPMainActivity activity = Robolectric.buildActivity(PPMainActivity.class).setup().get();
        // Page 0 is the home page, and its button starts out selected.
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertTrue(activity.homeButton.isSelected());

        activity.calendarButton.performClick();
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals("Training", activity.toolbarTitle.getText().toString());
        assertTrue(activity.calendarButton.isSelected());

        // Going back checks that the title is reset rather than left at Training.
        activity.homeButton.performClick();
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals("Today", activity.toolbarTitle.getText().toString());
    }

    @Test
    public void drawerRowOpensItsPage() throws Exception {
        signIn("Ann", "Runner");
        PPMainActivity activity = Robolectric.buildActivity(PPMainActivity.class).setup().get();

        activity.blogRow.performClick();

        // Robolectric records started activities instead of running them, so the intent is read
        // back from the shadow.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PPWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("EXTRA_URL").startsWith(RuncoachAPI.getBlogUrl()));

        // the blog's address has no query: the page loads all the same
        PPWebViewActivity page = Robolectric.buildActivity(PPWebViewActivity.class, started).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        // The loaded URL must be the blog address with an rnd query parameter opened by a question
        // mark; the fetch below shows that this address is still served.
        assertTrue(url, url.startsWith(RuncoachAPI.getBlogUrl() + "?rnd="));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        assertTrue(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Community news"));
    }
}
