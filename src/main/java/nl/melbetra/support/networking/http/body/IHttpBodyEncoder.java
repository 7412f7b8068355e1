package nl.melbetra.support.networking.http.body;

/**
 * Gives a request's Content-Type and its body as text.
 */
public interface IHttpBodyEncoder {
    String getContentType();

    String encodeBody();
}
