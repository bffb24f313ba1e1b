/*
 * Renames a stored card. The CardModel passed under "cm" fills the title, the editable name and
 * the read-only card field. Update stores the new name through DBHelper.updateCard, keyed by the
 * card value, and returns RESULT_OK.
 */
package com.mivovik.handmachine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.model.CardModel;
import com.mivovik.handmachine.utils.ToastHelper;

public class CardUpdateActivity extends BaseActivity {


    private DBHelper db;

    private EditText nameEt;
    private TextView cardTv;

    private TextView updateBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = new DBHelper(mContext);

        // initView runs before the extra is read, so nameEt and cardTv are already found when they
        // are filled.
        initView();

        Intent it = getIntent();
        CardModel cm = (CardModel) it.getSerializableExtra("cm");

        getToolbarTitle().setText(cm.getName());
        nameEt.setText(cm.getName());
        cardTv.setText(cm.getCard());
    }

    private void initView(){
        nameEt = findViewById(R.id.name);
        cardTv = findViewById(R.id.card);
        updateBtn = findViewById(R.id.btn_update);

        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameEt.getText().toString();
                // The card value is read back from the read-only field, so the row updated is the
                // one passed in.
                String card = cardTv.getText().toString();
                // Only a zero-length name is rejected; a name of spaces passes and is saved.
                if(name.isEmpty()){
                    ToastHelper.showString(mContext,getString(R.string.text_name_empty));
                    return;
                }

                db.updateCard(card,name);

                setResult(RESULT_OK,getIntent());
                finish();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cardupdate;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }
}
