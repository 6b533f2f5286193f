/*
 * Gives the shared Framing the V2 sizes and adds a heartbeat. An empty frame is 4 magic + 1
 * version + 2 length + 2 sequence + 1 command + 4 reserved + 4 CRC = 18 bytes.
 */
package fantastic;

/**
 * RC link V2 frame: magic 55 66 AA BB, version 2, payload length u16, sequence u16, command id,
 * 4 reserved bytes, payload, CRC32 (little-endian numbers).
 */
public class RcV2Packet extends Packet {
    private static final Framing FRAMING = new Framing(0x5566AABBL, 4, 2, 2, 14, 4);

    @Override
    public byte[] getData() {
        return FRAMING.frame(this);
    }

    /**
     * Command 1, sent every 500 ms; it expects no answer.
     */
    @Override
    public Packet buildHeartbeat(Packet packet) {
        // Reuses the given packet instead of allocating one and clears any earlier payload; with
        // no ack, the write task neither waits nor resends.
        return packet.set(1, null, false);
    }

    /**
     * Reads the first 7 bytes: the magic, the version and the length.
     */
    public static boolean isValidHead(byte[] header) {
        return FRAMING.isValidHead(header);
    }

    public static int frameStatus(byte[] data) {
        return FRAMING.frameStatus(data);
    }

    public static boolean isVerified(byte[] data) {
        return FRAMING.isVerified(data);
    }
}
