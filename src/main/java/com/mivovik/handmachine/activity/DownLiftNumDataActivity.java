/*
 * Lists the lift numbers stored in the local database and, once the user confirms one, sends that
 * lift's stored data to the connected BLE device. A tap on a list item first checks that a BLE
 * device has been discovered, and otherwise sends the user to scanning. The confirmation dialog
 * builds the payload and records the command in sentCMD. It then shows a progress dialog and sends
 * the packet. The dialog stays up until bleReciverData gets a failing pack or a reply whose
 * command matches sentCMD, and a matching reply plays a success or error tone.
 */
package com.mivovik.handmachine.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.adapter.LiftNumAdapter;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.protocol.MivovikUsbProtocol;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;

import java.io.IOException;

public class DownLiftNumDataActivity extends BaseBleActivity {
    private ListView liftLv;
    private AutoCompleteTextView liftNumTv;
    private CardView downBtn;
    private LiftNumAdapter arrayAdapter;
    private CustomProgressDialog loadDialog;
    private DBHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database must exist before initView and requestData run, because requestData fills
        // the list from it.
        db=new DBHelper(mContext);
        initView();
        requestData();
    }

    private void initView(){
        getToolbarTitle().setText(getString(R.string.downliftnum_title));
        liftLv=(ListView)findViewById(R.id.lift_listview);
        arrayAdapter=new LiftNumAdapter(mContext);
        liftLv.setAdapter(arrayAdapter);
        liftLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(!isBleDicovered()){
                    ToastHelper.showString(mContext,getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                }else{
                    // The adapter's items are the lift numbers as strings, which become the text
                    // of the confirmation message.
                    String liftnum=(String)arrayAdapter.getItem(position);
                    showTipsDialog(liftnum);
                }
            }
        });
    }

    /**
     * 加载数据
     */
    private void requestData(){
        arrayAdapter.setDatas(db.getAllLiftNumL());
        arrayAdapter.notifyDataSetChanged();
    }

    /**
     * Reuses one progress dialog, so a second call while it is showing only replaces the message.
     */
    private void showDialog(String msg){
        if(loadDialog==null){
            loadDialog=CustomProgressDialog.createDialog(this);
        }
        if(!loadDialog.isShowing()){
            loadDialog.setMessage(msg);
            loadDialog.show();
        }else{
            loadDialog.setMessage(msg);
        }
    }

    /**
     * 操作提示框
     */
    private void showTipsDialog(final String liftnum){
        AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
        builder.setTitle(null);
        builder.setMessage(String.format(getString(R.string.downliftnum_ques),liftnum));
        builder.setNegativeButton(getString(R.string.general_cancle),null);
        builder.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(liftnum==null||liftnum.isEmpty()){
                    ToastHelper.showString(mContext,getString(R.string.downliftnum_no_lift_text_warning));
                    return;
                }
                // Only the low 8 bits of the number become the database key: "12" gives key 12,
                // while "300" gives 300 & 0xff = 44.
                int num=Integer.valueOf(liftnum);
                byte[] liftNumData=db.getLiftNumData((byte)(num&0xff));
                if(liftNumData==null){
                    ToastHelper.showString(mContext,getString(R.string.downliftnum_no_lift_warning));
                    return;
                }
                showDialog(getString(R.string.downliftnum_operating_liftnum));
                // sentData is the base class's shared send buffer, so it is cleared to keep an
                // earlier command's bytes out of this payload.
                sentData.reset();
                // Only the first four bytes of the stored PC data record are sent, as a prefix
                // ahead of the lift data, so that record must hold at least four bytes.
                byte[] transdata=db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_DATE).getData().toByteArray();
                for(int i=0;i<4;i++)
                    sentData.write(transdata[i]);
                try {
                    sentData.write(liftNumData);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The command is kept in sentCMD so bleReciverData can tell which reply belongs to
                // this send.
                sentCMD=MivovikBLEProtocalTool.CMD_DOWNLOAD_LIFT_NUM;
                bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD,sentData.toByteArray()));
            }
        });
        builder.show();
    }


    /**
     * Drops the dialog reference after cancelling, so the next showDialog builds a fresh one.
     */
    private void closeDialog(){
        if(loadDialog!=null&&loadDialog.isShowing()){
            loadDialog.cancel();
            loadDialog=null;
        }
    }

    @Override
    protected void bleDisconnect(){
        super.bleDisconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeDialog();
    }

    @Override
    protected void bleReciverData(byte[] data) {
        super.bleReciverData(data);
        BleRecievePack pack= MivovikBLEProtocalTool.explainPack(data);
        // A pack that fails the check still ends the wait, so the progress dialog never stays up
        // after a bad reply.
        if(!checkBlePackPass(pack)){
            closeDialog();
            return;
        }
        if(pack.cmd==sentCMD){
            closeDialog();
            if(isPackSuccess(pack)){
                playTips();
            }else{
                playError();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_downliftnum;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }
}
