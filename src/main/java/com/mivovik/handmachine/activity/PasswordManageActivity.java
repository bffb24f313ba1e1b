/*
 * Shows all saved passwords from the database in a sorted list and lets the user add new ones or
 * delete a checked selection. onCreate opens the DBHelper, wires the buttons in initView and then
 * fills the adapter through requestData, which runs again when the add screen returns RESULT_OK.
 * The edit button puts the adapter into edit mode and swaps the bottom button areas; cancel and
 * delete both switch it back. Every handler reads the adapter's list and its isEdit flag.
 * showDialog and closeDialog wrap the loading and deleting work, which runs synchronously on the
 * UI thread.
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
import com.mivovik.handmachine.adapter.PasswordAdapter;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.model.PasswordModel;
import com.mivovik.handmachine.utils.StringUtil;
import com.mivovik.handmachine.view.CustomProgressDialog;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 密码管理
 */
public class PasswordManageActivity extends BaseActivity
{
    private ListView        passwordLv;
    private PasswordAdapter adapter;
    private LinearLayout    addArea, editArea;
    private TextView        editBtn, addBtn, cancleBtn, allBtn, delBtn;
    /**
     * Created in onCreate before initView and requestData, because both loading and deleting go
     * through it.
     */
    private DBHelper        db;
    /**
     * showDialog creates it lazily and closeDialog sets it back to null, so each load gets a new
     * dialog.
     */
    private CustomProgressDialog loadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        db = new DBHelper(mContext);
        initView();
        requestData();
    }

    /**
     * 初始化
     */
    private void initView()
    {
        getToolbarTitle().setText(R.string.text_password1);
        passwordLv = (ListView) findViewById(R.id.listview);
        adapter = new PasswordAdapter(mContext);
        passwordLv.setAdapter(adapter);
        passwordLv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A tap toggles the row's check mark only in edit mode; outside edit mode a tap
                // does nothing.
                if (adapter.isEdit())
                {
                    adapter.getDatas().get(position).isCheck = !adapter.getDatas().get(position).isCheck;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        addArea = (LinearLayout) findViewById(R.id.btn_area_add);
        editArea = (LinearLayout) findViewById(R.id.btn_area_edit);

        editBtn = (TextView) findViewById(R.id.btn_edit);
        editBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                adapter.setEdit(true);
                adapter.notifyDataSetChanged();
                // The add area and the edit area are shown one at a time; the edit, cancel and
                // delete handlers each swap both of them so they never appear together.
                addArea.setVisibility(View.GONE);
                editArea.setVisibility(View.VISIBLE);
            }
        });

        addBtn = (TextView) findViewById(R.id.btn_add);
        addBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent addPassword = new Intent(mContext, PasswordAddActivity.class);
                // onActivityResult matches request code 0 to reload the list after a successful
                // add.
                startActivityForResult(addPassword, 0);
            }
        });

        cancleBtn = (TextView) findViewById(R.id.btn_cancle);
        cancleBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addArea.setVisibility(View.VISIBLE);
                editArea.setVisibility(View.GONE);
                adapter.setEdit(false);
                adapter.notifyDataSetChanged();
            }
        });

        allBtn = (TextView) findViewById(R.id.btn_all);
        allBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // With an empty list there is nothing to select, so the call is skipped.
                if (adapter.getCount() != 0)
                {
                    adapter.allChoose();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        delBtn = (TextView) findViewById(R.id.btn_del);
        delBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                showDialog(getString(R.string.general_loading));
                PasswordModel model = null;
                List<PasswordModel> toDel = new ArrayList<PasswordModel>();
                for (int i = 0; i < adapter.getDatas().size(); i++)
                {
                    // This loop only collects checked rows and deletes them from the database.
                    // Removing them from the list waits for the second loop, because removing
                    // inside this index loop would shift later rows down and skip the row after
                    // each deleted one.
                    model = (PasswordModel) adapter.getItem(i);
                    if (model.isCheck)
                    {
                        // The database entry is identified by the password text itself, the only
                        // value passed.
                        db.delPassword(model.getPassword());
                        toDel.add(model);
                    }
                }

                for (PasswordModel password : toDel)
                {
                    // The instances taken from the adapter's own list are passed back, so
                    // remove(Object) finds them even by identity.
                    adapter.getDatas().remove(password);
                }
                // After a delete the screen always leaves edit mode, even when nothing was
                // checked.
                adapter.setEdit(false);
                adapter.notifyDataSetChanged();
                addArea.setVisibility(View.VISIBLE);
                editArea.setVisibility(View.GONE);
                closeDialog();
            }
        });
    }

    /**
     * 加载数据库中所有密码
     */
    private void requestData()
    {
        showDialog(getString(R.string.general_loading));
        List<PasswordModel> passwords = db.getAllPassword();
        // Passwords without Chinese characters sort before those with them, and each group is
        // ordered by its own locale's collator; e.g. "xyz", "中文", "abc" become "abc", "xyz", "中文".
        Collections.sort(passwords, new Comparator<PasswordModel>()
        {
            public int compare(PasswordModel password1, PasswordModel password2)
            {
                String pwd1 = password1.getPassword();
                String pwd2 = password2.getPassword();
                if (StringUtil.isHaveChinese(pwd1) && StringUtil.isHaveChinese(pwd2))
                {
                    // The Chinese-locale collator orders Chinese text by that locale's collation
                    // rules rather than by raw char codes.
                    Collator comp = Collator.getInstance(Locale.CHINESE);
                    return comp.compare(pwd1, pwd2);
                }
                else if (!StringUtil.isHaveChinese(pwd1) && !StringUtil.isHaveChinese(pwd2))
                {
                    Collator comp = Collator.getInstance(Locale.US);
                    return comp.compare(pwd1, pwd2);
                }
                else
                {
                    // In the mixed case a Chinese-containing password always compares greater, and
                    // the fixed 1 or -1 keeps both argument orders consistent.
                    if (StringUtil.isHaveChinese(pwd1))
                    {
                        return 1;
                    }
                    else
                    {
                        return -1;
                    }
                }
            }
        });
        adapter.setDatas(passwords);
        adapter.notifyDataSetChanged();
        // The dialog opens and closes within this same UI-thread call, because the query and the
        // sort are synchronous.
        closeDialog();
    }

    @Override
    protected boolean isShowBacking()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the add screen's request code 0 with RESULT_OK triggers a reload; a cancelled add
        // leaves the list as it is.
        if (requestCode == 0 && resultCode == RESULT_OK)
        {
            // 密码添加成功
            requestData();
        }
    }

    private void showDialog(String text)
    {
        if (loadDialog == null)
        {
            loadDialog = CustomProgressDialog.createDialog(mContext);
        }

        // If the dialog is already up, only its message changes, so a second call does not open a
        // second dialog.
        if (!loadDialog.isShowing())
        {
            loadDialog.setMessage(text);
            loadDialog.show();
        }
        else
        {
            loadDialog.setMessage(text);
        }
    }

    private void closeDialog()
    {
        if (loadDialog != null && loadDialog.isShowing())
        {
            loadDialog.cancel();
            // Setting the field to null makes the next showDialog build a new dialog instead of
            // reusing the cancelled one.
            loadDialog = null;
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_password;
    }
}
