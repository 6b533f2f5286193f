/*
 * Holds a reusable message (command, payload, ack flag and sequence) and the byte framing that the
 * link subclasses share. A builder calls set, the write task then calls setSequence, and getData
 * turns the packet into bytes, which for the framed links means Framing.frame. On the reading
 * side, each subclass's static isValidHead, frameStatus and isVerified use the same Framing, so a
 * buffer is checked first as a head, then as a whole frame, then by its CRC.
 */
package fantastic;

import java.util.zip.CRC32;

/**
 * One message of a framed link: a command id and its payload, framed with the sequence the write
 * task gives it. A packet goes back to its wrapper's pool after it is sent, so the builders set
 * every field anew.
 */
public abstract class Packet {
    private static final byte[] EMPTY = new byte[0];

    // set on the write thread; an RTSP reply is matched to it on the process thread
    protected volatile int sequence;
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

    /**
     * Returns this, so a builder can fill a pooled packet and hand it back in one expression. A
     * null payload becomes the empty array, which gives a length field of 0. The sequence is left
     * alone for the write task to set.
     */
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

    /**
     * A link's framing: the magic (big-endian), the version, the payload length, a 16-bit
     * sequence, the command id, reserved bytes up to the payload, the payload, then the low bytes
     * of the CRC32 of all before them. Numbers but the magic are little-endian.
     */
    protected static final class Framing {
        private final long magic;
        private final int magicSize;
        private final int version;
        private final int lengthSize;
        private final int payloadOffset;
        private final int crcSize;

        /**
         * The bytes between the command id and payloadOffset are the reserved ones, which stay
         * zero in the new array; with the RC V1 sizes (magic 2, length 2, offset 8) there are
         * none.
         */
        public Framing(long magic, int magicSize, int version, int lengthSize, int payloadOffset, int crcSize) {
            this.magic = magic;
            this.magicSize = magicSize;
            this.version = version;
            this.lengthSize = lengthSize;
            this.payloadOffset = payloadOffset;
            this.crcSize = crcSize;
        }

        public byte[] frame(Packet packet) {
            // With the V2 sizes (offset 14, CRC 4), an empty payload gives an 18-byte array.
            byte[] data = new byte[payloadOffset + packet.payload.length + crcSize];
            for (int i = 0; i < magicSize; i++) {
                data[i] = (byte) (magic >>> (8 * (magicSize - 1 - i)));
            }
            data[magicSize] = (byte) version;
            int lengthOffset = magicSize + 1;
            putLE(data, lengthOffset, packet.payload.length, lengthSize);
            // Only the low 16 bits of the sequence fit, so a sequence of 65536 goes out as 0.
            putLE(data, lengthOffset + lengthSize, packet.sequence, 2);
            // The command id takes one byte, so a value such as 154 goes out as 0x9A.
            data[lengthOffset + lengthSize + 2] = (byte) packet.command;
            System.arraycopy(packet.payload, 0, data, payloadOffset, packet.payload.length);
            // The CRC covers everything from the magic through the payload. putLE keeps only its
            // low crcSize bytes, so a 2-byte CRC field holds the low 16 bits.
            int end = data.length - crcSize;
            putLE(data, end, crc(data, end), crcSize);
            return data;
        }

        /**
         * Reads the head: the magic, the version and the length.
         */
        public boolean isValidHead(byte[] header) {
            if (header == null || header.length < magicSize + 1 + lengthSize) {
                return false;
            }
            for (int i = 0; i < magicSize; i++) {
                if (header[i] != (byte) (magic >>> (8 * (magicSize - 1 - i)))) {
                    return false;
                }
            }
            return header[magicSize] == version;
        }

        /**
         * -1 a bad head, 0 not yet whole, 1 whole.
         */
        public int frameStatus(byte[] data) {
            // Too few bytes to read the length counts as not yet whole rather than bad, so the
            // reader keeps collecting; the magic is checked only once the head is complete.
            if (data == null || data.length < magicSize + 1 + lengthSize) {
                return 0;
            }
            if (!isValidHead(data)) {
                return -1;
            }
            // A frame is whole once the buffer reaches payloadOffset plus the length field plus
            // the CRC; a V1 frame with length 3 needs 8 + 3 + 2 = 13 bytes, and trailing extra
            // bytes still count as whole.
            return data.length >= payloadEnd(data) + crcSize ? 1 : 0;
        }

        public boolean isVerified(byte[] data) {
            if (frameStatus(data) != 1) {
                return false;
            }
            int end = (int) payloadEnd(data);
            // The mask trims the computed CRC to the bytes that were written, 0xFFFF for a 2-byte
            // CRC, so it can equal what readLE returns.
            long mask = crcSize >= 4 ? 0xFFFFFFFFL : (1L << (8 * crcSize)) - 1;
            return readLE(data, end, crcSize) == (crc(data, end) & mask);
        }

        private long payloadEnd(byte[] data) {
            // Adds the length field, read just after the version byte, to the payload offset,
            // giving the index of the first CRC byte.
            return payloadOffset + readLE(data, magicSize + 1, lengthSize);
        }

        private static void putLE(byte[] buffer, int offset, long value, int size) {
            for (int i = 0; i < size; i++) {
                buffer[offset + i] = (byte) (value >>> (8 * i));
            }
        }

        private static long readLE(byte[] buffer, int offset, int size) {
            long value = 0;
            for (int i = 0; i < size; i++) {
                value |= (buffer[offset + i] & 0xFFL) << (8 * i);
            }
            return value;
        }

        private static long crc(byte[] data, int length) {
            CRC32 crc32 = new CRC32();
            crc32.update(data, 0, length);
            return crc32.getValue();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{command=" + command + ", sequence=" + sequence
                + ", payload=" + payload.length + " bytes}";
    }
}
