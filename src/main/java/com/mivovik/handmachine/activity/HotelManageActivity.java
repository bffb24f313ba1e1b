/*
 * Runs the hotel-mode screen of a handheld tool that talks to a door lock over Bluetooth LE and to
 * a PC over Wi-Fi. A header shows the connected lock, cached data dates, the device IP and ID, and
 * below it a grid of eight function buttons. Lock actions first ask the lock for its room state,
 * then continue inside bleReciverData according to operateIndex: a time sync, a device-info view,
 * or a paged read of unlock records. Scanned QR codes either unlock extra features for a limited
 * time or start a UDP announcement of this device's IP to a PC. A progress dialog and a
 * record-read dialog are shared by every flow and are reopened or closed as replies arrive.
 */
package com.mivovik.handmachine.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.adapter.HandmachineAdapter;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.config.Config;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.model.HandmachineFucModel;
import com.mivovik.handmachine.net.wifi.WifiConnector;
import com.mivovik.handmachine.protocol.MivovikUsbProtocol;
import com.mivovik.handmachine.service.MivovikWifiTransService;
import com.mivovik.handmachine.utils.DateHelper;
import com.mivovik.handmachine.utils.DoubleClickExitHelper;
import com.mivovik.handmachine.utils.LogUtils;
import com.mivovik.handmachine.utils.NetUtils;
import com.mivovik.handmachine.utils.ServiceUitl;
import com.mivovik.handmachine.utils.StringUtil;
import com.mivovik.handmachine.utils.SysUtil;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;
import com.mivovik.handmachine.view.HeaderGridView;
import com.mivovik.handmachine.view.ReadUnlockDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Calendar;

public class HotelManageActivity extends BaseBleActivity {

    /**
     * Request code for the QR scanner, matched in onActivityResult to hand the scanned text to
     * explainQR.
     */
    private static final int SCANNIN_GREQUEST_CODE = 11;

    /**
     * Created only in hotel mode, so onKeyDown falls back to default back handling when it is
     * null.
     */
    private DoubleClickExitHelper mDoubleClickExit;

    private TextView headerBleName;
    private TextView headerPCTime;
    private TextView headerDevTime;
    private TextView headerIP;
    private TextView headerID;
    private LinearLayout headerCircle;
    private ImageButton rotateBtn;
    private HeaderGridView gridView;
    private HandmachineAdapter adapter;
    private PopupWindow popupBleMenu;
    private View gridHeader;
    private CustomProgressDialog loadDialog;
    private DBHelper db;
    /**
     * Ends the sendIP broadcast loop early once true; sendIP clears it and onStop sets it.
     */
    private boolean isPcConnected = false;
    private NetworkConnectChangedReceiver wifiRecevier;
    /**
     * Follow-up chosen when the room-state reply arrives: 1 sends the time, 3 shows the lock's
     * base info, 4 starts reading unlock records.
     */
    private int operateIndex = 0;
    /**
     * Set when the user cancels the record dialog; further record frames and the record-read start
     * are then ignored until button 7 clears it.
     */
    private boolean isBlockReadUnlockRecord = false;
    /**
     * Records read so far, frames received times records per frame, shown in the dialog and the
     * final toast.
     */
    private int unlockRecordCount = 0;
    /**
     * Taken from the last base-info reply; it picks where the system id for a time sync comes
     * from.
     */
    private boolean isAppMode = false;
    /**
     * Room number derived from the lock's base info, used as the database key when storing base
     * info and records.
     */
    private byte[] roomNumData;  //从基本信息中解析
    private byte[] baseInfo;    //基本信息
    /**
     * User code taken from the stored public PC data and sent with every unlock-record request
     * frame.
     */
    private byte[] mcScUser;

    /**
     * Collects the data of successive record frames so that each frame can store the whole set
     * read so far.
     */
    private ByteArrayOutputStream unlockRecordBuf = new ByteArrayOutputStream();

    /**
     * Record-read dialog, created lazily by showUnlockRecordDialog and dropped by
     * closeUnlockRecordDialog.
     */
    private ReadUnlockDialog unlockRecordDialog;

