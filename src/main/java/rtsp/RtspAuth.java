/*
 * Builds an RTSP Authorization value from a server challenge. The public method draws a random
 * cnonce and passes it to the overload that does the work. That overload takes the scheme from the
 * challenge's first word, answers Basic with Base64 of user:password, and for Digest parses the
 * parameters, computes the MD5 response and writes the fields the challenge asked for.
 */
package rtsp;

import com.selrevio.imagetransmission.log.Logcat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Authorization value for a WWW-Authenticate challenge: Basic, or Digest per RFC 2617.
 */
public class RtspAuth {
    private static final String TAG = "RtspAuth";
    private static final Pattern PARAM = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]+))");
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Returns null when there are no credentials or the scheme is neither Basic nor Digest.
     */
    public static String createAuthorization(String user, String password, String wwwAuthenticate,
                                             String method, String uri) {
        // 8 random bytes give a 16-character lowercase hex cnonce.
        byte[] cnonce = new byte[8];
        RANDOM.nextBytes(cnonce);
        return createAuthorization(user, password, wwwAuthenticate, method, uri, hex(cnonce));
    }

    static String createAuthorization(String user, String password, String wwwAuthenticate,
                                      String method, String uri, String cnonce) {
        if (user == null || password == null || wwwAuthenticate == null) {
            Logcat.w(TAG, "no credentials or challenge");
            return null;
        }
        String challenge = wwwAuthenticate.trim();
        // The scheme is the text before the first whitespace, compared without case, so a
        // challenge starting with "digest" is taken as Digest.
        String scheme = challenge.split("\\s+", 2)[0];
        if ("Basic".equalsIgnoreCase(scheme)) {
            // Basic ignores the challenge's parameters, the method and the uri; user "a" with
            // password "b" gives "Basic YTpi".
            return "Basic " + Base64.getEncoder().encodeToString(
                    (user + ":" + password).getBytes(StandardCharsets.UTF_8));
        }
        if (!"Digest".equalsIgnoreCase(scheme)) {
            Logcat.w(TAG, "unsupported scheme: " + scheme);
            return null;
        }
        Map<String, String> params = new HashMap<>();
        Matcher matcher = PARAM.matcher(challenge.substring(scheme.length()));
        while (matcher.find()) {
            // Names are lower-cased, and a later repeat overwrites an earlier one. A quoted value
            // is kept without its quotes, and an unquoted one ends at a comma or whitespace.
            params.put(matcher.group(1).toLowerCase(), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        String realm = params.getOrDefault("realm", "");
        String nonce = params.getOrDefault("nonce", "");
        String algorithm = params.get("algorithm");
        String qop = params.get("qop");
        // True only when auth is a whole item of the qop list: "auth,auth-int" matches, but
        // "auth-int" alone does not, and then the response leaves out nc and cnonce.
        boolean auth = qop != null && qop.matches("(?i)(.*,)?\\s*auth\\s*(,.*)?");
        String ha1 = md5(user + ":" + realm + ":" + password);
        if ("MD5-sess".equalsIgnoreCase(algorithm)) {
            ha1 = md5(ha1 + ":" + nonce + ":" + cnonce);
        }
        String ha2 = md5(method + ":" + uri);
        // Every call sends nonce count 1, since no count is kept between calls.
        String nc = "00000001";
        String response = auth ? md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)
                : md5(ha1 + ":" + nonce + ":" + ha2);
        StringBuilder builder = new StringBuilder("Digest username=\"").append(user)
                .append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce)
                .append("\", uri=\"").append(uri).append("\", response=\"").append(response).append('"');
        if (auth) {
            builder.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
        }
        if (params.containsKey("opaque")) {
            builder.append(", opaque=\"").append(params.get("opaque")).append('"');
        }
        if (algorithm != null) {
            builder.append(", algorithm=").append(algorithm);
        }
        return builder.toString();
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            // Masking gives 0 to 255, so each byte becomes two lowercase hex digits and an MD5
            // hash becomes 32 characters.
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }
}
