/*
 * Callback receiving the raw payload of each OSD info message.
 */
package com.selrevio.imagetransmission.contract.protocol.osd;

public interface IOSDInfoListener {

    /**
     * The payload of an OSD info message, as the device sent it.
     */
    void onOSDInfo(byte[] info);
}
