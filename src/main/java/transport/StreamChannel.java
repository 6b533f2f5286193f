/*
 * Adapts a socket's input and output streams to Connection and reports the first failure. read and
 * write pass straight through to the streams. End of stream, or an IOException on either side,
 * calls onBroken, which marks the channel broken and tells the listener once. After a break or a
 * release, read no longer touches the stream.
 */
package transport;

import app.stream.ConnectionBrokenListener;

import com.selrevio.imagetransmission.log.Logcat;

import girl.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Connection over a socket's streams. The end of the stream or a read or write error tells the
 * ConnectionBrokenListener, once; after release nothing is read or told, while what the wrapper
 * still writes goes out until the socket closes.
 */
public class StreamChannel implements Connection {
    private static final String TAG = "StreamChannel";

    /**
     * The recorded stream that file mode reads instead of the socket.
     */
    public static final String DEBUG_STREAM_FILE = "/sdcard/stream_debug.bin";

    private final InputStream inputStream;
    private final OutputStream outputStream;
    private volatile ConnectionBrokenListener listener;
    private volatile boolean released = false;
    private volatile boolean broken = false;

    public StreamChannel(InputStream inputStream, OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    public void setConnectionBrokenListener(ConnectionBrokenListener listener) {
        this.listener = listener;
    }

    /**
     * Blocks until data comes; the socket's close ends the wait.
     */
    @Override
    public int read(byte[] buffer, int timeoutMs) throws IOException {
        // Sleeping for timeoutMs before returning -1 keeps a read loop that keeps calling from
        // spinning once the link is gone.
        if (released || broken) {
            try {
                Thread.sleep(timeoutMs);
            } catch (InterruptedException ignored) {
            }
            return -1;
        }
        try {
            // timeoutMs plays no part in a live read, which returns as soon as any bytes arrive,
            // up to buffer.length.
            int read = inputStream.read(buffer);
            if (read < 0) {
                onBroken("end of stream");
            }
            return read;
        } catch (IOException e) {
            onBroken(e.toString());
            throw e;
        }
    }

    @Override
    public void write(byte[] data, int timeoutMs) throws IOException {
        try {
            outputStream.write(data);
            // Flushing on each call sends a whole frame out rather than leaving part of it
            // buffered.
            outputStream.flush();
        } catch (IOException e) {
            onBroken(e.toString());
            throw e;
        }
    }

    /**
     * The lock together with the flag check means that a read failure and a write failure on two
     * threads tell the listener only once.
     */
    private synchronized void onBroken(String reason) {
        if (broken || released) {
            return;
        }
        broken = true;
        Logcat.w(TAG, "connection broken: " + reason);
        if (listener != null) {
            listener.onConnectionBroken();
        }
    }

    public void release() {
        // Release leaves the streams open, so a read already blocked stays blocked until the
        // socket closes.
        released = true;
        listener = null;
    }
}
