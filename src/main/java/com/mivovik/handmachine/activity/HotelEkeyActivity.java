/*
 * Builds an electronic key for the first stored room right, shows it masked, and lets the user
 * pick how long the key stays valid before sending both to the connected device over BLE. The key
 * comes from the stored public data combined with that room's data. The seek bar maps its
 * positions to minutes, hours, days or unlimited, and the chosen duration is kept in elt. The
 * download button saves elt to settings, packs the key bytes plus a two-byte duration into a
 * CMD_DOWNLOAD_EKEY frame, and records the command in sentCMD. bleReciverData uses sentCMD to
 * match the reply and close the progress dialog.
 */
package com.mivovik.handmachine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.model.RoomRightModel;
import com.mivovik.handmachine.protocol.MivovikUsbProtocol;
import com.mivovik.handmachine.utils.StringUtil;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;

import java.io.IOException;

public class HotelEkeyActivity extends BaseBleActivity {
    private EditText e_password;
    private LinearLayout elongtimeArea;
    private TextView eltTips_Tv,btnDownload;
    private SeekBar sbElongtime;
    /**
     * Validity in minutes, where 0 means unlimited; showEltTips writes it and the download click
     * reads it.
     */
    private int elt;
    private  String ekeyHex;

    private DBHelper db;

    private CustomProgressDialog loadDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_hotelekey;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DBHelper(mContext);
        initView();
    }
    private void initView(){
        getToolbarTitle().setText(R.string.text_e_key);
        // Only the first entry is used, so the room-right list must not be empty and the public
        // data must already be stored.
        RoomRightModel roomRightModel  = db.getAllPcRoomRight().get(0);
        ekeyHex = StringUtil.byte2hex(MivovikBLEProtocalTool.getEkey(db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_PUBLIC).getData().toByteArray(),StringUtil.hex2byte(roomRightModel.roomData)));
        e_password = findViewById(R.id.e_password);
        String pwS = "";
        // One star per hex character: a 16-byte key gives 32 hex characters and 32 stars, so the
        // length shows but the value does not.
        for (int i =0;i<ekeyHex.length();i++){
            pwS+="*";
        }
        e_password.setText(pwS);
        elongtimeArea = findViewById(R.id.elongtime_area);
        eltTips_Tv = findViewById(R.id.elongtime_tips);
        sbElongtime = findViewById(R.id.sb_e_long_time);
        sbElongtime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shifted by one so that the lowest bar position means 1 minute rather than 0.
                showEltTips(progress+1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The default of 0 selects the unlimited position.
        elt = Settings.getInt("hotel_ekey_long_time",0);
        sbElongtime.setProgress(elt2Progress(elt));
        // elt 1 maps to position 0; if the bar already sits there, setProgress reports no change
        // and the tips would stay blank, so they are drawn directly.
        if(elt == 1)
            showEltTips(elt2Progress(elt)+1);

        btnDownload = findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.putInt("hotel_ekey_long_time",elt);
                showDialog(getString(R.string.general_operating));
                sentData.reset();
                try {
                    sentData.write(StringUtil.hex2byte(ekeyHex));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The duration is sent low byte first: 1440 minutes (one day) goes out as 0xA0
                // then 0x05, and the 45-day maximum of 64800 still fits in 16 bits.
                sentData.write(elt&0xFF);
                sentData.write((elt>>8)&0xFF);
                sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_EKEY;
                bleSendData_Ex(MivovikBLEProtocalTool.packData(MivovikBLEProtocalTool.CMD_DOWNLOAD_EKEY,sentData.toByteArray()));
            }
        });
    }
    /**
     * Takes the bar position plus one, from 1 to 128. Values 1–59 are minutes, 60–82 are 1–23
     * hours, 83–127 are 1–45 days, and 128 is unlimited; for example, 85 gives 3 days and elt
     * 4320.
     */
    private void showEltTips(int progress){
        if(progress<60){
            eltTips_Tv.setText(getString(R.string.text_elongtime)+" "+progress+" "+getString(R.string.text_min));
            elt = progress;
        }
        else if(progress >=60 && progress<83){
            eltTips_Tv.setText(getString(R.string.text_elongtime)+" "+(progress-59)+" "+getString(R.string.text_hour));
            elt = (progress-59)*60;
        }
        else if(progress >=83 && progress<128){
            eltTips_Tv.setText(getString(R.string.text_elongtime)+" "+(progress-82)+" "+getString(R.string.text_day1));
            elt = (progress-82)*60*24;
        }
        else {
            eltTips_Tv.setText(getString(R.string.text_elongtime)+" "+getString(R.string.text_elt_infinite));
            elt = 0;
        }
    }
    /**
     * Inverse of showEltTips that rounds up to the next bar step: elt 90 gives 59+89/60 = 60,
     * which shows 2 hours, and elt 0 gives 127, the unlimited position.
     */
    private int elt2Progress(int elt){
        int progress = 0;
        if(elt>0 && elt <=60)
            progress= elt -1;
        else if(elt>60 && elt<=1440)
            progress= 59+(elt-1)/60;
        else if(elt ==0)
            progress= 0x7f;
        else
            progress= 82+(elt-1)/1440;
        return progress;
    }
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
    private void closeDialog() {
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.cancel();
            loadDialog = null;
        }
    }

    @Override
    protected void bleDisconnect() {
        super.bleDisconnect();
        closeDialog();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void bleReciverData(byte[] data) {
        BleRecievePack blePack = MivovikBLEProtocalTool.explainPack(data);
        if(!checkBlePackPass(blePack)) {
            closeDialog();
            return;
        }
        // Replies to commands other than the one just sent are ignored.
        if(blePack.cmd == sentCMD){
            if(!isPackSuccessEx(blePack)){
                closeDialog();
                playError();
                return;
            }
            // The success toast appears only for the ekey command carrying the success status
            // byte.
            if(blePack.data[0]==MivovikBLEProtocalTool.RESPONSE_CMD_SUCCESS_STATUE&&sentCMD == MivovikBLEProtocalTool.CMD_DOWNLOAD_EKEY){
                closeDialog();
                playTips();
                ToastHelper.showString(mContext,getString(R.string.general_operate_success));
            }
        }
    }
}
