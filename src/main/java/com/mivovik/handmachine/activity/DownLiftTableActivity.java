/*
 * Shows the floor table of the lift passed in the intent and reads or writes over BLE which of its
 * floors are controlled. initData splits the model's name data into one grid item per floor, and
 * each new item starts controlled. Tapping an item toggles that floor, and tapping the subtitle
 * toggles every floor. The read button sends the upload-table command, and bleReciverData applies
 * the returned bitmask to the items by floor number. The download button packs the current state
 * into a bitmask and sends it, and both sends record their command in sentCMD so the reply can be
 * matched.
 */
package com.mivovik.handmachine.activity;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.AdapterView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.adapter.liftTableAdapter;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.model.LiftNameModel;
import com.mivovik.handmachine.model.LiftTableModel;
import com.mivovik.handmachine.protocol.MivovikUsbProtocol;
import com.mivovik.handmachine.utils.StringUtil;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;
import com.mivovik.handmachine.view.GridViewEx;

import java.io.IOException;

public class DownLiftTableActivity extends BaseBleActivity {
    private GridViewEx tableGv;
    private liftTableAdapter adapter;
    private LiftNameModel mModel;
    private CustomProgressDialog loadDialog;
    private CardView readBtn,downBtn;
    private DBHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db=new DBHelper(mContext);
        initView();
        initData();
    }

    private void initView(){
        // The starting intent must carry this extra, because the title and initData both read
        // mModel.
        mModel=(LiftNameModel)getIntent().getSerializableExtra("liftnamemodel");
        getToolbarTitle().setText(mModel.getLiftnum()+getString(R.string.lifttable_title));
        getSubTitle().setText(getString(R.string.downlifttable_reverse));
        tableGv=(GridViewEx)findViewById(R.id.lifttable_gridview);
        tableGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter hands back the model object itself, so toggling it changes the list
                // data and notifyDataSetChanged only redraws.
                LiftTableModel model= (LiftTableModel)adapter.getItem(position);
                model.setControl(!model.isControl());
                adapter.notifyDataSetChanged();
            }
        });
        adapter=new liftTableAdapter(mContext);
        tableGv.setAdapter(adapter);
        readBtn=(CardView)findViewById(R.id.readLiftTableBtn);
        readBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isBleDicovered()){
                    ToastHelper.showString(mContext,getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                }else{
                    // The request needs the four-byte prefix taken from the stored PC data, so
                    // without any PC data the read stops here with a warning.
                    if(!db.havePcData()){
                        ToastHelper.showString(mContext,getString(R.string.general_ble_nopcdata_error));
                        return;
                    }

                    showDialog(getString(R.string.handmacine_operating_read_lift_table));

                    sentData.reset();
                    byte[] transdata=db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_DATE).getData().toByteArray();
                    for(int i=0;i<4;i++)
                        sentData.write(transdata[i]);
                    // Storing the command lets bleReciverData route the reply to the branch that
                    // decodes the table.
                    sentCMD=MivovikBLEProtocalTool.CMD_UPLOAD_LIFT_TABLE;
                    bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD,sentData.toByteArray()));
                }
            }
        });
        downBtn=(CardView)findViewById(R.id.downLiftTableBtn);
        downBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isBleDicovered()){
                    ToastHelper.showString(mContext,getString(R.string.ble_not_discovered_warning));
                    go2Scan();
                }else{
                    showDialog(getString(R.string.downlifttable_operating_lifttable));

                    sentData.reset();
                    byte[] transdata=db.getPcData(MivovikUsbProtocol.CMD_DOWNLOAD_DATE).getData().toByteArray();
                    for(int i=0;i<4;i++)
                        sentData.write(transdata[i]);

                    // one bit per floor, set when the floor is not controlled
                    byte[] floorMask=new byte[MivovikBLEProtocalTool.LENGHT_LIFT_TABLE];
                    // Each floor sets bit num%8 of byte num/8. For example, floor 10 gives byte 1,
                    // bit 2, so floorMask[1] gets 0x04 when floor 10 is not controlled. Controlled
                    // floors leave their bit at zero because the array starts zeroed.
                    for(int i=0;i<adapter.getCount();i++){
                        LiftTableModel model=(LiftTableModel)adapter.getItem(i);
                        int num=model.getFloorNum();
                        int byteIndex=num/8;
                        int index=num%8;
                        // Floor numbers of 64 and above would need a byte past index 7, so they
                        // are left out of the mask.
                        if(byteIndex<8){
                            byte temp=floorMask[byteIndex];
                            if(!model.isControl())
                                temp=(byte)(temp|(1<<index));
                            floorMask[byteIndex]=temp;
                        }
                    }
                    try {
                        // The mask goes after the four prefix bytes, giving prefix then table as
                        // the payload.
                        sentData.write(floorMask);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    sentCMD=MivovikBLEProtocalTool.CMD_DOWNLOAD_LIFT_TABLE;
                    bleSendData_Ex(MivovikBLEProtocalTool.packData(sentCMD,sentData.toByteArray()));

                }
            }
        });
    }

    // records of 5 name bytes followed by 1 floor number byte
    private void initData(){
        byte[] namedata=mModel.getLiftNameData();
        int length=namedata.length;
        byte[] nameBytes=new byte[5];
        int index=0;
        int num=0;
        int i=0;
        // The index==6 condition allows one more pass after the last byte, so the final record is
        // still emitted. With 12 bytes, the loop passes i=12 once to flush the second record,
        // while bytes after the last full record are dropped.
        while(i<length||index==6){
            // Indexes 0 to 4 collect the name and index 5 the floor number. Index 6 means a full
            // record is in hand; the current byte, if any, begins the next one.
            if(index<6){
                if(index<5)
                    nameBytes[index]=namedata[i];
                else
                    num=(namedata[i]&0xff);
            }else{
                // A record is listed only when all five name bytes are non-zero.
                if(nameBytes[0]!=0&&nameBytes[1]!=0&&nameBytes[2]!=0&&nameBytes[3]!=0&&nameBytes[4]!=0) {
                    LiftTableModel model = new LiftTableModel();
                    String name = StringUtil.asciiToString(nameBytes);
                    model.setControl(true);
                    model.setName(name);
                    model.setFloorNum(num);
                    adapter.addItem(model);
                }
                index=0;
                // The byte that triggered the flush becomes name byte 0 of the next record, and
                // the index++ below moves on to slot 1.
                if(i<length)
                    nameBytes[index]=namedata[i];
            }
            index++;
            i++;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void subTitleOnClick() {
        super.subTitleOnClick();
        for(int i=0;i<adapter.getCount();i++){
            LiftTableModel model=(LiftTableModel)adapter.getItem(i);
            model.setControl(!model.isControl());
            adapter.getDatas().set(i,model);
        }
        adapter.notifyDataSetChanged();
    }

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

    /**
     * Bit value 1 marks a floor as not controlled, matching the encoding the download button uses.
     * Every item with that floor number is updated.
     */
    private void setModel4Floor(int floor,int control){
        for(int i=0;i<adapter.getCount();i++){
            LiftTableModel model=(LiftTableModel)adapter.getItem(i);
            if(floor==model.getFloorNum()){
                if(control==1){
                    model.setControl(false);
                }else{
                    model.setControl(true);
                }
                adapter.setData(i,model);
            }
        }
    }

    @Override
    protected void bleReciverData(byte[] data) {
        super.bleReciverData(data);
        BleRecievePack pack= MivovikBLEProtocalTool.explainPack(data);
        if(!checkBlePackPass(pack)){
            closeDialog();
            return;
        }
        if(pack.cmd==sentCMD){
            // The first eight reply bytes form a bitmask where bit i of byte j belongs to floor
            // j*8+i. For example, data[1]=0x04 marks floor 10 as not controlled, and floors whose
            // bit is 0 become controlled.
            if(pack.cmd==MivovikBLEProtocalTool.CMD_UPLOAD_LIFT_TABLE){
                closeDialog();
                for(int j=0;j<8;j++){
                    byte control=pack.data[j];
                    int k=0;
                    // Bit 0 of byte 0, which would be floor 0, is skipped, so reading starts at
                    // floor 1.
                    if(j==0)k=1;
                    for(int i=k;i<8;i++){
                        int control_sig=(control>>i)&1;
                        setModel4Floor(j*8+i,control_sig);
                    }
                }
                adapter.notifyDataSetChanged();
                playTips();
                ToastHelper.showString(mContext,getString(R.string.general_operate_success));
            }else if(pack.cmd==MivovikBLEProtocalTool.CMD_DOWNLOAD_LIFT_TABLE){
                closeDialog();
                // The download reply carries only a status, and that status picks the tone.
                if(isPackSuccess(pack)){
                    playTips();
                }else{
                    playError();
                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_downlifttable;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }
}
