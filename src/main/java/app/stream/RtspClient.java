/*
 * Plays an RTSP stream over a socket set up by WirelessClient. On connect it creates an
 * RtspStreamParser, a StreamChannel and an RtspWrapper. It replays the cached surface and
 * listeners onto the new parser, then starts the handshake. OPTIONS only go out once authenticated
 * is true. The wrapper reports each reply back through the RCEventCallback methods, and the next
 * request in the handshake is sent from there. The authorization, transport and sessionId fields
 * carry state between these steps, and release clears the authentication state.
 */
package app.stream;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.selrevio.imagetransmission.connection.ConnectionListener;
import com.selrevio.imagetransmission.contract.parser.RtspStreamParser;
import com.selrevio.imagetransmission.log.Logcat;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import rtsp.RtspAuth;
import rtsp.RtspHeaders;
import rtsp.RtspRequest;
import rtsp.RtspResponse;
import rtsp.SdpInfo;
import transport.StreamChannel;
import wrapper.RtspWrapper;

/**
 * Drives the RTSP handshake through callbacks: an OPTIONS reply calls onOptions (DESCRIBE), the
 * SDP calls onDescribe (SETUP), the session id calls onSetup (PLAY), and failed replies arrive in
 * onFailed.
 */
public class RtspClient extends WirelessClient implements RCEventCallback {
    private static final String TAG = "RtspClient";
    /**
     * Scheduled by sendOptions and onAuthenticated, cancelled by onOptions, and turned into
     * another sendOptions by onMessage.
     */
    private static final int MSG_HEARTBEAT = 200;
    /**
     * TCP interleaved transport is the default; a 461 reply to DESCRIBE flips between this and the
     * UDP value.
     */
    private static final String TRANSPORT_VALUE = "RTP/AVP/TCP;unicast;interleaved=0-1";
    private static final String TRANSPORT_VALUE_UDP = "RTP/AVP/UDP;unicast;interleaved=0-1";

    /**
     * Path segment appended to the base URL in SETUP.
     */
    private String trackName;
    private String sessionId;
    private String transport = TRANSPORT_VALUE;
    /**
     * Built by retryWithAuth after a 401 reply and attached to later requests; release resets it
     * to null.
     */
    private String authorization;
    /**
     * Gates sendOptions. It is set only by onAuthenticated and reset by release.
     */
    private boolean authenticated = false;

    public RtspClient(Context context, String url, ConnectionListener listener) {
        super(context, url, listener);
    }

    private String getRtspVersion() {
        return "RTSP/1.0";
    }

    private void sendOptions() {
        Logcat.d(TAG, "sendOperation, mAuthenticated: " +authenticated);
        // The OPTIONS sent from onServerConnected is therefore skipped until onAuthenticated has
        // run.
        if (!authenticated) return;

        RtspRequest request = new RtspRequest("OPTIONS", getUrl());
        request.setVersion(getRtspVersion());
        Logcat.d(TAG, "sendOperation, mAuthorization: " + authorization);
        if (!TextUtils.isEmpty(authorization)) {
            request.addHeader("Authorization", authorization);
        }
        // If no OPTIONS reply arrives, the heartbeat below sends another one every second.
        // onOptions cancels the heartbeat and moves on to DESCRIBE, so the repeat stops at the
        // first successful reply.
        sendRequest(request);

        // re-send OPTIONS periodically as keep-alive
        scheduleMessage(MSG_HEARTBEAT, 1000L);
    }

    private void sendDescribe() {
        RtspRequest request = new RtspRequest("DESCRIBE", getUrl());
        request.setVersion(getRtspVersion());
        Logcat.d(TAG, "sendDescribe, mAuthorization: " + authorization);
        if (!TextUtils.isEmpty(authorization)) {
            request.addHeader("Authorization", authorization);
        }
        request.addHeader("User-Agent", "JLight rtsp player 1.0");
        request.addHeader("Accept", "application/sdp");
        sendRequest(request);
    }

