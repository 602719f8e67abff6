/*
 * Lets a user replace their profile picture with a camera photo or a gallery image, then uploads
 * it to the coaching API. promptSetProfilePic stores the auth token and shows a choice dialog. The
 * chosen source comes back through onActivityResult, which turns the result into a local image Uri
 * and passes it to doUploadPhoto. The camera thumbnail is stored directly; a gallery pick goes
 * through the worker fragment's scale first. The upload re-encodes the image as a JPEG multipart
 * part on an IO thread and reports the outcome on the main thread through onSetProfilePicComplete.
 */
package com.melvato.movecoachlib.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.Log;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ProfilePicActivity extends AppCompatActivity {

    private static final String TAG = "ProfilePicActivity";

    private static final String IMAGE_WORKER_FRAGMENT = "IMAGE_WORKER_FRAGMENT";

    private static final String TEMP_PROFILE_PIC_FILENAME = "profile_pic";

    /**
     * Target width and height, passed only to the gallery scaling path; the camera thumbnail is
     * stored without this limit.
     */
    private static final int PROFILE_PIC_SIZE = 500;

    private ImageWorkerFragment mImageWorkerFragment;

    private static final String STATE_USER_TOKEN = "STATE_USER_TOKEN";

    private static final int REQUEST_CAMERA = 101;
    private static final int REQUEST_GALLERY = 102;

    /**
     * Token sent with the upload. It is set by promptSetProfilePic and carried through the
     * saved-state bundle, because the activity can be recreated while the camera or gallery is in
     * front and the upload runs only after the result returns.
     */
    private String mToken;

    /**
     * Holds the upload subscription so onDestroy can unsubscribe it.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looks up the fragment by tag first, so a recreated activity reuses the instance the
        // fragment manager restored instead of adding a second one.
        mImageWorkerFragment  = (ImageWorkerFragment)getSupportFragmentManager().findFragmentByTag(IMAGE_WORKER_FRAGMENT);
        if (mImageWorkerFragment == null) {
            mImageWorkerFragment = new ImageWorkerFragment();
            // commitAllowingStateLoss does not throw if state was already saved, but the add can
            // then be lost on recreation.
            getSupportFragmentManager().beginTransaction().add(mImageWorkerFragment, IMAGE_WORKER_FRAGMENT).commitAllowingStateLoss();
        }

        if (savedInstanceState != null) {
            mToken = savedInstanceState.getString(STATE_USER_TOKEN);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        outBundle.putString(STATE_USER_TOKEN, mToken);
    }

    /**
     * Hook for subclasses and a no-op here. Every failure and cancel path in this class passes an
     * empty string, while a successful upload passes the server's picPath.
     */
    protected void onSetProfilePicComplete(String picPath) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {

            // With no output Uri set on the capture intent, the camera returns only a small
            // thumbnail bitmap in the "data" extra.
            if (data.getExtras() != null && data.getExtras().get("data") != null) {

                Bitmap bmThumbnail = (Bitmap) data.getExtras().get("data");

                // Writes the thumbnail at JPEG quality 100 under the shared temporary name; the
                // result may be null, which doUploadPhoto treats as a failure.
                Uri uri = ImageWorkerFragment.storeImage(bmThumbnail, TEMP_PROFILE_PIC_FILENAME, Bitmap.CompressFormat.JPEG, 100, false);

                doUploadPhoto(uri);

            } else {
                Log.e(TAG, "Failed getting thumbnail bmp from camera intent");
                onSetProfilePicComplete("");
            }

        } else if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {

            Uri sourceUri = data.getData();

            // Scaling runs in the worker fragment, and the upload starts only from its onFinished
            // callback.
            mImageWorkerFragment.scale(sourceUri, TEMP_PROFILE_PIC_FILENAME, PROFILE_PIC_SIZE, PROFILE_PIC_SIZE,
                    new ImageWorkerFragment.OnImageWorkerFinished() {
                        @Override
                        public void onFinished(Uri uri) {

                            doUploadPhoto(uri);
                        }
                    }
            );

        } else if (requestCode == REQUEST_GALLERY || requestCode == REQUEST_CAMERA) {

            onSetProfilePicComplete("");
        }
    }

    @Override
    protected void onDestroy() {

        // Cleared only when the activity goes, so an upload still running while the app is in the
        // background still delivers its success or error callback.
        subscriptions.clear();

        super.onDestroy();
    }

    private void doUploadPhoto(Uri sourceUri) {

        Log.d(TAG, "Uploading photo to API: " + sourceUri);

        // A null Uri means no image was produced, so no dialog is shown and the caller is told at
        // once.
        if (sourceUri == null) {

            onSetProfilePicComplete("");

        } else {

            final ProgressDialog progressDlg = new ProgressDialog(this);
            progressDlg.setMessage(getString(R.string.upload_photo_progress_dlg_message));
            progressDlg.setIndeterminate(true);
            // Not cancelable, so the user cannot dismiss it while the upload runs. Both the
            // success and error callbacks dismiss it.
            progressDlg.setCancelable(false);
            progressDlg.show();

            final RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);

            // Re-encode the picked image to a JPEG file and wrap it as a multipart form part
            Observable<MultipartBody.Part> imageBodyObservable = Observable.fromCallable(
                    () -> {
                        // Always writes to the same file in app-specific external storage, so each
                        // upload overwrites the previous one.
                        File file = new File(App.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                                "share.jpg");

                        try (FileOutputStream fOut = new FileOutputStream(file)) {
                            // Exceptions other than the IO ones caught below, such as from
                            // decoding or compressing, leave the callable and reach the error
                            // callback.
                            Bitmap bitmap = ImageWorkerFragment.decodeSampledBitmap(sourceUri);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                            fOut.flush();

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return null;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }

                        // The server reads the image from the "photo" form field; the file name
                        // sent is "share.jpg".
                        RequestBody reqFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                        return MultipartBody.Part.createFormData("photo", file.getName(), reqFile);
                    }
            );

            // subscribeOn(io) moves both the file encoding and the API call off the main thread.
            // observeOn(main) brings the callbacks back, so they can touch the dialog and the
            // activity.
            subscriptions.add(
                imageBodyObservable.flatMap(new Func1<MultipartBody.Part, Observable<Response<JsonObject>>>() {
                    @Override
                    public Observable<Response<JsonObject>> call(MultipartBody.Part part) {
                        return api.uploadProfilePicture(mToken, part);
                    }
                }
            ).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Response<JsonObject>>() {
                        @Override
                        public void call(Response<JsonObject> jsonObjectResponse) {

                            if (progressDlg != null && progressDlg.isShowing()) {
                                progressDlg.dismiss();
                            }

                            // Success needs an HTTP 2xx, a body, and a "status" equal to "success"
                            // in any case. For example,
                            // {"status":"SUCCESS","response":{"picPath":"x"}} passes and reports
                            // "x".
                            if (jsonObjectResponse.isSuccessful() && jsonObjectResponse.body() != null &&
                                    jsonObjectResponse.body().has("status") &&
                                    jsonObjectResponse.body().getAsJsonPrimitive("status").getAsString().equalsIgnoreCase("success")) {

                                JsonObject jsonResponse = jsonObjectResponse.body().getAsJsonObject("response");
                                if (jsonResponse != null && jsonResponse.has("picPath")) {

                                    onSetProfilePicComplete(jsonResponse.get("picPath").getAsString());

                                } else {
                                    // A success status without response.picPath is still treated
                                    // as a failure and shown to the user.
                                    App.displayResponseError(ProfilePicActivity.this, jsonObjectResponse.body());
                                    onSetProfilePicComplete("");
                                }

                            } else {
                                App.displayResponseError(ProfilePicActivity.this, jsonObjectResponse.body());
                                onSetProfilePicComplete("");
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {

                            if (progressDlg != null && progressDlg.isShowing()) {
                                progressDlg.dismiss();
                            }

                            // Network errors and exceptions have no response body, so null is
                            // passed to the error display.
                            App.displayResponseError(ProfilePicActivity.this, null);
                            onSetProfilePicComplete("");
                        }
                    })
            );
        }
    }

    public void promptSetProfilePic(String token) {

        // Stored before the dialog is shown, since the upload later reads it from the field.
        mToken = token;

        Log.i(TAG, "prompt set profile pic");

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.edit_profile_photo_dialog_title)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the dialog with back or by tapping outside still reports
                        // completion with no picture.
                        onSetProfilePicComplete("");
                    }
                })
                .setItems(R.array.edit_profile_photo_dialog_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Item 0 opens the camera and any other index opens the gallery, so the
                        // order in the options array must match.
                        if (which == 0) {
                            // Open camera viewfinder
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            startActivityForResult(intent, REQUEST_CAMERA);

                        } else {
                            // Pick from gallery
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            // The chooser lets the user pick which gallery or file app returns the
                            // image; its title is null.
                            startActivityForResult(Intent.createChooser(intent, null), REQUEST_GALLERY);
                        }
                    }
                });

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
}
