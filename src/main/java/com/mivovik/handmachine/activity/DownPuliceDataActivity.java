/*
 * Lists the rooms stored in the local database and sends data to the connected device over BLE:
 * either the phone's current time, or, for a tapped room, a block of shared data followed by that
 * room's codes. Tapping a room sends one CMD_DOWNLOAD_PUBLIC frame. Each success reply then drives
 * bleReciverData to send the next CMD_DOWNLOAD_ROOM_CODE frame until the code list is used up. The
 * inherited sentCMD and sentData, together with the counter, list and index fields here, carry
 * this exchange from the click handler to the reply handler. A single progress dialog follows
 * every step.
 */
package com.mivovik.handmachine.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.adapter.RoomAdapter;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.model.RoomCodeModel;
import com.mivovik.handmachine.model.RoomModel;
import com.mivovik.handmachine.model.RoomRightModel;
import com.mivovik.handmachine.protocol.MivovikUsbProtocol;
import com.mivovik.handmachine.utils.StringUtil;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class DownPuliceDataActivity extends BaseBleActivity {
    private TextView btnSyncTime;

    private ListView roomLv;
    private EditText txtSearch;
    private RoomAdapter adapter;

    private CustomProgressDialog loadDialog;
    private DBHelper db;

    /**
     * Rights record of the room last tapped. Its roomData and roomNum go into the first frame, and
     * its roomRight filters the room codes once that frame is acknowledged.
     */
    private RoomRightModel mRightModel;

    /**
     * Two-byte counter written into the frames of a room download. It is randomised afresh for
     * each room and advanced by one before every room-code frame.
     */
    private byte[] randCounter = new byte[2];

    /**
     * Index in mListRoomCode of the last code packed into a frame; the reply handler resumes from
     * the entry after it.
     */
    private int mListRoomCode_SendIndex = 0;
    /**
     * Frame count from caculateSendRoomCodeFrame, shown as the denominator of the progress text.
     */
    private int roomCodeFrameTotal = 0;
    private int roomCodeFrameSentCount = 0;
    private List<RoomCodeModel> mListRoomCode;

    /**
     * Display name of the tapped room, prefixed to every progress and confirmation message.
     */
    private String nowRoom = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database must exist before requestData reads the room list from it.
        db = new DBHelper(mContext);
        initView();
        requestData();
    }

    private void initView() {
        getToolbarTitle().setText(getString(R.string.down_public_title));
        txtSearch = (EditText) findViewById(R.id.txtSearch);
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering is handed to the adapter on every keystroke.
                adapter.search(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        roomLv = (ListView) findViewById(R.id.room_listview);
        adapter = new RoomAdapter(mContext);
        roomLv.setAdapter(adapter);


        roomLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!isBleDicovered()) {
                    ToastHelper.showString(mContext, getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                    return;
                }
                RoomModel roomModel = (RoomModel) adapter.getItem(position);

                // The rights lookup uses the roomNum2GBK form of the name rather than the
                // displayed text; a room with no rights record stops here.
                nowRoom = roomModel.getRoomName();
                String roomStr = StringUtil.roomNum2GBK(roomModel.getRoomName());
                mRightModel = db.getPcRoomRight(roomStr);

                if (mRightModel == null) {
                    ToastHelper.showString(mContext, getString(R.string.down_public_no_room_warning));
                    return;
                }
                showDialog("(" + nowRoom + ") " + getString(R.string.down_public_cmd_tips_downpublic));

                // Only the first LENGHT_PUBLIC_DATA bytes of the stored public record are sent.
                // The record must be at least that long, or the copy throws
                // ArrayIndexOutOfBoundsException.
                byte[] pcData = db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_PUBLIC).getData().toByteArray();
                byte[] publicData = new byte[MivovikUsbProtocol.LENGHT_PUBLIC_DATA];
                for (int i = 0; i < MivovikUsbProtocol.LENGHT_PUBLIC_DATA; i++) {
                    publicData[i] = pcData[i];
                }

                // A new random counter for each room; the room-code frames that follow continue
                // from it.
                randCounter = MivovikBLEProtocalTool.getRandomCounter();

                // Frame payload order is the room data, then the shared block, then the two
                // counter bytes, then the room number, with each hex string decoded to raw bytes.
                sentData.reset();
                try {
                    sentData.write(StringUtil.hex2byte(mRightModel.roomData));
                    sentData.write(publicData);
                    sentData.write(randCounter);

                    sentData.write(StringUtil.hex2byte(mRightModel.roomNum));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // sentCMD must be set before sending, so that bleReciverData can match the reply
                // and pick the next step.
                sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_PUBLIC;
                bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));

            }
        });

        btnSyncTime = (TextView) findViewById(R.id.btn_synctime);
        btnSyncTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBleDicovered()) {
                    ToastHelper.showString(mContext, getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                    return;
                }
                // Without stored PC data there is no date record to take the leading bytes from.
                if (!db.havePcData()) {
                    ToastHelper.showString(mContext, getString(R.string.general_ble_nopcdata_error));
                    closeDialog();
                    return;
                }
                showDialog(getString(R.string.handmacine_operating_time));
                sentData.reset();
                // The payload is the first four bytes of the stored date record, then the time
                // from getSystemTime, then one day-of-week byte.
                byte[] data = db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_DATE).getData().toByteArray();
                for (int i = 0; i < 4; i++) {
                    sentData.write(data[i]);
                }
                //时间
                try {
                    sentData.write(MivovikBLEProtocalTool.getSystemTime());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                //星期
                int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                // Calendar counts Sunday as 1 through Saturday as 7, and write(int) keeps only the
                // low byte, so this is a single byte from 1 to 7.
                sentData.write(day);

                sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_TIME;
                bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
            }
        });
    }

    /**
     * Builds the room list synchronously from every stored rights record, so the loading dialog
     * opens and closes within this one call.
     */
    private void requestData() {
        showDialog(getString(R.string.general_loading));

        List<RoomModel> mList = new ArrayList<RoomModel>();
        List<RoomRightModel> allPcRoomRight = db.getAllPcRoomRight();
        for (RoomRightModel model : allPcRoomRight) {
            RoomModel room = new RoomModel();
            byte[] roomBytes = StringUtil.hex2byte(model.roomNum);
            // Room numbers are stored as hex. Data version 1 holds them as GBK text; any other
            // version holds them as BCD in the first three bytes, so roomNum must then decode to
            // at least three bytes.
            if (db.getUserPcDataVersion() == 1) {
                room.setRoomName(StringUtil.gbkRoomToString(roomBytes));
            } else {
                room.setRoomName(StringUtil.BCD2RoomName(roomBytes[0], roomBytes[1], roomBytes[2]));
            }
            mList.add(room);
        }
        // Two names that both parse as integers compare by value, so "9" comes before "10".
        // Otherwise, if both contain Chinese they use the Chinese collator, if only one does it
        // goes last, and if neither does the US collator applies. Example: "101" against "A12"
        // fails parseInt and, with no Chinese in either, compares as text.
        Collections.sort(mList, new Comparator<RoomModel>() {
            public int compare(RoomModel arg0, RoomModel arg1) {
                int result;
                try {
                    int value0 = Integer.parseInt(arg0.getRoomName());
                    int value1 = Integer.parseInt(arg1.getRoomName());
                    result = value0 == value1 ? 0 : value0 > value1 ? 1 : -1;
                } catch (NumberFormatException e) {
                    String roomName0 = arg0.getRoomName();
                    String roomName1 = arg1.getRoomName();
                    if (StringUtil.isHaveChinese(roomName0)
                            && StringUtil.isHaveChinese(roomName1)) {
                        result = Collator.getInstance(Locale.CHINESE).compare(roomName0, roomName1);
                    } else if (StringUtil.isHaveChinese(roomName0)
                            || StringUtil.isHaveChinese(roomName1)) {
                        result = StringUtil.isHaveChinese(roomName0) ? 1 : -1;
                    } else {
                        result = Collator.getInstance(Locale.US).compare(roomName0, roomName1);
                    }
                }
                return result;
            }
        });
        adapter.setDatas(mList);
        // Refreshes the ListView with the sorted list.
        adapter.notifyDataSetChanged();

        closeDialog();
    }

    /**
     * The toolbar subtitle opens HotelEkeyActivity.
     */
    @Override
    public void subTitleOnClick() {
        super.subTitleOnClick();
        Intent intent = new Intent(mContext, HotelEkeyActivity.class);
        startActivity(intent);
    }

    private void showAskDialog(String message, final RoomModel mRoomModel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DownPuliceDataActivity.this);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.general_cancle), null);
        builder.setPositiveButton(getString(R.string.general_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Reuses one dialog. It creates the dialog when there is none, shows it if hidden, and
     * otherwise only swaps the message, so successive steps update the same dialog.
     */
    private void showDialog(String dsc) {
        if (loadDialog == null) {
            loadDialog = CustomProgressDialog.createDialog(this);
        }
        if (!loadDialog.isShowing()) {
            loadDialog.setMessage(dsc);
            loadDialog.show();
        } else {
            loadDialog.setMessage(dsc);
        }
    }

    /**
     * Clearing the reference after cancel makes the next showDialog build a fresh dialog. A dialog
     * that exists but is hidden is kept.
     */
    private void closeDialog() {
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.cancel();
            loadDialog = null;
        }
    }

    @Override
    protected void bleDisconnect() {
        super.bleDisconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a progress dialog that is still showing when the activity ends.
        closeDialog();
    }

    /**
     * Reply handler and state machine of both downloads. A reply is acted on only when its cmd
     * equals sentCMD, and its first data byte selects between a plain success status and a device
     * confirmation. After CMD_DOWNLOAD_PUBLIC succeeds, it builds the room-code list and sends the
     * first frame. After each CMD_DOWNLOAD_ROOM_CODE success, it sends the next frame until the
     * list is exhausted.
     */
    @Override
    protected void bleReciverData(byte[] buffer) {
        super.bleReciverData(buffer);
        BleRecievePack pack = MivovikBLEProtocalTool.explainPack(buffer);

        // A pack that fails the base checks ends the operation and hides the dialog.
        if (!checkBlePackPass(pack)) {
            closeDialog();
            return;
        }
        // Replies to any command other than the last one sent are ignored.
        if (pack.cmd == sentCMD) {

            if (!isPackSuccessEx(pack)) {
                closeDialog();
                playError();
                return;
            }
            if (pack.data[0] == MivovikBLEProtocalTool.RESPONSE_CMD_SUCCESS_STATUE) {
                if (pack.cmd == MivovikBLEProtocalTool.CMD_DOWNLOAD_TIME) {//时间同步应答
                    closeDialog();
                    if (isPackSuccess(pack)) {
                        playTips();
                    } else {
                        playError();
                    }
                } else if (sentCMD == MivovikBLEProtocalTool.CMD_DOWNLOAD_PUBLIC) {//公安数据发送完毕
                    showDialog("(" + nowRoom + ") " + getString(R.string.down_public_cmd_tips_prepare_roomcode));
                    // Codes are filtered by the tapped room's roomRight bytes. A null result from
                    // the database stops the download after the shared data.
                    byte[] allRoomCodes = db.getAllPcRoomCode();
                    if (allRoomCodes == null) {
                        closeDialog();
                        ToastHelper.showString(mContext, getString(R.string.down_public_cmd_tips_no_roomcode));
                        return;
                    }
                    mListRoomCode = MivovikBLEProtocalTool.getSendRoomCodeList(allRoomCodes, StringUtil.hex2byte(mRightModel.roomRight));
                    int totalNum = mListRoomCode.size();
                    roomCodeFrameSentCount = 0;
                    mListRoomCode_SendIndex = 0;
                    // Counters restart for each room. Sent frames start at zero, so the progress
                    // reads 0 / total before the first code frame.
                    roomCodeFrameTotal = MivovikBLEProtocalTool.caculateSendRoomCodeFrame(totalNum);

                    // Advanced by one, so this frame does not reuse the counter value sent with
                    // the shared data.
                    randCounter = MivovikBLEProtocalTool.addCounter(randCounter, 1);

                    RoomCodeModel mCodeModel;
                    sentData.reset();
                    try {
                        sentData.write(randCounter);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The first frame packs entries 0 through 31, at most 32 card-number/room-code
                    // pairs, and leaves mListRoomCode_SendIndex at the last packed index. Example:
                    // with 40 codes it packs indexes 0 to 31 and the index stays at 31. With no
                    // codes, the frame holds only the counter and the index stays 0.
                    if (totalNum > 0) {
                        for (int i = 0; i < totalNum; i++) {
                            mListRoomCode_SendIndex = i;
                            mCodeModel = mListRoomCode.get(i);
                            try {
                                sentData.write(mCodeModel.cardNum);
                                sentData.write(mCodeModel.roomCode);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (i == 31) {
                                break;
                            }
                        }
                    }
                    showDialog("(" + nowRoom + ") " + getString(R.string.down_public_cmd_tips_down_roomcode) + "  " + roomCodeFrameSentCount + " / " + roomCodeFrameTotal);
                    sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_ROOM_CODE;
                    bleSendData(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
                } else if (sentCMD == MivovikBLEProtocalTool.CMD_DOWNLOAD_ROOM_CODE) {//房客码发送完毕
                    // Each success reply counts one frame as done before deciding whether another
                    // frame is needed.
                    roomCodeFrameSentCount++;
                    showDialog("(" + nowRoom + ") " + getString(R.string.down_public_cmd_tips_down_roomcode) + "  " + roomCodeFrameSentCount + " / " + roomCodeFrameTotal);

                    sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_ROOM_CODE;
                    sentData.reset();
                    randCounter = MivovikBLEProtocalTool.addCounter(randCounter, 1);
                    try {
                        sentData.write(randCounter);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    RoomCodeModel mCodeModel;
                    // While codes remain, entries after mListRoomCode_SendIndex are appended until
                    // LENGHT_MAX_ROOM_CODE_IN_1_FRAME have been added or the list ends. Continuing
                    // the 40-code example, the reply to the first frame appends indexes 32 to 39
                    // and leaves the index at 39.
                    if (mListRoomCode_SendIndex < (mListRoomCode.size() - 1)) {
                        int i = 0;
                        while (true) {
                            if (mListRoomCode_SendIndex < (mListRoomCode.size() - 1)) {
                                i++;
                                mListRoomCode_SendIndex++;
                                mCodeModel = mListRoomCode.get(mListRoomCode_SendIndex);
                                try {
                                    sentData.write(mCodeModel.cardNum);
                                    sentData.write(mCodeModel.roomCode);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (i == MivovikBLEProtocalTool.LENGHT_MAX_ROOM_CODE_IN_1_FRAME) {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                        bleSendData(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
                    } else {
                        // The last entry was already sent, so the download is reported finished.
                        // In the 40-code example this happens on the reply to the second frame.
                        closeDialog();
                        playTips();
                        ToastHelper.showString(mContext, getString(R.string.down_public_cmd_tips_finish));
                        // When the index plus one is a multiple of the per-frame maximum, one more
                        // frame is still sent, carrying only the advanced counter.
                        if ((mListRoomCode_SendIndex + 1) % MivovikBLEProtocalTool.LENGHT_MAX_ROOM_CODE_IN_1_FRAME == 0) {
                            bleSendData(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
                        }
                    }
                }
            } else if (pack.data[0] == MivovikBLEProtocalTool.RESPONSE_CMD_SUCCESS_COMFIRM) {
                // A confirmation reply to a room-code frame counts that frame and ends the
                // operation with the device-confirm message.
                if (sentCMD == MivovikBLEProtocalTool.CMD_DOWNLOAD_ROOM_CODE) {
                    roomCodeFrameSentCount++;
                    showDialog("(" + nowRoom + ") " + getString(R.string.down_public_cmd_tips_down_roomcode) + "  " + roomCodeFrameSentCount + " / " + roomCodeFrameTotal);
                    closeDialog();
                    playTips();
                    ToastHelper.showString(mContext, "(" + nowRoom + ") " + getString(R.string.text_dev_comfirm));

                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_downpublicdata;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }
}
