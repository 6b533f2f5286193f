/*
 * Mutable holder for one stream's figures, filled through setters and read back through getters or
 * toString. type is the only field fixed at construction; the others start at zero or null and
 * change only when set. It does no counting itself, so whatever sets streamBitrate decides the
 * interval it covers.
 */
package stats;

/**
 * One stream's figures: the bytes received since the last call, lost frames, the last frame
 * sequence and the last frame's size.
 */
public class ConnectionStats {
    private final int type;
    private String name;
    private long streamBitrate;
    private long lossCount;
    private int seq;
    private int frameSize;

    public ConnectionStats(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getStreamBitrate() {
        return streamBitrate;
    }

    public void setStreamBitrate(long streamBitrate) {
        this.streamBitrate = streamBitrate;
    }

    public long getLossCount() {
        return lossCount;
    }

    public void setLossCount(long lossCount) {
        this.lossCount = lossCount;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
    }

    @Override
    public String toString() {
        // Prints every field, so one log line shows the whole snapshot.
        return "ConnectionStats{type=" + type + ", name='" + name + "', streamBitrate=" + streamBitrate
                + ", lossCount=" + lossCount + ", seq=" + seq + ", frameSize=" + frameSize + '}';
    }
}
