/*
 * Drives the handheld's main screen: a grid of function buttons under a header that shows link
 * state, Wi-Fi IP, device ID and the dates of stored PC and device data. It registers itself as
 * the host BaseBleActivity's BLE callback. Button taps write a command into the activity's shared
 * sentCMD and sentData and send it, and bleReciverData routes each reply by its command code. Sync
 * time, upload lock state and read records all begin with a room-state request, and the reply then
 * branches on operateIndex. Reading records is a chain of numbered frame requests, each sent once
 * the previous frame arrives, with the frames collected in unlockRecordBuf.
 */
package com.mivovik.handmachine.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.AccessSettingActivity;
import com.mivovik.handmachine.activity.AdditionalFeatureActivity;
import com.mivovik.handmachine.activity.AppModeRecordActivity;
import com.mivovik.handmachine.activity.CplActivity;
import com.mivovik.handmachine.activity.DownPuliceDataActivity;
import com.mivovik.handmachine.activity.LiftSettingActivity;
import com.mivovik.handmachine.activity.LockModeActiviy;
import com.mivovik.handmachine.activity.ModifyMcScActivity;
import com.mivovik.handmachine.activity.ShowLiftTableActivity;
import com.mivovik.handmachine.activity.ShowLockBaseInfoActivity;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.adapter.HandmachineAdapter;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.config.Config;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.fragment.base.BaseFragment;
import com.mivovik.handmachine.model.HandmachineFucModel;
import com.mivovik.handmachine.protocol.MivovikUsbProtocol;
import com.mivovik.handmachine.utils.DateHelper;
import com.mivovik.handmachine.utils.StringUtil;
import com.mivovik.handmachine.utils.SysUtil;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;
import com.mivovik.handmachine.view.HeaderGridView;
import com.mivovik.handmachine.view.ReadUnlockDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Implements BleCallBack4Fragment so the host activity forwards BLE discovery, disconnect and
 * received packets to the three callbacks near the end of the class.
 */
public class HandMachineFragment extends BaseFragment implements BaseBleActivity.BleCallBack4Fragment {

    private View mRootView;

    private HeaderGridView gridView;

    private HandmachineAdapter adapter;
    private View gridHeader;

    private TextView headerConnect;
    private TextView headerIP;

    private TextView headerBleName;
    private TextView headerPCTime;
    private TextView headerDevTime;
    private LinearLayout headerCircle;
    private ImageButton rotateBtn;

    private CustomProgressDialog loadDialog; // 对话框
    private ReadUnlockDialog unlockRecordDialog;

    /**
     * Host activity, cast in onCreate. It owns the BLE link and the shared sentCMD and sentData
     * that every request here resets and reuses.
     */
    private BaseBleActivity bleActivity;

    /**
     * Created once in onCreate through checkDB; onResume and the click handlers assume it is
     * non-null.
     */
    private DBHelper db;

    /**
     * User code sent as the data of every unlock-record frame request. It is set when the
     * room-state reply starts a read: from the sys_id setting in app mode, or from the public PC
     * data otherwise.
     */
    private byte[] mcScUser;
    /**
     * Room number bytes derived from the latest room-state reply; used as the key for both the
     * room base row and the room record row in the database.
     */
    private byte[] roomNumData;
    /**
     * Data field of the latest room-state reply, from which isAppMode is decided.
     */
    private byte[] baseInfo;

    private NetworkConnectChangedReceiver wifiRecevier;

    /**
     * 当前操作：1同步时间，3上传锁状态，4读取开锁记录
     */
    private int operateIndex = 0;
    /**
     * Set when the user cancels the record dialog; after that, further record frames are dropped
     * and no new frame is requested.
     */
    private boolean isBlockReadUnlockRecord = false;
    /**
     * Number of records shown to the user, recomputed from the frame index on every frame rather
     * than counted record by record.
     */
    private int unlockRecordCount = 0;
    /**
     * App unlock mode versus card mode, re-decided from each room-state reply. It selects the
     * identifier that is sent, the number of frames (16 or 32) and how records are stored.
     */
    private boolean isAppMode = false;
    /**
     * Concatenated data of the record frames of the current read; it is cleared only when frame
     * 0x80 arrives.
     */
    private ByteArrayOutputStream unlockRecordBuf = new ByteArrayOutputStream();
    private TextView headerID;
    private TextView nfcTv;

