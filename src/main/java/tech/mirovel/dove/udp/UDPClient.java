/*
 * Sends text as a single UTF-8 UDP datagram to a fixed host and port, with or without waiting for
 * one reply. Each call opens its own DatagramSocket on a free local port and closes it through
 * try-with-resources, so calls share no socket.
 */
package tech.mirovel.dove.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * UDP 客户端：每次调用用一个新的 socket，把字符串按 UTF-8 作为一个数据报发给 host:port
 */
public class UDPClient {
    /** 等待应答的时间（毫秒） */
    private static final int TIMEOUT_RECEIVE = 5000;
    private static final int MAX_PACKET = 65535;

    private final String host;
    private final int port;

    public UDPClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * 只发送，不等应答
     */
    public void send(String msg) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(packet(msg));
        }
    }

    /**
     * 发送后等一个应答数据报
     *
     * @return 应答内容（UTF-8）
     * @throws java.net.SocketTimeoutException TIMEOUT_RECEIVE 内没有应答
     */
    public String sendAndReceive(String msg) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            // Set before receive, so receive gives up after five seconds instead of blocking.
            socket.setSoTimeout(TIMEOUT_RECEIVE);
            socket.send(packet(msg));
            // 65535 bytes is the largest UDP payload; only the first reply datagram is read.
            DatagramPacket reply = new DatagramPacket(new byte[MAX_PACKET], MAX_PACKET);
            socket.receive(reply);
            // Offset and length limit decoding to the bytes received, not the whole buffer.
            return new String(reply.getData(), reply.getOffset(), reply.getLength(), StandardCharsets.UTF_8);
        }
    }

    private DatagramPacket packet(String msg) throws IOException {
        byte[] data = msg.getBytes(StandardCharsets.UTF_8);
        // The host is resolved on every call; an unknown host fails with UnknownHostException, an
        // IOException.
        return new DatagramPacket(data, data.length, InetAddress.getByName(host), port);
    }
}
