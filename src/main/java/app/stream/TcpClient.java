/*
 * Controls a camera over a TCP link set up by WirelessClient. On connect it creates a TcpRCParser,
 * a StreamChannel and a TcpWrapper, and replays the cached surface and listeners. It then sends a
 * staggered series of requests. Camera events from the parser arrive here as CameraListener calls
 * and are passed on to the registered listener. Along the way the record status, auto-record flag
 * and device settings are kept. Every command helper does nothing until a TcpWrapper exists.
 */
package app.stream;

import android.content.Context;
import android.os.Message;

import com.selrevio.imagetransmission.connection.ConnectionListener;
import com.selrevio.imagetransmission.contract.parser.TcpRCParser;
import com.selrevio.imagetransmission.contract.protocol.camera.CameraInfo;
import com.selrevio.imagetransmission.log.Logcat;

import java.io.InputStream;
import java.io.OutputStream;

import month.CameraListener;
import month.TripodConfig;
import protocol.StreamController;
import transport.StreamChannel;
import transport.wrapper.TcpWrapper;

public class TcpClient extends WirelessClient implements CameraListener {
    private static final String TAG = "TcpClient";

    /**
     * Last value from onAutoRecordChanged; release resets it to false.
     */
    private boolean autoRecord = false;
    /**
     * -1 until the first report. A lost link sets it to 0, and a successful onRecordResult sets it
     * to 0 or 1.
     */
    private int recordStatus = -1;
    /**
     * Latest settings from onSettingsChanged, stored even when no listener is set.
     */
    private TripodConfig deviceSettings;
    /**
     * The single receiver of relayed camera events. registerListener replaces it, and null stops
     * the relaying.
     */
    private CameraListener cameraListener;

    public TcpClient(Context context, String url, ConnectionListener listener) {
        super(context, url, listener);
    }

    /**
     * This and the helpers below send nothing unless baseWrapper is a TcpWrapper.
     */
    private void sendHeartbeat() {
        if (baseWrapper instanceof TcpWrapper) {
            ((TcpWrapper)baseWrapper).sendHeartbeat();
        }
    }

    private void requestCameraInfo(int type) {
        Logcat.d(TAG, "requestCameraInfo, type: " + type);
        if (baseWrapper instanceof TcpWrapper) {
            ((TcpWrapper)baseWrapper).sendIntValue(type);
        }
    }

    private void startRecord() {
        if (baseWrapper instanceof TcpWrapper) {
            ((TcpWrapper)baseWrapper).sendFlag(true);
        }
    }

    private void stopRecord() {
        if (baseWrapper instanceof TcpWrapper) {
            ((TcpWrapper)baseWrapper).sendFlag(false);
        }
    }

    private void requestRecordStatus() {
        if (baseWrapper instanceof TcpWrapper) {
            ((TcpWrapper)baseWrapper).requestRecordStatus();
        }
    }

    private void requestVersion() {
        if (baseWrapper instanceof TcpWrapper) {
            ((TcpWrapper)baseWrapper).requestVersion();
        }
    }

    private void requestBootStatus() {
        if (baseWrapper instanceof TcpWrapper) {
            ((TcpWrapper)baseWrapper).requestBootStatus();
        }
    }

    private void requestTime() {
        if (baseWrapper instanceof TcpWrapper) {
            ((TcpWrapper)baseWrapper).requestTime();
        }
    }

    @Override
    protected void onServerConnected(InputStream inputStream, OutputStream outputStream) {
        super.onServerConnected(inputStream, outputStream);
        TcpRCParser tcpParser = new TcpRCParser(contextRef.get());
        parser = tcpParser;
        // The parser reports camera events to this client, which relays them to cameraListener.
        tcpParser.setCameraListener(this);
        parser.setStateListener(this);
        Logcat.d(TAG, "TcpClient onServerConnected: " + parser + ", mCachedSurface: " + cachedSurface);
        if(cachedSurface != null) {
            parser.onSurfaceCreate(cachedSurface);
        }
        if(decodeConfigListener != null) {
            parser.setDecodeConfigListener(decodeConfigListener);
        }
        if (frameListener != null) {
            parser.setFrameListener(frameListener);
        }

        channel = new StreamChannel(inputStream, outputStream);
        //控制连接的状态
        channel.setConnectionBrokenListener(this);
        baseWrapper = new TcpWrapper(parser, channel);
        if (cameraListener != null) {
            registerListener(cameraListener);
        }
        // Covers a status listener set before the link came up; setStatusListener covers the
        // reverse order.
        if(statusListener != null) {
            statusListener.startStreaming();
        }

        // Timeline: record status at 0 ms; camera info type 1, start record and heartbeat at 100
        // ms; version at 200 ms, boot status at 300 ms, time at 400 ms, camera info type 0 at 500
        // ms.
        requestRecordStatus();
        // stagger the initial requests to the camera
        postDelayed(() -> {
            requestCameraInfo(1);
            startRecord();
            sendHeartbeat();
        }, 100);

        postDelayed(this::requestVersion, 200);

        postDelayed(this::requestBootStatus, 300);

        postDelayed(this::requestTime, 400);

        postDelayed(() -> requestCameraInfo(0), 500);
    }

