/*
 * Pair of outcomes through which asynchronous SDK calls report either a result or an error.
 */
package re.notifica;

/**
 * Result of an asynchronous call of the SDK, delivered on the main thread.
 */
public interface NotificareCallback<T> {

    void onSuccess(T result);

    void onError(NotificareError error);
}
