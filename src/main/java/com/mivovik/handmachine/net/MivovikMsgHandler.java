/*
 * Handles an Apache MINA session with a PC client that sends command frames as MsgReciver and gets
 * MsgSent replies. messageReceived routes each frame. Commands with high nibble 8 become
 * room-record upload replies built by uploadRoomRecord, and the clear command wipes device data.
 * Every other frame is stored by savePcData, after the first such frame of the session clears the
 * old PC data. sessionClosed then copies the downloaded data into the user data and resets the
 * per-session flags, counters and lists. Each lifecycle event ends by notifying the
 * onMivovikUsbCallback.
 */
package com.mivovik.handmachine.net;

import android.content.Context;
import android.util.Log;

import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.model.PcDataModel;
import com.mivovik.handmachine.model.RoomRecordModel;
import com.mivovik.handmachine.protocol.MsgReciver;
import com.mivovik.handmachine.protocol.MsgSent;
import com.mivovik.handmachine.protocol.MivovikUsbProtocol;
import com.mivovik.handmachine.utils.DateHelper;
import com.mivovik.handmachine.utils.LogUtils;
import com.mivovik.handmachine.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class MivovikMsgHandler extends IoHandlerAdapter {

    private Context context;
    private DBHelper db;
    /**
     * Records for the room now being uploaded; only element 0 is read when a reply is built.
     */
    private List<RoomRecordModel> roomRecordList;
    /**
     * Shared by every uploadRoomRecord call and reset before each reply is built, so one reply's
     * bytes never prefix the next.
     */
    private ByteArrayOutputStream sendBuf;
    /**
     * Collects lift-name bytes across frames until recvCount reaches the frame count.
     */
    private ByteArrayOutputStream recvBuf;

    /**
     * True while an upload cycle for oldRoomNum is running. It also stops sessionClosed from
     * copying PC data into user data.
     */
    private boolean isGetRoomRecord = false;
    /**
     * Set by the first stored PC frame of a session, so only that frame triggers db.clearPcData.
     * sessionClosed clears it.
     */
    private boolean isDelPcData = false;
    private byte[] oldRoomNum = new byte[MivovikUsbProtocol.LENGHT_ROOM_NUM];
    /**
     * Becomes 1 once a room-right frame is saved. sessionClosed writes it and then resets it to 0.
     */
    private int pcDataVersion = 0;


    private onMivovikUsbCallback callback;

    /**
     * Creates its own DBHelper from the context. The callback must not be null, because every
     * session event calls it.
     */
    public MivovikMsgHandler(Context context, onMivovikUsbCallback callback) {
        super();
        this.context = context;
        this.db = new DBHelper(context);
        this.callback = callback;

        roomRecordList = new ArrayList<>();
        sendBuf = new ByteArrayOutputStream();
        recvBuf = new ByteArrayOutputStream();

    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        MsgReciver msgReciver = (MsgReciver) message;
        LogUtils.i("MivovikMsgHandler", String.format("reciver client[%s]\ncmd:[%s]\ndata:[%s]",
                session.getRemoteAddress(), StringUtil.byte2hex(msgReciver.cmd), StringUtil.byte2hex(msgReciver.data)));
        // Commands whose high nibble is 8 are upload requests, and the low nibble carries the
        // frame index. For example, 0x83 & 0xF0 = 0x80, so 0x83 comes here with index 3.
        if ((msgReciver.cmd & 0xF0) == 0x80) {
            MsgSent sent = uploadRoomRecord(msgReciver);
            // A request of the wrong length gets no reply.
            if (sent != null)
                session.write(sent);
        } else if (msgReciver.cmd == MivovikUsbProtocol.CMD_CLEAR_OPEN_RECORD) {
            // 清空屏幕机数据
            db.clearDevData();
            session.write(MsgSent.getRslSueccse4Reciver(msgReciver));
        } else {
            if (!isDelPcData) {
                //第一次收到PC数据的时候，做清空缓存重新再存一份动作
                db.clearPcData();
                isDelPcData = true;
            }
            // The success reply is written even when savePcData stores nothing, as happens for an
            // unknown command or a frame that fails its length check.
            savePcData(msgReciver);
            session.write(MsgSent.getRslSueccse4Reciver(msgReciver));
        }
        // The callback gets the raw frame only after the reply has been handed to session.write.
        callback.onReciever(message);
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        // The only String this handler writes is the sessionOpened greeting. Any other message is
        // cast to MsgSent.
        if (message instanceof String) {
            LogUtils.i("MivovikMsgHandler", String.format("send [%s] msg:%s", session.getRemoteAddress(), message.toString()));
        } else {
            MsgSent msgSent = (MsgSent) message;
            LogUtils.i("MivovikMsgHandler", String.format("send client[%s]\nmsg:[%s]",
                    session.getRemoteAddress(), StringUtil.byte2hex(msgSent.getByteArray()))
            );
        }
        callback.onSent(message);

    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        LogUtils.i("MivovikMsgHandler", String.format("client [%s] disconnect!", session.getRemoteAddress()));

        // The stored room-code entry is read back only for logging and does not affect what
        // follows.
        PcDataModel model = db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_ROOM_CODE);
        if (model != null) {
            Log.i("MivovikMsgHandler", String.format("read db \ncmd:[%s]\ndata:[%s]",
                    StringUtil.byte2hex(model.getCmd()), StringUtil.byte2hex(model.getData().toByteArray())));
        }
        // Resetting here makes the first PC frame of the next session clear the PC data again.
        isDelPcData = false;
        roomRecordList.clear();
        // When PC data exists and no record upload was in progress, it replaces the user data and
        // is stamped with pcDataVersion. When none exists, the user copy is deleted too.
        if (db.havePcData()) {
            if (!isGetRoomRecord) {
                // 传完所有房卡授权数据之后覆盖一次用户信息的房卡信息
                db.relaceUserPcDate();
                db.updatePcDataVersion(pcDataVersion);
                // When cache expiry is enabled, the stored expiry is the current time plus
                // Settings.getCacheHours() hours.
                if (Settings.isCacheOverEnable()) {
                    Settings.putString("cache_overtime_timestamp",
                            DateHelper.getNowDateTimeAfterHours(Settings.getCacheHours()));
                }
            }
        } else {
            db.deleteUserPcDate();
        }
        isGetRoomRecord = false;
        pcDataVersion = 0;
        // Drops a half-received lift-name group so it cannot mix with frames from the next
        // session.
        recvCount = 0;

        callback.onClose();
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
        LogUtils.i("MivovikMsgHandler", String.format("client [%s] connect!", session.getRemoteAddress()));
        callback.onCreadted();
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        LogUtils.i("MivovikMsgHandler", String.format("client [%s] open connect!", session.getRemoteAddress()));

        // A plain greeting string goes out before any frame is exchanged, and messageSent logs it
        // as text.
        session.write("MIVOVIK_OK");
        callback.onOpen();
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        Log.i("MivovikMsgHandler", "Client idle!");
        callback.onIdle();
    }

    /**
     * Stores one downloaded frame according to its command. Frames with an unexpected length are
     * ignored without an error.
     */
    private void savePcData(MsgReciver msgReciver) {
        // Public and date frames are passed whole to db.relacePcData.
        if (msgReciver.cmd == MivovikUsbProtocol.CMD_DOWNLOAD_PUBLIC || msgReciver.cmd == MivovikUsbProtocol.CMD_DOWNLOAD_DATE) {
            db.relacePcData(msgReciver);
        } else if (msgReciver.cmd == MivovikUsbProtocol.CMD_DOWNLOAD_ROOM_CODE) {
            // 保存房卡数据
            if (msgReciver.data.length >= MivovikUsbProtocol.LENGHT_1_FRAME_ROOM_CODE + MivovikUsbProtocol.LENGHT_1_FRAME_INDEX) {
                byte[] roomCode = new byte[MivovikUsbProtocol.LENGHT_1_FRAME_ROOM_CODE];
                for (int i = 0; i < MivovikUsbProtocol.LENGHT_1_FRAME_ROOM_CODE; i++) {
                    roomCode[i] = msgReciver.data[MivovikUsbProtocol.LENGHT_1_FRAME_INDEX + i];
                }
                db.insertPcRoomCodeData(roomCode);
            }
        } else if (msgReciver.cmd == MivovikUsbProtocol.CMD_DOWNLOAD_LIFT_NUM) {
            // 保存楼层数据（每层一帧数据）
            if (msgReciver.data.length == MivovikUsbProtocol.LENGHT_1_FRAME_LIFT_NUM) {
                // Byte 0 is the lift number, and the lift data is read from offset
                // LENGHT_LIFT_NUM.
                byte liftNum = msgReciver.data[0];
                byte[] liftData = new byte[MivovikUsbProtocol.LENGHT_LIFT_NUM_DATA];
                for (int i = 0; i < MivovikUsbProtocol.LENGHT_LIFT_NUM_DATA; i++) {
                    liftData[i] = msgReciver.data[MivovikUsbProtocol.LENGHT_LIFT_NUM + i];
                }
                db.relacePcLiftNumData(liftNum, liftData);
            }
        } else if (msgReciver.cmd == MivovikUsbProtocol.CMD_DOWNLOAD_LIFT_NAME) {
            // 保存楼层名称数据（多帧拼接后保存）
            if (msgReciver.data.length == MivovikUsbProtocol.LENGHT_1_FRAME_LIFT_NAME) {
                // The buffer is reset only at the start of a group, so the bytes of
                // LENGHT_LIFT_NAME_FRAME_NUM consecutive frames are concatenated.
                if (recvCount == 0) {
                    recvBuf.reset();
                }
                recvCount++;
                byte liftNum = msgReciver.data[0];
                for (int i = 0; i < MivovikUsbProtocol.LENGHT_LIFT_NAME_DATA; i++) {
                    recvBuf.write(msgReciver.data[MivovikUsbProtocol.LENGHT_LIFT_NUM + i]);
                }
                // The save uses the lift number from the last frame of the group, then the count
                // restarts. Frames of other commands arriving in between do not reset the group.
                if (recvCount >= MivovikUsbProtocol.LENGHT_LIFT_NAME_FRAME_NUM) {
                    db.relacePcLiftNameData(liftNum, recvBuf.toByteArray());
                    recvCount = 0;
                }
            }
        } else if (msgReciver.cmd == MivovikUsbProtocol.CMD_DOWNLOAD_OPEN_RIGHT) {
            // 保存房间数据，每个房间一帧数据
            if (msgReciver.data.length == MivovikUsbProtocol.LENGHT_1_FRAME_ROOM_RIGHT) {
                byte[] roomNum = new byte[MivovikUsbProtocol.LENGHT_ROOM_NUM];
                byte[] roomData = new byte[MivovikUsbProtocol.LENGHT_ROOM_DATA];
                byte[] roomRight = new byte[MivovikUsbProtocol.LENGHT_ROOM_RIGHT];
                // The frame is laid out as room data, then room right, then room number. Indexes
                // below LENGHT_ROOM_DATA fill roomData. Those below LENGHT_1_FRAME_ROOM_RIGHT
                // minus LENGHT_ROOM_NUM fill roomRight, and the tail fills roomNum, offset by both
                // earlier lengths.
                for (int i = 0; i < MivovikUsbProtocol.LENGHT_1_FRAME_ROOM_RIGHT; i++) {
                    if (i < MivovikUsbProtocol.LENGHT_ROOM_DATA) {
                        roomData[i] = msgReciver.data[i];
                    } else if (i >= MivovikUsbProtocol.LENGHT_ROOM_DATA
                            &&  i < MivovikUsbProtocol.LENGHT_1_FRAME_ROOM_RIGHT - MivovikUsbProtocol.LENGHT_ROOM_NUM) {
                        roomRight[i - MivovikUsbProtocol.LENGHT_ROOM_DATA] = msgReciver.data[i];
                    } else {
                        roomNum[i -MivovikUsbProtocol.LENGHT_ROOM_DATA - MivovikUsbProtocol.LENGHT_ROOM_RIGHT] = msgReciver.data[i];
                    }
                }

                // Marks that room rights arrived in this session. sessionClosed stores this
                // version with the user data.
                pcDataVersion = 1;
                db.relacePcRoomRightData(roomNum, roomData , roomRight, pcDataVersion);
            }

        }
    }

    /**
     * Counts lift-name frames in the current group; 0 means the next frame starts a new group.
     */
    private int recvCount = 0;

    /**
     * Builds one reply frame of a room's record, or returns null when the request length is wrong.
     */
    private MsgSent uploadRoomRecord(MsgReciver msgReciver) {
        // The low nibble is the frame index, from 0 to 15.
        int index = msgReciver.cmd & 0x0F;
        if (msgReciver.data.length != MivovikUsbProtocol.LENGHT_ROOM_RECORD_REQUEST) {
            return null;
        }
        byte[] roomNum = new byte[MivovikUsbProtocol.LENGHT_ROOM_NUM];
        // The room number is read from offset 4 of the request onward.
        for (int i = 4; i < msgReciver.data.length; i++) {
            roomNum[i - 4] = msgReciver.data[i];
        }

        // A request for a different room ends the current cycle, so an index-0 request can reload
        // records.
        if (isGetRoomRecord) {
            if (!Arrays.equals(oldRoomNum, roomNum)) {
                isGetRoomRecord = false;
            }
        }

        // Index 0 starts a cycle only when none is running for this room. Repeating index 0 for
        // the same room reuses the list already loaded.
        if (index == 0x00 && !isGetRoomRecord) {
            //循环开始
            roomRecordList.clear();
            // Records are looked up by the room number written as a hex string.
            roomRecordList.addAll(db.getRoomRecord(StringUtil.byte2hex(roomNum)));
            isGetRoomRecord = true;
            oldRoomNum = Arrays.copyOf(roomNum, MivovikUsbProtocol.LENGHT_ROOM_NUM);
        }

        MsgSent sent = new MsgSent();

        sendBuf.reset();
        if (roomRecordList.size() > 0) {
            RoomRecordModel model = roomRecordList.get(0);
            // The index selects a slice of LENGHT_1_FRAME_ROOM_RECORD bytes starting at index
            // times that length. Index 2, for example, reads from 2L up to 3L, and that range must
            // end inside the record or zeros are sent instead.
            if (MivovikUsbProtocol.LENGHT_1_FRAME_ROOM_RECORD * index
                    <= model.getRoomRecord().length - MivovikUsbProtocol.LENGHT_1_FRAME_ROOM_RECORD) {
                for (int i = 0; i < MivovikUsbProtocol.LENGHT_1_FRAME_ROOM_RECORD; i++) {
                    sendBuf.write(model.getRoomRecord()[MivovikUsbProtocol.LENGHT_1_FRAME_ROOM_RECORD * index + i]);
                }
            } else {
                for (int i = 0; i < MivovikUsbProtocol.LENGHT_1_FRAME_ROOM_RECORD; i++) {
                    sendBuf.write(0);
                }
            }
            // The record's room number and its date converted to bytes follow the slice. A write
            // failure is only printed.
            try {
                sendBuf.write(model.getRoomNum());
                sendBuf.write(DateHelper.getDateBytes(model.getRecordDate()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // With no records the reply is all zeros covering the slice and room-number lengths,
            // with no date bytes.
            for (int i = 0; i < MivovikUsbProtocol.LENGHT_1_FRAME_ROOM_RECORD + MivovikUsbProtocol.LENGHT_ROOM_NUM; i++) {
                sendBuf.write(0);
            }
        }
        // The payload is wrapped by getRslUpLoadPack together with the request's own command byte.
        sent.writeData(MivovikUsbProtocol.getRslUpLoadPack(msgReciver.cmd, sendBuf.toByteArray()));


        return sent;
    }

    /**
     * Receives each session event after the handler has done its own work: one method per MINA
     * lifecycle step plus received and sent messages.
     */
    public interface onMivovikUsbCallback {
        void onOpen();
        void onClose();
        void onReciever(Object msg);
        void onSent(Object msg);
        void onCreadted();
        void onIdle();

    }
}
