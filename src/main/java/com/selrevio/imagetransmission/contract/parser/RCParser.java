package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;

/**
 * The wireless RC link's parser: V2 frames, as WiredRCParserA reads them.
 */
public class RCParser extends WiredRCParserA {
    public static final int CONNECT_TYPE_WIRELESS = 2;

    public RCParser(Context context) {
        super(context, CONNECT_TYPE_WIRELESS);
    }
}
