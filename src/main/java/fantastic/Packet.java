package fantastic;

import java.util.zip.CRC32;

/**
 * One message of a framed link: a command id and its payload, framed with the sequence the write
 * task gives it. A packet goes back to its wrapper's pool after it is sent, so the builders set
 * every field anew.
 */
public abstract class Packet {
    private static final byte[] EMPTY = new byte[0];

    protected int sequence;
    protected int command;
    protected byte[] payload = EMPTY;
    protected boolean ack = true;

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getSequence() {
        return sequence;
    }

    public int getCommand() {
        return command;
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * True when the write task waits for the peer's answer and resends until it comes.
     */
    public boolean expectsAck() {
        return ack;
    }

    public Packet set(int command, byte[] payload, boolean expectsAck) {
        this.command = command;
        this.payload = payload != null ? payload : EMPTY;
        this.ack = expectsAck;
        return this;
    }

    /**
     * The whole frame as it goes on the wire.
     */
    public abstract byte[] getData();

    /**
     * Makes packet the link's heartbeat, or returns null where the link has none.
     */
    public abstract Packet buildHeartbeat(Packet packet);

    protected static void putLE(byte[] buffer, int offset, long value, int size) {
        for (int i = 0; i < size; i++) {
            buffer[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    protected static long readLE(byte[] buffer, int offset, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            value |= (buffer[offset + i] & 0xFFL) << (8 * i);
        }
        return value;
    }

    protected static long crc(byte[] data, int length) {
        CRC32 crc32 = new CRC32();
        crc32.update(data, 0, length);
        return crc32.getValue();
    }

    /**
     * Writes the magic (big-endian) and the version, copies the payload to payloadOffset and ends
     * the frame with crcSize low bytes of the CRC32 of all before them.
     */
    protected byte[] frame(long magic, int magicSize, int version, int payloadOffset, int crcSize) {
        byte[] data = new byte[payloadOffset + payload.length + crcSize];
        for (int i = 0; i < magicSize; i++) {
            data[i] = (byte) (magic >>> (8 * (magicSize - 1 - i)));
        }
        data[magicSize] = (byte) version;
        System.arraycopy(payload, 0, data, payloadOffset, payload.length);
        return data;
    }

    protected static void sign(byte[] data, int crcSize) {
        int end = data.length - crcSize;
        putLE(data, end, crc(data, end), crcSize);
    }

    /**
     * frameStatus of the framings: -1 a bad head, 0 not yet whole, 1 whole.
     */
    protected static int frameStatus(boolean validHead, int available, long total) {
        if (!validHead) {
            return -1;
        }
        return available >= total ? 1 : 0;
    }

    protected static boolean crcMatches(byte[] data, int end, int crcSize) {
        long mask = crcSize >= 4 ? 0xFFFFFFFFL : (1L << (8 * crcSize)) - 1;
        return data.length >= end + crcSize && readLE(data, end, crcSize) == (crc(data, end) & mask);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{command=" + command + ", sequence=" + sequence
                + ", payload=" + payload.length + " bytes}";
    }
}
