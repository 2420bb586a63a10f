package com.welvovik.android.screencapserviceimagegrabber.Server.protocol;

import java.math.BigInteger;

/**
 * Every packet built here is 24 bytes. Bytes that are not set stay zero.
 */
public final class PacketBuilder {
    private static int pollInterval;
    private static String prefix;
    private static int readTimeout;
    private static int writeTimeout;
    /**
     * Defaults before setTimeouts is called: connect 300, read 500, write 500, poll 300.
     */
    private static int connectTimeout = 300;
    static {
        prefix = "";
        readTimeout = 500;
        writeTimeout = 500;
        pollInterval = 300;
    }

    /**
     * Returns bytes 3 and 4 as four lowercase hex digits, with each byte zero-padded. For example,
     * 0x0A and 0xFF give "0aff". A null buffer or one under 24 bytes gives "".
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
                String hex = Integer.toHexString(selectedBytes[i] & 0xff);
                if(hex.length() == 1)
                    hexBuilder.append('0');
                hexBuilder.append(hex);
            }

            results = hexBuilder.toString();
        }
        return results;
    }

    /**
     * These static values are shared by all callers and only reach later config packets.
     */
    public static void setTimeouts(int connectTimeout, int readTimeout, int writeTimeout, int pollInterval)
    {
        com.welvovik.android.screencapserviceimagegrabber.Server.protocol.PacketBuilder.connectTimeout = connectTimeout;
        com.welvovik.android.screencapserviceimagegrabber.Server.protocol.PacketBuilder.readTimeout = readTimeout;
        com.welvovik.android.screencapserviceimagegrabber.Server.protocol.PacketBuilder.writeTimeout = writeTimeout;
        com.welvovik.android.screencapserviceimagegrabber.Server.protocol.PacketBuilder.pollInterval = pollInterval;
    }

    /**
     * BigInteger gives big-endian bytes; reversing them gives little-endian. For example, 300 =
     * 0x012C becomes 2C 01 00 00. The upper bytes stay zero, so -1 gives FF 00 00 00.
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
     * Does nothing on a negative index, null, or a length other than 4. The caller must leave room
     * for 4 bytes after the index.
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
     * Only exactly 24 received bytes starting with 116 count as a response.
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

    public static byte[] buildProbe()
    {
        byte packet[] = new byte[24];
        packet[0] = 117; //u
        packet[1] = 49; // 1
        return packet;
    }

    /**
     * Little-endian layout: connect in bytes 2-5, read in 6-9, write in 10-13, poll in 14-17, and
     * the low byte of mode in 18.
     */
    public static byte[] buildConfigPacket(int mode) {
        byte packet[] = new byte[24];
        packet[0] = 117; //u
        packet[1] = 51; // 3
        byte connectTimeoutBytes[] = toFourBytes(connectTimeout);
        byte readTimeoutBytes[] = toFourBytes(readTimeout);
        byte writeTimeoutBytes[] = toFourBytes(writeTimeout);
        byte pollIntervalBytes[] = toFourBytes(pollInterval);
        copyBytes(packet, 2, connectTimeoutBytes);
        copyBytes(packet, 6, readTimeoutBytes);
        copyBytes(packet, 10, writeTimeoutBytes);
        copyBytes(packet, 14, pollIntervalBytes);
        packet[18] = (byte)mode;
        return packet;
    }

    /**
     * The low byte of index goes in byte 2, and value in bytes 3-6, little-endian.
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

    public static boolean isValidMode(int mode)
    {
        // 0 to 3 inclusive.
        return mode >= 0 && mode <= 3;
    }

    public static byte[] buildStartPacket() {
        byte packet[] = new byte[24];
        packet[0] = 117; //u
        packet[1] = 50; // 2
        packet[2] = 3;
        return packet;
    }

    public static byte[] buildStopPacket() {
        byte packet[] = new byte[24];
        packet[0] = 117; //u
        packet[1] = 36; // 0x24
        return packet;
    }
}
