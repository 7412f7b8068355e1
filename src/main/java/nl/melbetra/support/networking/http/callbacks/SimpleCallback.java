/*
 * Reports bare success or failure with no payload, as authorization renewal uses it.
 */
package nl.melbetra.support.networking.http.callbacks;

public interface SimpleCallback {
    void onSuccess();

    void onError();
}
