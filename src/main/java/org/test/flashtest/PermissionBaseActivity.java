/*
 * Gives activities one flow for getting storage access and reports success by posting a
 * GrantedWriteExternalStorage event on BusProvider. Below Android R it asks for
 * WRITE_EXTERNAL_STORAGE at run time. On R and above it opens the all-files-access settings
 * screen, trying several intents in turn, and then asks for any missing runtime permissions.
 * Answers come back through onRequestPermissionsResult under storageRequestCode and through
 * onActivityResult under allFilesRequestCode. The static allFilesAccessUnavailable flag, shared by
 * every instance, makes later calls skip the settings intents once all of them have failed.
 */
package org.test.flashtest;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dalvero.astrotheme.activity.BaseActivity;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.FirebaseUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.MgrAllFileAccessNotFoundExcept;

public abstract class PermissionBaseActivity extends BaseActivity {
	private static final String logTag = "PermissionBaseActivity";
	private final int storageRequestCode = 1011;
	private final int allFilesRequestCode = 2011;
	/**
	 * Static, so once set it stays true for the life of the process, across all activities.
	 */
	private static boolean allFilesAccessUnavailable = false;

	public PermissionBaseActivity() {
		super();
	}

	/**
	 * If write access is already held, the granted event is posted at once. Otherwise, below R
	 * the write permission is requested; on R and above notifyStorageGranted() runs, which
	 * requests whatever is missing.
	 */
	protected void requestStoragePermission() {
		if (hasWriteStoragePermission()) {
			// The single held permission is wrapped in a list so that the same posting path as a
			// real grant result can be used.
			List<String> permissions = new ArrayList<String>();
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			notifyIfStorageGranted(permissions);
			return;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			requestStoragePermissionIfNeeded();
			return;
		}
		notifyStorageGranted();
	}

