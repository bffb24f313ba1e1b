// Stand-in for a hotel lock (or lift / access controller) and its serial module: over BLE through
// Robolectric's Bluetooth shadows (module 0: nibble frames 01..03 02..04; module 1, a name "Sy..":
// raw frames), or as the WiFi-serial module on a TCP port of 127.0.0.1 (raw frames). It checks each
// frame's checksum (a bad one gets no answer), keeps its own state and answers from it: a write
// with the status byte, a read with what was written before. Commands and bytes are the screens'.
package com.mivovik.handmachine.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

public class Lock {
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte OK = (byte) 0xFF, DONE = (byte) 0xFE, BAD_CMD = 0x04, BAD_KEY = 0x06;

    public final String address;
    public final int module;
    public String name;

    /** Base info as cmd 9 reports it (40 bytes; 16 for an old lock); clock and settings filled in on read. */
    public byte[] info = new byte[40];
    /** Unlock records, 5 bytes each (hotel) or 7 (app form: info[36] == 3). */
    public final List<byte[]> records = new ArrayList<byte[]>();
    public String key = "123456";
    public int unlocks, mode = 0x11, sound = 1, openTime = 15, ekeyMinutes, actionTime = 3, liftType, liftExtend,
            accessMode, devCounter, launch = 528, fireAlarm;
    public boolean paired;
    /** A command the controller refuses: it answers it with no data. */
    public int refuses = -1;
    public byte[] sysId, publicData, ekey, liftNum, devParam, cardPswHead;
    public byte[] liftTable = new byte[8], timeTable = new byte[9];
    /** SSID, password, port, domain; work mode. */
    public String[] wifi;
    public int wifiMode;
    public final TreeMap<Integer, byte[]> roomCodes = new TreeMap<Integer, byte[]>(), cardPsw = new TreeMap<Integer, byte[]>();

    private long clockOffset = -86400000L; // a fresh lock runs a day behind
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic ch;
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private StringBuilder newName;
    private ServerSocket server;
    private volatile Socket client;

