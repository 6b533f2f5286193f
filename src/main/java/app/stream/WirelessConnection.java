/*
 * Keeps one TCP connection to a fixed host and port, making the first connect on the shared
 * executor from the constructor and passing the socket streams to the abstract onConnected. A
 * failed connect or onConnectionBroken posts message 100 after 1000 ms, and the handler then calls
 * reconnect, which runs onReset, closes the streams and starts a single reused ReconnectTask that
 * retries every second until connected or stopped. release runs onReset, closes the streams,
 * clears the handler and stops the task. Handler messages other than 100 go to onMessage for
 * subclasses.
 */
package app.stream;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import core.ExecutorProvider;

import com.selrevio.imagetransmission.log.Logcat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executor;

/**
 * A common Wireless Connection class, used to connect server. It only holds transport resources
 * like inputStream and outputStream from socket connection.
 */
public abstract class WirelessConnection implements ConnectionBrokenListener {

    private final String TAG = "WirelessConnection";

    private final Executor executor;
    private final int port;
    private final String host;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Socket socket;
    /**
     * Volatile because connectServer and onConnectionBroken write it while the ReconnectTask loop
     * reads it on an executor thread.
     */
    private volatile boolean connected;

    private ReconnectTask reconnectTask;

    protected Context context;
    /**
     * Protected so subclasses can post their own message codes. It becomes null once release has
     * run.
     */
    protected ConnectionHandler handler;

    public WirelessConnection(Context context, String host, int port) {
        this.context = context;
        this.host = host;
        this.port = port;
        Logcat.d(TAG, "host: " + host + ", port: " + port);
        // Built before the connect is queued, so connectServer finds a live handler. It binds to
        // the Looper of the constructing thread.
        handler = new ConnectionHandler(new WeakReference<>(this));
        executor = ExecutorProvider.getInstance().getExecutor();
        executor.execute(new Runnable() {

            @Override
            public void run() {
                connectServer(host, port);
            }

        });
    }

    private void connectServer(String host, int port) {
        try {
            socket = new Socket();
            // Blocks for up to 5000 ms. Any IOException, timeout included, goes to the retry
            // branch.
            socket.connect(new InetSocketAddress(host, port), 5000);
            // If release ran during the connect, the new socket is closed and onConnected is
            // skipped.
            if (handler == null) {
                // released while connecting
                closeStreams();
                return;
            }
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            // Set before onConnected so that the retry loop stops after this attempt.
            connected = true;
            // Runs on the executor thread, once for each successful connect, including every
            // reconnect.
            onConnected(inputStream, outputStream);
        } catch (IOException e) {
            Logcat.d(TAG, "fail to connect " + host + ":" + port, e);
            e.printStackTrace();
            connected = false;
            // Replaces any pending 100 with a single one in 1000 ms; if the retry loop is still
            // running, the reconnect it triggers only logs.
            if (handler != null) {
                handler.removeMessages(100);
                handler.sendEmptyMessageDelayed(100, 1000L);
            }
        }
    }

    /**
     * Flushes the output stream before closing it, and closes the socket last; the first
     * IOException is printed and ends the method.
     */
    private void closeStreams() {
        try {
            if (inputStream != null) {
                inputStream.close();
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
     * Creates the task on first use, requeues it when it is idle, or ignores the call while a loop
     * is running.
     */
    private void reconnect() {
        Logcat.d(TAG, "doReConnect...");
        if (reconnectTask == null) {
            // onReset runs before the streams close, so that subclasses can release objects that
            // read from them.
            onReset();
            closeStreams();
            reconnectTask = new ReconnectTask();
            // Set before execute, so a second reconnect arriving before the thread starts does not
            // queue another loop.
            reconnectTask.running = true;
            executor.execute(reconnectTask);
        } else if (!reconnectTask.isRunning()) {
            onReset();
            closeStreams();
            reconnectTask.running = true;
            executor.execute(reconnectTask);
        } else {
            Logcat.d(TAG, "reconnect mechanism is running, ignore!");
        }
    }

    /**
     * Implement to deal with connection is established
     *
     * @param is socket InputStream
     * @param os socket OutputStream
     */
    protected abstract void onConnected(InputStream is, OutputStream os);

    /**
     * Called before the streams are closed on reconnect or release.
     */
    protected void onReset() {}

    /**
     * Once the handler is null, onConnectionBroken and failed connects schedule nothing, and a
     * connect that was under way closes its socket.
     */
    public void release() {
        onReset();
        closeStreams();
        if (handler != null) {
            Logcat.d(TAG,
                    "has do reconnection message ? " + handler.hasMessages(100));
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        if (reconnectTask != null) {
            reconnectTask.stop();
            reconnectTask = null;
        }
    }

    @Override
    public void onConnectionBroken() {
        Logcat.d(TAG, "onConnectionBroken...");
        // The reconnect is deferred by 1000 ms through the handler. After release this only clears
        // the flag.
        connected = false;
        if (handler != null) {
            handler.removeMessages(100);
            handler.sendEmptyMessageDelayed(100, 1000L);
        }
    }

    /**
     * Receives handler messages other than 100; the base version ignores them.
     */
    protected void onMessage(Message message) {}

    /**
     * Message 100 triggers a reconnect; every other message goes to {@link #onMessage(Message)}.
     */
    protected static class ConnectionHandler extends Handler {

        /**
         * A weak reference, so a queued message does not keep the connection alive.
         */
        private final WeakReference<WirelessConnection> connectionWeak;

        ConnectionHandler(WeakReference<WirelessConnection> client) {
            this.connectionWeak = client;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WirelessConnection connection = connectionWeak.get();
            // Both branches drop the message if the connection has already been collected.
            if (msg.what == 100) {
                if (connection != null) {
                    connection.reconnect();
                }
            } else {
                if (connection != null) {
                    connection.onMessage(msg);
                }
            }
        }
    }

    /**
     * Retry loop that runs every 1000 ms. It is reused across reconnects, and running, set before
     * the task is queued, blocks duplicate loops.
     */
    private class ReconnectTask implements Runnable {

        volatile boolean running;

        private ReconnectTask() {
            running = false;
        }

        void stop() {
            running = false;
        }

        boolean isRunning() {
            return running;
        }

        @Override
        public void run() {
            // A successful connect sets connected, and the loop then exits after one more
            // one-second sleep.
            while (!Thread.currentThread().isInterrupted() && !connected && running) {
                connectServer(host, port);
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Cleared on exit, so the next reconnect can requeue this same instance.
            running = false;
        }
    }
}
