/*
 * Keeps a TCP session with a receiver on a looper thread of its own. start spawns the thread,
 * whose Init event opens the client. A timer then sends config packets every 5 seconds until the
 * receiver echoes, which moves the link to Started and begins a 10 second heartbeat that sends
 * start packets and counts silence. Client reports and timer ticks are turned into
 * ConnectionEvents posted to the looper. stop can end the session from any thread and tells the
 * listener nothing.
 */
package com.welvovik.android.screencapserviceimagegrabber.Server;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.welvovik.android.screencapserviceimagegrabber.Network.TCPClient;
import com.welvovik.android.screencapserviceimagegrabber.Server.protocol.PacketBuilder;

import java.net.InetAddress;
import java.util.Timer;

public class ServerComm implements TCPClient.ITCPClientReport {
    public interface IServiceManagerListener
    {
        void OnServerStopped(String reason);
    }

    /**
     * Handler of the session looper; postEvent queues nothing while it is null.
     */
    Handler handler;
    Handler heartbeatHandler;
    private Thread workerThread;
    TCPClient client;
    InetAddress host;
    ConnectionState state;
    private IServiceManagerListener listener;
    private Timer timer;
    /**
     * Heartbeat ticks since the last reply, changed only under this object's monitor.
     */
    private int silentCount;
    int orientation;
    /**
     * Sequence number of the last set packet sent; the first packet sent gets 1.
     */
    private int sequence;
    private boolean connected;
    private Runnable workerRunnable;

    final Runnable heartbeatRunnable = new HeartbeatRunnable(this);
    int missedBeats;

    /**
     * Handshake step. None sends the first config packet and starts a timer whose first run, at
     * once, sends another. EchoReceived and ServerNoResponse stop the timer and go directly to
     * handleStartedEvent, as Init or ServerStopped, without a second trip through the queue.
     */
    void handleStartEvent(ConnectionEvent e) {
        this.setState(ConnectionState.Start);
        if (e.reason.equals(ServerEventReason.None)) {
            this.client.send(PacketBuilder.buildConfigPacket(this.orientation));
            this.missedBeats = 0;
            this.timer = new Timer();
            this.timer.schedule(new HeartbeatTask(this), 0, 5000);
        } else if (e.reason.equals(ServerEventReason.EchoReceived)) {
            this.cancelTimer();
            this.handleStartedEvent(new ConnectionEvent(this, ConnectionState.Started, ServerEventReason.Init));
        } else if (e.reason.equals(ServerEventReason.ServerNoResponse)) {
            this.cancelTimer();
            this.handleStartedEvent(new ConnectionEvent(this, ConnectionState.Started, ServerEventReason.ServerStopped));
        }

    }

    /**
     * Stopped always clears connected, even when the state was already Stopped.
     */
    void setState(ConnectionState newState) {
        if (!this.state.equals(newState)) {
            this.state = newState;
        }
        if (newState.equals(ConnectionState.Stopped))
            this.connected = false;

    }

    private void updateSilence(boolean reset) {
        synchronized (this) {
            if (reset) this.silentCount = 0;
            else ++this.silentCount;

        }

    }

    /**
     * On Init, marks the connection as connected, which releases connectServer's polling. The
     * heartbeat handler is created on the calling thread, the ServerComm looper, so quitting that
     * looper also stops heartbeats; a later session's looper gets a handler of its own.
     */
    void handleStartedEvent(ConnectionEvent e) {
        this.setState(ConnectionState.Started);
        if (e.reason.equals(ServerEventReason.Init)) {
            this.connected = true;
            this.updateSilence(true);
            if (this.heartbeatHandler == null || this.heartbeatHandler.getLooper() != Looper.myLooper()) {
                this.heartbeatHandler = new Handler();
            }

            this.heartbeatHandler.postDelayed(this.heartbeatRunnable, 10000L);
        } else if (e.reason.equals(ServerEventReason.NetworkLost)) {
            Log.v("CastToPC", "connection lost");
            this.cancelHeartbeat();
            if (this.listener != null) {
                this.listener.OnServerStopped("connection lost");
            }

            // The state is set to Stopped only after the listener is told; from then on events are
            // dropped and isConnected is false.
            this.setState(ConnectionState.Stopped);
        } else if (e.reason.equals(ServerEventReason.ServerStopped)) {
            Log.v("CastToPC", " Server Stopped");
            if (this.listener != null) {
                this.listener.OnServerStopped("ServerStopped");
            }

            this.setState(ConnectionState.Stopped);
        }

    }

