/*
 * Frames a byte stream for BaseRCWrapper. Frames start with the big-endian magic 0x5566AABB on a
 * 4-byte boundary, carry a 32-bit little-endian length at offsets 5 to 8, and span that length
 * plus 20 bytes. A heartbeat runs every 1000 ms from construction. Each public request method
 * takes a reusable packet from nextPacket, fills it through a TcpPacket builder and queues it with
 * sendPacket, which logs the bytes first.
 */
package transport.wrapper;

import com.selrevio.imagetransmission.contract.parser.BaseParser;
import com.selrevio.imagetransmission.contract.wrapper.BaseRCWrapper;
import com.selrevio.imagetransmission.log.Logcat;

import util.ByteUtils;
import fantastic.Packet;
import girl.Connection;
import tcp.TcpPacket;

public class TcpWrapper extends BaseRCWrapper {


  public TcpWrapper(BaseParser parser, Connection connection) {
    super(parser, connection);
    startHeartbeat(1000);
  }

  // returns the 4-byte aligned offset of the big-endian magic, or -1
  private int findMagicIndex(byte[] bytes){
    int index = -1;
    if(bytes != null) {
      // Same scan as the other wrappers: 4-byte steps from offset 0, and a word is tested only
      // when a byte follows it.
      for (int i = 0, n = bytes.length; i < n - 4; i += 4) {
          int magicNumber = (bytes[i] << 24
              & 0xFF000000
              | bytes[i+1] << 16
              & 0x00FF0000
              | bytes[i+2] << 8
              & 0x0000FF00
              | bytes[i+3]
              & 0x000000FF);
          if(magicNumber == 0x5566aabb) {
            index = i;
            break;
          }
      }
    }
    return index;
  }

  @Override protected int getHeaderLength() {
    return 20;
  }

  @Override protected byte[] getHeader(byte[] data) {
    // Nine bytes reach through offset 8, the last byte of the length field.
    return ByteUtils.subBytes(data, 0, 9);
  }

  @Override protected int readMagic(byte[] data) {
    return (data[0] << 24
        & 0xFF000000
        | data[1] << 16
        & 0x00FF0000
        | data[2] << 8
        & 0x0000FF00
        | data[3]
        & 0x000000FF);
  }

  @Override protected int getMagic() {
    return 0x5566aabb;
  }

  @Override protected boolean isValidHead(byte[] header) {
    return TcpPacket.isValidHead(header);
  }

  @Override protected int readLength(byte[] data) {
    // Little-endian over four bytes: 0x00, 0x01, 0x00, 0x00 give 256, a total of 276. A top byte
    // at or above 0x80 makes the result negative.
    return data[5]
        & 0x000000FF
        | data[6] << 8
        & 0x0000FF00
        | data[7] << 16
        & 0x00FF0000
        | data[8] << 24
        & 0xFF000000;
  }

  @Override protected int totalLength(int dataLength) {
    return dataLength + 20;
  }

  @Override protected boolean isCompleteFrame(byte[] data) {
    return TcpPacket.frameStatus(data) == 1;
  }

  @Override protected byte[] resync(byte[] receive) {
    if(receive == null || receive.length == 0) {
      return null;
    }
    // Drops the current 4-byte magic so the search moves past this frame start.
    byte[] dropLength = ByteUtils.subBytes(receive, 4, receive.length - 4);
    final int index = findMagicIndex(dropLength);
    Logcat.e("TcpWrapper", "invalid protocol from full data, throw head and find index: " + index);
    if(index != -1) {
      return ByteUtils.subBytes(dropLength, index, dropLength.length - index);
    } else {
      return null;
    }
  }

  @Override protected byte[] trimToHeader(byte[] data) {
    int index = findMagicIndex(data);
    if(index != -1) {
      return ByteUtils.subBytes(data, index, data.length - index);
    }
    return null;
  }

  @Override protected boolean isVerified(byte[] data) {
    return TcpPacket.isVerified(data);
  }

  public void sendHeartbeat() {
    // createPacket always yields a TcpPacket; a recycled packet is whatever was earlier passed to
    // sendPacket.
    TcpPacket tcpPacket = (TcpPacket) nextPacket();
    // Unlike the other request methods, this uses the instance builder, as the heartbeat loop
    // does.
    Packet request = tcpPacket.buildHeartbeat(tcpPacket);
    sendPacket(request);
  }

  public void sendFlag(boolean flag) {
    TcpPacket tcpPacket = (TcpPacket) nextPacket();
    Packet flagPacket = TcpPacket.buildFlagRequest(tcpPacket, flag);
    sendPacket(flagPacket);
  }

  public void sendIntValue(int value) {
    TcpPacket tcpPacket = (TcpPacket) nextPacket();
    Packet intRequest = TcpPacket.buildIntRequest(tcpPacket, value);
    sendPacket(intRequest);
  }


  public void requestRecordStatus() {
    TcpPacket tcpPacket = (TcpPacket) nextPacket();
    Packet request = TcpPacket.buildRecordStatusRequest(tcpPacket);
    sendPacket(request);
  }

  public void requestVersion() {
    TcpPacket tcpPacket = (TcpPacket) nextPacket();
    Packet request = TcpPacket.buildVersionRequest(tcpPacket);
    sendPacket(request);
  }

  public void requestBootStatus() {
    TcpPacket tcpPacket = (TcpPacket) nextPacket();
    Packet request = TcpPacket.buildBootStatusRequest(tcpPacket);
    sendPacket(request);
  }

  public void requestTime() {
    TcpPacket tcpPacket = (TcpPacket) nextPacket();
    Packet request = TcpPacket.buildTimeRequest(tcpPacket);
    sendPacket(request);
  }

  @Override
  public void sendPacket(Packet packet) {
    // Also logs heartbeats, since the heartbeat loop calls sendPacket and so reaches this
    // override.
    Logcat.d("TcpWrapper", "write: " + ByteUtils.toHexString(packet.getData()));
    super.sendPacket(packet);
  }

  @Override protected Packet createPacket() {
    return new TcpPacket();
  }
}
