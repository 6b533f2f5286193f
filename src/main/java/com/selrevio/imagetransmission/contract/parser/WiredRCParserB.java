/*
 * Supplies the header layout for another wired packet format: command id in byte 7, a 16-bit
 * little-endian payload length in bytes 3–4, and the payload from byte 8.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;

import util.ByteUtils;

public class WiredRCParserB extends WiredRCParser {

    public WiredRCParserB(Context context, int connectType) {
        super(context, connectType);
    }

    @Override
    protected int getCmdId(byte[] data) {
        return data[7] & 255;
    }

    @Override
    protected int getProtocolDataLen(byte[] data) {
        return data[3] & 0xff | data[4] << 8 & 0xff00;
    }

    @Override
    protected byte[] getProtocolData(byte[] data, int length) {
        return ByteUtils.subBytes(data, 8, length);
    }
}
