/*
 * Entry screen that offers a choice between the server and client screens. On creation it applies
 * the saved download root folder, creates that folder and calls a helper meant to keep it from
 * media scanning. It opens the tutorial once on first launch. On later launches it jumps straight
 * to the server or client screen when that service is already running.
 */
package com.renvanix;

import settings.AppSettings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.image.ImageLoader;

import com.renvanix.tutorial.TutorialActivity;

import java.io.File;

import settings.Paths;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.Util;

public class TransportMainActivity extends MyActivity implements View.OnClickListener {

	private TextView serverButton;
	private TextView clientButton;

	private void bindViews() {
		serverButton = (TextView) findViewById(R.id.serverBtn);
		clientButton = (TextView) findViewById(R.id.clientBtn);
		serverButton.setOnClickListener(this);
		clientButton.setOnClickListener(this);
	}

	private void routeToStartScreen() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TransportMainActivity.this);
		// An empty or missing preference keeps the current Paths.downloadRootDir.
		String dlRootDir = prefs.getString("pref_download_root_dir", "");
		if (!TextUtils.isEmpty(dlRootDir)) {
			Paths.downloadRootDir = dlRootDir;
		}
		try {
			// 7Zipper 에서 만들어지는 폴더를 private 하게 유지하기 위해 갤러리등 다른 프로그램으로부터 읽지 못하도록
			// 한다.
			File downloadsPath = new File(Paths.downloadRootDir);
			File dirFile = downloadsPath;
			// mkdirs does nothing if the folder already exists. Any exception in this block is
			// logged and does not stop the routing below.
			dirFile.mkdirs();
			Util.createFileForPreventScan(dirFile);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		boolean firstLaunched = prefs.getBoolean("pref_launched_tutorial_act", false);
		// On first launch the tutorial opens and the flag is saved. The return skips the
		// running-service check, and this activity is not finished.
		if (firstLaunched == false) {
			startActivity(new Intent(TransportMainActivity.this, TutorialActivity.class));
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("pref_launched_tutorial_act", true);
			editor.apply();
			return;
		}
		// The server is checked before the client, so when both services run, the server screen
		// opens.
		if (ServerService.isRunning() == true) {
			startActivity(new Intent(TransportMainActivity.this, ServerActivity3.class));
			finish();
		} else if (ClientService.isRunning() == true) {
			startActivity(new Intent(TransportMainActivity.this, ClientActivity3.class));
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		// Each button opens its screen and finishes this one, so Back does not return here.
		if (this.serverButton == view) {
			startActivity(new Intent(TransportMainActivity.this, ServerActivity3.class));
			finish();
		} else if (this.clientButton == view) {
			startActivity(new Intent(TransportMainActivity.this, ClientActivity3.class));
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Util.changeLanguage(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView for it to apply to this
		// activity's views.
		if (AppSettings.getInstance().appTheme == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_main);

		bindViews();

		routeToStartScreen();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Clears the shared image cache's memory when this screen is destroyed; failures are
			// only logged.
			ImageLoader.getInstance().clearMemoryCache();
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

}
