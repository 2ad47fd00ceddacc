package tech.mirovel.dove.udp;

public class UDPTest {
    public static void main(String[] args) throws Exception {
        // Host and port come from -Dudp.host and -Dudp.port, defaulting to 192.168.1.144:54321.
        UDPClient udp = new UDPClient(System.getProperty("udp.host", "192.168.1.144"), Integer.getInteger("udp.port", 54321));
        udp.send("abc");
        udp.sendAndReceive("abcd");
    }

}
