package com.welvovik.android.screencapserviceimagegrabber.Network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Discovery socket. Probes leave from it and the receivers' replies come back to it; they are read
 * on the client's own thread and reported one datagram at a time.
 */
public final class UDPClient implements Runnable
{
    /**
     * Called on UDPClient's receiving thread for each datagram read.
     */
    public interface IUDPClientReport
    {
        void ReportDataReceived(InetAddress address, int port, byte[] data, int bytesRead);
    }

    /**
     * The receiver's discovery port.
     */
    public static final int PORT = 5455;
    private static DatagramSocket socket;
    private final IUDPClientReport report;
    private DatagramSocket receivingSocket;

    public UDPClient(IUDPClientReport report)
    {
        this.report = report;
    }

    public final synchronized void startReceiving()
    {
        try {
            receivingSocket = new DatagramSocket();
            receivingSocket.setBroadcast(true);
            synchronized (UDPClient.class) {
                socket = receivingSocket;
            }
            new Thread(this).start();
        }
        catch (IOException e) {}
    }

    @Override
    public final void run()
    {
        DatagramSocket s = receivingSocket;
        byte buffer[] = new byte[1024];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                s.receive(packet);
                report.ReportDataReceived(packet.getAddress(), packet.getPort(), Arrays.copyOf(buffer, packet.getLength()), packet.getLength());
            }
        }
        // Closing the socket in stopReceiving ends the thread here.
        catch (IOException e) {}
    }

    public final synchronized void stopReceiving()
    {
        if (receivingSocket != null) {
            synchronized (UDPClient.class) {
                if (socket == receivingSocket)
                    socket = null;
            }
            receivingSocket.close();
            receivingSocket = null;
        }
    }

    /**
     * Sends from the receiving socket to the receiver's discovery port. False without an address,
     * without a receiving socket, or on an I/O error.
     */
    public static synchronized boolean send(InetAddress address, byte data[])
    {
        if (address == null || socket == null)
            return false;
        try {
            socket.send(new DatagramPacket(data, data.length, address, PORT));
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }
}
