package app.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selrevio.imagetransmission.connection.ConnectionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * RtspClient against an RTSP peer on loopback: Basic authorisation after a 401, the handshake,
 * then interleaved RTP of the clip's first two access units (the decoder queue holds two), the
 * first of which must come out as a frame.
 */
@RunWith(RobolectricTestRunner.class)
public class RtspClientTest {
    private static final String SESSION = "12345678";
    /** What the peer saw: the retried OPTIONS' Authorization, PLAY's Session, errors. */
    private final Map<String, String> seen = new ConcurrentHashMap<>();
    /** Set before release: the client then stops reading, and a reset is no longer an error. */
    private volatile boolean finished;

    @Test
    public void authenticatesAndDeliversFrames() throws Exception {
        List<List<byte[]>> units = accessUnits(Files.readAllBytes(Paths.get("stubs/clip.h264")));
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        List<Integer> connected = new CopyOnWriteArrayList<>();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread peer = new Thread(() -> serve(server, units.subList(0, 2)));
            peer.start();
            RtspClient client = new RtspClient(RuntimeEnvironment.getApplication(),
                    "rtsp://user:pass@127.0.0.1:" + server.getLocalPort() + "/test", new ConnectionListener() {
                        @Override public void onConnected(int type) { connected.add(type); }
                        @Override public void onDisconnected(int type) { }
                    });
            client.registerFrameListener(frames::add);
            client.onAuthenticated();
            long deadline = System.currentTimeMillis() + 20_000;
            while (frames.isEmpty() && !seen.containsKey("error") && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            finished = true;
            client.release();
            peer.join(5_000);
        }
        assertFalse(seen.get("error"), seen.containsKey("error"));
        assertEquals(List.of(2), connected);
        assertEquals("Basic dXNlcjpwYXNz", seen.get("Authorization"));
        assertEquals(SESSION, seen.get("PLAY Session"));
        assertFalse("no frame", frames.isEmpty());
        assertArrayEquals(annexB(units.get(0)), frames.get(0));
    }

    /** Answers requests until the client closes; after PLAY it sends the access units as RTP. */
    private void serve(ServerSocket server, List<List<byte[]>> units) {
        try (Socket socket = server.accept()) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String url = "rtsp://127.0.0.1:" + server.getLocalPort() + "/test";
            String request;
            while ((request = readRequest(in)) != null) {
                String method = request.substring(0, request.indexOf(' '));
                String cseq = header(request, "CSeq");
                String auth = header(request, "Authorization");
                if (auth == null) {
                    reply(out, "401 Unauthorized", cseq, "WWW-Authenticate: Basic realm=\"test\"\r\n", "");
                } else if (method.equals("OPTIONS")) {
                    seen.putIfAbsent("Authorization", auth);
                    reply(out, "200 OK", cseq, "Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN\r\n", "");
                } else if (method.equals("DESCRIBE")) {
                    String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=test\r\nt=0 0\r\na=control:*\r\n"
                            + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:stream=0\r\n";
                    reply(out, "200 OK", cseq, "Content-Base: " + url + "/\r\nContent-Type: application/sdp\r\n", sdp);
                } else if (method.equals("SETUP")) {
                    if (!request.startsWith("SETUP " + url + "/stream=0 ")
                            || !"RTP/AVP/TCP;unicast;interleaved=0-1".equals(header(request, "Transport"))) {
                        seen.put("error", "bad SETUP: " + request);
                    }
                    reply(out, "200 OK", cseq, "Session: " + SESSION + ";timeout=60\r\n", "");
                } else if (method.equals("PLAY")) {
                    seen.put("PLAY Session", String.valueOf(header(request, "Session")));
                    reply(out, "200 OK", cseq, "Session: " + SESSION + "\r\n", "");
                    sendRtp(out, units);
                } else {
                    reply(out, "200 OK", cseq, "", "");
                }
            }
        } catch (Exception e) {
            if (!finished) {
                seen.put("error", e.toString());
            }
        }
    }

    private static String readRequest(InputStream in) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            if (head.toString(StandardCharsets.UTF_8).endsWith("\r\n\r\n")) {
                return head.toString(StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String header(String request, String name) {
        for (String line : request.split("\r\n")) {
            if (line.toLowerCase().startsWith(name.toLowerCase() + ":")) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    private static void reply(OutputStream out, String status, String cseq, String headers, String body)
            throws Exception {
        out.write(("RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n" + headers + "Content-Length: "
                + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Single NAL packets up to 1000 bytes, FU-A above; the marker ends each access unit. */
    private static void sendRtp(OutputStream out, List<List<byte[]>> units) throws Exception {
        int sequence = 0;
        for (int u = 0; u < units.size(); u++) {
            List<byte[]> nals = units.get(u);
            for (int n = 0; n < nals.size(); n++) {
                byte[] nal = nals.get(n);
                boolean last = n == nals.size() - 1;
                if (nal.length <= 1000) {
                    writeRtp(out, sequence++, u * 6000, last, nal, 0, nal.length, null);
                    continue;
                }
                for (int pos = 1; pos < nal.length; pos += 1000) {
                    int length = Math.min(1000, nal.length - pos);
                    boolean end = pos + length == nal.length;
                    byte[] fu = {(byte) (nal[0] & 0xE0 | 28),
                            (byte) ((pos == 1 ? 0x80 : 0) | (end ? 0x40 : 0) | nal[0] & 0x1F)};
                    writeRtp(out, sequence++, u * 6000, last && end, nal, pos, length, fu);
                }
            }
        }
        out.flush();
    }

    private static void writeRtp(OutputStream out, int sequence, int timestamp, boolean marker,
                                 byte[] data, int offset, int length, byte[] prefix) throws Exception {
        int prefixLength = prefix == null ? 0 : prefix.length;
        int size = 12 + prefixLength + length;
        out.write(new byte[]{'$', 0, (byte) (size >> 8), (byte) size, (byte) 0x80, (byte) ((marker ? 0x80 : 0) | 96),
                (byte) (sequence >> 8), (byte) sequence, (byte) (timestamp >> 24), (byte) (timestamp >> 16),
                (byte) (timestamp >> 8), (byte) timestamp, 0x11, 0x22, 0x33, 0x44});
        if (prefix != null) {
            out.write(prefix);
        }
        out.write(data, offset, length);
    }

    /** The clip's NAL units (trailing zeros dropped), grouped into access units at each delimiter. */
    private static List<List<byte[]>> accessUnits(byte[] clip) {
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 3 <= clip.length; i++) {
            if (clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 1) {
                starts.add(i + 3);
            }
        }
        List<List<byte[]>> units = new ArrayList<>();
        for (int s = 0; s < starts.size(); s++) {
            int end = s + 1 < starts.size() ? starts.get(s + 1) - 3 : clip.length;
            while (end > starts.get(s) && clip[end - 1] == 0) {
                end--;
            }
            byte[] nal = Arrays.copyOfRange(clip, starts.get(s), end);
            if ((nal[0] & 0x1F) == 9 || units.isEmpty()) {
                units.add(new ArrayList<>());
            }
            units.get(units.size() - 1).add(nal);
        }
        return units;
    }

    private static byte[] annexB(List<byte[]> nals) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (byte[] nal : nals) {
            frame.writeBytes(new byte[]{0, 0, 0, 1});
            frame.writeBytes(nal);
        }
        return frame.toByteArray();
    }
}
