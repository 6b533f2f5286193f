/*
 * Adapts frames from a TcpRCParser to the decode queue. The camera's frame rate, read once at
 * construction, sets both the queue bound and the spacing of presentation times. Those times are
 * derived from the parser's frame counter rather than sent with the frame.
 */
package com.selrevio.imagetransmission.decoder;

import com.selrevio.imagetransmission.contract.parser.TcpRCParser;
import com.selrevio.imagetransmission.contract.protocol.camera.CameraInfo;

/**
 * Decodes the frames of the TCP camera protocol. Up to one second of frames may wait for the
 * codec: TCP loses nothing, so a backlog after a stall is caught up rather than dropped.
 */
public class TcpDecoderWrapper extends DecoderWrapper {
    private static final int DEFAULT_FRAME_RATE = 30;
    private final TcpRCParser parser;
    private final int frameRate;

    public TcpDecoderWrapper(VideoDecoder decoder, TcpRCParser parser) {
        // The rate is worked out once, so the queue bound and the timing always agree.
        this(decoder, parser, frameRateOf(parser.getCameraInfo()));
    }

    private TcpDecoderWrapper(VideoDecoder decoder, TcpRCParser parser, int frameRate) {
        // frameRate frames make one second of frames: 30 at 30 fps.
        super("TcpDecoderWrapper", decoder, frameRate);
        this.parser = parser;
        this.frameRate = frameRate;
    }

    /**
     * The frame rate of the main stream, else of the second stream, as the camera gave it.
     */
    private static int frameRateOf(CameraInfo info) {
        CameraInfo.StreamInfo stream = info == null ? null : info.getStreamInfo(1);
        if (stream == null && info != null) {
            stream = info.getStreamInfo(2);
        }
        // No main stream and a second stream at 25 gives 25; no info, no stream or a rate of 0
        // gives 30.
        return stream != null && stream.getFrameRate() > 0 ? stream.getFrameRate() : DEFAULT_FRAME_RATE;
    }

    /**
     * One whole frame. The parser hands it over before it records the frame's sequence number,
     * so the frame's own number is one past {@link TcpRCParser#getSeq()}; it times the frame.
     */
    public void pushPayload(byte[] frame) {
        long frameSeq = (parser.getSeq() & 0xFFFFFFFFL) + 1;
        // With getSeq at 59 the frame is number 60, and at 30 fps its time is 60 × 1,000,000 / 30
        // = 2,000,000 µs.
        push(frame, frameSeq * 1_000_000L / frameRate);
    }
}
