/*
 * Receives a request's outcome: either the finished response or the exception that ended it.
 */
package nl.melbetra.support.networking.http.callbacks;

import nl.melbetra.support.networking.http.Responsy;

public interface RequestyCallback {
    void onSuccess(Responsy response);

    void onError(Exception e);
}
