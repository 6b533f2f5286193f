/*
 * Turns each parsed RC command into a Packet and routes it. OSD info goes to the OSD listener, an
 * accepting decode-config reply goes to the stream controller, and every message, those two
 * included, goes to the protocol listener. The listeners are volatile, so ones set from another
 * thread are seen by the parsing thread; any left null are skipped.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;

import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.osd.IOSDInfoListener;
import com.selrevio.imagetransmission.log.Logcat;

import fantastic.Packet;
import protocol.RcCommandBuilder;
import protocol.StreamController;

/**
 * RC parser: every message goes to the protocol listener, OSD info to the OSD listener, and a
 * decode-config reply that says the device accepted this app starts the streams.
 */
public abstract class WiredRCParser extends AbstractRCParser {
    private static final String TAG = "WiredRCParser";

    protected final int connectType;
    private volatile IRCProtocolListener protocolListener;
    private volatile StreamController statusListener;
    private volatile IOSDInfoListener osdInfoListener;

    public WiredRCParser(Context context, int connectType) {
        super(context);
        this.connectType = connectType;
    }

    /**
     * The message is a packet of the link's own kind, from the wrapper that read it.
     */
    @Override
    protected Packet createMessage(int cmdId, byte[] protocolData) {
        // The packet is obtained from mWrapper, so a wrapper must be set before any message is
        // parsed.
        Packet message = mWrapper.nextPacket().set(cmdId, protocolData, false);
        dispatch(message);
        return message;
    }

    private void dispatch(Packet message) {
        int cmdId = message.getCommand();
        byte[] data = message.getPayload();
        if (cmdId == RcCommandBuilder.OSD_INFO && osdInfoListener != null) {
            osdInfoListener.onOSDInfo(data);
        } else if (cmdId == RcCommandBuilder.LEGACY_DECODE_CONFIG || cmdId == RcCommandBuilder.DECODE_CONFIG) {
            // Accepted only when the first payload byte is 1; an empty payload or any other value
            // starts nothing, and a repeated acceptance calls startStreaming again.
            boolean accepted = data.length > 0 && data[0] == 1;
            Logcat.d(TAG, "decode config reply, cmd: " + cmdId + ", accepted: " + accepted);
            if (accepted && statusListener != null) {
                statusListener.startStreaming();
            }
        }
        // The protocol listener hears every message, after the specific handling above.
        if (protocolListener != null) {
            protocolListener.onMessage(message);
        }
    }

    public void setRCProtocolListener(IRCProtocolListener listener) {
        this.protocolListener = listener;
    }

    public void setStatusListener(StreamController listener) {
        this.statusListener = listener;
    }

    public void setOSDInfoListener(IOSDInfoListener listener) {
        this.osdInfoListener = listener;
    }
}