    @Override
    public void onAuthenticated() {
        super.onAuthenticated();
        Logcat.d(TAG, "onAuthenticated");
    }

    @Override
    public void release() {
        // Sent first, since stopRecord sends nothing unless baseWrapper is still a TcpWrapper.
        stopRecord();
        autoRecord = false;

        super.release();
    }

    /**
     * A link that came up before the listener was given starts the streams at once.
     */
    @Override
    public void setStatusListener(StreamController l) {
        super.setStatusListener(l);
        if (l != null && baseWrapper instanceof TcpWrapper) {
            l.startStreaming();
        }
    }

    @Override
    public void registerListener(CameraListener listener) {
        Logcat.d(TAG, "setCameraListener: " + listener);
        cameraListener = listener;
    }

    @Override
    protected void onMessage(Message msg) {
        super.onMessage(msg);
    }

    @Override
    public void onConnectionBroken() {
        super.onConnectionBroken();
        // A lost link is reported to the listener as recording stopped (status 0).
        recordStatus = 0;
        if (cameraListener != null) {
            cameraListener.onRecordStatus(0);
        }
    }

    @Override
    public void onZoomChanged(float level) {
        if (cameraListener != null) {
            cameraListener.onZoomChanged(level);
        }
    }

    @Override
    public void onSettingsChanged(TripodConfig settings) {
        if (cameraListener != null) {
            cameraListener.onSettingsChanged(settings);
        }
        deviceSettings = settings;
    }

    @Override
    public void onModeChanged(int mode) {
        if (cameraListener != null) {
            cameraListener.onModeChanged(mode);
        }
    }

    @Override
    public void onRecordStatus(int status) {
        Logcat.d(TAG, "onRecordStatus, record status: " + recordStatus + ", status: " + status + ", mRecordListener: " + cameraListener);
        // The reported status replaces the local one unconditionally, including values other than
        // 0 and 1.
        recordStatus = status;
        if (cameraListener != null) {
            cameraListener.onRecordStatus(status);
        }
    }

    @Override
    public void onRecordResult(int status, boolean success) {
        Logcat.d(TAG, "onRecordResult, type: " + status + ", succeed: " + success);
        // Only successful results with status 1 or 0 change recordStatus. The listener still
        // receives every result, including failures.
        if (status == 1 && success) {
            recordStatus = 1;
        } else if (status == 0 && success) {
            recordStatus = 0;
        }
        if (cameraListener != null) {
            cameraListener.onRecordResult(status, success);
        } else {
            Logcat.d(TAG, "mRecordListener is null");
        }
    }

    @Override
    public void onAutoRecordChanged(boolean status) {
        Logcat.d(TAG, "onBootRecordStatus, autoRecord: " + status);
        autoRecord = status;
        if (cameraListener != null) {
            cameraListener.onAutoRecordChanged(status);
        }
    }

    @Override
    public void onCameraInfoChanged(CameraInfo info) {
        Logcat.d(TAG, "onCameraInfoChanged, info: " + info + ", camera listener: " + cameraListener);
        if (cameraListener != null) {
            cameraListener.onCameraInfoChanged(info);
        }
    }

    @Override
    public void onStatusText(String info) {
        if (cameraListener != null) {
            cameraListener.onStatusText(info);
        }
    }

    @Override
    public void onProgress(int progress) {
        if (cameraListener != null) {
            cameraListener.onProgress(progress);
        }
    }

    @Override
    public void onInfoType(int type) {
        if (cameraListener != null) {
            cameraListener.onInfoType(type);
        }
    }
}
