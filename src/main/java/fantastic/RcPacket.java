/*
 * Gives the shared Framing the V1 sizes: a 2-byte magic, a 2-byte length, the payload at offset 8
 * and a 2-byte CRC, so an empty frame is 10 bytes.
 */
package fantastic;

/**
 * RC link V1 frame: magic 55 66, version 1, payload length u16, sequence u16, command id,
 * payload, the low 16 bits of the CRC32 (little-endian numbers).
 */
public class RcPacket extends Packet {
    /**
     * Offset 8 is 2 magic + 1 version + 2 length + 2 sequence + 1 command, which leaves no
     * reserved bytes.
     */
    private static final Framing FRAMING = new Framing(0x5566L, 2, 1, 2, 8, 2);

    @Override
    public byte[] getData() {
        return FRAMING.frame(this);
    }

    /**
     * V1 has no heartbeat.
     */
    @Override
    public Packet buildHeartbeat(Packet packet) {
        return null;
    }

    /**
     * Reads the first 5 bytes: the magic, the version and the length.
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
