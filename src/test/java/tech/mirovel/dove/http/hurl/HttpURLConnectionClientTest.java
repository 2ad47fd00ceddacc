/*
 * Starts one local HTTP server for the whole class and drives HttpURLConnectionClient against it.
 * /echo reflects the method, a header, the raw query, the content type and the body, so each test
 * can see where the client puts headers and form fields for each method. /files/ serves a fixed
 * 300-byte payload for stream downloads. Error statuses and refused connections are expected as
 * UncheckedIOException; in the async path they arrive through onFailure.
 */
package tech.mirovel.dove.http.hurl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import tech.mirovel.dove.http.HttpClientBase.Method;
import tech.mirovel.dove.http.HttpClientBase.StreamEntity;
import tech.mirovel.dove.http.exe.HttpExeAsyncCallBack;

class HttpURLConnectionClientTest {
    /**
     * Filled in start() with (byte) i, so values run 0 to 255 and then wrap to 0 to 43.
     */
    static final byte[] FILE = new byte[300];
    static HttpServer server;
    static String base;
    /**
     * JUnit creates a new instance for each test, so every test gets its own client and form.
     */
    final HttpURLConnectionClient client = new HttpURLConnectionClient();
    final Map<String, String> header = Collections.singletonMap("X-Token", "t1");
    final Map<String, String> form = new LinkedHashMap<>();

    {
        // LinkedHashMap keeps insertion order, so the encoded form is always a then 名. The space,
        // & and = exercise URL encoding.
        form.put("a", "1 2");
        form.put("名", "&=");
    }

    /** /echo answers "method|X-Token|raw query|Content-Type|body|好"; /files/* sends FILE, *.pdf chunked with a file name. */
    @BeforeAll
    static void start() throws IOException {
        for (int i = 0; i < FILE.length; i++) {
            FILE[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> reply(ex, -1, (ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("X-Token")
                + "|" + ex.getRequestURI().getRawQuery() + "|" + ex.getRequestHeaders().getFirst("Content-Type")
                + "|" + new String(readAll(ex.getRequestBody()), UTF_8) + "|好").getBytes(UTF_8)));
        server.createContext("/files/", ex -> {
            boolean pdf = ex.getRequestURI().getPath().endsWith(".pdf");
            // Only .pdf paths get a Content-Disposition header, so the file name must come from
            // there rather than from the path.
            if (pdf) {
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.pdf\"");
            }
            // In sendResponseHeaders a length of 0 means chunked transfer with no length sent;
            // other files get their exact length.
            reply(ex, pdf ? 0 : FILE.length, FILE);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static void reply(HttpExchange ex, long length, byte[] body) throws IOException {
        // Here -1 means "use the body length"; sendResponseHeaders itself would read -1 as "no
        // body", so it is mapped first.
        ex.sendResponseHeaders(200, length < 0 ? body.length : length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // read returns -1 at end of stream; the loop stops on that and also on 0.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static int deadPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @Test
    void getAndPostCarryHeadersAndForm() {
        // UTF-8 form encoding: the space becomes +, 名 becomes its three escaped bytes, and & and =
        // are escaped.
        String fields = "a=1+2&%E5%90%8D=%26%3D";
        // With GET the form goes into the query, and no body or content type is sent, which the
        // echo shows as null and an empty field.
        assertEquals("GET|t1|" + fields + "|null||好", client.performStringRequest(base + "/echo", Method.GET, header, form));
        // With POST the form becomes the body with a UTF-8 form content type, and the query is
        // null.
        String posted = "|t1|null|application/x-www-form-urlencoded; charset=UTF-8|" + fields + "|好";
        assertEquals("POST" + posted, client.performStringRequest(base + "/echo", Method.POST, header, form));
        // with a body the old GET-or-POST method posts it, without one it gets
        assertEquals("POST" + posted, client.performStringRequest(base + "/echo", Method.DEPRECATED_GET_OR_POST, header, form));
        // With null header and null form, no X-Token and no query are sent, and the method falls
        // back to GET.
        assertEquals("GET|null|null|null||好", client.performStringRequest(base + "/echo", Method.DEPRECATED_GET_OR_POST, null, null));
        // error status and nothing listening surface as exceptions
        assertThrows(UncheckedIOException.class, () -> client.performStringRequest(base + "/none", Method.GET, null, null));
        assertThrows(UncheckedIOException.class,
                () -> client.performStringRequest("http://127.0.0.1:" + deadPort() + "/", Method.GET, null, null));
    }

    @Test
    void streamRequestGivesBytesLengthAndFileName() {
        // name from the URL path (not the query the form adds), fixed length
        StreamEntity file = client.performStreamRequest(base + "/files/data.bin", Method.GET, null, form);
        assertArrayEquals(FILE, file.data);
        assertEquals(FILE.length, file.contentLength);
        assertEquals("data.bin", file.fileName);
        // name from Content-Disposition, chunked (length unknown to the client)
        StreamEntity pdf = client.performStreamRequest(base + "/files/x.pdf", Method.GET, null, null);
        assertArrayEquals(FILE, pdf.data);
        assertEquals(FILE.length, pdf.contentLength);
        assertEquals("report.pdf", pdf.fileName);
    }

    @Test
    void asyncRequestCallsBack() throws Exception {
        CompletableFuture<String> ok = new CompletableFuture<>();
        // PUT sends the form as a body, like POST.
        client.performStringAsyncRequest(base + "/echo", Method.PUT, header, form, into(ok));
        assertEquals("PUT|t1|null|application/x-www-form-urlencoded; charset=UTF-8|a=1+2&%E5%90%8D=%26%3D|好",
                ok.get(10, TimeUnit.SECONDS));
        CompletableFuture<String> failed = new CompletableFuture<>();
        client.performStringAsyncRequest(base + "/none", Method.GET, null, null, into(failed));
        // onFailure completes the future exceptionally, so get wraps the failure in
        // ExecutionException with the original as its cause.
        ExecutionException e = assertThrows(ExecutionException.class, () -> failed.get(10, TimeUnit.SECONDS));
        assertTrue(e.getCause() instanceof UncheckedIOException);
    }

    /**
     * Bridges the callback to a future, so a test can wait on it with a timeout.
     */
    static HttpExeAsyncCallBack into(CompletableFuture<String> future) {
        return new HttpExeAsyncCallBack() {
            @Override
            public void onSuccess(String response) {
                future.complete(response);
            }

            @Override
            public void onFailure(Exception e) {
                future.completeExceptionally(e);
            }
        };
    }
}
