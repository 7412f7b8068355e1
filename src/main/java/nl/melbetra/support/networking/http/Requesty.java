/*
 * Builds an HTTP request fluently and runs it on AsyncTask's thread pool, with retries, redirect
 * following and a one-time authorization renewal. load creates the request and the setters fill in
 * its fields. setCallback stores the callback and starts the request at once, so every setter must
 * come before it. call resets the retry state and hands this object to a background task whose
 * result comes back in onPostExecute. execute opens HttpURLConnections, sends headers and body,
 * fills one Responsy and retries connection-level failures with growing waits. Redirects and
 * renewed authorization both rerun call on the same object with its changed url or credentials,
 * and buildCurlCommand mirrors the request for logging.
 */
package nl.melbetra.support.networking.http;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import nl.melbetra.support.networking.http.authentication.IAuthorizationRenewer;
import nl.melbetra.support.networking.http.authentication.IHttpAuthorization;
import nl.melbetra.support.networking.http.body.IHttpBodyEncoder;
import nl.melbetra.support.networking.http.callbacks.RequestyCallback;
import nl.melbetra.support.networking.http.callbacks.SimpleCallback;

public class Requesty {
    private static final String CONNECTION_HEADER = "close";
    /**
     * Used in milliseconds for both the connect and the read timeout, and divided by 1000 for
     * curl, which takes seconds.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int DEFAULT_RETRY_TIMEOUT = 1000;
    private static final int RETRY_BACKOFF_FACTOR = 2;
    /**
     * attempt starts at DEFAULT_ATTEMPTS (0) and the loop runs while attempt <= MAX_RETRIES, so
     * one run makes at most five tries.
     */
    private static final int MAX_RETRIES = 4;
    private static final int MAX_RETRY_TIMEOUT = 30000;
    private static final int DEFAULT_ATTEMPTS = 0;

    private RequestyCallback callback;
    private IAuthorizationRenewer authorizationRenewer;
    /**
     * retryTimeout and attempt are per-run state; call resets both, so each redirect or
     * post-renewal rerun gets a full retry budget.
     */
    private int retryTimeout = DEFAULT_RETRY_TIMEOUT;
    private int attempt = DEFAULT_ATTEMPTS;
    private String url;
    private String method = "GET";
    private RequestyLog.Level logLevel = RequestyLog.Level.NONE;
    private boolean followRedirects = false;
    /**
     * call never resets this, so a Requesty renews its authorization at most once across all of
     * its reruns.
     */
    private boolean authorizationRenewed = false;

    private Map<String, String> headers = new HashMap<>();
    private IHttpAuthorization httpAuthorization;
    private IHttpBodyEncoder bodyEncoder;

    private SSLSocketFactory sslSocketFactory;

    private Requesty() {

    }

    private Requesty(@NonNull String url) {
        this();
        this.url = url;
    }

    private Requesty(@NonNull String url, @NonNull String method) {
        this(url);
        this.method = method;
    }

    public static Requesty load(@NonNull String url) {
        return new Requesty(url);
    }

    public static Requesty load(@NonNull String url, @NonNull String method) {
        return new Requesty(url, method);
    }

    String getUrl() {
        return this.url;
    }

    String getMethod() {
        return this.method;
    }

    IHttpBodyEncoder getBodyEncoder() {
        return this.bodyEncoder;
    }

    public Requesty setLogLevel(@NonNull RequestyLog.Level logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public Requesty setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
        return this;
    }

