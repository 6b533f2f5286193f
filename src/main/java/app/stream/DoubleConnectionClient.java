/*
 * Combines a main and a secondary video stream client, plus an optional remote-control connection,
 * into one StreamClient and StreamController. The constructor reads three connection strings from
 * ConnectionConfig and builds a TcpClient or RtspClient for each non-empty stream URL. Each client
 * reports through its own connection and decode listeners, which merge the two streams into single
 * callbacks to the outer listeners. A handler on the constructing thread delays creation of the
 * secondary client and runs a 5 second authentication timeout that only startStreaming or release
 * cancels. Surfaces, frame listeners and the started flag are kept in fields so that clients
 * created later are given the same state.
 */
package app.stream;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.selrevio.imagetransmission.connection.ConnectionListener;
import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.osd.IOSDInfoListener;
import com.selrevio.imagetransmission.decoder.IDecodeConfigListener;
import com.selrevio.imagetransmission.decoder.VideoDecoder;
import com.selrevio.imagetransmission.lib.R;
import com.selrevio.imagetransmission.log.Logcat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import client.StreamClient;
import protocol.StreamController;
import stats.ConnectionStats;
import month.CameraListener;

public class DoubleConnectionClient implements StreamClient, StreamController {
    private static final String TAG = "DoubleConnectionClient";

    /**
     * Message code for the authentication timeout. It is posted 5000 ms after a stream client is
     * set up, and it shows a failure toast if startStreaming has not been called by then.
     */
    private static final int MSG_AUTHENTIC_TIMEOUT = 100;
    /**
     * The flags on this line and the next are each written by one stream's listener and read by
     * the other's, so the outer listener gets one connect and one disconnect for the pair.
     */
    private boolean mClientConnected = false;//主码流是否已经连接上
    private boolean mSecondClientConnected = false;//子码流是否已经连接上
    private final ConnectionListener mOutConnectionListener;
    /**
     * Held weakly so this client does not keep the context alive, which means each
     * contextRef.get() call may return null once the context is gone.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Built with Handler's no-argument constructor, which uses the calling thread's Looper, so the
     * constructor must run on a thread that has one, such as the main thread.
     */
    private final Handler handler;
    /**
     * Set by startStreaming and cleared by release. Clients created while it is true are
     * authenticated at once, and the timeout handler skips the toast when it is true.
     */
    private boolean started = false;
    /**
     * Slot 0 holds the main stream's decoder and slot 1 the secondary's. The whole array is
     * forwarded on every decode event, so either slot may still be null.
     */
    private final VideoDecoder[] decoders = new VideoDecoder[2];


    private WirelessRCConnection rcClient;
    /**
     * The surfaces on this line and the next are held only while the matching client is null, so
     * that a client created later can be given them.
     */
    private Surface secondSurface;
    private Surface surface;
    private Player secondRtspClient;
    private Player rtspClient;

    /**
     * Registered on a newly built client only when it is non-null at creation time.
     */
    private CameraListener videoStatusListener;
    private FrameListener frameListener, secondFrameListener;
    private IDecodeConfigListener decodeConfigListener;
    private IOSDInfoListener osdInfoListener;

    //下面是主码流的连接监听器。
    private ConnectionListener connectionListener = new ConnectionListener() {

        @Override
        public void onConnected(int type) {
            Logcat.d(TAG, "onConnected, type: " + type + ", mOutConnectionListener: " + mOutConnectionListener + ", mSecondClientConnected: " + mSecondClientConnected);
            // Example: main connects first while the secondary is down, so it is reported. When
            // the secondary then connects, it sees mClientConnected true and stays silent.
            mClientConnected = true;
            if (mOutConnectionListener != null && !mSecondClientConnected) { //同时被连接上时，也只上报其中一个。避免重复上报一个事件
                mOutConnectionListener.onConnected(type);
            }
        }

        @Override
        public void onDisconnected(int type) {
            Logcat.d(TAG, "onDisconnected, type: " + type + ", mOutConnectionListener: " + mOutConnectionListener + ", mSecondClientConnected: " + mSecondClientConnected);
            mClientConnected = false;
            // A main disconnect is suppressed while the secondary is still up. The secondary's
            // later disconnect sees mClientConnected false and is reported.
            if (mOutConnectionListener != null && !mSecondClientConnected) {
                mOutConnectionListener.onDisconnected(type);
            }
        }
    };


