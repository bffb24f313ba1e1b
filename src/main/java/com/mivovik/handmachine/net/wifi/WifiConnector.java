/*
 * Connects the device to a named Wi-Fi network on a background thread and reports the result
 * through a caller-supplied Handler. connect starts a ConnectRunnable, which switches Wi-Fi on,
 * waits for it to leave the enabling state, and builds a WifiConfiguration for the cipher type. It
 * then either reuses a saved network with the same SSID or adds the new one before enabling it and
 * reconnecting. Every outcome ends in sendMsg or sendMsgDelay, which post CONNECT_WIFI_OK or
 * CONNECT_WIFI_FAIL to mHandler. Set mHandler before calling connect, or the result is only
 * logged.
 */
package com.mivovik.handmachine.net.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

public class WifiConnector {

	/**
	 * Set by the caller to receive CONNECT_WIFI_OK and CONNECT_WIFI_FAIL; while it is null,
	 * results go to the log under the tag "wifi".
	 */
	public Handler mHandler;
	WifiManager wifiManager;
	private ConnectivityManager connectivityManager;
	private Context mContext;

	/**
	 * True only when the Wi-Fi network info reports the CONNECTED state.
	 */
	private boolean isConnected() {
		NetworkInfo networkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo.getState() == NetworkInfo.State.CONNECTED;
	}

	/**
	 * WifiInfo.getSSID returns the name wrapped in double quotes, so the plain ssid is quoted
	 * before the comparison.
	 */
	private boolean isNetwork(String ssid) {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String wifiSSID = wifiInfo.getSSID();
		if (wifiSSID.equals("\"" + ssid + "\"")) {
			return true;
		}
		return false;
	}

	public WifiConnector(Context context) {
		mContext = context;
		wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Internal result codes for sendMsg and sendMsgDelay; any value other than OK is treated as a
	 * failure.
	 */
	private static final String OK = "1";
	private static final String FAIL = "2";

	public void sendMsg(String param) {

		if (mHandler != null) {
			if (param.equals(OK)) {
				Message m = new Message();
				m.what = CONNECT_WIFI_OK;
				mHandler.sendMessage(m);
			} else {
				Message m = new Message();
				m.what = CONNECT_WIFI_FAIL;
				mHandler.sendMessage(m);
			}
		} else {
			Log.e("wifi", param);
		}
	}

	/**
	 * Same mapping as sendMsg, but the message is delivered after time milliseconds.
	 */
	public void sendMsgDelay(String param, long time) {

		if (mHandler != null) {
			if (param.equals(OK)) {
				Message m = new Message();
				m.what = CONNECT_WIFI_OK;
				mHandler.sendMessageDelayed(m, time);
			} else {
				Message m = new Message();
				m.what = CONNECT_WIFI_FAIL;
				mHandler.sendMessageDelayed(m, time);
			}
		} else {
			Log.e("wifi", param);
		}
	}

	public static final int CONNECT_WIFI_OK = 16788;
	public static final int CONNECT_WIFI_FAIL = 16789;

	/**
	 * Returns at once, and each call starts its own thread; the outcome arrives later as a Handler
	 * message.
	 */
	public void connect(String ssid, String password, WifiCipherType type) {
		Thread thread = new Thread(new ConnectRunnable(ssid, password, type));
		thread.start();
	}

	class ConnectRunnable implements Runnable {
		private String ssid;

		private String password;

		private WifiCipherType type;

		public ConnectRunnable(String ssid, String password, WifiCipherType type) {
			this.ssid = ssid;
			this.password = password;
			this.type = type;
		}

		public void run() {
			try {
				openWifi();
				// Gives the state time to change to enabling before the loop below polls it at 100
				// ms intervals; the loop has no timeout.
				Thread.sleep(200);
				while (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {
						// keep waiting until wifi leaves the enabling state
					}
				}
				WifiConfiguration wifiConfig = createWifiInfo(ssid, password,
						type);

				if (wifiConfig == null) {
					sendMsg(FAIL);
					return;
				}

				// When a saved configuration with this SSID exists, it is reused and the one just
				// built is not added.
				WifiConfiguration tempConfig = isExsits(ssid);

				if (tempConfig != null) {
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					String wifiSSID = wifiInfo.getSSID();

					// The device is already on this network, so success is reported immediately.
					if (wifiSSID.equals("\"" + ssid + "\"")) {
						sendMsg(OK);

						return;
					}
					int netID = tempConfig.networkId;
					boolean connet = wifiManager.enableNetwork(netID, true);
					if (connet) {
						if (wifiManager.reconnect()) {
							// reconnect returning true only means the request was accepted, so OK
							// is posted 2000 ms later rather than at once.
							sendMsgDelay(OK, 2000);
						} else {
							sendMsg(FAIL);
						}
					} else {
						sendMsg(FAIL);
					}
					return;
				}
				// If addNetwork fails it returns -1, so enableNetwork below returns false and FAIL
				// is sent.
				int netID = wifiManager.addNetwork(wifiConfig);

				boolean connet = wifiManager.enableNetwork(netID, true);
				if (connet) {
					if (wifiManager.reconnect()) {
						sendMsgDelay(OK, 2000);
					} else {
						sendMsg(FAIL);
					}
				} else {
					sendMsg(FAIL);
				}
			} catch (Exception e) {
				// Any exception thrown during the attempt, such as a null result from a
				// WifiManager call, is reported as FAIL.
				sendMsg(FAIL);

				e.printStackTrace();
			}
		}
	}

	private WifiConfiguration isExsits(String SSID) {
		for (WifiConfiguration existingConfig : wifiManager
				.getConfiguredNetworks()) {
			if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
				return existingConfig;
			}
		}
		return null;
	}

