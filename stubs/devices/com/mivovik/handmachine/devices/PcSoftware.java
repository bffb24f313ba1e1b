// Stands in for the hotel PC software: a TCP client of the phone's PC servers on 127.0.0.1 that
// uploads the hotel's frames (pc_upload.hex), reads the unlock records back, clears them, and
// answers the phone's UDP announcement "ip&code" on port 9898.
package com.mivovik.handmachine.devices;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

public class PcSoftware implements Closeable {
    public static final int USB_PORT = 9999;
    public static final int WIFI_PORT = 7979;
    public static final int ANNOUNCE_PORT = 9898;
    public static final String GREETING = "MIVOVIK_OK";
    public static final int PAGE = 160;

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;

    /** Connects to the phone's port on this machine and reads its greeting. */
    public PcSoftware(int port) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5000);
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        byte[] hello = new byte[GREETING.length()];
        in.readFully(hello);
        if (!GREETING.equals(new String(hello, "US-ASCII"))) {
            throw new IOException("greeting " + new String(hello, "US-ASCII"));
        }
    }

    /** The hotel's frames, in the order the PC sends them. */
    public static List<byte[]> hotel() throws IOException {
        List<byte[]> frames = new ArrayList<byte[]>();
        BufferedReader r = new BufferedReader(new InputStreamReader(
                PcSoftware.class.getResourceAsStream("pc_upload.hex"), "UTF-8"));
        for (String line; (line = r.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            byte[] b = new byte[line.length() / 2];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) Integer.parseInt(line.substring(2 * i, 2 * i + 2), 16);
            }
            frames.add(b);
        }
        r.close();
        return frames;
    }

    /** Connects, uploads the whole hotel (each frame acked) and disconnects. */
    public static void upload(int port) throws IOException {
        PcSoftware pc = new PcSoftware(port);
        try {
            pc.upload(hotel());
        } finally {
            pc.close();
        }
    }

    /** Connects, reads a room's records (pages 0x80..0x8F), clears the phone's records, disconnects. */
    public static Records requestRecords(int port, String room) throws IOException {
        PcSoftware pc = new PcSoftware(port);
        try {
            Records records = pc.readRecords(room);
            pc.clearRecords();
            return records;
        } finally {
            pc.close();
        }
    }

    /**
     * Listens for the phone's announcement "ip&code" with this code, then connects to the
     * announced address (this machine only) on the WiFi port; the task gives the connection.
     */
    public static FutureTask<PcSoftware> answerAnnouncement(final String code) throws IOException {
        final DatagramSocket udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), ANNOUNCE_PORT));
        udp.setSoTimeout(10000);
        FutureTask<PcSoftware> task = new FutureTask<PcSoftware>(() -> {
            String[] msg;
            try {
                do {
                    DatagramPacket p = new DatagramPacket(new byte[64], 64);
                    udp.receive(p);
                    msg = new String(p.getData(), 0, p.getLength(), "US-ASCII").split("&");
                } while (msg.length != 2 || !msg[1].equals(code));
            } finally {
                udp.close();
            }
            if (!InetAddress.getByName(msg[0]).isLoopbackAddress()) {
                throw new IOException("not this machine: " + msg[0]);
            }
            return new PcSoftware(WIFI_PORT);
        });
        new Thread(task, "pc-software").start();
        return task;
    }

    /** Sends each frame and checks that the phone acks it (with the frame's index). */
    public void upload(List<byte[]> frames) throws IOException {
        for (byte[] f : frames) {
            byte[] reply = send(f);
            if (!Arrays.equals(reply, ack(f))) {
                throw new IOException("ack " + hex(reply) + " for " + hex(Arrays.copyOf(f, 5)));
            }
        }
    }

    /** Writes a frame and reads the phone's reply. */
    public byte[] send(byte[] frame) throws IOException {
        write(frame);
        return readFrame();
    }

    /** Writes bytes as they are (part of a frame, a bad frame). */
    public void write(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }

    /** How long a read waits for the phone before SocketTimeoutException (5 s at first). */
    public void setTimeout(int ms) throws IOException {
        socket.setSoTimeout(ms);
    }

    /** Reads one frame and checks its start byte and checksum. */
    public byte[] readFrame() throws IOException {
        byte[] head = new byte[3];
        in.readFully(head);
        byte[] f = Arrays.copyOf(head, (head[2] & 0xff) + 4);
        in.readFully(f, 3, f.length - 3);
        if (f[0] != (byte) 0x90 || chk(f, f.length - 1) != f[f.length - 1]) {
            throw new IOException("bad frame " + hex(f));
        }
        return f;
    }

    /** Asks for all 16 record pages of a room (named as in the room rights). */
    public Records readRecords(String room) throws IOException {
        byte[] pub = hotel().get(0);
        byte[] req = new byte[20];
        System.arraycopy(pub, 3, req, 0, 4);
        System.arraycopy(roomNum(room), 0, req, 4, 16);
        Records r = new Records();
        r.data = new byte[16 * PAGE];
        for (int i = 0; i < 16; i++) {
            byte[] reply = send(frame(0x80 + i, req));
            int len = reply[2] & 0xff;
            if (reply[1] != (byte) (0x80 + i) || len < PAGE + 16) {
                throw new IOException("record reply " + hex(reply));
            }
            System.arraycopy(reply, 3, r.data, i * PAGE, PAGE);
            r.roomNum = Arrays.copyOfRange(reply, 3 + PAGE, 3 + PAGE + 16);
            r.date = len > PAGE + 16 ? Arrays.copyOfRange(reply, 3 + PAGE + 16, 3 + len) : null;
        }
        return r;
    }

    /** Clears the records the phone has read from locks (cmd 0x10). */
    public void clearRecords() throws IOException {
        byte[] f = frame(0x10, new byte[0]);
        byte[] reply = send(f);
        if (!Arrays.equals(reply, ack(f))) {
            throw new IOException("clear ack " + hex(reply));
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /** A room's unlock records as the phone sent them: 16 pages, the room number and the date read (yy MM dd HH mm ss). */
    public static class Records {
        public byte[] data;
        public byte[] roomNum;
        public byte[] date;
    }

    /** The ack the phone owes for a frame: FF, then the frame index (0C, 0F) or lift (0D, 0E). */
    public static byte[] ack(byte[] f) {
        int cmd = f[1] & 0xff;
        int n = cmd == 0x0C || cmd == 0x0F ? 2 : cmd == 0x0D || cmd == 0x0E ? 1 : 0;
        byte[] d = new byte[1 + n];
        d[0] = (byte) 0xFF;
        System.arraycopy(f, 3, d, 1, n);
        return frame(cmd, d);
    }

    public static byte[] frame(int cmd, byte[] data) {
        byte[] f = new byte[data.length + 4];
        f[0] = (byte) 0x90;
        f[1] = (byte) cmd;
        f[2] = (byte) data.length;
        System.arraycopy(data, 0, f, 3, data.length);
        f[f.length - 1] = chk(f, f.length - 1);
        return f;
    }

    /** Makes the sum of the first n bytes and this one 0 (mod 256). */
    public static byte chk(byte[] f, int n) {
        int s = 0;
        for (int i = 0; i < n; i++) {
            s += f[i];
        }
        return (byte) -s;
    }

    /** A room name as the PC sends it: GBK, bytes reversed, zero-padded to 16. */
    public static byte[] roomNum(String room) {
        byte[] g = room.getBytes(Charset.forName("GBK"));
        byte[] r = new byte[16];
        for (int i = 0; i < g.length; i++) {
            r[i] = g[g.length - 1 - i];
        }
        return r;
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xff));
        }
        return sb.toString();
    }
}
