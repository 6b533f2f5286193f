/*
 * Common base for parsers that turn one received byte packet into a Packet or null. It keeps the
 * context and a wrapper set after construction, and its statistics getters report 0 unless a
 * subclass overrides them.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;

import fantastic.Packet;

import transport.wrapper.BaseWrapper;

public abstract class BaseParser {
    private static final String TAG = "BaseParser";
    protected Context mContext;
    protected BaseWrapper mWrapper;

    public BaseParser(Context context) {
        mContext = context;
    }

    public abstract Packet parse(byte[] data);

    public void release() { }

    public void setWrapper(BaseWrapper wrapper) {
        mWrapper = wrapper;
    }

    public long getLossCount() {
        return 0;
    }

    public int getSeq() {
        return 0;
    }

    public int getFrameSize() {
        return 0;
    }
}