    /**
     * Builds the screen, enables BLE scanning for the base class, opens the database, and checks
     * cached PC data for expiry. It then registers the Wi-Fi receiver, which onDestroy
     * unregisters. Hotel mode also adds double-back exit and the location permission request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        isBleScan = true;
        initPopwindow();
        // Must run before checkDataOverTime, which reads the database through db.
        checkDB();
        checkDataOverTime();
        initReciver();
        if (Config.APP_MODE == Config.HOTEL) {
            mDoubleClickExit = new DoubleClickExitHelper(this);
            requestPermission();
        }
    }

    /**
     * Wires the header, the function grid and the toolbar; the grid item handler is where every
     * button's checks are made.
     */
    private void initView() {
        getToolbarTitle().setText(R.string.text_hotel_mode);
        // The hidden entry to UnlockScanActivity works only while the subtitle shows the scan text
        // and after a valid "(ms:" QR code has set show_mcsc.
        getSubTitle().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!getSubTitle().getText().toString().equals(getString(R.string.main_scan))) {
                    return false;
                }
                if (Settings.getBoolean("show_mcsc")) {
                    Intent it = new Intent(mContext, UnlockScanActivity.class);
                    startActivity(it);
                    return true;
                }
                return false;
            }
        });
        // The header view is added to the grid, so grid position 0 is the header and the adapter
        // items start at position 1.
        gridView = (HeaderGridView) findViewById(R.id.handmachine_gridview);
        gridHeader = LayoutInflater.from(mContext).inflate(R.layout.fragement_handmachine_gridview_header, null, false);
        headerCircle = (LinearLayout) gridHeader.findViewById(R.id.cv_carview);
        headerBleName = (TextView) gridHeader.findViewById(R.id.handmachine_blename);
        headerPCTime = (TextView) gridHeader.findViewById(R.id.handmachine_pcdata_time);
        headerDevTime = (TextView) gridHeader.findViewById(R.id.handmachine_devdata_time);
        headerIP = (TextView) gridHeader.findViewById(R.id.handmachine_ip);
        // Tapping the header circle opens the rename menu only when a lock has been discovered and
        // the BLE module type is not 1.
        headerCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBleDicovered()) {
                    ToastHelper.showString(mContext, getString(R.string.ble_not_discovered_warning));
                    return;
                }
                if (Config.BLE_MOUDLE == 1)
                    return;
                showBleMenu();
            }
        });
        // Hidden until bleDiscovered supplies a device name, and hidden again on disconnect.
        headerBleName.setVisibility(View.GONE);
        headerIP.setText("IP: " + SysUtil.getWifiIp(mContext));

        headerID = (TextView) gridHeader.findViewById(R.id.handmachine_id);
        headerID.setText("ID: " + SysUtil.getID(mContext));

        rotateBtn = (ImageButton) gridHeader.findViewById(R.id.rotate_btn);
        rotateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateScreen();
            }
        });
        gridView.addHeaderView(gridHeader);
        // Dispatches on the model's button id, not its position, so the grid order from
        // initFuncBtn can change without touching this switch.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the grid header and has no function model.
                if (position == 0)
                    return;
                HandmachineFucModel model = (HandmachineFucModel) parent.getAdapter().getItem(position);
                if (model == null)
                    return;
                Intent it;
                switch (model.getBtnId()) {
                    // Downloading public data needs cached PC data that has not been marked
                    // expired.
                    case 1:
                        if (!db.havePcData()) {
                            ToastHelper.showString(mContext, getString(R.string.general_ble_nopcdata_error));
                            return;
                        }
                        // checkDataOverTime empties the timestamp once the data has expired.
                        if (Settings.isCacheOverEnable() && Settings.getString("cache_overtime_timestamp").isEmpty()) {
                            ToastHelper.showString(mContext, getString(R.string.warn_upload_date));
                            return;
                        }
                        it = new Intent(mContext, DownPuliceDataActivity.class);
                        startActivity(it);
                        break;
                    case 2:
                        if (!db.haveLiftData()) {
                            ToastHelper.showString(mContext, getString(R.string.general_ble_nopcdata_error));
                            return;
                        }
                        it = new Intent(mContext, LiftSettingActivity.class);
                        startActivity(it);
                        break;
                    case 3:
                        if (!db.havePcData()) {
                            ToastHelper.showString(mContext, getString(R.string.general_ble_nopcdata_error));
                            return;
                        }
                        it = new Intent(mContext, AccessSettingActivity.class);
                        startActivity(it);
                        break;
                    // Time sync: first requests room state; the reply handler then builds and
                    // sends the time frame because operateIndex is 1.
                    case 4:
                        if (!db.havePcData()) {
                            ToastHelper.showString(mContext, getString(R.string.general_ble_nopcdata_error));
                            closeDialog();
                            return;
                        }
                        if (!isBleDicovered()) {
                            ToastHelper.showString(mContext, getString(R.string.ble_not_discovered_warning));
                            go2Scan();
                            return;
                        }
                        // Both showDialog and the send come after operateIndex is set, so the
                        // reply cannot arrive before the follow-up is chosen.
                        operateIndex = 1;
                        showDialog(getString(R.string.handmacine_operating_time));
                        sentData.reset();
                        sentCMD = MivovikBLEProtocalTool.CMD_UPLOAD_ROOM_STATE;
                        bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
                        break;
                    // Device info needs no PC data, only a discovered lock; the room-state reply
                    // itself is the information shown.
                    case 6:
                        if (!isBleDicovered()) {
                            ToastHelper.showString(mContext, getString(R.string.ble_not_discovered_warning));
                            go2Scan();
                            return;
                        }
                        operateIndex = 3;
                        showDialog(getString(R.string.handmacine_operating_upload_lock_state));
                        sentData.reset();
                        sentCMD = MivovikBLEProtocalTool.CMD_UPLOAD_ROOM_STATE;
                        bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
                        break;
                    // Reading unlock records needs PC data, because the user code is taken from
                    // the stored public data.
                    case 7:
                        if (!db.havePcData()) {
                            ToastHelper.showString(mContext, getString(R.string.general_ble_nopcdata_error));
                            return;
                        }
                        if (!isBleDicovered()) {
                            ToastHelper.showString(mContext, getString(R.string.ble_not_discovered_warning));
                            go2Scan();
                            return;
                        }
                        operateIndex = 4;
                        // Clears any earlier cancel and the count, so a new read starts from zero
                        // records.
                        isBlockReadUnlockRecord = false;
                        unlockRecordCount = 0;
                        showUnlockRecordDialog(getString(R.string.handmacine_operating_ready_read_unlock_record));
                        sentData.reset();
                        sentCMD = MivovikBLEProtocalTool.CMD_UPLOAD_ROOM_STATE;
                        bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
                        break;
                    case 8:
                        if (!db.havePcData()) {
                            ToastHelper.showString(mContext, getString(R.string.general_ble_nopcdata_error));
                            closeDialog();
                            return;
                        }
                        it = new Intent(mContext, HotelEkeyActivity.class);
                        startActivity(it);
                        break;
                    // The button labelled for PC connection opens the QR scanner; the PC link
                    // comes from a "(wifi:" code.
                    case 5:
                        scanQR();
                        break;
                }
            }
        });
        adapter = new HandmachineAdapter(mContext);
        gridView.setAdapter(adapter);
        initFuncBtn();
        // In hotel mode this is the top-level screen, so the left toolbar button opens About
        // instead of going back.
        if (Config.APP_MODE == Config.HOTEL) {
            TextView tvAbout = (TextView) findViewById(R.id.toolbar_left_btn);
            tvAbout.setText(getString(R.string.about));
            tvAbout.setVisibility(View.VISIBLE);
            tvAbout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(mContext, AboutActivity.class);
                    startActivity(it);
                }
            });
        }
    }

    /**
     * Adds the eight function buttons with ids 1 to 8 in grid order; the ids must match the cases
     * in the grid click handler.
     */
    private void initFuncBtn() {
        HandmachineFucModel model = new HandmachineFucModel();
        model.setBtnId(1);
        model.setBtnName(getResources().getString(R.string.handmacine_btn_download_public));
        model.setEnable(true);
        adapter.addItem(model);

        model = new HandmachineFucModel();
        model.setBtnId(2);
        model.setBtnName(getResources().getString(R.string.text_lift_manage));
        model.setEnable(true);
        adapter.addItem(model);

        model = new HandmachineFucModel();
        model.setBtnId(3);
        model.setBtnName(getResources().getString(R.string.text_access_manage));
        model.setEnable(true);
        adapter.addItem(model);

        model = new HandmachineFucModel();
        model.setBtnId(4);
        model.setBtnName(getResources().getString(R.string.handmacine_btn_time));
        model.setEnable(true);
        adapter.addItem(model);

        model = new HandmachineFucModel();
        model.setBtnId(5);
        model.setBtnName(getResources().getString(R.string.handmacine_btn_connect_pc));
        model.setEnable(true);
        adapter.addItem(model);

        model = new HandmachineFucModel();
        model.setBtnId(6);
        model.setBtnName(getResources().getString(R.string.text_look_dev_info));
        model.setEnable(true);
        adapter.addItem(model);

        model = new HandmachineFucModel();
        model.setBtnId(7);
        model.setBtnName(getResources().getString(R.string.handmacine_btn_read_record));
        model.setEnable(true);
        adapter.addItem(model);

        model = new HandmachineFucModel();
        model.setBtnId(8);
        model.setBtnName(getResources().getString(R.string.text_e_key));
        model.setEnable(true);
        adapter.addItem(model);

        // One refresh after all eight adds, so the grid does not redraw after each item.
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the database helper only once, even if called again.
     */
    private void checkDB() {
        if (db == null)
            db = new DBHelper(mContext);
    }

    /**
     * Expires cached PC data: when the cache limit is on, a timestamp is stored and DateHelper
     * reports it has been reached, the timestamp is emptied. The download button then refuses
     * until a new timestamp is written.
     */
    private void checkDataOverTime() {
        if (Settings.isCacheOverEnable() && !Settings.getString("cache_overtime_timestamp").isEmpty()) {
            if (DateHelper.compareDateWithNow(Settings.getString("cache_overtime_timestamp"))) {
                // With no PC data there is nothing to expire, so the timestamp is kept and no
                // warning is shown.
                if (db.havePcData()) {
                    Settings.putString("cache_overtime_timestamp", "");
                    ToastHelper.showString(mContext, getString(R.string.warn_upload_date));
                }
            }
        }
    }


    /**
     * Asks for coarse location under request code 9897; Android needs this permission before BLE
     * scans return devices.
     */
    private void requestPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 9897);
        }

        ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_CONTACTS);
    }

    /**
     * Refreshes the header each time the screen returns, since other screens may have changed the
     * stored data, and restarts the Wi-Fi transfer service if it is not running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String pcTime = db.getUserPcDate();
        String devTime = db.getUserDevDate();
        if (pcTime != null && !pcTime.isEmpty()) {
            // A stored version of 0 is labelled "(V10)" and any other value "(V16)".
            String version = db.getUserPcDataVersion() == 0 ? "(V10)" : "(V16)";
            headerPCTime.setText(getResources().getString(R.string.handmacine_pcdata_time) + pcTime + " " + version);
        } else {
            headerPCTime.setText(getString(R.string.handmacine_pc_nodata));
        }
        // The device date is checked only for null, unlike the PC date, which also treats an empty
        // string as no data.
        if (devTime == null) {
            headerDevTime.setText(getString(R.string.handmacine_dev_nodata));
        } else {
            headerDevTime.setText(getResources().getString(R.string.handmacine_devdata_time) + devTime);
        }
        // Checked by class name so that returning to the screen does not start a second copy of
        // the service.
        if (!ServiceUitl.isServiceRunning(this, MivovikWifiTransService.class.getName())) {

            LogUtils.e(MivovikWifiTransService.class.getName());
            Intent it = new Intent(this, MivovikWifiTransService.class);
            startService(it);
        }
    }

    /**
     * Leaving the screen stops any running sendIP loop and closes the progress dialog.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Setting the flag makes the sendIP thread leave its loop on its next check without
        // showing the failure toast.
        isPcConnected = true;
        closeDialog();
    }

    /**
     * Unregisters the receiver that initReciver registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeDialog();
        unregisterReceiver(wifiRecevier);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_hotelmanage;
    }

    /**
     * The back arrow is shown in every mode except hotel mode, where this screen is the app's
     * root.
     */
    @Override
    protected boolean isShowBacking() {
        return Config.APP_MODE != Config.HOTEL;
    }

    /**
     * Builds the bottom BLE menu once; its rename entry opens ModifyDevNameActivity and both
     * buttons dismiss the popup.
     */
    private void initPopwindow() {
        View popupView = getLayoutInflater().inflate(R.layout.popup_blemenu, null);
        CardView bleChangeName = (CardView) popupView.findViewById(R.id.bleChangeName);
        bleChangeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, ModifyDevNameActivity.class);
                startActivity(it);
                popupBleMenu.dismiss();
            }
        });
        Button btnCancel = (Button) popupView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupBleMenu.dismiss();
            }
        });
        //实例化popupWindow
        popupBleMenu = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupBleMenu.setAnimationStyle(R.style.popwin_dialing_style);
        // A background drawable together with setFocusable lets a touch outside the popup dismiss
        // it on older Android versions.
        popupBleMenu.setBackgroundDrawable(new BitmapDrawable());
        popupBleMenu.setFocusable(true);
    }

    /**
     * Shows the menu at the bottom of the screen; the anchor is a newly inflated layout used only
     * to supply a window token.
     */
    public void showBleMenu() {
        if (popupBleMenu != null) {
            if (!popupBleMenu.isShowing()) {
                // The popup is not shown again while it is already open.
                View rootview = getLayoutInflater().inflate(R.layout.activity_main, null);
                popupBleMenu.showAtLocation(rootview, Gravity.BOTTOM, 0, 0);
            }
        }
    }

    /**
     * Dismisses the BLE menu only if it exists and is showing.
     */
    public void closeBleMenu() {
        if (popupBleMenu != null) {
            if (popupBleMenu.isShowing()) {
                popupBleMenu.dismiss();
            }
        }
    }

    /**
     * Handles results for request code 1 and for the QR scanner; other codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // For request code 1, OK returns at once; a cancel shows a warning and closes this
            // activity.
            case 1:
                if (resultCode == RESULT_OK) {
                    return;
                } else if (resultCode == RESULT_CANCELED) {
                    ToastHelper.showString(this, getString(R.string.ble_not_allow_on_finish));
                    finish();
                }
                break;
            // The scan data is read only on RESULT_OK, when the scanner returns a "result" extra.
            case SCANNIN_GREQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    explainQR(bundle.getString("result"));
                }
                break;
        }
    }

    /**
     * Reads two QR formats. "(ms:...)" is Base64 text that turns on the extra unlock-scan feature
     * for some days. "(wifi:...)" holds five "&"-separated fields for reaching a PC. Anything else
     * shows a QR error.
     */
    private void explainQR(String qrcode) {
        if (qrcode.startsWith("(ms:") && qrcode.endsWith(")")) {
            // Removes the 4-character "(ms:" prefix and the closing bracket before Base64
            // decoding.
            qrcode = qrcode.substring(4, qrcode.length() - 1);
            byte[] dec = Base64.decode(qrcode, Base64.DEFAULT);
            qrcode = new String(dec);
            // The decoded text must be exactly 18 characters; any other length is ignored without
            // a message.
            if (qrcode.length() != 18)
                return;
            // Layout is MMddHHmm, then 2 digits of days, then an 8-character app ID. For example,
            // "1231235903" followed by "0A1B2C3D" gives 23:59 on 31 December, 3 days, and ID
            // "0A1B2C3D".
            String month = qrcode.substring(0, 2);
            String day = qrcode.substring(2, 4);
            String hour = qrcode.substring(4, 6);
            String minute = qrcode.substring(6, 8);
            String expiration = qrcode.substring(8, 10);
            String appID = qrcode.substring(10, 18);
            // The code carries no year, so the current year is used.
            String nowYear = "" + DateHelper.getYear();
            String dateStr = nowYear + "-" + month + "-" + day + " " + hour + ":" + minute + ":00";
            try {
                // The code is accepted only if DateHelper reports under 1800 seconds (30 minutes)
                // between its time and now, and its ID equals this device's ID.
                if (!(DateHelper.getTimeDifferenceSec(dateStr, DateHelper.getNowDateTime())
                        < 1800 && appID.equals(SysUtil.getID(mContext)))) {
                    ToastHelper.showString(mContext, getString(R.string.error_qr_code));
                    return;
                }
                Settings.putBoolean("show_mcsc", true);
                // Expiry is now plus the day count times 24 hours; with "03" that is 72 hours.
                // Digits that do not parse end in the catch and show the QR error.
                Settings.putString("show_mcsc_time", DateHelper.getNowDateTimeAfterHours(Integer.parseInt(expiration) * 24));
                // Sets the cache limit to 1440 hours (60 days), then stamps the new cache
                // deadline, which also clears the expired state checkDataOverTime may have set.
                Settings.putInt("cache_overtime_hours", 1440);
                Settings.putString("cache_overtime_timestamp", DateHelper.getNowDateTimeAfterHours(Settings.getCacheHours()));
                ToastHelper.showString(mContext, getString(R.string.about_mcsc) + expiration + getString(R.string.general_day));
            } catch (Exception e) {
                ToastHelper.showString(mContext, getString(R.string.error_qr_code));
            }
        } else if (qrcode.startsWith("(wifi:") && qrcode.endsWith(")")) {
            qrcode = qrcode.substring(6, qrcode.length() - 1);
            // Exactly five fields are needed: ssid, password, cipher type, PC IP and code; any
            // other count is ignored silently.
            String[] params = qrcode.split("&");
            if (params == null || params.length != 5)
                return;
            String ssid = params[0];
            String pwd = params[1];
            String type = params[2];
            String ip = params[3];
            String code = params[4];
            // "open" maps to no password and "wep" to WEP; "wpa" and any other text map to WPA.
            connectWifiNoConnect(ssid, pwd, type.equals("open") ? WifiConnector.WifiCipherType.WIFICIPHER_NOPASS :
                    type.equals("wep") ? WifiConnector.WifiCipherType.WIFICIPHER_WEP :
                            type.equals("wpa") ? WifiConnector.WifiCipherType.WIFICIPHER_WPA :
                                    WifiConnector.WifiCipherType.WIFICIPHER_WPA, ip, code);
        } else {
            ToastHelper.showString(mContext, getString(R.string.error_qr_code));
        }
    }

    /**
     * Joins the given network through WifiConnector and, once the join succeeds, announces this
     * device to the PC with sendIP; a failure closes the dialog and shows an error.
     */
    private void connectWifi(String ssid, String pwd, WifiConnector.WifiCipherType type, final String ip, final String code) {
        if (!NetUtils.isWifiON(mContext)) {
            ToastHelper.showString(mContext, getString(R.string.text_turn_on_wifi));
            return;
        }
        WifiConnector mConnect = new WifiConnector(mContext);
        showDialog(getString(R.string.general_operating));
        // WifiConnector reports the result through this handler, so the handler must be set before
        // connect is called.
        mConnect.mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case WifiConnector.CONNECT_WIFI_OK:
                        sendIP(ip, code);
                        break;
                    case WifiConnector.CONNECT_WIFI_FAIL:
                        closeDialog();
                        ToastHelper.showString(mContext, getString(R.string.error_access_local_net));
                        break;
                }
            }
        };
        mConnect.connect(ssid, pwd, type);
    }

    /**
     * Skips joining a network and sends the UDP announcement straight away, so the phone must
     * already share a network with the PC; the ssid, password and cipher are not used.
     */
    private void connectWifiNoConnect(String ssid, String pwd, WifiConnector.WifiCipherType type, final String ip, final String code) {
        if (!NetUtils.isWifiON(mContext)) {
            ToastHelper.showString(mContext, getString(R.string.text_turn_on_wifi));
            return;
        }
        showDialog(getString(R.string.text_connecting));
        sendIP(ip, code);
    }

    /**
     * Shows the discovered lock's name in the header once the base class reports it.
     */
    @Override
    protected void bleDiscovered(String deviceName) {
        super.bleDiscovered(deviceName);
        headerBleName.setText(getString(R.string.handmacine_ble_name) + deviceName);
        headerBleName.setVisibility(View.VISIBLE);
    }

    /**
     * In hotel mode a BLE disconnect also calls Close(); in every mode the lock name is hidden.
     */
    @Override
    protected void bleDisconnect() {
        super.bleDisconnect();
        if (Config.APP_MODE == Config.HOTEL) {
            Close();
        }
        headerBleName.setVisibility(View.GONE);
    }

    /**
     * Handles every BLE reply. Only replies whose command equals sentCMD are used, which ties each
     * reply to the last request. Room-state replies update the stored base info and then continue
     * the flow chosen by operateIndex. Replies whose high nibble is 0x80 carry unlock-record
     * frames.
     */
    @Override
    public void bleReciverData(byte[] data) {
        BleRecievePack pack = MivovikBLEProtocalTool.explainPack(data);
        // A reply that fails the base class check ends the current operation by closing the
        // progress dialog.
        if (!checkBlePackPass(pack)) {
            closeDialog();
            return;
        }
        if (pack.cmd == sentCMD) {
            // Reply to a time sync: the dialog closes and a success or error tone plays depending
            // on the pack's result.
            if (pack.cmd == MivovikBLEProtocalTool.CMD_DOWNLOAD_TIME) {
                closeDialog();
                if (isPackSuccess(pack)) {
                    playTips();
                } else {
                    playError();
                }
            } else if (pack.cmd == MivovikBLEProtocalTool.CMD_UPLOAD_ROOM_STATE) {
                // Room number and base info are saved on every room-state reply, whichever button
                // started it.
                roomNumData = StringUtil.roomNum2GBK_B(getNameFromRoomBase(pack.data));
                db.relaceDevDataRoomBase(roomNumData, pack.data);  //更新基本信息
                baseInfo = pack.data;
                // App mode decides the system id source for a time sync, below.
                isAppMode = MivovikBLEProtocalTool.isAppMsg(baseInfo);
                // Time frame: 4-byte system id, then the current system time bytes, then one
                // weekday byte.
                if (operateIndex == 1) {
                    sentData.reset();
                    // In app mode the id is the stored "sys_id" hex string, default "12345678";
                    // otherwise it is the first four bytes of the stored PC date data.
                    if (isAppMode) {
                        try {
                            String id = Settings.getString("sys_id", "12345678");
                            sentData.write(StringUtil.hex2byte(id));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The PC data was checked when the button was pressed, but it is checked
                        // again because this path reads it directly.
                        if (!db.havePcData()) {
                            ToastHelper.showString(mContext, getString(R.string.general_ble_nopcdata_error));
                            closeDialog();
                            return;
                        }
                        byte[] pcsysid = db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_DATE).getData().toByteArray();
                        for (int i = 0; i < 4; i++) {
                            sentData.write(pcsysid[i]);
                        }
                    }
                    try {
                        // Weekday byte from Calendar, where Sunday is 1 and Saturday is 7.
                        sentData.write(MivovikBLEProtocalTool.getSystemTime());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // 计算星期几
                    int week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                    sentData.write(week);
                    // sentCMD becomes the time command, so the next matching reply takes the
                    // CMD_DOWNLOAD_TIME branch.
                    sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_TIME;
                    bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
                } else if (operateIndex == 3) {
                    // Device info: the raw base-info bytes go to ShowLockBaseInfoActivity as the
                    // "baseInfo" extra.
                    closeDialog();
                    playTips();
                    ToastHelper.showString(mContext, getString(R.string.handmacine_success_upload_lock_state));
                    Intent it = new Intent(mContext, ShowLockBaseInfoActivity.class);
                    it.putExtra("baseInfo", pack.data);
                    startActivity(it);
                } else if (operateIndex == 4) {
                    // Starts a record read unless the user already cancelled; the user code from
                    // the public data goes with every frame request.
                    if (!isBlockReadUnlockRecord) {
                        mcScUser = MivovikBLEProtocalTool.getMcScUserCodeFromPublic(db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_PUBLIC).getData().toByteArray());
                        showUnlockRecordDialog(getString(R.string.handmacine_operating_start_read_unlock_record));
                        sentData.reset();
                        sentCMD = MivovikBLEProtocalTool.CMD_UPLOAD_ROOM_RECORD_BASE;
                        try {
                            sentData.write(mcScUser);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Sends the first record request; each later frame is requested from the
                        // 0x80 branch below.
                        bleSendData(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
                    }
                }
            } else if ((pack.cmd & 0xF0) == 0x80) {
                // Frames that arrive after the user cancels are dropped, which also stops further
                // requests.
                if (!isBlockReadUnlockRecord) {
                    // The low nibble is the frame number; only command 0x80, frame 0, clears the
                    // buffer, dropping any earlier unfinished read.
                    byte number = (byte) (pack.cmd & 0x0F);
                    if (number == 0x00 && (pack.cmd & 0xFF) == 0x80) {
                        unlockRecordBuf.reset(); //清除上次未完成任务
                    }
                    try {
                        unlockRecordBuf.write(pack.data);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // After each frame, the whole buffer so far is stored for this room, so a
                    // stopped read keeps what was received.
                    db.relaceDevDataRoomRecord(roomNumData, unlockRecordBuf.toByteArray());
                    ++number;
                    // The count reflects frames received. After frame 0x83, number becomes 4 and
                    // the count is 4 times the records per frame.
                    unlockRecordCount = number * MivovikBLEProtocalTool.LENGHT_UNLOCK_RECORD_IN_1_FRAME;
                    // Sixteen frames, 0x80 through 0x8F, make a full read; when number reaches
                    // 0x10 the dialog closes and the total is shown.
                    if (number == 0x10) {
                        closeUnlockRecordDialog();
                        ToastHelper.showString(mContext, getString(R.string.handmacine_success_read_unlock_record) + unlockRecordCount
                                + getString(R.string.handmacine_unlock_record_unit));
                        return;
                    }
                    showUnlockRecordDialog(getString(R.string.handmacine_success_read_unlock_record) + unlockRecordCount
                            + getString(R.string.handmacine_unlock_record_unit));
                    sentData.reset();
                    // Requests the next frame: after frame 0x83 the next command is 0x84, and the
                    // matching reply comes back to this branch.
                    sentCMD = (byte) (0x80 + number);
                    try {
                        sentData.write(mcScUser);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    bleSendData(MivovikBLEProtocalTool.packData(sentCMD, sentData.toByteArray()));
                }
            }
        }
    }

    /**
     * Gets a room name from base info. A full-length record holds a 16-byte GBK name at bytes 16
     * to 31. Any other length uses BCD digits in bytes 3 to 5.
     */
    private String getNameFromRoomBase(byte[] roomBase) {
        String name;
        if (roomBase.length == MivovikBLEProtocalTool.LENGHT_ROOM_BASE) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (int i = 16; i < 32; i++)
                baos.write(roomBase[i]);
            name = StringUtil.gbkRoomToString(baos.toByteArray());
        } else {
            name = StringUtil.BCD2RoomName(roomBase[3], roomBase[4], roomBase[5]);
        }
        return name;
    }

    /**
     * Opens the QR scanner; the result comes back through onActivityResult under
     * SCANNIN_GREQUEST_CODE.
     */
    public void scanQR() {
        Intent intent = new Intent(mContext, MipcaActivityCapture.class);
        startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
    }

    /**
     * Announces this device to a PC on a background thread. It sends up to 25 UDP datagrams of
     * "<wifi ip>&<code>" to Config.UDP_PORT, 200 ms apart, until isPcConnected turns true.
     */
    private void sendIP(final String dstIP, final String code) {
        // Cleared before the thread starts so that a flag left by an earlier onStop does not end
        // this loop at once.
        isPcConnected = false;
        new Thread() {
            @Override
            public void run() {
                super.run();
                int repeat = 25;
                // An address that is no IP sends nothing and ends as a failed announcement.
                if (!StringUtil.isIP(dstIP))
                    repeat = 0;
                // Failed sends also count down, so the loop always ends after at most 25 tries,
                // about 5 seconds of waiting.
                while (!isPcConnected && repeat > 0) {
                    DatagramSocket socket = null;
                    try {
                        // Pauses before each send; an interrupt here is caught and counted as a
                        // failed try.
                        Thread.sleep(200);
                        InetAddress dstAddress = InetAddress.getByName(dstIP);
                        socket = new DatagramSocket();
                        String data = NetUtils.getWifiIp(mContext) + "&" + code;
                        DatagramPacket packet = new DatagramPacket(data.getBytes(),
                                data.getBytes().length, dstAddress, Config.UDP_PORT);
                        socket.send(packet);
                        socket.close();
                        --repeat;
                    } catch (Exception e) {
                        --repeat;
                        e.printStackTrace();
                        if (socket != null)
                            socket.close();
                    }
                }
                // The result is shown on the UI thread; if the flag was set meanwhile, the dialog
                // is left for whoever set it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isPcConnected) {
                            closeDialog();
                            ToastHelper.showString(mContext, getString(R.string.error_connect));
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Reuses one progress dialog: it is created on first use, and if already showing only its text
     * changes, so steps of a flow update one dialog.
     */
    private void showDialog(String msg) {
        if (loadDialog == null) {
            loadDialog = CustomProgressDialog.createDialog(mContext);
        }
        if (!loadDialog.isShowing()) {
            loadDialog.setMessage(msg);
            loadDialog.show();
        } else {
            loadDialog.setMessage(msg);
        }
    }

    /**
     * Cancels and drops the dialog only if it is showing, so the next showDialog builds a new one.
     */
    private void closeDialog() {
        if (loadDialog != null) {
            if (loadDialog.isShowing()) {
                loadDialog.cancel();
                loadDialog = null;
            }
        }
    }

    /**
     * Shows or updates the record-read dialog. Its cancel button sets isBlockReadUnlockRecord,
     * which stops the frame loop in bleReciverData, and reports the records read so far.
     */
    private void showUnlockRecordDialog(String msg) {
        if (unlockRecordDialog == null) {
            unlockRecordDialog = ReadUnlockDialog.createDialog(mContext, getString(R.string.handmacine_btn_read_record), "", new ReadUnlockDialog.OnBtnListener() {
                @Override
                public void onCancle() {
                    isBlockReadUnlockRecord = true;
                    ToastHelper.showString(mContext, getString(R.string.handmacine_success_read_unlock_record) + unlockRecordCount
                            + getString(R.string.handmacine_unlock_record_unit));
                }
            });
        }
        // While the dialog is already showing, only its message changes, so each frame updates the
        // running count in place.
        if (!unlockRecordDialog.isShowing()) {
            unlockRecordDialog.setMsgText(msg);
            unlockRecordDialog.show();
        } else {
            unlockRecordDialog.setMsgText(msg);
        }
    }

    /**
     * Closes the record-read dialog once a full read ends, so the next read creates a fresh one.
     */
    private void closeUnlockRecordDialog() {
        if (unlockRecordDialog != null) {
            if (unlockRecordDialog.isShowing()) {
                unlockRecordDialog.cancel();
                unlockRecordDialog = null;
            }
        }
    }

    /**
     * Listens for Wi-Fi on/off changes so the header IP can be hidden or refreshed; onDestroy
     * unregisters it.
     */
    private void initReciver() {
        wifiRecevier = new NetworkConnectChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiRecevier, filter);
    }

    /**
     * Hides the IP line when Wi-Fi is disabled and shows it with a fresh address when enabled;
     * other Wi-Fi states leave it unchanged.
     */
    private class NetworkConnectChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // A missing extra defaults to 0, which matches neither handled case.
                int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifistate) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        if (headerIP != null)
                            headerIP.setVisibility(View.GONE);
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        if (headerIP != null) {
                            headerIP.setVisibility(View.VISIBLE);
                            headerIP.setText("IP: " + SysUtil.getWifiIp(mContext));
                        }
                        break;
                }
            }
        }
    }

    /**
     * In hotel mode the back key goes to the double-press exit helper; otherwise normal back
     * handling applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mDoubleClickExit != null) {
            return mDoubleClickExit.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
}
