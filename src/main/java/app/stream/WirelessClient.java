/*
 * Connects on the shared executor to the host and port parsed from a URL, or opens a local debug
 * file in file mode, and passes the streams to onServerConnected, which subclasses override. A
 * failed connect or a broken connection posts message 101 after 1000 ms, and the handler then
 * calls reconnect, which tears down the parser objects and streams and runs one ReconnectTask that
 * retries every second until connected or stopped. Surface and listeners are stored while no
 * parser exists, so a later parser can take them. release stops the retries and nulls the handler,
 * which a connect still under way checks.
 */
package app.stream;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;

import core.ExecutorProvider;

import com.selrevio.imagetransmission.connection.ConnectionListener;
import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.contract.parser.WirelessParser;
import com.selrevio.imagetransmission.decoder.IDecodeConfigListener;
import com.selrevio.imagetransmission.log.Logcat;

import protocol.StreamController;
import month.CameraListener;
import stats.ConnectionStats;
import transport.StreamChannel;
import transport.wrapper.BaseWrapper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executor;

/**
 * A common Wireless Client class, used to connect server. It holds resources like parsing data,
 * player, client info, etc.
 */
public abstract class WirelessClient implements Player, ConnectionBrokenListener {

    private final String TAG = "WirelessClient";

    /**
     * Told onConnected or onDisconnected on each connect attempt and on each break; it may be
     * null, and every call site checks for that.
     */
    private final ConnectionListener listener;
    /**
     * Parsed once from the constructor's URL string, and never reassigned; the host, port,
     * credentials and display name are all read from it.
     */
    private final Address address;

    /**
     * A weak reference, so the client does not keep the Context alive.
     */
    protected WeakReference<Context> contextRef;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Socket socket;
    protected StreamChannel channel;
    protected WirelessParser parser;
    protected IDecodeConfigListener decodeConfigListener;
    private ConnectionStats statusInfo;
    /**
     * Volatile because connectServer and onConnectionBroken write it on other threads, while the
     * ReconnectTask loop reads it on an executor thread to decide when to stop retrying.
     */
    private volatile boolean connected = false;
    private final Executor executor;
    /**
     * Created on the first reconnect and then reused; release stops it and clears it.
     */
    private ReconnectTask reconnectTask;
    /**
     * Becomes null on release; connectServer and the failure paths check for null so that nothing
     * is scheduled after release.
     */
    private ReconnectHandler handler;
    protected BaseWrapper baseWrapper;
    protected StreamController statusListener;
    /**
     * Holds the surface while no parser exists, and it also keeps the parser's surface across a
     * broken connection so it outlives releaseParser.
     */
    protected Surface cachedSurface;
    protected FrameListener frameListener;


    // When set, the stream is read from a local file instead of the socket.
    private boolean useFileMode = false;

