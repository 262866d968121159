/*
 * Three callbacks from the pass views to their host: show the front, show the back, or handle an
 * exception.
 */
package re.notifica.passbook;

/**
 * Implemented by the fragment that hosts the pass views, so that they can switch sides or report
 * a failure.
 */
public interface PassbookCallback {

    void onFrontViewRequested();

    void onBackViewRequested();

    void onError(Exception exception);
}