    private void sendSetup(String trackInfo) {
        Logcat.d(TAG, "trackInfo:" + trackInfo);
        if (trackInfo.contains(getUrl())) {
            trackName = trackInfo.substring(getUrl().length() + 1);
        } else {
            trackName = trackInfo;
        }
        // On Android File.separator is "/". With an empty trackName the SETUP target is the base
        // URL plus a trailing slash.
        RtspRequest request = new RtspRequest("SETUP", (getUrl() + File.separator + trackName).trim());
        request.setVersion(getRtspVersion());
        request.addHeader("User-Agent", "JLight rtsp player 1.0");
        // The transport chosen by the 461 handling in onFailed applies here.
        request.addHeader("Transport", transport);
        if (!TextUtils.isEmpty(authorization)) {
            request.addHeader("Authorization", authorization);
        }
        sendRequest(request);
    }

    private void sendPlay(String sessionId) {
        RtspRequest request = new RtspRequest("PLAY", getUrl());
        request.setVersion(getRtspVersion());
        request.addHeader("Session", sessionId);
        // "npt=0-" asks for playback from the start with no end.
        request.addHeader("Range", "npt=0-");
        request.addHeader("User-Agent", "JLight rtsp player 1.0");
        if (!TextUtils.isEmpty(authorization)) {
            request.addHeader("Authorization", authorization);
        }
        sendRequest(request);
    }

    private void sendPause(String sessionId) {
        RtspRequest request = new RtspRequest("PAUSE", getUrl());
        request.setVersion(getRtspVersion());
        request.addHeader("Session", sessionId);
        sendRequest(request);
    }

    private void sendTeardown() {
        RtspRequest request = new RtspRequest("TEARDOWN", getUrl());
        request.setVersion(getRtspVersion());
        sendRequest(request);
    }

    /**
     * Requests are dropped when baseWrapper is not an RtspWrapper, for example before
     * onServerConnected.
     */
    private void sendRequest(RtspRequest request) {
        Logcat.d(TAG, "sendRequest sendRequest: " + request);
        if (baseWrapper instanceof RtspWrapper) {
            ((RtspWrapper)baseWrapper).send(request);
        }
    }

    /**
     * Builds Authorization from the first WWW-Authenticate header, using the URL's user and
     * password. With a null response or no such header, the previous value is left, and the
     * caller's retry resends it. The stored value is then added to every later request that sets
     * Authorization.
     */
    private void retryWithAuth(RtspResponse response, String method) {
        if(response != null) {
            List<RtspHeaders.Header> list = response.getHeaders().getHeaderList();
            Logcat.d(TAG, "list: " + list);
            for(RtspHeaders.Header item : list) {
                if ("WWW-Authenticate".equals(item.getName())) {
                    authorization = RtspAuth.createAuthorization(getUser(), getPassword(),
                            item.getValue(), method, getUrl());
                    Logcat.d(TAG, "createAuthorization, mAuthorization: " + authorization);
                    return;
                }
            }
        }

    }

    @Override
    protected void onServerConnected(InputStream inputStream, OutputStream outputStream) {
        super.onServerConnected(inputStream, outputStream);

        // A new parser is created on every connection, so the surface and listeners that were
        // cached earlier are applied to it again below.
        RtspStreamParser rtspParser = new RtspStreamParser(contextRef.get());
        parser = rtspParser;
        parser.setStateListener(this);
        Logcat.d(TAG, "onServerConnected, mRtspParser initialized: " + parser + ", mCachedSurface: " + cachedSurface);
        if (cachedSurface != null) {
            parser.onSurfaceCreate(cachedSurface);
        }
        if (decodeConfigListener != null) {
            parser.setDecodeConfigListener(decodeConfigListener);
        }
        if (frameListener != null) {
            parser.setFrameListener(frameListener);
        }

        channel = new StreamChannel(inputStream, outputStream);
        //控制连接的状态
        channel.setConnectionBrokenListener(this);
        // Registering this as the wrapper listener routes the parsed replies into onOptions,
        // onDescribe, onSetup and onFailed.
        baseWrapper = new RtspWrapper(parser, channel);
        ((RtspWrapper)baseWrapper).setListener(this);
        sendOptions();
    }