    /**
     * 下面是子码流的连接监听器
     */
    private ConnectionListener secondConnectionListener = new ConnectionListener() {

        @Override
        public void onConnected(int type) {
            Logcat.d(TAG, "onConnected, type: " + type + ", mOutConnectionListener: " + mOutConnectionListener + ", mClientConnected: " + mClientConnected);
            if (mOutConnectionListener != null && !mClientConnected) {
                mOutConnectionListener.onConnected(type);
            }
            // The flag is set after the report here, whereas the main listener sets its flag
            // first. Suppression depends only on the other stream's flag, so the outcome is the
            // same.
            mSecondClientConnected = true;
        }

        @Override
        public void onDisconnected(int type) {
            Logcat.d(TAG, "onDisconnected, type: " + type + ", mOutConnectionListener: " + mOutConnectionListener + ", mClientConnected: " + mClientConnected);
            mSecondClientConnected = false;
            if (mOutConnectionListener != null && !mClientConnected) {
                mOutConnectionListener.onDisconnected(type);
            }
        }
    };

    //主码流视频解码参数监听
    private IDecodeConfigListener decodeListener = new IDecodeConfigListener() {

        @Override
        public void onDecodeFormat(VideoDecoder... videoDecoder) {
            // Only the first decoder passed in is used. It is renamed after rtspClient, so that
            // field must be non-null when the callback arrives.
            if (videoDecoder == null || videoDecoder.length == 0) {
                return;
            }
            VideoDecoder decoder = videoDecoder[0];
            decoder.setName(rtspClient.getName());
            // The decoder goes into its fixed slot and the whole two-slot array is forwarded, so
            // the listener sees both streams' decoders together.
            decoders[0] = decoder;
            if (decodeConfigListener != null) {
                decodeConfigListener.onDecodeFormat(decoders);
            }
        }
    };

    //子码流视频解码参数监听
    private IDecodeConfigListener secondDecodeListener = new IDecodeConfigListener() {

        @Override
        public void onDecodeFormat(VideoDecoder... videoDecoder) {
            if (videoDecoder == null || videoDecoder.length == 0) {
                return;
            }
            VideoDecoder decoder = videoDecoder[0];
            decoder.setName(secondRtspClient.getName());
            decoders[1] = decoder;
            if (decodeConfigListener != null) {
                decodeConfigListener.onDecodeFormat(decoders);
            }
        }

    };

