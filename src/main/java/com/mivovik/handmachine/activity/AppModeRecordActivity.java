/*
 * Shows unlock records that arrive as raw bytes in the "data" extra. A background thread cuts the
 * bytes into records of LENGHT_APPMODE_UNLOCK_RECORD bytes and turns each into a RecordModel
 * through analyzeModel and explainDate. It then adds the list to the adapter and closes the
 * loading dialog on the UI thread. Card records need the DBHelper opened in onCreate for the name
 * lookup, so db must exist before requestData runs.
 */
package com.mivovik.handmachine.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;
import com.mivovik.handmachine.adapter.RecordAdapter;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.model.RecordModel;
import com.mivovik.handmachine.utils.StringUtil;
import com.mivovik.handmachine.view.CustomProgressDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AppModeRecordActivity extends BaseActivity {
    private ListView lv;
    private RecordAdapter adapter;

    private byte[] data;
    private DBHelper db;

    private CustomProgressDialog loadDialog;

    @Override
    protected boolean isShowBacking() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_appmode_record;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = new DBHelper(mContext);

        initView();
        requestData();
    }

    private void initView() {
        getToolbarTitle().setText(getString(R.string.text_unlock_record));
        lv = (ListView) findViewById(R.id.listview);
        adapter = new RecordAdapter(mContext);
        lv.setAdapter(adapter);
    }

    private void requestData() {
        data = getIntent().getByteArrayExtra("data");

        final ByteArrayOutputStream mdBuf = new ByteArrayOutputStream();
        final List<RecordModel> models = new ArrayList<>();

        showDialog(getString(R.string.general_loading));
        // Parsing runs off the UI thread. The records are added to the list and the dialog closed
        // back on the UI thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Bytes gathered for the current record; trailing bytes that don't fill a whole
                // record are never parsed.
                int length = 0;
                for (int i = 0; i < data.length; i ++) {
                    mdBuf.write(data[i]);
                    length ++;
                    if (length == MivovikBLEProtocalTool.LENGHT_APPMODE_UNLOCK_RECORD) {
                        RecordModel model = analyzeModel(mdBuf.toByteArray());
                        mdBuf.reset();
                        // Parsing stops at the first record that can't be decoded, so that record
                        // and every one after it are left out.
                        if (model == null) {
                            break;
                        }
                        models.add(model);
                        length = 0;
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeDialog();
                        adapter.addDatas(models);
                    }
                });

            }
        }.start();

    }

    private void showDialog(String msg){
        if (loadDialog == null) {
            loadDialog = CustomProgressDialog.createDialog(mContext);
        }
        if (!loadDialog.isShowing()) {
            loadDialog.setMessage(msg);
            loadDialog.show();
        }
        else {
            loadDialog.setMessage(msg);
        }
    }

    private void closeDialog(){
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.cancel();
            loadDialog = null;
        }
    }

    /**
     * The high nibble of byte 4 is the record type. Type 0 looks up the 4-byte id as hex through
     * getCardName and fails if no name is stored. Type 1 shows the first three bytes as hex. Types
     * 2 and 3 carry only type and time, and any other value returns null. For example, byte 4 =
     * 0x15 gives type 1 and month 5.
     */
    private RecordModel analyzeModel(byte[] data) {
        RecordModel model = new RecordModel();
        int flag = (data[4] & 0xFF) >> 4;
        if (flag == 0) {
            byte[] cardID = new byte[] { data[0], data[1], data[2], data[3] };
            String cardName = db.getCardName(StringUtil.byte2hex(cardID));
            if (cardName == null) {
                return null;
            }
            model.setName(cardName);
            model.setType(0);
            model.setDate(explainDate(data));
            return model;
        }
        else if (flag == 0x01) {
            model.setName(StringUtil.byte2hex(new byte[] { data[0], data[1], data[2] }));
            model.setType(1);
            model.setDate(explainDate(data));
            return model;
        }
        else if (flag == 0x02) {
            model.setType(2);
            model.setDate(explainDate(data));
            return model;
        }
        else if (flag == 0x03) {
            model.setType(3);
            model.setDate(explainDate(data));
            return model;
        }

        return null;
    }

    /**
     * Month is the low nibble of byte 4, day the low 5 bits of byte 5 and hour the low 5 bits of
     * byte 6. The minute's top three bits come from the top of byte 6 and its low three bits from
     * the top of byte 5. For example, byte 5 = 0xAC and byte 6 = 0x6E give day 12, hour 14 and
     * minute 24 + 5 = 29, shown without padding as "5-12 14:29" when the month is 5.
     */
    private String explainDate(byte[] data) {
        int month = (data[4] & 0xFF) & 0x0F;
        int day = (data[5] & 0xFF) & 0x1F;
        int hour = (data[6] & 0xFF) & 0x1F;
        int minute = ((data[6] & 0xFF) >> 2 & 0x38) + ((data[5] & 0xFF) >> 5);
        return String.valueOf(month) + "-" + String.valueOf(day) + " " + String.valueOf(hour) + ":" + String.valueOf(minute);
    }
}
