/*
 * Stand-in for the Notificare push SDK's callback (the SDK is not served).
 */
package re.notifica;

public interface NotificareCallback<T> {
    void onSuccess(T result);

    void onError(NotificareError error);
}