    public Requesty setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
        return this;
    }

    /**
     * Replaces the map rather than merging, so headers set earlier are dropped, and later
     * setHeader calls write into the map given here.
     */
    public Requesty setHeaders(@NonNull Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public Requesty setHeader(@NonNull String headerName, @NonNull String headerValue) {
        headers.put(headerName, headerValue);
        return this;
    }

    public Requesty setHttpAuthorization(@NonNull IHttpAuthorization httpAuthorization) {
        this.httpAuthorization = httpAuthorization;
        return this;
    }

    public Requesty setAuthorizationRenewer(@NonNull IAuthorizationRenewer authorizationRenewer) {
        this.authorizationRenewer = authorizationRenewer;
        return this;
    }

    public Requesty setBody(@NonNull IHttpBodyEncoder bodyEncoder) {
        this.bodyEncoder = bodyEncoder;
        return this;
    }

    /**
     * Also starts the request, so all configuration belongs before this call; the callback is
     * reached from onPostExecute on the main thread.
     */
    public void setCallback(@NonNull RequestyCallback callback) {
        this.callback = callback;
        this.call();
    }

    private HttpURLConnection openConnection() throws IOException {
        HttpURLConnection urlConnection;

        URL url = new URL(this.url);
        // Only https connections can take the custom SSLSocketFactory; without one, the platform
        // default applies.
        if (url.getProtocol().equals("https")) {
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
            urlConnection = httpsURLConnection;
            if (sslSocketFactory != null) {
                httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
            }
        } else {
            urlConnection = (HttpURLConnection) url.openConnection();
        }

        return urlConnection;
    }

    /**
     * isInstance also matches subclasses such as ConnectException. SocketTimeoutException is not a
     * SocketException, so connect and read timeouts are not retried.
     */
    private boolean isRecoverableException(Exception e) {
        return UnknownHostException.class.isInstance(e) || SocketException.class.isInstance(e);
    }

    private void waitForRetry() {
        // SystemClock.sleep blocks the calling thread and does not end early on interrupt.
        SystemClock.sleep(retryTimeout);
        // Starting at 1000 ms, the waits run 1000, 2000, 4000, 8000 and 16000 ms across five
        // failed tries; the 30000 ms cap only clamps the next doubling, 32000.
        retryTimeout *= RETRY_BACKOFF_FACTOR;
        if (retryTimeout > MAX_RETRY_TIMEOUT) {
            retryTimeout = MAX_RETRY_TIMEOUT;
        }
    }

    Responsy execute() {
        // A single Responsy is shared by every try and is what the caller gets back.
        Responsy response = new Responsy(this);
        HttpURLConnection urlConnection = null;
        boolean retry = true;

        while (retry && attempt <= MAX_RETRIES) {
            // Cleared at the start of each try; only a recoverable exception sets it again, so any
            // response or non-recoverable error ends the loop.
            retry = false;
            try {
                attempt++;
                urlConnection = openConnection();
                urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
                urlConnection.setReadTimeout(CONNECTION_TIMEOUT);
                // Connection: close asks the server not to keep the socket alive, which matches
                // the disconnect after each try.
                urlConnection.setRequestProperty("Connection", CONNECTION_HEADER);

                if (bodyEncoder != null && bodyEncoder.getContentType() != null) {
                    urlConnection.setRequestProperty("Content-Type", bodyEncoder.getContentType());
                }
                urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
                urlConnection.setRequestMethod(this.method);
                urlConnection.setInstanceFollowRedirects(followRedirects);
                if (httpAuthorization != null) {
                    urlConnection.setRequestProperty("Authorization", httpAuthorization.encodeAuthorization());
                }
                // Custom headers go last, so an entry named Authorization, Content-Type,
                // Connection or Accept-Language replaces the value set above.
                if (headers != null && !headers.isEmpty()) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                if (bodyEncoder != null) {
                    String payloadString = bodyEncoder.encodeBody();
                    if (payloadString != null) {
                        // getBytes uses the default charset, and the fixed length is the byte
                        // count, not the character count; a null or empty body sends no output at
                        // all.
                        byte[] payload = payloadString.getBytes();
                        if (payload.length > 0) {
                            urlConnection.setDoOutput(true);
                            urlConnection.setUseCaches(false);
                            urlConnection.setFixedLengthStreamingMode(payload.length);
                            urlConnection.getOutputStream().write(payload);
                        }
                    }
                }

                try {
                    response.setResponseCode(urlConnection.getResponseCode());
                    response.setHeaders(urlConnection.getHeaderFields());

                    // For status 400 and above, HttpURLConnection's getInputStream throws, so that
                    // body is read from getErrorStream below and the exception also becomes the
                    // response error, while the status code stays set.
                    InputStream inputStream = urlConnection.getInputStream();
                    if (inputStream != null) {
                        response.parseInputStream(inputStream);
                    }
                } catch (IOException e) {
                    if (isRecoverableException(e)) {
                        retry = true;
                        waitForRetry();
                    } else {
                        InputStream errorStream = urlConnection.getErrorStream();
                        if (errorStream != null) {
                            response.parseInputStream(errorStream);
                        }
                        response.setError(e);
                    }
                }
            } catch (IOException e) {
                if (isRecoverableException(e)) {
                    retry = true;
                    waitForRetry();
                } else {
                    response.setError(e);
                }
            } finally {
                // Each try disconnects its connection whether it succeeded, failed or will be
                // retried.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        // retry is still true only when the last try failed recoverably; with attempt at 5, this
        // reports exhausted retries instead of the last exception.
        if (retry && attempt > MAX_RETRIES) {
            response.setError(new Exception("Network request failed after maximum retries"));
        }

        return response;
    }

    private void call() {
        // Resetting here gives each run, including redirect and renewal reruns, five fresh tries
        // starting at the 1000 ms wait.
        retryTimeout = DEFAULT_RETRY_TIMEOUT;
        attempt = DEFAULT_ATTEMPTS;

        InternalCallback internalCallback = new InternalCallback() {
            @Override
            public void onStart() {
                RequestyLog.start(logLevel, Requesty.this);
            }

            @Override
            public void onComplete(Responsy response) {
                RequestyLog.end(logLevel, response);
                // An error wins over the status code, so a 4xx or 5xx answer, whose read threw in
                // execute, reaches onError rather than onSuccess.
                if (response.getError() != null) {
                    callback.onError(response.getError());
                } else {
                    callback.onSuccess(response);
                }
            }
        };

        RequestyAsyncTask requestAsyncTask = new RequestyAsyncTask() {
            @Override
            protected void onPreExecute() {
                internalCallback.onStart();
            }

            @Override
            protected void onPostExecute(Responsy response) {
                String location;
                // When followRedirects is set, HttpURLConnection follows same-protocol redirects
                // itself, so this handles the 301, 302 and 307 answers it hands back, such as a
                // switch between http and https.
                if (followRedirects && (response.getResponseCode() == 307 || response.getResponseCode() == 301 || response.getResponseCode() == 302)) {
                    boolean performRedirect = true;
                    location = null;
                    if (response.getHeaders() != null && !response.getHeaders().isEmpty()) {
                        // A redirect without a Location value is not followed; the 3xx response is
                        // delivered as it is.
                        List<String> header = response.getHeaders().get("Location");
                        if (header != null && !header.isEmpty()) {
                            location = header.get(0);
                        } else {
                            performRedirect = false;
                        }
                    } else {
                        performRedirect = false;
                    }

                    if (performRedirect) {
                        RequestyLog.redirect(logLevel, location);
                        // The credentials stay with the host they were given for, and never go from
                        // https to plain http.
                        Uri from = Uri.parse(Requesty.this.url);
                        Uri to = Uri.parse(location);
                        if (!from.getHost().equalsIgnoreCase(to.getHost()) || ("https".equals(from.getScheme()) && !"https".equals(to.getScheme()))) {
                            httpAuthorization = null;
                        }
                        // The rerun reuses this object, so method, body, headers and the possibly
                        // cleared authorization all carry over to the new URL.
                        Requesty.this.url = location;
                        Requesty.this.call();
                    } else {
                        internalCallback.onComplete(response);
                    }
                } else if (authorizationRenewer != null && !authorizationRenewed && response.getResponseCode() == 401) {
                    // Renewed once per request: a 401 after the renewal ends the request.
                    authorizationRenewed = true;
                    RequestyLog.authRenewStart(logLevel);
                    // On success the request reruns through call with a fresh retry budget; on
                    // failure the original 401 response is delivered unchanged.
                    authorizationRenewer.renewAuthorization(new SimpleCallback() {
                        @Override
                        public void onSuccess() {
                            RequestyLog.authRenewEnd(logLevel, true);
                            Requesty.this.call();
                        }

                        @Override
                        public void onError() {
                            RequestyLog.authRenewEnd(logLevel, false);
                            internalCallback.onComplete(response);
                        }
                    });
                } else {
                    internalCallback.onComplete(response);
                }
            }
        };

        // THREAD_POOL_EXECUTOR lets requests run in parallel instead of queueing on AsyncTask's
        // serial default; this object is the task's only parameter.
        requestAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }


    /**
     * Mirrors the method, headers and body that execute() sends, in the same order. curl takes the
     * timeout in seconds. Locale.US keeps the formatted timeout digits ASCII.
     */
    String buildCurlCommand() {
        String curlCommand = String.format(Locale.US, "curl -X %s %s --connect-timeout %d -H 'Connection: %s'", getMethod(), getUrl(), CONNECTION_TIMEOUT / 1000, CONNECTION_HEADER);

        if (followRedirects) {
            curlCommand = String.format(Locale.US, "%s -L", curlCommand);
        }

        if (getBodyEncoder() != null && getBodyEncoder().getContentType() != null) {
            curlCommand = String.format(Locale.US, "%s -H 'Content-Type: %s'", curlCommand, getBodyEncoder().getContentType());
        }

        curlCommand = String.format(Locale.US, "%s -H 'Accept-Language: %s'", curlCommand, Locale.getDefault().getLanguage());

        if (httpAuthorization != null) {
            curlCommand = String.format(Locale.US, "%s -H '%s: %s'", curlCommand, "Authorization", httpAuthorization.encodeAuthorization());
        }

        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                curlCommand = String.format(Locale.US, "%s -H '%s: %s'", curlCommand, entry.getKey(), entry.getValue());
            }
        }

        if (bodyEncoder != null) {
            curlCommand = String.format(Locale.US, "%s -d '%s'", curlCommand, bodyEncoder.encodeBody());
        }

        return curlCommand;
    }

    /**
     * Keeps logging apart from delivery: onStart runs in onPreExecute, and onComplete logs the end
     * and routes the response to the user callback.
     */
    private interface InternalCallback {
        void onStart();

        void onComplete(Responsy response);
    }

}
