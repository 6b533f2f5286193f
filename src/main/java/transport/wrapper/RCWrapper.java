/*
 * Frames a byte stream for BaseRCWrapper. Frames start with the big-endian magic 0x5566 on a
 * 2-byte boundary. They carry a little-endian 16-bit payload length at offsets 3 and 4, and span
 * that length plus 10 bytes. RcPacket does the header checks, completeness and verification, and
 * RcPacket instances serve as packets.
 */
package transport.wrapper;

import com.selrevio.imagetransmission.contract.parser.BaseParser;
import com.selrevio.imagetransmission.contract.wrapper.BaseRCWrapper;
import com.selrevio.imagetransmission.log.Logcat;

import util.ByteUtils;
import fantastic.Packet;
import fantastic.RcPacket;
import girl.Connection;

public class RCWrapper extends BaseRCWrapper {

  public RCWrapper(BaseParser parser, Connection rcConnection) {
    super(parser, rcConnection);
  }

  // returns the 2-byte aligned offset of the big-endian magic, or -1
  private int findMagicIndex(byte[] bytes){
    int index = -1;
    if(bytes != null) {
      // Only pairs at even offsets with at least one byte after them are tested, so a magic
      // starting at an odd offset is not found.
      for (int i = 0, n = bytes.length; i < n - 2; i += 2) {
        int magicNumber = (bytes[i] << 8
            & 0x0000FF00
            | bytes[i+1]
            & 0x000000FF);
        if(magicNumber == 0x5566) {
          index = i;
          break;
        }
      }
    }
    return index;
  }

  @Override protected int getHeaderLength() {
    return 10;
  }

  @Override protected byte[] getHeader(byte[] data) {
    // The five bytes cover the magic and, at offsets 3 and 4, the length that readLength reads.
    return ByteUtils.subBytes(data, 0, 5);
  }

  @Override protected Packet createPacket() {
    return new RcPacket();
  }

  @Override protected int readMagic(byte[] data) {
    return (data[0] << 8
        & 0x0000FF00
        | data[1]
        & 0x000000FF);
  }

  @Override protected int getMagic() {
    return 0x5566;
  }

  @Override protected boolean isValidHead(byte[] header) {
    return RcPacket.isValidHead(header);
  }

  @Override protected int readLength(byte[] data) {
    // Little-endian, unlike the magic: bytes 0x10 and 0x02 give 0x0210, 528, so totalLength
    // returns 538.
    return data[3]
        & 0x000000FF
        | data[4] << 8
        & 0x0000FF00;
  }

  @Override protected int totalLength(int dataLength) {
    return dataLength + 10;
  }

  @Override protected boolean isCompleteFrame(byte[] data) {
    return RcPacket.frameStatus(data) == 1;
  }

  @Override protected byte[] resync(byte[] receive) {
    if(receive == null || receive.length == 0) {
      return null;
    }
    // The current magic is dropped first, so the search finds the next one; offsets stay even
    // relative to the input.
    byte[] dropLength = ByteUtils.subBytes(receive, 2, receive.length - 2);
    int index = findMagicIndex(dropLength);
    Logcat.e("RCWrapper", "invalid protocol from full data, throw head and find index: " + index);
    if(index != -1) {
      return ByteUtils.subBytes(dropLength, index, dropLength.length - index);
    } else {
      return null;
    }
  }

  @Override
  protected byte[] trimToHeader(byte[] data) {
    // Null means no aligned magic anywhere in the chunk.
    int index = findMagicIndex(data);
    if(index != -1) {
      return ByteUtils.subBytes(data, index, data.length - index);
    }
    return null;
  }

  @Override protected boolean isVerified(byte[] data) {
    return RcPacket.isVerified(data);
  }
}
