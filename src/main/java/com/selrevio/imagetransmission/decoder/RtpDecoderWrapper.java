/*
 * Adapts RTP frames to the decode queue by turning each RTP timestamp into a presentation time in
 * microseconds; queueing, dropping and decoding are inherited.
 */
package com.selrevio.imagetransmission.decoder;

/**
 * Decodes the frames an RTP stream yields, one per RTP timestamp.
 */
public class RtpDecoderWrapper extends DecoderWrapper {

    /**
     * @param maxQueuedFrames how many frames may wait for the codec. A live view keeps this small,
     *                        as each waiting frame delays the picture by a frame time; when one
     *                        more arrives the waiting ones are dropped, counted in
     *                        {@link #getLossCount()}, and decoding resumes at the next key frame.
     */
    public RtpDecoderWrapper(VideoDecoder decoder, int maxQueuedFrames) {
        super("RtpDecoderWrapper", decoder, maxQueuedFrames);
    }

    /**
     * @param timestamp the frame's timestamp on the stream's 90 kHz clock, read as unsigned; it
     *                  becomes the frame's presentation time
     */
    public void pushFrame(byte[] frame, int timestamp) {
        // Multiplying by 100/9 is the same as by 1,000,000/90,000: timestamp 90000 gives 1,000,000
        // µs. The mask reads -1 as 4294967295, giving 47,721,858,833 µs, so wrapped timestamps
        // never turn negative.
        push(frame, (timestamp & 0xFFFFFFFFL) * 100 / 9);
    }
}
