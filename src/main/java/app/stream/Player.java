/*
 * Defines what a stream client offers to its caller: a surface lifecycle, connection statistics,
 * status and decode-config listeners, an authentication signal, release and a name.
 */
package app.stream;

import android.view.Surface;

import com.selrevio.imagetransmission.decoder.IDecodeConfigListener;
import protocol.StreamController;
import stats.ConnectionStats;
import month.ListenerRegistry;

public interface Player extends ListenerRegistry {
    void onSurfaceCreate(Surface surface);
    void onSurfaceDestroy(Surface surface);
    boolean isSurfaceAvailable();
    Surface getSurface();
    ConnectionStats getConnectionStats();
    void setStatusListener(StreamController listener);
    void setDecodeConfigListener(IDecodeConfigListener configListener);
    void onAuthenticated();
    void release();
    String getName();
}
