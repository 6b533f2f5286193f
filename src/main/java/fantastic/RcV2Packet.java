package fantastic;

/**
 * RC link V2 frame: magic 55 66 AA BB, version 2, payload length u16, sequence u16, command id,
 * 4 reserved bytes, payload, CRC32 (little-endian numbers).
 */
public class RcV2Packet extends Packet {
    private static final long MAGIC = 0x5566AABBL;
    private static final int VERSION = 2;
    private static final int HEAD_LENGTH = 7;
    private static final int PAYLOAD_OFFSET = 14;
    private static final int CRC_SIZE = 4;

    @Override
    public byte[] getData() {
        byte[] data = frame(MAGIC, 4, VERSION, PAYLOAD_OFFSET, CRC_SIZE);
        putLE(data, 5, payload.length, 2);
        putLE(data, 7, sequence, 2);
        data[9] = (byte) command;
        sign(data, CRC_SIZE);
        return data;
    }

    /**
     * Command 1, sent every 500 ms; it expects no answer.
     */
    @Override
    public Packet buildHeartbeat(Packet packet) {
        return packet.set(1, null, false);
    }

    /**
     * Reads the first 7 bytes: the magic, the version and the length.
     */
    public static boolean isValidHead(byte[] header) {
        return header != null && header.length >= HEAD_LENGTH && readLE(header, 0, 4) == 0xBBAA6655L
                && header[4] == VERSION;
    }

    public static int frameStatus(byte[] data) {
        if (data == null || data.length < HEAD_LENGTH) {
            return 0;
        }
        return frameStatus(isValidHead(data), data.length, readLE(data, 5, 2) + PAYLOAD_OFFSET + CRC_SIZE);
    }

    public static boolean isVerified(byte[] data) {
        return frameStatus(data) == 1 && crcMatches(data, (int) readLE(data, 5, 2) + PAYLOAD_OFFSET, CRC_SIZE);
    }
}