    /**
     * @param context         上下文
     * @param connectionConfig 连接参数，Ssid表示主码流连接地址，Password表示子码流连接地址，Token表示遥控连接地址
     * @param listener        连接监听器
     */
    public DoubleConnectionClient(Context context, ConnectionConfig connectionConfig, ConnectionListener listener) {
        String url = connectionConfig.getSsid();
        String secondUrl = connectionConfig.getPassword();
        String rcurl = connectionConfig.getToken();
        contextRef = new WeakReference<>(context);
        mOutConnectionListener = listener;
        // Created before any client because both the timeout message and the delayed secondary
        // creation are queued on it.
        handler = new ConnectionHandler(new WeakReference<>(this));
        if (!TextUtils.isEmpty(url)) {
            // A TCP-style URL selects TcpClient, with this object as its status listener. Any
            // other URL selects RtspClient.
            if (UrlUtils.isTcpUrl(url)) {
                //使用命令连接模式
                rtspClient = new TcpClient(contextRef.get(), url, connectionListener);
                ((TcpClient) rtspClient).setStatusListener(this);
            } else {
                //使用rtsp 连接模式
                rtspClient = new RtspClient(contextRef.get(), url, connectionListener);
            }
            rtspClient.setDecodeConfigListener(decodeListener);
            if (videoStatusListener != null) {
                rtspClient.registerListener(videoStatusListener);
            }
            if (frameListener != null) {
                rtspClient.registerFrameListener(frameListener);
            }
            // Removing any pending timeout first keeps exactly one timeout pending, restarting the
            // 5 s wait.
            handler.removeMessages(MSG_AUTHENTIC_TIMEOUT);
            handler.sendEmptyMessageDelayed(MSG_AUTHENTIC_TIMEOUT, 5000);
        }
        if (!TextUtils.isEmpty(secondUrl)) {
            // When a main URL exists, the secondary client is built 100 ms later on the handler.
            // The lambda reads secondSurface, started and secondFrameListener when it runs, so a
            // setter or startStreaming call made during those 100 ms still reaches the new client.
            if (!TextUtils.isEmpty(url)) {
                //先连接主码流，间隔100ms后再连接副码流。
                handler.postDelayed(() -> {
                    if (UrlUtils.isTcpUrl(secondUrl)) {
                        secondRtspClient = new TcpClient(contextRef.get(), secondUrl, secondConnectionListener);
                        ((TcpClient) secondRtspClient).setStatusListener(this);
                    } else {
                        secondRtspClient = new RtspClient(contextRef.get(), secondUrl, secondConnectionListener);
                    }
                    secondRtspClient.setDecodeConfigListener(secondDecodeListener);
                    if (secondSurface != null) {
                        secondRtspClient.onSurfaceCreate(secondSurface);
                    }
                    if (started) {
                        secondRtspClient.onAuthenticated();
                    }
                    if (secondFrameListener != null) {
                        secondRtspClient.registerFrameListener(secondFrameListener);
                    }

                }, 100);
            } else {
                if (UrlUtils.isTcpUrl(secondUrl)) {
                    secondRtspClient = new TcpClient(contextRef.get(), secondUrl, secondConnectionListener);
                    ((TcpClient) secondRtspClient).setStatusListener(this);
                } else {
                    secondRtspClient = new RtspClient(contextRef.get(), secondUrl, secondConnectionListener);
                }
                secondRtspClient.setDecodeConfigListener(secondDecodeListener);
                if (secondSurface != null) {
                    secondRtspClient.onSurfaceCreate(secondSurface);
                }
                if (started) {
                    secondRtspClient.onAuthenticated();
                }
                if (secondFrameListener != null) {
                    secondRtspClient.registerFrameListener(secondFrameListener);
                }
                if (videoStatusListener != null) {
                    secondRtspClient.registerListener(videoStatusListener);
                }
            }
            // The timeout restarts here even when the secondary client is deferred. With both URLs
            // set, a single 5 s wait counts from this point.
            handler.removeMessages(MSG_AUTHENTIC_TIMEOUT);
            handler.sendEmptyMessageDelayed(MSG_AUTHENTIC_TIMEOUT, 5000);
        }
        if (!TextUtils.isEmpty(rcurl)) {
            openRcClient(contextRef.get(), rcurl);
        }
        Logcat.d(TAG, "rtspUrl: " + url + ", secondRtspUrl: " + secondUrl + ", mRtspClient: " + rtspClient + ", mSecondRtspClient: " + secondRtspClient + ", rcurl: " + rcurl);
    }

    private void openRcClient(Context context, String rcurl) {
        if (TextUtils.isEmpty(rcurl)) {
            return;
        }
        // Example: "host:9000" splits into host "host" and port 9000, and any parts after the
        // second are ignored. A non-numeric port makes Integer.parseInt throw a
        // NumberFormatException.
        String[] address = rcurl.split(":");
        if (address.length >= 2) {
            // The status listener is this object.
            rcClient = new WirelessRCConnection(context, address[0], Integer.parseInt(address[1]));
            rcClient.setStatusListener(this);
            if (this.osdInfoListener != null) {
                rcClient.setOSDInfoListener(this.osdInfoListener);
            }
        } else {
            Logcat.e(TAG, "invalid rc url: " + rcurl);
        }
    }



