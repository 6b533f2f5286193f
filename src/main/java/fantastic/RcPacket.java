package fantastic;

/**
 * RC link V1 frame: magic 55 66, version 1, payload length u16, sequence u16, command id,
 * payload, the low 16 bits of the CRC32 (little-endian numbers).
 */
public class RcPacket extends Packet {
    private static final long MAGIC = 0x5566L;
    private static final int VERSION = 1;
    private static final int HEAD_LENGTH = 5;
    private static final int PAYLOAD_OFFSET = 8;
    private static final int CRC_SIZE = 2;

    @Override
    public byte[] getData() {
        byte[] data = frame(MAGIC, 2, VERSION, PAYLOAD_OFFSET, CRC_SIZE);
        putLE(data, 3, payload.length, 2);
        putLE(data, 5, sequence, 2);
        data[7] = (byte) command;
        sign(data, CRC_SIZE);
        return data;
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
        return header != null && header.length >= HEAD_LENGTH && readLE(header, 0, 2) == 0x6655L
                && header[2] == VERSION;
    }

    public static int frameStatus(byte[] data) {
        if (data == null || data.length < HEAD_LENGTH) {
            return 0;
        }
        return frameStatus(isValidHead(data), data.length, readLE(data, 3, 2) + PAYLOAD_OFFSET + CRC_SIZE);
    }

    public static boolean isVerified(byte[] data) {
        return frameStatus(data) == 1 && crcMatches(data, (int) readLE(data, 3, 2) + PAYLOAD_OFFSET, CRC_SIZE);
    }
}
