/*
 * Reassembles RTP packets, fed one at a time to parse, into Annex-B frames for the frame listener.
 * parse strips the RTP header and watches the sequence number only to spot a loss inside a
 * fragmented NAL unit. It also flushes the frame being built on a timestamp change and on the
 * marker bit. readPayload sorts each payload into aggregate, fragment or single NAL unit and
 * appends start-code-prefixed units to one shared buffer. flush emits or discards that buffer and
 * resets the per-frame state. Nothing is guarded, so calls must come from one thread.
 */
package com.selrevio.imagetransmission.contract.parser;

import com.selrevio.imagetransmission.log.Logcat;

import java.io.ByteArrayOutputStream;

/**
 * RTP (RFC 3550) to Annex-B frames: H.264 per RFC 6184 (single NAL, STAP-A, FU-A) or H.265 per
 * RFC 7798 (single NAL, AP, FU). The NAL units of one RTP timestamp make one frame, handed on when
 * the marker bit comes or the timestamp changes. A frame that lost part of a fragmented NAL unit
 * is dropped.
 */
public class RtpParser {
    private static final String TAG = "RtpParser";
    private static final byte[] START_CODE = {0, 0, 0, 1};

    public interface OnFrameListener {
        void onFrame(byte[] frame, int timestamp);
    }

    private final boolean hevc;
    private final int payload;
    private OnFrameListener frameListener;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private int timestamp;
    /**
     * -1 until the first packet, so the first packet is never taken for a gap.
     */
    private int lastSequence = -1;
    /**
     * True between a start fragment and its end fragment; a gap in that span breaks the frame.
     */
    private boolean inFragment;
    private boolean broken;

    /**
     * mime: 1 H.264, 2 H.265. payload: the RTP payload type of the stream.
     */
    public RtpParser(int mime, int payload) {
        this.hevc = mime == 2;
        this.payload = payload;
    }

    public void setFrameListener(OnFrameListener listener) {
        this.frameListener = listener;
    }

    public void parse(byte[] rtp) {
        // Dropped silently: packets shorter than the 12-byte fixed header, RTP versions other than
        // 2 (top bits 10), and other payload types.
        if (rtp == null || rtp.length < 12 || (rtp[0] & 0xC0) != 0x80 || (rtp[1] & 0x7F) != payload) {
            return;
        }
        int sequence = (rtp[2] & 0xFF) << 8 | rtp[3] & 0xFF;
        int time = (rtp[4] & 0xFF) << 24 | (rtp[5] & 0xFF) << 16 | (rtp[6] & 0xFF) << 8 | rtp[7] & 0xFF;
        // The payload starts after the fixed header and the CSRC list: with a CSRC count of 2,
        // offset is 12 + 8 = 20.
        int offset = 12 + 4 * (rtp[0] & 0x0F);
        // With the padding bit set, the last byte gives how many padding bytes are cut from the
        // end.
        int end = rtp.length - ((rtp[0] & 0x20) != 0 ? rtp[rtp.length - 1] & 0xFF : 0);
        if ((rtp[0] & 0x10) != 0 && offset + 4 <= end) {
            // The extension is a 4-byte header, then its length in 32-bit words; a length of 1
            // moves offset by 8 bytes.
            offset += 4 + 4 * ((rtp[offset + 2] & 0xFF) << 8 | rtp[offset + 3] & 0xFF);
        }
        // Only a gap during an open fragment marks the frame broken; lost whole NAL units go
        // unnoticed. The mask wraps 65535 to 0.
        if (lastSequence >= 0 && sequence != ((lastSequence + 1) & 0xFFFF) && inFragment) {
            Logcat.w(TAG, "fragment lost after " + lastSequence + ", frame dropped");
            broken = true;
        }
        lastSequence = sequence;
        // A new timestamp closes the previous frame even without its marker; the first packet
        // flushes an empty buffer, which emits nothing.
        if (time != timestamp) {
            flush();
        }
        timestamp = time;
        if (offset < end) {
            readPayload(rtp, offset, end);
        }
        if ((rtp[1] & 0x80) != 0) {
            flush();
        }
    }

    private void readPayload(byte[] rtp, int offset, int end) {
        int headerSize = hevc ? 2 : 1;
        int type = hevc ? (rtp[offset] >> 1) & 0x3F : rtp[offset] & 0x1F;
        if (type == (hevc ? 48 : 24)) {
            // aggregation: 16-bit size, then the NAL unit, repeated
            for (int i = offset + headerSize; i + 2 <= end; ) {
                int size = (rtp[i] & 0xFF) << 8 | rtp[i + 1] & 0xFF;
                // A size running past the payload ends the aggregate; units already written stay
                // in the frame.
                if (i + 2 + size > end) {
                    break;
                }
                writeNal(rtp, i + 2, size);
                i += 2 + size;
            }
        } else if (type == (hevc ? 49 : 28)) {
            readFragment(rtp, offset, end, headerSize);
        } else if (type < (hevc ? 48 : 24)) {
            // Types below the aggregate type are plain NAL units, copied whole.
            writeNal(rtp, offset, end - offset);
        } else {
            Logcat.d(TAG, "unsupported NAL type " + type);
        }
    }

    /**
     * The FU header follows the payload header: start bit, end bit and the NAL unit type, from
     * which the start fragment rebuilds the NAL header.
     */
    private void readFragment(byte[] rtp, int offset, int end, int headerSize) {
        if (offset + headerSize >= end) {
            return;
        }
        int fuHeader = rtp[offset + headerSize] & 0xFF;
        if ((fuHeader & 0x80) != 0) {
            frame.write(START_CODE, 0, START_CODE.length);
            if (hevc) {
                // H.265 rebuilds its two-byte NAL header: the F bit and the top layer-id bit come
                // from the payload header, the type from the FU header, and the second byte is
                // kept as is.
                frame.write((rtp[offset] & 0x81) | (fuHeader & 0x3F) << 1);
                frame.write(rtp[offset + 1]);
            } else {
                // H.264 keeps F and NRI from the FU indicator and takes the type from the FU
                // header: indicator 0x7C with FU header 0x85 gives 0x60 | 5 = 0x65.
                frame.write((rtp[offset] & 0xE0) | (fuHeader & 0x1F));
            }
            inFragment = true;
        } else if (!inFragment) {
            // A middle or end fragment with no start seen breaks the frame.
            broken = true;
            return;
        }
        int start = offset + headerSize + 1;
        frame.write(rtp, start, end - start);
        if ((fuHeader & 0x40) != 0) {
            inFragment = false;
        }
    }

    private void writeNal(byte[] rtp, int offset, int length) {
        frame.write(START_CODE, 0, START_CODE.length);
        frame.write(rtp, offset, length);
    }

    private void flush() {
        if (frame.size() > 0 && !broken && frameListener != null) {
            frameListener.onFrame(frame.toByteArray(), timestamp);
        }
        frame.reset();
        broken = false;
        // inFragment is cleared too, so a fragment left open cannot mark the next frame broken.
        inFragment = false;
    }
}