    /**
     * Type 1 updates the main stream and type 2 the secondary, while any other value only
     * re-attaches decode listeners. The per-stream methods do not set decode listeners on the
     * clients they build, so the two calls below give them one.
     */
    public void updateVideoUrls(int type, String url, boolean hasSurface) {
        switch (type) {
            case 1://first
                updateVideoUrlOne(url, hasSurface);
                break;
            case 2://second
                updateVideoUrlTwo(url, hasSurface);
                break;
        }
        if (rtspClient != null) {
            rtspClient.setDecodeConfigListener(decodeListener);
        }
        if (secondRtspClient != null) {
            secondRtspClient.setDecodeConfigListener(secondDecodeListener);
        }
    }

    private void updateVideoUrlOne(String url, boolean hasSurface) {
        Logcat.d(TAG, "url: " + url + ", mRtspClient: " + rtspClient);
        // There are four cases. An empty URL with a client releases it. A URL with a client
        // replaces it. A URL with no client creates one. An empty URL with no client does nothing.
        if (TextUtils.isEmpty(url) && rtspClient != null) {
            rtspClient.release();
            rtspClient = null;
            // The slot is cleared so the next forwarded decoder array does not carry the released
            // stream's decoder.
            decoders[0] = null;
        } else if (!TextUtils.isEmpty(url) && rtspClient != null) {
            // The old client's surface is read before release so the replacement can draw to the
            // same surface. With hasSurface false, the new client starts without one.
            Surface surface = null;
            if (hasSurface) {
                surface = rtspClient.getSurface();
            }
            Logcat.d(TAG, "updateVideoUrlOne, surface: " + surface);
            rtspClient.release();
            rtspClient = null;

            if (UrlUtils.isTcpUrl(url)) {
                rtspClient = new TcpClient(contextRef.get(), url, connectionListener);
                ((TcpClient) rtspClient).setStatusListener(this);
            } else {
                rtspClient = new RtspClient(contextRef.get(), url, connectionListener);
            }
            Logcat.d(TAG, "updateVideoUrlOne, surface: " + surface);
            if (surface != null) {
                rtspClient.onSurfaceCreate(surface);
            }
            // A replacement built after startStreaming is authenticated at once; otherwise it
            // waits for startStreaming.
            if (started) {
                rtspClient.onAuthenticated();
            }
            if (frameListener != null) {
                rtspClient.registerFrameListener(frameListener);
            }
        } else if (!TextUtils.isEmpty(url) && rtspClient == null) {
            if (UrlUtils.isTcpUrl(url)) {
                rtspClient = new TcpClient(contextRef.get(), url, connectionListener);
                ((TcpClient) rtspClient).setStatusListener(this);
            } else {
                rtspClient = new RtspClient(contextRef.get(), url, connectionListener);
            }
            // This reads the surface field, which setSurface fills only while no main client
            // exists.
            if (surface != null) {
                rtspClient.onSurfaceCreate(surface);
            }
            if (started) {
                rtspClient.onAuthenticated();
            }
            if (frameListener != null) {
                rtspClient.registerFrameListener(frameListener);
            }
        }
    }


