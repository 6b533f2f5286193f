/*
 * Gives the shared Framing the camera link's sizes, a 4-byte length and the payload at offset 16,
 * and builds its requests on a pooled packet. Every builder except the heartbeat asks for an ack,
 * so the write task resends the request until the camera answers. An empty request frame is 4 + 1
 * + 4 + 2 + 1 + 4 reserved + 4 CRC = 20 bytes.
 */
package tcp;

import fantastic.Packet;

/**
 * TCP camera protocol frame: magic 55 66 AA BB, version 1, payload length u32, sequence u16,
 * command id, 4 reserved bytes, payload, CRC32 (little-endian numbers).
 */
public class TcpPacket extends Packet {
    private static final Framing FRAMING = new Framing(0x5566AABBL, 4, 1, 4, 16, 4);

    public static class TripodCommands {
        public static final int GET_TRIPOD_HEAD_CONFIG = 154;
    }

    @Override
    public byte[] getData() {
        return FRAMING.frame(this);
    }

    @Override
    public Packet buildHeartbeat(Packet packet) {
        // Command 130 with an empty payload and no ack makes a 20-byte frame that the write task
        // sends once.
        return packet.set(130, null, false);
    }

    /**
     * Reads the first 9 bytes: the magic, the version and the length.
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

    public static Packet buildRecordStatusRequest(TcpPacket packet) {
        return packet.set(128, null, true);
    }

    /**
     * Start (true) or stop (false) recording.
     */
    public static Packet buildFlagRequest(TcpPacket packet, boolean flag) {
        // A single payload byte, 1 to start or 0 to stop, gives a 21-byte frame.
        return packet.set(129, new byte[]{(byte) (flag ? 1 : 0)}, true);
    }

    /**
     * Camera info of a stream type: 0 camera, 1 main, 2 second.
     */
    public static Packet buildIntRequest(TcpPacket packet, int value) {
        // Only the low 8 bits of value are sent, so both 2 and 258 go out as 0x02.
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
