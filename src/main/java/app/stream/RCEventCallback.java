package app.stream;

import rtsp.RtspResponse;
import rtsp.SdpInfo;

/**
 * Each method is one event. onCommand carries a command code with its url and route.
 */
public interface RCEventCallback {

    void onStart();

    void onStop();

    void onReset();

    void onConfigRequested();

    void onDataReceived(SdpInfo data);

    void onNameReceived(String name);

    void onCommand(int cmd, String url, RtspResponse route);

}
