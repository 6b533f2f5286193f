/*
 * Callback receiving every RC message the parser builds.
 */
package com.selrevio.imagetransmission.contract.protocol;

import fantastic.Packet;

public interface IRCProtocolListener {

    /**
     * Each parsed RC message: its command id and payload.
     */
    void onMessage(Packet message);
}
