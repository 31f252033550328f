/*
 * Checks HttpClient over ConnectionClient against two local servers. A LoopbackServer gives fixed
 * text, byte and JSON responses. A JDK HttpServer has handlers for a gzip body, a relative
 * redirect, a redirect loop and the redirect target. Outcomes are read through Result: success and
 * value for any HTTP response, including 404, and error for failures. Both servers are stopped
 * after each check.
 */
package com.elvovia.ad.internal.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.http.connection.ConnectionClient;
import com.elvovia.ad.internal.util.Result;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private LoopbackServer server;
    private HttpServer special;
    private final HttpClient client = new HttpClient(new ConnectionClient());

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer()
                .put("/text", "text/plain; charset=utf-8", "héllo")
                .put("/bytes", "image/png", new byte[] {1, 2, 3})
                .put("/post", "application/json", "{}");
        // Port 0 lets the system pick a free port, which specialUrl reads back; backlog 0 uses the
        // system default.
        special = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        special.createContext("/gzip", exchange -> {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            // Closing the gzip stream in try-with-resources writes its trailer before the bytes
            // are sent, so the body is a complete gzip stream.
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write("{\"zipped\":true}".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, zipped.size());
            exchange.getResponseBody().write(zipped.toByteArray());
            exchange.close();
        });
        special.createContext("/dir/redirect", exchange -> {
            // Against /dir/redirect, "../final?x=1" resolves to /final?x=1, so the client must
            // resolve Location relative to the request URL; the /final context also matches the
            // path with a query.
            exchange.getResponseHeaders().set("Location", "../final?x=1");
            // A length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        special.createContext("/loop", exchange -> {
            // Redirects to itself, so the chain ends only through the client's own redirect limit.
            exchange.getResponseHeaders().set("Location", "/loop");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        special.createContext("/final", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("done".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        special.start();
    }

    @After
    public void tearDown() {
        server.stop();
        special.stop(0);
    }

    private String specialUrl(String path) {
        return "http://127.0.0.1:" + special.getAddress().getPort() + path;
    }

    @Test
    public void getsTextAndBytes() {
        Result<HttpResponse> text = client.get(server.url("/text"));
        assertTrue(text.success);
        assertEquals(200, text.value.statusCode);
        // The charset in the Content-Type is needed to decode é; a text type fills body and leaves
        // bodyBytes null.
        assertEquals("héllo", text.value.body);
        assertNull(text.value.bodyBytes);

        HttpResponse bytes = client.get(server.url("/bytes")).value;
        // An image type is the reverse case: the raw bytes are kept and body stays null.
        assertNull(bytes.body);
        assertArrayEquals(new byte[] {1, 2, 3}, bytes.bodyBytes);
    }

    @Test
    public void decodesGzipSendsPostBodiesAndFollowsRelativeRedirects() {
        assertEquals("{\"zipped\":true}", client.get(specialUrl("/gzip")).value.body);

        Result<HttpResponse> post = client.send(server.url("/post"), "POST", "{\"a\":1}");
        assertEquals(200, post.value.statusCode);
        // The request just sent is the last one recorded, so it is read from the end of the list.
        LoopbackServer.Request request = server.requests.get(server.requests.size() - 1);
        assertEquals("POST", request.method);
        assertEquals("{\"a\":1}", request.body);

        Result<HttpResponse> redirected = client.get(specialUrl("/dir/redirect"));
        assertEquals(200, redirected.value.statusCode);
        assertEquals("done", redirected.value.getBody());

        // a redirect loop ends in an error, not in endless requests
        Result<HttpResponse> loop = client.get(specialUrl("/loop"));
        assertEquals(ErrorCode.NET_UTIL_TOO_MANY_REDIRECTS, loop.error.code);
    }

    @Test
    public void returnsErrorStatusesAndFailsOnUnreachableHosts() {
        Result<HttpResponse> missing = client.get(server.url("/missing"));
        // An HTTP error status still counts as a successful Result; the caller inspects
        // statusCode.
        assertTrue(missing.success);
        assertEquals(404, missing.value.statusCode);

        // Stopping the server before the request makes the connection fail, which the client
        // returns as an error Result rather than throwing.
        special.stop(0);
        Result<HttpResponse> refused = client.get(specialUrl("/gzip"));
        assertTrue(!refused.success && refused.error != null);
        // A string that is not a URL also ends in a failed Result.
        assertTrue(!client.get("not a url").success);
    }
}
