package wrapper;

import app.stream.RCEventCallback;

import com.selrevio.imagetransmission.contract.parser.BaseParser;
import com.selrevio.imagetransmission.log.Logcat;

import fantastic.Packet;
import girl.Connection;
import rtsp.RtspRequest;
import rtsp.RtspResponse;
import rtsp.SdpInfo;
import transport.wrapper.BaseWrapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * RTSP over one TCP connection: RTSP replies and '$'-framed interleaved RTP (RFC 2326 10.12)
 * share the stream. RTP of channel 0 goes to the parser; replies go to the listener by the method
 * of the request with their CSeq: a 200 on OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE or TEARDOWN to
 * its own callback, any other reply to onFailed.
 */
public class RtspWrapper extends BaseWrapper {
    private static final String TAG = "RtspWrapper";
    private static final int MAX_PENDING = 32;
    private static final int MAX_HEAD = 64 * 1024;

    private RCEventCallback listener;
    /**
     * Sent requests waiting for their reply, oldest first.
     */
    private final Deque<RtspRequest> pending = new ArrayDeque<>();
    /**
     * Received bytes not yet making up a whole reply or frame; only the process task touches it.
     */
    private byte[] rest = new byte[0];

    public RtspWrapper(BaseParser parser, Connection connection) {
        super(parser, connection);
    }

    public void setListener(RCEventCallback listener) {
        this.listener = listener;
    }

    public void send(RtspRequest request) {
        synchronized (pending) {
            if (pending.size() >= MAX_PENDING) {
                pending.removeFirst();
            }
            pending.addLast(request);
        }
        sendPacket(request);
    }

    /**
     * Requests are built by RtspClient; a recycled one is never reused.
     */
    @Override
    protected Packet createPacket() {
        return new RtspRequest("OPTIONS", "*");
    }

    @Override
    protected void handleData(byte[] data) {
        byte[] buffer = new byte[rest.length + data.length];
        System.arraycopy(rest, 0, buffer, 0, rest.length);
        System.arraycopy(data, 0, buffer, rest.length, data.length);
        int pos = 0;
        while (pos < buffer.length) {
            int used = buffer[pos] == '$' ? readFrame(buffer, pos) : readMessage(buffer, pos);
            if (used == 0) {
                break;
            }
            pos += used;
        }
        rest = new byte[buffer.length - pos];
        System.arraycopy(buffer, pos, rest, 0, rest.length);
    }

    /**
     * '$', channel, 16-bit big-endian length, then the packet. Returns the bytes used, 0 when the
     * frame is not whole yet.
     */
    private int readFrame(byte[] buffer, int pos) {
        if (buffer.length - pos < 4) {
            return 0;
        }
        int length = (buffer[pos + 2] & 0xFF) << 8 | buffer[pos + 3] & 0xFF;
        if (buffer.length - pos < 4 + length) {
            return 0;
        }
        if (buffer[pos + 1] == 0) {
            byte[] rtp = new byte[length];
            System.arraycopy(buffer, pos + 4, rtp, 0, length);
            parser.parse(rtp);
        }
        return 4 + length;
    }

    /**
     * A reply (or a request from the server, which is skipped): header lines, an empty line and
     * Content-Length bytes of body. Bytes that start neither are skipped up to the next '$' or
     * 'R'. Returns the bytes used, 0 when the message is not whole yet.
     */
    private int readMessage(byte[] buffer, int pos) {
        if (buffer[pos] < 'A' || buffer[pos] > 'Z') {
            return skip(buffer, pos);
        }
        int end = indexOfEmptyLine(buffer, pos);
        if (end < 0) {
            return buffer.length - pos > MAX_HEAD ? skip(buffer, pos) : 0;
        }
        String head = new String(buffer, pos, end - pos, StandardCharsets.UTF_8);
        RtspResponse probe = new RtspResponse(head, "");
        String lengthValue = probe.getHeaders().get("Content-Length");
        int length = 0;
        try {
            length = lengthValue != null ? Math.max(0, Integer.parseInt(lengthValue.trim())) : 0;
        } catch (NumberFormatException e) {
            Logcat.w(TAG, "bad Content-Length: " + lengthValue);
        }
        int bodyStart = end + 4;
        if (buffer.length - bodyStart < length) {
            return 0;
        }
        if (head.startsWith("RTSP/")) {
            onReply(new RtspResponse(head, new String(buffer, bodyStart, length, StandardCharsets.UTF_8)));
        } else {
            Logcat.w(TAG, "request from the server skipped: " + head);
        }
        return bodyStart + length - pos;
    }

    private static int skip(byte[] buffer, int pos) {
        int next = pos + 1;
        while (next < buffer.length && buffer[next] != '$' && buffer[next] != 'R') {
            next++;
        }
        Logcat.w(TAG, "skipped " + (next - pos) + " bytes");
        return next - pos;
    }

    private static int indexOfEmptyLine(byte[] buffer, int from) {
        for (int i = from; i + 3 < buffer.length; i++) {
            if (buffer[i] == '\r' && buffer[i + 1] == '\n' && buffer[i + 2] == '\r' && buffer[i + 3] == '\n') {
                return i;
            }
        }
        return -1;
    }

    private String takeMethod(String cseq) {
        synchronized (pending) {
            Iterator<RtspRequest> iterator = pending.iterator();
            while (iterator.hasNext()) {
                RtspRequest request = iterator.next();
                if (String.valueOf(request.getSequence()).equals(cseq)) {
                    iterator.remove();
                    return request.getMethod();
                }
            }
        }
        return null;
    }

    private void onReply(RtspResponse response) {
        ackReceived = true;
        synchronized (writeLock) {
            writeLock.notifyAll();
        }
        String cseq = response.getHeaders().get("CSeq");
        String method = takeMethod(cseq != null ? cseq.trim() : null);
        Logcat.d(TAG, "reply to " + method + ": " + response);
        if (method == null || listener == null) {
            Logcat.w(TAG, "reply without a request or listener, CSeq " + cseq);
            return;
        }
        int status = response.getStatus();
        String session = response.getHeaders().get("Session");
        if (status == 200 && "OPTIONS".equals(method)) {
            listener.onOptions();
        } else if (status == 200 && "DESCRIBE".equals(method)) {
            String base = response.getHeaders().get("Content-Base");
            listener.onDescribe(response.getBody().isEmpty() ? null : new SdpInfo(response.getBody(), base));
        } else if (status == 200 && "SETUP".equals(method) && session != null) {
            listener.onSetup(session.split(";")[0].trim());
        } else if (status == 200 && "PLAY".equals(method)) {
            listener.onStart();
        } else if (status == 200 && "PAUSE".equals(method)) {
            // RtspClient's onFailed resends PAUSE and TEARDOWN, so their success goes here.
            listener.onStop();
        } else if (status == 200 && "TEARDOWN".equals(method)) {
            listener.onReset();
        } else {
            listener.onFailed(status, method, response);
        }
    }
}
