package app.stream;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.selrevio.imagetransmission.contract.parser.RCParser;
import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.osd.IOSDInfoListener;
import com.selrevio.imagetransmission.contract.wrapper.BaseRCWrapper;
import com.selrevio.imagetransmission.log.Logcat;

import core.FeatureSwitch;
import fantastic.RcV2Packet;
import protocol.RcCommandBuilder;
import protocol.StreamController;
import transport.StreamChannel;
import transport.wrapper.RCWrapperV2;

import java.io.InputStream;
import java.io.OutputStream;

public class WirelessRCConnection extends WirelessConnection {

    private IRCProtocolListener rcProtocolListener;
    private StreamController statusListener;
    private IOSDInfoListener osdListener;

    protected RCParser rcParser;
    protected BaseRCWrapper rcWrapper;

    public WirelessRCConnection(Context context, String host, int port) {
        super(context, host, port);
    }

    /**
     * Runs on the executor thread after every successful connect, so the parser and wrapper are
     * rebuilt each time. The stored listeners are applied below.
     */
    @Override
    protected void onConnected(InputStream is, OutputStream os) {
        StreamChannel channel = new StreamChannel(is, os);
        channel.setConnectionBrokenListener(this);
        rcParser = new RCParser(context);
        rcWrapper = new RCWrapperV2(rcParser, channel);
        Log.d("WirelessRCConnection",
                "init: " + rcWrapper + ", mRcParser: " + rcParser);
        if (rcProtocolListener != null) {
            rcParser.setRCProtocolListener(rcProtocolListener);
        }
        if (statusListener != null) {
            rcParser.setStatusListener(statusListener);
        }
        if (osdListener != null) {
            rcParser.setOSDInfoListener(osdListener);
        }
        // The legacy request goes out immediately; the newer request follows through message 101.
        requestLegacyDecodeConfig();
        // Message 101 requests the decode config once more after a second.
        handler.removeMessages(101);
        handler.sendEmptyMessageDelayed(101, 1000L);
    }

    protected void requestLegacyDecodeConfig() {
        if (rcWrapper != null) {
            RcV2Packet message = (RcV2Packet) rcWrapper.nextPacket();
            rcWrapper.sendPacket(RcCommandBuilder.buildLegacyDecodeConfigRequest(message));
        } else {
            Logcat.e("WirelessRCConnection",
                    "requestDecodeConfig, mRCWrapper is null, device not connected!!!");
        }
    }

    private void requestDecodeConfig() {
        if (rcWrapper != null) {
            RcV2Packet message = (RcV2Packet) rcWrapper.nextPacket();
            rcWrapper.sendPacket(RcCommandBuilder.buildDecodeConfigRequest(message));
        } else {
            Logcat.e("WirelessRCConnection",
                    "requestDecodeConfig, mRCWrapper is null, device not connected!!!");
        }
    }

    /**
     * The listener is stored and applied in onConnected to each new parser. A parser that exists
     * gets it at once.
     */
    public void setRCProtocolListener(IRCProtocolListener listener) {
        if (rcParser != null) {
            rcParser.setRCProtocolListener(listener);
        }
        this.rcProtocolListener = listener;
    }

    public void setStatusListener(StreamController l) {
        // With the feature switch off, a non-null listener is told startStreaming at once and is
        // never registered. A null listener still passes through.
        if (!FeatureSwitch.isEnabled() && l != null) {
            l.startStreaming();
            return;
        }
        if (rcParser != null) {
            rcParser.setStatusListener(l);
        }
        this.statusListener = l;
    }

    public void setOSDInfoListener(IOSDInfoListener l) {
        if (rcParser != null) {
            rcParser.setOSDInfoListener(l);
        }
        this.osdListener = l;
    }

    @Override
    protected void onMessage(Message msg) {
        super.onMessage(msg);
        if (msg.what == 101) {
            requestDecodeConfig();
        }
    }

    @Override
    public void release() {
        // The protocol listener is cleared before teardown so the parser stops reporting to it.
        setRCProtocolListener(null);
        super.release();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // The wrapper is released before the parser it feeds. Until the next connect, listeners
        // are only stored and requests are not sent.
        if (rcWrapper != null) {
            rcWrapper.release();
            rcWrapper = null;
        }
        if (rcParser != null) {
            rcParser.release();
            rcParser = null;
        }
    }
}