    /**
     * Nothing is queued once Stopped, so timer ticks or client reports after a stop are dropped; a
     * missing handler also drops the event.
     */
    final void postEvent(ConnectionEvent obj) {
        if (!this.state.equals(ConnectionState.Stopped)) {
            Message msg = Message.obtain();
            msg.arg1 = 3;
            msg.obj = obj;
            msg.what = 5;

            try {
                if (this.handler != null) {
                    this.handler.sendMessage(msg);
                }
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * Stops both the heartbeat and the handshake timer, drops queued what 5 events, quits the
     * looper and interrupts the thread. The handler is cleared, so postEvent queues nothing until
     * start runs again.
     */
    private void release() {
        this.cancelHeartbeat();
        this.cancelTimer();

        try {
            if (this.handler != null) {
                this.handler.removeMessages(5);
                this.handler.getLooper().quit();
                this.handler = null;
            }
        } catch (Exception ignored) {
        }

        if (this.workerThread != null && this.workerThread.isAlive()) {
            this.workerThread.interrupt();
        }

        this.workerThread = null;
    }

    final void cancelTimer() {
        if (this.timer != null) {
            try {
                this.timer.cancel();
                this.timer.purge();
            } catch (Exception ignored) {
            } finally {
                this.timer = null;
            }
        }

    }

    /**
     * Before any session reaches Started the handler is null, and the resulting exception is
     * ignored.
     */
    private void cancelHeartbeat() {
        try {
            this.heartbeatHandler.removeCallbacks(this.heartbeatRunnable);
        } catch (Exception ignored) {
        }

    }

    @Override
    public void ReportDataArrival(byte[] data, int bytesRead) {
        // Only responses that PacketBuilder accepts count. In Started, a second byte of 37 resets
        // the silence count and 36 posts ServerStopped. In Start, bytes 50 then 1 post
        // EchoReceived. Anything else is ignored.
        if (PacketBuilder.isResponse(data, bytesRead)) {
            if (this.state.equals(ConnectionState.Started)) {
                if (data[1] == 37) {
                    this.updateSilence(true);
                } else if (data[1] == 36) {
                    this.postEvent(new ConnectionEvent(this, ConnectionState.Started, ServerEventReason.ServerStopped));
                }
            } else if (this.state.equals(ConnectionState.Start) && data[1] == 50 && data[2] == 1) {
                this.postEvent(new ConnectionEvent(this, ConnectionState.Start, ServerEventReason.EchoReceived));
            }

        }
    }

    @Override
    public void ReportInitFailed() {
        // A failed client setup is handled like a lost network: the listener hears "connection
        // lost" and the link stops.
        Log.v("CastToPC", "initialize communication failed");
        this.postEvent(new ConnectionEvent(this, ConnectionState.Started, ServerEventReason.NetworkLost));
    }

    @Override
    public void ReportNetworkLost() {
        this.postEvent(new ConnectionEvent(this, ConnectionState.Started, ServerEventReason.NetworkLost));
    }

    /**
     * Only stores the value for later config packets; nothing is sent.
     */
    public final void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * A restart stops the previous session first, its client included. Setting Init makes
     * postEvent accept events again.
     */
    public final void start(InetAddress host) {
        if (this.workerThread != null) {
            this.stop();
        }

        this.updateSilence(true);
        this.setState(ConnectionState.Init);
        this.host = host;
        // The thread runs ServerCommRunnable, which posts the Init event that opens the TCP
        // client.
        this.workerThread = new Thread(this.workerRunnable);
        this.workerThread.start();
    }

    /**
     * Set true on entering Started; cleared when the session stops (lost, ended by the receiver or
     * by stop()).
     */
    public final boolean isConnected() {
        return this.connected;
    }

    public final synchronized void stop() {
        // A stop packet goes out only while Started. The client is then disconnected and cleared,
        // so the next start opens a new one.
        if (this.state.equals(ConnectionState.Started)) {
            try {
                this.client.send(PacketBuilder.buildStopPacket());
            } catch (Exception ignored) {
            }
        }

        this.setState(ConnectionState.Stopped);
        if (this.client != null) {
            this.client.disconnect();
            this.client = null;
        }

        this.release();
    }

    public final synchronized void sendOrientation(int orientation) {
        this.orientation = orientation;
        // The value is stored even when it is not sent, so later config packets carry it. A set
        // packet goes out only in Started and for modes PacketBuilder accepts, each with the next
        // sequence number.
        if (this.state.equals(ConnectionState.Started) && PacketBuilder.isValidMode(orientation)) {
            ++this.sequence;
            this.client.send(PacketBuilder.buildSetPacket(this.orientation, this.sequence));
        }
    }

    /**
     * Runs every 10 s while Started: each call adds one to the silence count, which replies reset
     * to 0. Below 9 it sends a start packet; at 9, about 90 s without a reply, it posts
     * NetworkLost.
     */
    public final synchronized void checkConnection() {
        if (this.state.equals(ConnectionState.Started)) {
            this.updateSilence(false);
            if (this.silentCount >= 9 && this.state.equals(ConnectionState.Started)) {
                Log.v("CastToPC", "lost connection");
                this.postEvent(new ConnectionEvent(this, ConnectionState.Started, ServerEventReason.NetworkLost));
                this.cancelHeartbeat();
            } else if (this.silentCount < 9 && this.state.equals(ConnectionState.Started)) {
                this.client.send(PacketBuilder.buildStartPacket());
            }
        }

    }

    /**
     * State Init lets postEvent accept events; the worker runnable is made once and reused by each
     * start.
     */
    public ServerComm(IServiceManagerListener listener) {
        this.state = ConnectionState.Init;
        this.timer = null;
        this.orientation = 0;
        this.connected = false;
        this.workerRunnable = new ServerCommRunnable(this);
        this.silentCount = 0;
        this.listener = listener;
    }
}
