/*
 * Tests ServerComm's control session against a receiver on TCPClient.PORT. A session counts as
 * connected only after the receiver echoes a 24-byte packet. A failed connect and too many
 * unanswered checks both report "connection lost" through the reason callback, and a second start
 * replaces the first session. Reasons arrive on other threads, so they are queued and polled with
 * timeouts.
 */
package com.welvovik.android.screencapserviceimagegrabber.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvovik.android.screencapserviceimagegrabber.Network.TCPClient;
import com.welvovik.android.screencapserviceimagegrabber.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServerCommTest {
    /**
     * Filled by the callback given to ServerComm; a blocking queue lets the test wait for a reason
     * across threads.
     */
    final BlockingQueue<String> reasons = new LinkedBlockingQueue<>();
    final ServerComm comm = new ServerComm(reasons::add);

    static void waitConnected(ServerComm comm) throws InterruptedException {
        // Polls for up to 300 × 50 ms = 15 s, since connecting happens on TCPClient's own thread.
        for (int i = 0; i < 300 && !comm.isConnected(); i++)
            Thread.sleep(50);
        assertTrue(comm.isConnected());
    }

    /** The receiver's side: accepts the connection, reads the config and echoes it. */
    static Socket acceptAndEcho(ServerSocket server) throws Exception {
        Socket peer = server.accept();
        // The client sends its config first, and the echo is written only after all 24 bytes of it
        // are read.
        new DataInputStream(peer.getInputStream()).readFully(new byte[24]);
        byte[] echo = new byte[24];
        echo[0] = 116;
        echo[1] = 50;
        echo[2] = 1;
        peer.getOutputStream().write(echo);
        return peer;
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
        // Nothing listens on the port, so the connect fails and is reported with the same reason
        // as a dropped link.
        assertEquals("connection lost", reasons.poll(10, TimeUnit.SECONDS));
        comm.stop();
    }

    @Test
    public void nineSilentChecksEndTheConnection() throws Exception {
        // A peer that echoes the config but never answers the start packets.
        try (ServerSocket server = new ServerSocket(TCPClient.PORT)) {
            comm.start(InetAddress.getByName("127.0.0.1"));
            try (Socket peer = acceptAndEcho(server)) {
                waitConnected(comm);

                // Eight unanswered checks leave the session up, as the empty one-second poll
                // shows, and the ninth ends it.
                for (int i = 0; i < 8; i++)
                    comm.checkConnection();
                assertNull(reasons.poll(1, TimeUnit.SECONDS));
                comm.checkConnection();
                assertEquals("connection lost", reasons.poll(10, TimeUnit.SECONDS));
            }
            comm.stop();
        }
    }

    @Test
    public void startingAgainEndsTheOldSessionAndKeepsTheNewOneAlive() throws Exception {
        try (ServerSocket server = new ServerSocket(TCPClient.PORT)) {
            // Bounds accept so a missing second connection fails the test instead of hanging it.
            server.setSoTimeout(10000);
            comm.start(InetAddress.getByName("127.0.0.1"));
            try (Socket first = acceptAndEcho(server)) {
                waitConnected(comm);

                // Another receiver, without stop(): connected only after its own echo.
                comm.start(InetAddress.getByName("127.0.0.2"));
                // The new start clears the connected state at once, before any echo.
                assertFalse(comm.isConnected());
                try (Socket second = acceptAndEcho(server)) {
                    // The accepted socket's local address is the one the client dialed, so the new
                    // host is in use.
                    assertEquals("127.0.0.2", second.getLocalAddress().getHostAddress());
                    waitConnected(comm);

                    // Its first silence check, 10 s on, sends a start packet.
                    for (int i = 0; i < 100 && !comm.heartbeatHandler.hasCallbacks(comm.heartbeatRunnable); i++)
                        Thread.sleep(50);
                    // Runs once the check is scheduled, moving Robolectric's clock by the 10 s so
                    // the delayed check runs now.
                    ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
                    // A read timeout makes the test fail rather than hang if no such packet
                    // arrives.
                    second.setSoTimeout(5000);
                    byte[] packet = new byte[24];
                    // Packets are skipped until one whose second byte is 50 arrives.
                    do
                        new DataInputStream(second.getInputStream()).readFully(packet);
                    while (packet[1] != 50);

                    // Stopping leaves the session disconnected.
                    comm.stop();
                    assertFalse(comm.isConnected());
                }
            }
        }
    }
}
