/*
 * Mutable holder for a token, an SSID and a password, set and read through plain accessors with no
 * checks, so each field stays null until it is set.
 */
package app.stream;

public class ConnectionConfig {

    private String token;
    private String ssid;
    private String password;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
