/*
 * Parses the head of an RTSP reply into a status code, a reason phrase and headers, and keeps the
 * body as given.
 */
package rtsp;

/**
 * One RTSP reply: the status line, the headers and the body (the SDP of a DESCRIBE).
 */
public class RtspResponse {
    private final int status;
    private final String reason;
    private final RtspHeaders headers = new RtspHeaders();
    private final String body;

    /**
     * head is the status line and the header lines, without the empty line that ends them. A
     * status that is not a number gives -1.
     */
    public RtspResponse(String head, String body) {
        String[] lines = head.split("\r?\n");
        // Splits into at most three parts so the reason keeps its spaces: "RTSP/1.0 401
        // Unauthorized" gives 401 and "Unauthorized", while a line with only the version gives -1
        // and an empty reason.
        String[] statusLine = lines[0].trim().split(" ", 3);
        int code = -1;
        try {
            code = statusLine.length > 1 ? Integer.parseInt(statusLine[1]) : -1;
        } catch (NumberFormatException ignored) {
        }
        status = code;
        reason = statusLine.length > 2 ? statusLine[2] : "";
        // Every line after the status line is treated as a header, and addLine drops any without a
        // colon.
        for (int i = 1; i < lines.length; i++) {
            headers.addLine(lines[i]);
        }
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    public RtspHeaders getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "RtspResponse{" + status + " " + reason + ", " + headers + ", body=" + body.length() + " chars}";
    }
}
