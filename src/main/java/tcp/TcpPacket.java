package tcp;

import fantastic.Packet;

/**
 * TCP camera protocol frame: magic 55 66 AA BB, version 1, payload length u32, sequence u16,
 * command id, 4 reserved bytes, payload, CRC32 (little-endian numbers).
 */
public class TcpPacket extends Packet {
    private static final long MAGIC = 0x5566AABBL;
    private static final int VERSION = 1;
    private static final int HEAD_LENGTH = 9;
    private static final int PAYLOAD_OFFSET = 16;
    private static final int CRC_SIZE = 4;

    public static class TripodCommands {
        public static final int GET_TRIPOD_HEAD_CONFIG = 154;
    }

    @Override
    public byte[] getData() {
        byte[] data = frame(MAGIC, 4, VERSION, PAYLOAD_OFFSET, CRC_SIZE);
        putLE(data, 5, payload.length, 4);
        putLE(data, 9, sequence, 2);
        data[11] = (byte) command;
        sign(data, CRC_SIZE);
        return data;
    }

    @Override
    public Packet buildHeartbeat(Packet packet) {
        return packet.set(130, null, false);
    }

    /**
     * Reads the first 9 bytes: the magic and the version.
     */
    public static boolean isValidHead(byte[] header) {
        return header != null && header.length >= HEAD_LENGTH && readLE(header, 0, 4) == 0xBBAA6655L
                && header[4] == VERSION;
    }

    public static int frameStatus(byte[] data) {
        if (data == null || data.length < HEAD_LENGTH) {
            return 0;
        }
        return frameStatus(isValidHead(data), data.length, readLE(data, 5, 4) + PAYLOAD_OFFSET + CRC_SIZE);
    }

    public static boolean isVerified(byte[] data) {
        return frameStatus(data) == 1 && crcMatches(data, (int) readLE(data, 5, 4) + PAYLOAD_OFFSET, CRC_SIZE);
    }

    public static Packet buildRecordStatusRequest(TcpPacket packet) {
        return packet.set(128, null, true);
    }

    /**
     * Start (true) or stop (false) recording.
     */
    public static Packet buildFlagRequest(TcpPacket packet, boolean flag) {
        return packet.set(129, new byte[]{(byte) (flag ? 1 : 0)}, true);
    }

    /**
     * Camera info of a stream type: 0 camera, 1 main, 2 second.
     */
    public static Packet buildIntRequest(TcpPacket packet, int value) {
        return packet.set(131, new byte[]{(byte) value}, true);
    }

    public static Packet buildTimeRequest(TcpPacket packet) {
        return packet.set(132, null, true);
    }

    public static Packet buildBootStatusRequest(TcpPacket packet) {
        return packet.set(133, null, true);
    }

    public static Packet buildVersionRequest(TcpPacket packet) {
        return packet.set(148, null, true);
    }
}
