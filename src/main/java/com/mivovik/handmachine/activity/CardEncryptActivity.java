/*
 * Writes a UID-derived key into a chosen sector of a MIFARE Classic card, then writes an encrypted
 * block into that same sector. The sector number is clamped to the range 1 to 15 as it is typed
 * and persisted in Settings. For each tag, processIntent derives mDynamicKey from the UID.
 * writeKey authenticates with the default key and rewrites the sector trailer. Only if that
 * succeeds does writeData authenticate with the new key and write the sector's first block. The
 * connection that writeKey opens stays open for writeData, which closes it.
 */
package com.mivovik.handmachine.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.base.BaseActivity;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.utils.Secret_Key;
import com.mivovik.handmachine.utils.ToastHelper;

import java.io.IOException;

//卡加密界面
public class CardEncryptActivity extends BaseActivity {

    private NfcAdapter mNfcAdapter;//nfc
    private PendingIntent nfcPendingIntent;//界面跳转

    //密钥
    private byte[] mDynamicKey;
    private Secret_Key secret_key = new Secret_Key();

    private EditText sectionEt;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_card_encrypt;
    }

    @Override
    protected boolean isShowBacking() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNFC();
        initView();
    }

    private void initView() {
        getToolbarTitle().setText(getString(R.string.text_card_encrypt));
        sectionEt = (EditText) findViewById(R.id.section);
        sectionEt.setText(Settings.getString("card_encrypt_section", "2"));
        sectionEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty text is left alone so the user can clear the field and retype.
                if (charSequence.toString().isEmpty()) return;
                int value = Integer.valueOf(charSequence.toString());
                // For example, "0" is rewritten to "1" and "20" to "15". setText runs this
                // listener again with the corrected text.
                if (value < 1) {
                    sectionEt.setText(String.valueOf(1));
                    value = 1;
                }
                if (value > 15) {
                    sectionEt.setText(String.valueOf(15));
                }
                // Saves the field's text after any correction, so the stored section stays within
                // 1 to 15.
                Settings.putString("card_encrypt_section", sectionEt.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * NFC初始化
     */
    private void initNFC() {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
        if (mNfcAdapter != null) {
            nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mNfcAdapter != null) {
            if (!mNfcAdapter.isEnabled()) {
                ToastHelper.showString(mContext, getString(R.string.text_open_nfc_tips));
                finish();
            } else {
                mNfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
            processIntent(intent);
    }

    private void processIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte[] uid = tag.getId();
        String section = sectionEt.getText().toString();
        // An empty section aborts before the card is touched.
        if (section.isEmpty()) {
            ToastHelper.showStringErr(mContext, getString(R.string.text_card_encrypt_tips2));
            return;
        }

        MifareClassic mfc = MifareClassic.get(tag);
        // MifareClassic.get returns null for tags that do not support MIFARE Classic, so such
        // cards are rejected here.
        if (mfc == null) {
            ToastHelper.showStringErr(mContext, getString(R.string.text_card_encrypt_tips3));
            return;
        }

        mDynamicKey = secret_key.getDynamicKey(uid);

        // writeData runs only after writeKey returns true, because only then is mfc still
        // connected and the new key in place.
        boolean isSuccess = writeKey(mfc, Integer.valueOf(section), mDynamicKey);//写密钥,修改密钥存储区
        if (isSuccess) {
            writeData(Integer.valueOf(section), mfc);
        }
    }

    /**
     * 写卡
     */
    private void writeData(int section, MifareClassic mfc) {
        //写卡
        byte[] newKey = new byte[6];//发卡密钥，卡加密前的密钥
        // Copies the first six key bytes, the same ones writeKey put into the trailer as key A.
        newKey[0] = mDynamicKey[0];
        newKey[1] = mDynamicKey[1];
        newKey[2] = mDynamicKey[2];
        newKey[3] = mDynamicKey[3];
        newKey[4] = mDynamicKey[4];
        newKey[5] = mDynamicKey[5];

        //原始开门数据
        secret_key.RF_BUF[6] = 0xeb;
        secret_key.RF_BUF[7] = 0x90;
        secret_key.AppMg_JiaMi(8);
        int[] temp_key = secret_key.getRF_BUF();
        byte[] pwd0 = {(byte) temp_key[0], (byte) temp_key[1],
                (byte) temp_key[2], (byte) temp_key[3], (byte) temp_key[4],
                (byte) temp_key[5], (byte) temp_key[6], (byte) temp_key[7], 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

        try {
            // Authenticates with the key that writeKey just wrote, so this succeeds only if the
            // trailer write took effect.
            if (mfc.authenticateSectorWithKeyA(section, newKey)) {
                // section * 4 is the sector's first block because sectors up to 15 each have 4
                // blocks. For example, sector 2 writes block 8.
                mfc.writeBlock(section * 4, pwd0);
                // The shared buffer is cleared only after a successful write.
                secret_key.cleanRF_BUF();//清除原始密钥
                ToastHelper.showString(mContext, getString(R.string.text_encrypt_success));
                playTips();
            } else
                ToastHelper.showString(mContext, getString(R.string.text_encrypt_fail));
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.showString(mContext, getString(R.string.text_encrypt_fail));
        } finally {
            try {
                // Closes the connection that writeKey left open, whatever the outcome.
                mfc.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 写密钥,让原始密钥存储区可写
     */
    private boolean writeKey(MifareClassic mfc, int section, byte[] dynamicKeys) {
        //写密钥
        boolean isSuccess = false;

        // These ten bytes follow the six key-A bytes to make up the 16-byte trailer block.
        byte[] accessblock = new byte[]{(byte) 0xFF, 0x07, (byte) 0x80, 0x69, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};//新的控制字，和可写密钥区
        byte[] keyA = new byte[]{dynamicKeys[0], dynamicKeys[1], dynamicKeys[2], dynamicKeys[3], dynamicKeys[4], dynamicKeys[5]};//发卡密钥，卡加密前的密钥
        byte[] keyData = new byte[16];//新的密钥+控制字+可写密钥区
        System.arraycopy(keyA, 0, keyData, 0, 6);
        System.arraycopy(accessblock, 0, keyData, 6, 10);

        try {
            mfc.connect();
            // Uses the factory default key, so a sector whose key was already changed fails here
            // and shows the tips message instead.
            boolean authenA = mfc.authenticateSectorWithKeyA(section, MifareClassic.KEY_DEFAULT);

            if (authenA) {
                // The trailer is the sector's last block: sectorToBlock plus the block count minus
                // 1. For example, sector 2 gives 8 + 4 - 1 = 11.
                mfc.writeBlock(mfc.sectorToBlock(section)
                        + mfc.getBlockCountInSector(section) - 1, keyData);
                isSuccess = true;
            } else {// 未认证
                ToastHelper.showStringErr(mContext, getString(R.string.text_card_encrypt_tips));
            }

            // Returning inside try still runs finally, but with isSuccess true the connection is
            // kept open for writeData.
            if (isSuccess)
                return isSuccess;

        } catch (Exception e) {
            // Any exception leaves isSuccess false, so the connection is closed and false is
            // returned.
            e.printStackTrace();
            ToastHelper.showString(mContext, getString(R.string.text_encrypt_fail));
        } finally {
            //成功时保持连接，供writeData继续写卡
            if (!isSuccess) {
                try {
                    mfc.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return isSuccess;
    }

}
