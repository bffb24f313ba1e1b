/*
 * Decodes a lock's base-info byte array, passed in the "baseInfo" intent extra, and fills the
 * screen with lock state, battery, error code, device and card type, room, counters and lock
 * clock. initView finds every view and hides the device-specific and extended areas, then calls
 * getInfo. getInfo checks the array length and hands single bytes to the explain helpers, and
 * explainLockType shows areas again for the device type. Two lengths are accepted; the longer one
 * also carries a version, key and work-mode section and reads its room number a different way. Any
 * other length, or no extra, shows a format-error toast and closes the activity.
 */
package com.mivovik.handmachine.activity;

import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.utils.StringUtil;
import com.mivovik.handmachine.utils.ToastHelper;

import java.math.BigDecimal;

public class ShowLockBaseInfoActivity extends BaseActivity {
    private TextView roomNum, devType, cardType;
    /**
     * cantArea, cubicArea and motoArea depend on the device type, batteryArea and
     * operationModeAread are swapped against each other, and v16Area is shown only for the longer
     * info length.
     */
    private LinearLayout cantArea, cubicArea, motoArea, batteryArea,v16Area;
    private RelativeLayout operationModeAread;
    private TextView cantPos, cubicPos, motoPos,motoPosTips, batteryLowLevel, batteryLevel, operationCode, errorCodeTips, errorCode, lockMc, lockTime;
    private TextView versionNum,skey,ekey,workMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_showbaseinfo;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }

    private void initView() {
        getToolbarTitle().setText(R.string.showbaseinfo_title);
        roomNum = (TextView) findViewById(R.id.roomName);
        devType = (TextView) findViewById(R.id.devType);
        cardType = (TextView) findViewById(R.id.cardType);
        cantArea = (LinearLayout) findViewById(R.id.cantArea);
        cubicArea = (LinearLayout) findViewById(R.id.cubicArea);
        motoArea = (LinearLayout) findViewById(R.id.motoArea);
        batteryArea = (LinearLayout) findViewById(R.id.battery_area);
        operationModeAread = (RelativeLayout) findViewById(R.id.operation_mode_area);
        cantPos = (TextView) findViewById(R.id.cant_key_position);
        cubicPos = (TextView) findViewById(R.id.cubic_key_position);
        motoPos = (TextView) findViewById(R.id.moto_position);
        motoPosTips=(TextView)findViewById(R.id.moto_position_tips);
        batteryLowLevel = (TextView) findViewById(R.id.battery_low_level);
        batteryLevel = (TextView) findViewById(R.id.battery_level);
        operationCode = (TextView) findViewById(R.id.operation_mode_code);
        errorCodeTips = (TextView) findViewById(R.id.error_code_tips);
        errorCode = (TextView) findViewById(R.id.error_code);
        lockMc = (TextView) findViewById(R.id.lock_mc);
        lockTime = (TextView) findViewById(R.id.lock_time);
        // These are hidden before getInfo runs so that explainLockType can reveal only the areas
        // that fit the device type; doing it after getInfo would hide them for every type.
        cantArea.setVisibility(View.GONE);
        cubicArea.setVisibility(View.GONE);
        motoArea.setVisibility(View.GONE);
        v16Area=(LinearLayout)findViewById(R.id.v16Area);
        versionNum=(TextView)findViewById(R.id.versionNum);
        skey=(TextView)findViewById(R.id.skey);
        ekey=(TextView)findViewById(R.id.ekey);
        workMode=(TextView)findViewById(R.id.wordmode);
        v16Area.setVisibility(View.GONE);
        // A missing extra yields null, which getInfo rejects the same way as a wrong length.
        byte[] info = getIntent().getByteArrayExtra("baseInfo");
        getInfo(info);
    }

    private void getInfo(byte[] info) {
        // Only the two known lengths pass, and all the fixed indices read below depend on this
        // check.
        if (info != null && (info.length==MivovikBLEProtocalTool.LENGHT_ROOM_BASE||info.length==MivovikBLEProtocalTool.LENGHT_ROOM_BASE_OLDVERSION)) {
            explainlockState(info[0]);
            byte ctrlCode = info[1];
            // The same control byte is shown raw as the operation code and also drives the battery
            // voltage below.
            operationCode.setText((ctrlCode & 0xff) + "");
            // roomBytes copies info[3], info[4] and info[5] but is used only in the shorter-length
            // branch.
            byte[] roomBytes=new byte[MivovikBLEProtocalTool.LENGHT_ROOM_NUM_OLDVERSION];
            roomBytes[0] = info[3];
            roomBytes[1] = info[4];
            roomBytes[2] = info[5];
            byte rm[];
            // The byte is scaled to the 0–7 V range, e.g. 0xB6 (182) / 255 * 7 = 4.996, rounded
            // half-up to one decimal gives "5.0V"; 255 gives 7.0V and 0 gives 0.0V.
            double bv=(ctrlCode & 0xff);
            bv/=255d;
            bv*=7d;
            BigDecimal bvData=new BigDecimal((float) bv).setScale(1, BigDecimal.ROUND_HALF_UP); //保留一位小数点
            batteryLevel.setText(""+ bvData.floatValue()+"V");// XX / 255 * 7
            explainErrorCode(info[2]);
            // The lock-type byte decides which areas become visible, so it must be read in every
            // accepted layout.
            explainLockType(info[6]);
            // In the longer layout the room comes from getRoomNumFromRoomBase through
            // StringUtil.gbkRoomToString; in the shorter one info[3..5] go through
            // StringUtil.BCD2RoomName.
            if(info.length==MivovikBLEProtocalTool.LENGHT_ROOM_BASE) {
                rm=MivovikBLEProtocalTool.getRoomNumFromRoomBase(info);
                roomNum.setText(StringUtil.gbkRoomToString(rm));
                // 40-byte info carries the extended protocol area
                v16Area.setVisibility(View.VISIBLE);

                // The version text is "F", then info[32] and info[33] each through
                // StringUtil.byte2hex, joined by a dot.
                versionNum.setText("F"+StringUtil.byte2hex(info[32])+"."+StringUtil.byte2hex(info[33]));
                // info[34] is shown as one character cast straight from the byte.
                skey.setText(String.valueOf((char)info[34]));
                // info[35] values 0, 1 and 2 pick forbidden, manual and automatic; any other value
                // shows the invalid text.
                if(info[35]==0x00){
                    ekey.setText(getText(R.string.text_forbid));
                }else if(info[35]==0x01){
                    ekey.setText(getString(R.string.text_ekey_manual));
                }else if(info[35]==0x02) {
                    ekey.setText(getString(R.string.text_ekey_auto));
                }else
                ekey.setText(getText(R.string.text_invalid));

                // info[36] values 0x00, 0x01, 0x03, 0x04, 0x11 and 0x12 have their own strings;
                // every other value, 0x02 included, falls through to the card2-off text.
                if(info[36]==0x00){
                    workMode.setText(getText(R.string.text_hotel));
                }else if(info[36]==0x01) {
                    workMode.setText(getText(R.string.text_card_off));
                }else if(info[36]==0x03){
                    workMode.setText(getText(R.string.text_app_mode1));
                }else if(info[36]==0x04) {
                    workMode.setText(getText(R.string.text_app_mode2));
                }else if(info[36]==0x11) {
                    workMode.setText(getText(R.string.text_card_on));
                }else if(info[36]==0x12) {
                    workMode.setText(getText(R.string.text_card2_on));
                }else
                    workMode.setText(getText(R.string.text_card2_off));
            }else{
                roomNum.setText(StringUtil.BCD2RoomName(roomBytes[0], roomBytes[1], roomBytes[2]));
            }
            // info[7] and info[8] go through StringUtil.intTo3Place and info[9] is shown as a
            // plain number, joined by slashes; masking with 0xff keeps bytes 128–255 from showing
            // as negative.
            lockMc.setText(StringUtil.intTo3Place(info[7] & 0xff)+
                    "/" + StringUtil.intTo3Place(info[8] & 0xff)+
                    "/" + (info[9] & 0xff));
            // The clock fields start at info[10]; LENGHT_TIME bytes are copied and explainTime
            // reads the first six as year, month, day, hour, minute and second.
            byte[] timeBytes = new byte[MivovikBLEProtocalTool.LENGHT_TIME];
            for (int i = 0; i < timeBytes.length; i++)
                timeBytes[i] = info[10 + i];
            explainTime(timeBytes);
        } else {
            // On this path no field has been filled, so the toast and finish leave nothing
            // half-decoded on screen.
            ToastHelper.showString(mContext, getString(R.string.general_ble_formate_error));
            finish();
        }
    }

    /**
     * Each flag is one bit of the unsigned state byte: bit 1 is cant normal, bit 2 is cubic in,
     * bit 3 is battery low and bit 5 is motor unlocked, while bits 0, 4, 6 and 7 are not read. For
     * example 0x26 sets bits 1, 2 and 5, giving normal, in, battery normal and unlocked. The texts
     * are set for every device type, even when their areas stay hidden.
     */
    private void explainlockState(byte state) {
        boolean can = (((state & 0xff) >> 1) & 1) != 0;
        if (can)
            cantPos.setText(getString(R.string.general_normal));
        else
            cantPos.setText(getString(R.string.general_abnormal));
        //0:外,1:内;
        boolean cubic = (((state & 0xff) >> 2) & 1) != 0;
        if (cubic)
            cubicPos.setText(getString(R.string.showbaseinfo_in));
        else
            cubicPos.setText(getString(R.string.showbaseinfo_out));
        boolean batteryLow = (((state & 0xff) >> 3) & 1) != 0;
        if (batteryLow)
            batteryLowLevel.setText(getString(R.string.showbaseinfo_battery_not_enough));
        else
            batteryLowLevel.setText(getString(R.string.showbaseinfo_battery_normal));
        boolean moto = (((state & 0xff) >> 5) & 1) != 0;
        if (moto)
            motoPos.setText(getString(R.string.showbaseinfo_moto_unlock));
        else
            motoPos.setText(getString(R.string.showbaseinfo_moto_lock));
    }

    /**
     * Most codes are accepted in two encodings that show the same tip and text: a raw value
     * (0x00–0x0c and 0x99) and the ASCII code of the tip character (0x30–0x39 for the digits, 0x45
     * 'E', 0x58 'X', 0x44 'D', 0x63 'c'). The letters B, P, Q, I, J, K, F, T, M, L, S, O and m
     * exist only as ASCII codes.
     */
    private void explainErrorCode(byte errorByte) {
        switch (errorByte & 0xff) {
            case 0x00:
                errorCodeTips.setText("(0)");
                errorCode.setText(getString(R.string.lock_error_code_0));
                break;
            case 0x01:
                errorCodeTips.setText("(1)");
                errorCode.setText(getString(R.string.lock_error_code_1));
                break;
            case 0x02:
                errorCodeTips.setText("(2)");
                errorCode.setText(getString(R.string.lock_error_code_2));
                break;
            case 0x03:
                errorCodeTips.setText("(3)");
                errorCode.setText(getString(R.string.lock_error_code_3));
                break;
            case 0x04:
                errorCodeTips.setText("(4)");
                errorCode.setText(getString(R.string.lock_error_code_4));
                break;
            case 0x05:
                errorCodeTips.setText("(5)");
                errorCode.setText(getString(R.string.lock_error_code_5));
                break;
            case 0x06:
                errorCodeTips.setText("(6)");
                errorCode.setText(getString(R.string.lock_error_code_6));
                break;
            case 0x07:
                errorCodeTips.setText("(7)");
                errorCode.setText(getString(R.string.lock_error_code_7));
                break;
            case 0x08:
                errorCodeTips.setText("(8)");
                errorCode.setText(getString(R.string.lock_error_code_8));
                break;
            case 0x09:
                errorCodeTips.setText("(9)");
                errorCode.setText(getString(R.string.lock_error_code_9));
                break;
            case 0x0a:
                errorCodeTips.setText("(E)");
                errorCode.setText(getString(R.string.lock_error_code_E));
                break;
            case 0x0b:
                errorCodeTips.setText("(X)");
                errorCode.setText(getString(R.string.lock_error_code_X));
                break;
            case 0x0c:
                errorCodeTips.setText("(D)");
                errorCode.setText(getString(R.string.lock_error_code_D));
                break;
            // The raw value 0x99 and the ASCII 0x63 below both show tip "c".
            case 0x99:
                errorCodeTips.setText("(c)");
                errorCode.setText(getString(R.string.lock_error_code_c));
                break;
            case 0x30:
                errorCodeTips.setText("(0)");
                errorCode.setText(getString(R.string.lock_error_code_0));
                break;
            case 0x31:
                errorCodeTips.setText("(1)");
                errorCode.setText(getString(R.string.lock_error_code_1));
                break;
            case 0x32:
                errorCodeTips.setText("(2)");
                errorCode.setText(getString(R.string.lock_error_code_2));
                break;
            case 0x33:
                errorCodeTips.setText("(3)");
                errorCode.setText(getString(R.string.lock_error_code_3));
                break;
            case 0x34:
                errorCodeTips.setText("(4)");
                errorCode.setText(getString(R.string.lock_error_code_4));
                break;
            case 0x35:
                errorCodeTips.setText("(5)");
                errorCode.setText(getString(R.string.lock_error_code_5));
                break;
            case 0x36:
                errorCodeTips.setText("(6)");
                errorCode.setText(getString(R.string.lock_error_code_6));
                break;
            case 0x37:
                errorCodeTips.setText("(7)");
                errorCode.setText(getString(R.string.lock_error_code_7));
                break;
            case 0x38:
                errorCodeTips.setText("(8)");
                errorCode.setText(getString(R.string.lock_error_code_8));
                break;
            case 0x39:
                errorCodeTips.setText("(9)");
                errorCode.setText(getString(R.string.lock_error_code_9));
                break;
            case 0x45:
                errorCodeTips.setText("(E)");
                errorCode.setText(getString(R.string.lock_error_code_E));
                break;
            case 0x58:
                errorCodeTips.setText("(X)");
                errorCode.setText(getString(R.string.lock_error_code_X));
                break;
            case 0x44:
                errorCodeTips.setText("(D)");
                errorCode.setText(getString(R.string.lock_error_code_D));
                break;
            case 0x63:
                errorCodeTips.setText("(c)");
                errorCode.setText(getString(R.string.lock_error_code_c));
                break;
            // 'B' alone uses the BLE error string rather than a lock_error_code entry.
            case 0x42:
                errorCodeTips.setText("(B)");
                errorCode.setText(getString(R.string.text_ble_error));
                break;
            case 0x50:
                errorCodeTips.setText("(P)");
                errorCode.setText(getString(R.string.lock_error_code_P));
                break;
            case 0x51:
                errorCodeTips.setText("(Q)");
                errorCode.setText(getString(R.string.lock_error_code_Q));
                break;
            case 0x49:
                errorCodeTips.setText("(I)");
                errorCode.setText(getString(R.string.lock_error_code_I));
                break;
            case 0x4a:
                errorCodeTips.setText("(J)");
                errorCode.setText(getString(R.string.lock_error_code_J));
                break;
            case 0x4b:
                errorCodeTips.setText("(K)");
                errorCode.setText(getString(R.string.lock_error_code_K));
                break;
            case 0x46:
                errorCodeTips.setText("(F)");
                errorCode.setText(getString(R.string.lock_error_code_F));
                break;
            case 0x54:
                errorCodeTips.setText("(T)");
                errorCode.setText(getString(R.string.lock_error_code_T));
                break;
            case 0x4d:
                errorCodeTips.setText("(M)");
                errorCode.setText(getString(R.string.lock_error_code_M));
                break;
            case 0x4c:
                errorCodeTips.setText("(L)");
                errorCode.setText(getString(R.string.lock_error_code_L));
                break;
            case 0x53:
                errorCodeTips.setText("(S)");
                errorCode.setText(getString(R.string.lock_error_code_S));
                break;
            case 0x4F:
                errorCodeTips.setText("(O)");
                errorCode.setText(getString(R.string.lock_error_code_O));
                break;
            case 0x6D:
                errorCodeTips.setText("(m)");
                errorCode.setText(getString(R.string.lock_error_code_m));
                break;
            // Unknown bytes still show their value as a character, e.g. 0x5A gives "(Z)", next to
            // the generic unknown-error text.
            default:
                errorCodeTips.setText("(" + (char) (errorByte & 0xff) + ")");
                errorCode.setText(getString(R.string.general_ble_unknow_error));
                break;
        }
    }

    /**
     * The year byte holds only the last two digits, and the century comes from the phone's clock:
     * (time.year / 100) * 100 keeps the century and the byte is added to it. Each other field is
     * left-padded to two digits, e.g. month 3 becomes "03", with no range check, giving
     * "yyyy-MM-dd HH:mm:ss".
     */
    private void explainTime(byte[] timeBytes) {
        Time time = new Time();
        time.setToNow();
        int y = (time.year / 100) * 100 + (timeBytes[0] & 0xff);
        int m = timeBytes[1] & 0xff;
        String m1 = m < 10 ? "0" + m : "" + m;
        int d = timeBytes[2] & 0xff;
        String d1 = d < 10 ? "0" + d : d + "";
        int H = timeBytes[3] & 0xff;
        String h1 = H < 10 ? "0" + H : H + "";
        int i = timeBytes[4] & 0xff;
        String i1 = i < 10 ? "0" + i : i + "";
        int s = timeBytes[5] & 0xff;
        String s1 = s < 10 ? "0" + s : s + "";
        lockTime.setText(y + "-" + m1 + "-" + d1 + " " + h1 + ":" + i1 + ":" + s1);
    }

    /**
     * Bits 0–2 each add a card type to cardType, comma-separated in the order card1, card2, card3.
     * The appends rely on cardType starting empty, and if none of these bits is set it keeps
     * whatever text the layout gave it. Bits 5–7 pick the device type. For example 0x43 sets bits
     * 0 and 1, giving card1 and card2, and (0x43 >> 5) & 7 = 2 picks devtype_3.
     */
    private void explainLockType(byte type) {
        if ((type & 1) == 1)
            cardType.setText(getString(R.string.showbaseinfo_card1));
        // >> sign-extends the byte, but masking with 1 here, and with 7 below, keeps only bits of
        // the original byte, so negative bytes decode the same as unsigned ones.
        if (((type >> 1) & 1) == 1) {
            String text = cardType.getText().toString();
            if (text.isEmpty())
                cardType.setText(getString(R.string.showbaseinfo_card2));
            else
                cardType.setText(text + "," + getString(R.string.showbaseinfo_card2));
        }
        if (((type >> 2) & 1) == 1) {
            String text = cardType.getText().toString();
            if (text.isEmpty())
                cardType.setText(getString(R.string.showbaseinfo_card3));
            else
                cardType.setText(text + "," + getString(R.string.showbaseinfo_card3));
        }
        // Type 0 reveals the cant, cubic and motor areas with the motor-position label. Type 2
        // reveals only the motor area, with the lock-position label. Types 1 and 3 reveal none of
        // them, and 4–7 show the unknown text.
        switch ((type >> 5) & 7) {
            case 0:
                devType.setText(getString(R.string.showbaseinfo_devtype_1));
                cantArea.setVisibility(View.VISIBLE);
                cubicArea.setVisibility(View.VISIBLE);
                motoArea.setVisibility(View.VISIBLE);
                motoPosTips.setText(getString(R.string.showbaseinfo_moto_position));
                break;
            case 1:
                devType.setText(getString(R.string.showbaseinfo_devtype_2));
                break;
            case 2:
                devType.setText(getString(R.string.showbaseinfo_devtype_3));
                motoArea.setVisibility(View.VISIBLE);
                motoPosTips.setText(getString(R.string.showbaseinfo_lock_position));
                break;
            case 3:
                devType.setText(getString(R.string.showbaseinfo_devtype_4));
                break;
            default:
                devType.setText(getString(R.string.showbaseinfo_devtype_unknow));
                break;
        }
        // The battery area is shown only for type 0; every other type, unknown ones included,
        // shows the operation-mode area instead.
        if (((type >> 5) & 7) == 0) {
            batteryArea.setVisibility(View.VISIBLE);
            operationModeAread.setVisibility(View.GONE);
        } else {
            batteryArea.setVisibility(View.GONE);
            operationModeAread.setVisibility(View.VISIBLE);
        }
    }

}
