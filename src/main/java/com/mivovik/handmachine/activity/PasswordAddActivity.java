/*
 * Adds a password to the local database after a chain of checks, then returns to the caller. A
 * click rejects an empty entry, an entry not exactly 6 characters long, one already stored and a
 * store already over 200 entries, each with its own error toast. Only when all checks pass is the
 * password stored, RESULT_OK set with the launching intent, and the screen finished.
 */
package com.mivovik.handmachine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.utils.ToastHelper;

public class PasswordAddActivity extends BaseActivity {
    private EditText passwordEt;
    private TextView addBtn;
    private DBHelper db;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_passwordadd;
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
        getToolbarTitle().setText(R.string.text_add);
        passwordEt=(EditText)findViewById(R.id.password);
        addBtn=(TextView)findViewById(R.id.btn_add);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password=passwordEt.getText().toString();
                if(password.isEmpty()){
                    ToastHelper.showStringErr(mContext,
                            getString(R.string.text_password_empty));
                    return;
                }
                // Length is counted in characters; this check does not look at what the characters
                // are.
                if(password.length()!=6){
                    ToastHelper.showStringErr(mContext,
                            getString(R.string.text_password_6));
                    return;
                }
                // Duplicates are tested before the count limit, so a repeated password always gets
                // the duplicate message.
                if(db.isHavePassword(password)){
                    ToastHelper.showStringErr(mContext,
                            getString(R.string.text_have_password));
                    return;
                }
                // The check refuses only when more than 200 are stored. With exactly 200 stored it
                // passes and the add makes 201, and from then on further adds are refused.
                if(db.getPasswordCount()>200){
                    ToastHelper.showStringErr(mContext,
                            getString(R.string.text_over_count));
                    return;
                }
                db.addPassword(password);
                // Returning the launching intent with RESULT_OK tells the caller that a password
                // was actually stored; the back button leaves no OK result.
                setResult(RESULT_OK,getIntent());
                finish();
            }
        });
    }
}
