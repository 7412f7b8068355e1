/*
 * Holds what one request produced. Package-private setters let code in this package fill in the
 * code, headers and error after construction, and parseInputStream fills the body from a stream.
 * Callers read the getters, and asJsonObject parses the body as JSON.
 */
package nl.melbetra.support.networking.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcome of one Requesty request: response code, headers, body text and any error.
 */
public class Responsy {
    private final Requesty request;
    /**
     * Stays 0 until setResponseCode is called.
     */
    private int responseCode;
    private Map<String, List<String>> headers;
    /**
     * Stays null until parseInputStream completes, and asJsonObject checks for that.
     */
    private String body;
    private Exception error;

    public Responsy(Requesty request) {
        this.request = request;
    }

    public int getResponseCode() {
        return responseCode;
    }

    void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    String getBody() {
        return body;
    }

    public Exception getError() {
        return error;
    }

    void setError(Exception error) {
        this.error = error;
    }

    /**
     * Reads the whole stream as UTF-8 text into the body, then closes it.
     */
    void parseInputStream(InputStream inputStream) throws IOException {
        // try-with-resources closes the stream even when a read throws; in that case body keeps
        // its earlier value.
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding once at the end, rather than per buffer, keeps intact any multi-byte UTF-8
            // character that straddles two 4096-byte reads.
            body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public JSONObject asJsonObject() throws JSONException {
        if (body == null) {
            // A missing body fails with the same exception type as malformed text, so callers
            // catch one type.
            throw new JSONException("No body");
        }
        return new JSONObject(body);
    }
}
