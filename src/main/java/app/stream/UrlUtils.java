/*
 * Classifies a stream URL by its scheme, ignoring case and surrounding blanks; a null URL counts
 * as not TCP.
 */
package app.stream;

public class UrlUtils {

    /**
     * A tcp:// URL speaks the TCP camera protocol; any other URL is RTSP.
     */
    public static boolean isTcpUrl(String url) {
        return url != null && url.trim().toLowerCase().startsWith("tcp://");
    }
}
