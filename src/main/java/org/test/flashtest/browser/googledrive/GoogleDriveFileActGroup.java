/*
 * Hosts a cloud-drive file browser as an embedded child activity inside a two-page swipeable
 * pager, with the left page holding a folder tree and the right page the browser's window.
 * onCreate binds views, registers the browser intent under tab 10, and then sets up the toolbar.
 * The toolbar setup starts the child through the LocalActivityManager, and only after that does
 * the pager get its adapter. Toolbar taps, keys, menus, back presses and the floating button are
 * all routed to whichever child activity is current. The account permission is requested on
 * startup, and the result either restarts this activity, asks again, or sends the user to the
 * app's settings screen.
 */
package org.test.flashtest.browser.googledrive;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.AdSize;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.api.services.drive.Drive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import settings.AppSettings;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.control.CustomViewPager;
import org.test.flashtest.customview.CircleButton;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NetworkChecker;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;

import drive.tree.DriveTreeView;

public class GoogleDriveFileActGroup extends ActivityGroup {

	private final String TAG = GoogleDriveFileActGroup.class.getSimpleName();
	/**
	 * Shared by the permission request and the settings launch, so both results are recognised by
	 * the same code.
	 */
	private final int REQUEST_CODE = 1011;

	private CustomViewPager viewPager;
	private FilePagerAdapter filePagerAdapter;
	private View leftWingView;

	private View browserView;
	private GoogleDriveToolbarLayout toolbarLayout;

	private TextView rightToolbarInfo;
	/**
	 * Time in milliseconds of the last accepted toolbar click, used to drop taps that come within
	 * 500 ms of it.
	 */
	private long lastTabClickTime = 0;
	private HorizontalScrollView bottomBar;
	private ImageView leftArrowView;
	private ImageView rightArrowView;

	private CircleButton fabButton;
	private ProgressBar loadingProgress;

	/**
	 * Stays null until the pager first builds page 0, so every use of it checks for null first.
	 */
	private DriveTreeView treeView;
	private LocalActivityManager localActivityManager;

	/**
	 * Keyed by tab index; only index 10 is filled, with the browser intent, and the matching entry
	 * in tooltipTags supplies the tag used to start it.
	 */
	protected HashMap tabIntents;
	protected HashMap tooltipTags;

	/**
	 * Set and read through the public accessors, so the child browser can hand the service to the
	 * group and fetch it back later.
	 */
	private Drive driveService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate, or it will not affect the inflated
		// views.
		if (AppSettings.getInstance().appTheme == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		// Window features have to be requested before setContentView, so this call sits ahead of
		// it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		localActivityManager = getLocalActivityManager();

		setContentView(R.layout.google_file_actgrp);

		bindViews();

		tabIntents = new HashMap();
		tooltipTags = new HashMap();

		// The order matters: setupTabs ends up starting the browser and storing its decor view in
		// browserView, and only then does setupViewPager attach the adapter whose page 1 shows
		// that view.
		setupTabs();

		setupViewPager();
		loadAd();
		// Only API 23 and later can report the permission as missing, so older devices skip the
		// request entirely.
		if (!hasAccountsPermission()) {
			requestAccountsPermission();
		}

	}

