/*
 * Base for wireless parsers that also watch the link. The constructor starts a WatchdogThread, and
 * every parse call counts a packet on it. When a 3-second check finds no packets, the
 * ConnectionBrokenListener is told. configureStream and initStream start the decoder with the
 * decode type read from settings. Subclasses override parse but call it first so the watchdog
 * keeps seeing traffic, and release stops the watchdog and drops the listener.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.stream.ConnectionBrokenListener;

import com.selrevio.imagetransmission.config.SettingsConfig;
import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.log.Logcat;

import fantastic.Packet;
import month.CameraListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class WirelessParser extends DecodingParser {
    protected CameraListener cameraListener;
    private WatchdogThread watchdog;
    private ConnectionBrokenListener stateListener;

    public WirelessParser(Context context, boolean isVideoParser) {
        super(context, isVideoParser);
        watchdog = new WatchdogThread("WirelessRCParser", new WeakReference<>(this));
        watchdog.start();
    }

    private void notifyStateListener() {
        if (stateListener != null) {
            stateListener.onConnectionBroken();
        }
    }

    public void configureStream(int mime, int payload) {
        // Uses a decode flag of 0; subclasses with a camera-specific flag call initStream
        // directly.
        initStream(mime, payload, 0);
    }

    protected void initStream(int mime, int payload, int decodeFlag) {
        initDecoder(SettingsConfig.getDecodeType(mContext), mime, decodeFlag);
    }

    public abstract void setFrameListener(FrameListener listener);

    @Override
    public void release() {
        super.release();
        if (watchdog != null) {
            watchdog.stopWatchdog();
            watchdog = null;
        }
        stateListener = null;
    }

    @Override
    public Packet parse(byte[] data) {
        if (watchdog != null) {
            watchdog.onDataReceived();
        }
        return null;
    }

    public void setStateListener(ConnectionBrokenListener listener) {
        this.stateListener = listener;
    }

    public void setCameraListener(CameraListener listener) {
        this.cameraListener = listener;
    }

    /**
     * Counts received packets and checks every 3 seconds whether any arrived, the first time 3
     * seconds after start; when none did, the state listener is notified.
     */
    private static class WatchdogThread extends HandlerThread {
        private final WirelessParser parser;
        /**
         * Packets counted since the last check. It is written by the parsing thread and read and
         * cleared on the watchdog's looper, hence atomic.
         */
        private AtomicInteger activityCounter;
        /**
         * Created only once the looper is prepared, so it is null for a short time after start.
         */
        private Handler handler;
        private boolean timeoutFired;
        private int lastIndex = -1;

        public WatchdogThread(String name, WeakReference<WirelessParser> parserRef) {
            super(name);
            this.parser = parserRef.get();
            activityCounter = new AtomicInteger();
            timeoutFired = false;
        }

        /**
         * Before the handler exists the packet is only counted, and the first check scheduled in
         * onLooperPrepared still sees it. Scheduling only when no check is pending keeps a single
         * periodic check alive instead of one per packet.
         */
        void onDataReceived() {
            activityCounter.incrementAndGet();
            if (handler != null && !handler.hasMessages(100)) {
                handler.sendEmptyMessageDelayed(100, 3000L);
            }
        }

        void resetActivityCounter() {
            activityCounter.set(0);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            handler = new WatchdogHandler(new WeakReference<>(this), getLooper());
            handler.removeMessages(101);
            // The first check runs 3 seconds after the looper starts, so a link that never
            // delivers a packet is still reported.
            handler.sendEmptyMessageDelayed(101, 3000L);
        }

        void onTimeout() {
            timeoutFired = true;
            if (parser != null) {
                parser.notifyStateListener();
            }
        }

        /**
         * Both messages are removed before quit so that no pending check fires for a released
         * parser.
         */
        void stopWatchdog() {
            if (handler != null) {
                handler.removeMessages(100);
                handler.removeMessages(101);
            }
            quit();
            activityCounter.set(0);
            lastIndex = -1;
            timeoutFired = false;
        }

        static class WatchdogHandler extends Handler {
            WatchdogThread owner;

            WatchdogHandler(WeakReference<WatchdogThread> refWatchdog, Looper looper) {
                super(looper);
                owner = refWatchdog.get();
            }

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                WatchdogThread watchdog = owner;
                // Both messages run the same check. When packets arrived, the count is cleared and
                // the next check is due in 3 seconds. When none did, the timeout fires and no
                // further check is scheduled until the next packet arrives, so the listener is
                // told once per silent period.
                if ((msg.what == 100 || msg.what == 101) && watchdog != null) {
                    int counter = watchdog.activityCounter.get();
                    Logcat.d("WirelessRCParser", "package count: " + counter);
                    if (counter != 0) {
                        watchdog.resetActivityCounter();
                        removeMessages(100);
                        sendEmptyMessageDelayed(100, 3000L);
                        return;
                    }
                    watchdog.onTimeout();
                }
            }
        }
    }
}
