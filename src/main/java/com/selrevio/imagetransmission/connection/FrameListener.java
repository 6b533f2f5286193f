/*
 * Callback that receives each encoded frame in full.
 */
package com.selrevio.imagetransmission.connection;

public interface FrameListener {

    /**
     * Each whole encoded frame, as it goes to the decoder.
     */
    void onFrame(byte[] frame);
}
