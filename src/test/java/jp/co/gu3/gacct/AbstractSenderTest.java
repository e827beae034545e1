/*
 * Checks that a subclass of AbstractSender sends its request to a local HTTP server and reports
 * the reply through onSucceeded or onFailure. The server answers each request with the status and
 * body that send stored, and records the method, raw query, headers and body it received. The
 * private Sender writes either hook's outcome into result, which send polls for while running the
 * Robolectric main looper.
 */
package jp.co.gu3.gacct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbstractSenderTest {
    private HttpServer server;
    /**
     * The reply the server gives: send sets both just before each request, and the handler reads
     * them when the request arrives.
     */
    private int status;
    private String body;
    private Headers headers;
    private String method;
    private String query;
    private String requestBody;

    /**
     * The summary written by Sender's hooks; null means no answer yet, which is send's wait
     * condition.
     */
    private String result;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            headers = exchange.getRequestHeaders();
            method = exchange.getRequestMethod();
            query = exchange.getRequestURI().getRawQuery();
            requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // userAgent is static, so without this a value set by one test would reach the tests after
        // it.
        AbstractSender.userAgent = null;
    }

    private class Sender extends AbstractSender {
        Sender(ArrayList<BasicNameValuePair> query, JSONObject json) {
            // The first test sees 3 as X-GACCT-Version, and api-token after "gumi " in
            // Authorization.
            super(3, "http://127.0.0.1:" + server.getAddress().getPort() + "/accounts", "api-token", query, json);
        }

        @Override
        protected void onSucceeded(JSONObject json) throws JSONException {
            result = "ok " + json.getString("name");
        }

        @Override
        protected void onFailure(int status, String errorMessage) {
            result = "failed " + status + " " + errorMessage;
        }
    }

    private String send(int status, String body, ArrayList<BasicNameValuePair> query, JSONObject json) throws InterruptedException {
        this.status = status;
        this.body = body;
        // Cleared so that an earlier summary from the same test, as in errorsReachOnFailure, is
        // not taken for this call's answer.
        result = null;
        new Sender(query, json).execute();
        // At most 500 rounds of 10 ms, about five seconds. Each round runs the tasks waiting on
        // the Robolectric main looper so the hooks can run; with no answer, null is returned and
        // the assertion fails.
        for (int i = 0; i < 500 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result;
    }

    @Test
    public void getWithQueryReachesOnSucceededWithItsHeaders() throws Exception {
        ArrayList<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("device", "a b"));
        assertEquals("ok hero", send(200, "{\"name\":\"hero\"}", params, null));
        assertEquals("GET", method);
        // The space in "a b" arrives form-encoded as "+", which the raw query keeps.
        assertEquals("device=a+b", query);
        assertEquals("3", headers.getFirst("X-GACCT-Version"));
        assertEquals("android", headers.getFirst("X-Device-Platform"));
        assertEquals("gumi api-token", headers.getFirst("Authorization"));
    }

    @Test
    public void postSendsTheJsonBodyAndTheUserAgentWhenSet() throws Exception {
        AbstractSender.userAgent = "Orange/1.0";
        assertEquals("ok hero", send(200, "{\"name\":\"hero\"}", null, new JSONObject().put("name", "勇者")));
        assertEquals("POST", method);
        // With a JSON body and no parameters, the request is a POST with no query string.
        assertNull(query);
        assertEquals("{\"name\":\"勇者\"}", requestBody);
        assertEquals("application/json; charset=utf-8", headers.getFirst("Content-Type"));
        assertEquals("Orange/1.0", headers.getFirst("User-Agent"));
    }

    @Test
    public void errorsReachOnFailure() throws Exception {
        // As expected here, reasons becomes the failure message. is_error without reasons gives
        // 500 with the JSON library's missing-key text. A non-200 status or a body that is not
        // JSON gives the status followed by "Unknown Error (Json Not Found)".
        assertEquals("failed 200 banned", send(200, "{\"is_error\":true,\"reasons\":\"banned\"}", null, null));
        assertEquals("failed 500 No value for reasons", send(200, "{\"is_error\":true}", null, null));
        assertEquals("failed 404 404 Unknown Error (Json Not Found)", send(404, "{\"name\":\"hero\"}", null, null));
        assertEquals("failed 200 200 Unknown Error (Json Not Found)", send(200, "not json", null, null));
    }
}