    @Override
    public void onAuthenticated() {
        super.onAuthenticated();
        // If already connected, the heartbeat fires after 2 s and sends OPTIONS through onMessage.
        // If not, the delayed task sets the flag and tries OPTIONS itself. When that request is
        // dropped because no wrapper exists yet, the heartbeat it schedules keeps retrying every
        // second.
        if(baseWrapper != null) {
            authenticated = true;
            scheduleMessage(MSG_HEARTBEAT, 2000);
        } else {
            postDelayed(() -> {
                authenticated = true;
                sendOptions();
            }, 2000);
        }
    }

    @Override
    public void release() {
        // Clearing authenticated and authorization means a new connection sends no OPTIONS until
        // onAuthenticated runs again.
        super.release();
        trackName = null;
        authenticated = false;
        authorization = null;
    }

    /**
     * These parser state events need no RTSP action.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onOptions() {
        Logcat.d(TAG, "onOptions..");
        cancelMessage(MSG_HEARTBEAT);
        sendDescribe();
    }

    @Override
    public void onDescribe(SdpInfo sdpInfo) {
        Logcat.d(TAG, "onDescribe, sdpInfo: " + sdpInfo);
        if (sdpInfo != null) {
            SdpInfo.Media media = sdpInfo.getMedia();
            if (media != null) {
                // Stream type 2 is chosen for H265 and type 1 for any other MIME type.
                if ("H265".equals(media.getMimeType())) {
                    parser.configureStream(2, media.getPayload());
                } else {
                    parser.configureStream(1, media.getPayload());
                }
            } else {
                Logcat.w(TAG, "not found decode mime, use default");
                // Without media info the parser falls back to type 1 with the default payload.
                parser.configureStream(1, SdpInfo.Media.DEFAULT_PAYLOAD);
            }

            if (TextUtils.isEmpty(sdpInfo.getControlUrl())) {
                sendSetup("");
            } else {
                sendSetup(sdpInfo.getControlUrl());
            }
        } else {
            // A null SDP restarts the session: TEARDOWN, then OPTIONS, which leads to a new
            // DESCRIBE.
            sendTeardown();
            sendOptions();
        }
    }

    @Override
    public void onSetup(String sessionId) {
        Logcat.d(TAG, "sessionId: " + sessionId);
        // Kept for the PAUSE and PLAY retries in onFailed and for releaseParser.
        this.sessionId = sessionId;
        sendPlay(sessionId);
    }

    @Override
    public void onFailed(int status, String method, RtspResponse response) {
        Logcat.d(TAG, "onFailed, code: " + status +  ", method: " + method + ", response: " + response);
        // Each failed method is retried or restarted; methods not listed here are ignored.
        switch (method) {
            case "TEARDOWN":
                sendTeardown();
                break;
            case "OPTIONS":
                if (status == 401) {
                    retryWithAuth(response, method);
                }
                // OPTIONS is resent after any failure. After a 401 it carries the authorization
                // that retryWithAuth has just built.
                sendOptions();
                break;
            case "DESCRIBE":
                if (status == 401) {
                    retryWithAuth(response, method);
                } else if (status == 461) {
                    //Unsupported transport
                    if (TRANSPORT_VALUE.equals(transport)) {
                        transport = TRANSPORT_VALUE_UDP;
                    } else {
                        transport = TRANSPORT_VALUE;
                    }
                }
                sendDescribe();
                break;
            case "SETUP":
                // A failed SETUP restarts the handshake from OPTIONS.
                sendOptions();
                break;
            case "PAUSE":
                // PAUSE and PLAY can only be retried once onSetup has stored a session id.
                if(sessionId != null) {
                    sendPause(sessionId);
                }
                break;
            case "PLAY":
                if(sessionId != null) {
                    sendPlay(sessionId);
                }
                break;
        }
    }

    @Override
    protected void releaseParser() {
        // PAUSE and TEARDOWN are sent before the base class releases the parser, with a 50 ms gap
        // between them. If the sleep is interrupted, the trace is printed and TEARDOWN is still
        // sent.
        sendPause(sessionId);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendTeardown();
        super.releaseParser();
    }

    @Override
    protected void onMessage(Message msg) {
        super.onMessage(msg);
        switch (msg.what) {
            // Each heartbeat sends OPTIONS, which schedules the next heartbeat.
            case MSG_HEARTBEAT:
                sendOptions();
                break;
        }
    }
}
