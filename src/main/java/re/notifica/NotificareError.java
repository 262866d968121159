/*
 * Exception that carries an optional HTTP status alongside its message.
 */
package re.notifica;

/**
 * An error of the SDK, with the HTTP status of the API's answer when there is one.
 */
public class NotificareError extends Exception {

    /**
     * Stays 0 when the message-only constructor is used, so 0 means no status.
     */
    private int code;

    public NotificareError(String message) {
        super(message);
    }

    public NotificareError(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
