package com.melvato.movecoachlib.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.ServerTest;
import com.melvato.movecoachlib.ui.PPWebViewActivity;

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
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertTrue(activity.homeButton.isSelected());

        activity.calendarButton.performClick();
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals("Training", activity.toolbarTitle.getText().toString());
        assertTrue(activity.calendarButton.isSelected());

        activity.homeButton.performClick();
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals("Today", activity.toolbarTitle.getText().toString());
    }

    @Test
    public void drawerRowOpensItsPage() {
        signIn("Ann", "Runner");
        PPMainActivity activity = Robolectric.buildActivity(PPMainActivity.class).setup().get();

        activity.blogRow.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PPWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("EXTRA_URL").startsWith(RuncoachAPI.getBlogUrl()));
    }
}