    /**
     * Order matters here: the database must exist before checkDataOverTime queries it, and the
     * Wi-Fi receiver registered last is unregistered in onDestroy. The host must be a
     * BaseBleActivity, otherwise the cast throws ClassCastException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取当前activity
        bleActivity = (BaseBleActivity) mActivity;
        bleActivity.setCallBack(this);

        // 获取数据库
        checkDB();

        // 校验存储时间
        checkDataOverTime();

        // 注册WiFi状态广播，更新IP显示
        initReciver();
    }

    /**
     * The root view is inflated once and then reused when the view is recreated. A view can have
     * only one parent, so it is detached from any previous container before it is returned; adding
     * it again while attached would throw IllegalStateException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 初始化界面
        if (null == mRootView) {
            mRootView = inflater.inflate(R.layout.fragement_handmachine, container, false);
            creatViews(mRootView);
        }
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (null != parent) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    // 获取数据库
    private void checkDB() {
        if (null == db) {
            db = new DBHelper(mActivity);
        }
    }

    // 校验存储时间
    private void checkDataOverTime() {
        //存储超限时间
        if (Settings.isCacheOverEnable()) {
            // Runs when the feature is on and an overtime timestamp is stored. Once
            // compareDateWithNow reports true and PC data exists, the timestamp is cleared. An
            // empty timestamp with PC data present is the state in which the download button
            // (btnId 2) refuses to run.
            if (!Settings.getString("cache_overtime_timestamp").isEmpty()
                    && DateHelper.compareDateWithNow(Settings.getString("cache_overtime_timestamp"))) {
                if (db.havePcData()) {
                    Settings.putString("cache_overtime_timestamp", "");
                    ToastHelper.showString(mActivity, getString(R.string.warn_upload_date));
                }
            }
        }

        //显示MCSC管理
        if (Settings.getBoolean("show_mcsc")) {
            // When the stored time of the MC/SC window is reached, the entry is hidden again and
            // the cache limit is re-armed. The hours are set to 48 and a new overtime timestamp is
            // computed as now plus Settings.getCacheHours().
            if (!Settings.getString("show_mcsc_time").isEmpty()
                    && DateHelper.compareDateWithNow(Settings.getString("show_mcsc_time"))) {
                Settings.putBoolean("show_mcsc", false);
                Settings.putString("show_mcsc_time", "");

                Settings.putInt("cache_overtime_hours", 48);
                Settings.putString("cache_overtime_timestamp", DateHelper.getNowDateTimeAfterHours(Settings.getCacheHours()));
            }
        }
    }

    /**
     * Refreshes the header dates each time the screen resumes, so they match the database after
     * other screens return. An empty PC date counts as no data, while the device date counts as
     * missing only when null. PC data version 0 is labelled V10 and any other value V16.
     */
    @Override
    public void onResume() {
        super.onResume();

        // 显示pc数据
        String pcDate = db.getUserPcDate();
        String devDate = db.getUserDevDate();
        if (null == pcDate || pcDate.isEmpty()) {
            headerPCTime.setText(getString(R.string.handmacine_pc_nodata));
        } else {
            String dataVersion = db.getUserPcDataVersion() == 0 ? "(V10)" : "(V16)";
            headerPCTime.setText(mActivity.getResources().getString(R.string.handmacine_pcdata_time) + pcDate + " " + dataVersion);
        }
        // 显示机器数据
        if (null == devDate) {
            headerDevTime.setText(getString(R.string.handmacine_dev_nodata));
        } else {
            headerDevTime.setText(mActivity.getResources().getString(R.string.handmacine_devdata_time) + devDate);
        }

        // Only enables the MC/SC button. With the flag off, the grid item keeps the state it was
        // built with in initFuncBtn.
        if(Settings.getBoolean("show_mcsc")) {
            showDebug();
        }
    }

