/*
 * A two-method byte link: read fills a caller's buffer and write sends a whole array, each taking
 * a timeout in milliseconds.
 */
package girl;

import java.io.IOException;

/**
 * A byte link to the device.
 */
public interface Connection {

    /**
     * Reads into buffer; returns the count read, or -1 once the link is gone.
     */
    int read(byte[] buffer, int timeoutMs) throws IOException;

    void write(byte[] data, int timeoutMs) throws IOException;
}
