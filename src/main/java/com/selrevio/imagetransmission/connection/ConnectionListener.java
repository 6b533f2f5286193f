/*
 * Callbacks for a connection of a given type coming up or going down.
 */
package com.selrevio.imagetransmission.connection;

public interface ConnectionListener {

    void onConnected(int type);

    void onDisconnected(int type);
}
