/*
 * Reads an MC, an SC and a section number from three fields, checks them and adds a new record
 * through DBHelper. On success it returns RESULT_OK to the calling screen and finishes. If any
 * check fails, it shows a toast and stays open so the user can correct the input.
 */
package com.mivovik.handmachine.activity;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.EditText;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.utils.ToastHelper;

public class AddMcScSectionSection extends BaseActivity {

    private EditText mcET;
    private EditText scET;
    private EditText sectionET;
    private CardView modifyBtn;
    private DBHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DBHelper(mContext);
        initView();
    }

    private void initView() {
        getToolbarTitle().setText(getString(R.string.modifymcsc_add_mcsc_section));

        mcET = (EditText) findViewById(R.id.mivovik_mc);
        scET = (EditText) findViewById(R.id.mivovik_sc);
        sectionET = (EditText) findViewById(R.id.mivovik_section);

        modifyBtn = (CardView) findViewById(R.id.ModifyBtn);
        modifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields take up to three digits, so an empty one is all that fails to parse.
                if (mcET.getText().toString().isEmpty() || scET.getText().toString().isEmpty()) {
                    ToastHelper.showString(mContext, getString(R.string.modifymcsc_warning_illegal_mcsc));
                    return;
                }
                // An empty section field gets the same warning as an out-of-range section below.
                if (sectionET.getText().toString().isEmpty()) {
                    ToastHelper.showString(mContext, getString(R.string.modifymcsc_warning_section));
                    return;
                }
                int mc = Integer.valueOf(String.valueOf(mcET.getText()));
                int sc = Integer.valueOf(String.valueOf(scET.getText()));
                int section = Integer.valueOf(String.valueOf(sectionET.getText()));

                // MC and SC must fit in one byte, 0 to 255. The fields allow up to three digits,
                // so a value such as 300 parses and is then rejected here.
                if (mc > 0xFF) {
                    ToastHelper.showString(mContext, getString(R.string.modifymcsc_warning_mc));
                    return;
                }

                if (sc > 0xFF) {
                    ToastHelper.showString(mContext, getString(R.string.modifymcsc_warning_sc));
                    return;
                }

                // Section must be between 1 and 15 inclusive; for example, 0 and 16 are both
                // refused.
                if (section > 15 || section < 1) {
                    ToastHelper.showString(mContext, getString(R.string.modifymcsc_warning_section));
                    return;

                }

                // Uniqueness is checked on the MC and SC pair only, so an existing pair is refused
                // whatever section is entered.
                if (db.isHaveMcScSection(mc, sc)) {
                    ToastHelper.showString(mContext, getString(R.string.modifymcsc_warning_have_mcsc));
                    return;
                }

                db.addMsScSection(mc, sc, section);
                // Tells the calling screen that a record was added; a rejected input never gets
                // this far.
                setResult(RESULT_OK);
                finish();

            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_addmcscsection;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }
}
