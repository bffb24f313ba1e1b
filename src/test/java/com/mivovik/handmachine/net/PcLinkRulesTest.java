package com.mivovik.handmachine.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.devices.PcSoftware;
import com.mivovik.handmachine.reciever.PCRiciever;
import com.mivovik.handmachine.service.MivovikUsbService;
import com.mivovik.handmachine.service.MivovikWifiTransService;
import com.mivovik.handmachine.utils.DateHelper;
import com.mivovik.handmachine.utils.StringUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

/** The rules the PC link's jobs rest on, over a socket to the phone's server. */
@RunWith(RobolectricTestRunner.class)
public class PcLinkRulesTest {

    private final ServiceController<MivovikUsbService> usb = Robolectric.buildService(MivovikUsbService.class).create().startCommand(0, 1);
    private final DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());

    @After
    public void stopService() {
        usb.destroy();
    }

    @Test
    public void framesAreTakenWholeInStepAndAckedWithTheirIndex() throws Exception {
        List<byte[]> hotel = PcSoftware.hotel();
        byte[] room = hotel.get(hotel.size() - 1); // 0F, room index 4
        PcSoftware pc = new PcSoftware(PcSoftware.USB_PORT);

        // a frame split across reads is acked once whole
        pc.write(Arrays.copyOf(room, 70));
        pc.setTimeout(300);
        try {
            pc.readFrame();
            fail("acked part of a frame");
        } catch (SocketTimeoutException expected) {
        }
        pc.setTimeout(5000);
        pc.write(Arrays.copyOfRange(room, 70, room.length));
        assertEquals("900F03FF04005B", PcSoftware.hex(pc.readFrame()));

        // the checksum is skipped, not checked: a bad one is taken, and the next frame read in step
        byte[] pub = hotel.get(0).clone();
        pub[pub.length - 1] ^= 0x55;
        byte[] liftName = hotel.get(hotel.size() - 6); // 0E, lift 2
        byte[] both = Arrays.copyOf(pub, pub.length + liftName.length);
        System.arraycopy(liftName, 0, both, pub.length, liftName.length);
        pc.write(both);
        assertEquals("900101FF6F", PcSoftware.hex(pc.readFrame()));
        assertEquals("900E02FF025F", PcSoftware.hex(pc.readFrame()));

        // a record request of the wrong length gets no reply; the link goes on
        pc.write(PcSoftware.frame(0x80, new byte[4]));
        assertEquals("900201FF6E", PcSoftware.hex(pc.send(hotel.get(1))));
        pc.close();
        assertArrayEquals(Arrays.copyOfRange(pub, 3, pub.length - 1), db.getPcData((byte) 1).getData().toByteArray());
        assertNotNull(db.getPcRoomRight(StringUtil.roomNum2GBK("贵宾楼301")));
    }

    @Test
    public void aServerStartedTwiceFreesItsPortWhenStopped() throws Exception {
        usb.startCommand(0, 2).destroy();
        Robolectric.buildService(MivovikWifiTransService.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
        new ServerSocket(PcSoftware.USB_PORT).close();
        new ServerSocket(PcSoftware.WIFI_PORT).close();
    }

    @Test
    public void theAnnouncementGoesOnlyToAWholeIpAddress() {
        assertTrue(StringUtil.isIP("192.168.1.100"));
        assertFalse(StringUtil.isIP("192.168.1.1000"));
    }

    private void session(List<byte[]> frames) throws Exception {
        int[] closed = PcLink.count(PCRiciever.PC_ONCLOSED_ACTION);
        PcSoftware pc = new PcSoftware(PcSoftware.USB_PORT);
        pc.upload(frames);
        pc.close();
        PcLink.await(() -> closed[0] == 1);
    }

    /** The time is now plus these hours, within a minute. */
    static void assertNow(String time, int hours) {
        assertTrue(time, Math.abs(DateHelper.getTimeDifferenceSec(DateHelper.getNowDateTimeAfterHours(hours), time)) < 60);
    }

    @Test
    public void onCloseThePcDateVersionAndCountdownFollowWhatCame() throws Exception {
        List<byte[]> hotel = PcSoftware.hotel();
        session(hotel.subList(0, 2)); // public and system data, no rooms: V10
        assertNow(db.getUserPcDate(), 0);
        assertEquals(0, db.getUserPcDataVersion());
        assertNow(Settings.getString("cache_overtime_timestamp"), 48);

        session(hotel.subList(2, 3)); // room codes only: the upload before is gone, no PC data left
        assertFalse(db.havePcData());
        assertNull(db.getUserPcDate());

        Settings.putBoolean(Settings.CACHE_OVERTIME, false);
        Settings.putString("cache_overtime_timestamp", "");
        session(hotel); // rooms: V16; no countdown while it is off
        assertNow(db.getUserPcDate(), 0);
        assertEquals(1, db.getUserPcDataVersion());
        assertEquals("", Settings.getString("cache_overtime_timestamp"));

        session(hotel.subList(0, 2)); // a later upload without rooms to the same server: V10 again
        assertEquals(0, db.getUserPcDataVersion());
    }
}
