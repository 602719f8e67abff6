/*
 * Follows the profile-picture flow through the "App" bridge of LoginWebActivity. setProfilePic
 * opens a choice dialog, its second item starts a chooser, and a 1000x800 picture is fed back as
 * the chooser's result. The upload runs on while the activity is paused and stopped. It counts as
 * done when the server store holds a decodable picture 500 pixels wide and the page is sent a
 * javascript: call carrying the user's image URL.
 */
package com.melvato.movecoachlib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.WebView;


import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ServerTest;
import com.melvato.movecoachlib.ui.login.LoginWebActivity;
import com.melvato.stubserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfilePicActivityTest extends ServerTest {

    @Test
    public void galleryPictureIsScaledUploadedAndHandedToThePage() {
        String token = server.store.register("ann@example.com", "secret1", "Ann", "Runner");
        Store.User ann = server.store.user(token);
        ActivityController<LoginWebActivity> controller = Robolectric.buildActivity(LoginWebActivity.class).setup();
        LoginWebActivity activity = controller.get();
        WebView page = activity.findViewById(R.id.webview);

        ((LoginWebActivity) shadowOf(page).getJavascriptInterface("App")).setProfilePic(token);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index 1 is the second entry in the list; the test relies on it starting the chooser,
        // which the ACTION_CHOOSER check confirms.
        shadowOf(choice.getListView()).performItemClick(1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());

        // Writes a 1000x800 bitmap as a JPEG at quality 90 and returns its Uri, which becomes the
        // data of the chooser's result.
        Uri picked = ImageWorkerFragment.storeImage(Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888),
                "picked.jpg", Bitmap.CompressFormat.JPEG, 90, false);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // the user leaves the app while the picture uploads
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The progress dialog shows that the upload has begun, so stopping here tests that it
        // finishes in the background.
        controller.pause().stop();

        waitFor(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:onSetProfilePicComplete('http"));
        // The earlier wait matched only the prefix up to "http"; here the whole call must carry
        // the image URL the server stored for the user.
        assertEquals("javascript:onSetProfilePicComplete('" + ann.image + "');", shadowOf(page).getLastLoadedUrl());
        Bitmap uploaded = BitmapFactory.decodeByteArray(server.store.pictureOf(ann), 0, server.store.pictureOf(ann).length);
        assertNotNull(uploaded);
        // The picture was 1000 wide, so it was scaled to half its width; the height is not
        // checked.
        assertEquals(500, uploaded.getWidth());
    }
}
