/*
 * Fetches an image by URL on a shared cached thread pool, decodes it with BitmapFactory and posts
 * the outcome to the main looper, so callbacks always run on the main thread. The ImageView
 * overload builds on the callback one: it sets the bitmap on success and only logs a failure.
 * Loads may complete in any order, since each runs on its own pool thread.
 */
package re.notifica.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import re.notifica.NotificareCallback;
import re.notifica.NotificareError;

/**
 * Downloads images off the main thread and hands them back on the main thread.
 */
public class AssetLoader {

    private static final String TAG = AssetLoader.class.getSimpleName();

    /**
     * Threads are created as needed and reused, so concurrent loads do not wait on each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void loadImage(final String url, final NotificareCallback<Bitmap> callback) {
        executor.execute(() -> {
            Bitmap bitmap = null;
            try (InputStream stream = new URL(url).openStream()) {
                // decodeStream returns null for data it cannot decode, which is then reported the
                // same way as a network failure.
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                Log.w(TAG, "Could not load image " + url + ": " + e.getMessage());
            }
            // The main-thread lambda below can only capture effectively final locals, hence the
            // copy.
            final Bitmap result = bitmap;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result != null) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(new NotificareError("Could not load image " + url));
                }
            });
        });
    }

    public static void loadImage(final String url, final ImageView imageView) {
        loadImage(url, new NotificareCallback<Bitmap>() {

            @Override
            public void onSuccess(Bitmap result) {
                imageView.setImageBitmap(result);
            }

            @Override
            public void onError(NotificareError error) {
                Log.e(TAG, "Error loading image", error);
            }

        });
    }

}
