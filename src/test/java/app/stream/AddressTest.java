package app.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    @Test
    public void takesCredentialsAndPortFromTheUrl() {
        Address address = new Address("rtsp://admin:secret@192.168.1.120:8554/live");
        assertEquals("admin", address.getUser());
        assertEquals("secret", address.getPassword());
        assertEquals("192.168.1.120", address.getHost());
        assertEquals(8554, address.getPort());
        assertEquals("rtsp://192.168.1.120:8554/live", address.getUrl());
        assertEquals("1.120", address.getFileName());
    }

    @Test
    public void defaultsTo554WithoutAPort() {
        Address address = new Address("rtsp://192.168.1.5/live");
        assertEquals("192.168.1.5", address.getHost());
        assertEquals(554, address.getPort());
        assertNull(address.getUser());
    }

    @Test
    public void hasNoHostWithoutANumericAddress() {
        Address address = new Address("rtsp://camera.local/live");
        assertNull(address.getHost());
        assertEquals(0, address.getPort());
    }
}
