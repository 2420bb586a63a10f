/*
 * Stand-in for the receiver program on the PC, which can't be had. Start it with
 *     java stubs/receiver/Receiver.java [id]
 * (id: four hex digits, 0A0B when none is given). It listens on every local address, 127.0.0.1
 * included: it answers discovery probes on UDP 5455, serves the control connection on TCP 5456,
 * and counts the RTP packets that reach UDP 5454. A line "stop" on its input ends the cast from
 * the receiver's side.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

public class Receiver {
    static final int RTP_PORT = 5454;
    static final int DISCOVERY_PORT = 5455;
    static final int CONTROL_PORT = 5456;
    static Socket control;

    public static void main(String[] args) throws IOException {
        String id = args.length > 0 ? args[0] : "0A0B";
        int value = Integer.parseInt(id, 16);
        DatagramSocket discovery = new DatagramSocket(DISCOVERY_PORT);
        DatagramSocket rtp = new DatagramSocket(RTP_PORT);
        ServerSocket server = new ServerSocket(CONTROL_PORT);
        start(() -> answerProbes(discovery, value));
        start(() -> countRtp(rtp));
        start(Receiver::readCommands);
        System.out.println("receiver " + id + " listening");
        while (true) {
            Socket s = server.accept();
            synchronized (Receiver.class) {
                control = s;
            }
            System.out.println("connected " + s.getInetAddress().getHostAddress());
            serve(s);
            System.out.println("disconnected");
        }
    }

    static void start(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    static byte[] packet(int... bytes) {
        byte[] p = new byte[24];
        for (int i = 0; i < bytes.length; i++)
            p[i] = (byte) bytes[i];
        return p;
    }

    static int littleEndian(byte[] p, int at) {
        return (p[at] & 255) | (p[at + 1] & 255) << 8 | (p[at + 2] & 255) << 16 | (p[at + 3] & 255) << 24;
    }

    static void answerProbes(DatagramSocket socket, int id) {
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                socket.receive(probe);
                if (probe.getLength() >= 2 && buffer[0] == 117 && buffer[1] == 49) {
                    byte[] reply = packet(116, 50, 2, id >> 8, id);
                    socket.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
                    System.out.println("probe from " + probe.getAddress().getHostAddress());
                }
            }
        } catch (IOException e) {
            System.out.println("discovery: " + e);
        }
    }

    static void countRtp(DatagramSocket socket) {
        byte[] buffer = new byte[65536];
        long count = 0;
        try {
            while (true) {
                socket.receive(new DatagramPacket(buffer, buffer.length));
                System.out.println("rtp packets " + ++count);
            }
        } catch (IOException e) {
            System.out.println("rtp: " + e);
        }
    }

    static void readCommands() {
        try {
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = input.readLine()) != null; ) {
                if (line.trim().equals("stop"))
                    send(packet(116, 36));
            }
        } catch (IOException e) {
            System.out.println("input: " + e);
        }
    }

    static synchronized void send(byte[] p) {
        try {
            if (control != null) {
                OutputStream out = control.getOutputStream();
                out.write(p);
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("send: " + e);
        }
    }

    static void serve(Socket s) {
        byte[] p = new byte[24];
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                in.readFully(p);
                if (p[0] != 117)
                    continue;
                switch (p[1]) {
                    case 51:
                        System.out.println("config " + littleEndian(p, 2) + " " + littleEndian(p, 6) + " "
                                + littleEndian(p, 10) + " " + littleEndian(p, 14) + " mode " + p[18]);
                        send(packet(116, 50, 1));
                        break;
                    case 50:
                        System.out.println("start");
                        send(packet(116, 37));
                        break;
                    case 38:
                        System.out.println("set rotation " + p[2] + " sequence " + littleEndian(p, 3));
                        break;
                    case 36:
                        System.out.println("stop");
                        return;
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        } finally {
            synchronized (Receiver.class) {
                control = null;
            }
        }
    }
}
