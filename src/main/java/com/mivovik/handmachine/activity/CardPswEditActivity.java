/*
 * Edits one card or password record passed in under the "cpm" extra. The form is filled from the
 * record, and the user can change the encrypt and counter-lock flags, an optional start/end time
 * window and seven weekday boxes. Save writes these back into the same model, stores it through
 * DBHelper.updateCardPsw and returns RESULT_OK. Weekdays are held as a bitmask that getWeek reads
 * and setWeeks rebuilds. A start time beginning with "0000" means there is no time window.
 */
package com.mivovik.handmachine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.model.CardPswModel;
import com.mivovik.handmachine.utils.DateHelper;
import com.mivovik.handmachine.utils.ToastHelper;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class CardPswEditActivity extends BaseActivity {

    /**
     * Created in onCreate before initView, because the save listener built there uses it.
     */
    private DBHelper db;

    /**
     * The record being edited: loaded from the intent in initView and changed in place by the save
     * handler before it is written.
     */
    private CardPswModel mCpm;

    private CheckBox idEncryptCb, counterLockCb, activeTimeCb;
    private LinearLayout dateTimeArea, startArea, endArea;
    private TextView startDateTime, endDateTime;
    private CheckBox week1Cb, week2Cb, week3Cb, week4Cb, week5Cb, week6Cb, week7Cb;
    private TextView saveBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = new DBHelper(mContext);

        initView();
    }

    private void initView() {
        Intent it = getIntent();
        // The caller must put a CardPswModel under "cpm", because every line below reads mCpm.
        mCpm = (CardPswModel) it.getSerializableExtra("cpm");

        // An empty password makes the title show the name instead, e.g. password "" and name "A"
        // gives the title "A".
        getToolbarTitle().setText(mCpm.getPassword().isEmpty() ? mCpm.getName() : mCpm.getPassword());

        idEncryptCb = findViewById(R.id.id_encrypt);
        counterLockCb = findViewById(R.id.counter_lock);
        activeTimeCb = findViewById(R.id.active_time);
        dateTimeArea = findViewById(R.id.datetime_area);

        startArea = findViewById(R.id.start_area);
        endArea = findViewById(R.id.end_area);

        startDateTime = findViewById(R.id.start_datetime);
        endDateTime = findViewById(R.id.end_datetime);

        week1Cb = findViewById(R.id.week1);
        week2Cb = findViewById(R.id.week2);
        week3Cb = findViewById(R.id.week3);
        week4Cb = findViewById(R.id.week4);
        week5Cb = findViewById(R.id.week5);
        week6Cb = findViewById(R.id.week6);
        week7Cb = findViewById(R.id.week7);

        saveBtn = findViewById(R.id.btn_save);

        // The encrypt option is shown only for records with an empty password, but its checked
        // state is still loaded and saved below either way.
        if(mCpm.getPassword().isEmpty()) {
            idEncryptCb.setVisibility(View.VISIBLE);
        }else {
            idEncryptCb.setVisibility(View.GONE);
        }
        // Registered before the checked state is loaded, so the setChecked call below also shows
        // or hides the date area when it changes the box.
        activeTimeCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                dateTimeArea.setVisibility(b ? View.VISIBLE : View.GONE);
            }
        });

        idEncryptCb.setChecked(mCpm.getEncrypt() == 1);
        counterLockCb.setChecked(mCpm.getCounter_lock() == 1);
        // A stored start beginning with "0000" is the no-window sentinel, so the box starts
        // unchecked; any other start value turns it on.
        activeTimeCb.setChecked(!mCpm.getStart_date_time().startsWith("0000"));
        week1Cb.setChecked(getWeek(1));
        week2Cb.setChecked(getWeek(2));
        week3Cb.setChecked(getWeek(3));
        week4Cb.setChecked(getWeek(4));
        week5Cb.setChecked(getWeek(5));
        week6Cb.setChecked(getWeek(6));
        week7Cb.setChecked(getWeek(7));

        startDateTime.setText(mCpm.getStart_date_time());
        endDateTime.setText(mCpm.getEnd_date_time());

        //时间选择器
        Calendar startDate = Calendar.getInstance();

        // Calendar months are zero-based, so both pickers share a range of 1 Jan 2019 to 31 Dec
        // 2099.
        startDate.set(2019, 0, 1);
        Calendar endDate = Calendar.getInstance();
        endDate.set(2099, 11, 31);

        // The setType flags enable year, month, day, hour and minute but not seconds. The result
        // is written in the same "yyyy-MM-dd HH:mm" pattern that the save handler parses back.
        TimePickerView pvStartTime = new TimePickerBuilder(mContext, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {

                startDateTime.setText(DateHelper.format(date,"yyyy-MM-dd HH:mm"));
            }
        })
                .setType(new boolean[]{true, true, true, true, true, false})
                .setRangDate(startDate,endDate)
                .build();

        TimePickerView pvEndTime = new TimePickerBuilder(mContext, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {

                endDateTime.setText(DateHelper.format(date,"yyyy-MM-dd HH:mm"));
            }
        })
                .setType(new boolean[]{true, true, true, true, true, false})
                .setRangDate(startDate,endDate)
                .build();

        // Each area opens its own picker. Both pickers are built once above and reused on every
        // click.
        startArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pvStartTime.show();
            }
        });
        endArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pvEndTime.show();
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date startDate = null, endDate = null;
                // Both texts are parsed even with the window off. A ParseException is only printed
                // and leaves that Date null.
                try {
                    startDate = DateHelper.parse(startDateTime.getText().toString(),"yyyy-MM-dd HH:mm");
                    endDate = DateHelper.parse(endDateTime.getText().toString(),"yyyy-MM-dd HH:mm");
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The order check runs only with the window enabled. When DateHelper.compareDate
                // returns true, the text_start_more_end toast is shown and nothing is saved.
                if(activeTimeCb.isChecked() && DateHelper.compareDate(startDate,endDate)){
                    ToastHelper.showString(mContext,getString(R.string.text_start_more_end));
                    return;
                }

                // Flags are stored as byte 1 or 0, matching the == 1 checks used to load them.
                mCpm.setEncrypt(idEncryptCb.isChecked() ? (byte)1:(byte)0);
                mCpm.setCounter_lock(counterLockCb.isChecked() ? (byte)1:(byte)0);
                // With the window off, both times are reset to the "0000-00-00 00:00" sentinel
                // whatever the fields show, so the next load starts with the box unchecked.
                mCpm.setStart_date_time(activeTimeCb.isChecked() ? startDateTime.getText().toString():"0000-00-00 00:00");
                mCpm.setEnd_date_time(activeTimeCb.isChecked() ? endDateTime.getText().toString():"0000-00-00 00:00");
                // Must run before updateCardPsw so the database receives the edited weekday mask.
                setWeeks();

                db.updateCardPsw(mCpm);

                setResult(RESULT_OK,getIntent());
                finish();
            }
        });
    }


    /**
     * Position pos from 1 to 7 reads bit pos-1 of the weeks mask, e.g. weeks 0x05 gives true for 1
     * and 3 and false for the rest. Any other pos falls through and returns true.
     */
    private boolean getWeek(int pos){
        if(pos == 1){
            return ((byte)(mCpm.getWeeks() & 0x01) == (byte)1);
        }else if(pos == 2){
            return ((byte)(mCpm.getWeeks() >> 1 & 0x01) == (byte)1);
        }else if(pos == 3){
            return ((byte)(mCpm.getWeeks() >> 2 & 0x01) == (byte)1);
        }else if(pos == 4){
            return ((byte)(mCpm.getWeeks() >> 3 & 0x01) == (byte)1);
        }else if(pos == 5){
            return ((byte)(mCpm.getWeeks() >> 4 & 0x01) == (byte)1);
        }else if(pos == 6){
            return ((byte)(mCpm.getWeeks() >> 5 & 0x01) == (byte)1);
        }else if(pos == 7){
            return ((byte)(mCpm.getWeeks() >> 6 & 0x01) == (byte)1);
        }

        return true;
    }

    /**
     * The inverse of getWeek: box n sets bit n-1, so checking boxes 2 and 7 gives 0x02 | 0x40 =
     * 0x42. It starts from zero, so unchecked days are cleared rather than kept from the old mask.
     */
    private void setWeeks(){
        byte wk =0;
        if(week1Cb.isChecked()){
            wk |= 1;
        }
        if(week2Cb.isChecked()){
            wk |= 2;
        }
        if(week3Cb.isChecked()){
            wk |= 4;
        }
        if(week4Cb.isChecked()){
            wk |= 8;
        }
        if(week5Cb.isChecked()){
            wk |= 0x10;
        }
        if(week6Cb.isChecked()){
            wk |= 0x20;
        }
        if(week7Cb.isChecked()){
            wk |= 0x40;
        }
        mCpm.setWeeks(wk);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cardpsw_edit;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }
}
