// Stand-in for Android-PickerView's TimePickerView (com.contrarywind:Android-PickerView): an
// AlertDialog with one NumberPicker per shown field; OK hands the date, kept within the range, to
// the listener (view null). Hidden fields keep the current value; the last choice is kept.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final Context mContext;
    private final OnTimeSelectListener mListener;
    private final boolean[] mType;
    private final Calendar mStart;
    private final Calendar mEnd;
    private final Calendar mDate = Calendar.getInstance();

    /**
     * The library's TimePickerView is built from PickerOptions through TimePickerBuilder, while
     * this stub takes the listener, the six shown-field flags and the range straight in its
     * constructor.
     */
    public TimePickerView(Context context, OnTimeSelectListener listener, boolean[] type, Calendar start, Calendar end) {
        mContext = context;
        mListener = listener;
        mType = type;
        mStart = start;
        mEnd = end;
    }

    public void show() {
        final Calendar c = (Calendar) mDate.clone();
        clamp(c);
        final NumberPicker[] pickers = new NumberPicker[FIELDS.length];
        LinearLayout row = new LinearLayout(mContext);
        row.setGravity(Gravity.CENTER);
        NumberPicker.OnValueChangeListener onChange = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                read(c, pickers);
            }
        };
        for (int i = 0; i < FIELDS.length; i++) {
            if (!mType[i]) continue;
            int add = i == 1 ? 1 : 0; // months shown 1-12
            NumberPicker p = new NumberPicker(mContext);
            // Only the year picker follows the range; the month, day and time pickers span their
            // whole field, so a date past the start or end is pulled back only by clamp() on OK,
            // whereas the library narrows those wheels at the range ends.
            p.setMinValue(i == 0 ? year(mStart, 1900) : c.getActualMinimum(FIELDS[i]) + add);
            p.setMaxValue(i == 0 ? year(mEnd, 2100) : c.getActualMaximum(FIELDS[i]) + add);
            p.setValue(c.get(FIELDS[i]) + add);
            p.setOnValueChangedListener(onChange);
            pickers[i] = p;
            row.addView(p);
        }
        new AlertDialog.Builder(mContext)
                .setView(row)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        read(c, pickers);
                        clamp(c);
                        mDate.setTimeInMillis(c.getTimeInMillis());
                        mListener.onTimeSelect(c.getTime(), null);
                    }
                })
                .show();
    }

    private static int year(Calendar c, int otherwise) {
        return c != null ? c.get(Calendar.YEAR) : otherwise;
    }

    /** Copies the pickers into c, keeping the day within the month, and fits the day picker. */
    private static void read(Calendar c, NumberPicker[] pickers) {
        int day = pickers[2] != null ? pickers[2].getValue() : c.get(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < FIELDS.length; i++) {
            if (pickers[i] != null && i != 2) c.set(FIELDS[i], pickers[i].getValue() - (i == 1 ? 1 : 0));
        }
        int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, Math.min(day, max));
        if (pickers[2] != null) pickers[2].setMaxValue(max);
    }

    private void clamp(Calendar c) {
        if (mStart != null && c.before(mStart)) c.setTimeInMillis(mStart.getTimeInMillis());
        if (mEnd != null && c.after(mEnd)) c.setTimeInMillis(mEnd.getTimeInMillis());
    }
}
