package rtsp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RtspAuthTest {

    /**
     * The worked example of RFC 2617 section 3.5.
     */
    @Test
    public void digestMatchesRfc2617Example() {
        String value = RtspAuth.createAuthorization("Mufasa", "Circle Of Life",
                "Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", "
                        + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"",
                "GET", "/dir/index.html", "0a4f113b");
        assertTrue(value, value.startsWith("Digest username=\"Mufasa\""));
        assertTrue(value, value.contains("response=\"6629fae49393a05397450978507c4ef1\""));
        assertTrue(value, value.contains("qop=auth, nc=00000001, cnonce=\"0a4f113b\""));
        assertTrue(value, value.contains("opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""));
    }
}
