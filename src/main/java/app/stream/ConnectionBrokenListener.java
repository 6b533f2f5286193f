/*
 * Callback a stream calls when its connection drops; both wireless classes here answer by
 * scheduling a reconnect.
 */
package app.stream;

public interface ConnectionBrokenListener {

    void onConnectionBroken();

}
