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
    protected int gteProtocolDataLen(byte[] data) {
        return data[3] & 255 | data[4] << 8 & '\uff00';
    }

    @Override
    protected byte[] getProtocolData(byte[] data, int length) {
        return ByteUtils.subBytes(data, 8, length);
    }
}
