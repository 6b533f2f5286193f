package com.selrevio.imagetransmission.contract.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tcp.TcpPacket;
import util.ByteUtils;

@RunWith(RobolectricTestRunner.class)
public class TcpRCParserTest {

    private static byte[] video(int seq, int count, int index, byte[] data) {
        byte[] head = {(byte) seq, 0, 0, 0, (byte) count, (byte) index};
        TcpPacket packet = new TcpPacket();
        packet.set(144, ByteUtils.concat(head, data), false);
        return packet.getData();
    }

    @Test
    public void joinsPackagesIntoFramesAndCountsLosses() throws Exception {
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        TcpRCParser parser = new TcpRCParser(RuntimeEnvironment.getApplication());
        parser.setFrameListener(frames::add);
        parser.onSurfaceCreate(new Surface(new SurfaceTexture(0)));
        TcpPacket info = new TcpPacket();
        info.set(131, new byte[]{1, 1, (byte) 0x80, 2, 0x68, 1, 96, 0, 15}, false);
        parser.parse(info.getData());

        byte[] head = {0, 0, 0, 1, 9, (byte) 0xF0};
        byte[] body = {0, 0, 0, 1, 0x65, 1, 2, 3};
        parser.parse(video(1, 2, 0, head));
        parser.parse(video(1, 2, 1, body));
        // frame 2 never comes
        parser.parse(video(3, 1, 0, body));
        // package 1 of frame 4 never comes
        parser.parse(video(4, 3, 0, head));
        parser.parse(video(4, 3, 2, body));

        long deadline = System.currentTimeMillis() + 5000;
        while (frames.size() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(frames.size() >= 2);
        assertArrayEquals(ByteUtils.concat(head, body), frames.get(0));
        assertArrayEquals(body, frames.get(1));
        assertEquals(2, parser.getLossCount());
        assertEquals(4, parser.getSeq());

        // a listener given while decoding is kept when the stream is set up again
        List<byte[]> later = new CopyOnWriteArrayList<>();
        parser.setFrameListener(later::add);
        parser.release();
        parser.parse(info.getData());
        parser.parse(video(1, 1, 0, body));
        deadline = System.currentTimeMillis() + 5000;
        while (later.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertArrayEquals(body, later.get(0));
        parser.release();
    }
}
