package com.selrevio.imagetransmission.contract.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrevio.imagetransmission.contract.parser.BaseParser;
import com.selrevio.imagetransmission.contract.parser.WiredRCParserB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import fantastic.Packet;
import fantastic.RcPacket;
import girl.Connection;
import tcp.TcpPacket;
import transport.wrapper.RCWrapper;
import transport.wrapper.RCWrapperV2;
import transport.wrapper.TcpWrapper;
import util.ByteUtils;

@RunWith(RobolectricTestRunner.class)
public class BaseRCWrapperTest {

    static byte[] frame(Packet packet, int command, int sequence, byte... payload) {
        packet.set(command, payload, false).setSequence(sequence);
        return packet.getData();
    }

    @Test
    public void reassemblesTcpFramesWhateverTheChunking() {
        List<byte[]> parsed = new ArrayList<>();
        BaseParser parser = new BaseParser(RuntimeEnvironment.getApplication()) {
            @Override
            public Packet parse(byte[] data) {
                parsed.add(data);
                return null;
            }
        };
        TcpWrapper wrapper = new TcpWrapper(parser, null);
        byte[] first = frame(new TcpPacket(), 135, 1, (byte) 2);
        byte[] second = frame(new TcpPacket(), 152, 2, (byte) 25, (byte) 0);
        byte[] corrupt = frame(new TcpPacket(), 128, 3, (byte) 1, (byte) 0, (byte) 0, (byte) 0);
        corrupt[16] = 9;
        byte[] last = frame(new TcpPacket(), 158, 4, (byte) 50, (byte) 0, (byte) 0, (byte) 0);
        // garbage before the first frame, which is cut inside its head
        wrapper.handleData(ByteUtils.concat(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, ByteUtils.subBytes(first, 0, 6)));
        wrapper.handleData(ByteUtils.concat(ByteUtils.subBytesFrom(first, 6), ByteUtils.subBytes(second, 0, 17)));
        wrapper.handleData(ByteUtils.concat(ByteUtils.subBytesFrom(second, 17), ByteUtils.concat(corrupt, last)));
        wrapper.release();

        assertEquals(3, parsed.size());
        assertArrayEquals(first, parsed.get(0));
        assertArrayEquals(second, parsed.get(1));
        assertArrayEquals(last, parsed.get(2));
    }

    @Test
    public void v1FramesReachTheWiredParsersListeners() {
        List<Packet> messages = new ArrayList<>();
        List<byte[]> osd = new ArrayList<>();
        List<String> started = new ArrayList<>();
        WiredRCParserB parser = new WiredRCParserB(RuntimeEnvironment.getApplication(), 1);
        parser.setRCProtocolListener(messages::add);
        parser.setOSDInfoListener(osd::add);
        parser.setStatusListener(() -> started.add("startStreaming"));
        RCWrapper wrapper = new RCWrapper(parser, null);
        byte[] info = frame(new RcPacket(), 0x20, 1, (byte) 7, (byte) 8);
        byte[] corrupt = frame(new RcPacket(), 0x11, 2, (byte) 1);
        corrupt[corrupt.length - 1]++;
        byte[] refused = frame(new RcPacket(), 0x11, 3, (byte) 0);

        wrapper.handleData(ByteUtils.subBytes(info, 0, 4));
        wrapper.handleData(ByteUtils.concat(ByteUtils.subBytesFrom(info, 4), ByteUtils.concat(corrupt, refused)));
        wrapper.release();

        assertEquals(2, messages.size());
        assertEquals(0x20, messages.get(0).getCommand());
        assertEquals(0x11, messages.get(1).getCommand());
        assertArrayEquals(new byte[]{7, 8}, osd.get(0));
        assertEquals(0, started.size());
    }

    @Test
    public void brokenReadEndsAndAStoppedHeartbeatStartsAgain() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        List<byte[]> written = new CopyOnWriteArrayList<>();
        Connection broken = new Connection() {
            @Override
            public int read(byte[] buffer, int timeoutMs) throws IOException {
                reads.incrementAndGet();
                throw new IOException("link broken");
            }

            @Override
            public void write(byte[] data, int timeoutMs) {
                written.add(data);
            }
        };
        BaseParser parser = new BaseParser(RuntimeEnvironment.getApplication()) {
            @Override
            public Packet parse(byte[] data) {
                return null;
            }
        };
        class Restartable extends RCWrapperV2 {
            Restartable(BaseParser parser, Connection connection) {
                super(parser, connection);
            }

            void restartHeartbeat() {
                stopHeartbeat();
                startHeartbeat(100);
            }
        }
        Restartable wrapper = new Restartable(parser, broken);
        Thread.sleep(100);
        assertEquals(1, reads.get());

        wrapper.restartHeartbeat();
        Thread.sleep(450);
        assertTrue(written.size() >= 4);
        wrapper.release();
    }
}
