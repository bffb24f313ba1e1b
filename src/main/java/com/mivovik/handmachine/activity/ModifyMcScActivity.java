/*
 * Edits the MC and SC values, a one-character key, an ekey match mode and a fire-alarm flag,
 * downloads them to the handheld over BLE, and runs a parameter test. The fields are prefilled
 * from Settings. A download click validates the input, caches it back to Settings and sends a
 * 5-byte payload. It also patches the first two bytes of the stored PC records. Both buttons
 * record the command in sentCMD and show a dialog, and bleReciverData acts only on a reply
 * carrying that command. The test reply is decoded into launch value, battery voltage and clock
 * error.
 */
package com.mivovik.handmachine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.model.McScSectionModel;
import com.mivovik.handmachine.protocol.MivovikUsbProtocol;
import com.mivovik.handmachine.protocol.MsgReciver;
import com.mivovik.handmachine.utils.DateHelper;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;

import java.math.BigDecimal;
import java.util.List;

public class ModifyMcScActivity extends BaseBleActivity {
    private TextView downBtn;
    private TextView paramTestBtn;
    private EditText mcET;
    private EditText scET;
    private EditText skey;
    private RadioGroup ekeyGroup;
    private CheckBox fireAlarmCb;
    private McScSectionModel mModel;
    private List<McScSectionModel> mssList;
    private DBHelper db;
    private CustomProgressDialog loadDialog;

