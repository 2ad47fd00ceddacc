/*
 * Runs HttpURLConnectionExecutor against a local JDK HTTP server and against a port where nothing
 * listens. The server answers with non-ASCII text followed by the raw query. A GET returns the
 * body decoded as UTF-8, with the map sent as the query string. A refused connection gives an
 * empty string rather than an exception.
 */
package tech.mirovel.dove.http.exe;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import org.junit.jupiter.api.Test;
import tech.mirovel.dove.http.HttpClientBase.Method;

class HttpURLConnectionExecutorTest {

    @Test
    void exeReturnsBodyOrEmptyWhenNothingListens() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The Chinese text makes a wrong charset show up as a mismatch in the returned body.
            byte[] body = ("你好 " + ex.getRequestURI().getRawQuery()).getBytes(UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        int dead;
        // Binds a free loopback port and closes it at once, so the port is almost surely unused
        // when the request runs.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            dead = s.getLocalPort();
        }
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/q";
            assertEquals("你好 k=v", new HttpURLConnectionExecutor(url, Method.GET, null, Collections.singletonMap("k", "v")).exe());
            assertEquals("", new HttpURLConnectionExecutor("http://127.0.0.1:" + dead + "/q", Method.GET, null, null).exe());
        } finally {
            server.stop(0);
        }
    }
}
