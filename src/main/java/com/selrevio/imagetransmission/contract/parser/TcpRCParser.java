/*
 * Decodes camera and video packets received over TCP. parse checks the 16-byte header and
 * dispatches on the command id. Depending on the command, it forwards payload fields to
 * cameraListener or eventListener, stores them in cameraInfo and versionInfo, or reassembles video
 * frames for a TcpDecoderWrapper, and it always returns null. Stream-info packets call
 * configureStream, which builds the decoder and wrapper once per session. Video packets also drive
 * the sequence and loss tracking reported to the decoder and by the getters, and release resets
 * all of that state for a new session.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.RequiresApi;

import util.ByteUtils;

import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.contract.protocol.camera.CameraInfo;
import com.selrevio.imagetransmission.decoder.DecodeConfig;
import com.selrevio.imagetransmission.decoder.VideoDecoder;
import com.selrevio.imagetransmission.decoder.TcpDecoderWrapper;
import com.selrevio.imagetransmission.log.Logcat;

import fantastic.Packet;
import month.GimbalZoomInfo;
import month.TripodConfig;
import month.UpgradeListener;
import tcp.TcpPacket;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class TcpRCParser extends WirelessParser {
    /**
     * Filled by stream-info and version packets; configureStream reads its decode flag, so it must
     * be set before configureStream runs.
     */
    private CameraInfo cameraInfo;
    private TcpDecoderWrapper decoderWrapper;
    /**
     * Index of the last fragment accepted in order for the current frame; -1 means the next
     * expected index is 0.
     */
    private final AtomicInteger lastPackageIndex;
    /**
     * Sequence number of the previous video packet, 0 before the first one.
     */
    private volatile long lastSeq;
    private final AtomicLong lossCount;
    /**
     * Fragments of the current frame joined so far; null between frames.
     */
    private volatile byte[] pendingPayload;
    /**
     * Makes a frame with gaps in its fragment indices add only one to the loss count.
     */
    private volatile boolean frameLossCounted = false;
    /**
     * Set after the first configureStream so later stream-info packets do not rebuild the decoder;
     * cleared by release.
     */
    private volatile boolean mimeInitialized = false;
    private FrameListener frameListener;
    private GimbalZoomInfo versionInfo;
    private UpgradeListener eventListener;

    public TcpRCParser(Context context) {
        super(context, false);
        this.lastPackageIndex = new AtomicInteger(-1);
        this.lossCount = new AtomicLong(0L);
    }

    /**
     * Counts lost packets from the gap between consecutive sequence numbers. For lastSeq 10 and
     * seq 13, two (11 and 12) are added. The first packet, seen while lastSeq is 0, adds nothing,
     * and so does a repeated number. A number lower than the previous one is treated as a wrap and
     * adds 0xFFFFFFFF minus lastSeq. Only the non-wrap branch pushes the new count to the decoder.
     */
    private void updateSequence(long seq) {
        if (seq < this.lastSeq) {
            this.lossCount.addAndGet(0xFFFFFFFFL - this.lastSeq);
        } else {
            if (this.lastSeq != 0L && seq - this.lastSeq > 0L) {
                this.lossCount.addAndGet(seq - this.lastSeq - 1L);
            }

            if (mDecoder != null) {
                mDecoder.setLossCount(this.lossCount.get());
            }
        }

        if (this.lossCount.get() >= Long.MAX_VALUE) {
            this.lossCount.set(0L);
        }

        this.lastSeq = seq;
    }

    /**
     * Adds one loss for a frame whose fragments arrived out of order, and shows the new total on
     * the decoder.
     */
    private void incrementLoss() {
        this.lossCount.incrementAndGet();
        if (mDecoder != null) {
            mDecoder.setLossCount(this.lossCount.get());
        }
    }

    private int getCmdId(byte[] data) {
        return data[11] & 255;
    }

    private int getProtocolDataLen(byte[] data) {
        // Reads bytes 5–8 as a little-endian 32-bit length; bytes 0x10,0x00,0x00,0x00 give 16.
        // With the top bit of byte 8 set the result is negative, which parse rejects.
        return data[5] & 0xff | data[6] << 8 & 0xff00 | data[7] << 16 & 0xff0000 | data[8] << 24 & 0xff000000;
    }

    private byte[] getProtocolData(byte[] data, int length) {
        // The payload follows the 16-byte header.
        return ByteUtils.subBytes(data, 16, length);
    }

    /**
     * Logs and rejects payloads shorter than a command's fixed fields, so the handlers can index
     * those fields without going out of bounds.
     */
    private boolean hasLength(byte[] protocolData, int minLength, int cmdId) {
        if (protocolData.length < minLength) {
            Logcat.e("TcpRCParser", "invalid data for id: " + cmdId);
            return false;
        }
        return true;
    }

    /**
     * Runs only once per session. It calls initStream with the decode flag from getCameraInfo(),
     * which must not be null here; parse only reaches this after storing stream info. A frame
     * listener set earlier is applied to the new wrapper.
     */
    @Override
    public void configureStream(int mime, int payload) {
        if (mimeInitialized) {
            Logcat.d("TcpRCParser", "mime had been initialized, ignore reinitialize");
        } else {
            super.initStream(mime, payload, getCameraInfo().getDecodeFlag());
            decoderWrapper = new TcpDecoderWrapper(mDecoder, this);
            Logcat.d("TcpRCParser", "onMime, mDecoderWrapper: " + decoderWrapper + ", frameListener: " + frameListener);
            decoderWrapper.start(new DecodeConfig());
            if (frameListener != null) {
                decoderWrapper.setFrameListener(frameListener);
            }

            mimeInitialized = true;
        }
    }

    /**
     * The listener is kept so that one set before the wrapper exists is applied when
     * configureStream creates it.
     */
    @Override
    public void setFrameListener(FrameListener listener) {
        if (decoderWrapper != null) {
            decoderWrapper.setFrameListener(listener);
        }
        frameListener = listener;
    }

    /**
     * Clears the sequence, loss and fragment state and cameraInfo so the next session starts
     * afresh, and lets configureStream build the decoder again.
     */
    @Override
    public void release() {
        super.release();
        if (decoderWrapper != null) {
            decoderWrapper.release();
            decoderWrapper = null;
        }

        lastSeq = 0L;
        lossCount.set(0L);
        pendingPayload = null;
        lastPackageIndex.set(-1);
        frameLossCounted = false;
        cameraInfo = null;
        mimeInitialized = false;
    }

    @Override
    protected void onDecoderUpdated(VideoDecoder decoder) {
        if (decoderWrapper != null) {
            decoderWrapper.updateDecoder(decoder);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public Packet parse(byte[] data) {
        // Called first so the watchdog counts the packet even if it is rejected below.
        super.parse(data);
        // The header is 16 bytes; shorter input would make the header reads go out of bounds.
        if (data == null || data.length < 16) {
            Logcat.e("TcpRCParser", "packet shorter than header");
            return null;
        }
        int cmdId = getCmdId(data);
        int dataLen = getProtocolDataLen(data);
        // Rejects negative lengths, and lengths longer than the bytes after the header, before any
        // copy is made.
        if (dataLen < 0 || dataLen > data.length - 16) {
            Logcat.e("TcpRCParser", "length from protocol not equals to data real length");
            return null;
        }
        byte[] protocolData = getProtocolData(data, dataLen);
        if (dataLen != protocolData.length) {
            Logcat.e("TcpRCParser", "length from protocol not equals to data real length");
            return null;
        } else {
            // Each branch checks its minimum payload length first. Branches that only notify
            // cameraListener fall through to the final log when no listener is set.
            if (cmdId == 128) {
                if (!hasLength(protocolData, 1, cmdId)) {
                    return null;
                }
                Logcat.d("TcpRCParser", "GET_CAMERA_RECORD_STATUS, data len " + protocolData.length + "data = " + ByteUtils.toHexString(protocolData));
                if (cameraListener != null) {
                    cameraListener.onRecordStatus(protocolData[0]);
                    return null;
                }
            } else if (cmdId == 129) {
                if (!hasLength(protocolData, 2, cmdId)) {
                    return null;
                }
                if (cameraListener != null) {
                    cameraListener.onRecordResult(protocolData[0], protocolData[1] == 1);
                    return null;
                }
            } else if (cmdId == 131) {
                if (!hasLength(protocolData, 9, cmdId)) {
                    return null;
                }
                if (cameraInfo == null) {
                    cameraInfo = new CameraInfo();
                }
                CameraInfo.StreamInfo streamInfo = new CameraInfo.StreamInfo();
                streamInfo.setStreamType(protocolData[0]);
                byte codec = protocolData[1];
                // Codec byte 2 selects HEVC; every other value is treated as AVC.
                String mime = codec == 2 ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
                streamInfo.setCodecType(codec);
                streamInfo.setMimeType(mime);
                // Width, height and payload type are 16-bit little-endian; bytes 0x80,0x07 give a
                // width of 1920.
                streamInfo.setWidth(protocolData[2] & 0xff | protocolData[3] << 8 & 0xff00);
                streamInfo.setHeight(protocolData[4] & 0xff | protocolData[5] << 8 & 0xff00);
                int payloadType = protocolData[6] & 0xff | protocolData[7] << 8 & 0xff00;
                streamInfo.setPayloadType(payloadType);
                streamInfo.setFrameRate(protocolData[8] & 255);
                cameraInfo.setStreamInfo(protocolData[0], streamInfo);
                byte streamType = protocolData[0];
                // Only stream types 1 and 2 configure the decoder, passing 2 for HEVC and 1 for
                // AVC; after the first time, configureStream ignores the call.
                if (streamType == 1 || streamType == 2) {
                    if (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime)) {
                        configureStream(2, payloadType);
                    } else {
                        configureStream(1, payloadType);
                    }
                }

                if (cameraListener != null) {
                    cameraListener.onCameraInfoChanged(cameraInfo);
                }

                Logcat.d("TcpRCParser", "stream parameters: " + streamInfo + ", camera listener: " + cameraListener);
                return null;
            } else if (cmdId == 144) {
                if (protocolData.length < 6) {
                    Logcat.e("TcpRCParser", "invalid data for id: " + cmdId);
                    return null;
                }

                // Video packet layout: a 32-bit little-endian sequence number in bytes 0–3, the
                // fragment count in byte 4, the fragment index in byte 5, and frame data from byte
                // 6.
                long seq = (protocolData[3] & 0xffL) << 24 & 0xff000000L | (protocolData[2] & 0xff) << 16 & 0xff0000 | (protocolData[1] & 0xff) << 8 & 0xff00 | protocolData[0] & 0xff;
                int pkgCount = protocolData[4] & 255;
                int pkgIndex = protocolData[5] & 255;
                Logcat.d("TcpRCParser", "pkg count: " + pkgCount + ", seq: " + seq);
                // Fragments are expected with indices 0, 1, 2 and so on. Take a 3-fragment frame
                // arriving as 0 then 2. Index 0 matches the expected 0. Index 2 does not match 1,
                // so one loss is counted and the index stays 0. Data from both fragments is
                // joined, and because 2 is the last index the joined bytes are still pushed and
                // the state is reset.
                if (pkgCount > 1) {
                    if (pkgIndex - this.lastPackageIndex.get() != 1) {
                        Logcat.e("TcpRCParser", "frame loss, pkg index: " + pkgIndex + ", mFrameBreakLossCounted: " + this.frameLossCounted);
                        if (!this.frameLossCounted) {
                            this.frameLossCounted = true;
                            this.incrementLoss();
                        }
                    } else {
                        this.lastPackageIndex.incrementAndGet();
                    }

                    // A fragment with index 0 starts a new frame and discards any unfinished one.
                    if (pkgIndex == 0) {
                        pendingPayload = null;
                    }

                    if (pendingPayload != null) {
                        pendingPayload = ByteUtils.concat(pendingPayload, ByteUtils.subBytesFrom(protocolData, 6));
                    } else {
                        pendingPayload = ByteUtils.subBytesFrom(protocolData, 6);
                    }

                    if (pkgCount == pkgIndex + 1) {
                        if (decoderWrapper != null) {
                            decoderWrapper.pushPayload(pendingPayload);
                        }

                        pendingPayload = null;
                        // the next frame starts again at package index 0
                        frameLossCounted = false;
                        lastPackageIndex.set(-1);
                    }
                } else {
                    // A single-packet frame resets the fragment index and the loss flag, and its
                    // data is pushed directly.
                    frameLossCounted = false;
                    lastPackageIndex.set(-1);
                    if (decoderWrapper != null) {
                        decoderWrapper.pushPayload(ByteUtils.subBytesFrom(protocolData, 6));
                    }
                }

                // Sequence tracking runs for every video packet, whether fragment or whole frame.
                this.updateSequence(seq);
                return null;
            } else if (cmdId == 148) {
                if (!hasLength(protocolData, 3, cmdId)) {
                    return null;
                }
                Logcat.d("TcpRCParser", "CAMERA_VERSION, data len " + protocolData.length + "data = " + ByteUtils.toHexString(protocolData));

                // Version bytes are read in reverse: bytes 3, 2, 1 at positions 0–2 give "v1.2.3".
                // An optional fourth byte is the camera type.
                String version = "v" + protocolData[2] + "." + protocolData[1] + "." + protocolData[0];
                if (cameraInfo == null) {
                    cameraInfo = new CameraInfo();
                }
                cameraInfo.setVersion(version);
                if (protocolData.length > 3) {
                    byte cameraType = protocolData[3];
                    cameraInfo.setCameraType(cameraType & 0xff);
                }
                if (cameraListener != null) {
                    cameraListener.onCameraInfoChanged(cameraInfo);
                    return null;
                }
            } else if (cmdId == 133) {
                if (!hasLength(protocolData, 1, cmdId)) {
                    return null;
                }
                if (cameraListener != null) {
                    cameraListener.onAutoRecordChanged(protocolData[0] == 1);
                    return null;
                }
            } else if (cmdId == 132) {
                return null;
            } else if (cmdId == 135) {
                if (!hasLength(protocolData, 1, cmdId)) {
                    return null;
                }
                if (cameraListener != null) {
                    cameraListener.onModeChanged(protocolData[0]);
                    return null;
                }
            } else if (cmdId == 152) {
                if (!hasLength(protocolData, 2, cmdId)) {
                    return null;
                }
                // Zoom is a 16-bit little-endian value in tenths; bytes 0x19,0x00 give 2.5.
                float zoom = (protocolData[0] & 0xff | protocolData[1] << 8 & 0xff00) / 10f;
                Logcat.d("TcpRCParser", "zoom: " + zoom + ", data: " + ByteUtils.toHexString(protocolData));
                if (cameraListener != null) {
                    cameraListener.onZoomChanged(zoom);
                    return null;
                }
            } else if (cmdId == TcpPacket.TripodCommands.GET_TRIPOD_HEAD_CONFIG) {
                if (!hasLength(protocolData, 1, cmdId)) {
                    return null;
                }
                Logcat.d("TcpRCParser", "GET_TRIPOD_HEAD_CONFIG, data len " + protocolData.length + "data = " + ByteUtils.toHexString(protocolData));
                if (cameraListener != null) {
                    TripodConfig config = new TripodConfig(protocolData[0]);
                    // Only the first byte is required; each further setting is applied only when
                    // the payload is long enough to hold it.
                    if (dataLen > 1) {
                        config.setHdrStatus(protocolData[1] == 1);
                    }
                    if (dataLen > 2) {
                        config.setLogStatus(protocolData[2] == 1);
                    }
                    if (dataLen > 3) {
                        config.setRecordStatus(protocolData[3] == 1);
                    }
                    if (dataLen > 4) {
                        config.setGimbalMotionMode(protocolData[4]);
                    }
                    if (dataLen > 5) {
                        config.setGimbalInstallDirection(protocolData[5]);
                    }
                    if (dataLen > 6) {
                        config.setVideoOutputMode(protocolData[6]);
                    }
                    cameraListener.onSettingsChanged(config);
                    Logcat.d("TcpRCParser", "tripod config: " + config);
                    return null;
                }
            } else if (cmdId == 158) {
                if (!hasLength(protocolData, 1, cmdId)) {
                    return null;
                }
                if (cameraListener != null) {
                    cameraListener.onProgress(protocolData[0]);
                    return null;
                }
            } else if (cmdId == 160) {
                // Needs at least 8 bytes: gimbal version and type in bytes 0–3, and zoom version
                // and type in bytes 4–7, each version read in reverse byte order. Shorter payloads
                // are ignored. The result is only stored in versionInfo, and no listener is
                // notified.
                if (dataLen > 7) {
                    String gimbalVersion = "v" + protocolData[2] + "." + protocolData[1] + "." + protocolData[0];
                    int gimbalType = protocolData[3] & 255;
                    String zoomVersion = "v" + protocolData[6] + "." + protocolData[5] + "." + protocolData[4];
                    int zoomType = protocolData[7] & 255;

                    if (versionInfo == null) {
                        versionInfo = new GimbalZoomInfo(gimbalVersion, zoomVersion);
                    } else {
                        versionInfo.setGimbalVersion(gimbalVersion);
                        versionInfo.setZoomVersion(zoomVersion);
                    }

                    versionInfo.setGimbalType(gimbalType);
                    versionInfo.setZoomType(zoomType);
                }

                return null;
            } else if (cmdId == 161) {
                // The whole payload is decoded as text with the platform default charset.
                String logInfo = new String(protocolData, Charset.defaultCharset());
                if (cameraListener != null) {
                    cameraListener.onStatusText(logInfo);
                } else {
                    Logcat.d("TcpRCParser", "Log info, mCameraListener is null");
                }

                return null;
            } else if (cmdId == 5) {
                // Needs more than 4 bytes. Byte 0 selects the transfer kind, 1 or 0, and bytes 1–4
                // hold a 32-bit little-endian block size; other kind values are ignored.
                if (eventListener != null) {
                    if (protocolData.length > 4) {
                        long blockSize = (protocolData[4] & 0xffL) << 24 & 0xff000000L | (protocolData[3] & 0xff) << 16 & 0xff0000 | (protocolData[2] & 0xff) << 8 & 0xff00 | protocolData[1] & 0xff;
                        if (protocolData[0] == 1) {
                            eventListener.onBlockTransfer(1, blockSize);
                        } else if (protocolData[0] == 0) {
                            eventListener.onBlockTransfer(0, blockSize);
                        }
                    } else {
                        Logcat.e("TcpRCParser", "invalid data for cmd id: " + cmdId);
                    }
                }
                return null;
            } else if (cmdId == 7) {
                if (!hasLength(protocolData, 1, cmdId)) {
                    return null;
                }
                if (eventListener != null) {
                    // Byte 0 of 1 reports status 2 and 0 reports status 3; other values are
                    // ignored.
                    if (protocolData[0] == 1) {
                        eventListener.onStatus(2);
                    } else if (protocolData[0] == 0) {
                        eventListener.onStatus(3);
                    }
                }
                return null;
            } else if (cmdId == 8) {
                if (!hasLength(protocolData, 2, cmdId)) {
                    return null;
                }
                if (eventListener != null) {
                    eventListener.onUpgradeProgress(protocolData[0], protocolData[1]);
                }
                return null;
            } else if (cmdId == 181) {
                if (!hasLength(protocolData, 1, cmdId)) {
                    return null;
                }
                if (cameraListener != null) {
                    cameraListener.onInfoType(protocolData[0]);
                    return null;
                }
            } else {
                return null;
            }

            // Reached when a listener-only branch found no cameraListener.
            Logcat.d("TcpRCParser", "mCameraListener is null");
            return null;
        }
    }

    @Override
    public long getLossCount() {
        return lossCount.get();
    }

    @Override
    public int getSeq() {
        // Truncated to int, so sequence numbers above Integer.MAX_VALUE come back negative.
        return (int) lastSeq;
    }

    public CameraInfo getCameraInfo() {
        Logcat.d("TcpRCParser", "getCameraInfo: " + cameraInfo);
        return cameraInfo;
    }

    @Override
    public int getFrameSize() {
        return decoderWrapper != null ? decoderWrapper.getFrameSize() : 0;
    }
}
