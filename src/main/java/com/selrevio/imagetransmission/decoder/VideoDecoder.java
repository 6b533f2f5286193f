/*
 * Wraps one MediaCodec from creation to release. The constructor picks a codec, a software-only
 * one when asked and available, configures it for a fixed size onto the surface and starts it. The
 * decode thread then alternates queueFrame and render, while another thread may call release at
 * any moment. Every codec call runs under the object's monitor and checks released first, so after
 * release each call does nothing to the codec. A codec error in queueFrame or render releases the
 * codec rather than throwing.
 */
package com.selrevio.imagetransmission.decoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.selrevio.imagetransmission.config.SettingsConfig;
import com.selrevio.imagetransmission.log.Logcat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One MediaCodec decoder that draws a stream to a Surface. The methods that touch the codec are
 * synchronized, so the decode thread and the thread that releases the codec never meet in it.
 */
public class VideoDecoder {
    private static final String TAG = "VideoDecoder";
    // The size the codec is configured with; the stream's parameter sets carry the real one.
    private static final int WIDTH = 1920;
    private static final int HEIGHT = 1080;

    private final MediaCodec codec;
    private final String mime;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private volatile String name;
    /**
     * Not touched by the decoding code here; it holds whatever setLossCount last stored.
     */
    private volatile long lossCount;
    private volatile long renderedFrames;
    /**
     * Guarded by this object's monitor; once true it never turns false.
     */
    private boolean released;

    /**
     * @param decodeType {@link SettingsConfig#DECODE_TYPE_SOFTWARE} for a software-only codec (the
     *                   default one when the device has none), otherwise the default codec
     * @param flags      the codec's configure flags
     * @param lowLatency asks the codec to hold frames no longer than the standard needs (API 30+)
     */
    public VideoDecoder(int decodeType, String mime, Surface surface, int flags, boolean lowLatency)
            throws IOException {
        this.mime = mime;
        codec = createCodec(decodeType, mime);
        // If configure or start fails, the codec is released before the exception goes on, so a
        // failed constructor leaves no codec open.
        try {
            MediaFormat format = MediaFormat.createVideoFormat(mime, WIDTH, HEIGHT);
            if (lowLatency && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // KEY_LOW_LATENCY exists only from API 30.
                format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
            }
            codec.configure(format, surface, null, flags);
            codec.start();
        } catch (RuntimeException e) {
            codec.release();
            throw e;
        }
        Logcat.d(TAG, "decoder started, mime: " + mime + ", decode type: " + decodeType
                + ", surface: " + surface);
    }

    private static MediaCodec createCodec(int decodeType, String mime) throws IOException {
        if (decodeType == SettingsConfig.DECODE_TYPE_SOFTWARE) {
            // The first decoder in list order that is software-only and handles the mime wins.
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (!info.isEncoder() && isSoftwareOnly(info) && supports(info, mime)) {
                    return MediaCodec.createByCodecName(info.getName());
                }
            }
            Logcat.w(TAG, "no software decoder for " + mime + ", using the default one");
        }
        return MediaCodec.createDecoderByType(mime);
    }

    private static boolean isSoftwareOnly(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isSoftwareOnly();
        }
        String name = info.getName();
        // Before API 29 there is no isSoftwareOnly, so the names of the platform's software codecs
        // are matched instead.
        return name.startsWith("OMX.google.") || name.startsWith("c2.android.");
    }

    private static boolean supports(MediaCodecInfo info, String mime) {
        for (String type : info.getSupportedTypes()) {
            if (type.equalsIgnoreCase(mime)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands one Annex-B frame to the codec. False when no input buffer came free within
     * timeoutUs, so the frame was not taken. A released codec takes and drops every frame; a codec
     * that fails is released.
     */
    public synchronized boolean queueFrame(byte[] frame, long ptsUs, long timeoutUs) {
        if (released) {
            // True, not false: the decode loop then stops retrying and moves on instead of
            // spinning.
            return true;
        }
        try {
            int index = codec.dequeueInputBuffer(timeoutUs);
            if (index < 0) {
                // No buffer came free within timeoutUs; the caller renders and tries the same
                // frame again.
                return false;
            }
            ByteBuffer buffer = codec.getInputBuffer(index);
            int size = frame.length;
            if (size > buffer.capacity()) {
                Logcat.e(TAG, "frame of " + size + " bytes exceeds the input buffer, dropped");
                // The dequeued buffer must still be handed back, so an empty one is queued in its
                // place.
                size = 0;
            } else {
                buffer.clear();
                buffer.put(frame);
            }
            codec.queueInputBuffer(index, 0, size, ptsUs, 0);
        } catch (IllegalStateException e) {
            Logcat.e(TAG, "queueFrame failed, releasing the codec: " + e);
            release();
        }
        // True after a failure too, so the caller does not retry a released codec.
        return true;
    }

    /**
     * Renders every frame the codec has decoded by now to the surface.
     */
    public synchronized void render() {
        try {
            while (!released) {
                // A timeout of 0 never blocks; the loop ends on INFO_TRY_AGAIN_LATER.
                int index = codec.dequeueOutputBuffer(info, 0);
                if (index >= 0) {
                    // Passing true renders the buffer to the configured surface.
                    codec.releaseOutputBuffer(index, true);
                    renderedFrames++;
                } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return;
                }
                // a format or buffers change: ask again
            }
        } catch (IllegalStateException e) {
            Logcat.e(TAG, "render failed, releasing the codec: " + e);
            release();
        }
    }

    /**
     * Whether the frame holds a picture a fresh decoder can start at: an IDR picture (H.264) or an
     * IRAP picture (H.265).
     */
    public boolean isKeyFrame(byte[] frame) {
        boolean hevc = MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime);
        // A match on 00 00 01 also catches the last three bytes of a 4-byte start code; the byte
        // after it is the NAL header.
        for (int i = 2; i + 1 < frame.length; i++) {
            if (frame[i] == 1 && frame[i - 1] == 0 && frame[i - 2] == 0) {
                int header = frame[i + 1] & 0xff;
                int type = hevc ? header >> 1 & 0x3f : header & 0x1f;
                // H.264 header 0x65 has type 0x65 & 0x1f = 5; H.265 header 0x26 has type (0x26 >>
                // 1) & 0x3f = 19, which lies within 16 to 21.
                if (hevc ? type >= 16 && type <= 21 : type == 5) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized void release() {
        // Repeat calls do nothing, so the owner and an error path may both release.
        if (released) {
            return;
        }
        released = true;
        try {
            // stop can throw in an error state; the codec is released anyway.
            codec.stop();
        } catch (IllegalStateException e) {
            Logcat.w(TAG, "stop failed: " + e);
        }
        codec.release();
        Logcat.d(TAG, "decoder released, name: " + name);
    }

    public synchronized boolean isReleased() {
        return released;
    }

    /**
     * Frames rendered to the surface so far.
     */
    public long getRenderedFrames() {
        // Written under the monitor in render and read here without it; volatile keeps the value
        // current.
        return renderedFrames;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLossCount() {
        return lossCount;
    }

    public void setLossCount(long lossCount) {
        this.lossCount = lossCount;
    }
}
