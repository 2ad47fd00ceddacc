/*
 * Runs UDPTest.main against a loopback echo server made in the test, then calls
 * UDPClient.sendAndReceive directly. A daemon thread receives each datagram, queues its UTF-8 text
 * and sends it back to the sender. The test points UDPTest at that server through the udp.host and
 * udp.port system properties, checks the two texts in arrival order, and checks that a round trip
 * gives back the same string.
 */
package tech.mirovel.dove.udp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class UDPClientTest {

    @Test
    void udpTestSendsToEchoAndSendAndReceiveGetsReply() throws Exception {
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        // Port 0 lets the system choose a free port. Closing the socket at the end of this try
        // makes the echo thread's receive throw, which ends its loop.
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                byte[] buf = new byte[2048];
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        echo.receive(p);
                        seen.add(new String(p.getData(), 0, p.getLength(), UTF_8));
                        echo.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                    }
                } catch (IOException closed) {
                    // socket closed: the test is over
                }
            });
            t.setDaemon(true);
            t.start();
            String port = String.valueOf(echo.getLocalPort());
            System.setProperty("udp.host", "127.0.0.1");
            System.setProperty("udp.port", port);
            try {
                UDPTest.main(new String[0]);
            } finally {
                // The properties are cleared in finally, so a failing main does not leave them set
                // for later tests in the same JVM.
                System.clearProperty("udp.host");
                System.clearProperty("udp.port");
            }
            // poll waits at most five seconds per datagram, so a datagram that never arrives fails
            // the test with null instead of hanging it.
            assertEquals("abc", seen.poll(5, TimeUnit.SECONDS));
            assertEquals("abcd", seen.poll(5, TimeUnit.SECONDS));
            assertEquals("回声 echo", new UDPClient("127.0.0.1", echo.getLocalPort()).sendAndReceive("回声 echo"));
        }
    }
}
