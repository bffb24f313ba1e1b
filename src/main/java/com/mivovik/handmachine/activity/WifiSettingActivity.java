/*
 * Edits the Wi-Fi settings sent to the connected BLE device (SSID, password, port, domain and work
 * mode), prefilling the fields from Settings. The download button first requires a discovered BLE
 * link (otherwise it goes to scanning), then four non-empty text fields and a port no higher than
 * 0xFFFF. It then builds a zero-separated ASCII payload, saves the values to Settings and sends
 * the Wi-Fi command. bleReciverData closes the progress dialog when a packet fails the check, when
 * a matching reply reports failure, or when the reply carries the success status.
 */
package com.mivovik.handmachine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;

import java.io.IOException;

/**
 * 描述：WiFi 配置界面
 */
public class WifiSettingActivity extends BaseBleActivity {
    private EditText ssidEt;
    private EditText passwordEt;
    private EditText portEt;
    private EditText domainEt;

    private RadioGroup workwayGroup;

    private TextView downloadBtn;

    private CustomProgressDialog loadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        getToolbarTitle().setText(getString(R.string.text_wifi_setting));
        ssidEt = (EditText) findViewById(R.id.wifi_ssid);
        passwordEt = (EditText) findViewById(R.id.wifi_password);
        portEt = (EditText) findViewById(R.id.wifi_port);
        domainEt = (EditText) findViewById(R.id.wifi_domain);
        workwayGroup = (RadioGroup) findViewById(R.id.group_workway);

        ssidEt.setText(Settings.getString("wifi_ssid"));
        passwordEt.setText(Settings.getString("wifi_password"));
        // The port defaults to "8080" and the work mode to 1 when nothing is saved.
        portEt.setText(Settings.getString("wifi_port", "8080"));
        domainEt.setText(Settings.getString("wifi_domain"));
        // A stored mode of 1 selects radio_feature1; any other value selects radio_feature2.
        workwayGroup.check(Settings.getInt("wifi_workmode", 1) == 1 ? R.id.radio_feature1 : R.id.radio_feature2);

        downloadBtn = (TextView) findViewById(R.id.btn_download);
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a discovered link, the user is warned and taken to scanning, and nothing
                // is sent.
                if(!isBleDicovered()){
                    ToastHelper.showString(mContext,getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                    return;
                }
                if(ssidEt.getText().toString().isEmpty()){
                    ToastHelper.showString(mContext,getString(R.string.text_ssid_right));
                    return;
                }
                if(passwordEt.getText().toString().isEmpty()){
                    ToastHelper.showString(mContext,getString(R.string.text_password_right));
                    return;
                }
                if(portEt.getText().toString().isEmpty()){
                    ToastHelper.showString(mContext,getString(R.string.text_port_right));
                    return;
                }
                if(domainEt.getText().toString().isEmpty()){
                    ToastHelper.showString(mContext,getString(R.string.text_domain_right));
                    return;
                }
                String ssid = ssidEt.getText().toString();
                String password = passwordEt.getText().toString();
                String port = portEt.getText().toString();
                String domain = domainEt.getText().toString();

                // The port text is parsed as a decimal number, and values above 65535 are rejected
                // with the same message as an empty port. For example, "70000" is refused and
                // "8080" passes.
                if(Integer.valueOf(port) > 0xFFFF){
                    ToastHelper.showString(mContext,getString(R.string.text_port_right));
                    return;
                }
                showDialog(getString(R.string.general_operating));

                // 各字段以0结尾依次写入：SSID、密码、端口、域名、工作方式
                sentData.reset();
                try {
                    // Each text field is written as ASCII bytes, so port "8080" goes out as four
                    // digit characters followed by 0, not as a binary 16-bit value.
                    sentData.write(ssid.getBytes("US-ASCII"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sentData.write(0);
                try {
                    sentData.write(password.getBytes("US-ASCII"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sentData.write(0);
                try {
                    sentData.write(port.getBytes("US-ASCII"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sentData.write(0);
                try {
                    sentData.write(domain.getBytes("US-ASCII"));
                } catch (IOException e) {
                    ToastHelper.showString(mContext,getString(R.string.text_domain_right));
                    e.printStackTrace();
                }
                sentData.write(0);
                // The work mode is a single byte, 0x01 for radio_feature1 and 0x02 otherwise,
                // followed by a final 0.
                sentData.write(workwayGroup.getCheckedRadioButtonId() == R.id.radio_feature1 ? 0x01 : 0x02);
                sentData.write(0);

                // The values are saved before the command is sent, so they persist even if the
                // device rejects it.
                Settings.putString("wifi_ssid",ssid);
                Settings.putString("wifi_password",password);
                Settings.putString("wifi_port",port);
                Settings.putString("wifi_domain",domain);
                Settings.putInt("wifi_workmode",workwayGroup.getCheckedRadioButtonId() == R.id.radio_feature1 ? 0x01 : 0x02);

                // sentCMD is recorded so bleReciverData handles only the reply to this command.
                sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_WIFI_SETTING;
                bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD,sentData.toByteArray()));
            }
        });
    }

    private void showDialog(String value){
        if ( loadDialog == null ) {
            loadDialog = CustomProgressDialog.createDialog( mContext);
        }

        if ( !loadDialog.isShowing() ) {
            loadDialog.setMessage(value);
            loadDialog.show() ;
        } else {
            loadDialog.setMessage(value);
        }
    }

    private void closeDialog(){
        // The reference is dropped after cancel, so the next showDialog creates a fresh dialog.
        if ( loadDialog != null && loadDialog.isShowing() ){
            loadDialog.cancel();
            loadDialog = null;
        }
    }

    @Override
    protected void bleDisconnect() {
        super.bleDisconnect();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wifisetting;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void bleReciverData(byte[] datas) {
        BleRecievePack pack = MivovikBLEProtocalTool.explainPack(datas);

        // A packet that fails the check closes the dialog and ends handling; replies for other
        // commands are ignored.
        if(!checkBlePackPass(pack)) {
            closeDialog();
            return;
        }

        if(pack.cmd == sentCMD){
            // A matching reply marked unsuccessful closes the dialog and plays the error tone.
            if(!isPackSuccessEx(pack)){
                closeDialog();
                playError();
                return;
            }
            // Success is confirmed only when the first data byte equals the success status while
            // the Wi-Fi command is pending. In any other case the dialog stays open.
            if(pack.data[0] == MivovikBLEProtocalTool.RESPONSE_CMD_SUCCESS_STATUE && sentCMD == MivovikBLEProtocalTool.CMD_DOWNLOAD_WIFI_SETTING){
                closeDialog();
                playTips();
                ToastHelper.showString(mContext,getString(R.string.general_operate_success));
            }
        }
    }
}
