/*
 * Resets Mifare Classic cards while this screen is in front. Foreground NFC dispatch sends each
 * tapped tag to onNewIntent, and Secret_Key derives a key from the tag ID to authenticate sectors
 * 1 to 15 with key A. Each sector that accepts the key gets its first block and its trailer
 * overwritten with the Secret_Key default blocks. The numbers of the sectors reset are then listed
 * in recoveryTipsTv.
 */
package com.mivovik.handmachine.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;
import android.widget.TextView;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;
import com.mivovik.handmachine.utils.Secret_Key;
import com.mivovik.handmachine.utils.ToastHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CardRecoveryActivity extends BaseActivity {

    private NfcAdapter mNfcAdapter;
    private PendingIntent nfcPendingIntent;

    private Secret_Key secret_key =new Secret_Key();
    /**
     * The per-card key from getDynamicKey, replaced on every tap. Only its first six bytes are
     * used.
     */
    private byte[] mDynamicKey;

    private TextView recoveryTipsTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initNFC();

        initView();
    }

    private void initView(){

        getToolbarTitle().setText(getString(R.string.text_card_recovery));

        recoveryTipsTv = findViewById(R.id.recovery_tips);
    }

    /**
     * Without NFC hardware the adapter is null, no pending intent is made and onResume skips
     * dispatch. SINGLE_TOP delivers tag intents to this instance's onNewIntent instead of a new
     * activity.
     */
    private void initNFC(){
        mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
        if (mNfcAdapter != null) {
            nfcPendingIntent =
                    PendingIntent.getActivity(this, 0, new Intent(this, getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // NFC that is switched off closes the screen with a hint. With null filters and tech
        // lists, every tag arrives as ACTION_TAG_DISCOVERED, which is the only action onNewIntent
        // handles.
        if (mNfcAdapter != null) {
            if (!mNfcAdapter.isEnabled()) {
                ToastHelper.showString(mContext, getString(R.string.text_open_nfc_tips));
                finish();
            } else {
                mNfcAdapter.enableForegroundDispatch(this, nfcPendingIntent,
                        null, null);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if(NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())){
            processIntent(intent);
        }

    }

    private void processIntent(Intent intent){
        Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte[] cardid = tagFromIntent.getId();

        // Clears the previous card's result before handling the new one.
        recoveryTipsTv.setText("");
        // MifareClassic.get returns null for tags without Mifare Classic support, which ends with
        // an error toast.
        MifareClassic mifare = MifareClassic.get(tagFromIntent);
        //不支持Mifare
        if (mifare == null) {
            ToastHelper.showStringErr(mContext, getString(R.string.text_card_encrypt_tips3));
            return;
        }

        mDynamicKey = secret_key.getDynamicKey(cardid);

        recovery(mifare);
    }


    private void recovery(MifareClassic mfc){
        // Key A is six bytes copied from the front of the dynamic key, so getDynamicKey must
        // return at least six bytes.
        byte[] keyA = new byte[6];
        List<Integer> recoveryedSections = new ArrayList<>();

        for(int i=0;i<keyA.length;i++){
            keyA[i] = mDynamicKey[i];
        }

        try {
            mfc.connect();
        } catch (IOException e) {
            e.printStackTrace();
            ToastHelper.showStringErr(mContext, getString(R.string.text_recovery_fail));
            return;
        }

        // Sector 0 is skipped. Sectors 1 to 15 are treated as four-block sectors, so sBlock + 3 is
        // the trailer that holds the keys and access bits, written after the data block. A sector
        // that rejects key A, or whose write throws, is left off the list and the loop goes on.
        for (int j = 1; j < 16; j++) {

            try {
                if(mfc.authenticateSectorWithKeyA(j,keyA)){

                    int sBlock = mfc.sectorToBlock(j);
                    mfc.writeBlock(sBlock,Secret_Key.DEFAULT_DATA_BLOCK);
                    mfc.writeBlock(sBlock + 3, Secret_Key.DEFAULT_KEY_BLOCK);

                    recoveryedSections.add(j);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        try {
            mfc.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        // Example: if sectors 2 and 5 were reset, str is " 2 5" and is placed between the two
        // strings. An empty list gives the failure toast.
        if(recoveryedSections.size() > 0){
            ToastHelper.showString(mContext, getString(R.string.text_recovery_success));

            String str = "";
            for(int i:recoveryedSections){
                str += " "+i;
            }
            recoveryTipsTv.setText(getString(R.string.text_recoveryed)+str+getString(R.string.text_section2));
            playTips();
        }else{
            ToastHelper.showStringErr(mContext, getString(R.string.text_recovery_fail));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_card_recovery;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }
}
