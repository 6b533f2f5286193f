/*
 * Fills a pooled V2 packet with an RC request. Both builders send an empty payload and ask for an
 * ack, so each goes out as an 18-byte frame that the write task resends until answered; OSD_INFO
 * is only a command id.
 */
package protocol;

import fantastic.Packet;
import fantastic.RcV2Packet;

/**
 * The RC link's requests.
 */
public class RcCommandBuilder {
    public static final int LEGACY_DECODE_CONFIG = 0x10;
    public static final int DECODE_CONFIG = 0x11;
    public static final int OSD_INFO = 0x20;

    public static Packet buildLegacyDecodeConfigRequest(RcV2Packet packet) {
        return packet.set(LEGACY_DECODE_CONFIG, null, true);
    }

    public static Packet buildDecodeConfigRequest(RcV2Packet packet) {
        return packet.set(DECODE_CONFIG, null, true);
    }
}
