/*
 * Lists stored cards sorted by name and lets the user add, update or bulk-delete them. Two button
 * rows swap along with the adapter's edit flag. In normal mode a row tap opens CardUpdateActivity
 * and the add button opens CardAddActivity, both with request code 0. In edit mode a tap toggles
 * the row's check mark, and delete removes the checked cards from the database and the list. A
 * RESULT_OK from either child reloads everything from the database.
 */
package com.mivovik.handmachine.activity;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;
import com.mivovik.handmachine.adapter.CardAdapter;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.model.CardModel;
import com.mivovik.handmachine.utils.StringUtil;
import com.mivovik.handmachine.view.CustomProgressDialog;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

//卡管理列表界面
public class CardManageActivity extends BaseActivity {

    private ListView cardLv;
    private TextView editBtn,addBtn,cancleBtn,allBtn,delBtn;
    private LinearLayout editArea,addArea;
    private CardAdapter adapter;
    private DBHelper db;
    private CustomProgressDialog loadDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_card;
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
        requestData();
    }

    private void initView() {
        getToolbarTitle().setText(R.string.text_card);
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
        if (mNfcAdapter != null) {
            // The subtitle text, which leads to CardOperateActivity, is shown only when the device
            // has an NFC adapter.
            getSubTitle().setText(getString(R.string.text_card_operate));
        }

        cardLv = (ListView) findViewById(R.id.card_listview);
        adapter=new CardAdapter(mContext);
        cardLv.setAdapter(adapter);
        cardLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // In edit mode a tap only toggles the check flag on the row's model; nothing is
                // saved until delete is pressed.
                if(adapter.isEdit()){
                    adapter.getDatas().get(i).isCheck=!adapter.getDatas().get(i).isCheck;
                    adapter.notifyDataSetChanged();
                }else{
                    CardModel cm=(CardModel)adapter.getItem(i);
                    Intent intent=new Intent(mContext,CardUpdateActivity.class);
                    // The model travels as an extra, so CardModel must be Serializable or
                    // Parcelable for this call to compile.
                    intent.putExtra("cm",cm);
                    startActivityForResult(intent,0);
                }
            }
        });

        addArea=(LinearLayout)findViewById(R.id.btn_area_add);
        editArea=(LinearLayout)findViewById(R.id.btn_area_edit);

        editBtn=(TextView)findViewById(R.id.btn_edit);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.setEdit(true);
                adapter.notifyDataSetChanged();
                addArea.setVisibility(View.GONE);
                editArea.setVisibility(View.VISIBLE);
            }
        });
        addBtn=(TextView)findViewById(R.id.btn_add);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, CardAddActivity.class);
                startActivityForResult(intent, 0);

            }
        });
        cancleBtn=(TextView)findViewById(R.id.btn_cancle);
        cancleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addArea.setVisibility(View.VISIBLE);
                editArea.setVisibility(View.GONE);
                adapter.setEdit(false);
                adapter.notifyDataSetChanged();
            }
        });
        allBtn=(TextView)findViewById(R.id.btn_all);
        allBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Select-all on an empty list is a no-op.
                if(adapter.getCount()==0) return;
                adapter.allChoose();
                adapter.notifyDataSetChanged();
            }
        });
        delBtn=(TextView)findViewById(R.id.btn_del);
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(getString(R.string.general_loading));
                // Checked rows are collected first and removed after the loop, since removing
                // while indexing would shift the later rows and skip some of them.
                List<CardModel> delDatas=new ArrayList<>();
                for(int i=0;i<adapter.getDatas().size();i++){
                    CardModel cm=(CardModel)adapter.getItem(i);
                    if(cm.isCheck){
                        // Rows are deleted from the database by card number before they are
                        // dropped from the adapter.
                        db.delCard(cm.getCard());
                        delDatas.add(cm);
                    }
                }

                for(CardModel dm:delDatas){
                    adapter.getDatas().remove(dm);
                }

                // After deleting, edit mode ends and the normal add row returns.
                adapter.setEdit(false);
                adapter.notifyDataSetChanged();
                addArea.setVisibility(View.VISIBLE);
                editArea.setVisibility(View.GONE);
                closeDialog();
            }
        });

    }

    /**
     * Loads every card synchronously on the UI thread, so the dialog is shown and closed within
     * this one call.
     */
    private void requestData() {
        showDialog(getString(R.string.general_loading));
        List<CardModel> totalDatas = db.getAllCard();
        Collections.sort(totalDatas, new Comparator<CardModel>() {
            @Override
            public int compare(CardModel m1, CardModel m2) {
                String name1 = m1.getName();
                String name2 = m2.getName();
                // Names that both contain Chinese use the Chinese collator, and names that both
                // lack it use the US collator. In a mixed pair, the Chinese-containing name sorts
                // last. For example, "Tom", a Chinese name and "Ann" end up as Ann, Tom, then the
                // Chinese name.
                if (StringUtil.isHaveChinese(name1) && StringUtil.isHaveChinese(name2)) {
                    return Collator.getInstance(Locale.CHINESE).compare(name1, name2);
                } else if (!StringUtil.isHaveChinese(name1) && !StringUtil.isHaveChinese(name2)) {
                    return Collator.getInstance(Locale.US).compare(name1, name2);
                } else {
                    if (StringUtil.isHaveChinese(name1))
                        return 1;
                    else return -1;
                }
            }
        });
        adapter.setDatas(totalDatas);
        adapter.notifyDataSetChanged();
        closeDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Both the add and update screens use request code 0, so a successful return from either
        // one triggers a full reload.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            requestData();
        }
    }

    @Override
    public void subTitleOnClick() {
        super.subTitleOnClick();
        // Opens the NFC card operation screen without any NFC check of its own.
        startActivity(new Intent(this, CardOperateActivity.class));
    }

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
            loadDialog = null;
        }
    }

}
