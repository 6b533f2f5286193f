/*
 * Declares the calls the app drives a client through. They cover a surface for each of two
 * streams, each given and later released, and listeners for RC messages, decoder changes, OSD info
 * and encoded frames. They also cover stats per connection and the release of the whole client.
 */
package client;

import android.view.Surface;

import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.osd.IOSDInfoListener;
import com.selrevio.imagetransmission.decoder.IDecodeConfigListener;

import java.util.List;

import stats.ConnectionStats;

/**
 * The app's client for a main stream, a second stream and the RC link.
 */
public interface StreamClient {

    void setSurface(Surface surface);

    Surface getSurface();

    void releaseSurface(Surface surface);

    void setSecondSurface(Surface surface);

    void releaseSecondSurface(Surface surface);

    void setProtocolListener(IRCProtocolListener listener);

    void setDecodeConfigListener(IDecodeConfigListener listener);

    void setOsdInfoListener(IOSDInfoListener listener);

    boolean isIdle();

    List<ConnectionStats> getStreamInfos();

    void addFrameListener(FrameListener listener);

    void onOtherIgnored(Object controller);

    void onObjectIgnored(Object controller);

    Object getPlaceholder();

    void release();
}
