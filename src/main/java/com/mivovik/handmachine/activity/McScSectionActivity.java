/*
 * Lists every mc/sc/section record from DBHelper and lets the user add or delete entries. The
 * subtitle button opens AddMcScSectionSection for a result, and a RESULT_OK reply reloads the
 * list. A long press asks for confirmation and then deletes the record by its mc, sc and section
 * values. Each change reloads all rows from the database into the adapter and calls
 * notifyDataSetChanged.
 */
package com.mivovik.handmachine.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;
import com.mivovik.handmachine.adapter.McScSectionAdapter;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.model.McScSectionModel;

public class McScSectionActivity extends BaseActivity {
    private ListView mssLv;

    private DBHelper db;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // db is created before requestData, which reads every record into the adapter.
        db = new DBHelper(mContext);
        initView();
        requestData();
    }

    private void initView() {
        getToolbarTitle().setText(getString(R.string.modifymcsc_mcsc_section));
        getSubTitle().setText(getString(R.string.general_add));
        mssLv = (ListView) findViewById(R.id.mcscsection_listview);
        adapter = new McScSectionAdapter(mContext);
        mssLv.setAdapter(adapter);
        // Returning true consumes the long press, so no ordinary item click follows it.
        mssLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                McScSectionModel model = (McScSectionModel) adapter.getItem(position);
                showDialog(getString(R.string.general_ask_del), model);
                return true;
            }
        });
    }


    private McScSectionAdapter adapter;

    private void requestData() {
        adapter.setDatas(db.getAllMcScSection());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void subTitleOnClick() {
        super.subTitleOnClick();
        startActivityForResult(new Intent(mContext, AddMcScSectionSection.class), 1);
    }

    private void showDialog(String msg, final McScSectionModel model) {
        AlertDialog.Builder bulide = new AlertDialog.Builder(this);
        bulide.setTitle(null);
        bulide.setMessage(msg);
        bulide.setNegativeButton(getString(R.string.general_cancle), null);
        // The cancel button has no listener and only dismisses; OK deletes the record and then
        // reloads the whole list rather than removing a single row from the adapter.
        bulide.setPositiveButton(getString(R.string.general_OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                db.delMsScSection(model.getMc(), model.getSc(), model.getSection());
                adapter.setDatas(db.getAllMcScSection());
                adapter.notifyDataSetChanged();
            }
        });
        bulide.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on resultCode alone, so any child activity that returns RESULT_OK triggers a
        // reload.
        switch (resultCode) {
            case RESULT_OK:
                adapter.setDatas(db.getAllMcScSection());
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mcscsection;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }

}
