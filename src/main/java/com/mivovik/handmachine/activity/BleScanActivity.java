/*
 * Scans for BLE devices, lists each device not already shown, and connects to the one the user
 * taps. A one-second delayed task registers the scan listener and then starts the scan. A tap
 * stops the scan, sets the module flags in Config from the device name, and calls Connect.
 * bleDiscovered then closes the dialog and finishes the activity, while bleDisconnect retries the
 * same address. The subtitle serves both as the scan status and as the rescan button.
 */
package com.mivovik.handmachine.activity;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.adapter.ScanDeviceAdapter;
import com.mivovik.handmachine.config.Config;
import com.mivovik.handmachine.service.BluetoothLeService;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;

public class BleScanActivity extends BaseBleActivity {

    private ListView scanBleLv;
    private ScanDeviceAdapter adapter;
    /**
     * Bound to the main looper, so the delayed listener setup and scan start run on the UI thread.
     */
    private Handler mHandler;//延迟1s开始扫描
    private CustomProgressDialog loadDialog;
    private BluetoothDevice mDevice;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_scanble;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        mHandler=new Handler(getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setOnLeScan(new BluetoothLeService.onLeScanListener() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        // A device already in the adapter's list is skipped, so repeated
                        // advertisements from one device add only one row.
                        if(!adapter.getDatas().contains(device)){
                            adapter.addItem(device);
                            // The list data has changed, but the ListView must be refreshed on the
                            // UI thread, so the notify is posted there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }

                    @Override
                    public void onLeStop() {
                        // Switching the subtitle away from the scanning text is what lets
                        // subTitleOnClick start a new scan.
                        getSubTitle().setText(getString(R.string.scanble_repeat));
                        ToastHelper.showString(mContext,getString(R.string.scanble_over));
                    }
                });
                startBleScan();
            }
        },1000);

    }

    private void initView() {
        getToolbarTitle().setText(getString(R.string.scanble_title));
        getSubTitle().setText(getString(R.string.scanble_scaning));
        scanBleLv = (ListView) findViewById(R.id.scanble_listview);
        adapter=new ScanDeviceAdapter(mContext);
        scanBleLv.setAdapter(adapter);
        scanBleLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //连接该设备
                stopBleScan();//停止扫描
                showDialog(getString(R.string.scanble_connect));
                mDevice = (BluetoothDevice) adapterView.getAdapter().getItem(i);
                String name = mDevice.getName();
                // A name such as "Sy01" selects module 1 with resend enabled. A null name, the
                // bare "Sy", or any other name selects module 0 without resend. These static
                // values are set before Connect starts.
                if( name != null && name.length() > 2 && name.substring(0,2).equals("Sy")){
                    Config.BLE_MOUDLE = 1;
                    Config.ENABLE_RESEND = true;
                }else{
                    Config.BLE_MOUDLE = 0;
                    Config.ENABLE_RESEND = false;
                }
                Connect(mDevice.getAddress());

            }
        });
    }

    @Override
    public void subTitleOnClick() {
        super.subTitleOnClick();
        // While the subtitle still shows the scanning text, taps are ignored, so a scan that is
        // already running is not restarted or cleared.
        if (getSubTitle().getText().toString().equals(getString(R.string.scanble_scaning))) return;
        adapter.clear();
        adapter.notifyDataSetChanged();
        startBleScan();
        getSubTitle().setText(getString(R.string.scanble_scaning));
    }

    /**
     * Keeps one dialog instance. If it is already showing, only its message is updated instead of
     * calling show again.
     */
    private void showDialog(String msg) {
        if (loadDialog == null)
            loadDialog = CustomProgressDialog.createDialog(mContext);
        if (!loadDialog.isShowing()) {
            loadDialog.setMessage(msg);
            loadDialog.show();
        } else {
            loadDialog.setMessage(msg);
        }
    }

    private void closeDialog() {
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.cancel();
            // Dropping the reference makes the next showDialog create a fresh dialog.
            loadDialog = null;
        }
    }

    @Override
    protected void bleDiscovered(String name) {
        super.bleDiscovered(name);
        closeDialog();
        ToastHelper.showString(mContext, getString(R.string.scanble_connect_success));
        // A successful discovery ends this screen.
        finish();
    }

    @Override
    protected void bleDisconnect() {
        super.bleDisconnect();
        // Every disconnect after a tap reconnects to the last tapped device. The failure toast
        // appears only if no device was ever chosen.
        if (mDevice != null) {
            Connect(mDevice.getAddress());
        } else {
            ToastHelper.showString(mContext, getString(R.string.scanble_connect_fail));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any running scan so it does not outlive the activity.
        stopBleScan();//停止扫描
    }
}
