/*
 * Implementers begin the streams when called; the call carries no arguments.
 */
package protocol;

/**
 * Told when the streams may start: a TCP camera link is up, or the device accepted the app over
 * the RC link.
 */
public interface StreamController {

    void startStreaming();
}
