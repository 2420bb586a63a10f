/*
 * Finds receivers on the network with UDP probes. start resets the results and launches a looper
 * thread, and processMessage walks it through Init, Discovery and Stopped. In Discovery the probe
 * goes out up to five times, a second apart, while ReportDataReceived records each accepted reply
 * once per sender address. getDiscovered returns the live list, which grows during discovery and
 * is cleared by the next start.
 */
package com.welvovik.android.screencapserviceimagegrabber.Server;

import android.os.Handler;
import android.os.Message;

import com.welvovik.android.screencapserviceimagegrabber.Network.UDPClient;
import com.welvovik.android.screencapserviceimagegrabber.Server.protocol.PacketBuilder;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class ServerDiscovery implements UDPClient.IUDPClientReport{
    UDPClient client;
    InetAddress address;
    Handler handler;
    private ArrayList<DiscoveredDevice> discovered;
    /**
     * Sender addresses already recorded, used to skip duplicate replies.
     */
    private HashMap<InetAddress, String> names;
    private Thread workerThread;
    private DiscoveryState state;
    private Runnable runnable;

    /**
     * Handles one message; only arg1 3 carries a StateEvent.
     */
    static void processMessage(ServerDiscovery discovery, Message msg) {
        switch (msg.arg1) {
            case 3:
                StateEvent event = (StateEvent) msg.obj;
                switch (event.state) {
                    case Init:
                        discovery.setState(DiscoveryState.Init);
                        // The UDP client is created once and kept until release.
                        if (discovery.client == null) {
                            discovery.client = new UDPClient(discovery);
                            discovery.client.startReceiving();
                        }
                        discovery.sendEvent(new StateEvent(discovery, DiscoveryState.Discovery, DiscoveryTrigger.Normal));
                        break;
                    case Discovery:
                        discovery.setState(DiscoveryState.Discovery);
                        // Send up to five discovery requests, one per second
                        for (int attempt = 0; attempt < 5; attempt++) {
                            try {
                                if (!UDPClient.send(discovery.address, PacketBuilder.buildProbe())) {
                                    // A failed send ends discovery at once with Failed; Stopped
                                    // handling ignores the trigger, so Failed only sets the state
                                    // like Normal.
                                    discovery.sendEvent(new StateEvent(discovery, DiscoveryState.Stopped, DiscoveryTrigger.Failed));
                                    return;
                                }
                                // Sleeping blocks this looper, so queued events wait until probing
                                // ends, about five seconds later.
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                        discovery.sendEvent(new StateEvent(discovery, DiscoveryState.Stopped, DiscoveryTrigger.Normal));
                        break;
                    case Stopped:
                        discovery.setState(DiscoveryState.Stopped);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Queues the event as arg1 3, what 5; with no handler it is dropped.
     */
    void sendEvent(StateEvent obj) {
        Message msg = Message.obtain();
        msg.arg1 = 3;
        msg.obj = obj;
        msg.what = 5;
        if(this.handler!=null)
            this.handler.sendMessage(msg);

    }

    private void setState(DiscoveryState newValue) {
        if(!this.state.equals(newValue)) {
            this.state = newValue;
        }

    }

    @Override
    public void ReportDataReceived(InetAddress address, int port, byte[] data, int bytesRead) {
        // A reply counts only during Discovery, only when PacketBuilder accepts it with bytes 50
        // and 2, and only from an address not seen yet. The device name is taken from the packet.
        if(this.state.equals(DiscoveryState.Discovery) && PacketBuilder.isResponse(data, bytesRead) && data[1]==50 && data[2]==2 && !this.names.containsKey(address)) {
            String deviceName = PacketBuilder.extractHexField(data);
            this.names.put(address, deviceName);
            this.discovered.add(new DiscoveredDevice(this, address, deviceName));
        }

    }

    /**
     * Stops receiving and drops the client, discards queued events, quits the looper and
     * interrupts the thread. Found devices are kept until the next start.
     */
    public final void release() {
        if(this.client!=null) {
            this.client.stopReceiving();
            this.client = null;
        }

        if(this.handler!=null) {
            this.handler.removeMessages(5);
            this.handler.getLooper().quit();
            this.handler = null;
        }

        if(this.workerThread !=null && this.workerThread.isAlive()) {
            this.workerThread.interrupt();
        }

        this.workerThread = null;
    }

    public final void start(InetAddress address) {
        if(this.workerThread!=null) {
            this.release();
        }

        // State Init rejects replies until the new thread reaches Discovery.
        this.state = DiscoveryState.Init;
        if(this.discovered.size()>0) {
            this.discovered.clear();
        }

        if(this.names.size()>0) {
            this.names.clear();
        }

        this.address = address;
        this.workerThread = new Thread(this.runnable);
        this.workerThread.start();
    }

    public final ArrayList<DiscoveredDevice> getDiscovered() {
        return this.discovered;
    }

    public ServerDiscovery() {
        this.discovered = new ArrayList<>();
        this.names = new HashMap<>();
        this.workerThread = null;
        this.state = DiscoveryState.Init;
        this.runnable = new DiscoveryRunnable(this);
    }
}
