/*
 * Mutable holder for what the camera reports: its version, its camera type and a StreamInfo for
 * each stream type. Callers fill it through setters and read it back later. For example,
 * TcpDecoderWrapper looks up stream types 1 and then 2 for a frame rate. Nothing here is
 * synchronized.
 */
package com.selrevio.imagetransmission.contract.protocol.camera;

import android.util.SparseArray;

/**
 * What the camera told of itself: its version, its type and the stream info of each stream type
 * (0 camera, 1 main, 2 second).
 */
public class CameraInfo {
    /**
     * Keyed by stream type; a type never set reads back null, which callers use to fall back to
     * another stream.
     */
    private final SparseArray<StreamInfo> streamInfos = new SparseArray<>();
    private String version;
    private int cameraType;
    private int decodeFlag;

    public void setStreamInfo(int type, StreamInfo info) {
        // A second put for the same type replaces the first.
        streamInfos.put(type, info);
    }

    public StreamInfo getStreamInfo(int type) {
        return streamInfos.get(type);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getCameraType() {
        return cameraType;
    }

    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    /**
     * The flags the decoder is configured with; the protocol gives none, so 0.
     */
    public int getDecodeFlag() {
        return decodeFlag;
    }

    @Override
    public String toString() {
        return "CameraInfo{version='" + version + "', cameraType=" + cameraType + ", streamInfos="
                + streamInfos + '}';
    }

    /**
     * Plain per-stream values: unset ints read 0 and unset strings read null, and
     * TcpDecoderWrapper treats a frame rate of 0 as unknown.
     */
    public static class StreamInfo {
        private int streamType;
        private int codecType;
        private String mimeType;
        private int width;
        private int height;
        private int payloadType;
        private int frameRate;

        public int getStreamType() {
            return streamType;
        }

        public void setStreamType(int streamType) {
            this.streamType = streamType;
        }

        public int getCodecType() {
            return codecType;
        }

        public void setCodecType(int codecType) {
            this.codecType = codecType;
        }

        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getPayloadType() {
            return payloadType;
        }

        public void setPayloadType(int payloadType) {
            this.payloadType = payloadType;
        }

        public int getFrameRate() {
            return frameRate;
        }

        public void setFrameRate(int frameRate) {
            this.frameRate = frameRate;
        }

        @Override
        public String toString() {
            return "StreamInfo{streamType=" + streamType + ", mimeType='" + mimeType + "', width="
                    + width + ", height=" + height + ", payloadType=" + payloadType
                    + ", frameRate=" + frameRate + '}';
        }
    }

    /**
     * The lens undistortion parameters a Config holds.
     */
    public static class CameraUnDistortParameters {
    }
}
