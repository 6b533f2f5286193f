/*
 * Connects a producer and a consumer through a bounded queue guarded by its own monitor. push runs
 * on the receiving thread, and decodeLoop, on the thread that start creates, takes one frame at a
 * time. The decoder reference is volatile and may be swapped by updateDecoder at any time. The
 * loop notices a swap on its next pass and waits for a key frame before feeding the new codec.
 * start must come once before anything is decoded; release stops the loop, and since the thread
 * field is never cleared, a later start does nothing.
 */
package com.selrevio.imagetransmission.decoder;

import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.log.Logcat;

import java.util.ArrayDeque;

/**
 * Queues whole encoded frames and feeds them to the decoder on a decode thread of its own,
 * rendering the codec's output to the surface. Each frame taken off the queue goes to the frame
 * listener, with or without a decoder; a decoder starts, and after dropped frames resumes, at a
 * key frame. Without a decoder (no surface yet) frames only reach the listener.
 */
abstract class DecoderWrapper {
    private final String tag;
    /**
     * At least 1: a requested 0 or a negative value becomes 1.
     */
    private final int maxQueuedFrames;
    private final ArrayDeque<Frame> queue = new ArrayDeque<>();
    // Set when queued frames were dropped, until the decode thread takes the next frame;
    // guarded by queue.
    private boolean dropped;
    private volatile VideoDecoder decoder;
    private volatile FrameListener frameListener;
    private volatile boolean running;
    /**
     * Set once by start and never cleared.
     */
    private Thread thread;
    private volatile long lossCount;
    /**
     * seq and frameSize are written under the queue lock and read by the getters without it.
     */
    private volatile int seq;
    private volatile int frameSize;

    /**
     * @param maxQueuedFrames how many frames may wait for the codec; a frame that finds them all
     *                        taken drops the waiting ones (counted as lost)
     */
    DecoderWrapper(String tag, VideoDecoder decoder, int maxQueuedFrames) {
        this.tag = tag;
        this.decoder = decoder;
        this.maxQueuedFrames = Math.max(1, maxQueuedFrames);
    }

    public synchronized void start(DecodeConfig config) {
        if (thread != null) {
            return;
        }
        running = true;
        thread = new Thread(() -> decodeLoop(config), tag);
        thread.start();
    }

    protected void push(byte[] frame, long ptsUs) {
        synchronized (queue) {
            seq++;
            frameSize = frame.length;
            // Full queue: with maxQueuedFrames 3 and 3 waiting, the fourth frame adds 3 to
            // lossCount, clears the queue and is queued alone, and decoding resumes at a key
            // frame.
            if (queue.size() >= maxQueuedFrames) {
                lossCount += queue.size();
                Logcat.w(tag, "decoder behind, dropped " + queue.size() + " frames, loss: " + lossCount);
                queue.clear();
                dropped = true;
            }
            queue.addLast(new Frame(frame, ptsUs));
            queue.notifyAll();
        }
    }

    private void decodeLoop(DecodeConfig config) {
        VideoDecoder current = null;
        // A fresh loop cannot start mid-stream, so it waits for a key frame.
        boolean waitKeyFrame = true;
        while (running) {
            Frame frame;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    try {
                        // Waits at most frameWaitMs, so an empty queue still lets the codec output
                        // be rendered each pass; pollFirst may then return null.
                        queue.wait(config.frameWaitMs);
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop, as release does.
                        break;
                    }
                }
                frame = queue.pollFirst();
                if (frame != null && dropped) {
                    dropped = false;
                    waitKeyFrame = true;
                }
            }
            VideoDecoder d = decoder;
            // A swapped decoder, or one that appeared after null, has seen none of the stream's
            // earlier frames.
            if (d != current) {
                current = d;
                waitKeyFrame = true;
            }
            if (frame != null) {
                FrameListener listener = frameListener;
                // The listener gets every frame, before it is decoded and also while frames are
                // skipped waiting for a key frame.
                if (listener != null) {
                    listener.onFrame(frame.data);
                }
                if (d != null && waitKeyFrame) {
                    // Once a key frame is found, every later frame goes to the decoder until a
                    // drop or a swap.
                    waitKeyFrame = !d.isKeyFrame(frame.data);
                }
                // a swapped decoder takes no more of this frame: it starts at a key frame
                while (d != null && !waitKeyFrame && running && decoder == d
                        && !d.queueFrame(frame.data, frame.ptsUs, config.inputTimeoutUs)) {
                    // No input buffer is free yet, and rendering output frees one; the retry stops
                    // on release or swap, leaving the frame undecoded.
                    d.render();
                }
            }
            if (d != null) {
                // Drains the output every pass, also when no frame came.
                d.render();
            }
        }
        Logcat.d(tag, "decode thread ends");
    }

    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    /**
     * The decoder that draws to the new surface; it starts at the next key frame.
     */
    public void updateDecoder(VideoDecoder decoder) {
        Logcat.d(tag, "updateDecoder: " + decoder);
        this.decoder = decoder;
    }

    /**
     * Ends the decode thread for good and drops the queued frames; the decoder stays its owner's
     * to release.
     */
    public void release() {
        // Stops the loop at its next check; notifyAll wakes a waiting loop at once.
        running = false;
        synchronized (queue) {
            queue.clear();
            queue.notifyAll();
        }
        // Nulling the decoder also ends any retry loop on the old one, whose decoder == d test now
        // fails.
        decoder = null;
        frameListener = null;
    }

    /**
     * Frames dropped because the decoder fell behind.
     */
    public long getLossCount() {
        return lossCount;
    }

    /**
     * Frames received so far.
     */
    public int getSeq() {
        return seq;
    }

    /**
     * Size in bytes of the last frame received.
     */
    public int getFrameSize() {
        return frameSize;
    }

    private static final class Frame {
        final byte[] data;
        final long ptsUs;

        Frame(byte[] data, long ptsUs) {
            this.data = data;
            this.ptsUs = ptsUs;
        }
    }
}
