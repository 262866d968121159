package re.notifica.scannable;

import android.app.Activity;

/**
 * ScanManager
 * <p/>
 * Manager for starting the scannable activity.
 */
public interface ScanManager {

    /**
     * The requestCode lets the caller match the result when the activity returns.
     */
    void startScannableActivity(Activity activity, int requestCode);

}
