/*
 * Turns a method, a URL, a version and headers into the text of an RTSP request, using Packet only
 * for the sequence the write task assigns. getData writes the request line, the CSeq, the added
 * headers in order and the empty line that ends the head; no body is written, and Packet's command
 * and payload are not written either.
 */
package rtsp;

import java.nio.charset.StandardCharsets;

import fantastic.Packet;

/**
 * One RTSP request (RFC 2326). The write task gives it its sequence, which goes out as CSeq; the
 * reply is matched to it by that CSeq, so the link never waits for an ack.
 */
public class RtspRequest extends Packet {
    private final String method;
    private final String url;
    private String version = "RTSP/1.0";
    private final RtspHeaders headers = new RtspHeaders();

    public RtspRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void addHeader(String name, String value) {
        headers.add(name, value);
    }

    public String getMethod() {
        return method;
    }

    @Override
    public byte[] getData() {
        StringBuilder builder = new StringBuilder();
        builder.append(method).append(' ').append(url).append(' ').append(version).append("\r\n");
        // CSeq is read from the sequence at the moment getData runs, so the sequence must be set
        // first. A DESCRIBE with sequence 2 and one Accept header gives the request line, "CSeq:
        // 2", the Accept line and an empty line.
        builder.append("CSeq: ").append(sequence).append("\r\n");
        for (RtspHeaders.Header header : headers.getHeaderList()) {
            builder.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
        }
        return builder.append("\r\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * TCP delivers the request; a resend would go out with a new CSeq and run it twice.
     */
    @Override
    public boolean expectsAck() {
        return false;
    }

    @Override
    public Packet buildHeartbeat(Packet packet) {
        return null;
    }

    @Override
    public String toString() {
        return "RtspRequest{" + method + " " + url + ", CSeq=" + sequence + ", " + headers + "}";
    }
}
