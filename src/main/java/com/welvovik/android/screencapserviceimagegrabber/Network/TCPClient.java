package com.welvovik.android.screencapserviceimagegrabber.Network;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Control connection to the receiver. The connection is made and read on the client's own thread;
 * every packet is 24 bytes.
 */
public final class TCPClient implements Runnable
{
    /**
     * Called on TCPClient's reading thread.
     */
    public interface ITCPClientReport
    {
        void ReportDataArrival(byte[] data, int bytesRead);
        void ReportInitFailed();
        void ReportNetworkLost();
    }

    /**
     * The receiver's control port.
     */
    public static final int PORT = 5456;
    private final String host;
    private final ITCPClientReport report;
    private Socket socket;
    private volatile boolean disconnected;

    public TCPClient(String host, ITCPClientReport report)
    {
        this.host = host;
        this.report = report;
    }

    public final void startReading()
    {
        new Thread(this).start();
    }

    /**
     * Nothing is reported once disconnect() was called.
     */
    @Override
    public final void run()
    {
        Socket s;
        try {
            s = new Socket(host, PORT);
        }
        catch (IOException e) {
            if (!disconnected)
                report.ReportInitFailed();
            return;
        }
        synchronized (this) {
            if (disconnected) {
                close(s);
                return;
            }
            socket = s;
        }
        try {
            DataInputStream input = new DataInputStream(s.getInputStream());
            while (true) {
                byte packet[] = new byte[24];
                input.readFully(packet);
                report.ReportDataArrival(packet, packet.length);
            }
        }
        catch (IOException e) {}
        if (!disconnected)
            report.ReportNetworkLost();
    }

    /**
     * Without a connection yet the packet is dropped; a write error shows up as a lost network on
     * the reading thread.
     */
    public final synchronized void send(byte data[])
    {
        if (socket == null)
            return;
        try {
            socket.getOutputStream().write(data);
        }
        catch (IOException e) {}
    }

    public final synchronized void disconnect()
    {
        disconnected = true;
        if (socket != null) {
            close(socket);
            socket = null;
        }
    }

    private static void close(Socket s)
    {
        try {
            s.close();
        }
        catch (IOException e) {}
    }
}
