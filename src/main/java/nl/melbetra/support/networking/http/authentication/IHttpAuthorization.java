package nl.melbetra.support.networking.http.authentication;

/**
 * Gives the value of the Authorization header.
 */
public interface IHttpAuthorization {
    String encodeAuthorization();
}
