/*
 * Checks a validity period in days and an id, packs them with the current month, day, hour and
 * minute into one string, Base64-encodes it and passes the wrapped result to GenQrActivity. The
 * click handler stops at the first failed check with a toast and builds nothing.
 */
package com.mivovik.handmachine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;
import com.mivovik.handmachine.utils.DateHelper;
import com.mivovik.handmachine.utils.ToastHelper;

import java.util.Date;

/**
 * 二维码生成设置页面
 */
public class QrInputActivity extends BaseActivity
{

    private EditText days, qr_id;
    private TextView genBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView()
    {
        getToolbarTitle().setText(R.string.text_gen_qr);
        days = (EditText) findViewById(R.id.qr_days);
        qr_id = (EditText) findViewById(R.id.qr_id);
        genBtn = (TextView) findViewById(R.id.btn_generate);
        genBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String day = days.getText().toString();
                String code = qr_id.getText().toString();
                
                // The checks run in this order: empty days, zero days, empty id, then id shape.
                // Each shows its own toast and returns.
                if (day.isEmpty())
                {
                    ToastHelper.showString(mContext, getString(R.string.warn_day));
                    return;
                }
                if (Integer.valueOf(day)==0)
                {
                    ToastHelper.showString(mContext, getString(R.string.warn_day));
                    return;
                }
                if (code.isEmpty())
                {
                    ToastHelper.showString(mContext, getString(R.string.warn_id));
                    return;
                }
                // The id must start with "sy" and be at least 8 characters long; e.g. "sy123456"
                // passes and "sy12" does not.
                if(code.length()<8 || !code.startsWith("sy"))
                {
                    ToastHelper.showString(mContext, getString(R.string.warn_id1));
                    return;
                }
                
                Date now = new Date();
                // Each time field is left-padded to two digits, e.g. March becomes "03" and 9
                // o'clock "09". Date months start at zero, hence the +1; the day of the month
                // comes from DateHelper.getDay.
                String month = String.valueOf(now.getMonth() + 1).length() == 2 ? String.valueOf(now.getMonth() + 1) : "0" + String.valueOf(now.getMonth() + 1);
                String date = String.valueOf(DateHelper.getDay()).length() == 2 ? String.valueOf(DateHelper.getDay()) : "0" + String.valueOf(DateHelper.getDay());
                String hour = String.valueOf(now.getHours()).length() == 2 ? String.valueOf(now.getHours()) : "0" + String.valueOf(now.getHours());
                String minute = String.valueOf(now.getMinutes()).length() == 2 ? String.valueOf(now.getMinutes()) : "0" + String.valueOf(now.getMinutes());
                // The parts are joined in this order. On March 5 at 09:04, with 7 days and id
                // "sy123456", the result is "0305090407sy123456". Days are padded only when the
                // text is not two characters long, so "7" becomes "07".
                String[] parts =
                { month, date, hour, minute, day.length() != 2 ? "0" + day : day, code };

                String qr = "";
                for (String value : parts)
                {
                    qr += value;
                }
                // The joined string's bytes are Base64-encoded and wrapped as "(ms:" + encoded +
                // ")".
                qr = "(ms:" + Base64.encodeToString(qr.getBytes(), Base64.DEFAULT) + ")";
                Intent gen = new Intent(mContext, GenQrActivity.class);
                // GenQrActivity receives the id under "title" and the wrapped payload under "qr".
                gen.putExtra("title", code);
                gen.putExtra("qr", qr);
                startActivity(gen);
            }
        });
    }

    @Override
    protected boolean isShowBacking()
    {
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_qr_input;
    }

}
