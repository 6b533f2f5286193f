package com.selrevio.imagetransmission.decoder;

/**
 * What a decoder wrapper's decode thread runs with; the defaults suit a live stream.
 */
public class DecodeConfig {
    /** How long the decode thread waits for a free codec input buffer at a time, in µs. */
    public long inputTimeoutUs = 10_000L;
    /** How long it waits for a queued frame before it renders the codec's output again, in ms. */
    public long frameWaitMs = 10L;
}
