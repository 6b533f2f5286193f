/*
 * Frames a byte stream for BaseRCWrapper. Frames begin with the big-endian 4-byte magic 0x5566AABB
 * on a 4-byte boundary. They hold a little-endian 16-bit payload length at offsets 5 and 6, and
 * span that length plus 18 bytes. RcV2Packet does header checks, completeness and verification.
 * Unless turned off, a heartbeat goes out every 500 ms from construction on.
 */
package transport.wrapper;

import com.selrevio.imagetransmission.contract.parser.BaseParser;
import com.selrevio.imagetransmission.contract.wrapper.BaseRCWrapper;
import com.selrevio.imagetransmission.log.Logcat;

import util.ByteUtils;
import fantastic.Packet;
import fantastic.RcV2Packet;
import girl.Connection;

public class RCWrapperV2 extends BaseRCWrapper {

  public RCWrapperV2(BaseParser parser, Connection connection) {
    this(parser, connection, true);
  }

  public RCWrapperV2(BaseParser parser, Connection connection, boolean heartbeat) {
    super(parser, connection);
    // Only the three-argument constructor can turn heartbeats off; the two-argument one passes
    // true.
    if(heartbeat) {
      startHeartbeat(500);
    }
  }

  // returns the 4-byte aligned offset of the big-endian magic, or -1
  private int findMagicIndex(byte[] bytes) {
    int index = -1;
    if (bytes != null) {
      // Steps by 4 and tests a word only when at least one byte follows it, so a magic at an
      // offset not divisible by 4 is skipped.
      for (int i = 0, n = bytes.length; i < n - 4; i += 4) {
        int magicNumber = (bytes[i] << 24
            & 0xFF000000
            | bytes[i + 1] << 16
            & 0x00FF0000
            | bytes[i + 2] << 8
            & 0x0000FF00
            | bytes[i + 3]
            & 0x000000FF);
        if (magicNumber == 0x5566aabb) {
          index = i;
          break;
        }
      }
    }
    return index;
  }

  @Override protected int getHeaderLength() {
    return 18;
  }

  @Override protected byte[] getHeader(byte[] data) {
    return ByteUtils.subBytes(data, 0, 7);
  }

  @Override protected Packet createPacket() {
    return new RcV2Packet();
  }

  @Override protected int readMagic(byte[] data) {
    // Each byte is masked into its own lane, so sign extension of bytes at or above 0x80, such as
    // 0xAA, cannot spill into higher bits.
    return data[0] << 24
        & 0xFF000000
        | data[1] << 16
        & 0x00FF0000
        | data[2] << 8
        & 0x0000FF00
        | data[3]
        & 0x000000FF;
  }

  @Override protected int getMagic() {
    return 0x5566aabb;
  }

  @Override protected boolean isValidHead(byte[] header) {
    return RcV2Packet.isValidHead(header);
  }

  @Override protected int readLength(byte[] data) {
    // Bytes 0x2C and 0x01 read as 0x012C, 300, so totalLength returns 318.
    return data[5]
        & 0x000000FF
        | data[6] << 8
        & 0x0000FF00;
  }

  @Override protected int totalLength(int dataLength) {
    return dataLength + 18;
  }

  @Override protected boolean isCompleteFrame(byte[] data) {
    return RcV2Packet.frameStatus(data) == 1;
  }

  @Override protected byte[] resync(byte[] receive) {
    if (receive == null || receive.length == 0) {
      return null;
    }
    // Skips the 4-byte magic at the front so the next frame start is found; the returned tail
    // begins at that magic.
    byte[] dropLength = ByteUtils.subBytes(receive, 4, receive.length - 4);
    final int index = findMagicIndex(dropLength);
    Logcat.e("RCWrapperV2", "invalid protocol from full data, throw head and find index: " + index);
    if (index != -1) {
      return ByteUtils.subBytes(dropLength, index, dropLength.length - index);
    } else {
      return null;
    }
  }

  @Override protected byte[] trimToHeader(byte[] data) {
    int index = findMagicIndex(data);
    if (index != -1) {
      return ByteUtils.subBytes(data, index, data.length - index);
    }
    return null;
  }

  @Override protected boolean isVerified(byte[] data) {
    return RcV2Packet.isVerified(data);
  }

}
