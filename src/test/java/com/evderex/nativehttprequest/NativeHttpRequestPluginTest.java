/*
 * Tests the NativeHttpRequest plugin against a local HttpServer that is started before each test
 * on a free loopback port. The server's single handler records each request in seen. It answers
 * the root path with a two-line body and any other path with a 404. /unchanged gets a bodyless 304
 * and HEAD gets bodyless headers, and every reply carries an Etag header. The tests check how the
 * plugin maps these replies to OK or ERROR results.
 */
package com.evderex.nativehttprequest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evderex.android.sonova.hansaton.RunningApp;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NativeHttpRequestPluginTest extends RunningApp {

    private HttpServer server;
    private String url;
    /** What the server saw: method, X-Token header and body of each request. */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the real one is read back into url after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A request without an X-Token header is recorded with null in that place.
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " " + body);
            boolean found = exchange.getRequestURI().getPath().equals("/");
            boolean unchanged = exchange.getRequestURI().getPath().equals("/unchanged");
            byte[] reply = (found ? "hello\nworld" : "not here").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Etag", "42");
            if (exchange.getRequestMethod().equals("HEAD") || unchanged) {
                // A length of -1 makes HttpServer send the status and headers with no body at all.
                exchange.sendResponseHeaders(unchanged ? 304 : 200, -1);
            } else {
                exchange.sendResponseHeaders(found ? 200 : 404, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getAnswersTheBodyOrTheErrorOfAFailedRequest() throws Exception {
        // The body arrives as a JSON string, so its newline appears escaped as \n in the message.
        assertResult(PluginResult.Status.OK, "\"hello\\nworld\"",
                call("NativeHttpRequest", "performGetRequestWithUrl", "[\"" + url + "\", {\"X-Token\": \"t1\"}]").next());
        // GET carries no body, so the recorded line ends with a space after the token.
        assertEquals("GET t1 ", seen.get(0));
        // A 404 is an error whose text ends with the server's reply body.
        assertResult(PluginResult.Status.ERROR, "\"NativeHttpRequestPlugin: request failed not here\"",
                call("NativeHttpRequest", "performGetRequestWithUrl", "[\"" + url + "missing\", {}]").next());
    }

    @Test
    public void postSendsThePayloadAndHeaders() throws Exception {
        assertResult(PluginResult.Status.OK, "\"hello\\nworld\"",
                call("NativeHttpRequest", "performPostRequestWithUrl", "[\"" + url + "\", {\"X-Token\": \"t2\"}, \"a=1\"]").next());
        assertEquals("POST t2 a=1", seen.get(0));
    }

    @Test
    public void aReplyWithNoBodyIsAFailureWithAnEmptyBody() throws Exception {
        // A 304 without a body is still an error, with nothing after the fixed prefix, for GET and
        // POST alike.
        assertResult(PluginResult.Status.ERROR, "\"NativeHttpRequestPlugin: request failed \"",
                call("NativeHttpRequest", "performGetRequestWithUrl", "[\"" + url + "unchanged\", {}]").next());
        assertResult(PluginResult.Status.ERROR, "\"NativeHttpRequestPlugin: request failed \"",
                call("NativeHttpRequest", "performPostRequestWithUrl", "[\"" + url + "unchanged\", {}, \"a=1\"]").next());
    }

    @Test
    public void headAnswersTheHeaders() throws Exception {
        PluginResult result = call("NativeHttpRequest", "performHeadRequestWithUrl", "[\"" + url + "\", {}]").next();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // The HEAD result is a JSON object of the reply headers, read here by the Etag name.
        assertEquals("42", new JSONObject(result.getMessage()).getString("Etag"));
    }

    @Test
    public void aMissingHeadersArgumentIsAnError() throws Exception {
        // Only the URL is given, without the headers object, so the call answers the
        // argument-count error.
        assertResult(PluginResult.Status.ERROR,
                "\"NativeHttpRequestPlugin: Invalid number of arguments: this method expects a URL and a set of headers\"",
                call("NativeHttpRequest", "performGetRequestWithUrl", "[\"" + url + "\"]").next());
    }

    @Test
    public void openNativeBrowserWithUrlStartsAViewIntent() throws Exception {
        // No result is awaited; the test checks only the intent the plugin started.
        call("NativeHttpRequest", "openNativeBrowserWithUrl", "[\"https://example.org/a\"]");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/a", started.getDataString());
    }
}
