/*
 * Reads SDP text line by line. Each m= line starts a new current media section, and later control
 * and rtpmap attributes attach to it; a control that comes before the first m= is kept for the
 * session. getMedia and getControlUrl then give a SETUP the first video section and its control,
 * resolved against the reply's Content-Base.
 */
package rtsp;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of an SDP description (RFC 4566) that a SETUP needs: each media section with its
 * payload type, encoding and control attribute, and the session-level control.
 */
public class SdpInfo {
    private final List<Media> mediaList = new ArrayList<>();
    private final String contentBase;
    private String sessionControl;

    /**
     * contentBase (the Content-Base of the reply, or null) resolves relative control URLs.
     */
    public SdpInfo(String sdp, String contentBase) {
        this.contentBase = contentBase;
        Media media = null;
        for (String line : sdp.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("m=")) {
                media = new Media(line.substring(2).trim().split("\\s+"));
                mediaList.add(media);
            } else if (line.startsWith("a=control:")) {
                String control = line.substring(10).trim();
                // A control before any m= line belongs to the session, and one after belongs to
                // the latest media; a repeat at the same level overwrites the earlier one.
                if (media == null) {
                    sessionControl = control;
                } else {
                    media.control = control;
                }
            } else if (line.startsWith("a=rtpmap:") && media != null) {
                // a=rtpmap:<payload type> <encoding name>/<clock rate>
                String[] parts = line.substring(9).trim().split("[\\s/]+");
                // Only the rtpmap of the media's own payload type counts. With "m=video 0 RTP/AVP
                // 96", "a=rtpmap:96 H264/90000" splits into 96, H264 and 90000 and sets H264,
                // while an rtpmap for 97 is ignored.
                if (parts.length > 1 && parts[0].equals(String.valueOf(media.payload))) {
                    media.mimeType = parts[1].toUpperCase();
                }
            }
        }
    }

    /**
     * The first video media section, or null.
     */
    public Media getMedia() {
        for (Media media : mediaList) {
            if ("video".equals(media.type)) {
                return media;
            }
        }
        return null;
    }

    /**
     * The control URL of the video media (or else of the session), resolved against the
     * Content-Base; empty when there is none or it is "*".
     */
    public String getControlUrl() {
        Media media = getMedia();
        // The session control is used when there is no video media or that media has no control.
        String control = media != null && media.control != null ? media.control : sessionControl;
        if (control == null || control.isEmpty() || "*".equals(control)) {
            return "";
        }
        // A control containing :// is already absolute and is returned untouched, as is any
        // control when there is no Content-Base.
        if (control.contains("://") || contentBase == null || contentBase.isEmpty()) {
            return control;
        }
        // Exactly one slash joins the two parts: a base ending in / with trackID=1 gives the base
        // followed directly by trackID=1, and a base without one gets a / added.
        return contentBase.endsWith("/") ? contentBase + control : contentBase + "/" + control;
    }

    @Override
    public String toString() {
        return "SdpInfo{media=" + mediaList + ", control='" + getControlUrl() + "'}";
    }

    public static class Media {
        public static final int DEFAULT_PAYLOAD = 96;

        private final String type;
        private int payload = DEFAULT_PAYLOAD;
        private String mimeType;
        private String control;

        /**
         * fields of "m=<media> <port> <proto> <fmt> ...": the first format is the payload type.
         */
        Media(String[] fields) {
            type = fields[0];
            // With fewer than four fields, or a format that is not a number, the payload stays at
            // 96.
            if (fields.length > 3) {
                try {
                    payload = Integer.parseInt(fields[3]);
                } catch (NumberFormatException ignored) {
                }
            }
        }

        public String getMimeType() {
            return mimeType;
        }

        public int getPayload() {
            return payload;
        }

        @Override
        public String toString() {
            return type + " " + payload + " " + mimeType + " control=" + control;
        }
    }
}
