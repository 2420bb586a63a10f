/*
 * Pins the byte layout of each packet that PacketBuilder builds, and the rules by which it accepts
 * a reply and reads its id. Every expected packet is 24 bytes, with zeros after the listed values.
 */
package com.welvovik.android.screencapserviceimagegrabber.Server.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class PacketBuilderTest {
    /**
     * Casting to byte keeps only the low eight bits of each value.
     */
    static byte[] packet(int... bytes) {
        byte[] p = new byte[24];
        for (int i = 0; i < bytes.length; i++)
            p[i] = (byte) bytes[i];
        return p;
    }

    @Test
    public void packetLayouts() {
        PacketBuilder.setImageSize(450, 800, 992, 558);
        // The four sizes go in the order given to setImageSize, each as four little-endian bytes
        // from index 2. For example, 450 = 0x01C2 gives C2 01 00 00, and 558 = 0x022E gives 2E 02
        // 00 00. The config argument lands at index 18.
        assertArrayEquals(packet(117, 51, 0xC2, 1, 0, 0, 0x20, 3, 0, 0, 0xE0, 3, 0, 0, 0x2E, 2, 0, 0, 1),
                PacketBuilder.buildConfigPacket(1));
        // The first argument sits at index 2, and 300 = 0x012C follows little-endian from index 3.
        assertArrayEquals(packet(117, 38, 1, 0x2C, 1, 0, 0), PacketBuilder.buildSetPacket(1, 300));
        assertArrayEquals(packet(117, 49), PacketBuilder.buildProbe());
        assertArrayEquals(packet(117, 50, 3), PacketBuilder.buildStartPacket());
        assertArrayEquals(packet(117, 36), PacketBuilder.buildStopPacket());
    }

    @Test
    public void onlyWhole116PacketsAreResponsesAndTheIdIsTwoHexBytes() {
        byte[] reply = packet(116, 50, 2, 0x0A, 0xFF);
        assertTrue(PacketBuilder.isResponse(reply, 24));
        assertFalse(PacketBuilder.isResponse(reply, 23));
        assertFalse(PacketBuilder.isResponse(packet(117, 50, 2), 24));
        assertFalse(PacketBuilder.isResponse(null, 24));

        // The id is read from indexes 3 and 4 as two lowercase hex pairs.
        assertEquals("0aff", PacketBuilder.extractHexField(reply));
        // An array shorter than 24 bytes gives an empty string, not an exception.
        assertEquals("", PacketBuilder.extractHexField(Arrays.copyOf(reply, 23)));
    }
}