    public Lock(String name, String address) {
        this.name = name;
        this.address = address;
        module = name.length() > 2 && name.startsWith("Sy") ? 1 : 0;
        info[0] = 0x02;                    // key in normal position
        info[1] = (byte) 200;              // battery
        info[2] = 0x30;                    // error code '0'
        info[3] = 0x01;                    // room 101, BCD
        info[4] = 0x01;
        info[6] = 0x03;                    // cards 1 and 2, device type 0
        info[7] = (byte) 199;              // MC / SC / section
        info[8] = (byte) 199;
        info[9] = 12;
        System.arraycopy(new byte[]{'1', '0', '1'}, 0, info, 16, 3); // room "101", GBK reversed
        info[32] = 0x01;                   // version F01.02
        info[33] = 0x02;
        info[34] = 's';
        info[35] = 2;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    /** Hands this lock, under its current name, to every scan the app runs. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            cb.onLeScan(device, -60, new byte[0]);
        }
    }

    public boolean isConnected() {
        return gatt != null && !shadowOf(gatt).isClosed();
    }

    /** The lock's clock, in milliseconds. */
    public synchronized long time() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** Drops the BLE link, as the module does when reset. */
    public void dropLink() {
        if (isConnected()) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    // The app's connectGatt: the module answers with its serial service and connects a moment later.
    private void attach(BluetoothGatt g) {
        gatt = g;
        in.reset();
        app = shadowOf(g).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ch = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gt, int status, int state) {
                if (state == 0 && gt == gatt) {
                    gatt = null;
                }
                app.onConnectionStateChange(gt, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gt, int status) {
                app.onServicesDiscovered(gt, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gt, BluetoothGattCharacteristic c, int status) {
                take(c.getValue());
                app.onCharacteristicWrite(gt, c, status);
            }
        });
        main.post(() -> shadowOf(g).notifyConnection(address));
    }

    // One written piece (at most 20 bytes).
    private void take(byte[] piece) {
        if (newName != null) {
            newName.append(new String(piece));
            return;
        }
        if (new String(piece).startsWith("AT+NAME")) {
            newName = new StringBuilder(new String(piece).substring(7));
            main.post(() -> {
                name = newName.toString();
                newName = null;
                shadowOf(device).setName(name);
                dropLink();
            });
            return;
        }
        if (module == 0 ? piece[0] == 1 : in.size() == 0 && piece[0] == (byte) 0x90) {
            in.reset();
        } else if (in.size() == 0) {
            return;
        }
        in.write(piece, 0, piece.length);
        byte[] all = in.toByteArray();
        byte[] frame = all;
        if (module == 0) {
            if (piece[piece.length - 1] != 4) {
                return;
            }
            frame = fromNibbles(all);
        } else if (all.length < 3 || all.length < (all[2] & 0xff) + 4) {
            return;
        }
        in.reset();
        final byte[] reply = answer(frame);
        if (reply != null) {
            main.post(() -> send(reply));
        }
    }

    /** Notifies a frame to the app as the module does: nibble frames for module 0, in pieces of 20. */
    public void send(byte[] frame) {
        notify(module == 0 ? toNibbles(frame) : frame);
    }

    /** Notifies these bytes as they are, in pieces of 20. */
    public void notify(byte[] bytes) {
        for (int i = 0; i < bytes.length && isConnected(); i += 20) {
            ch.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
            app.onCharacteristicChanged(gatt, ch);
        }
    }

    /** The lock frames as the PC software does: 90 cmd len data chk. */
    public static byte[] frame(int cmd, byte[] data) {
        return PcSoftware.frame(cmd, data);
    }

    public static byte[] toNibbles(byte[] f) {
        int n = f.length + 2;
        byte[] w = new byte[2 * n];
        w[0] = 1;
        w[n - 1] = 3;
        w[n] = 2;
        w[2 * n - 1] = 4;
        for (int i = 0; i < f.length; i++) {
            w[1 + i] = (byte) (0x30 + (f[i] & 0x0F));
            w[n + 1 + i] = (byte) (0x30 + ((f[i] >> 4) & 0x0F));
        }
        return w;
    }

    private static byte[] fromNibbles(byte[] w) {
        int n = w.length / 2;
        if (w.length % 2 != 0 || n < 3 || w[n - 1] != 3 || w[n] != 2) {
            return null;
        }
        byte[] f = new byte[n - 2];
        for (int i = 0; i < f.length; i++) {
            f[i] = (byte) (((w[n + 1 + i] & 0x0F) << 4) | (w[1 + i] & 0x0F));
        }
        return f;
    }

    /** The reply frame to one frame of the app, or null when the frame is broken. */
    synchronized byte[] answer(byte[] f) {
        int sum = 0;
        for (int i = 0; f != null && i < f.length; i++) {
            sum += f[i];
        }
        if (f == null || (sum & 0xff) != 0 || f.length < 4 || f[0] != (byte) 0x90 || (f[2] & 0xff) != f.length - 4) {
            return null;
        }
        int cmd = f[1] & 0xff;
        if (cmd == refuses) {
            return frame(cmd, new byte[0]);
        }
        byte[] d = Arrays.copyOfRange(f, 3, f.length - 1);
        byte[] id4 = Arrays.copyOfRange(d, Math.min(4, d.length), d.length); // after a 4-byte operator code
        byte status = OK;
        switch (cmd) {
            case 0x02: // clock: system id, yy MM dd HH mm ss, weekday
                sysId = Arrays.copyOf(d, 4);
                Calendar c = Calendar.getInstance();
                c.set(2000 + d[4], d[5] - 1, d[6], d[7], d[8], d[9]);
                clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
                break;
            case 0x03: // room data 11, public data 32, counter 2, room number 16
                publicData = d;
                if (info.length == 40) {
                    System.arraycopy(d, 45, info, 16, 16);
                }
                break;
            case 0x04:
                mode = d[0];
                sound = d[1];
                openTime = d[2] & 0xff;
                if (info.length == 40) {
                    info[36] = d[0];
                }
                break;
            case 0x08: // param test: launch value, battery, clock
                return frame(cmd, cat(new byte[]{(byte) launch, (byte) (launch >> 8), info[1]}, clock()));
            case 0x09:
                byte[] out = info.clone();
                System.arraycopy(clock(), 0, out, 10, 6);
                return frame(cmd, out);
            case 0x0D: // zero-ended ssid, password, port, domain, then mode
                String[] s = new String(d).split("\0", -1);
                wifi = Arrays.copyOf(s, 4);
                wifiMode = s[4].charAt(0);
                break;
            case 0x14:
                liftNum = id4;
                break;
            case 0x15:
                liftTable = id4;
                break;
            case 0x16:
                return frame(cmd, liftTable);
            case 0x17:
                timeTable = id4;
                break;
            case 0x18:
                return frame(cmd, timeTable);
            case 0x19:
                actionTime = id4[0] & 0xff;
                break;
            case 0x1A:
                return frame(cmd, new byte[]{(byte) actionTime});
            case 0x1B:
                liftType = id4[0] & 0xff;
                break;
            case 0x1C:
                liftExtend = id4[0] & 0xff;
                break;
            case 0x1D:
                accessMode = id4[0] & 0xff;
                break;
            case 0x1E:
                key = ascii(id4);
                break;
            case 0x1F:
                if (!ascii(d).equals(key)) {
                    status = BAD_KEY;
                } else {
                    unlocks++;
                }
                break;
            case 0x20: // mc, sc, skey, e-key match, fire alarm
                info[7] = d[0];
                info[8] = d[1];
                if (info.length == 40) {
                    info[34] = d[2];
                    info[35] = d[3];
                }
                fireAlarm = d[4];
                break;
            case 0x21: // counter, then up to 32 of (index LE, code 4); a short frame is the last
                int n = (d.length - 2) / 6;
                for (int i = 0; i < n; i++) {
                    roomCodes.put((d[2 + 6 * i] & 0xff) | (d[3 + 6 * i] & 0xff) << 8, Arrays.copyOfRange(d, 4 + 6 * i, 8 + 6 * i));
                }
                status = n == 32 ? OK : DONE;
                break;
            case 0x22:
                cardPswHead = d;
                cardPsw.clear();
                break;
            case 0x23: // an entry, its index last
                cardPsw.put(d[d.length - 1] & 0xff, d);
                return frame(cmd, new byte[]{OK, d[d.length - 1]});
            case 0x24: // 4 key bytes, minutes LE
                ekey = Arrays.copyOf(d, 4);
                ekeyMinutes = (d[4] & 0xff) | (d[5] & 0xff) << 8;
                break;
            case 0x25:
                devCounter = (d[0] & 0xff) | (d[1] & 0xff) << 8 | (d[2] & 0xff) << 16 | (d[3] & 0xff) << 24;
                break;
            case 0x26:
                devParam = d;
                break;
            case 0x27:
                paired = true;
                break;
            default:
                if (cmd >= 0x80 && cmd < 0xA0) { // record page: 32 of 5 bytes, or 16 of 7 in app form
                    boolean appForm = info.length == 40 && info[36] == 3;
                    int len = appForm ? 7 : 5, per = appForm ? 16 : 32;
                    byte[] page = new byte[len * per];
                    Arrays.fill(page, (byte) 0xFF);
                    for (int i = 0; i < per && (cmd - 0x80) * per + i < records.size(); i++) {
                        System.arraycopy(records.get((cmd - 0x80) * per + i), 0, page, i * len, len);
                    }
                    return frame(cmd, page);
                }
                status = BAD_CMD;
        }
        return frame(cmd, new byte[]{status});
    }

    private byte[] clock() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time());
        return new byte[]{(byte) (c.get(Calendar.YEAR) % 100), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    private static String ascii(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) {
            n++;
        }
        return new String(b, 0, n);
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Starts the WiFi-serial module on 127.0.0.1; returns its port. One client at a time, raw frames. */
    public int listen() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    client = s;
                    DataInputStream rd = new DataInputStream(s.getInputStream());
                    OutputStream wr = s.getOutputStream();
                    while (true) {
                        byte[] head = new byte[3];
                        rd.readFully(head);
                        byte[] f = Arrays.copyOf(head, (head[2] & 0xff) + 4);
                        rd.readFully(f, 3, f.length - 3);
                        byte[] reply = answer(f);
                        if (reply != null) {
                            wr.write(reply);
                        }
                    }
                } catch (IOException e) {
                    // the client left, or close()
                }
            }
        }, "lock-wifi");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    /** Stops the WiFi module, dropping its client. */
    public void close() throws IOException {
        if (server != null) {
            server.close();
        }
        if (client != null) {
            client.close();
        }
    }
}
