package app.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.selrevio.imagetransmission.connection.ConnectionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import month.CameraListener;
import stats.ConnectionStats;

@RunWith(RobolectricTestRunner.class)
public class TcpClientTest {

    /**
     * Records each call as "name[arguments]".
     */
    static <T> T recorder(Class<T> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "recorder";
                    }
                    calls.add(method.getName() + Arrays.toString(args));
                    return null;
                }));
    }

    @Test
    public void streamsTheCameraAndReportsItsState() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        try (FakeCamera camera = new FakeCamera()) {
            TcpClient client = new TcpClient(RuntimeEnvironment.getApplication(), camera.url(),
                    recorder(ConnectionListener.class, events));
            client.setStatusListener(() -> events.add("startStreaming"));
            client.registerListener(recorder(CameraListener.class, events));
            client.registerFrameListener(frames::add);
            client.onSurfaceCreate(new Surface(new SurfaceTexture(0)));

            assertTrue(FakeCamera.idleUntil(() -> frames.size() >= 5 && camera.requests.contains(130)
                    && camera.requests.contains(132) && events.stream().anyMatch(e -> e.startsWith("onInfoType")), 10000));
            // the record status request goes out first; the wrapper's heartbeat may come before it
            assertEquals(Integer.valueOf(128), camera.requests.stream().filter(r -> r != 130).findFirst().get());
            assertTrue(camera.requests.containsAll(Arrays.asList(129, 131, 133, 148)));
            assertTrue(events.containsAll(Arrays.asList("onConnected[2]", "startStreaming", "onRecordStatus[1]",
                    "onRecordResult[1, true]", "onAutoRecordChanged[true]", "onModeChanged[2]", "onZoomChanged[2.5]",
                    "onProgress[50]", "onStatusText[ok]", "onInfoType[3]")));
            assertTrue(events.stream().anyMatch(e -> e.startsWith("onSettingsChanged[TripodConfig{mode='1")));
            assertTrue(events.stream().anyMatch(e -> e.startsWith("onCameraInfoChanged[CameraInfo{version='v1.2.3', cameraType=7")));
            assertTrue(events.stream().noneMatch(e -> e.startsWith("onDisconnected")));
            // the first frame came in two packages and was joined
            assertArrayEquals(camera.sentFrames.get(0), frames.get(0));
            assertTrue(camera.sentFrames.get(0).length > 8192);
            ConnectionStats stats = client.getConnectionStats();
            assertEquals(frames.get(4).length, stats.getFrameSize());
            assertEquals(5, stats.getSeq());
            assertEquals(0, stats.getLossCount());
            assertTrue(stats.getStreamBitrate() > frames.get(0).length);

            // the camera goes away: the client reports it and connects again
            camera.recording = -1;
            camera.dropConnections();
            assertTrue(FakeCamera.idleUntil(() -> events.contains("onDisconnected[2]")
                    && events.lastIndexOf("onConnected[2]") > events.indexOf("onDisconnected[2]"), 10000));
            // the new link starts recording again and streams; release sends stop record
            assertTrue(FakeCamera.idleUntil(() -> frames.size() >= 10 && camera.recording == 1, 5000));
            client.release();
            // release stops the reconnect task without interrupting the caller
            assertFalse(Thread.interrupted());
            assertTrue(FakeCamera.idleUntil(() -> camera.recording == 0, 5000));
        }
    }

    @Test
    public void reportsALinkThatNeverSends() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            TcpClient client = new TcpClient(RuntimeEnvironment.getApplication(),
                    "tcp://127.0.0.1:" + server.getLocalPort(), recorder(ConnectionListener.class, events));
            assertTrue(FakeCamera.idleUntil(() -> events.contains("onDisconnected[2]"), 6000));
            assertEquals("onConnected[2]", events.get(0));
            client.release();
            // a second release does nothing
            client.release();
        }
    }
}