	private void bindViews() {
		viewPager = (CustomViewPager) findViewById(R.id.viewPager);
		bottomBar = (HorizontalScrollView) findViewById(R.id.bottomBar);
		toolbarLayout = (GoogleDriveToolbarLayout) findViewById(R.id.toolbarLayout);
		rightToolbarInfo = (TextView) findViewById(R.id.rightToolbarInfo);
		leftArrowView = (ImageView) findViewById(R.id.leftArrowview);
		rightArrowView = (ImageView) findViewById(R.id.rightArrowview);
		fabButton = (CircleButton) findViewById(R.id.fab);
		loadingProgress = (ProgressBar) findViewById(R.id.loadingPb);

		// The arrows are re-evaluated only when the finger lifts or the gesture is cancelled, so
		// they reflect the final scroll position. Returning false leaves scrolling itself to the
		// scroll view.
		bottomBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					int action = event.getAction() & MotionEvent.ACTION_MASK;
					switch (action) {
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						updateArrowVisibility();
						break;
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
				return false;
			}
		});

		fabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Lets the button stand in for a menu key: it opens the options menu of the
				// current child, and AppCompat children go through the helper instead of the plain
				// call.
				Activity currentActivity = getLocalActivityManager().getCurrentActivity();
				if (currentActivity != null) {
					if (currentActivity instanceof AppCompatActivity) {
						UIControlUtil.openOptionMenuOnAppCompatAct((AppCompatActivity)currentActivity);
					}else{
						currentActivity.openOptionsMenu();
					}
				}
			}
		});

	}

	/**
	 * The arrows show only in portrait or square screens. In landscape both are hidden. At scrollX
	 * 0 only the right arrow shows, at 50 both show, and at 200 (180 or more) only the left arrow
	 * shows.
	 */
	private void updateArrowVisibility() {
		getWindowManager().getDefaultDisplay().getOrientation();
		Display display = getWindowManager().getDefaultDisplay();

		if (display.getWidth() == display.getHeight() || display.getWidth() < display.getHeight()) {
			int left = bottomBar.getScrollX();
			int top = bottomBar.getScrollY();
			LogUtil.d("Zipper", "left=" + left + ",top=" + top);

			if (left <= 0) {
				leftArrowView.setVisibility(View.GONE);
				rightArrowView.setVisibility(View.VISIBLE);
			} else {
				leftArrowView.setVisibility(View.VISIBLE);
				if (left >= 180) {
					rightArrowView.setVisibility(View.GONE);
				} else {
					rightArrowView.setVisibility(View.VISIBLE);
				}
			}

		} else {
			leftArrowView.setVisibility(View.GONE);
			rightArrowView.setVisibility(View.GONE);
		}
	}

	/**
	 * The child is not started here. setupToolbarListeners reads these map entries at its end and
	 * calls showBrowser.
	 */
	private void setupTabs() {
		Intent googleDriveIntent = new Intent(this, GoogleDriveFileBrowserAct.class);
		tabIntents.put(10, googleDriveIntent);
		tooltipTags.put(10, "Drive");

		setupToolbarListeners();
	}

	/**
	 * Width equal to height counts as square, a narrower width counts as portrait, and anything
	 * else counts as landscape. The pager adapter uses this to size its pages.
	 */
	private int getScreenMode() {
		getWindowManager().getDefaultDisplay().getOrientation();
		Display display = getWindowManager().getDefaultDisplay();
		if (display.getWidth() == display.getHeight()) {
			return Configuration.ORIENTATION_SQUARE;
		} else if (display.getWidth() < display.getHeight()) {
			return Configuration.ORIENTATION_PORTRAIT;
		}
		return Configuration.ORIENTATION_LANDSCAPE;
	}

	private boolean hasAccountsPermission() {
		if (Build.VERSION.SDK_INT >= 23) {
			return ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
		}
		return true;
	}

	private void loadAd() {
		// An ad is requested only when the network checker reports neither "not connected" nor an
		// error. Otherwise the slot is hidden so it takes no space.
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
		int networkStatus = NetworkChecker.getInstance().CheckStatus(GoogleDriveFileActGroup.this);
		if (networkStatus != NetworkChecker.NT_STAT_NOT_CONNECTED && networkStatus != NetworkChecker.NT_STAT_ERROR) {

			adLayout.setVisibility(View.VISIBLE);
			// Any failure while building or loading the banner is logged instead of being thrown,
			// so the browser still opens without an ad.
			try {
				final BaseAdView adView = new AdView(this);
				adView.setAdSize(AdSize.BANNER);
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						super.onAdClosed();
					}

					@Override
					public void onAdFailedToLoad(LoadAdError errorCode) {
						super.onAdFailedToLoad(errorCode);
					}

					@Override
					public void onAdLoaded() {
					}

					@Override
					public void onAdOpened() {
						super.onAdOpened();
					}
				});
				adLayout.addView(adView);
				AdRequest adRequest = new AdRequest.Builder().build();

				adView.loadAd(adRequest);
			} catch (Exception e) {
				LogUtil.e(e);
			}
		} else {
			adLayout.setVisibility(View.GONE);
		}

	}

	private void setupViewPager() {
		// Page 1 is selected without animation, so the browser page shows first and the tree page
		// is reached by swiping right.
		filePagerAdapter = new FilePagerAdapter(this);
		viewPager.setAdapter(filePagerAdapter);

		viewPager.setCurrentItem(1, false);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
			}
		});
	}

	/**
	 * Opens this app's system details screen so the user can grant the permission by hand. The
	 * finally block closes the group whether or not that screen could be started, and a failure
	 * with a message is also shown as a toast.
	 */
	private void openAppSettings() {
		try {
			startActivityForResult(
					new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
							Uri.parse("package:" + this.getPackageName())), REQUEST_CODE);
		} catch (Exception e) {
			LogUtil.e(TAG, e);
			if (StringUtils.isNotNull(e.getMessage())) {
				ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
			}
		} finally {
			finish();
		}
	}

	/**
	 * Only called right after a denial. In that case, no rationale being required means the system
	 * will not show the prompt again.
	 */
	private boolean isPermissionPermanentlyDenied(final Activity activity, final String perm)
	{
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The request uses REQUEST_CODE, so its outcome comes back to onRequestPermissionsResult.
	 * Nothing is asked when the permission is already held or the device is below API 23.
	 */
	private void requestPermission(String perm) {
		if (Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
					ActivityCompat.requestPermissions(this, new String[] { perm }, REQUEST_CODE);
				} else {
					ActivityCompat.requestPermissions(this, new String[] { perm }, REQUEST_CODE);
				}
			}
		}
	}

	private void requestAccountsPermission() {
		requestPermission(Manifest.permission.GET_ACCOUNTS);
	}

	/**
	 * Keeps the left tree in step with the browser's folder. It does nothing until the tree page
	 * has been built.
	 */
	public void updateLeftWingPath(String currentPath, boolean needUpdate) {
		if (treeView != null) {
			treeView.navigateTo(currentPath, needUpdate);
		}
	}

	public void setDriveService(Drive driveService) {
		this.driveService = driveService;
	}

	/**
	 * GONE instead of INVISIBLE, so the hidden bar gives its space back to the layout.
	 */
	public void setLoadingVisible(boolean visible) {
		if (visible) {
			loadingProgress.setVisibility(View.VISIBLE);
		} else {
			loadingProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts the activity, or reuses it if it is already running under the same tag, and takes its
	 * decor view as page 1. The adapter is set again so the pager rebuilds its pages with the new
	 * view, then page 1 is shown.
	 */
	public void showBrowser(String tag, Intent intent) {
		browserView = localActivityManager.startActivity(tag, intent).getDecorView();
		viewPager.setAdapter(filePagerAdapter);
		viewPager.setCurrentItem(1, false);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Keys go straight to the browser child's window callback, so its own key handling runs
		// first. Any other child, or none, gets the default dispatch.
		if (getLocalActivityManager().getCurrentActivity() != null) {
			Activity currentActivity = getLocalActivityManager().getCurrentActivity();
			if (currentActivity != null && currentActivity.getWindow() != null
					&& currentActivity.getWindow().getCallback() != null
					&& currentActivity instanceof GoogleDriveFileBrowserAct) {
				return currentActivity.getWindow().getCallback().dispatchKeyEvent(event);
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed() {
		// Back navigation belongs to the child, which decides whether to move up a folder or
		// close.
		localActivityManager.getCurrentActivity().onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Rotation can switch between portrait and landscape, which changes whether the arrows may
		// show at all.
		updateArrowVisibility();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return localActivityManager.getCurrentActivity().onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return localActivityManager.getCurrentActivity().onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return localActivityManager.getCurrentActivity().onKeyUp(keyCode, event);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return localActivityManager.getCurrentActivity().onMenuItemSelected(featureId, item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The tree page exists only once the pager has built it.
		if (treeView != null) {
			treeView.cancelLoad();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and filled again by the child each time it opens, so items always
		// match the child's current state.
		menu.clear();
		return localActivityManager.getCurrentActivity().onCreateOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// grantResults is read in step with permissions through idx. The first denial that can no
		// longer be prompted opens settings and returns right away.
		if (requestCode == REQUEST_CODE) {
			List<String> granted = new ArrayList<String>();
			List<String> denied = new ArrayList<String>();
			int idx = 0;
			for (String permission : permissions) {
				if (grantResults[idx] == PackageManager.PERMISSION_GRANTED) {
					granted.add(permission);
				} else {
					denied.add(permission);
					if (isPermissionPermanentlyDenied(this, permission)) {
						openAppSettings();
						return;
					}
				}
				idx++;
			}
			// Any other denial asks again, which keeps the user in a loop until the permission is
			// granted or permanently refused.
			if (denied.size() > 0) {
				requestAccountsPermission();
				return;
			}
			if (granted.size() > 0) {
				// Once granted, the activity restarts with its original intent, so views and the
				// account setup are rebuilt with the permission in place.
				Intent intent = getIntent();
				finish();
				startActivity(intent);
				return;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();

		updateArrowVisibility();
	}

	public void selectTab(int index) {
		toolbarLayout.clickTab(index);
	}

	public void setupToolbarListeners() {
		toolbarLayout.setOnTabClickListener(new GoogleDriveToolbarLayout.OnTabClickListener() {
			@Override
			public void onTabClick(int index) {

				// Example: clicks at 1000 ms and 1300 ms are 300 ms apart, so the second is
				// dropped. Since a dropped click does not update lastTabClickTime, a click at 1600
				// ms (600 ms after the first) is accepted.
				long thisTime = System.currentTimeMillis();
				LogUtil.d("Zipper", "thisTime - mLastTouchTime=" + (thisTime - lastTabClickTime));
				if (thisTime - lastTabClickTime < 500) {
					return;
				}
				lastTabClickTime = thisTime;

				// Each index maps to one browser action, and every action runs only when the
				// current child is the browser. Index 10 has no click action.
				if (index == 14) {
					Activity currentActivity = localActivityManager.getCurrentActivity();
					if (currentActivity != null && currentActivity instanceof GoogleDriveFileBrowserAct) {
						((GoogleDriveFileBrowserAct) currentActivity).showSortDialog();
					}
				} else if (index == 13) {
					Activity currentActivity = localActivityManager.getCurrentActivity();
					if (currentActivity != null && currentActivity instanceof GoogleDriveFileBrowserAct) {
						((GoogleDriveFileBrowserAct) currentActivity).clearCacheAndRefresh();
					}
				} else if (index == 12) {
					Activity currentActivity = localActivityManager.getCurrentActivity();
					if (currentActivity != null && (currentActivity instanceof GoogleDriveFileBrowserAct)) {
						// The toolbar check state is set from the value toggleMultiSelect returns,
						// so button and browser stay in agreement.
						boolean itemChecked = currentActivity instanceof GoogleDriveFileBrowserAct
								&& ((GoogleDriveFileBrowserAct) currentActivity).toggleMultiSelect();
						toolbarLayout.setCheckButton(12, itemChecked);
					}
				} else if (index == 16) {
					Activity currentActivity = localActivityManager.getCurrentActivity();
					if (currentActivity != null && currentActivity instanceof GoogleDriveFileBrowserAct) {
						((GoogleDriveFileBrowserAct) currentActivity).showCreateFolderDialog();
					}
				} else if (index == 17) {
					Activity currentActivity = localActivityManager.getCurrentActivity();
					if (currentActivity != null && currentActivity instanceof GoogleDriveFileBrowserAct) {
						((GoogleDriveFileBrowserAct) currentActivity).uploadSelectedFiles();
					}
				} else if (index == 18) {
					Activity currentActivity = localActivityManager.getCurrentActivity();
					if (currentActivity != null && currentActivity instanceof GoogleDriveFileBrowserAct) {
						((GoogleDriveFileBrowserAct) currentActivity).downloadSelected();
					}
				} else if (index == 15) {
					Activity currentActivity = localActivityManager.getCurrentActivity();
					if (currentActivity != null && currentActivity instanceof GoogleDriveFileBrowserAct) {
						((GoogleDriveFileBrowserAct) currentActivity).confirmDeleteItems(null);
					}
				} else if (index == 19) {
					Activity currentActivity = localActivityManager.getCurrentActivity();
					if (currentActivity != null && currentActivity instanceof GoogleDriveFileBrowserAct) {
						((GoogleDriveFileBrowserAct) currentActivity).confirmLogout();
					}
				} else if (index == 11) {
					Activity currentActivity = localActivityManager.getCurrentActivity();
					if (currentActivity != null && currentActivity instanceof GoogleDriveFileBrowserAct) {
						((GoogleDriveFileBrowserAct) currentActivity).showStorageRoots();
					}
				} else if (index == 20) {
					Activity currentActivity = localActivityManager.getCurrentActivity();
					if (currentActivity != null && currentActivity instanceof GoogleDriveFileBrowserAct) {
						((GoogleDriveFileBrowserAct) currentActivity).showAccountInfo();
					}
				}

			}
		});
		// Touching a tab shows its label in the info view while the finger is down. Returning
		// false lets the same touch still reach the click listener.
		toolbarLayout.setOnTabTouchListener(new GoogleDriveToolbarLayout.OnTabTouchListener() {
			@Override
			public boolean onTabTouch(int index, View view, MotionEvent event) {
				try {
					String toolTip = "";
					switch (index) {
						case 10:
							toolTip = (getString(R.string.tooltip_google_drive));
							break;
						case 11:
							toolTip = (getString(R.string.tooltip_explorer));
							break;
						case 12:
							toolTip = (getString(R.string.tooltip_select_mode));
							break;
						case 13:
							toolTip = (getString(R.string.tooltip_refresh));
							break;
						case 14:
							toolTip = (getString(R.string.tooltip_sort));
							break;
						case 15:
							toolTip = (getString(R.string.tooltip_delete));
							break;
						case 16:
							toolTip = (getString(R.string.tooltip_create_folder));
							break;
						case 17:
							toolTip = ("Upload");
							break;
						case 18:
							toolTip = ("Download");
							break;
						case 19:
							toolTip = ("Logout Dropbox");
							break;
						case 20:
							toolTip = ("Account Dropbox");
							break;
						default:
							break;
					}
					// The text is set before the empty check, so an unknown index clears the label
					// as well as hiding it.
					rightToolbarInfo.setText(toolTip);
					if (!TextUtils.isEmpty(toolTip)) {
						int action = event.getAction() & MotionEvent.ACTION_MASK;
						switch (action) {
							case MotionEvent.ACTION_DOWN: {
								//check tips layout.
								//if tips layout shows in target position to avoid hide point target view, move tips layout. 
								ViewGroup.LayoutParams layoutParams = rightToolbarInfo.getLayoutParams();
								if (layoutParams instanceof RelativeLayout.LayoutParams) {
									RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) layoutParams;
									int[] location1 = new int[2];
									view.getLocationOnScreen(location1);
									float targetViewLeft = location1[0];
									int[] location2 = new int[2];
									rightToolbarInfo.getLocationOnScreen(location2);
									int width = rightToolbarInfo.getWidth();
									float tooltipViewLeft = location2[0];

									// If the label's left edge is within its own width of the
									// touched tab, it would cover that tab, so its alignment flips
									// to the other side. Example: label left 0, width 300, tab
									// left 120; 120 is less than 300, so a left-aligned label
									// moves to the right.
									if (Math.abs(tooltipViewLeft - targetViewLeft) < width) {
										if (((RelativeLayout.LayoutParams) layoutParams).getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != 0) {
											((RelativeLayout.LayoutParams) layoutParams).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = RelativeLayout.TRUE;
											((RelativeLayout.LayoutParams) layoutParams).getRules()[RelativeLayout.ALIGN_PARENT_LEFT] = 0;
										} else {
											if (((RelativeLayout.LayoutParams) layoutParams).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0) {
												((RelativeLayout.LayoutParams) layoutParams).getRules()[RelativeLayout.ALIGN_PARENT_LEFT] = RelativeLayout.TRUE;
												((RelativeLayout.LayoutParams) layoutParams).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = 0;
											}
										}
										rightToolbarInfo.invalidate();
									}
								}
								rightToolbarInfo.setVisibility(View.VISIBLE);
								break;
							}
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
								rightToolbarInfo.setVisibility(View.GONE);
								break;
							default:
								break;
						}
					} else {
						rightToolbarInfo.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
				return false;
			}
		});

		// This runs after the listeners are attached, so the browser starts only when both the
		// intent and the tag for tab 10 are present.
		Intent browserIntent = (Intent) tabIntents.get(10);
		String browserTag = (String) tooltipTags.get(10);
		if (browserIntent != null && browserTag != null) {
			showBrowser(browserTag, browserIntent);
		}
	}

	public Drive getDriveService() {
		return driveService;
	}

	/**
	 * Opens the given path in the browser child, for example when the user picks a folder in the
	 * left tree. It does nothing if another child is current.
	 */
	public void refreshBrowser(String path, boolean openFile) {
		Activity currentActivity = getLocalActivityManager().getCurrentActivity();
		if (currentActivity != null && currentActivity instanceof GoogleDriveFileBrowserAct) {
			((GoogleDriveFileBrowserAct) currentActivity).openFolderAt(path, openFile);
		}
	}

	/**
	 * Page 0 is the folder tree, built once and reused. Page 1 is the decor view of the browser
	 * child. The click listener does nothing.
	 */
	private class FilePagerAdapter extends PagerAdapter implements View.OnClickListener {
		private LayoutInflater inflater;

		public FilePagerAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		/**
		 * In landscape the side page takes 0.7 of the pager width, and 0.8 otherwise. The main
		 * page always takes the full width.
		 */
		@Override
		public float getPageWidth(int position) {
			if (getScreenMode() == Configuration.ORIENTATION_LANDSCAPE) {
				if (position == 0 || position == 2) {
					return 0.7f;
				}
			} else {
				if (position == 0 || position == 2) {
					return 0.8f;
				}
			}
			return 1f;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			View layout = null;
			if (position == 0) {
				// The first build seeds the tree with the browser's current folder, or "/" when
				// that path is empty or cannot be read. Later builds reuse the cached view, so the
				// tree keeps its state after the page is removed.
				if (leftWingView == null) {
					layout = inflater.inflate(R.layout.root_file_actgrp_leftwing, null);
					String continuePath = "/";
					try {
						Activity currentActivity = getLocalActivityManager().getCurrentActivity();
						if (currentActivity != null && currentActivity instanceof GoogleDriveFileBrowserAct) {
							String currentPath = ((GoogleDriveFileBrowserAct) currentActivity).currentPath;
							continuePath = !TextUtils.isEmpty(currentPath) ? currentPath : "/";
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}
					treeView = new DriveTreeView(GoogleDriveFileActGroup.this, (ViewGroup) layout, continuePath);
					leftWingView = layout;
				} else {
					layout = leftWingView;
				}
			} else if (position == 1) {
				layout = browserView;
			}
			((ViewPager) collection).addView(layout, 0);
			return layout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// The adapter keeps no state of its own, so there is nothing for the pager to restore.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void onClick(View view) {
		}
	}

}
