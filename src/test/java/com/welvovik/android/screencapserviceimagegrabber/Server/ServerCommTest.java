package com.welvovik.android.screencapserviceimagegrabber.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvovik.android.screencapserviceimagegrabber.Network.TCPClient;
import com.welvovik.android.screencapserviceimagegrabber.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServerCommTest {
    final BlockingQueue<String> reasons = new LinkedBlockingQueue<>();
    final ServerComm comm = new ServerComm(reasons::add);

    static void waitConnected(ServerComm comm) throws InterruptedException {
        for (int i = 0; i < 300 && !comm.isConnected(); i++)
            Thread.sleep(50);
        assertTrue(comm.isConnected());
    }

    @Test
    public void connectsAfterTheReceiversEcho() throws Exception {
        try (TestHost receiver = new TestHost()) {
            comm.start(InetAddress.getByName("127.0.0.1"));
            waitConnected(comm);
            comm.stop();
        }
    }

    @Test
    public void noReceiverListeningIsALostConnection() throws Exception {
        comm.start(InetAddress.getByName("127.0.0.1"));
        assertEquals("connection lost", reasons.poll(10, TimeUnit.SECONDS));
        comm.stop();
    }

    @Test
    public void nineSilentChecksEndTheConnection() throws Exception {
        // A peer that echoes the config but never answers the start packets.
        try (ServerSocket server = new ServerSocket(TCPClient.PORT)) {
            comm.start(InetAddress.getByName("127.0.0.1"));
            try (Socket peer = server.accept()) {
                new DataInputStream(peer.getInputStream()).readFully(new byte[24]);
                byte[] echo = new byte[24];
                echo[0] = 116;
                echo[1] = 50;
                echo[2] = 1;
                peer.getOutputStream().write(echo);
                waitConnected(comm);

                for (int i = 0; i < 8; i++)
                    comm.checkConnection();
                assertNull(reasons.poll(1, TimeUnit.SECONDS));
                comm.checkConnection();
                assertEquals("connection lost", reasons.poll(10, TimeUnit.SECONDS));
            }
            comm.stop();
        }
    }
}
