/*
 * Lists every stored lock, sorted by name, and lets the user open, add or delete locks. In normal
 * mode a tap opens the lock's detail screen. In edit mode, entered with the edit button and left
 * with cancel or delete, a tap toggles a check mark, and the bottom bar swaps to the select-all
 * and delete buttons. Deletion removes the checked locks from both the database and the adapter.
 * In onActivityResult, a successful add reloads the list, and a result of 3 from the detail screen
 * ends this screen with result 3, as the back-to-manage button also does.
 */
package com.mivovik.handmachine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;
import com.mivovik.handmachine.adapter.LockAdapter;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.model.LockModel;
import com.mivovik.handmachine.utils.StringUtil;
import com.mivovik.handmachine.view.CustomProgressDialog;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LockManageActivity extends BaseActivity {

    private DBHelper db;

    private ListView lockLv;
    private LockAdapter adapter;
    private LinearLayout addArea, editArea;
    private TextView addBtn, editBtn, backManageBtn;
    private TextView cancleBtn, allBtn, delBtn;
    /**
     * Created lazily by showDialog and set back to null by closeDialog.
     */
    private CustomProgressDialog loadDialog;

    @Override
    protected boolean isShowBacking() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lock;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DBHelper(mContext);
        initView();
        // initView must run first so the adapter exists when requestData fills it.
        requestData();
    }

    private void initView() {
        getToolbarTitle().setText(R.string.text_lock);

        lockLv = (ListView) findViewById(R.id.listview);
        adapter = new LockAdapter(mContext);
        lockLv.setAdapter(adapter);
        lockLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a tap only flips the row's check flag; the detail screen opens only
                // outside edit mode.
                if (adapter.isEdit()) {
                    adapter.getDatas().get(position).isCheck = !adapter.getDatas().get(position).isCheck;
                    adapter.notifyDataSetChanged();
                } else {
                    LockModel lm = (LockModel) adapter.getItem(position);
                    Intent intent = new Intent(mContext, LockCPActivity.class);
                    intent.putExtra("lm", lm);
                    // Request code 1 lets onActivityResult tell detail-screen results apart from
                    // add-screen results, which use code 0.
                    startActivityForResult(intent, 1);
                }
            }
        });
        addArea = (LinearLayout) findViewById(R.id.btn_area_add);
        editArea = (LinearLayout) findViewById(R.id.btn_area_edit);
        editBtn = (TextView) findViewById(R.id.btn_edit);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setEdit(true);
                adapter.notifyDataSetChanged();

                // Edit mode hides the add bar and shows the edit bar; cancel and delete swap them
                // back.
                addArea.setVisibility(View.GONE);
                editArea.setVisibility(View.VISIBLE);
            }
        });
        addBtn = (TextView) findViewById(R.id.btn_add);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, LockAddActivity.class);
                startActivityForResult(intent, 0);
            }
        });
        backManageBtn = (TextView) findViewById(R.id.btn_back_manange);
        backManageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result 3 is also what onActivityResult passes on when the detail screen returns
                // it.
                setResult(3);
                finish();
            }
        });
        cancleBtn = (TextView) findViewById(R.id.btn_cancle);
        cancleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addArea.setVisibility(View.VISIBLE);
                editArea.setVisibility(View.GONE);
                adapter.setEdit(false);
                adapter.notifyDataSetChanged();
            }
        });
        allBtn = (TextView) findViewById(R.id.btn_all);
        allBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty list there is nothing to select.
                if (adapter.getCount() == 0) return;
                adapter.allChoose();
                adapter.notifyDataSetChanged();
            }
        });
        delBtn = (TextView) findViewById(R.id.btn_del);
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(getString(R.string.general_loading));
                // Checked locks are collected first and removed after the loop. Removing them
                // inside the indexed loop would shift later rows down and skip the row after each
                // removal.
                List<LockModel> dels = new ArrayList<LockModel>();
                for (int i = 0; i < adapter.getDatas().size(); i++) {
                    LockModel lm = (LockModel) adapter.getItem(i);
                    if (lm.isCheck) {
                        // Each lock is deleted from the database by both its name and its id.
                        db.delLock(lm.getLock(), lm.getId());
                        dels.add(lm);
                    }
                }
                for (LockModel lm : dels) {
                    adapter.getDatas().remove(lm);
                }
                // The list and the bars then return to normal mode, as they do after cancel.
                adapter.setEdit(false);
                adapter.notifyDataSetChanged();

                addArea.setVisibility(View.VISIBLE);
                editArea.setVisibility(View.GONE);

                closeDialog();
            }
        });
    }

    private void requestData() {
        showDialog(getString(R.string.general_loading));
        // The list is reloaded from the database on each call, so newly added locks appear.
        List<LockModel> lms = db.getAllLock();
        Collections.sort(lms, new Comparator<LockModel>() {
            @Override
            public int compare(LockModel lm1, LockModel lm2) {
                String name1 = lm1.getLock();
                String name2 = lm2.getLock();
                // Two names that both contain Chinese are compared with a Chinese collator, and
                // two names that contain none are compared with a US collator. A name without
                // Chinese always sorts before a name with it: if only name1 has Chinese, compare
                // returns 1 and name2 goes first.
                if (StringUtil.isHaveChinese(name1) && StringUtil.isHaveChinese(name2)) {
                    Collator cmp = Collator.getInstance(Locale.CHINESE);
                    return cmp.compare(name1, name2);
                }
                if (StringUtil.isHaveChinese(name1) || StringUtil.isHaveChinese(name2)) {
                    return StringUtil.isHaveChinese(name1) ? 1 : -1;
                }
                return Collator.getInstance(Locale.US).compare(name1, name2);
            }
        });
        adapter.setDatas(lms);
        adapter.notifyDataSetChanged();
        closeDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful add triggers a reload; any other result from the add screen leaves the
        // list as it is.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            requestData();
        }
        // 锁详情页返回结果3时，同样结束并返回3
        if (requestCode == 1 && resultCode == 3) {
            setResult(3);
            finish();
        }
    }

    private void showDialog(String message) {
        // A dialog is built on demand. If one is already showing, only its message changes.
        if (loadDialog == null) {
            loadDialog = CustomProgressDialog.createDialog(mContext);
        }
        if (!loadDialog.isShowing()) {
            loadDialog.setMessage(message);
            loadDialog.show();
        } else {
            loadDialog.setMessage(message);
        }
    }

    private void closeDialog() {
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.cancel();
            // Clearing the field makes the next showDialog build a fresh dialog.
            loadDialog = null;
        }
    }
}
