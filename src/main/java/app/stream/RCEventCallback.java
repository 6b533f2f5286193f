package app.stream;

import model.DataPacket;
import model.RouteInfo;

/**
 * Each method is one event. onCommand carries a command code with its url and route.
 */
public interface RCEventCallback {

    void onStart();

    void onStop();

    void onReset();

    void onConfigRequested();

    void onDataReceived(DataPacket data);

    void onNameReceived(String name);

    void onCommand(int cmd, String url, RouteInfo route);

}