    /**
     * Mirrors updateVideoUrlOne for the secondary stream, using slot 1, secondConnectionListener
     * and secondFrameListener.
     */
    private void updateVideoUrlTwo(String url, boolean hasSurface) {
        Logcat.d(TAG, "url: " + url + ", secondClient: " + secondRtspClient);
        if (TextUtils.isEmpty(url) && secondRtspClient != null) {
            secondRtspClient.release();
            secondRtspClient = null;
            decoders[1] = null;
        } else if (!TextUtils.isEmpty(url) && secondRtspClient != null) {
            Surface surface = null;
            if (hasSurface) {
                surface = secondRtspClient.getSurface();
            }
            Logcat.d(TAG, "updateVideoUrlTwo, surface: " + surface);
            secondRtspClient.release();
            secondRtspClient = null;

            if (UrlUtils.isTcpUrl(url)) {
                secondRtspClient = new TcpClient(contextRef.get(), url, secondConnectionListener);
                ((TcpClient) secondRtspClient).setStatusListener(this);
            } else {
                secondRtspClient = new RtspClient(contextRef.get(), url, secondConnectionListener);
            }
            Logcat.d(TAG, "updateVideoUrlTwo, surface: " + surface);
            if (surface != null) {
                secondRtspClient.onSurfaceCreate(surface);
            }
            if (started) {
                secondRtspClient.onAuthenticated();
            }
            if (secondFrameListener != null) {
                secondRtspClient.registerFrameListener(secondFrameListener);
            }
        } else if (!TextUtils.isEmpty(url) && secondRtspClient == null) {
            if (UrlUtils.isTcpUrl(url)) {
                secondRtspClient = new TcpClient(contextRef.get(), url, secondConnectionListener);
                ((TcpClient) secondRtspClient).setStatusListener(this);
            } else {
                secondRtspClient = new RtspClient(contextRef.get(), url, secondConnectionListener);
            }
            // Unlike the main-stream path, this branch uses the dedicated secondSurface field,
            // which setSecondSurface fills while no secondary client exists.
            if (secondSurface != null) {
                secondRtspClient.onSurfaceCreate(secondSurface);
            }
            if (started) {
                secondRtspClient.onAuthenticated();
            }
            if (secondFrameListener != null) {
                secondRtspClient.registerFrameListener(secondFrameListener);
            }
        }
    }

    @Override
    public void setSurface(Surface surface) {
        // The surface goes straight to the client when there is one, and is stored otherwise.
        Logcat.d(TAG, "onSurfaceCreate, mRtspClient: " + rtspClient);
        if (rtspClient != null) {
            rtspClient.onSurfaceCreate(surface);
        } else {
            this.surface = surface;
        }
    }

    /**
     * Only the main stream's surface is reported. The result is null when no main client exists.
     */
    @Override
    public Surface getSurface() {
        if (rtspClient != null) {
            return rtspClient.getSurface();
        }
        return null;
    }

    @Override
    public void releaseSurface(Surface surfaceTexture) {
        if (rtspClient != null) {
            rtspClient.onSurfaceDestroy(surfaceTexture);
        }
        // The stored surface is cleared whether or not a client existed.
        surface = null;
    }

    @Override
    public void setProtocolListener(IRCProtocolListener listener) {
        // The listener is not stored, so it reaches the RC connection only if that connection
        // already exists.
        if (rcClient != null) {
            rcClient.setRCProtocolListener(listener);
        }
    }

    @Override
    public void setDecodeConfigListener(IDecodeConfigListener listener) {
        decodeConfigListener = listener;
    }

    @Override
    public void setOsdInfoListener(IOSDInfoListener listener) {
        // Stored when there is no RC connection yet, because openRcClient passes a stored OSD
        // listener on to the connection it creates.
        if (rcClient != null) {
            rcClient.setOSDInfoListener(listener);
        } else {
            osdInfoListener = listener;
        }
    }

    @Override
    public void setSecondSurface(Surface secondSurface) {
        // Same forward-or-store rule as setSurface, applied to the secondary client.
        if (secondRtspClient != null) {
            secondRtspClient.onSurfaceCreate(secondSurface);
        } else {
            this.secondSurface = secondSurface;
        }
    }

    @Override
    public void releaseSecondSurface(Surface surface) {
        if (secondRtspClient != null) {
            secondRtspClient.onSurfaceDestroy(surface);
        }
        secondSurface = null;
    }


    /**
     * Static, with a weak reference to the client, so queued messages do not keep the client alive
     * after it is dropped.
     */
    private static class ConnectionHandler extends Handler {
        private final WeakReference<DoubleConnectionClient> clientWeak;

