/*
 * Sets up process-wide services when the application starts, and stops the Wi-Fi transfer service
 * when it terminates. onCreate publishes the instance, so getInstance returns null until then. It
 * then reads the install channel and hands it to Bugly, and assigns the Beta upgrade options and
 * dialog texts before Bugly.init runs. Finally it loads the SQLCipher native libraries needed
 * before any encrypted database is opened, initialises logging, and copies the saved transfer
 * method into Config.TRANSFER_METHOD.
 */
package com.mivovik.handmachine.app;

import android.content.Intent;

import com.meituan.android.walle.WalleChannelReader;
import com.mivovik.handmachine.R;
import com.mivovik.handmachine.activity.MainActivity;
import com.mivovik.handmachine.config.Config;
import com.mivovik.handmachine.config.Settings;
import com.mivovik.handmachine.service.MivovikWifiTransService;
import com.mivovik.handmachine.utils.LogUtils;
import com.mivovik.handmachine.utils.ServiceUitl;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;

import net.sqlcipher.database.SQLiteDatabase;

public class AppContext extends BaseApplication {

	private static AppContext instance;

	public static AppContext getInstance() {
		return instance;
	}

	public String channel;

	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;

		//获取渠道名
		channel = WalleChannelReader.getChannel(this.getApplicationContext());
		Bugly.setAppChannel(this.getApplicationContext(), channel);

		//升级
		// 设置哪几个 Activity 可以显示升级提示
		Beta.canShowUpgradeActs.add(MainActivity.class);

		// 是否显示弹窗中的apk信息
		Beta.canShowApkInfo = false;

		// 是否开启热更新能力
		Beta.enableHotfix = false;

		//升级对话框的按钮文字
		Beta.strUpgradeDialogUpgradeBtn = getString(R.string.text_update);
		Beta.strUpgradeDialogCancelBtn = getString(R.string.general_cancle);
		Beta.strUpgradeDialogFeatureLabel = getString(R.string.text_update_info);//新特性
		//升级提示
		Beta.strToastCheckingUpgrade = getString(R.string.text_checking_update);
		Beta.strToastYourAreTheLatestVersion = getString(R.string.text_lastest_version);

		//Bugly
		// 调试时，将第三个参数改为true
		Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

		//加密数据库
		SQLiteDatabase.loadLibs(getApplicationContext());

		LogUtils.init(getApplicationContext());
		Config.TRANSFER_METHOD = Settings.getTransfer();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// The service is stopped only when ServiceUitl reports it as running, so stopService is
		// not called for a service that is absent.
		if (ServiceUitl.isServiceRunning(this, MivovikWifiTransService.class.getName())) {
			stopService(new Intent(this, MivovikWifiTransService.class));
		}
	}

}