    /**
     * Adapter index 9 is the tenth item added in initFuncBtn, btnId 10 (modify MC/SC). Changing
     * the order of the addItem calls there would toggle a different button.
     */
    public void showDebug() {
        HandmachineFucModel model = (HandmachineFucModel) adapter.getItem(9);
        model.setEnable(Settings.getBoolean("show_mcsc"));
        adapter.setData(9, model);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with initReciver in onCreate; the receiver stays registered for the fragment's
        // whole life, even while it has no view.
        mActivity.unregisterReceiver(wifiRecevier);
    }

    // 布局View初始化
    private void creatViews(View view) {
        // Runs only from onCreateView on first inflation. It builds the header, wires the header
        // buttons and the grid clicks, then fills and sets the adapter.
        gridView = (HeaderGridView) view.findViewById(R.id.handmachine_gridview);

        // 显示pc数据，连接状态
        gridHeader = LayoutInflater.from(mActivity).inflate(R.layout.fragement_handmachine_gridview_header, null, false);
        headerCircle = (LinearLayout) gridHeader.findViewById(R.id.cv_carview);
        headerConnect = (TextView) gridHeader.findViewById(R.id.handmachine_connect_state);
        headerBleName = (TextView) gridHeader.findViewById(R.id.handmachine_blename);
        headerPCTime = (TextView) gridHeader.findViewById(R.id.handmachine_pcdata_time);
        headerDevTime = (TextView) gridHeader.findViewById(R.id.handmachine_devdata_time);
        headerIP = (TextView) gridHeader.findViewById(R.id.handmachine_ip);

        headerCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 板端未发现
                if (!bleActivity.isBleDicovered()) {
                    ToastHelper.showString(mActivity, getString(R.string.ble_not_discovered_warning));
                    return;
                }

                if (Config.BLE_MOUDLE == 1) {
                }
            }
        });
        headerConnect.setText(mActivity.getResources().getString(R.string.handmacine_connect_state_offline));
        headerBleName.setVisibility(View.GONE);
        // The IP is read once here; afterwards the Wi-Fi receiver refreshes it whenever Wi-Fi
        // turns on.
        headerIP.setText("IP: " + SysUtil.getWifiIp(mActivity));

        headerID = (TextView) gridHeader.findViewById(R.id.handmachine_id);
        headerID.setText("ID: " + SysUtil.getID(mActivity));

        rotateBtn = (ImageButton) gridHeader.findViewById(R.id.rotate_btn);
        rotateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bleActivity.rotateScreen();
            }
        });

        nfcTv = gridHeader.findViewById(R.id.nfc_btn);
        nfcTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, CplActivity.class);
                startActivity(intent);
            }
        });

        gridView.addHeaderView(gridHeader);

        // 表格按钮点击
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header view added above, which carries no function model.
                if (position == 0) {
                    return;
                }

                HandmachineFucModel model = (HandmachineFucModel) parent.getAdapter().getItem(position);
                if (null == model) {
                    return;
                }

                Intent intent;
                // Dispatch is by btnId, not by position, so the grid order can change without
                // touching this switch. Button 5 has no case and does nothing.
                switch (model.getBtnId()) {
                    case 1:
                        // 板端未发现
                        if (!bleActivity.isBleDicovered()) {
                            ToastHelper.showString(mActivity, getString(R.string.ble_not_discovered_warning));
                            return;
                        }
                        // Time sync first asks for the room state. The reply handler sees
                        // operateIndex 1 and only then sends the time packet, because the payload
                        // depends on whether the lock is in app mode.
                        operateIndex = 1;
                        showDialog(getString(R.string.handmacine_operating_time));
                        bleActivity.sentData.reset();
                        bleActivity.sentCMD = MivovikBLEProtocalTool.CMD_UPLOAD_ROOM_STATE;
                        bleActivity.bleSendData_Ex(MivovikBLEProtocalTool.packData(bleActivity.sentCMD, bleActivity.sentData.toByteArray()));
                        break;
                    case 2:
                        // 板端未发现
                        if (!bleActivity.isBleDicovered()) {
                            ToastHelper.showString(mActivity, getString(R.string.ble_not_discovered_warning));
                            return;
                        }

                        // 存储超限时需先上传数据
                        if ((Settings.isCacheOverEnable() && Settings.getString("cache_overtime_timestamp").isEmpty() && db.havePcData())) {
                            ToastHelper.showString(mActivity, getString(R.string.warn_upload_date));
                            return;
                        }

                        intent = new Intent(mActivity, DownPuliceDataActivity.class);
                        startActivity(intent);
                        break;
                    case 3:
                        // 板端未发现
                        if (!bleActivity.isBleDicovered()) {
                            ToastHelper.showString(mActivity, getString(R.string.ble_not_discovered_warning));
                            return;
                        }
                        // The lock info screen opens from the room-state reply, not from here.
                        operateIndex = 3;
                        showDialog(getString(R.string.handmacine_operating_upload_lock_state));
                        bleActivity.sentData.reset();
                        bleActivity.sentCMD = MivovikBLEProtocalTool.CMD_UPLOAD_ROOM_STATE;
                        bleActivity.bleSendData_Ex(MivovikBLEProtocalTool.packData(bleActivity.sentCMD, bleActivity.sentData.toByteArray()));
                        break;
                    case 4:
                        // 板端未发现
                        if (!bleActivity.isBleDicovered()) {
                            ToastHelper.showString(mActivity, getString(R.string.ble_not_discovered_warning));
                            return;
                        }

                        // Resets per-read state before the room-state request. Without this, a
                        // previous cancel would keep blocking the read; isAppMode is decided again
                        // by the reply.
                        operateIndex = 4;
                        isBlockReadUnlockRecord = false;
                        isAppMode = false;
                        unlockRecordCount = 0;
                        showUnlockRecordDialog(getString(R.string.handmacine_operating_ready_read_unlock_record));
                        bleActivity.sentData.reset();
                        bleActivity.sentCMD = MivovikBLEProtocalTool.CMD_UPLOAD_ROOM_STATE;
                        bleActivity.bleSendData_Ex(MivovikBLEProtocalTool.packData(bleActivity.sentCMD, bleActivity.sentData.toByteArray()));
                        break;
                    case 6:
                        // Lift settings, and access settings below, check stored data rather than
                        // BLE discovery.
                        if (!db.haveLiftData()) {
                            ToastHelper.showString(mActivity, getString(R.string.general_ble_nopcdata_error));
                            return;
                        }

                        intent = new Intent(mActivity, LiftSettingActivity.class);
                        startActivity(intent);
                        break;
                    case 7:
                        if (!db.havePcData()) {
                            ToastHelper.showString(mActivity, getString(R.string.general_ble_nopcdata_error));
                            return;
                        }

                        intent = new Intent(mActivity, AccessSettingActivity.class);
                        startActivity(intent);
                        break;
                    case 8:
                        // 板端未发现
                        if (!bleActivity.isBleDicovered()) {
                            ToastHelper.showString(mActivity, getString(R.string.ble_not_discovered_warning));
                            return;
                        }

                        intent = new Intent(mActivity, LockModeActiviy.class);
                        startActivity(intent);
                        break;
                    case 9:
                        // 板端未发现
                        if (!bleActivity.isBleDicovered()) {
                            ToastHelper.showString(mActivity, getString(R.string.ble_not_discovered_warning));
                            return;
                        }

                        intent = new Intent(mActivity, AdditionalFeatureActivity.class);
                        startActivity(intent);
                        break;
                    case 10:
                        // 板端未发现
                        if (!bleActivity.isBleDicovered()) {
                            ToastHelper.showString(mActivity, getString(R.string.ble_not_discovered_warning));
                            return;
                        }

                        if (!db.havePcData()) {
                            ToastHelper.showString(mActivity, getString(R.string.general_ble_nopcdata_error));
                            return;
                        }
                        intent = new Intent(mActivity, ModifyMcScActivity.class);
                        startActivity(intent);
                    default:
                        break;
                }
            }
        });

        // 添加按钮控件
        initFuncBtn();
        gridView.setAdapter(adapter);
    }

    // 添加按钮控件
    private void initFuncBtn() {
        // Each button gets a fresh model. The order of the addItem calls fixes the grid order and
        // the index that showDebug uses. Only btnId 10 starts disabled, following the show_mcsc
        // flag.
        adapter = new HandmachineAdapter(mActivity);
        HandmachineFucModel model = new HandmachineFucModel();

        model.setBtnId(1);
        model.setBtnName(mActivity.getResources().getString(R.string.handmacine_btn_time));
        model.setEnable(true);
        adapter.addItem(model);

        model = new HandmachineFucModel();
        model.setBtnId(2);
        model.setBtnName(mActivity.getResources().getString(R.string.handmacine_btn_download_public));
        model.setEnable(true);
        adapter.addItem(model);

        model = new HandmachineFucModel();
        model.setBtnId(3);
        model.setBtnName(mActivity.getResources().getString(R.string.handmacine_btn_upload_lock_state));
        model.setEnable(true);
        adapter.addItem(model);

        model = new HandmachineFucModel();
        model.setBtnId(4);
        model.setBtnName(mActivity.getResources().getString(R.string.handmacine_btn_read_record));
        model.setEnable(true);
        adapter.addItem(model);

        model = new HandmachineFucModel();
        model.setBtnId(5);
        model.setBtnName(mActivity.getResources().getString(R.string.handmacine_btn_connect_pc));
        model.setEnable(true);
        adapter.addItem(model);

        model = new HandmachineFucModel();
        model.setBtnId(6);
        model.setBtnName(mActivity.getResources().getString(R.string.handmacine_btn_lift_setting));
        model.setEnable(true);
        adapter.addItem(model);

        model = new HandmachineFucModel();
        model.setBtnId(7);
        model.setBtnName(mActivity.getResources().getString(R.string.handmacine_btn_access_setting));
        model.setEnable(true);
        adapter.addItem(model);

        model = new HandmachineFucModel();
        model.setBtnId(8);
        model.setBtnName(mActivity.getResources().getString(R.string.text_lock_mode_choose));
        model.setEnable(true);
        adapter.addItem(model);

        model = new HandmachineFucModel();
        model.setBtnId(9);
        model.setBtnName(mActivity.getResources().getString(R.string.text_additional_features));
        model.setEnable(true);
        adapter.addItem(model);

        model = new HandmachineFucModel();
        model.setBtnId(10);
        model.setBtnName(mActivity.getResources().getString(R.string.handmacine_btn_modify_mc_sc));
        model.setEnable(Settings.getBoolean("show_mcsc"));
        adapter.addItem(model);
    }

    // 底部圆弧等待动画
    private void showDialog(String tipString) {
        // Keeps one dialog while it is showing and only updates its message, so the successive
        // steps of an operation share one spinner.
        if (null == loadDialog) {
            loadDialog = CustomProgressDialog.createDialog(mActivity);
        } // 创建窗口

        if (!loadDialog.isShowing()) {
            loadDialog.show();
            loadDialog.setMessage(tipString);
        } else {
            loadDialog.setMessage(tipString);
        }
    }

    // 收到反馈后清除动画
    private void closeDialog() {
        // Dropping the reference makes the next showDialog build a new dialog; a dialog that is
        // not showing is left as it is.
        if (null != loadDialog && loadDialog.isShowing()) {
            loadDialog.cancel();
            loadDialog = null;
        }
    }

    // 读取开锁记录进度对话框
    private void showUnlockRecordDialog(String tipString) {
        if (null == unlockRecordDialog) {
            // The cancel callback blocks further record frames and reports the count received so
            // far. In app mode, the partial buffer is still opened in AppModeRecordActivity.
            unlockRecordDialog = ReadUnlockDialog.createDialog(mActivity, getString(R.string.handmacine_btn_read_record), "", new ReadUnlockDialog.OnBtnListener() {
                @Override
                public void onCancle() {
                    isBlockReadUnlockRecord = true;
                    ToastHelper.showString(mActivity, getString(R.string.handmacine_success_read_unlock_record) + unlockRecordCount + getString(R.string.handmacine_unlock_record_unit));

                    if (isAppMode) {
                        Intent intent = new Intent(mActivity, AppModeRecordActivity.class);
                        intent.putExtra("data", unlockRecordBuf.toByteArray());
                        startActivity(intent);
                    }
                }
            });
        }
        if (!unlockRecordDialog.isShowing()) {
            unlockRecordDialog.setMsgText(tipString);
            unlockRecordDialog.show();
        } else {
            unlockRecordDialog.setMsgText(tipString);
        }
    }

    // 收到反馈后清除动画
    private void closeUnlockRecordDialog() {
        // Same lifecycle as closeDialog: a shown dialog is cancelled and forgotten, so the next
        // read builds a fresh one.
        if (null != unlockRecordDialog && unlockRecordDialog.isShowing()) {
            unlockRecordDialog.cancel();
            unlockRecordDialog = null;
        }
    }

    @Override
    public void bleDiscovered(String name) {
        headerConnect.setText(getString(R.string.handmacine_connect_state_online));
        headerBleName.setText(getString(R.string.handmacine_ble_name) + name);
        headerBleName.setVisibility(View.VISIBLE);
    }

    @Override
    public void bleDisconnect() {
        headerConnect.setText(getString(R.string.handmacine_connect_state_offline));

        headerBleName.setVisibility(View.GONE);
        closeDialog();
        closeUnlockRecordDialog();
    }

    @Override
    public void bleReciverData(byte[] allData) {
        // 解析得命令码和数据域
        BleRecievePack pack = MivovikBLEProtocalTool.explainPack(allData);

        // 非法结束
        if (!bleActivity.checkBlePackPass(pack)) {
            closeDialog();
            closeUnlockRecordDialog();
            return;
        }

        // Only a reply to the command last sent is handled. During a record read, each frame
        // request moves sentCMD on to that frame's code, so only the expected frame passes.
        if (pack.cmd != bleActivity.sentCMD) {
            // 非当前命令的回包，忽略
        } else if(pack.cmd == MivovikBLEProtocalTool.CMD_DOWNLOAD_TIME) {
            // Final step of time sync; success and failure are signalled only by sound.
            closeDialog();

            if (bleActivity.isPackSuccess(pack)) {
                mActivity.playTips();
            } else {
                mActivity.playError();
            }
        } else if(pack.cmd == MivovikBLEProtocalTool.CMD_UPLOAD_ROOM_STATE) {
            // 更新devdata_room_base
            roomNumData = StringUtil.roomNum2GBK_B(getNameFromRoomBase(pack.data));
            db.relaceDevDataRoomBase(roomNumData, pack.data);

            // app开锁模式 or 卡开锁模式
            baseInfo = pack.data;
            isAppMode = MivovikBLEProtocalTool.isAppMsg(baseInfo);

            // 同步时间
            if (operateIndex == 1) {
                bleActivity.sentData.reset();
                // app开锁模式 or 卡开锁模式
                if (isAppMode) {
                    // 封装sc
                    try {
                        String sc = Settings.getString("sys_id", "12345678");
                        bleActivity.sentData.write(StringUtil.hex2byte(sc));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!db.havePcData()) {
                        ToastHelper.showString(mActivity, getString(R.string.general_ble_nopcdata_error));
                        closeDialog();
                        return;
                    }
                    byte[] pcData = db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_DATE).getData().toByteArray();
                    for(int i=0; i<4; i++) {
                        bleActivity.sentData.write(pcData[i]);
                    }
                }

                try {
                    bleActivity.sentData.write(MivovikBLEProtocalTool.getSystemTime());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // 封装星期
                Calendar calendar = Calendar.getInstance();
                // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; write(int) stores
                // it as a single byte.
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                bleActivity.sentData.write(dayOfWeek);
                bleActivity.sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_TIME;
                bleActivity.bleSendData_Ex(MivovikBLEProtocalTool.packData(bleActivity.sentCMD, bleActivity.sentData.toByteArray()));
            }

            // 上传锁状态
            if (operateIndex == 3) {
                // Upload lock state ends here, and the raw room-state data is passed to
                // ShowLockBaseInfoActivity as baseInfo.
                closeDialog();
                mActivity.playTips();

                ToastHelper.showString(mActivity, getString(R.string.handmacine_success_upload_lock_state));

                Intent intent = new Intent(mActivity, ShowLockBaseInfoActivity.class);
                intent.putExtra("baseInfo", pack.data);
                startActivity(intent);
            }

            // 读取开锁记录
            if (operateIndex == 4 && !isBlockReadUnlockRecord) {
                // 读取开锁记录显示
                if (isAppMode) {
                    // The user code chosen here is sent again with every frame request, so it must
                    // be set before the first frame is requested.
                    mcScUser = StringUtil.hex2byte(Settings.getString("sys_id", "12345678"));
                } else {
                    if (!db.havePcData()) {
                        ToastHelper.showString(mActivity, getString(R.string.general_ble_nopcdata_error));
                        closeUnlockRecordDialog();
                        return;
                    }
                    mcScUser = MivovikBLEProtocalTool.getMcScUserCodeFromPublic(db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_PUBLIC).getData().toByteArray());
                }

                showUnlockRecordDialog(getString(R.string.handmacine_operating_start_read_unlock_record));
                bleActivity.sentData.reset();
                bleActivity.sentCMD = MivovikBLEProtocalTool.CMD_UPLOAD_ROOM_RECORD_BASE;
                try {
                    bleActivity.sentData.write(mcScUser);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Starts the frame chain; the frame branch below requests each later frame as the
                // previous one arrives.
                bleActivity.bleSendData(MivovikBLEProtocalTool.packData(bleActivity.sentCMD, bleActivity.sentData.toByteArray()));
            }
        } else if(pack.cmd == MivovikBLEProtocalTool.CMD_UPLOAD_LIFT_TABLE) {
            // The lift table data goes straight to ShowLiftTableActivity.
            closeDialog();

            Intent intent = new Intent(mActivity, ShowLiftTableActivity.class);
            intent.putExtra("liftTable", pack.data);
            startActivity(intent);
        } else if((pack.cmd & 0xf0) == 0x80 || (pack.cmd & 0xf0) == 0x90) {
            if (isBlockReadUnlockRecord) {
                return;
            }

            // 获取当前进度 单位 N，10进制
            byte progress = (byte) (pack.cmd & 0x0F);
            if ((pack.cmd & 0xf0) == 0x90) {
                progress += 0x10;
            }

            // 0号包，清空
            if (progress == 0 && ((pack.cmd & 0xff) == 0x80)) {
                // 新开锁记录，重置缓存
                unlockRecordBuf.reset();
            }

            try {
                unlockRecordBuf.write(pack.data);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // 卡开锁模式开锁量获取写到数据库
            if (!isAppMode) {
                // Card mode rewrites the room record with the whole buffer after each frame, so
                // what was received stays stored even if the read is cancelled or cut off.
                db.relaceDevDataRoomRecord(roomNumData, unlockRecordBuf.toByteArray());
                // The count is frames received times records per frame: after frame 3 it is 4 ×
                // LENGHT_UNLOCK_RECORD_IN_1_FRAME. App mode uses COUNT_APPMODE_UNLOCK_RECORD per
                // frame instead.
                unlockRecordCount = (progress + 1) * MivovikBLEProtocalTool.LENGHT_UNLOCK_RECORD_IN_1_FRAME;
            } else {
                unlockRecordCount = (progress + 1) * MivovikBLEProtocalTool.COUNT_APPMODE_UNLOCK_RECORD;
            }

            // 数据已经收全，停止
            if ((progress == 0x0f && !isAppMode) || (progress == 0x1f && isAppMode)) {
                closeUnlockRecordDialog();
                ToastHelper.showString(mActivity, getString(R.string.handmacine_success_read_unlock_record) + unlockRecordCount + getString(R.string.handmacine_unlock_record_unit));

                if (isAppMode) {
                    Intent intent = new Intent(mActivity, AppModeRecordActivity.class);
                    intent.putExtra("data", unlockRecordBuf.toByteArray());
                    startActivity(intent);
                }
            } else {
                showUnlockRecordDialog(getString(R.string.handmacine_success_read_unlock_record) + unlockRecordCount + getString(R.string.handmacine_unlock_record_unit));
                bleActivity.sentData.reset();

                // N值进度指针持续更新
                progress++;

                // The next request code is 0x80 plus the next frame index, as a signed byte. After
                // frame 2, progress 3 gives (byte)(3 - 0x80) = 0x83. After frame 15 in app mode,
                // 16 - 0x70 - 0x10 gives 0x90.
                if (isAppMode) {
                    if (progress < 0x10) {
                        bleActivity.sentCMD = (byte) (progress - 0x80);
                    } else {
                        bleActivity.sentCMD = (byte) (progress - 0x70 - 0x10);
                    }
                } else {
                    bleActivity.sentCMD = (byte) (progress - 0x80);
                }

                try {
                    bleActivity.sentData.write(mcScUser);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                bleActivity.bleSendData(MivovikBLEProtocalTool.packData(bleActivity.sentCMD, bleActivity.sentData.toByteArray()));
            }
        }
    }

    /**
     * Derives the room name. A full room base of LENGHT_ROOM_BASE bytes holds a 16-byte GBK name
     * at bytes 16 to 31. Any other length is read with the older layout, where the room number is
     * three BCD bytes at offsets 3 to 5, so such data must be at least 6 bytes long.
     */
    private String getNameFromRoomBase(byte[] roomBase) {
        if(roomBase.length == MivovikBLEProtocalTool.LENGHT_ROOM_BASE) {
            ByteArrayOutputStream name = new ByteArrayOutputStream();
            for(int i=16; i<32; i++) {
                name.write(roomBase[i]);
            }

            return StringUtil.gbkRoomToString(name.toByteArray());
        } else {
            byte[] bytes = new byte[MivovikBLEProtocalTool.LENGHT_ROOM_NUM_OLDVERSION];
            bytes[0] = roomBase[3];
            bytes[1] = roomBase[4];
            bytes[2] = roomBase[5];

            return StringUtil.BCD2RoomName(bytes[0], bytes[1], bytes[2]);
        }
    }

    /**
     * Listens only for the Wi-Fi state change action, and registers the receiver on the host
     * activity.
     */
    private void initReciver() {
        wifiRecevier = new NetworkConnectChangedReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");

        mActivity.registerReceiver(wifiRecevier, intentFilter);
    }

    private class NetworkConnectChangedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("android.net.wifi.WIFI_STATE_CHANGED".equals(action))
            {
                // Only the enabled and disabled states change the header; other states are
                // ignored. The null checks cover broadcasts that arrive before creatViews has run,
                // since the receiver is registered in onCreate.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    // WIFI开启
                    case WifiManager.WIFI_STATE_ENABLED:
                        if (headerIP != null) {
                            headerIP.setVisibility(View.VISIBLE);
                            headerIP.setText("IP: " + SysUtil.getWifiIp(mActivity));
                        }
                        break;
                    // WIFI关闭
                    case WifiManager.WIFI_STATE_DISABLED:
                        if (headerIP != null) {
                            headerIP.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        }
    }
}
