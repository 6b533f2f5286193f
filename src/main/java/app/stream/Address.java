/*
 * Parses a stream URL into host, port, user, password and a short file name. The constructor does
 * all the work, so every getter returns a field set once during construction. Credentials are
 * matched first and cut out of the stored URL; the numeric host and port are then read from what
 * remains.
 */
package app.stream;

import android.text.TextUtils;

import com.selrevio.imagetransmission.log.Logcat;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Address {
    private static final String TAG = "Address";

    /**
     * Holds the URL with any "user:password@" part removed; getUrl returns this form.
     */
    private String url;
    private String user;
    private String password;
    private String host;
    /**
     * Stays 0 when no numeric address is found; otherwise the parsed port, or 554 (the standard
     * RTSP port) when none is given.
     */
    private int port;
    private String fileName;

    public Address(String url) {
        parseUrl(url);
    }

    private void parseUrl(String url) {
        Logcat.d(TAG, "url: " + url);
        this.url = url;

        Matcher userMatcher = Pattern.compile("(//\\S+:\\S+@)+").matcher(url);
        String groupUserPwd = "";
        if (userMatcher.find()) {
            groupUserPwd = userMatcher.group();
        }
        if(!TextUtils.isEmpty(groupUserPwd)) {
            String[] array = groupUserPwd.replace("//", "").replace("@", "").split(":");
            if(array.length > 1) {
                user = array[0].trim();
                password = array[1].trim();
                this.url = this.url.replace(user + ":" + password + "@", "");
            } else {
                Logcat.w(TAG, "invalid user and pwd: " + Arrays.toString(array));
            }
        }

        // Address e.g: 192.168.1.120:554
        Matcher matcher = Pattern.compile("(\\d+\\.)+\\d+:*\\d*").matcher(this.url);
        String address;
        // The search runs on the url without user and password. A host without a port still
        // matches because ":*" allows zero colons.
        if (matcher.find()) {
            address = matcher.group();
            Logcat.d(TAG, "address: " + address);
            if (TextUtils.isEmpty(address)) return;

            String[] array = address.split(":");
            if(array.length > 0) {
                host = array[0];
            }
            if(array.length > 1) {
                port = Integer.parseInt(array[1]);
            } else {
                port = 554;
            }
        } else {
            Logcat.e(TAG, "server address not found");
        }

        // The host regex needs at least one dot, so the array always has two or more parts.
        if (host != null) {
            String[] hostArray = host.split("\\.");
            int length = hostArray.length;
            fileName = hostArray[length - 2] + "." + hostArray[length - 1];
            Logcat.d(TAG, "mFileName: " + fileName);
        }
    }

    public String getUrl() {
        return url;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return "Address{" +
                "mUrl='" + url + '\'' +
                ", mUser='" + user + '\'' +
                ", mPassword='" + password + '\'' +
                ", mHost='" + host + '\'' +
                ", mPort='" + port + '\'' +
                ", mFileName='" + fileName + '\'' +
                '}';
    }
}
