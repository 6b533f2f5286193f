package app.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.selrevio.imagetransmission.connection.ConnectionListener;
import com.selrevio.imagetransmission.decoder.VideoDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DoubleConnectionClientTest {

    private static ConnectionConfig config(String main, String second) {
        ConnectionConfig config = new ConnectionConfig();
        config.setSsid(main);
        config.setPassword(second);
        return config;
    }

    @Test
    public void playsTwoTcpStreamsAsOneClient() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        List<byte[]> mainFrames = new CopyOnWriteArrayList<>();
        List<byte[]> secondFrames = new CopyOnWriteArrayList<>();
        VideoDecoder[][] reported = new VideoDecoder[1][];
        try (FakeCamera camera = new FakeCamera()) {
            DoubleConnectionClient client = new DoubleConnectionClient(RuntimeEnvironment.getApplication(),
                    config(camera.url(), camera.url()), TcpClientTest.recorder(ConnectionListener.class, events));
            client.setDecodeConfigListener(decoders -> reported[0] = decoders);
            client.setSurface(new Surface(new SurfaceTexture(0)));
            client.setSecondSurface(new Surface(new SurfaceTexture(1)));
            client.setFrameListener(1, mainFrames::add);
            // given before the secondary client is made, 100 ms after construction
            client.setFrameListener(2, secondFrames::add);

            assertTrue(FakeCamera.idleUntil(() -> mainFrames.size() >= 5 && secondFrames.size() >= 5
                    && reported[0] != null && reported[0][0] != null && reported[0][1] != null, 10000));
            assertEquals(List.of("onConnected[2]"), events);
            assertEquals("0.1", reported[0][0].getName());
            assertEquals("0.1", reported[0][1].getName());
            assertEquals(2, client.getStreamInfos().size());
            assertEquals(5, client.getStreamInfos().get(1).getSeq());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertNull(ShadowToast.getTextOfLatestToast());
            client.release();
        }
    }

    @Test
    public void showsTheToastOnlyWithoutStartStreaming() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            String url = "rtsp://127.0.0.1:" + server.getLocalPort() + "/test";
            DoubleConnectionClient started = new DoubleConnectionClient(RuntimeEnvironment.getApplication(),
                    config(url, null), null);
            started.startStreaming();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
            assertNull(ShadowToast.getTextOfLatestToast());
            started.release();

            DoubleConnectionClient waiting = new DoubleConnectionClient(RuntimeEnvironment.getApplication(),
                    config(url, null), null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
            assertNull(ShadowToast.getTextOfLatestToast());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals("Authentication failed", ShadowToast.getTextOfLatestToast());
            waiting.release();
        }
    }
}
