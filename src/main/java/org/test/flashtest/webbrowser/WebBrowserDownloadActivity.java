/*
 * Handles a view intent for a downloaded item by offering to open it as a file or to browse its
 * folder. onResume disables both buttons and finishes at once for an intent with any category. For
 * a file: uri only, it enables the buttons and shows the path, and it clicks open automatically
 * when that path is an existing regular file. onClick turns either button into a ScrollMain launch
 * at the item's folder and then finishes, even after an error.
 */
package org.test.flashtest.webbrowser;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Util;

public class WebBrowserDownloadActivity extends MyAppCompatActivity implements View.OnClickListener {
	private TextView titleView;
	private TextView openFileButton;
	private TextView directoryButton;
	private final String logTag = WebBrowserDownloadActivity.class.getSimpleName();

	/**
	 * Opens the browser at the file's parent, or inside it for a directory, passing the file's
	 * name as the launch file.
	 */
	private void openFileInViewer(File file) {
		String path;
		if (file.isDirectory()) {
			path = file.getAbsolutePath();
		} else {
			path = file.getParent();
		}
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), ScrollMain.class);
		intent.putExtra("startpath", path);
		intent.putExtra("browserroot", path);
		intent.putExtra("lauchfile", file.getName());
		startActivity(intent);
	}

	/**
	 * Same launch without a launch file; a path that is not an existing directory opens at its
	 * parent.
	 */
	private void browseDirectory(File fileOrdir) {
		String path;
		if (fileOrdir.isDirectory()) {
			path = fileOrdir.getAbsolutePath();
		} else {
			path = fileOrdir.getParent();
		}
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), ScrollMain.class);
		intent.putExtra("startpath", path);
		intent.putExtra("browserroot", path);
		startActivity(intent);
	}

	@Override
	public void onClick(View view) {
		try {
			// For a path that does not exist, the open button falls back to browsing, which opens
			// the parent folder because a missing path is not a directory.
			if (openFileButton == view) {
				Intent intent = getIntent();
				Uri uri = intent.getData();
				if (uri != null) {
					String path = uri.getPath();
					File file = new File(path);
					if (file.exists())
						openFileInViewer(file);
					else
						browseDirectory(file);
				}
			} else if (directoryButton == view) {
				// The directory button does nothing for a path that does not exist, but the
				// activity still finishes.
				Intent intent = getIntent();
				Uri uri = intent.getData();
				String path = uri.getPath();
				File dir = new File(path);
				if (dir.exists()) {
					browseDirectory(dir);
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			// Runs after every click, including clicks that threw, so the activity closes after
			// each button press.
			finish();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app language after a configuration change.
		Util.changeLanguage(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		} else {
			setTitle("");
		}
		setContentView(R.layout.webbrowser_download);

		this.titleView = (TextView) findViewById(R.id.messageTitle);
		this.openFileButton = (TextView) findViewById(R.id.btn_open_file);
		this.directoryButton = (TextView) findViewById(R.id.btn_display_directory);

		final String textFileOpens = getString(R.string.file_opens);

		this.titleView.setText(textFileOpens);
		this.openFileButton.setText(getString(R.string.file_info_file));
		this.directoryButton.setText(getString(R.string.file_info_folder));

		this.openFileButton.setOnClickListener(this);
		this.directoryButton.setOnClickListener(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// The buttons start disabled, so only a file: uri makes them usable.
			openFileButton.setEnabled(false);
			directoryButton.setEnabled(false);

			Intent intent = getIntent();
			String type = intent.getType();
			LogUtil.d(logTag, "intent type:" + type);

			Uri uri = intent.getData();
			// A missing data uri throws here; the catch logs it and the screen stays with both
			// buttons disabled.
			final String path = uri.getPath();
			String scheme = uri.getScheme();

			String intentAction = intent.getAction();
			String intentScheme = intent.getScheme();
			LogUtil.d(logTag, intentAction);
			LogUtil.d(logTag, intentScheme);

			Set<String> categorySet = intent.getCategories();
			// An intent with any category ends the activity before any button is enabled; only the
			// first category is logged.
			if (categorySet != null) {
				Iterator<String> iter = categorySet.iterator();
				if (iter.hasNext()) {
					String catStr = iter.next();
					LogUtil.d(logTag, "category:" + catStr);
				}
				finish();
				return;
			}

			LogUtil.d(logTag, "intent data:" + uri);
			LogUtil.d(logTag, "intent data host:" + uri.getHost());
			LogUtil.d(logTag, "intent data path:" + path);
			LogUtil.d(logTag, "intent data authority:" + uri.getAuthority());

			// Other schemes leave both buttons disabled and only the default title shown.
			if ("file".equals(scheme)) {
				directoryButton.setEnabled(true);
				openFileButton.setEnabled(true);

				final String textFileOpens = getString(R.string.file_opens);

				titleView.setText(textFileOpens + "\n" + path);

				// 파일이면 바로 파일을 열간다.
				if (StringUtils.isNotNull(path)) {
					File file = new File(path);
					if (file.exists() && file.isFile()) {
						// performClick goes through onClick, which opens the browser and finishes,
						// so an existing regular file skips the choice screen.
						openFileButton.performClick();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
}
