package app.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import fantastic.Packet;
import fantastic.RcV2Packet;
import util.ByteUtils;

@RunWith(RobolectricTestRunner.class)
public class WirelessRCConnectionTest {

    private static byte[] frame(int command, byte... payload) {
        Packet packet = new RcV2Packet().set(command, payload, false);
        return packet.getData();
    }

    @Test
    public void keepsTheRcLinkAndStartsStreamingOnlyWhenAccepted() throws Exception {
        List<Integer> requests = new CopyOnWriteArrayList<>();
        List<Packet> messages = new CopyOnWriteArrayList<>();
        List<byte[]> osd = new CopyOnWriteArrayList<>();
        AtomicInteger started = new AtomicInteger();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            WirelessRCConnection connection = new WirelessRCConnection(RuntimeEnvironment.getApplication(),
                    "127.0.0.1", server.getLocalPort());
            connection.setRCProtocolListener(messages::add);
            connection.setOSDInfoListener(osd::add);
            connection.setStatusListener(started::incrementAndGet);
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                Thread reader = new Thread(() -> {
                    try {
                        while (true) {
                            byte[] head = new byte[14];
                            in.readFully(head);
                            byte[] rest = new byte[(head[5] & 0xFF | (head[6] & 0xFF) << 8) + 4];
                            in.readFully(rest);
                            if (RcV2Packet.isVerified(ByteUtils.concat(head, rest))) {
                                requests.add(head[9] & 0xFF);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                });
                reader.start();
                assertTrue(FakeCamera.idleUntil(() -> requests.contains(0x11) && requests.contains(1), 10000));
                assertEquals(Integer.valueOf(0x10), requests.stream().filter(r -> r != 1).findFirst().get());

                OutputStream out = socket.getOutputStream();
                out.write(frame(0x20, (byte) 5, (byte) 6));
                out.write(frame(0x11, (byte) 0));
                assertTrue(FakeCamera.idleUntil(() -> messages.size() == 2, 5000));
                assertArrayEquals(new byte[]{5, 6}, osd.get(0));
                assertEquals(0, started.get());

                out.write(frame(0x10, (byte) 1));
                assertTrue(FakeCamera.idleUntil(() -> started.get() == 1, 5000));
                assertEquals(3, messages.size());

                // a listener given while the link is up still hears it after a reconnect
                List<Packet> later = new CopyOnWriteArrayList<>();
                connection.setRCProtocolListener(later::add);
                socket.close();
                FakeCamera.idleUntil(() -> false, 1500);
                try (Socket again = server.accept()) {
                    again.getOutputStream().write(frame(0x20, (byte) 7));
                    assertTrue(FakeCamera.idleUntil(() -> later.size() == 1, 5000));
                    connection.release();
                    // release stops the reconnect task without interrupting the caller
                    assertFalse(Thread.interrupted());
                }
            }

            // released before its connect is done: a socket it still opens is closed at once
            new WirelessRCConnection(RuntimeEnvironment.getApplication(), "127.0.0.1", server.getLocalPort()).release();
            server.setSoTimeout(2000);
            Socket late = null;
            try {
                late = server.accept();
            } catch (SocketTimeoutException neverOpened) {
            }
            if (late != null) {
                late.setSoTimeout(3000);
                assertEquals(-1, late.getInputStream().read());
                late.close();
            }
        }
    }
}