        ConnectionHandler(WeakReference<DoubleConnectionClient> clientWeak) {
            this.clientWeak = clientWeak;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DoubleConnectionClient client = clientWeak.get();
            if (msg.what == MSG_AUTHENTIC_TIMEOUT) {
                // No toast once streaming has started or the client has been collected.
                if (client == null || client.started) {
                    return;
                }
                client.showAuthenticFailed();
            }
        }
    }




    /**
     * Shows a short toast with the authentication-failed string and logs an error.
     */
    private void showAuthenticFailed() {
        Toast.makeText(contextRef.get(), R.string.authentic_failed, Toast.LENGTH_SHORT).show();
        Log.e(TAG, "Authentic failed, please send email to this address:support@mail.example");
    }

    @Override
    public boolean isIdle() {
        // A missing client counts as idle, so with no clients the result is true. With both
        // present, one available surface is enough to return true.
        boolean idle1 = true;
        boolean idle2 = true;
        if (rtspClient != null) {
            idle1 = rtspClient.isSurfaceAvailable();
        }
        if (secondRtspClient != null) {
            idle2 = secondRtspClient.isSurfaceAvailable();
        }
        // Non-short-circuit OR on booleans, which gives the same result as || here.
        return idle1 | idle2;
    }

    @Override
    public List<ConnectionStats> getStreamInfos() {
        // The list holds zero, one or two entries, with the main stream's stats first when both
        // exist.
        List<ConnectionStats> infos = new ArrayList<>();
        if (rtspClient != null) {
            infos.add(rtspClient.getConnectionStats());
        }
        if (secondRtspClient != null) {
            infos.add(secondRtspClient.getConnectionStats());
        }
        return infos;
    }


    /**
     * @param type           2: second stream, otherwise master stream
     */
    public void setFrameListener(int type, FrameListener frameListener) {
        // The listener is stored as well, so a client made later, such as the secondary 100 ms
        // after construction, is given it.
        if (type == 2) {
            if (secondRtspClient != null) {
                secondRtspClient.registerFrameListener(frameListener);
            }
            secondFrameListener = frameListener;
        } else {
            if (rtspClient != null) {
                rtspClient.registerFrameListener(frameListener);
            }
            this.frameListener = frameListener;
        }
    }

    /**
     * Releases both stream clients and the RC connection.
     */
    @Override
    public void release() {
        // Each connection is released and nulled, so later setter calls store their values rather
        // than forwarding them.
        if (rtspClient != null) {
            rtspClient.release();
            rtspClient = null;
        }
        if (secondRtspClient != null) {
            secondRtspClient.release();
            secondRtspClient = null;
        }
        if (rcClient != null) {
            rcClient.release();
            rcClient = null;
        }
        // Neither the delayed secondary client nor the authentication timeout comes after this.
        handler.removeCallbacksAndMessages(null);
        // Clearing started makes any client built afterwards wait for another startStreaming call.
        started = false;
        // After this, the decode callbacks and updateVideoUrls have no decode listener to attach
        // or forward to.
        decodeListener = null;
        secondDecodeListener = null;
        decodeConfigListener = null;
    }

    /**
     * Intentionally empty.
     */
    @Override
    public void onOtherIgnored(Object controller) {
    }

    @Override
    public void startStreaming() {
        // The flag is set before the clients are notified so that a secondary client still waiting
        // on its 100 ms delay is also authenticated when it is built.
        started = true;
        if (rtspClient != null) {
            rtspClient.onAuthenticated();
        }
        if (secondRtspClient != null) {
            secondRtspClient.onAuthenticated();
        }
        // Streaming has started, so the pending failure toast is cancelled.
        handler.removeMessages(MSG_AUTHENTIC_TIMEOUT);
    }

    @Override
    public void addFrameListener(@NonNull FrameListener listener) {
        // ignored in this implementation
    }

    /**
     * Intentionally empty.
     */
    @Override
    public void onObjectIgnored(Object controller) {
    }

    /**
     * This implementation has no placeholder and always returns null.
     */
    @Override
    public Object getPlaceholder() {
        return null;
    }


}
