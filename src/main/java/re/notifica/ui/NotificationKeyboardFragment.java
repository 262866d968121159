/*
 * Shows a reply screen for a notification action that asks for a photo, a typed message, or both,
 * and sends the reply through the shared Notificare instance. onCreate takes the parent fragment
 * as the callback and reads the pending result from the arguments. onCreateView uses both: it
 * picks the layout from the request code, decodes and rotates the captured image, and wires the
 * send button. With an image, pressing send uploads the JPEG bytes and creates the reply only when
 * the upload succeeds; without one, it creates the reply directly. Each outcome stops progress,
 * reports success or failure, and finishes through the callback when there is one.
 */
package re.notifica.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import re.notifica.Notificare;
import re.notifica.NotificareCallback;
import re.notifica.NotificareError;
import re.notifica.R;
import re.notifica.model.NotificarePendingResult;
import re.notifica.util.Log;

public class NotificationKeyboardFragment extends Fragment {


    private final static String TAG = "KeyboardFragment";
    /**
     * Upper bound on the decoded image area; calculateSampleSize halves both sides until the area
     * fits under it.
     */
    private static final int MAX_PIXELS = 307200; /* 640 times 480 */

    protected NotificationFragmentCallback callback;
    private NotificarePendingResult pendingResult;

    /**
     * Picks a power-of-two sample size from the bounds already read into options, so that the
     * decoded pixel count is at most MAX_PIXELS. Example: a 3264x2448 photo has 7,990,272 pixels.
     * Sizes 1, 2 and 4 leave 7,990,272, 1,997,568 and 499,392, all above 307,200, while 8 leaves
     * 124,848, so 8 is returned. When the product is already at most MAX_PIXELS, including zero,
     * the loop does not run and 1 is returned.
     */
    protected static int calculateSampleSize(BitmapFactory.Options options) {
        int sampleSize = 1;
        int pixels = options.outHeight * options.outWidth;

        // The area is divided by the square of sampleSize because both width and height shrink by
        // that factor; integer division is used.
        while ((pixels / (sampleSize * sampleSize)) > MAX_PIXELS) {
            sampleSize *= 2;
        }

        Log.d(TAG, "Reading bitmap image of " + options.outWidth + "x" + options.outHeight + " pixels with sampleSize "
                + sampleSize);

        return sampleSize;
    }

    /**
     * Reads the EXIF orientation tag of the file at imagePath and turns it into degrees for
     * Matrix.setRotate. The three rotate tags give 90, 180 or 270. Normal, any other value and a
     * missing tag give 0. If the file can't be read, the IOException is logged and 0 is returned,
     * so the image is shown unrotated.
     */
    protected static int getImageOrientation(String imagePath){
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (IOException e) {
            Log.e(TAG, "couldn't read image file: " + e.getMessage());
        }
        return rotate;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Casting a null parent does not throw, so callback may be null here. That is why it
            // is checked before each call.
            callback = (NotificationFragmentCallback) getParentFragment();
        } catch (ClassCastException ex) {
            // A parent that exists but does not implement NotificationFragmentCallback fails here
            // with a clearer message.
            throw new ClassCastException("parent fragment must implement NotificationFragmentCallback");
        }

