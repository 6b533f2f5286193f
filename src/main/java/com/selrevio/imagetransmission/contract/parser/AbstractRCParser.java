/*
 * Decodes a remote-control packet in a fixed order: subclass hooks find the command id, the
 * declared payload length and the payload bytes. A Packet is built from them only when the payload
 * is exactly the declared length; otherwise null is returned.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;

import com.selrevio.imagetransmission.log.Logcat;

import fantastic.Packet;

public abstract class AbstractRCParser extends BaseParser {
    public AbstractRCParser(Context context) {
        super(context);
    }

    /**
     * Synchronized, so concurrent callers on one parser run the four hooks one packet at a time.
     */
    @Override
    public synchronized Packet parse(byte[] data) {
        int cmdId = this.getCmdId(data);
        int dataLen = this.getProtocolDataLen(data);
        byte[] protocolData = this.getProtocolData(data, dataLen);
        if (dataLen != protocolData.length) {
            Logcat.e("RCParamParser", "length from protocol not equals to data real length");
            return null;
        } else {
            return this.createMessage(cmdId, protocolData);
        }
    }

    @Override
    public void release() {
        super.release();
    }

    protected abstract int getCmdId(byte[] data);

    protected abstract int getProtocolDataLen(byte[] data);

    protected abstract byte[] getProtocolData(byte[] data, int len);

    protected abstract Packet createMessage(int cmdId, byte[] protocolData);
}
