/*
 * Keeps headers as an ordered list of name and value pairs, with duplicates allowed. RtspResponse
 * fills it from raw lines through addLine, RtspRequest fills it through add, and both read it back
 * in list order.
 */
package rtsp;

import java.util.ArrayList;
import java.util.List;

/**
 * RTSP headers in the order they came or were added. Lookup ignores the case of names.
 */
public class RtspHeaders {
    private final List<Header> headerList = new ArrayList<>();

    public void add(String name, String value) {
        headerList.add(new Header(name, value));
    }

    /**
     * Adds one "Name: value" line; a line without a colon is ignored.
     */
    void addLine(String line) {
        // Splits at the first colon only, so a value that holds colons, such as a URL, stays
        // whole; the test colon > 0 also drops a line whose name would be empty.
        int colon = line.indexOf(':');
        if (colon > 0) {
            add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
    }

    /**
     * The value of the first header of that name, or null.
     */
    public String get(String name) {
        for (Header header : headerList) {
            if (header.name.equalsIgnoreCase(name)) {
                return header.value;
            }
        }
        return null;
    }

    public List<Header> getHeaderList() {
        // Returns the live list, not a copy.
        return headerList;
    }

    @Override
    public String toString() {
        return headerList.toString();
    }

    public static class Header {
        private final String name;
        private final String value;

        Header(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name + ": " + value;
        }
    }
}