        // Without arguments, pendingResult stays null and onCreateView returns no view.
        if (getArguments() != null) {
            pendingResult = getArguments().getParcelable("re.notifica.intent.extra.PendingResult");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // v stays null when pendingResult is null or the request code is not 200, 100 or 300; the
        // fragment then has no view and no send button.
        View v = null;

        if (pendingResult != null) {

            // Asks the host to show its action bar before the reply form is built.
            if (callback != null)
                callback.onNotificationFragmentShouldShowActionBar();

            ImageView imageView = null;
            EditText messageText = null;

            // 200: camera and keyboard, 100: camera only, 300: keyboard only
            if (pendingResult.getRequestCode() == 200) {
                v = inflater.inflate(R.layout.notificare_callback_camera_keyboard, container, false);
                imageView = v.findViewById(R.id.notificare_callback_image);
                messageText = v.findViewById(R.id.notificare_callback_message);
                messageText.requestFocus();

                // Forces the soft keyboard visible and resizes the window so the focused message
                // field stays on screen above it. The keyboard-only layout does the same.
                if (getActivity() != null)
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            } else if (pendingResult.getRequestCode() == 100) {
                v = inflater.inflate(R.layout.notificare_callback_camera, container, false);
                imageView = v.findViewById(R.id.notificare_callback_image);
            } else if (pendingResult.getRequestCode() == 300) {
                v = inflater.inflate(R.layout.notificare_callback_keyboard, container, false);
                messageText = v.findViewById(R.id.notificare_callback_message);
                messageText.requestFocus();

                if (getActivity() != null)
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }

            // messageText is copied into a final local so the send-button lambdas and the upload
            // callback can capture it. It stays null in the camera-only layout, so those replies
            // carry no "message" entry.
            final EditText messageField = messageText;

            if (v != null) {

                if (imageView != null) {

                    // The captured image is looked up by the last path segment of the pending
                    // result's image URI inside the app's external Pictures directory, so the file
                    // must have been saved there under that name.
                    String absoluteFilePath = Notificare.shared().getApplicationContext()
                            .getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator
                            + pendingResult.getImageUri().getLastPathSegment();

                    // calculate sample size for image
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // This first pass reads only the dimensions into options and allocates no pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(absoluteFilePath, options);
                    // The sample size comes from the bounds read by the first pass; the second
                    // decode below then reads pixels at that reduced size.
                    options.inSampleSize = calculateSampleSize(options);
                    options.inJustDecodeBounds = false;
                    options.inPurgeable = true;

                    // If this decode fails, the final else branch finishes the fragment through
                    // the callback and no send button is wired.
                    Bitmap bitmap = BitmapFactory.decodeFile(absoluteFilePath, options);
                    if (bitmap != null) {
                        Matrix matrix = new Matrix();
                        matrix.setRotate(getImageOrientation(absoluteFilePath));
                        // Produces a new bitmap turned by the EXIF angle, so width and height swap
                        // for 90 and 270. Passing false means no filtering is applied while
                        // transforming.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The rotated, downsampled bitmap is compressed once at JPEG quality 80.
                        // These bytes are what uploadFile sends, so the upload matches the preview
                        // rather than the original file.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                        imageView.setImageBitmap(bitmap);
                        final byte[] imageBytes = stream.toByteArray();

                        View sendButton = v.findViewById(R.id.notificare_send_button);
                        // Each press starts progress and uploads the same imageBytes captured when
                        // the view was built.
                        sendButton.setOnClickListener(b -> {
                            if (callback != null)
                                callback.onNotificationFragmentStartProgress();

                            // then upload
                            Notificare.shared().uploadFile(pendingResult.getNotification().getNotificationId(),
                                    "image/jpeg", imageBytes, new NotificareCallback<String>() {
                                        @Override
                                        public void onSuccess(String path) {

                                            Log.d(TAG, "Upload created");

                                            // then create reply
                                            HashMap<String, Object> extra = new HashMap<>();
                                            // The reply is created only after the upload succeeds.
                                            // Its media value is the uploaded path appended to the
                                            // push API's upload URL.
                                            if (messageField != null && messageField.getText() != null)
                                                extra.put("message", messageField.getText().toString());
                                            // The path returned by the upload is concatenated
                                            // directly after "/upload", with no separator added.
                                            extra.put("media", Notificare.shared().getPushApiBaseUrl() + "/upload" + path);

                                            // The reply is keyed by the notification id and
                                            // labelled with the action's label; extra carries the
                                            // optional message and the media URL.
                                            Notificare.shared().createReply(pendingResult.getNotification().getNotificationId(),
                                                    pendingResult.getAction().getLabel(),
                                                    extra, new NotificareCallback<Boolean>() {
                                                        @Override
                                                        public void onSuccess(Boolean aBoolean) {

                                                            Log.d(TAG, "Reply logged");
                                                            // On success the host is told, in this order, to
                                                            // stop progress, show success and finish. The error
                                                            // branches keep the same order but report a failure
                                                            // message instead.
                                                            if (callback != null) {
                                                                callback.onNotificationFragmentEndProgress();
                                                                callback.onNotificationFragmentActionSucceeded();
                                                                callback.onNotificationFragmentFinished();
                                                            }
                                                        }

                                                        @Override
                                                        public void onError(NotificareError notificareError) {
                                                            Log.e(TAG, "Error logging reply", notificareError);
                                                            if (callback != null) {
                                                                callback.onNotificationFragmentEndProgress();
                                                                // getResources needs the fragment to still be
                                                                // attached when this asynchronous callback arrives.
                                                                callback.onNotificationFragmentActionFailed(getResources().getString(R.string.notificare_action_failed));
                                                                callback.onNotificationFragmentFinished();
                                                            }
                                                        }
                                                    });
                                        }

                                        @Override
                                        public void onError(NotificareError notificareError) {
                                            Log.e(TAG, "Error on upload", notificareError);
                                            if (callback != null) {
                                                callback.onNotificationFragmentEndProgress();
                                                callback.onNotificationFragmentActionFailed(getResources().getString(R.string.notificare_action_failed));
                                                callback.onNotificationFragmentFinished();
                                            }
                                        }
                                    });
                        });
                    } else if (callback != null) {
                        // A failed decode ends the flow at once: the fragment finishes without
                        // sending any reply.
                        callback.onNotificationFragmentFinished();
                    }
                } else {
                    // no image
                    View sendButton = v.findViewById(R.id.notificare_send_button);
                    sendButton.setOnClickListener(b -> {
                        if (callback != null)
                            callback.onNotificationFragmentStartProgress();

                        // then create reply
                        HashMap<String, Object> extra = new HashMap<>();
                        // An empty field still adds "message" as an empty string; only the
                        // camera-only layout, with no field, leaves the key out.
                        if (messageField != null && messageField.getText() != null)
                            extra.put("message", messageField.getText().toString());

                        Notificare.shared().createReply(pendingResult.getNotification().getNotificationId(),
                                pendingResult.getAction().getLabel(),
                                extra, new NotificareCallback<Boolean>() {

                                    @Override
                                    public void onSuccess(Boolean aBoolean) {

                                        Log.d(TAG, "Reply logged");
                                        if (callback != null) {
                                            callback.onNotificationFragmentEndProgress();
                                            callback.onNotificationFragmentActionSucceeded();
                                            callback.onNotificationFragmentFinished();
                                        }
                                    }

                                    @Override
                                    public void onError(NotificareError notificareError) {
                                        Log.e(TAG, "Error logging reply", notificareError);
                                        if (callback != null) {
                                            callback.onNotificationFragmentEndProgress();
                                            callback.onNotificationFragmentActionFailed(getResources().getString(R.string.notificare_action_failed));
                                            callback.onNotificationFragmentFinished();
                                        }
                                    }
                                }
                        );
                    });
                }
            }
        }

        return v;
    }
}
