/*
 * CameraDevice: the stand-in for the camera device. It is not the device and does not rebuild it;
 * it is a plain program that speaks the device's side of the wire formats in shared/PROTOCOL.md so
 * that the project's code can run against something on the bench.
 *
 *   java stubs/CameraDevice.java TCP_PORT RC_PORT [CLIP]
 *
 * TCP_PORT: the TCP camera protocol (20 framing bytes): answers requests from its own state, pushes
 *           mode, zoom and tripod config after a connect, a log text every 10 s, and streams the
 *           access units of clip.h264 (beside this file unless CLIP is given) as command 144 at 15 fps.
 * RC_PORT:  the RC link V2 (18 framing bytes): answers both decode-config requests with [0] (it never
 *           authorises the app), sends OSD info about once a second, ignores heartbeats and answers
 *           every other request with an empty reply of the same command id.
 * Binds to 127.0.0.1 only. Needs nothing beyond JDK 17.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

public class CameraDevice {
    static final byte[] MAGIC = {0x55, 0x66, (byte) 0xAA, (byte) 0xBB};
    static final int MAX_REQUEST_PAYLOAD = 4096;
    static final int PACKAGE_SIZE = 8192;

    // Fixed values of the device.
    static final int VERSION_PATCH = 3, VERSION_MINOR = 2, VERSION_MAJOR = 1, CAMERA_TYPE = 1;
    static final int CODEC_H264 = 1, WIDTH = 640, HEIGHT = 360, PAYLOAD_TYPE = 96, FPS = 15;
    static final int MODE = 1, ZOOM_X10 = 10, AUTO_RECORD = 0, MODE_STATUS = 0;
    static final int TRIPOD_MODE = 0, HDR = 0, LOG = 0, GIMBAL_MOTION = 0, INSTALL_DIRECTION = 0, VIDEO_OUTPUT = 0;

    // State shared by both links.
    static volatile boolean recording;
    static final long BOOT_NANOS = System.nanoTime();
    static List<byte[]> clip;

    /** Framing of one link: version byte, header size, size of the length field, sequence and command offsets. */
    record Format(String name, int version, int header, int lengthSize, int seqAt, int cmdAt) {}

    static final Format TCP = new Format("tcp", 1, 16, 4, 9, 11);
    static final Format RC = new Format("rc", 2, 14, 2, 7, 9);

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java CameraDevice.java TCP_PORT RC_PORT [CLIP]");
            System.exit(2);
        }
        Path clipPath = args.length > 2 ? Path.of(args[2]) : findClip();
        clip = splitAccessUnits(Files.readAllBytes(clipPath));
        InetAddress local = InetAddress.getByName("127.0.0.1");
        ServerSocket tcp = new ServerSocket(Integer.parseInt(args[0]), 4, local);
        ServerSocket rc = new ServerSocket(Integer.parseInt(args[1]), 4, local);
        System.out.println("CameraDevice: tcp " + tcp.getLocalPort() + ", rc " + rc.getLocalPort() + ", "
                + clip.size() + " frames of " + clipPath);
        new Thread(() -> acceptLoop(rc, RC), "rc-accept").start();
        acceptLoop(tcp, TCP);
    }

    /** The clip beside this source file (found from the launcher's arguments), else in the working dir. */
    static Path findClip() {
        List<Path> tries = new ArrayList<>();
        for (String a : ProcessHandle.current().info().arguments().orElse(new String[0])) {
            if (a.endsWith("CameraDevice.java")) {
                Path dir = Path.of(a).toAbsolutePath().getParent();
                tries.add(dir.resolve("clip.h264"));
            }
        }
        tries.add(Path.of("stubs", "clip.h264"));
        tries.add(Path.of("clip.h264"));
        for (Path p : tries) {
            if (Files.isRegularFile(p)) {
                return p;
            }
        }
        throw new IllegalStateException("clip.h264 not found, tried " + tries);
    }

    /** Annex-B access units: each begins with an AUD NAL 00 00 00 01 09. */
    static List<byte[]> splitAccessUnits(byte[] d) {
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 4 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 0 && d[i + 3] == 1 && (d[i + 4] & 0x1F) == 9) {
                starts.add(i);
            }
        }
        if (starts.isEmpty()) {
            throw new IllegalStateException("no access unit delimiter in the clip");
        }
        starts.set(0, 0);
        starts.add(d.length);
        List<byte[]> units = new ArrayList<>();
        for (int k = 0; k + 1 < starts.size(); k++) {
            units.add(java.util.Arrays.copyOfRange(d, starts.get(k), starts.get(k + 1)));
        }
        return units;
    }

    static void acceptLoop(ServerSocket server, Format format) {
        while (true) {
            try {
                Socket s = server.accept();
                new Thread(() -> serve(new Link(format, s)), format.name + "-conn").start();
            } catch (IOException e) {
                System.out.println(format.name + " accept failed: " + e.getMessage());
                return;
            }
        }
    }

    static void serve(Link link) {
        String who = link.format.name + " " + link.socket.getRemoteSocketAddress();
        System.out.println(who + " connected");
        try {
            Thread pusher = new Thread(() -> {
                try {
                    if (link.format == TCP) {
                        pushTcp(link);
                    } else {
                        pushOsd(link);
                    }
                } catch (IOException | InterruptedException ignored) {
                    // the connection is gone; the reader ends too once the socket is closed
                } finally {
                    link.close();
                }
            }, link.format.name + "-push");
            pusher.setDaemon(true);
            pusher.start();
            for (byte[] frame; (frame = link.next()) != null; ) {
                if (link.format == TCP) {
                    answerTcp(link, frame);
                } else {
                    answerRc(link, frame);
                }
            }
        } catch (IOException ignored) {
            // end of this connection
        } finally {
            link.close();
            System.out.println(who + " disconnected");
        }
    }

    // ---- TCP camera protocol ----

    static void answerTcp(Link link, byte[] frame) throws IOException {
        int cmd = frame[TCP.cmdAt] & 0xFF;
        byte[] p = link.payload(frame);
        switch (cmd) {
            case 130 -> { } // heartbeat: no answer
            case 128 -> link.send(128, new byte[]{(byte) (recording ? 1 : 0)});
            case 129 -> {
                boolean ok = p.length > 0 && (p[0] == 0 || p[0] == 1);
                if (ok) {
                    recording = p[0] == 1;
                }
                link.send(129, new byte[]{p.length > 0 ? p[0] : 0, (byte) (ok ? 1 : 0)});
                if (ok) {
                    link.send(154, tripodConfig());
                }
            }
            case 131 -> link.send(131, new byte[]{p.length > 0 ? p[0] : 1, CODEC_H264,
                    (byte) WIDTH, (byte) (WIDTH >> 8), (byte) HEIGHT, (byte) (HEIGHT >> 8),
                    (byte) PAYLOAD_TYPE, (byte) (PAYLOAD_TYPE >> 8), FPS});
            case 132 -> link.send(132, le(System.currentTimeMillis() / 1000, 4));
            case 133 -> link.send(133, new byte[]{AUTO_RECORD});
            case 148 -> link.send(148, new byte[]{VERSION_PATCH, VERSION_MINOR, VERSION_MAJOR, CAMERA_TYPE});
            default -> link.send(cmd, new byte[0]);
        }
    }

    static byte[] tripodConfig() {
        return new byte[]{TRIPOD_MODE, HDR, LOG, (byte) (recording ? 1 : 0), GIMBAL_MOTION, INSTALL_DIRECTION, VIDEO_OUTPUT};
    }

    /** After a connect: mode, zoom, tripod config, mode status; then the clip at 15 fps, a log text every 10 s. */
    static void pushTcp(Link link) throws IOException, InterruptedException {
        link.send(135, new byte[]{MODE});
        link.send(152, le(ZOOM_X10, 2));
        link.send(154, tripodConfig());
        link.send(181, new byte[]{MODE_STATUS});
        long frameSeq = 1;
        long due = System.nanoTime();
        for (int i = 0; ; i = (i + 1) % clip.size(), frameSeq++) {
            sendVideoFrame(link, frameSeq, clip.get(i));
            if (frameSeq % (FPS * 10) == 0) {
                String text = "uptime " + uptimeSeconds() + " s, recording " + (recording ? "on" : "off");
                link.send(161, text.getBytes(StandardCharsets.UTF_8));
            }
            due += 1_000_000_000L / FPS;
            long wait = due - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            }
        }
    }

    /** Command 144: [frame seq u32, package count, package index, data]; at most 8 KiB of data a package. */
    static void sendVideoFrame(Link link, long frameSeq, byte[] unit) throws IOException {
        int count = Math.max(1, (unit.length + PACKAGE_SIZE - 1) / PACKAGE_SIZE);
        synchronized (link) {
            for (int k = 0; k < count; k++) {
                int from = k * PACKAGE_SIZE;
                int n = Math.min(PACKAGE_SIZE, unit.length - from);
                byte[] p = new byte[6 + n];
                System.arraycopy(le(frameSeq, 4), 0, p, 0, 4);
                p[4] = (byte) count;
                p[5] = (byte) k;
                System.arraycopy(unit, from, p, 6, n);
                link.send(144, p);
            }
        }
    }

    // ---- RC link V2 ----

    static void answerRc(Link link, byte[] frame) throws IOException {
        int cmd = frame[RC.cmdAt] & 0xFF;
        switch (cmd) {
            case 1 -> { } // heartbeat: no answer
            case 0x10, 0x11 -> link.send(cmd, new byte[]{0}); // decode config: never accepted
            default -> link.send(cmd, new byte[0]);
        }
    }

    /** OSD info (0x20) about once a second: [uptime seconds u32, record status]. */
    static void pushOsd(Link link) throws IOException, InterruptedException {
        while (true) {
            Thread.sleep(1000);
            byte[] p = new byte[5];
            System.arraycopy(le(uptimeSeconds(), 4), 0, p, 0, 4);
            p[4] = (byte) (recording ? 1 : 0);
            link.send(0x20, p);
        }
    }

    static long uptimeSeconds() {
        return (System.nanoTime() - BOOT_NANOS) / 1_000_000_000L;
    }

    static byte[] le(long v, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (v >> (8 * i));
        }
        return b;
    }

    static long readLE(byte[] d, int at, int size) {
        long v = 0;
        for (int i = size - 1; i >= 0; i--) {
            v = v << 8 | (d[at + i] & 0xFF);
        }
        return v;
    }

    /** One connection: frames out with the device's own sequence, verified frames in from any chunking. */
    static final class Link {
        final Format format;
        final Socket socket;
        private final InputStream in;
        private final OutputStream out;
        private final byte[] buf = new byte[4 * MAX_REQUEST_PAYLOAD];
        private int len;
        private int seq;

        Link(Format format, Socket socket) {
            this.format = format;
            this.socket = socket;
            try {
                socket.setTcpNoDelay(true);
                this.in = socket.getInputStream();
                this.out = socket.getOutputStream();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        synchronized void send(int cmd, byte[] payload) throws IOException {
            byte[] d = new byte[format.header + payload.length + 4];
            System.arraycopy(MAGIC, 0, d, 0, 4);
            d[4] = (byte) format.version;
            System.arraycopy(le(payload.length, format.lengthSize), 0, d, 5, format.lengthSize);
            System.arraycopy(le(seq++ & 0xFFFF, 2), 0, d, format.seqAt, 2);
            d[format.cmdAt] = (byte) cmd;
            System.arraycopy(payload, 0, d, format.header, payload.length);
            CRC32 crc = new CRC32();
            crc.update(d, 0, d.length - 4);
            System.arraycopy(le(crc.getValue(), 4), 0, d, d.length - 4, 4);
            out.write(d);
            out.flush();
        }

        byte[] payload(byte[] frame) {
            return java.util.Arrays.copyOfRange(frame, format.header, frame.length - 4);
        }

        /** The next frame whose CRC matches, or null at end of stream. Garbage and bad frames are skipped. */
        byte[] next() throws IOException {
            while (true) {
                int head = Math.min(len, 5);
                boolean prefixOk = true;
                for (int i = 0; i < head && prefixOk; i++) {
                    prefixOk = i < 4 ? buf[i] == MAGIC[i] : buf[4] == format.version;
                }
                if (!prefixOk) {
                    drop(1);
                    continue;
                }
                if (len >= format.header) {
                    long n = readLE(buf, 5, format.lengthSize);
                    if (n > MAX_REQUEST_PAYLOAD) {
                        drop(1);
                        continue;
                    }
                    int total = format.header + (int) n + 4;
                    if (len >= total) {
                        CRC32 crc = new CRC32();
                        crc.update(buf, 0, total - 4);
                        if (crc.getValue() != readLE(buf, total - 4, 4)) {
                            drop(1); // bad CRC: resync from the next magic
                            continue;
                        }
                        byte[] frame = java.util.Arrays.copyOf(buf, total);
                        drop(total);
                        return frame;
                    }
                }
                int r = in.read(buf, len, buf.length - len);
                if (r < 0) {
                    return null;
                }
                len += r;
            }
        }

        private void drop(int n) {
            System.arraycopy(buf, n, buf, 0, len - n);
            len -= n;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
