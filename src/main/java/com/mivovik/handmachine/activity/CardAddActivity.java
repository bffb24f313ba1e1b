/*
 * Adds a card, made of a name and an 8-digit hex card number, to the local database by hand. On
 * devices with NFC, foreground dispatch sends tag intents back to this single-top activity, and
 * the tag id fills the card field as hex. Without NFC, the card field is enabled for typing
 * instead. The add button validates the input, rejects duplicates and an over-limit count, stores
 * the number upper-cased, and returns RESULT_OK so the caller reloads its list.
 */
package com.mivovik.handmachine.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.utils.StringUtil;
import com.mivovik.handmachine.utils.ToastHelper;

//手工增加卡的界面
public class CardAddActivity extends BaseActivity {

    private EditText nameEt, cardEt;
    private TextView addBtn;
    private NfcAdapter mNfcAdapter;//nfc
    private PendingIntent nfcPendingIntent;//界面跳转
    private DBHelper db;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cardadd;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DBHelper(mContext);
        initNFC();
        initView();
    }

    private void initView() {
        getToolbarTitle().setText(R.string.text_add);
        nameEt = (EditText) findViewById(R.id.name);
        cardEt = (EditText) findViewById(R.id.card);
        // The field is enabled, with the 8-digit hint, only when there is no NFC adapter, because
        // manual entry is then the only way to fill it.
        if (mNfcAdapter == null) {
            cardEt.setEnabled(true);
            cardEt.setHint(getString(R.string.text_cardid_8));
        }
        addBtn = (TextView) findViewById(R.id.btn_add);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameEt.getText().toString();
                String card = cardEt.getText().toString();
                if (name.isEmpty()) {
                    ToastHelper.showStringErr(mContext, getString(R.string.text_name_empty));
                    return;
                }
                if (card.isEmpty()) {
                    ToastHelper.showStringErr(mContext, getString(R.string.text_cardid_right));
                    return;
                }

                // For example, "1A2B3C4D" passes, while "1A2B3C" (too short) and "1A2B3C4G" (not
                // hex) both get the same error toast.
                if (card.length() != 8 || !StringUtil.isHexStr(card)) {
                    ToastHelper.showStringErr(mContext, getString(R.string.text_cardid_right));
                    return;
                }

                if (db.isHaveCard(card)) {
                    ToastHelper.showStringErr(mContext, getString(R.string.text_have_card));
                    return;
                }
                // The test is "greater than 200", so with exactly 200 cards stored another card is
                // still accepted.
                if (db.getCardCount() > 200) {
                    ToastHelper.showStringErr(mContext, getString(R.string.text_over_count));
                    return;
                }
                db.addCard(card.toUpperCase(), name);
                // Returning RESULT_OK tells the opening screen to reload its data.
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }
        });
    }

    /**
     * NFC初始化
     */
    private void initNFC() {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
        if (mNfcAdapter != null) {
            // FLAG_ACTIVITY_SINGLE_TOP delivers tag intents to this running instance through
            // onNewIntent instead of stacking a new activity.
            nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mNfcAdapter != null) {
            // If NFC hardware exists but is switched off, the screen shows a tip and closes rather
            // than waiting for tags that cannot arrive.
            if (!mNfcAdapter.isEnabled()) {
                ToastHelper.showString(mContext, getString(R.string.text_open_nfc_tips));
                finish();
            } else {
                // With null filters and tech lists, every tag seen while this activity is in the
                // foreground is dispatched to it.
                mNfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        // Only tag-discovered intents are handled; any other action is ignored.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
            processIntent(intent);
    }

    private void processIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // The tag id bytes become hex text through StringUtil.byte2hex and overwrite whatever was
        // typed in the card field.
        String card = StringUtil.byte2hex(tag.getId());
        cardEt.setText(card);
        playTips();
    }

}
