package app.stream;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import fantastic.Packet;
import tcp.TcpPacket;
import util.ByteUtils;

/**
 * The tests' own camera on loopback: answers the TCP camera protocol's requests, pushes its state
 * and streams the clip's first frames once the main stream's info is asked.
 */
class FakeCamera implements Closeable {
    static final byte[] GARBAGE = {1, 2, 3, 4, 5, 6, 7, 8};

    final List<Integer> requests = new CopyOnWriteArrayList<>();
    final List<byte[]> sentFrames = new CopyOnWriteArrayList<>();
    volatile int recording = -1;
    private final ServerSocket server;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private int sequence;

    FakeCamera() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(this::acceptLoop).start();
    }

    String url() {
        return "tcp://127.0.0.1:" + server.getLocalPort();
    }

    /**
     * The clip's access units: each starts with an AUD NAL.
     */
    static List<byte[]> clipFrames() throws IOException {
        byte[] clip = Files.readAllBytes(Paths.get("stubs/clip.h264"));
        List<byte[]> frames = new ArrayList<>();
        int start = 0;
        for (int i = 4; i <= clip.length; i++) {
            if (i == clip.length || (clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 0 && clip[i + 3] == 1 && clip[i + 4] == 9)) {
                frames.add(ByteUtils.subBytes(clip, start, i - start));
                start = i;
            }
        }
        return frames;
    }

    /**
     * Runs the main looper on the fake clock until done, for at most timeoutMs of real time.
     */
    static boolean idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = server.accept();
                sockets.add(socket);
                new Thread(() -> serve(socket)).start();
            }
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            out.write(GARBAGE);
            while (true) {
                byte[] head = new byte[16];
                in.readFully(head);
                byte[] rest = new byte[(head[5] & 0xFF | (head[6] & 0xFF) << 8) + 4];
                in.readFully(rest);
                if (!TcpPacket.isVerified(ByteUtils.concat(head, rest))) {
                    continue;
                }
                int command = head[11] & 0xFF;
                requests.add(command);
                answer(out, command, rest[0]);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private void answer(OutputStream out, int command, int argument) throws IOException, InterruptedException {
        switch (command) {
            case 128:
                send(out, 128, 1);
                break;
            case 129:
                recording = argument;
                send(out, 129, argument, 1);
                break;
            case 131:
                // H.264, 640x360, payload type 96, 15 fps
                send(out, 131, argument, 1, 0x80, 2, 0x68, 1, 96, 0, 15);
                if (argument == 1) {
                    streamClip(out);
                }
                break;
            case 133:
                send(out, 133, 1);
                // its state, pushed once the client has asked for the rest
                send(out, 135, 2);
                send(out, 152, 25, 0);
                send(out, TcpPacket.TripodCommands.GET_TRIPOD_HEAD_CONFIG, 1, 1, 0, 1, 2, 0, 1);
                send(out, 158, 50);
                send(out, 181, 3);
                send(out, 161, 'o', 'k');
                break;
            case 148:
                send(out, 148, 3, 2, 1, 7);
                break;
            default:
                send(out, command);
                break;
        }
    }

    /**
     * The first frames of the clip; a frame above 8 KiB goes in several packages.
     */
    private void streamClip(OutputStream out) throws IOException, InterruptedException {
        List<byte[]> frames = clipFrames();
        for (int seq = 1; seq <= 5; seq++) {
            byte[] frame = frames.get(seq - 1);
            int count = (frame.length + 8191) / 8192;
            for (int index = 0; index < count; index++) {
                int from = index * 8192;
                byte[] head = {(byte) seq, 0, 0, 0, (byte) count, (byte) index};
                write(out, 144, ByteUtils.concat(head, ByteUtils.subBytes(frame, from, Math.min(8192, frame.length - from))));
            }
            sentFrames.add(frame);
            Thread.sleep(30);
        }
    }

    private void send(OutputStream out, int command, int... values) throws IOException {
        byte[] payload = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            payload[i] = (byte) values[i];
        }
        write(out, command, payload);
    }

    /**
     * Each frame goes out in two chunks.
     */
    private synchronized void write(OutputStream out, int command, byte[] payload) throws IOException {
        Packet packet = new TcpPacket().set(command, payload, false);
        packet.setSequence(++sequence);
        byte[] data = packet.getData();
        int half = data.length / 2;
        out.write(data, 0, half);
        out.flush();
        out.write(data, half, data.length - half);
        out.flush();
    }

    void dropConnections() throws IOException {
        for (Socket socket : sockets) {
            socket.close();
        }
        sockets.clear();
    }

    @Override
    public void close() throws IOException {
        server.close();
        dropConnections();
    }
}
