/*
 * Feeds RTP video packets to a decoder. Each packet first reaches the wireless watchdog, then an
 * RtpParser that reassembles frames and hands each one through frameCallback to an
 * RtpDecoderWrapper. configureStream must run first, because until then parse only touches the
 * watchdog. A frame listener may be set before or after configuration, since it is kept and
 * applied when the wrapper is created. The loss, sequence and frame-size figures come from that
 * wrapper.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;

import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.decoder.DecodeConfig;
import com.selrevio.imagetransmission.decoder.VideoDecoder;
import com.selrevio.imagetransmission.decoder.RtpDecoderWrapper;
import com.selrevio.imagetransmission.log.Logcat;

import fantastic.Packet;

import java.io.FileOutputStream;
import java.io.IOException;

public class RtspStreamParser extends WirelessParser {
    private RtpParser rtpParser;
    private RtpDecoderWrapper decoderWrapper;
    private FileOutputStream dumpStream;
    private FrameListener frameListener;

    public RtspStreamParser(Context context) {
        super(context, false);
    }

    /**
     * The timestamp is read as unsigned and scaled by 9/10 before being pushed; for example 100000
     * becomes 90000. Frames that arrive after release, when the wrapper is null, are dropped.
     */
    private RtpParser.OnFrameListener frameCallback = new RtpParser.OnFrameListener() {
        @Override
        public void onFrame(byte[] data, int timestamp) {
            if (decoderWrapper != null) {
                decoderWrapper.pushFrame(data, (int) ((timestamp & 0xFFFFFFFFL) * 9 / 10));
            }
        }
    };

    /**
     * Copies each raw packet to dumpStream when one is open; a write failure is printed and
     * parsing continues.
     */
    private void writeDump(byte[] frame) {
        if (dumpStream != null) {
            try {
                dumpStream.write(frame);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void configureStream(int mime, int payload) {
        super.configureStream(mime, payload);
        rtpParser = new RtpParser(mime, payload);
        Logcat.d("RtspParser", "RtspParser, mRtpParser: " + rtpParser + ", mime type: " + mime + ", payload: " + payload);
        rtpParser.setFrameListener(frameCallback);
        decoderWrapper = new RtpDecoderWrapper(mDecoder, 2);
        Logcat.d("RtspParser", "RtspParser, mDecoderWrapper: " + decoderWrapper + ", frame listener: " + frameListener);
        decoderWrapper.start(new DecodeConfig());
        if (frameListener != null) {
            decoderWrapper.setFrameListener(frameListener);
        }
    }

    @Override
    public void setFrameListener(FrameListener listener) {
        if (decoderWrapper != null) {
            decoderWrapper.setFrameListener(listener);
        }
        frameListener = listener;
    }

    @Override
    public void release() {
        super.release();
        // Clearing the wrapper makes the statistics fall back to 0 and stops frames reaching the
        // decoder.
        if (decoderWrapper != null) {
            decoderWrapper.release();
            decoderWrapper = null;
        }
    }

    @Override
    protected void onDecoderUpdated(VideoDecoder decoder) {
        if (decoderWrapper != null) {
            decoderWrapper.updateDecoder(decoder);
        }
    }

    @Override
    public Packet parse(byte[] data) {
        super.parse(data);
        if (rtpParser != null) {
            rtpParser.parse(data);
            writeDump(data);
        }
        return null;
    }

    @Override
    public long getLossCount() {
        return decoderWrapper != null ? decoderWrapper.getLossCount() : 0;
    }

    @Override
    public int getSeq() {
        return decoderWrapper != null ? decoderWrapper.getSeq() : 0;
    }

    @Override
    public int getFrameSize() {
        return decoderWrapper != null ? decoderWrapper.getFrameSize() : 0;
    }
}
