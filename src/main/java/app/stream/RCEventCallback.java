package app.stream;

import rtsp.RtspResponse;
import rtsp.SdpInfo;

/**
 * Each method is one RTSP reply. onFailed carries the status and method of any other reply.
 */
public interface RCEventCallback {

    void onStart();

    void onStop();

    void onReset();

    void onOptions();

    void onDescribe(SdpInfo sdpInfo);

    void onSetup(String sessionId);

    void onFailed(int status, String method, RtspResponse response);

}
