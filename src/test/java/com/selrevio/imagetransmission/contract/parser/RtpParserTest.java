package com.selrevio.imagetransmission.contract.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RtpParserTest {
    private final List<byte[]> frames = new ArrayList<>();
    private final List<Integer> timestamps = new ArrayList<>();
    private final RtpParser parser = new RtpParser(1, 96);

    @Before
    public void setUp() {
        parser.setFrameListener((frame, timestamp) -> {
            frames.add(frame);
            timestamps.add(timestamp);
        });
    }

    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    private static byte[] rtp(int sequence, int timestamp, boolean marker, int... payload) {
        byte[] packet = new byte[12 + payload.length];
        packet[0] = (byte) 0x80;
        packet[1] = (byte) ((marker ? 0x80 : 0) | 96);
        packet[2] = (byte) (sequence >> 8);
        packet[3] = (byte) sequence;
        for (int i = 0; i < 4; i++) {
            packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
        }
        System.arraycopy(bytes(payload), 0, packet, 12, payload.length);
        return packet;
    }

    @Test
    public void fuAFragmentsMakeOneFrame() {
        // FU indicator: NRI 3, type 28; FU header: start/end bits and NAL type 5.
        parser.parse(rtp(1, 3000, false, 0x7C, 0x85, 1, 2));
        parser.parse(rtp(2, 3000, false, 0x7C, 0x05, 3));
        parser.parse(rtp(3, 3000, true, 0x7C, 0x45, 4));
        assertEquals(1, frames.size());
        assertArrayEquals(bytes(0, 0, 0, 1, 0x65, 1, 2, 3, 4), frames.get(0));
        assertEquals(3000, (int) timestamps.get(0));
    }

    @Test
    public void stapASplitsIntoNalUnits() {
        parser.parse(rtp(1, 3000, true, 0x18, 0, 2, 0x67, 0x42, 0, 1, 0x68));
        assertArrayEquals(bytes(0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68), frames.get(0));
    }

    @Test
    public void lostFragmentDropsTheFrame() {
        parser.parse(rtp(1, 3000, false, 0x7C, 0x85, 1));
        parser.parse(rtp(3, 3000, true, 0x7C, 0x45, 3));
        parser.parse(rtp(4, 6000, true, 0x41, 9));
        assertEquals(1, frames.size());
        assertArrayEquals(bytes(0, 0, 0, 1, 0x41, 9), frames.get(0));
        assertEquals(6000, (int) timestamps.get(0));
    }
}
