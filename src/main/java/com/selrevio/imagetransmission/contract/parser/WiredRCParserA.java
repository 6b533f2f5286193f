/*
 * Supplies the header layout for one wired packet format: command id in byte 9, a 16-bit
 * little-endian payload length in bytes 5–6, and the payload from byte 14.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;

import util.ByteUtils;

public class WiredRCParserA extends WiredRCParser {
    public WiredRCParserA(Context context, int connectType) {
        super(context, connectType);
    }
    @Override
    protected int getCmdId(byte[] data) {
        return data[9] & 255;
    }

    @Override
    protected int getProtocolDataLen(byte[] data) {
        return data[5] & 0xff | data[6] << 8 & 0xff00;
    }

    @Override
    protected byte[] getProtocolData(byte[] data, int length) {
        return ByteUtils.subBytes(data, 14, length);
    }
}