    /**
     * The handler is built before the connect is queued, so connectServer sees a non-null handler
     * unless release has run. An empty URL or an empty host starts no connection at all.
     */
    public WirelessClient(Context context, String ipAddress, ConnectionListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.address = new Address(ipAddress);
        this.executor = ExecutorProvider.getInstance().getExecutor();
        this.listener = listener;
        // The no-argument Handler constructor binds to the Looper of the constructing thread, so
        // message 101 and onMessage run on that thread.
        this.handler = new ReconnectHandler(new WeakReference<>(this));
        Logcat.d(TAG, "mAddress: " + address);
        if (TextUtils.isEmpty(address.getUrl())) {
            return;
        }
        if (!TextUtils.isEmpty(address.getHost())) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    connectServer(address.getHost(), address.getPort());
                }
            });
        }
    }

    /**
     * Runs on an executor thread, either from the constructor or from the ReconnectTask loop.
     */
    private void connectServer(String host, int port) {
        Logcat.d(TAG, "connectServer, host: " + host + ", port: " + port);
        // In file mode no socket is used, connected stays false, and the listener is not notified.
        if (useFileMode) {
            try {
                inputStream = new FileInputStream(StreamChannel.DEBUG_STREAM_FILE);
                outputStream = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsoluteFile()
                        + "/socket_temp");
                onServerConnected(inputStream, outputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            try {
                socket = new Socket();
                // Blocks for up to 5000 ms and throws an IOException on timeout or refusal, which
                // goes to the retry path below.
                socket.connect(new InetSocketAddress(host, port), 5000);
                // release may have run during the blocking connect; the new socket is then closed,
                // not published.
                if (handler == null) {
                    // released while connecting
                    closeStreams();
                    return;
                }
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                // Set before the listener and subclass are told, so a ReconnectTask that checks
                // the flag after this attempt leaves its loop.
                connected = true;
                Logcat.d(TAG, "mConnectionListener: " + listener +
                        "\uff0c socket receiver buffer size: " + socket.getReceiveBufferSize());
                if (listener != null) {
                    listener.onConnected(2);
                }
                // Subclass setup therefore runs on the executor thread, not the handler thread.
                onServerConnected(inputStream, outputStream);
            } catch (IOException e) {
                Logcat.d(TAG, address + " connectServer failed!", e);
                connected = false;
                // Asks for a reconnect in 1000 ms, and removing any pending 101 first keeps at
                // most one queued. If the failure came from a retry loop that is still running,
                // reconnect() finds the task running and only logs it.
                if (handler != null) {
                    handler.removeMessages(101);
                    handler.sendEmptyMessageDelayed(101, 1000L);
                }
                if (listener != null) {
                    listener.onDisconnected(2);
                }
            }
        }

    }

    /**
     * The four stat getters return zero when no parser or wrapper exists, for example between a
     * reconnect teardown and the next successful connect.
     */
    private long getLossCount() {
        return parser != null ? parser.getLossCount() : 0L;
    }

    private int getSeq() {
        return parser != null ? parser.getSeq() : 0;
    }

    private long getStreamBitrate() {
        return baseWrapper != null ? baseWrapper.takeReceivedBytes() : 0L;
    }

    private int getFrameSize() {
        return parser != null ? parser.getFrameSize() : 0;
    }

    /**
     * Closes the input stream, then flushes and closes the output stream, then closes the socket,
     * nulling each one. The first IOException is printed and ends the method.
     */
    private void closeStreams() {
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }
            if (socket != null) {
                socket.close();

                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The three branches are: no task yet, so one is created; the task is idle, so it is requeued;
     * or it is running, so nothing happens. The first two branches release the parser objects and
     * streams first, so that each retry starts from a clean state.
     */
    private void reconnect() {
        if (reconnectTask == null) {
            releaseParser();
            closeStreams();
            reconnectTask = new ReconnectTask();
            // running is set before the task is queued, so a second reconnect that arrives before
            // the task's thread starts sees it as running and does not queue a second loop.
            reconnectTask.running = true;
            executor.execute(reconnectTask);
        } else if (!reconnectTask.isRunning()) {
            releaseParser();
            closeStreams();
            reconnectTask.running = true;
            executor.execute(reconnectTask);
        } else {
            Logcat.d(TAG, "reconnect mechanism is running, ignore!");
        }
    }

    /**
     * Hook that subclasses override to wrap the streams; the base version only logs.
     */
    protected void onServerConnected(InputStream inputStream, OutputStream outputStream) {
        Logcat.d(TAG, "onServerConnected, address: " + address);
    }

    @Override
    public void onSurfaceCreate(Surface surface) {
        Logcat.d(TAG, "onSurfaceCreate,surface: " + surface +
                ", mWirelessRCParser: " + parser + ", this: " + this);
        // With no parser yet, the surface is kept in cachedSurface, which is protected so a
        // subclass can hand it to the parser it builds.
        if (parser != null) {
            parser.onSurfaceCreate(surface);
        } else {
            cachedSurface = surface;
        }
    }

    @Override
    public void onSurfaceDestroy(Surface surface) {
        Logcat.d(TAG, "onSurfaceDestroy, surface: " + surface);
        if (parser != null) {
            parser.onSurfaceDestroy(surface);
        }
        cachedSurface = null;
    }

    @Override
    public boolean isSurfaceAvailable() {
        // With no parser this returns true.
        if (parser != null) {
            return parser.isSurfaceAvailable();
        }
        return true;
    }

    @Override
    public Surface getSurface() {
        Logcat.d(TAG, "getSurface: parse: " + " " + parser);
        // With no parser, this falls back to the cached surface, which may be null.
        return parser != null ? parser.getSurface() : cachedSurface;
    }

    public String getUrl() {
        return address != null ? address.getUrl() : null;
    }

    public String getUser() {
        return address != null ? address.getUser() : null;
    }

    public String getPassword() {
        return address != null ? address.getPassword() : null;
    }

    @Override
    public ConnectionStats getConnectionStats() {
        // The stats object is created lazily once and then refreshed on every call. Its name comes
        // from the address's file name.
        if (statusInfo == null) {
            statusInfo = new ConnectionStats(2);
            statusInfo.setName(address.getFileName());
        }
        statusInfo.setStreamBitrate(getStreamBitrate());
        statusInfo.setLossCount(getLossCount());
        statusInfo.setSeq(getSeq());
        statusInfo.setFrameSize(getFrameSize());

        return statusInfo;
    }

    @Override
    public String getName() {
        // Returns an empty string, not null, when no address exists.
        return address != null ? address.getFileName() : "";
    }

    @Override
    public void onAuthenticated() {
        Logcat.d(TAG, "onAuthenticated, mBaseWrapper: " + baseWrapper);
    }

    @Override
    public void setDecodeConfigListener(IDecodeConfigListener listener) {
        // The listener is always stored so that a parser created later can get it. An existing
        // parser receives it at once.
        if (parser != null) {
            parser.setDecodeConfigListener(listener);
        }
        this.decodeConfigListener = listener;
    }

    @Override
    public void registerListener(CameraListener listener) {

    }

    @Override
    public void registerFrameListener(FrameListener listener) {
        // This follows the same pattern as the decode-config listener: it is applied now if a
        // parser exists, and stored for a later one.
        if (parser != null) {
            parser.setFrameListener(listener);
        }
        this.frameListener = listener;
    }

    @Override
    public void release() {
        // The teardown order is: parser objects, then streams, then the retry task. Nulling the
        // handler afterwards means that a break or a failed connect from here on schedules
        // nothing.
        releaseParser();
        closeStreams();
        if (reconnectTask != null) {
            // A loop in progress exits at its next check of running, after its current connect
            // attempt and its one-second sleep.
            reconnectTask.stop();
            reconnectTask = null;
        }
        if (handler != null) {
            Logcat.d(TAG,
                    "has do reconnection message ? " + handler.hasMessages(101));
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        connected = false;
        statusInfo = null;
        decodeConfigListener = null;
        statusListener = null;
    }

    protected void releaseParser() {
        // The channel and the wrapper are released and nulled.
        if (channel != null) {
            channel.release();
            channel = null;
        }
        if (parser != null) {
            parser.release();
        }
        if (baseWrapper != null) {
            baseWrapper.release();
            baseWrapper = null;
        }
    }

    /**
     * Receives every handler message other than 101; the base version ignores them.
     */
    protected void onMessage(Message message) {}

    /**
     * Does nothing after release, because the handler is then null.
     */
    protected void postDelayed(Runnable runnable, long delayMs) {
        if (handler != null) {
            handler.postDelayed(runnable, delayMs);
        }
    }

    protected void cancelMessage(int message) {
        if (handler != null) {
            handler.removeMessages(message);
        }
    }

    /**
     * Unlike the other helpers, this one builds a new handler if release has cleared it. Removing
     * the pending message first keeps a single scheduled instance for each message code.
     */
    protected void scheduleMessage(int message, long delayMs) {
        if (handler == null) {
            handler = new ReconnectHandler(new WeakReference<>(this));
            Logcat.w(TAG, "handler is null");
        }
        handler.removeMessages(message);
        handler.sendEmptyMessageDelayed(message, delayMs);
    }

    @Override
    public void setStatusListener(StreamController l) {
        statusListener = l;
    }

    @Override
    public void onConnectionBroken() {
        Logcat.d(TAG, "onConnectionBroken, mCachedSurface: " + cachedSurface);
        // The parser's surface is saved before reconnect releases the parser, so a new parser can
        // reuse it.
        if (cachedSurface == null) {
            cachedSurface = parser.getSurface();
            Logcat.d(TAG, "onConnectionBroken, get surface from Rtsp parser: " + cachedSurface);
        }
        // Clearing connected lets a fresh ReconnectTask loop run. The reconnect itself starts 1000
        // ms later, through message 101 on the handler thread.
        connected = false;
        if (listener != null) {
            listener.onDisconnected(2);
        }
        if (handler != null) {
            handler.removeMessages(101);
            handler.sendEmptyMessageDelayed(101, 1000L);
        }
    }

    /**
     * Message 101 triggers a reconnect; every other message goes to {@link #onMessage(Message)}.
     */
    private static class ReconnectHandler extends Handler {

        /**
         * Holds the client weakly, so a pending message does not keep it alive.
         */
        private final WeakReference<WirelessClient> clientWeak;

        ReconnectHandler(WeakReference<WirelessClient> clientRef) {
            this.clientWeak = clientRef;
        }

        @Override
        public void handleMessage(Message msg) {
            // The client may already have been collected; in that case both branches drop the
            // message.
            super.handleMessage(msg);
            WirelessClient client = clientWeak.get();
            if (msg.what == 101) {
                if (client != null) {
                    client.reconnect();
                }
            } else {
                if (client != null) {
                    client.onMessage(msg);
                }
            }
        }
    }

    /**
     * Retries every 1000 ms until connected or stopped. One instance is reused across reconnects;
     * reconnect() sets running before it queues the task and checks it to avoid a second loop.
     */
    private class ReconnectTask implements Runnable {

        private volatile boolean running;

        void stop() {
            running = false;
        }

        boolean isRunning() {
            return running;
        }

        @Override
        public void run() {
            // A retry continues while the thread is not interrupted, no connect has succeeded and
            // stop has not been called. After a success the loop still sleeps once before it
            // exits.
            while (!Thread.currentThread().isInterrupted() && !connected && running) {
                connectServer(address.getHost(), address.getPort());
                try {
                    // InterruptedException clears the thread's interrupt flag, so the loop keeps
                    // going until connected or stopped.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Clearing running lets the next reconnect requeue this same instance.
            running = false;
        }
    }
}
