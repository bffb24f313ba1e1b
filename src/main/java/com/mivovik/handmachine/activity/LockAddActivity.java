/*
 * Adds a new lock entry to the local database from the typed name and reports success to the
 * calling screen. The entry is refused when the name is empty or already stored; otherwise it is
 * saved with fixed default settings, and the activity finishes with RESULT_OK.
 */
package com.mivovik.handmachine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.model.LockModel;
import com.mivovik.handmachine.utils.ToastHelper;

public class LockAddActivity extends BaseActivity{
    private EditText lockEt;
    private TextView addBtn;
    private DBHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = new DBHelper(mContext);
        initView();
    }

    private void initView(){
        getToolbarTitle().setText(R.string.text_add);

        lockEt = findViewById(R.id.lock);

        addBtn = findViewById(R.id.btn_add);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = lockEt.getText().toString();
                // Only zero-length text is rejected; the text is not trimmed, so a name made only
                // of spaces is accepted.
                if(value.isEmpty()){
                    ToastHelper.showStringErr(mContext,getString(R.string.text_lock_empty));
                    return;
                }

                //判断抱闸是否存在
                if(db.isHaveLock(value)){
                    ToastHelper.showStringErr(mContext,getString(R.string.text_have_lock));
                    return;
                }

                // A new lock always starts with these fixed defaults; nothing on this screen lets
                // the user set them.
                LockModel model = new LockModel();
                model.setLock(value);
                model.setFeature(1);
                model.setSound(1);
                model.setSection(12);
                model.setE_password("000000");
                model.setE_long_time(0);
                db.addLock(model);

                // Returns the incoming intent unchanged with RESULT_OK, which tells the caller a
                // lock was added.
                setResult(RESULT_OK,getIntent());
                finish();
            }
        });
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lockadd;
    }

}
