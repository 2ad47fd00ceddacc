package tech.mirovel.dove.udp;

public class UDPTest {
    public static void main(String[] args) throws Exception {
        // Host and port are fixed here; change them to reach another endpoint.
        UDPClient udp = new UDPClient("192.168.1.144", 54321);
        udp.send("abc");
        udp.sendAndReceive("abcd");
    }

}
