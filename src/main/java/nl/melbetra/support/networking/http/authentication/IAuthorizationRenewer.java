package nl.melbetra.support.networking.http.authentication;

import nl.melbetra.support.networking.http.callbacks.SimpleCallback;

/**
 * Renews the authorization after a 401, then reports success or failure to the callback.
 */
public interface IAuthorizationRenewer {
    void renewAuthorization(SimpleCallback callback);
}