	/**
	 * Clears every allowed-set before filling it for the cipher type; WIFICIPHER_INVALID leaves
	 * only the quoted SSID set.
	 */
	private WifiConfiguration createWifiInfo(String SSID, String Password,
			WifiCipherType Type) {
		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		config.SSID = "\"" + SSID + "\"";

		if (Type == WifiCipherType.WIFICIPHER_NOPASS) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		if (Type == WifiCipherType.WIFICIPHER_WEP) {
			// An empty password stores no WEP key. A hex key such as "0123456789" is stored raw,
			// and any other key is quoted so it is read as ASCII.
			if (!TextUtils.isEmpty(Password)) {
				if (isHexWepKey(Password)) {
					config.wepKeys[0] = Password;
				} else {
					config.wepKeys[0] = "\"" + Password + "\"";
				}
			}
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
		}
		if (Type == WifiCipherType.WIFICIPHER_WPA) {
			// The PSK is quoted as a passphrase, and both TKIP and CCMP are allowed for group and
			// pairwise ciphers.
			config.preSharedKey = "\"" + Password + "\"";
			config.hiddenSSID = true;
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.status = WifiConfiguration.Status.ENABLED;
		}
		return config;
	}

	/**
	 * Returns true when Wi-Fi is already on, otherwise the result of setWifiEnabled; run ignores
	 * this value and relies on polling the state.
	 */
	private boolean openWifi() {
		boolean bRet = true;
		if (!wifiManager.isWifiEnabled()) {
			bRet = wifiManager.setWifiEnabled(true);
		}
		return bRet;
	}

	public boolean isWifiON() {
		return wifiManager.isWifiEnabled();
	}

	public enum WifiCipherType {
		WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS, WIFICIPHER_INVALID;
	}

	private static boolean isHexWepKey(String wepKey) {
		final int len = wepKey.length();

		// Only keys of 10, 26 or 58 characters are tested for hex digits; any other length is
		// treated as an ASCII key.
		if (len != 10 && len != 26 && len != 58) {
			return false;
		}

		return isHex(wepKey);
	}

	/**
	 * Accepts 0-9, A-F and a-f. An empty string would return true, but isHexWepKey never passes
	 * one because of its length check.
	 */
	private static boolean isHex(String key) {
		for (int i = key.length() - 1; i >= 0; i--) {
			final char c = key.charAt(i);
			if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'F' || c >= 'a'
					&& c <= 'f')) {
				return false;
			}
		}

		return true;
	}
}
