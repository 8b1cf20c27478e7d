/*
 * Exercises Client against an in-process HttpServer bound to a free loopback port, created afresh
 * before each test and stopped after it. Every handler is wrapped by serve, which records the last
 * request's headers, target and body, so tests can check what Client actually sent once a call
 * returns. Each test registers its own pages, calls Client, and asserts both on the returned data
 * and on the response details Client records, such as status, content type and charset.
 */
package waf.net.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ClientTest {

    /**
     * Mixes an accented Latin letter with Chinese characters so decoding with the wrong charset
     * would change the text; it is 8 characters but 13 bytes in UTF-8.
     */
    private static final String TEXT = "héllo 你好";

    private HttpServer server;
    private String base;
    /**
     * One Client per test method, so cookies and the referer it keeps from one call carry into the
     * next.
     */
    private final Client client = new Client();
    // What the last request brought to the server.
    private volatile Headers lastHeaders;
    /**
     * Volatile because the server's pooled threads write these while the test thread reads them
     * after the call returns.
     */
    private volatile String lastTarget;
    private volatile byte[] lastBody;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, read back into base below, so tests don't clash
        // with services already running.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a slow handler, such as the sleeping one in
        // lateAnswersEndInAnIOException, run without holding up other exchanges.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        page("/utf8", 200, "text/html; charset=utf-8", TEXT.getBytes(StandardCharsets.UTF_8));
        page("/echo", 200, "text/plain", "echo".getBytes());
    }

    @After
    public void stop() {
        // Delay 0 stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    private void serve(String path, HttpHandler handler) {
        server.createContext(path, ex -> {
            lastHeaders = ex.getRequestHeaders();
            lastTarget = ex.getRequestURI().toString();
            // The request body is drained before the handler runs, so lastBody is set even for a
            // GET, where it is empty.
            lastBody = ex.getRequestBody().readAllBytes();
            handler.handle(ex);
        });
    }

    /** A page answering status and body; extra holds response header name and value pairs. */
    private void page(String path, int status, String contentType, byte[] body, String... extra) {
        serve(path, ex -> reply(ex, status, contentType, body, extra));
    }

    private static void reply(HttpExchange ex, int status, String contentType, byte[] body, String... extra)
            throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().add("Content-Type", contentType);
        }
        // Reads extra two at a time as name then value, so callers pass an even count.
        for (int i = 0; i < extra.length; i += 2) {
            ex.getResponseHeaders().add(extra[i], extra[i + 1]);
        }
        // In HttpServer a length of -1 means no body while 0 means a chunked body of unknown
        // length, so an empty body, as for the 302 page, is sent with -1.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static String deadUrl() throws IOException {
        // Binding port 0 gets a free port, and closing the socket when the try ends leaves nothing
        // listening there, so a connection to the URL fails.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/";
        }
    }

    @Test
    public void getDecodesTextAndRecordsTheResponse() throws IOException {
        byte[] utf8 = TEXT.getBytes(StandardCharsets.UTF_8);
        // getString decodes with the page's charset; the expected content type shows Client
        // records it with the space after the semicolon removed.
        assertEquals(TEXT, client.getString(base + "/utf8"));
        assertEquals(200, client.getRespStatusCode());
        assertEquals("text/html;charset=utf-8", client.getRespContentType());
        // The length is counted in bytes, 13, not the 8 characters of TEXT.
        assertEquals(utf8.length, client.getRespContentLen());
        assertEquals("utf-8", client.getRespCharset());
        assertArrayEquals(utf8, client.doGet(base + "/utf8"));
        assertArrayEquals(utf8, client.getByte(base + "/utf8"));

        // For a 404 the byte getters give null while getString gives an empty string.
        assertNull(client.getByte(base + "/missing"));
        assertEquals("", client.getString(base + "/missing"));
        assertEquals(404, client.getRespStatusCode());

        // A failed connection also gives an empty string, and the status text then records the
        // exception, starting with IOException.
        assertEquals("", client.getString(deadUrl()));
        assertTrue(client.getRespStatusText(), client.getRespStatusText().startsWith("IOException:"));
    }

    @Test
    public void cookiesAndRefererCarryAcrossCalls() {
        page("/login", 200, "text/plain", "ok".getBytes(), "Set-Cookie", "sid=abc123; Path=/");
        // The login page sets a cookie; the next call, to another path, must send it back and name
        // the login URL as Referer.
        client.getString(base + "/login");
        client.getString(base + "/echo");
        assertTrue(lastHeaders.getFirst("Cookie").contains("sid=abc123"));
        assertEquals(base + "/login", lastHeaders.getFirst("Referer"));

        // A referer set by hand replaces the one taken from the previous URL.
        client.setReferer("http://example.test/from");
        client.getString(base + "/echo");
        assertEquals("http://example.test/from", lastHeaders.getFirst("Referer"));
    }

    @Test
    public void requestSettingsReachTheServer() {
        client.setRequestUserAgent("waf-test-agent");
        client.setRequestAccept("text/plain");
        // The test reads the header as x-forward-for; HttpServer's Headers match names regardless
        // of case.
        client.setRequestXForwardFor("203.0.113.9");
        client.getString(base + "/echo");
        assertEquals("waf-test-agent", lastHeaders.getFirst("User-Agent"));
        assertEquals("text/plain", lastHeaders.getFirst("Accept"));
        assertEquals("203.0.113.9", lastHeaders.getFirst("x-forward-for"));

        // After enableWmlRequest the Accept header becomes the browser-style list below, replacing
        // the text/plain set above.
        client.enableWmlRequest();
        client.getString(base + "/echo");
        assertEquals("text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8",
                lastHeaders.getFirst("Accept"));
    }

    @Test
    public void postSendsFormFieldsAndRawBytes() {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("z", "1");
        form.put("a", "x y");
        assertArrayEquals("echo".getBytes(), client.doPost(base + "/echo", form));
        // Fields go out form-encoded in map order, which LinkedHashMap keeps as inserted, and the
        // space in x y becomes +.
        assertEquals("z=1&a=x+y", new String(lastBody));

        // Includes 0 and 255 so any text conversion of the bytes would show up in the echoed body.
        byte[] raw = {1, 2, 3, 0, (byte) 255};
        client.doPost(base + "/echo", raw);
        assertArrayEquals(raw, lastBody);

        page("/moved", 302, null, new byte[0], "Location", base + "/echo");
        // The 302 is not followed: doPost gives null and the status stays 302, even though
        // Location points at a working page.
        assertNull(client.doPost(base + "/moved", form));
        assertEquals(302, client.getRespStatusCode());
    }

    @Test
    public void respStreamIsTheLiveBodyOfA200() throws IOException {
        // The stream is the open response body, read here to its end and closed by
        // try-with-resources.
        try (InputStream in = client.getRespStream(base + "/utf8")) {
            assertEquals(TEXT, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A non-200 status gives null instead of a stream.
        assertNull(client.getRespStream(base + "/missing"));
    }

    @Test
    public void peekCountsTheBodyWithinTheLimit() throws IOException {
        // 20000 bytes is more than two 8192-byte chunks, so counting takes several reads.
        page("/big", 200, "application/octet-stream", new byte[20000]);
        assertEquals(20000L, client.peekByte(base + "/big"));

        List<Long> progress = new ArrayList<Long>();
        // With a limit of 100 only 100 bytes are counted, and the last progress report equals that
        // limit.
        assertEquals(100L, client.peekByte(base + "/big", progress::add, 1, 100L));
        assertEquals(Long.valueOf(100L), progress.get(progress.size() - 1));

        // A failed connection counts 0 rather than throwing.
        assertEquals(0L, client.peekByte(deadUrl()));
    }

    @Test
    public void openForGetReadsInPieces() {
        String text = "<meta charset=utf-8>你好";
        // No Content-Type is sent here, yet the text must come back decoded as UTF-8, the charset
        // its meta tag names.
        page("/nocs", 200, null, text.getBytes(StandardCharsets.UTF_8));
        client.openForGet(base + "/nocs");
        assertEquals(text, client.readString());
        client.close();

        client.openForGet(base + "/nocs");
        // 23 bytes are the 20-byte ASCII tag plus the 3 UTF-8 bytes of 你, leaving the 3 bytes of 好
        // for readBytes.
        assertEquals("<meta charset=utf-8>你", client.readString(23));
        assertArrayEquals("好".getBytes(StandardCharsets.UTF_8), client.readBytes());
        // Once the body is used up, reads give an empty array, not null.
        assertEquals(0, client.readBytes(10).length);
        client.close();

        client.openForGet(base + "/nocs");
        // A fresh open starts again at the first byte of the body.
        assertArrayEquals("<meta".getBytes(), client.readBytes(5));
        client.close();
    }

    @Test
    public void proxyAnswersForAnUnresolvableHost() {
        page("/proxied", 200, "text/plain", "via proxy".getBytes());
        // The test server doubles as the proxy; a .invalid host never resolves, so the page can
        // only arrive through the proxy.
        client.setProxy("127.0.0.1", server.getAddress().getPort());
        assertEquals("via proxy", client.getString("http://no-such-host.invalid/proxied"));
        // A proxied request carries the full absolute URL as its target, which is what the server
        // recorded.
        assertEquals("http://no-such-host.invalid/proxied", lastTarget);
    }

    @Test
    public void lateAnswersEndInAnIOException() {
        serve("/slow", ex -> {
            try {
                // Sleeps well past the 200 ms timeouts used below.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reply(ex, 200, "text/plain", "late".getBytes());
        });
        // A 200 ms read timeout expires while the handler sleeps, so the call fails with an
        // IOException and gives an empty string.
        client.setReadTimeout(200);
        assertEquals("", client.getString(base + "/slow"));
        assertTrue(client.getRespStatusText().startsWith("IOException:"));

        // A new Client, so the read timeout set on client does not apply to this check.
        Client other = new Client();
        other.setConnectTimout(200);
        assertEquals("", other.getString(base + "/slow"));
        assertTrue(other.getRespStatusText().startsWith("IOException:"));
    }

    @Test
    public void gzipPageIsFlaggedAndDecodedWithItsCharset() throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write(TEXT.getBytes(StandardCharsets.UTF_8));
        }
        // Content-Encoding gzip marks the body as compressed, and the Content-Type charset is what
        // the inflated bytes must be decoded with to match TEXT.
        page("/gz", 200, "text/html; charset=utf-8", zipped.toByteArray(), "Content-Encoding", "gzip");
        page("/plain", 200, null, "plain".getBytes());
        client.openForGet(base + "/gz");
        assertTrue(client.isRespGzipEncoding());
        assertEquals(TEXT, client.readGZipString());
        client.close();

        client.openForGet(base + "/plain");
        assertFalse(client.isRespGzipEncoding());
        // With neither header present, encoding and charset both read back as empty strings, not
        // null.
        assertEquals("", client.getRespContentEncoding());
        assertEquals("", client.getRespCharset());
        client.close();
    }

    @Test
    public void rangeRequestGetsJustThoseBytes() {
        byte[] all = "0123456789".getBytes();
        serve("/ranged", ex -> {
            // Parses a header of the form bytes=2-5 into its two bounds; both are inclusive, hence
            // to + 1 in copyOfRange.
            String[] range = ex.getRequestHeaders().getFirst("Range").replace("bytes=", "").split("-");
            int from = Integer.parseInt(range[0]);
            int to = Integer.parseInt(range[1]);
            reply(ex, 206, "text/plain", java.util.Arrays.copyOfRange(all, from, to + 1),
                    "Content-Range", "bytes " + from + "-" + to + "/" + all.length);
        });
        // Asks for bytes 2 through 5 inclusive, which the server answers with status 206 and the
        // four bytes 2345.
        client.setRequsetRange(2, 5);
        assertArrayEquals("2345".getBytes(), client.getByte(base + "/ranged"));
        assertEquals(206, client.getRespStatusCode());
    }
}
