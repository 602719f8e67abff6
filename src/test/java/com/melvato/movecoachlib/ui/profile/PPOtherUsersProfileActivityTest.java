/*
 * Opens another athlete's profile by id and checks what it shows and that its follow button
 * toggles. Bob's only workout, 6.5 mi, makes the stats start with This week: 6.5 mi, 1. Each tap
 * changes both Bob's followers in the store and the button's label, and the test waits for both
 * before tapping again.
 */
package com.melvato.movecoachlib.ui.profile;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ServerTest;
import com.melvato.stubserver.Store;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PPOtherUsersProfileActivityTest extends ServerTest {

    @Test
    public void athletesProfileShowsTheirStatsAndFollowToggles() {
        Store.User ann = server.store.user(signIn("Ann", "Runner"));
        Store.User bob = server.store.user(server.store.register("bob@example.com", "secret1", "Bob", "Fast"));
        // The workout is 6.5 mi in 3600 s on today's date, so it counts toward this week.
        server.store.addWorkout(bob, LocalDate.now(), "41", 3600, 6.5, "", 4);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PPOtherUsersProfileActivity.class)
                .putExtra("EXTRA_ATHLETE_ID", bob.id);
        PPOtherUsersProfileActivity activity = Robolectric.buildActivity(PPOtherUsersProfileActivity.class, intent).setup().get();
        Button follow = activity.findViewById(R.id.follow_button);
        // The label turning to Follow marks that the profile has loaded.
        waitFor(() -> follow.getText().toString().equals("Follow"));
        String shown = ((TextView) activity.findViewById(R.id.user_name)).getText() + "|" + ((TextView) activity.findViewById(R.id.workout_stats)).getText();
        // Only the start is checked: the name, the week's 6.5 mi and the one workout.
        assertTrue(shown, shown.startsWith("Bob Fast|This week: 6.5 mi, 1"));

        follow.performClick();
        waitFor(() -> bob.followers.containsKey(ann.id) && follow.getText().toString().equals("Unfollow"));
        follow.performClick();
        waitFor(() -> !bob.followers.containsKey(ann.id) && follow.getText().toString().equals("Follow"));
    }
}
