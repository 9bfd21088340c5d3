/*
 * Hosts three child activities (album, month, calendar) as tabs, with a sliding tab strip that
 * also switches them. onCreate builds the tabs, registers a media broadcast receiver and sets a
 * flag from MediaScanUtil.hasExternalVolume. If the flag is false, it shows the loading panel and
 * starts LoadingDbAscTask. If the flag is true, every onResume shows a dialog that cannot be
 * cancelled and finishes the activity. The floating button opens the current child's option menu.
 * When finishing, onPause stops the task and unregisters the receiver.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;

import app.dialog.DialogHelper2;
import app.image.ImageLoader;
import dialog.ResultCallback2;
import mediascan.MediaScanUtil;
import org.dalvero.zipperplus.photocalendar.loader.LoadingDbAscTask;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.resizeimg.ResizeImgSlidingTabLayout;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.Util;

@SuppressWarnings("deprecation")
public class PhotoAlbumTabActivity extends TabActivity implements View.OnClickListener {

  private LinearLayout loadingInfoLayout;
  private ProgressBar readingProgressBar;
  private TextView readProgressText;
  private TabHost tabHost;
  private ResizeImgSlidingTabLayout slidingTabLayout;
  private LoadingDbAscTask loadingTask;

  private boolean mediaScannerRunning = false;

  private FloatingActionButton floatingActionButton;

  private final String logTag = "PhotoAlbumTabActivity";

  /**
   * pos picks the child activity for the tab, and only 0, 1 and 2 are mapped; tag is the id that
   * the tab-change listener matches.
   */
  private void addTab(int pos, String tag, String title, int imgId) {

    TabHost.TabSpec sp = tabHost.newTabSpec(tag);
    // Inflating against the tab widget without attaching it gives the view layout params, which
    // the height loop in onCreate relies on.
    View tabView = LayoutInflater.from(this).inflate(R.layout.album_tab_layout, getTabWidget(), false);
    TextView title_home = (TextView) tabView.findViewById(R.id.titleTv);
    title_home.setText(title);
    ImageView img = (ImageView) tabView.findViewById(R.id.icon);
    img.setImageResource(imgId);
    sp.setIndicator(tabView);

    switch (pos) {
      case 0:
        sp.setContent(new Intent(this, ShowAlbumActivity.class));
        break;
      case 1:
        sp.setContent(new Intent(this, ShowMonthActivity.class));
        break;
      case 2:
        sp.setContent(new Intent(this, ShowCalendarActivity.class));
        break;
    }

    tabHost.addTab(sp);
  }

  /**
   * Every branch only logs and returns, so receiving a media broadcast changes no state here.
   */
  private final BroadcastReceiver mediaScanReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action != null) {
        if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
          LogUtil.d(logTag, "Medai Scanner Started");
          return;
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
          LogUtil.d(logTag, "Medai Scanner Finshed");
          return;
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
          LogUtil.d(logTag, "Medai Scanner Finshed");
          return;
        } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
          LogUtil.d(logTag, "UnMounted");
          return;
        } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
          LogUtil.d(logTag, "Ejected");
          return;
        }
      }
    }
  };

  private void registerMediaReceiver() {
    IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
    mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
    mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
    // Media broadcasts carry a file URI, and a filter that lists no data scheme would not match
    // them.
    mediaFilter.addDataScheme("file");

    // From TIRAMISU on, the three-argument form with an export flag is used; RECEIVER_EXPORTED
    // lets the system's broadcasts reach the receiver.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(mediaScanReceiver, mediaFilter);
    } else {
      registerReceiver(mediaScanReceiver, mediaFilter, RECEIVER_EXPORTED);
    }
  }

  public void hideLoading() {
    loadingInfoLayout.setVisibility(View.GONE);
  }

  /**
   * Shows the value with a percent sign, e.g. 42 becomes "42%".
   */
  public void setReadProgress(int progress) {
    readProgressText.setText(progress + "%");
  }

  public void showLoading() {
    loadingInfoLayout.setVisibility(View.VISIBLE);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {

    if (floatingActionButton == view) {
      // getCurrentActivity is the child activity of the selected tab; only
      // BasePhotoCalendarActivity children get a menu, and a null result fails the instanceof
      // test.
      Activity activity = getCurrentActivity();
      if (activity != null && activity instanceof BasePhotoCalendarActivity) {
        BasePhotoCalendarActivity baseActivity = (BasePhotoCalendarActivity) activity;
        baseActivity.showOptionMenu(view);
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Reapplies the app's chosen language after a configuration change.
    Util.changeLanguage(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The window feature must be requested before any content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    setContentView(R.layout.photo_album_tab);

    loadingInfoLayout = (LinearLayout) findViewById(R.id.loadingInfoLayout);
    readProgressText = (TextView) findViewById(R.id.readProgressTv);
    readingProgressBar = (ProgressBar) findViewById(R.id.readingPbar);
    slidingTabLayout = (ResizeImgSlidingTabLayout) findViewById(R.id.tab);
    floatingActionButton = (FloatingActionButton) findViewById(R.id.fab);
    floatingActionButton.setOnClickListener(this);

    // The flag controls both paths: starting the loader here and the closing dialog in onResume.
    mediaScannerRunning = MediaScanUtil.hasExternalVolume(this);

    tabHost = getTabHost();
    tabHost.setup();

    String[] PHOTO_ALBUM_TAB_TITLES = {
        getString(R.string.ph_album_album),
        getString(R.string.ph_album_month),
        getString(R.string.ph_album_calendar)
    };
    int[] PHOTO_ALBUM_TAB_IMAGES = {
        R.drawable.album_tab_album,
        R.drawable.album_tab_month,
        R.drawable.album_tab_calendar
    };
    // getDimension returns pixels as a float, and the cast truncates them.
    int tabHeight = (int) getResources().getDimension(R.dimen.photo_album_tab_height);

    addTab(0, "tag0", PHOTO_ALBUM_TAB_TITLES[0], PHOTO_ALBUM_TAB_IMAGES[0]);
    addTab(1, "tag1", PHOTO_ALBUM_TAB_TITLES[1], PHOTO_ALBUM_TAB_IMAGES[1]);
    addTab(2, "tag2", PHOTO_ALBUM_TAB_TITLES[2], PHOTO_ALBUM_TAB_IMAGES[2]);

    // Forces each tab indicator to the same fixed height.
    int childCount = tabHost.getTabWidget().getChildCount();
    for (int idx = 0; idx < childCount; idx++) {
      View view = tabHost.getTabWidget().getChildAt(idx);
      ViewGroup.LayoutParams lp = view.getLayoutParams();
      lp.height = tabHeight;
    }

    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      @Override
      public void onTabChanged(String tabId) {
        if (tabId.equals("tag0")) {
          tabHost.setCurrentTab(0);
        } else if (tabId.equals("tag1")) {
          tabHost.setCurrentTab(1);
        } else if (tabId.equals("tag2")) {
          tabHost.setCurrentTab(2);
        }
      }
    });

    slidingTabLayout.setDistributeEvenly(true);
    // These titles must follow the same order as the tabs added above, because the strip's
    // position is passed directly to setCurrentTab.
    final String[] tabTitles = {getString(R.string.ph_album_album), getString(R.string.ph_album_month), getString(R.string.ph_album_calendar)};
    slidingTabLayout.setTabTitles(tabTitles, new ResizeImgSlidingTabLayout.OnTabSelectedListener() {

      @Override
      public void onTabSelected(int currentPosition) {
        tabHost.setCurrentTab(currentPosition);
      }
    });

    // Opens on the album tab.
    tabHost.setCurrentTab(0);

    registerMediaReceiver();

    if (mediaScannerRunning == false) {
      // Stops any task already running before a new one replaces it.
      if (loadingTask != null) {
        loadingTask.stopTask();
      }
      showLoading();

      loadingTask = new LoadingDbAscTask(this);
      loadingTask.startTask((Void) null);
    }

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    try {
      // Errors from releasing the image loader are logged so they cannot break teardown.
      ImageLoader.getInstance().release();
    } catch (Exception ex) {
      LogUtil.e(ex);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Cleanup runs only when finishing, which pairs the single registration made in onCreate with
    // one unregister.
    if (isFinishing()) {
      if (loadingTask != null) {
        loadingTask.stopTask();
      }
      unregisterReceiver(mediaScanReceiver);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mediaScannerRunning) {
      // The dialog's only way out finishes the activity, whatever result it returns.
      DialogHelper2.showNotCancelableDialog(this, getString(R.string.notice_caption), getString(R.string.msg_mediascanner_is_running_close_photoalbum), new ResultCallback2<Boolean>() {
        @Override
        public void run(Boolean result) {
          PhotoAlbumTabActivity.this.finish();
        }
      });
    }
  }

} // end of class PhotoAlbumTabActivity
