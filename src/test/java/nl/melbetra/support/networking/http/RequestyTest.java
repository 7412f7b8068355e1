/*
 * Exercises the HTTP client end to end against the loopback server. Each test builds a request
 * with Requesty.load and its setters, ending the chain with setCallback and an Outcome. It waits
 * for the main looper to deliver the result, then checks both the response and what the server
 * recorded. The tests cover headers and authorization, POST bodies, redirects, renewal after a
 * 401, a given TLS socket factory, retries and timeouts, log levels, and the API client's error
 * reporting.
 */
package nl.melbetra.support.networking.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melbetra.operatorradio.LoopbackServer;
import com.melbetra.operatorradio.api.ApiCallback;
import com.melbetra.operatorradio.api.ApiClient;
import com.melbetra.operatorradio.api.models.MusicSet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLSocketFactory;

import host.Host;
import nl.melbetra.support.networking.http.authentication.IHttpAuthorization;
import nl.melbetra.support.networking.http.body.IHttpBodyEncoder;
import nl.melbetra.support.networking.http.callbacks.RequestyCallback;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RequestyTest {
    private LoopbackServer server;

    @Before
    public void setUp() {
        server = LoopbackServer.get();
    }

    /** What a callback received, read once the main looper has run it. */
    private static final class Outcome implements RequestyCallback, ApiCallback<MusicSet> {
        Object success;
        Exception error;
        /**
         * done is what await polls. success holds a Responsy or a MusicSet, depending on which
         * callback ran.
         */
        boolean done;

        @Override
        public void onSuccess(Responsy response) {
            success = response;
            done = true;
        }

        @Override
        public void onSuccess(MusicSet musicSet) {
            success = musicSet;
            done = true;
        }

        @Override
        public void onError(Exception e) {
            error = e;
            done = true;
        }

        Outcome await() {
            assertTrue("no callback", Host.idleUntil(() -> done, Duration.ofSeconds(60)));
            return this;
        }

        Responsy response() {
            // Fails at once if an error arrived, so a test reading the response never gets a null
            // from a failed call.
            assertNull(error);
            return (Responsy) success;
        }
    }

    private static IHttpBodyEncoder jsonBody(String body) {
        return new IHttpBodyEncoder() {
            @Override
            public String getContentType() {
                return "application/json";
            }

            @Override
            public String encodeBody() {
                return body;
            }
        };
    }

    @Test
    public void getSendsHeadersAndAuthorizationAndEndsWithJson() throws JSONException {
        server.answer("/items", 200, "{\"id\": 7}");
        Outcome outcome = new Outcome();
        IHttpAuthorization authorization = () -> "Bearer abc";
        // Headers come from two setters plus the authorization. The server's record must show all
        // three, along with Accept-Language "en", which this test never sets.
        Requesty.load(server.url("/items"))
                .setHeaders(new HashMap<>(Collections.singletonMap("X-App", "radio")))
                .setHeader("X-Station", "operator")
                .setHttpAuthorization(authorization)
                .setCallback(outcome);

        assertEquals(7, outcome.await().response().asJsonObject().getInt("id"));
        LoopbackServer.Request request = server.requests.get(0);
        assertEquals("GET", request.method);
        assertEquals("radio", request.header("X-App"));
        assertEquals("operator", request.header("X-Station"));
        assertEquals("Bearer abc", request.header("Authorization"));
        assertEquals("en", request.header("Accept-Language"));
    }

    @Test
    public void postSendsTheEncodedBody() {
        server.answer("/items", 201, "{}");
        Outcome outcome = new Outcome();
        Requesty.load(server.url("/items"), "POST").setBody(jsonBody("{\"name\": \"x\"}")).setCallback(outcome);

        assertEquals(201, outcome.await().response().getResponseCode());
        LoopbackServer.Request request = server.requests.get(0);
        assertEquals("POST", request.method);
        // The lookup is case-insensitive through HttpServer's Headers, so this matches however the
        // client spells the header name.
        assertEquals("application/json", request.header("Content-type"));
        assertEquals("{\"name\": \"x\"}", request.body);
    }

    @Test
    public void redirectIsFollowedOnlyWhenAsked() throws JSONException {
        server.handle("/old", exchange -> {
            exchange.getResponseHeaders().set("Location", server.url("/new"));
            LoopbackServer.answer(exchange, 302, "");
        });
        server.answer("/new", 200, "{\"moved\": true}");

        Outcome kept = new Outcome();
        // Without setFollowRedirects, the 302 itself is the result.
        Requesty.load(server.url("/old")).setCallback(kept);
        assertEquals(302, kept.await().response().getResponseCode());

        Outcome followed = new Outcome();
        Requesty.load(server.url("/old")).setFollowRedirects(true).setCallback(followed);
        assertTrue(followed.await().response().asJsonObject().getBoolean("moved"));

        // A redirect with no Location header ends on the 302 even when following is switched on.
        server.answer("/nowhere", 302, "");
        Outcome noLocation = new Outcome();
        Requesty.load(server.url("/nowhere")).setFollowRedirects(true).setCallback(noLocation);
        assertEquals(302, noLocation.await().response().getResponseCode());
    }

    @Test
    public void redirectToAnotherHostGetsNoAuthorization() {
        server.handle("/away", exchange -> {
            // Same server, but with the host name swapped to localhost, so the redirect points at
            // another host.
            exchange.getResponseHeaders().set("Location", server.url("/new").replace("127.0.0.1", "localhost"));
            LoopbackServer.answer(exchange, 307, "");
        });
        server.answer("/new", 200, "{}");
        Outcome outcome = new Outcome();
        Requesty.load(server.url("/away"), "POST").setBody(jsonBody("{}")).setHttpAuthorization(() -> "Bearer abc").setFollowRedirects(true).setCallback(outcome);

        // The first request carries the token; the redirected one goes to /new without it.
        outcome.await();
        assertEquals("Bearer abc", server.requests.get(0).header("Authorization"));
        assertEquals("/new", server.requests.get(1).path);
        assertNull(server.requests.get(1).header("Authorization"));
    }

    @Test
    public void unauthorizedRenewsThenRunsAgainOrEndsInError() {
        // A one-element array lets the renewer lambda change the token that the authorization
        // lambda reads next.
        String[] token = {"old"};
        // Only the renewed token passes; any other value gets a 401.
        server.handle("/secure", exchange -> LoopbackServer.answer(exchange,
                ("Bearer new").equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 200 : 401, "{}"));

        Outcome renewed = new Outcome();
        Requesty.load(server.url("/secure"))
                .setHttpAuthorization(() -> "Bearer " + token[0])
                .setAuthorizationRenewer(callback -> {
                    token[0] = "new";
                    callback.onSuccess();
                })
                .setCallback(renewed);
        assertEquals(200, renewed.await().response().getResponseCode());
        // Two requests in total: the old token gets a 401, renewal swaps the token, and the rerun
        // succeeds.
        assertEquals(2, server.requests.size());

        Outcome refused = new Outcome();
        token[0] = "old";
        Requesty.load(server.url("/secure"))
                .setHttpAuthorization(() -> "Bearer " + token[0])
                .setAuthorizationRenewer(callback -> callback.onError())
                .setCallback(refused);
        // A renewer that reports failure ends the call in error.
        assertTrue(refused.await().error != null);

        server.requests.clear();
        Outcome stillRefused = new Outcome();
        // Renewal reports success but leaves the old token, so the rerun gets a 401 again. The
        // count of two requests shows the client stops after a single rerun.
        Requesty.load(server.url("/secure"))
                .setHttpAuthorization(() -> "Bearer " + token[0])
                .setAuthorizationRenewer(callback -> callback.onSuccess())
                .setCallback(stillRefused);
        assertTrue(stillRefused.await().error != null);
        assertEquals(2, server.requests.size());
    }

    @Test
    public void httpsUsesTheGivenSocketFactory() {
        // Every socket call throws with a fixed message, so that message arriving as the request's
        // error shows the given factory was used.
        SSLSocketFactory refusing = new SSLSocketFactory() {
            @Override
            public Socket createSocket() throws IOException {
                throw new IOException("given factory");
            }

            @Override
            public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
                return createSocket();
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException {
                return createSocket();
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
                return createSocket();
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException {
                return createSocket();
            }

            @Override
            public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
                return createSocket();
            }

            @Override
            public String[] getDefaultCipherSuites() {
                return new String[0];
            }

            @Override
            public String[] getSupportedCipherSuites() {
                return new String[0];
            }
        };
        Outcome outcome = new Outcome();
        // The same URL switched to https, so the connection goes through the given factory.
        Requesty.load(server.url("/items").replace("http:", "https:")).setSslSocketFactory(refusing).setCallback(outcome);

        assertEquals("given factory", outcome.await().error.getMessage());
    }

    @Test
    public void networkFailuresAreRetriedThenEndInError() {
        Outcome outcome = new Outcome();
        // This URL is not the loopback server's, so connecting fails. The client retries and then
        // reports a single error with a fixed message.
        Requesty.load("http://127.0.0.1:1/unreachable").setCallback(outcome);

        assertEquals("Network request failed after maximum retries", outcome.await().error.getMessage());

        CountDownLatch never = new CountDownLatch(1);
        // The handler never answers until the latch is released, so the read times out. The
        // timeout exception itself must arrive, not the retry message.
        server.handle("/stalled", exchange -> {
            try {
                never.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Outcome stalled = new Outcome();
        Requesty.load(server.url("/stalled")).setCallback(stalled);
        assertTrue(stalled.await().error instanceof SocketTimeoutException);
        // Releasing the latch frees the server thread that the stalled handler was holding.
        never.countDown();
    }

    @Test
    public void detailedLogsTheCurlCommandAndNoneIsSilent() {
        server.answer("/items", 200, "{}");
        // Only this request logs at DETAILED; the /quiet request keeps the default level and must
        // leave no line containing its path.
        Requesty.load(server.url("/items")).setLogLevel(RequestyLog.Level.DETAILED).setCallback(new Outcome());
        Outcome quiet = new Outcome();
        Requesty.load(server.url("/quiet")).setCallback(quiet);
        quiet.await();

        int lines = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Requesty")) {
            assertTrue(item.msg, !item.msg.contains("/quiet"));
            // Matches only the start line's prefix (method, URL and connect timeout) and leaves
            // the rest of the curl command free.
            if (item.msg.startsWith("start: curl -X GET " + server.url("/items") + " --connect-timeout 10 ")) {
                lines++;
            }
        }
        assertEquals(1, lines);
    }

    @Test
    public void apiClientReportsNon200AndMalformedAnswersAsErrors() {
        // A non-200 code must end with neither a set nor an exception recorded.
        server.answer("/now-playing.json", 202, "{}");
        Outcome failed = new Outcome();
        ApiClient.getNowPlaying(failed);
        assertNull(failed.await().error);
        assertNull(failed.success);

        // Non-JSON text must arrive as a JSONException.
        server.answer("/next-set.json", 200, "<html>");
        Outcome malformed = new Outcome();
        ApiClient.getNextSet(malformed);
        assertTrue(malformed.await().error instanceof JSONException);

        // Dates with a T separator instead of a space must also fail, again as a JSONException.
        server.answer("/now-playing.json", 200, LoopbackServer.setJson("Kai Brenner", "Deep House", "2026-12-18T22:00:00", "2026-12-19T00:00:00"));
        Outcome otherDateFormat = new Outcome();
        ApiClient.getNowPlaying(otherDateFormat);
        assertTrue(otherDateFormat.await().error instanceof JSONException);
    }
}
