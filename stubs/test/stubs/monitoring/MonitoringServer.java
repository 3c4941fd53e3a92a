package stubs.monitoring;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Stand-in for the monitoring-data server, which is outside code: it receives the UDP packets sent
 * to monitoring-data.example:34343 on this machine (stubs/hosts points the name here through the
 * JDK's jdk.net.hosts.file) and hands each one on.
 */
public final class MonitoringServer implements AutoCloseable {

    private final DatagramSocket socket;

    public MonitoringServer() throws IOException {
        socket = new DatagramSocket(34343, InetAddress.getByName("monitoring-data.example"));
    }

    /** The next packet's bytes, or null when none comes within the time-out. */
    public byte[] receive(final int timeoutMillis) throws IOException {
        final DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        socket.setSoTimeout(timeoutMillis);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    @Override
    public void close() {
        socket.close();
    }
}
