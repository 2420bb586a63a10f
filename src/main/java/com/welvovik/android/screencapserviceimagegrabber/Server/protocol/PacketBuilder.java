/*
 * Builds the fixed 24-byte packets sent to the server and checks the 24-byte replies. Each build
 * method starts its packet with 117 and a command byte, and leaves unset bytes at 0. toFourBytes
 * and copyBytes write int fields in little-endian order. buildConfigPacket reads the static sizes,
 * so setImageSize must run first for any size other than the defaults.
 */
package com.welvovik.android.screencapserviceimagegrabber.Server.protocol;

import java.math.BigInteger;

public final class PacketBuilder {
    private static int rectWidth;
    private static String prefix;
    private static int imageHeight;
    private static int rectHeight;
    /**
     * Defaults before setImageSize is called: width 300, height 500, rectangle 500 high and 300
     * wide, the same as VideoLib's.
     */
    private static int imageWidth = 300;
    static {
        prefix = "";
        imageHeight = 500;
        rectHeight = 500;
        rectWidth = 300;
    }

    /**
     * Returns bytes 3 and 4 of a buffer of at least 24 bytes as four lowercase hex digits, for
     * example 0x0A and 0xFF give "0aff". A null or shorter buffer gives an empty string.
     */
    public static String extractHexField(byte buffer[])
    {
        String results = "";
        if(buffer != null && buffer.length >= 24) {
            byte selectedBytes[] = new byte[2];
            int index = 0;
            for(int i = 3; i <= 4; i++)
            {
                selectedBytes[index] = buffer[i];
                index++;
            }

            StringBuilder hexBuilder = new StringBuilder();
            for(int i = 0; i < selectedBytes.length; i++)
            {
                // The & 0xff turns a negative byte into 0-255, so (byte)0xF4 gives "f4" instead of
                // "fffffff4".
                String hex = Integer.toHexString(selectedBytes[i] & 0xff);
                // A value below 16 gets a leading zero so that each byte always takes two digits.
                if(hex.length() == 1)
                    hexBuilder.append('0');
                hexBuilder.append(hex);
            }

            results = hexBuilder.toString();
        }
        return results;
    }

    /**
     * The sizes that VideoLib.configureEncoder works out: a scaled frame fitted within 1000x800 and
     * within 800x1000 (width x height), else the frame's own size. These static values are shared
     * by all callers and only reach later config packets.
     */
    public static void setImageSize(int imageWidth, int imageHeight, int rectHeight, int rectWidth)
    {
        PacketBuilder.imageWidth = imageWidth;
        PacketBuilder.imageHeight = imageHeight;
        PacketBuilder.rectHeight = rectHeight;
        PacketBuilder.rectWidth = rectWidth;
    }

    /**
     * BigInteger.toByteArray gives the shortest big-endian two's-complement form. Reversing it
     * into a zeroed 4-byte array makes it little-endian. For example, 500 gives {0x01, 0xF4},
     * which becomes F4 01 00 00.
     */
    private static byte[] toFourBytes(int value)
    {
        byte resultBytes[] = new byte[4];
        byte resultToFourBytes[] = BigInteger.valueOf(value).toByteArray();
        int bytesToCopy = resultToFourBytes.length;
        if(bytesToCopy > 4)
            bytesToCopy = 4;
        for(int i = 0; i < bytesToCopy; i++)
            resultBytes[i] = resultToFourBytes[bytesToCopy - i - 1];

        return resultBytes;
    }

    /**
     * Copies exactly four source bytes starting at the destination index. It does nothing if the
     * index is negative or the source is null or not 4 bytes long. The caller must make sure that
     * index + 4 fits in the destination.
     */
    private static void copyBytes(byte destinationBytes[], int destinationBytesIndex, byte sourceBytes[])
    {
        if(destinationBytesIndex < 0)
            return;
        if(sourceBytes == null)
            return;
        if(sourceBytes.length != 4)
            return;
        int destinationIndex = destinationBytesIndex;
        int sourceIndex = 0;
        for(; destinationIndex < destinationBytesIndex + 4; destinationIndex++)
        {
            destinationBytes[destinationIndex] = sourceBytes[sourceIndex];
            sourceIndex++;
        }

    }

    /**
     * True only for a non-null buffer where exactly 24 bytes were received and the first byte is
     * 116.
     */
    public static boolean isResponse(byte buffer[], int received)
    {
        if(buffer == null)
            return false;
        if(received != 24)
            return false;
        if(buffer[0] != 116)
            return false;
        else
            return true;
    }

    /**
     * Only the two header bytes are set, and the other 22 are zero.
     */
    public static byte[] buildProbe()
    {
        byte packet[] = new byte[24];
        packet[0] = 117; //u
        packet[1] = 49; // 1
        return packet;
    }

    /**
     * Little-endian layout: image width in bytes 2-5, image height in 6-9, rectangle height in
     * 10-13, rectangle width in 14-17, and the low byte of mode in 18.
     */
    public static byte[] buildConfigPacket(int mode) {
        byte packet[] = new byte[24];
        packet[0] = 117; //u
        packet[1] = 51; // 3
        byte imageWidthBytes[] = toFourBytes(imageWidth);
        byte imageHeightBytes[] = toFourBytes(imageHeight);
        byte rectHeightBytes[] = toFourBytes(rectHeight);
        byte rectWidthBytes[] = toFourBytes(rectWidth);
        copyBytes(packet, 2, imageWidthBytes);
        copyBytes(packet, 6, imageHeightBytes);
        copyBytes(packet, 10, rectHeightBytes);
        copyBytes(packet, 14, rectWidthBytes);
        // The cast keeps only the low 8 bits of mode, so 259 is written as 3.
        packet[18] = (byte)mode;
        return packet;
    }

    /**
     * Writes the low byte of index at byte 2 and value in little-endian order at bytes 3-6. For
     * example, index 1 and value 300 give 01 2C 01 00 00.
     */
    public static byte[] buildSetPacket(int index, int value)
    {
        byte packet[] = new byte[24];
        packet[0] = 117; //u
        packet[1] = 38;  // 0x26
        packet[2] = (byte)index;
        byte valueToFourBytes[] = toFourBytes(value);
        copyBytes(packet, 3, valueToFourBytes);
        return packet;
    }

    /**
     * Accepts 0 through 3 inclusive, so -1 and 4 both return false.
     */
    public static boolean isValidMode(int mode)
    {
        return mode >= 0 && mode <= 3;
    }

    public static byte[] buildStartPacket() {
        byte packet[] = new byte[24];
        packet[0] = 117; //u
        packet[1] = 50; // 2
        // Every start packet carries 3 in byte 2, and the bytes after it are zero.
        packet[2] = 3;
        return packet;
    }

    /**
     * Only the two header bytes are set, with no payload.
     */
    public static byte[] buildStopPacket() {
        byte packet[] = new byte[24];
        packet[0] = 117; //u
        packet[1] = 36; // 0x24
        return packet;
    }
}
