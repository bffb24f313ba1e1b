/*
 * Shows the card and password entries stored for one lock, lets the user choose which stored
 * entries the lock should hold, and downloads them to the device over BLE. onCreate reads the lock
 * from the intent, then requestData loads its entries from DBHelper. Entries with an empty
 * password are cards and the rest are passwords; each group is sorted and cards are shown first.
 * The edit button switches the adapter to checkbox mode over every stored entry, and OK compares
 * the checked set with mLcp on a worker thread, writes the additions and deletions to the database
 * and reloads. Download sends a header command, then bleReciverData sends one CMD_DOWNLOAD_CARDPSW
 * packet per adapter row, advanced by each acknowledgement through sendIndex and sentCMD.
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
import com.mivovik.handmachine.activity.base.BaseBleActivity;
import com.mivovik.handmachine.adapter.CardPswAdapter;
import com.mivovik.handmachine.ble.protocal.BleRecievePack;
import com.mivovik.handmachine.ble.protocal.MivovikBLEProtocalTool;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.db.DBHelper;
import com.mivovik.handmachine.model.CardPswModel;
import com.mivovik.handmachine.model.LockModel;
import com.mivovik.handmachine.utils.StringUtil;
import com.mivovik.handmachine.utils.ToastHelper;
import com.mivovik.handmachine.view.CustomProgressDialog;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LockCPActivity extends BaseBleActivity {

	private ListView cpLv;
	private CardPswAdapter adapter;
	private LockModel mLm;
	/**
	 * Entries the database holds for this lock, in display order (sorted cards, then sorted
	 * passwords). The edit mode uses it to decide what starts checked, and OK compares the new
	 * selection against it.
	 */
	private List<CardPswModel> mLcp = new ArrayList<CardPswModel>();

	private LinearLayout addArea, editArea;
	private TextView editBtn, downloadBtn, downloadEkeyBtn, backManageBtn,
			cancleBtn, allBtn, okBtn;

	/**
	 * Every stored entry, from getAllCardPsw. It is filled only while empty, so every later edit
	 * session reuses the first load and its ordering.
	 */
	private List<CardPswModel> mAllcp = new ArrayList<CardPswModel>();

	private DBHelper db;
	/**
	 * Created lazily by showDialog and set back to null by closeDialog, so each closed dialog is
	 * replaced by a new one.
	 */
	private CustomProgressDialog loadDialog;

	/**
	 * Adapter position of the entry being downloaded. The download click resets it to 0 and each
	 * device acknowledgement advances it.
	 */
	private int sendIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		db = new DBHelper(mContext);

		initView();
		requestData();
	}

	private void initView() {
		// The "lm" extra must be present, because the title and every later lookup use it;
		// requestData then replaces it with the database copy fetched by the same id.
		mLm = (LockModel) getIntent().getSerializableExtra("lm");
		getToolbarTitle().setText(mLm.getLock());

		getSubTitle().setText(getString(R.string.text_setting));

		cpLv = (ListView) findViewById(R.id.listview);
		adapter = new CardPswAdapter(mContext);
		cpLv.setAdapter(adapter);

		cpLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// In edit mode a tap only toggles the checkbox. Otherwise it opens the entry
				// editor with request code 0, so a RESULT_OK return reloads the list through
				// onActivityResult.
				if (adapter.isEdit()) {
					adapter.getDatas().get(position).isCheck = !adapter
							.getDatas().get(position).isCheck;
					adapter.notifyDataSetChanged();
				} else {
					CardPswModel cpm = (CardPswModel) adapter.getItem(position);
					Intent intent = new Intent(mContext,
							CardPswEditActivity.class);
					intent.putExtra("cpm", cpm);
					startActivityForResult(intent, 0);
				}
			}
		});

		addArea = (LinearLayout) findViewById(R.id.btn_area_add);
		editArea = (LinearLayout) findViewById(R.id.btn_area_edit);
		editBtn = (TextView) findViewById(R.id.btn_edit);
		editBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(getString(R.string.general_loading));

				addArea.setVisibility(View.GONE);
				editArea.setVisibility(View.VISIBLE);

				// 构造列表
				if (mAllcp.size() == 0) {
					// The combined list is built only on the first edit. It is split and sorted
					// like requestData so that cards come before passwords here too.
					mAllcp.addAll(db.getAllCardPsw(mLm.getId()));

					List<CardPswModel> cardLs = new ArrayList<CardPswModel>();
					List<CardPswModel> pswLs = new ArrayList<CardPswModel>();

					for (CardPswModel c : mAllcp) {
						if (c.getPassword().isEmpty()) {
							cardLs.add(c);
						} else {
							pswLs.add(c);
						}
					}

					// sort
					sortList(cardLs);
					sortList(pswLs);

					// add to list
					mAllcp.clear();
					mAllcp.addAll(cardLs);
					mAllcp.addAll(pswLs);
				}

				adapter.clear();
				adapter.setEdit(true);

				// check
				for (CardPswModel cp : mAllcp) { // 全部卡信息
					cp.isCheck = false;

					for (CardPswModel cps1 : mLcp) { // 当前锁内卡信息
						if (cp.getPassword().isEmpty()) {
							if (cp.getCard().equals(cps1.getCard())) {
								cp.isCheck = true;
							}
						} else {
							if (cp.getPassword().equals(cps1.getPassword())) {
								cp.isCheck = true;
							}
						}
					}
				}

				adapter.addDatas(mAllcp);
				adapter.notifyDataSetChanged();

				closeDialog();
			}
		});

		downloadBtn = (TextView) findViewById(R.id.btn_download);
		downloadBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { // download header

				// With no discovered device the user is sent to scanning and nothing is
				// transmitted.
				if (!isBleDicovered()) {
					ToastHelper.showString(mContext,
							getString(R.string.ble_not_discovered_warning));
					go2Scan();
					return;
				}

				sendIndex = 0;
				// The first header byte is the row count masked to 8 bits, for example 3 rows give
				// 0x03. The 200-entry limit on OK keeps a saved list within one byte.
				final int count = adapter.getCount();
				showDialog((sendIndex + 1) + " / " + count);

				sentData.reset();

				sentData.write((byte) (count & 0xff));

				// Bit 0x01 is set when feature is 1 and bit 0x04 when sound is 1, so both together
				// give 0x05.
				byte feature = 0x00;
				if (mLm.getFeature() == 1) {
					feature = (byte) (feature | 0x01);
				}

				if (mLm.getSound() == 1) {
					feature = (byte) (feature | 0x04);
				}

				sentData.write(feature);

				sentData.write(mLm.getSection());

				// After the section, the header carries the lock's E_password as hex bytes, the
				// system id from Settings (with a fixed fallback) and the lock name converted by
				// str2Gbk16b.
				String sysKey = Settings.getString("sys_id", "12345678");
				try {
					sentData.write(StringUtil.hex2byte(mLm.getE_password()));
					sentData.write(StringUtil.hex2byte(sysKey));
					sentData.write(StringUtil.str2Gbk16b(mLm.getLock()));
				} catch (IOException e) {
					e.printStackTrace();
				}

				// The pending command is recorded so that bleReciverData acts only on a reply for
				// this command.
				sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_CARDPSW_COUNT;

				bleSendData_Ex(MivovikBLEProtocalTool.packData(
						MivovikBLEProtocalTool.CMD_DOWNLOAD_CARDPSW_COUNT, sentData
								.toByteArray()));
			}
		});

		downloadEkeyBtn = (TextView) findViewById(R.id.btn_download_ekey);
		downloadEkeyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isBleDicovered()) {
					ToastHelper.showString(mContext,
							getString(R.string.ble_not_discovered_warning));
					go2Scan();
					return;
				}

				showDialog(getString(R.string.general_operating));

				sentData.reset();

				try {
					// The e-key payload is the E_password bytes, a fixed 0xff byte, then
					// e_long_time as two bytes with the low byte first. For example, 300 (0x012C)
					// is sent as 0x2C, 0x01.
					sentData.write(StringUtil.hex2byte(mLm.getE_password()));
				} catch (IOException e) {
					e.printStackTrace();
				}
				sentData.write(0xff);

				int time = mLm.getE_long_time();

				sentData.write(time & 0xff);
				sentData.write((time >> 8) & 0xff);

				sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_EKEY;

				bleSendData_Ex(MivovikBLEProtocalTool.packData(
						MivovikBLEProtocalTool.CMD_DOWNLOAD_EKEY, sentData
								.toByteArray()));
			}
		});

		backManageBtn = (TextView) findViewById(R.id.btn_back_manange);
		backManageBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(3);
				finish();
			}
		});

		cancleBtn = (TextView) findViewById(R.id.btn_cancle);
		cancleBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel drops the edit view and shows mLcp again. Leftover isCheck flags do no
				// harm, because the next edit recomputes them.
				addArea.setVisibility(View.VISIBLE);
				editArea.setVisibility(View.GONE);
				adapter.clear();
				adapter.addDatas(mLcp);
				adapter.setEdit(false);
				adapter.notifyDataSetChanged();
			}
		});

		allBtn = (TextView) findViewById(R.id.btn_all);
		allBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (adapter.getCount() == 0) {
					return;
				}

				adapter.allChoose();
				adapter.notifyDataSetChanged();

			}
		});

		okBtn = (TextView) findViewById(R.id.btn_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final List<CardPswModel> csL = new ArrayList<CardPswModel>();

				for (CardPswModel model : adapter.getDatas()) {
					if (model.isCheck) {
						csL.add(model);
					}
				}

				// More than 200 checked entries are refused before any database change is made.
				if (csL.size() > 200) {
					ToastHelper.showString(mContext, getString(R.string.text_over_count));
					return;
				}

				showDialog(getString(R.string.general_loading));

				// The comparison and the database writes run off the UI thread; the views are
				// touched only inside runOnUiThread.
				new Thread() {

					@Override
					public void run() {
						super.run();

						List<CardPswModel> delCs = new ArrayList<CardPswModel>();
						List<CardPswModel> addCs = new ArrayList<CardPswModel>();

						// compare
						for (CardPswModel newCs : csL) {
							boolean isHave = false;
							for (CardPswModel oldCs : mLcp) {
								if (newCs.getPassword().isEmpty()) {
									if (newCs.getCard().equals(oldCs.getCard())) {
										isHave = true;
										break;
									}
								} else {
									if (newCs.getPassword().equals(
											oldCs.getPassword())) {
										isHave = true;
										break;
									}
								}

							}
							if (!isHave)
								addCs.add(newCs);
						}

						// Entries to delete are lock entries with no match among the checked ones,
						// and they are removed by their own id. Example: the lock holds cards A
						// and B and the user checks A and C, so C is added and B deleted.
						for (CardPswModel oldCs : mLcp) {
							boolean isHave = false;
							for (CardPswModel newCs : csL) {
								if (oldCs.getPassword().isEmpty()) {
									if (oldCs.getCard()
											.equals(newCs.getCard())) {
										isHave = true;
										break;
									}
								} else {
									if (oldCs.getPassword().equals(
											newCs.getPassword())) {
										isHave = true;
										break;
									}
								}
							}
							if (!isHave)
								delCs.add(oldCs);
						}

						// add & del in db
						for (CardPswModel cp : delCs) {
							db.delCardPsw(cp.getId());
						}

						for (CardPswModel cp : addCs) {
							db.addCardPsw(cp);
						}

						// The list is reloaded from the database and then re-split and re-sorted,
						// so ids and order match what requestData produces.
						mLcp.clear();
						mLcp.addAll(db.getCardPsw(mLm.getId()));

						List<CardPswModel> cardLs = new ArrayList<CardPswModel>();
						List<CardPswModel> pswLs = new ArrayList<CardPswModel>();

						for (CardPswModel c : mLcp) {
							if (c.getPassword().isEmpty()) {
								cardLs.add(c);
							} else {
								pswLs.add(c);
							}
						}

						// sort
						sortList(cardLs);
						sortList(pswLs);

						// add to list
						mLcp.clear();
						mLcp.addAll(cardLs);
						mLcp.addAll(pswLs);

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								adapter.clear();
								adapter.addDatas(mLcp);
								adapter.setEdit(false);
								adapter.notifyDataSetChanged();

								addArea.setVisibility(View.VISIBLE);
								editArea.setVisibility(View.GONE);

								closeDialog();
							}
						});
					}
				}.start();
			}
		});
	}

	/**
	 * Fetches the lock again by id so that changes saved by the settings or entry screens are
	 * used. This runs on the UI thread.
	 */
	private void requestData() {
		showDialog(getString(R.string.general_loading));
		mLm = db.getLock(mLm.getId());
		mLcp.clear();
		mLcp.addAll(db.getCardPsw(mLm.getId()));

		// temp list
		List<CardPswModel> cardLs = new ArrayList<CardPswModel>();
		List<CardPswModel> pswLs = new ArrayList<CardPswModel>();

		for (CardPswModel c : mLcp) {
			if (c.getPassword().isEmpty()) {
				cardLs.add(c);
			} else {
				pswLs.add(c);
			}
		}

		// sort
		sortList(cardLs);
		sortList(pswLs);

		// add to list
		mLcp.clear();
		mLcp.addAll(cardLs);
		mLcp.addAll(pswLs);

		adapter.clear();
		adapter.addDatas(mLcp);
		adapter.notifyDataSetChanged();

		closeDialog();
	}

	private void sortList(List<CardPswModel> ls) {
		// The sort key is the name for cards and the password for password entries. Two Chinese
		// keys compare with a Chinese collator and two non-Chinese keys with a US collator. In a
		// mixed pair the Chinese key sorts after, so "Amy" comes before a Chinese name.
		Collections.sort(ls, new Comparator<CardPswModel>() {

			@Override
			public int compare(CardPswModel cp1, CardPswModel cp2) {
				String key1 = "", key2 = "";

				if (cp1.getPassword().isEmpty()) {
					key1 = cp1.getName();
				} else {
					key1 = cp1.getPassword();
				}

				if (cp2.getPassword().isEmpty()) {
					key2 = cp2.getName();
				} else {
					key2 = cp2.getPassword();
				}

				if (StringUtil.isHaveChinese(key1)
						&& StringUtil.isHaveChinese(key2)) { // 都是中文

					Collator cmp = Collator
							.getInstance(Locale.CHINESE);
					return cmp.compare(key1, key2);
				}

				if (!StringUtil.isHaveChinese(key1)
						&& !StringUtil.isHaveChinese(key2)) { // 都是非中文

					Collator cmp = Collator
							.getInstance(Locale.US);
					return cmp.compare(key1, key2);
				}

				// 中文列在字母后面
				return StringUtil.isHaveChinese(key1) ? 1 : -1;
			}
		});
	}

	private void showDialog(String msg) {
		// The dialog is reused while it is open and only its text is updated, so progress such as
		// "2 / 5" replaces "1 / 5" in place.
		if (loadDialog == null) {
			loadDialog = CustomProgressDialog.createDialog(mContext);
		}

		if (!loadDialog.isShowing()) {
			loadDialog.setMessage(msg);
			loadDialog.show();
		} else {
			loadDialog.setMessage(msg);
		}
	}

	private void closeDialog() {
		if (loadDialog != null && loadDialog.isShowing()) {
			loadDialog.cancel();
			loadDialog = null;
		}
	}

	@Override
	public void subTitleOnClick() {
		super.subTitleOnClick();

		// Uses request code 0, the same path that reloads the data when an entry edit returns
		// RESULT_OK.
		Intent intent = new Intent(mContext, LockCpaSettingActivity.class);
		intent.putExtra("lm", mLm);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 0 with RESULT_OK reloads; other results leave the list as it is.
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				requestData();
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onBleServiceConnected() {
		super.onBleServiceConnected();
	}

	@Override
	protected void bleDisconnect() {
		super.bleDisconnect();
	}

	@Override
	protected void bleReciverData(byte[] value) {
		super.bleReciverData(value);

		// A reply that fails checkBlePackPass or isPackSuccessEx closes the dialog. Replies for a
		// command other than sentCMD are ignored.
		BleRecievePack bAckPack = MivovikBLEProtocalTool.explainPack(value);

		if (!checkBlePackPass(bAckPack)) {
			closeDialog();
			return;
		}

		if (bAckPack.cmd == sentCMD) {
			if (!isPackSuccessEx(bAckPack)) {
				closeDialog();
				playError();
				return;
			}

			// A first data byte of 0xff counts as success; the device's confirmation 0xfe ends the
			// operation as DownPuliceDataActivity ends it.
			if ((bAckPack.data[0] & 0xff) == 0xff) { // Success
				if (sentCMD == MivovikBLEProtocalTool.CMD_DOWNLOAD_CARDPSW_COUNT && sendIndex < adapter.getCount()) {
					// The header reply starts the per-entry transfer at sendIndex, which the
					// download click reset to 0. A lock with no entries is done with its header.
					sendCardPsw(sendIndex);
				} else if (sentCMD == MivovikBLEProtocalTool.CMD_DOWNLOAD_CARDPSW) {

					// When the reply carries an index byte, the next entry follows it: data[1] = 2
					// makes sendIndex 3. Without one, the index simply increments.
					if (bAckPack.data.length == 1) { // no index in reply
						sendIndex++;
					} else {
						sendIndex = (bAckPack.data[1] & 0xff) + 1;
					}

					// Success is reported once the last adapter row has been acknowledged.
					if (sendIndex >= adapter.getCount()) {
						closeDialog();
						playTips();
						ToastHelper.showString(mContext,
								getString(R.string.general_operate_success));
					} else {
						sendCardPsw(sendIndex);
					}

				} else if (sentCMD == MivovikBLEProtocalTool.CMD_DOWNLOAD_EKEY || sentCMD == MivovikBLEProtocalTool.CMD_DOWNLOAD_CARDPSW_COUNT) {

					// Reached for an e-key reply, or for a header reply when the list is empty.
					closeDialog();
					playTips();
					ToastHelper.showString(mContext,
							getString(R.string.general_operate_success));
				}
			} else {
				closeDialog();
				playTips();
				ToastHelper.showString(mContext, getString(R.string.text_dev_comfirm));
			}
		}
	}

	/**
	 * The packet carries the card bytes, or the password bytes followed by a zero byte, then a
	 * type byte. The type is 0x00 for a card or 0x01 for a password, with 0x04 added for encrypt
	 * and 0x08 for counter_lock; an encrypted password gives 0x05. Start and end times follow as
	 * five bytes each, then weeks, then the row index. The parameter shadows the field of the same
	 * name.
	 */
	private void sendCardPsw(int sendIndex) {
		showDialog((sendIndex + 1) + " / " + adapter.getCount());

		sentData.reset();

		CardPswModel cp = (CardPswModel) adapter.getItem(sendIndex);
		byte type;
		if (cp.getPassword().isEmpty()) {
			type = 0x00;
			byte[] card = StringUtil.hex2byte(cp.getCard());
			try {
				sentData.write(card);
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			type = 0x01;
			byte[] psw = StringUtil.hex2byte(cp.getPassword());
			try {
				sentData.write(psw);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// end zero
			sentData.write(0x00);
		}

		if (cp.getEncrypt() == 1) {
			type = (byte) (type | 0x04);
		}

		if (cp.getCounter_lock() == 1) {
			type = (byte) (type | 0x08);
		}

		// description
		sentData.write(type);

		// start time
		try {
			sentData.write(getYmdhm("y", cp.getStart_date_time()));
			sentData.write(getYmdhm("m", cp.getStart_date_time()));
			sentData.write(getYmdhm("d", cp.getStart_date_time()));
			sentData.write(getYmdhm("h", cp.getStart_date_time()));
			sentData.write(getYmdhm("min", cp.getStart_date_time()));
			// end time
			sentData.write(getYmdhm("y", cp.getEnd_date_time()));
			sentData.write(getYmdhm("m", cp.getEnd_date_time()));
			sentData.write(getYmdhm("d", cp.getEnd_date_time()));
			sentData.write(getYmdhm("h", cp.getEnd_date_time()));
			sentData.write(getYmdhm("min", cp.getEnd_date_time()));
		} catch (IOException e) {
			e.printStackTrace();
		}

		sentData.write(cp.getWeeks());

		// id
		sentData.write((byte) sendIndex);

		sentCMD = MivovikBLEProtocalTool.CMD_DOWNLOAD_CARDPSW;

		bleSendData_Ex(MivovikBLEProtocalTool.packData(
				MivovikBLEProtocalTool.CMD_DOWNLOAD_CARDPSW, sentData.toByteArray()));
	}

	/**
	 * get year,month,day,hour,minute
	 */
	private byte[] getYmdhm(String takeType, String date) {

		if (takeType.equals("y")) {
			return StringUtil.hex2byte(date.substring(2, 4));
		} else if (takeType.equals("m")) {
			return StringUtil.hex2byte(date.substring(5, 7));
		} else if (takeType.equals("d")) {
			return StringUtil.hex2byte(date.substring(8, 10));
		} else if (takeType.equals("h")) {
			return StringUtil.hex2byte(date.substring(11, 13));
		}

		return StringUtil.hex2byte(date.substring(14, 16));
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_lock_cp;
	}

	@Override
	protected boolean isShowBacking() {
		return true;
	}
}
