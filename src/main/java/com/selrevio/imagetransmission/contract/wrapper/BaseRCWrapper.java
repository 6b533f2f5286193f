/*
 * Template for framed links: handleData runs the framing loop, and the subclass supplies the frame
 * format through the abstract hooks. Incoming chunks are joined to any partial frame held back and
 * cut into whole frames. Each verified frame marks an acknowledgement, wakes writers waiting on
 * writeLock and then goes to the parser. The constructor also links the parser back to this
 * wrapper.
 */
package com.selrevio.imagetransmission.contract.wrapper;

import com.selrevio.imagetransmission.contract.parser.BaseParser;
import com.selrevio.imagetransmission.log.Logcat;

import girl.Connection;
import transport.wrapper.BaseWrapper;
import util.ByteUtils;

/**
 * A framed link: reassembles frames from chunks however the link cut them, through the framing
 * hooks of the subclass, and hands each verified frame to the parser. A verified frame from the
 * peer is also the answer the write task waits for.
 */
public abstract class BaseRCWrapper extends BaseWrapper {
    private static final String TAG = "BaseRCWrapper";

    /**
     * The start of a frame that is not whole yet; only the process task touches it.
     */
    private byte[] pending;

    public BaseRCWrapper(BaseParser parser, Connection connection) {
        super(parser, connection);
        // Links the parser back to this wrapper before any data can arrive.
        parser.setWrapper(this);
    }

    @Override
    protected void handleData(byte[] data) {
        // Held bytes come first, so a frame split across chunks is rejoined in order.
        byte[] buffer = pending == null ? data : ByteUtils.concat(pending, data);
        pending = null;
        // Each pass either holds the rest and returns, drops leading bytes, or cuts one frame off;
        // a null buffer means nothing is left.
        while (buffer != null) {
            // Too short even for a head: kept for the next chunk.
            if (buffer.length < getHeaderLength()) {
                pending = buffer;
                return;
            }
            if (readMagic(buffer) != getMagic()) {
                // bytes before a frame: keep from the next magic, if any
                buffer = trimToHeader(buffer);
                continue;
            }
            if (!isValidHead(getHeader(buffer))) {
                // A null from resync or trimToHeader discards everything and ends the loop.
                buffer = resync(buffer);
                continue;
            }
            // A valid head without all of its bytes yet waits for more data.
            if (!isCompleteFrame(buffer)) {
                pending = buffer;
                return;
            }
            int total = totalLength(readLength(buffer));
            byte[] frame = ByteUtils.subBytes(buffer, 0, total);
            // Bytes past this frame go round the loop again; exactly one frame leaves null.
            buffer = buffer.length > total ? ByteUtils.subBytesFrom(buffer, total) : null;
            // A failed check drops only this frame; the bytes after it are still read.
            if (isVerified(frame)) {
                onFrame(frame);
            } else {
                Logcat.e(TAG, "frame failed verification, dropped: " + ByteUtils.toHexString(getHeader(frame)));
            }
        }
    }

    private void onFrame(byte[] frame) {
        // Any verified frame from the peer counts as the acknowledgement, set before the writers
        // are woken so that they see it.
        ackReceived = true;
        synchronized (writeLock) {
            writeLock.notifyAll();
        }
        parser.parse(frame);
    }

    /**
     * Bytes of framing around the payload; no frame is shorter.
     */
    protected abstract int getHeaderLength();

    /**
     * The leading bytes of a frame, through its length field.
     */
    protected abstract byte[] getHeader(byte[] data);

    protected abstract int readMagic(byte[] data);

    protected abstract int getMagic();

    protected abstract boolean isValidHead(byte[] header);

    /**
     * The payload length the frame's head gives.
     */
    protected abstract int readLength(byte[] data);

    protected abstract int totalLength(int dataLength);

    protected abstract boolean isCompleteFrame(byte[] data);

    /**
     * Drops a frame start whose head is bad; returns the data from the next magic, or null.
     */
    protected abstract byte[] resync(byte[] receive);

    /**
     * Returns data from its first magic, or null when it holds none.
     */
    protected abstract byte[] trimToHeader(byte[] data);

    protected abstract boolean isVerified(byte[] data);
}