    private TextView launchValue;
    private TextView batteryLevel;
    private TextView timeError;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_modifymcsc;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db=new DBHelper(mContext);
        initView();
    }

    private void initView() {
        getToolbarTitle().setText(getString(R.string.handmacine_btn_modify_mc_sc));
        // The subtitle appears only when dev_test_enable is set, and tapping it goes through
        // subTitleOnClick to DevParamTestActivity.
        if (Settings.getBoolean("dev_test_enable", false)){
            getSubTitle().setText(getString(R.string.text_devparamtest));
        }
        mcET=(EditText)findViewById(R.id.mc);
        scET=(EditText)findViewById(R.id.sc);
        // When nothing has been cached yet, both fields start at 199.
        int cache_mc =Settings.getInt("cache_mc", 199);
        int cache_sc =Settings.getInt("cache_sc", 199);
        mcET.setText(String.valueOf(cache_mc));
        scET.setText(String.valueOf(cache_sc));
        //加密值
        skey=(EditText)findViewById(R.id.skey);
        skey.setText(Settings.getString("cache_skey_s", "s"));
        //ekey值
        ekeyGroup = (RadioGroup)findViewById(R.id.group_ekey);
        // Stored mode 2 selects radio_feature1, 1 selects radio_feature2 and any other value
        // selects radio_feature3. The save branch in the download handler uses the same mapping in
        // reverse, so the two must change together.
        int cache_Ekey_match =Settings.getInt("cache_ekey_match", 2);
        if (cache_Ekey_match == 2){
            ekeyGroup.check(R.id.radio_feature1);
        }else if(cache_Ekey_match == 1){
            ekeyGroup.check(R.id.radio_feature2);
        }else{
            ekeyGroup.check(R.id.radio_feature3);
        }
        //消防报警
        fireAlarmCb=(CheckBox)findViewById(R.id.fire_alarm);
        fireAlarmCb.setChecked(Settings.getBoolean("fire_alarm", false));
        downBtn=(TextView) findViewById(R.id.ModifyBtn);
        downBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //连接蓝牙检查
                if(!isBleDicovered()){
                    ToastHelper.showString(mContext,getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                    return;
                }
                //检查数据是否合理
                //检查是否为空
                if(mcET.getText().toString().isEmpty()||scET.getText().toString().isEmpty()){
                    ToastHelper.showString(mContext,getString(R.string.modifymcsc_warning_illegal_mcsc));
                    return;
                }
                if(skey.getText().toString().isEmpty()){
                    ToastHelper.showString(mContext,getString(R.string.text_ekey_encrypt));
                    return;
                }
                int  mc=Integer.valueOf(mcET.getText().toString());
                int  sc=Integer.valueOf(scET.getText().toString());
                // Only the first character of the key is sent, lower-cased and cast to a byte; for
                // example, "S" becomes 's', which is 0x73.
                byte skv=(byte) skey.getText().toString().toLowerCase().charAt(0);
                // Only the upper bound of 255 is checked, because each value must fit into one
                // payload byte.
                if(mc>0xFF){
                    ToastHelper.showString(mContext,getString(R.string.modifymcsc_warning_mc));
                    return;
                }
                if(sc>0xFF){
                    ToastHelper.showString(mContext,getString(R.string.modifymcsc_warning_sc));
                    return;
                }
                showDialog(getString(R.string.general_operating));
                //准备数据
                sentData.reset();
                int cache_Ekey_match;
                //MC值
                Settings.putInt("cache_mc", mc);
                //SC值
                Settings.putInt("cache_sc", sc);
                //skey值
                Settings.putString("cache_skey_s", skey.getText().toString().toLowerCase());
                //ekey特征识别值
                if(ekeyGroup.getCheckedRadioButtonId()==R.id.radio_feature1){
                    cache_Ekey_match = 2;
                }else if(ekeyGroup.getCheckedRadioButtonId()==R.id.radio_feature2){
                    cache_Ekey_match = 1;
                }else{
                    cache_Ekey_match = 0;
                }
                Settings.putInt("cache_ekey_match", cache_Ekey_match);
                // The payload is 5 bytes in this order: mc, sc, the key character, the ekey mode
                // (2, 1 or 0) and the fire-alarm flag (1 or 0).
                byte mcv = (byte) (mc&0xFF);
                byte scv=(byte) (sc&0xFF);
                sentData.write(mcv);
                sentData.write(scv);
                sentData.write(skv);
                sentData.write((byte)(cache_Ekey_match));
                sentData.write((byte)(fireAlarmCb.isChecked()?1:0));
                // Recording the command lets bleReciverData tell this reply apart from replies to
                // other requests.
                sentCMD=MivovikBLEProtocalTool.CMD_DOWNLOAD_MC_SC;
                bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD,sentData.toByteArray()));
                //标志是否消防报警状态
                Settings.putBoolean("fire_alarm", fireAlarmCb.isChecked());
                //同步数据库中pc跳变密匙数据
                if(db.havePcData()){
                    byte[] p1=db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_PUBLIC).getData().toByteArray();
                    p1[0]=mcv;
                    p1[1]=scv;
                    MsgReciver mr= new MsgReciver();
                    mr.cmd=MivovikUsbProtocol.CMD_DOWNLOAD_PUBLIC;
                    mr.data=p1;
                    db.relacePcData(mr);
                    byte[] p2=db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_DATE).getData().toByteArray();
                    p2[0]=mcv;
                    p2[1]=scv;
                    MsgReciver mr2 = new MsgReciver();
                    mr2.cmd = MivovikUsbProtocol.CMD_DOWNLOAD_DATE;
                    mr2.data = p2;
                    db.relacePcData(mr2);
                }
            }
        });
        //手柄参数检测
        launchValue=(TextView) findViewById(R.id.launchValue);
        batteryLevel=(TextView) findViewById(R.id.battery_level);
        timeError=(TextView)findViewById(R.id.time_error);
        paramTestBtn=(TextView)findViewById(R.id.ParamTestBtn);
        paramTestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //检查连接
                if(!isBleDicovered()){
                    ToastHelper.showString(mContext,getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                    return;
                }
                showDialog(getString(R.string.general_operating));
                //准备数据
                sentData.reset();
                sentCMD = MivovikBLEProtocalTool.CMD_UPLOAD_PARAM_TEST;
                bleSendData_Ex(MivovikBLEProtocalTool.packData(MivovikBLEProtocalTool.CMD_UPLOAD_PARAM_TEST, sentData.toByteArray()));
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();

    }


    /**
     * 显示系统loading
     */
    private void showDialog(String str) {
        if (loadDialog == null) {
            loadDialog = CustomProgressDialog.createDialog(this);
        }
        if (!loadDialog.isShowing()){
            loadDialog.setMessage(str);
            loadDialog.show();
        } else {
            loadDialog.setMessage(str);
        }
    }
    /**
     * 关闭系统loading
     */
    private void closeDialog() {
        if (loadDialog != null && loadDialog.isShowing()){
            loadDialog.cancel();
            loadDialog = null;
        }
    }
    @Override
    public void subTitleOnClick() {
        super.subTitleOnClick();
        Intent devparameIt = new Intent(mContext, DevParamTestActivity.class);
        startActivity(devparameIt);
    }

    @Override
    protected void bleReciverData(byte[] data) {
        super.bleReciverData(data);
        BleRecievePack brp = MivovikBLEProtocalTool.explainPack(data);
        // When the pack check fails, the dialog is closed so the spinner does not stay up. Replies
        // for any other command pass the sentCMD test below without effect, and the dialog is left
        // as it is.
        if(!checkBlePackPass(brp)){
            closeDialog();
            return;
        }
        if(brp.cmd == sentCMD){
            if(brp.cmd == MivovikBLEProtocalTool.CMD_UPLOAD_PARAM_TEST){
                closeDialog();
                proceesParamTest(brp.data);
                playTips();
                ToastHelper.showString(mContext, getString(R.string.general_operate_success));
            }else if (brp.cmd == MivovikBLEProtocalTool.CMD_DOWNLOAD_MC_SC){
                closeDialog();
                // The download reply only drives the tone: a success tone when isPackSuccess
                // accepts the pack, otherwise an error tone.
                if(isPackSuccess(brp)){
                    playTips();
                }else{
                    playError();
                }
            }
        }
    }

    /**
     * 解析测试返回数据
     */
    private void proceesParamTest(byte[] data){
        int b_1=data[0]&0xFF;
        int b_2=data[1]&0xFF;
        // The launch value is little-endian; for example, data[0]=0x10 and data[1]=0x02 give 16 +
        // 2*256 = 528.
        int lvalue=b_1+256*b_2;
        launchValue.setText(lvalue+"");
        //电池电压
        int v=data[2]&0xFF;
        // The raw byte is scaled linearly onto 0–7 V and rounded half-up to one decimal. For
        // example, v=200 gives 200/255*7 ≈ 5.49, which displays as "5.5V".
        double effc= (double)v/255*7;
        BigDecimal b = new BigDecimal((float) effc);
        float voltage = b.setScale(1,BigDecimal.ROUND_HALF_UP).floatValue();
        batteryLevel.setText(voltage+"V");
        //时间
        byte tmBtyes[]=new byte[MivovikBLEProtocalTool.LENGHT_TIME];
        for (int i = 0; i < tmBtyes.length; i++) {
            tmBtyes[i]=data[3+i];
        }
        //误差秒级
        String lt=DateHelper.getNowDateTime();
        String rt=explainTime(tmBtyes);
        int diffSec=DateHelper.getTimeDifferenceSec(lt, rt);
        String diff="";
        // Differences beyond ±200 s are shown only as a bound, not as an exact number.
        if(diffSec > 200){
            diff=">200s";
        }else if(diffSec < -200){
            diff="<-200s";
        }else{
            diff=diffSec+"s";
        }
        timeError.setText(diff);
    }
    /**
     * 解析时间
     */
    private String explainTime(byte[] data){
        Time t=new Time();
        t.setToNow();
        // The device sends only the last two digits of the year; the century is taken from the
        // phone's current year, since t.year/100*100 drops its last two digits before byte 0 is
        // added.
        int year=t.year/100*100+(data[0]&0xFF);
        int month=(data[1]&0xFF);
        int day=(data[2]&0xFF);
        int hour=(data[3]&0xFF);
        int minute=(data[4]&0xFF);
        int second=(data[5]&0xFF);
        //补零
        String monthstr="";
        if(month<10){
            monthstr="0"+month;
        }else{
            monthstr=month+"";
        }
        String daystr="";
        if(day<10){
            daystr="0"+day;
        }else{
            daystr=day+"";
        }
        String hourstr="";
        if(hour<10){
            hourstr="0"+hour;
        }else{
            hourstr=hour+"";
        }
        String minutestr="";
        if(minute<10){
            minutestr="0"+minute;
        }else{
            minutestr=minute+"";
        }
        String secondstr="";
        if(second<10){
            secondstr="0"+second;
        }else{
            secondstr=second+"";
        }
        return year+"-"+monthstr+"-"+daystr+" "+hourstr+":"+minutestr+":"+secondstr;
    }
    @Override
    protected void bleDisconnect() {
        // Unlike the rename screen, this screen stays open after a disconnect and relies on the
        // base class alone.
        super.bleDisconnect();
    }


}