	private boolean hasPermission(@NonNull String permission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return ContextCompat.checkSelfPermission(this, permission) ==
					PackageManager.PERMISSION_GRANTED;
		}
		// Below API 23 permissions are granted at install time, so each one counts as held.
		return true;
	}

	private boolean isPermissionPermanentlyDenied(Activity context, @NonNull String permission) {
		// This returns true both after "never ask again" and when the system blocks the request.
		// It is only called for permissions that were just denied.
		return !ActivityCompat.shouldShowRequestPermissionRationale(context, permission);
	}

	private void requestPermission(@NonNull String permission) {
		// Asks only on API 23+ and only while the permission is missing. The answer arrives in
		// onRequestPermissionsResult under storageRequestCode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				ActivityCompat.requestPermissions(this, new String[]{permission}, storageRequestCode);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{permission}, storageRequestCode);
			}
		}
	}

	protected void notifyStorageGranted() {
		// Below R nothing happens. On R+ the event is posted only when requestMissingPermissions
		// finds nothing to ask for. Otherwise it sends a request, and any grant is reported later
		// from onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && requestMissingPermissions() == 0) {
			BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.GrantedWriteExternalStorage));
		}
	}

	protected void notifyIfStorageGranted(final List<String> permissions) {
		// Posts at most one event, and only when the list contains WRITE_EXTERNAL_STORAGE. A null
		// or empty list posts nothing.
		if (permissions != null && permissions.size() > 0) {
			for (String perm : permissions) {
				if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm)) {
					BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.GrantedWriteExternalStorage));
					break;
				}
			}
		}
	}

	/**
	 * Opens the application settings so the user can enable the permission that
	 * was denied permanently.
	 */
	protected void openAppSettings() {
		try {
			startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
					.setData(Uri.parse("package:" + getPackageName())), storageRequestCode);
		}
		catch (Exception e) {
			LogUtil.e(logTag, e);
			if (StringUtils.isNotNull(e.getMessage())) {
				ToastUtil.show(PermissionBaseActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
			}
		}
		finally {
			// Runs whether or not the settings screen opened, so this activity is always closed.
			finish();
		}
	}

	/**
	 * Does nothing below R or when all-files access is already held. Otherwise it tries, in order,
	 * the per-package settings intent, the same action with the package set again, and the general
	 * all-files settings action. Only after every one fails does it fall back to
	 * requestStoragePermission.
	 */
	protected void requestAllFilesAccess() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (Environment.isExternalStorageManager()) {
				return;
			}

			if (allFilesAccessUnavailable) {
				requestStoragePermission();
				return;
			}

			try {
				// Build.VERSION.SDK_INT >= Build.VERSION_CODES.R 범위 내에서는 API 30 이상임
				Intent intent;
				try {
					intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setData(Uri.parse(String.format("package:%s", getApplication().getPackageName())));
				}
				catch (Exception e) {
					LogUtil.e(e);
					intent = new Intent();
					intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
				}
				// The result comes back in onActivityResult, which calls this method again while
				// access is still missing.
				startActivityForResult(intent, allFilesRequestCode);
			}
			catch (Exception e) {
				LogUtil.e(e);
				// Fall back to the other settings actions
				Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
				try {
					intent.setData(Uri.parse(String.format("package:%s", getApplication().getPackageName())));
				}
				catch (Exception ex) {
					LogUtil.e(ex);
					intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
				}
				// Try another calling sequence
				try {
					startActivityForResult(intent, allFilesRequestCode);
				}
				catch (Exception err) {
					LogUtil.e(err);
					try {
						// Last Try
						Intent sub = new Intent();
						sub.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
						startActivityForResult(sub, allFilesRequestCode);
					}
					catch (Exception inner) {
						LogUtil.e(inner);
						// Records that no intent works, so later calls go straight to
						// requestStoragePermission.
						allFilesAccessUnavailable = true;
						//Send a mgr 'all files access not found' exception to Firebase
						if (inner.getMessage() != null) {
							FirebaseUtil.reportException(new MgrAllFileAccessNotFoundExcept(inner.getMessage()), "");
						}

						if (hasWriteStoragePermission()) {
							FirebaseUtil.sendLog("Had Write Permission & Execute EventBus");
						}
						else {
							FirebaseUtil.sendLog("No Write Permission & requestPermissions()");
						}

						requestStoragePermission();
					}
				}
			}
		}
	}

	/**
	 * Request missing permissions
	 */
	protected int requestMissingPermissions() {
		String[] missingPermissions = null;
		ArrayList<String> list = new ArrayList<String>();
		String[] permissions = new String[]{
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.GET_PACKAGE_SIZE,
				Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.USE_FINGERPRINT,
				"com.android.launcher.permission.INSTALL_SHORTCUT",
				Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.WAKE_LOCK,
				Manifest.permission.CHANGE_WIFI_STATE,
				Manifest.permission.GET_TASKS,
				Manifest.permission.RESTART_PACKAGES,
				Manifest.permission.VIBRATE
		};

		List<String> permissionsList = new ArrayList<String>(Arrays.asList(permissions));
		// POST_NOTIFICATIONS exists only from API 33, so it is added just there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			permissionsList.add(Manifest.permission.POST_NOTIFICATIONS);
		}

		for (String perm : permissionsList) {
			if (!hasPermission(perm)) {
				list.add(perm);
			}
		}

		final int size;
		if ((size = list.size()) > 0) {
			missingPermissions = list.toArray(new String[size]);
			ActivityCompat.requestPermissions(this,
					missingPermissions,
					storageRequestCode);
		}

		return list.size();
	}

	protected void requestStoragePermissionIfNeeded() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case allFilesRequestCode:
			// Returning from the settings screen without access shows a toast and opens the screen
			// again, so the user keeps being sent back until access is granted.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
				ToastUtil.show(PermissionBaseActivity.this, R.string.lollipop_please_write_access_grant, Toast.LENGTH_LONG);
				requestAllFilesAccess();
			}
			else {
				notifyStorageGranted();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
		case storageRequestCode:
			// Received permission result for storage permissions.
			List<String> permittedList = new ArrayList<String>();
			List<String> deniedList = new ArrayList<String>();
			for (int i = 0; i < permissions.length; i++) {
				String perm = permissions[i];
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					permittedList.add(perm);
				}
				else {
					// On API 33+ a denied WRITE_EXTERNAL_STORAGE is counted as granted when
					// all-files access is held.
					if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm) &&
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
							Environment.isExternalStorageManager()) {
						permittedList.add(perm);
						continue;
					}
					else {
						deniedList.add(perm);
					}
				}
			}
			// Only the write-storage permission drives any action. If it was denied permanently,
			// app settings open. Otherwise a toast is shown and the request is repeated. Both
			// paths return at once, so no event is posted for other granted permissions and the
			// super call below is skipped.
			if (deniedList.size() > 0) {
				// check if user "Never ask again"
				for (String perm : deniedList) {
					if (isPermissionPermanentlyDenied(this, perm)) {
						if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm)) {
							openAppSettings();
							return;
						}
					}
					else {
						// 이미 user가 부정한 상태로 퍼미션 요청이 왔을 경우 다시금 payback할 기회만 보장해준 다.
						if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm)) {
							ToastUtil.show(PermissionBaseActivity.this, R.string.lollipop_please_write_access_grant, Toast.LENGTH_LONG);
							requestStoragePermissionIfNeeded();
							return;
						}
					}
				}
			}
			// Reaching here means no WRITE_EXTERNAL_STORAGE denial returned early.
			if (permittedList.size() > 0) {
				// notify Bus for storage permission
				notifyIfStorageGranted(permittedList);
			}
			break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public boolean isAllFilesAccessGranted() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return Environment.isExternalStorageManager();
		}
		// Below R there is no all-files access mode, so it is treated as held.
		return true;
	}

	public boolean hasWriteStoragePermission() {
		return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Which access a screen asks for; 0, the default, is storage access alone.
	 */
	public int getPermissionMode() {
		return 0;
	}
}
