/*
 * Owns the parser's one decoder and rebuilds it whenever the stream's format or the surface
 * changes. initDecoder records the format and onSurfaceCreate records the surface; whichever comes
 * second builds the decoder. Each build releases the previous codec first, then tells
 * onDecoderUpdated and the decode-config listener. The methods that touch this state are
 * synchronized on the parser, so format, surface and decoder change together. onSurfaceDestroy
 * drops the codec but keeps the format for the next surface; release drops the format but keeps
 * the surface.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;
import android.media.MediaFormat;
import android.view.Surface;

import com.selrevio.imagetransmission.decoder.IDecodeConfigListener;
import com.selrevio.imagetransmission.decoder.VideoDecoder;
import com.selrevio.imagetransmission.log.Logcat;

import java.io.IOException;

/**
 * A parser whose stream is decoded to the app's Surface. The decoder exists while both the
 * stream's format (initDecoder) and a surface are known; each surface gets a decoder of its own.
 */
public abstract class DecodingParser extends BaseParser {
    private static final String TAG = "DecodingParser";
    // Replaced, never nulled: after a surface is gone it holds the released decoder, which drops
    // what it is given, so a reader on another thread never finds it null once it was set.
    protected volatile VideoDecoder mDecoder;
    private final boolean isVideoParser;
    private Surface surface;
    private IDecodeConfigListener decodeConfigListener;
    private String mime;
    private int decodeType;
    private int decodeFlag;

    /**
     * @param isVideoParser true when the parser plays a recorded video; false for a live stream,
     *                      whose decoder is asked for low latency
     */
    public DecodingParser(Context context, boolean isVideoParser) {
        super(context);
        this.isVideoParser = isVideoParser;
    }

    /**
     * @param decodeType a SettingsConfig decode type
     * @param mime       1 H.264, 2 H.265
     * @param decodeFlag the codec's configure flags
     */
    protected synchronized void initDecoder(int decodeType, int mime, int decodeFlag) {
        this.decodeType = decodeType;
        // Any value but 2 selects H.264, so 1, 0 or an unknown code all give AVC.
        this.mime = mime == 2 ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        this.decodeFlag = decodeFlag;
        Logcat.d(TAG, "initDecoder, mime: " + this.mime + ", surface: " + surface);
        // Without a surface only the format is kept; onSurfaceCreate builds the decoder later.
        if (surface != null) {
            createDecoder();
        }
    }

    private void createDecoder() {
        // The old codec is released before a new one claims the same surface. If the new one
        // fails, mDecoder keeps the released decoder, which drops frames, and neither the hook nor
        // the listener is called.
        releaseDecoder();
        try {
            // A live stream (isVideoParser false) asks the codec for low latency.
            mDecoder = new VideoDecoder(decodeType, mime, surface, decodeFlag, !isVideoParser);
        } catch (IOException | RuntimeException e) {
            Logcat.e(TAG, "decoder for " + mime + " failed: " + e);
            return;
        }
        onDecoderUpdated(mDecoder);
        if (decodeConfigListener != null) {
            decodeConfigListener.onDecodeFormat(mDecoder);
        }
    }

    private void releaseDecoder() {
        if (mDecoder != null) {
            mDecoder.release();
        }
    }

    /**
     * Called with each decoder that replaces the previous one, e.g. after a surface swap.
     */
    protected void onDecoderUpdated(VideoDecoder decoder) { }

    public synchronized void onSurfaceCreate(Surface surface) {
        Logcat.d(TAG, "onSurfaceCreate: " + surface + ", old: " + this.surface + ", mime: " + mime);
        // The same surface with a live decoder needs nothing; a released decoder on the same
        // surface is rebuilt.
        if (surface == this.surface && mDecoder != null && !mDecoder.isReleased()) {
            return;
        }
        this.surface = surface;
        // Until initDecoder has given a format, or after release cleared it, only the surface is
        // recorded.
        if (surface != null && mime != null) {
            createDecoder();
        }
    }

    public synchronized void onSurfaceDestroy(Surface surface) {
        Logcat.d(TAG, "onSurfaceDestroy: " + surface + ", decoder: " + mDecoder);
        releaseDecoder();
        this.surface = null;
    }

    /**
     * True while the parser has no surface, so it is free to be given one.
     */
    public synchronized boolean isSurfaceAvailable() {
        return surface == null;
    }

    public synchronized Surface getSurface() {
        return surface;
    }

    public synchronized void setDecodeConfigListener(IDecodeConfigListener listener) {
        decodeConfigListener = listener;
    }

    /**
     * Releases the codec and forgets the stream's format; the surface stays known to
     * {@link #getSurface()} so the next parser can be given it.
     */
    @Override
    public synchronized void release() {
        super.release();
        releaseDecoder();
        // With mime null, a later onSurfaceCreate records the surface but builds nothing until
        // initDecoder runs again.
        mime = null;
    }
}
