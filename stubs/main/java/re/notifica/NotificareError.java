/*
 * Stand-in for the Notificare push SDK's error (the SDK is not served).
 */
package re.notifica;

public class NotificareError extends Exception {
    public NotificareError(String message) {
        super(message);
    }
}
