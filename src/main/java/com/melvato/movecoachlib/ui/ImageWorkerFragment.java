package com.melvato.movecoachlib.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A fragment without a view that scales and stores images off the main thread, and lives on while
 * its activity is recreated.
 */
public class ImageWorkerFragment extends Fragment {

    private static final String TAG = ImageWorkerFragment.class.getSimpleName();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface OnImageWorkerFinished {
        /** The stored image, or null when it could not be made. */
        void onFinished(Uri uri);
    }

    public ImageWorkerFragment() {
        setRetainInstance(true);
    }

    /**
     * Scales the image to fit within width x height and stores it as a JPEG under fileName, in the
     * background; the listener hears of it on the main thread.
     */
    public void scale(Uri source, String fileName, int width, int height, OnImageWorkerFinished listener) {
        Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Bitmap bitmap = decodeSampledBitmap(source);
            Uri stored = null;
            if (bitmap != null) {
                float factor = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * factor)),
                        Math.max(1, Math.round(bitmap.getHeight() * factor)), true);
                stored = storeImage(scaled, fileName, Bitmap.CompressFormat.JPEG, 90, false);
            }
            Uri result = stored;
            main.post(() -> listener.onFinished(result));
        });
    }

    /**
     * Writes the bitmap to the app's pictures folder, or the shared one when inPublicFolder: its
     * Uri, or null on failure.
     */
    public static Uri storeImage(Bitmap bitmap, String fileName, Bitmap.CompressFormat format, int quality, boolean inPublicFolder) {
        File folder = inPublicFolder ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                : App.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(folder, fileName);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, quality, out);
            return Uri.fromFile(file);
        } catch (IOException e) {
            Log.e(TAG, "Failed to store image: " + e.getMessage());
            return null;
        }
    }

    /** The image at uri, or null when it can't be read. */
    public static Bitmap decodeSampledBitmap(Uri uri) {
        try (InputStream in = App.getContext().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Failed to read image: " + e.getMessage());
            return null;
        }
    }
}
