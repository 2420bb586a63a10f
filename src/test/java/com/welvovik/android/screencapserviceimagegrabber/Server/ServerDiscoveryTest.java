/*
 * Checks that ServerDiscovery adds at most one device per sender address, and only from replies
 * that pass its filters. processMessage first moves it into the Discovery state. Hand-built
 * replies then go to ReportDataReceived, and getDiscovered shows what was kept. A kept reply's id
 * becomes the device's host name as lowercase hex.
 */
package com.welvovik.android.screencapserviceimagegrabber.Server;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.welvovik.android.screencapserviceimagegrabber.Network.UDPClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class ServerDiscoveryTest {
    /**
     * Builds a 24-byte reply with two fixed leading bytes, the kind at index 2 and the id
     * big-endian at 3 and 4. For example, 0x0A0B puts 0x0A at 3 and 0x0B at 4, which the test
     * expects back as "0a0b".
     */
    static byte[] reply(int kind, int id) {
        byte[] p = new byte[24];
        p[0] = 116;
        p[1] = 50;
        p[2] = (byte) kind;
        p[3] = (byte) (id >> 8);
        p[4] = (byte) id;
        return p;
    }

    @Test
    public void keepsOneDevicePerAddressAndIgnoresOtherReplies() throws Exception {
        ServerDiscovery discovery = new ServerDiscovery();
        // Discovery without an address: the first probe fails and the state stays Discovery.
        Message message = Message.obtain();
        message.arg1 = 3;
        message.obj = new StateEvent(discovery, DiscoveryState.Discovery, DiscoveryTrigger.Normal);
        ServerDiscovery.processMessage(discovery, message);

        InetAddress first = InetAddress.getByName("127.0.0.1");
        InetAddress second = InetAddress.getByName("127.0.0.2");
        discovery.ReportDataReceived(first, UDPClient.PORT, reply(2, 0x0A0B), 24);
        // A second valid reply from an address that already has a device is not added, and the
        // first id stays as the name.
        discovery.ReportDataReceived(first, UDPClient.PORT, reply(2, 0x0C0D), 24);
        discovery.ReportDataReceived(second, UDPClient.PORT, reply(1, 0x0C0D), 24);
        // A reported length of 20, short of the 24 bytes, is rejected even though the bytes are
        // valid.
        discovery.ReportDataReceived(second, UDPClient.PORT, reply(2, 0x0C0D), 20);
        assertEquals(1, discovery.getDiscovered().size());
        assertEquals("0a0b", discovery.getDiscovered().get(0).hostName);

        // This same reply at full length does add the second device, so the two rejections before
        // it came from the kind and the length, not from the address or id.
        discovery.ReportDataReceived(second, UDPClient.PORT, reply(2, 0x0C0D), 24);
        assertEquals(2, discovery.getDiscovered().size());
    }
}
