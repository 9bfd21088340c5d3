/*
 * A full-screen comic reader that opens a folder or archive file and loads its page list into a
 * ComicArchive picked by file extension. Pages are shown in a GalleryViewPager with tap zones, a
 * fading page counter, a seek bar with a thumbnail strip, and an options or popup menu. Files come
 * from the "imagepath" intent extra, the open dialogs or the album picker result, and each of
 * these routes calls startReadTask when the file exists. loadComicFile rebuilds comicSource and
 * reads back the saved page, and requestLoadPage moves the pager to it. Taps, menus and auto
 * paging all turn pages through goToNextPage and goToPreviousPage under pageLock, while
 * onPageSelected keeps currentPagePath, the counter and currentImageView in step with the pager.
 */
package org.test.flashtest.viewer.comic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import pageviewer.ComicPageFragment;
import pageviewer.PageViewerCallback;

import java.io.File;
import java.lang.ref.WeakReference;

import org.dalvero.zipperplus7v2.R;
import org.json.JSONObject;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.viewer.comic.imgfastloader.GalleryViewPager;
import org.test.flashtest.viewer.text.LongText.control.CustomHiddenMenuImageView;

import dialog.ResultCallback2;
import app.comichistory.ComicDao;
import app.comichistory.ComicEntry;
import app.comic.pages.AlzReader;
import app.comic.pages.ArchivePageSource;
import app.comic.pages.ComicArchive;
import app.comic.pages.FolderSource;
import app.comic.pages.SevenZipPageSource;
import app.comic.pages.ZipSource;
import callback.FileSortOrder;
import popupmenu.ActionListener;
import app.quickaction.TutorialOverlay;
import prefs.AppPrefs;
import settings.AppSettings;
import tapzone.TapZoneTouchListener;
import thumbnail.ThumbnailAdapter;
import resolver.UriPathResolver;

public class ComicViewerFastActivity extends GalaxyMenuAppCompatActivity implements View.OnClickListener,
    PageViewerCallback, SharedPreferences.OnSharedPreferenceChangeListener, ViewTouchImage.OnPageMovieListener,
    ViewTouchImage.OnPhotoTapListener {

  private static final String TAG = "ComicViewerFastActivity";

  private ViewGroup controlLayout;
  public TextView pageText;
  GalleryViewPager galleryPager;
  private View leftBtnLayout;
  private View rightBtnLayout;
  ViewGroup progressLayout;
  CustomHiddenMenuImageView hiddenMenuButton;
  RecyclerView thumbnailRecycler;
  ThumbnailAdapter thumbnailAdapter;
  View thumbnailDivider;
  SeekBar seekBar;
  ViewGroup seekBarBackground;

  /**
   * Value the open-source chooser callbacks receive: File opens the file browser dialog, Album
   * opens the image picker.
   */
  public enum OpenSource {File, Album}

  /**
   * openedFile is what the user chose and is the key for history rows; currentFile starts equal to
   * it, but loadComicFile replaces it with the first page image when a folder is opened.
   */
  File openedFile;
  File currentFile;
  /**
   * Starting folder for the file browser: the opened folder itself or the parent of an opened
   * file, falling back to the external storage root when empty.
   */
  String browsePath;
  ComicArchive comicSource;
  private Runnable hideTextRunnable;
  private Animation fadeOutAnimation;
  private TutorialOverlay overlayPanel;

  /**
   * Path of the page on screen as returned by comicSource.getPath; empty until a page is selected,
   * and it is the value saved as the last read location.
   */
  String currentPagePath;
  private ReadComicFileTask readTask;
  private SaveLastPosTask saveTask;

  /**
   * Source type codes; createComicSource stores the one it builds in sourceType, which
   * SaveLastPosTask also writes into the history row.
   */
  public final int folderSourceType = 1;
  public final int zipSourceType = 2;
  public final int archiveSourceType = 3;
  public final int imageListSourceType = 4;
  public final int rarSourceType = 5;

  int sourceType;
  final String brightPrefKey = "pref_comic_bright";
  final String zoomOptPrefKey = "pref_comic_zoomopt";
  final String orientationPrefKey = "pref_comic_orientation";
  final String autoMoveUsePrefKey = "pref_comic_automove_use";
  final String autoMoveSecondsPrefKey = "pref_comic_automove_seconds";
  final String readDirectionPrefKey = "pref_comic_read_direction";
  /**
   * Only nameSortMode (1) turns on the name-order flag passed to FileSortOrder.create; the value
   * is read from the "pref_cv_img_sorts_key" string preference.
   */
  final int defaultSortMode = 0;              // 1이면 name 순으로 정렬된다.
  final int nameSortMode = 1;
  int zoomOption = 1;
  int initialPageOffset = 0;
  int orientation = -1;
  boolean autoMoveEnabled = false;
  int autoMoveSeconds = 5;                  // default auto movement seconds.
  /**
   * Epoch millis of the last page selection or auto-paging step; 0 right after startReadTask, and
   * PageHandler ignores auto-page messages while it is 0.
   */
  private long lastPageChangeTime = 0;
  private boolean resumed = false;
  /**
   * 0 means "next" is a higher pager index; any other value reverses taps and auto paging.
   */
  int readDirection = 0;
  boolean rememberLastPos = true;
  /**
   * Page path read back from the history row of openedFile; empty when there is no row or no saved
   * JSON.
   */
  String lastOpenLoc = "";
  private TapZoneTouchListener leftTapZoneListener;
  private TapZoneTouchListener rightTapZoneListener;
  private AutoPageThread autoPageThread;
  /**
   * Both flags are used in onAttachedToWindow, which runs after onCreate has decided whether a
   * file was opened from the intent.
   */
  private boolean openMenuOnAttach = false;
  private boolean needsInitialOpen = true;

  /**
   * Double-back-to-exit state; clicks, other keys and menu preparation clear it so only two
   * consecutive back presses close the activity.
   */
  private boolean backPressPending;
  private long backPressTime;

  private PageHandler mHandler;
  public ComicPagerAdapter pagerAdapter;
  private FileSortOrder loadOptions;
  /**
   * Set on the first page turn, after the semi-transparent controlLayout background has been made
   * fully transparent.
   */
  private boolean backgroundCleared = false;
  boolean pendingRefresh = false;
  /**
   * Shared lock so that replacing comicSource in loadComicFile and moving pages in goToNextPage
   * and goToPreviousPage do not interleave.
   */
  private Object pageLock = new Object();
  /**
   * Maximum decode size handed to every ComicArchive; onCreate raises it to 1600 depending on
   * available RAM.
   */
  private int decodeSize = 1024;
  private int sortMode = defaultSortMode;
  private boolean guideChecked = false;

  /**
   * Sets up the window and views, reads preferences, builds the load options once, then opens the
   * intent's file if there is one. requestWindowFeature has to run before any content is set,
   * which is why it comes ahead of super.onCreate and setContentView.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    initGalaxyMenu();
    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.comicviewer_fast_activity);

    // View 준비
    controlLayout = (ViewGroup) findViewById(R.id.controlLayout);
    pageText = (TextView) findViewById(R.id.pageTv);
    galleryPager = (GalleryViewPager) findViewById(R.id.galleryPager);
    leftBtnLayout = findViewById(R.id.leftBtnLayout);
    rightBtnLayout = findViewById(R.id.rightBtnLayout);
    progressLayout = (ViewGroup) findViewById(R.id.progressLayout);
    hiddenMenuButton = (CustomHiddenMenuImageView) findViewById(R.id.hiddenMenuButton);
    thumbnailRecycler = (RecyclerView) findViewById(R.id.thumbnailRecycler);
    thumbnailDivider = (View) findViewById(R.id.thumbnailDivider);
    seekBar = (SeekBar) findViewById(R.id.seekBar);
    seekBarBackground = (ViewGroup) findViewById(R.id.seekBarBackground);

    // 초기 visibility 설정
    progressLayout.setVisibility(View.GONE);
    pageText.setVisibility(View.INVISIBLE);

    // 리스너 설정
    setupTouchZones();
    setupThumbnailBar();

    galleryPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }

      // Reads the current item from the pager rather than the position argument. With curPos 2 of
      // 10 pages the counter shows "(3/10)". lastPageChangeTime and the zoom binding are updated
      // even when curPos is out of range.
      @Override
      public void onPageSelected(int position) {
        try {
          if (comicSource == null || galleryPager == null) return;
          int curPos = galleryPager.getCurrentItem();
          int totalCount = comicSource.getCount();
          if (curPos >= 0 && curPos < totalCount) {
            currentPagePath = comicSource.getPath(curPos);
            pageText.setText("(" + (curPos + 1) + "/" + totalCount + ")");
            pageText.setVisibility(View.VISIBLE);
            showPageTextTemporarily();
            LogUtil.d("GalleryViewPager", "Page changed: pos=" + curPos + ", path=" + currentPagePath);

            // page change 마다 seekbar 이동
            ComicViewerHelper.refreshPageIndicatorAt(ComicViewerFastActivity.this, curPos);
          }
          lastPageChangeTime = System.currentTimeMillis();

          // Binds currentImageView to the new page so tap zones and auto paging act on the visible
          // image.
          applyZoomToPage(curPos);   // pager 변경 후 zoom을 적용
        } catch (Exception e) {
          LogUtil.e(e);
        }
      }
    });

    // 디코딩 크기 최적화
    ImageViewerApp ivapp = ImageViewerApp.getInstance();
    // When DeviceUtil reports more than 50, decodeSize goes from 1024 to 1600; without an app
    // instance it stays at 1024.
    if (ivapp != null) {
      long ram = DeviceUtil.readAailableRam(ImageViewerApp.getInstance());
      if (ram > 50) decodeSize = 1600;
    }

    // AppSettings
    this.currentPagePath = "";
    this.zoomOption = AppPrefs.getIntOr(this, zoomOptPrefKey, this.zoomOption);
    this.orientation = AppPrefs.getIntOr(this, orientationPrefKey, this.orientation);
    autoMoveEnabled = AppPrefs.getBooleanOr(this, autoMoveUsePrefKey, autoMoveEnabled);
    autoMoveSeconds = AppPrefs.getIntOr(this, autoMoveSecondsPrefKey, autoMoveSeconds);
    readDirection = AppPrefs.getIntOr(this, readDirectionPrefKey, readDirection);
    // The sort preference is stored as a string; on first run the default "0" is written back so
    // the key exists. A non-numeric value throws, is logged, and sortMode keeps its default.
    try {
      if (AppPrefs.hasKey(this, "pref_cv_img_sorts_key")) {
        sortMode = Integer.parseInt(AppPrefs.getStringOr(this, "pref_cv_img_sorts_key", String.valueOf(sortMode)));
      } else {
        AppPrefs.setStringPref(this, "pref_cv_img_sorts_key", String.valueOf(sortMode));
      }
    } catch (Exception e) {
      LogUtil.e(e);
    }

    // ComicArchive 로딩 옵션
    loadOptions = FileSortOrder.create(32, false, false, true, (sortMode == nameSortMode));
    // Handler 생성
    createPageHandler();
    ComicViewerHelper.applyScreenBrightness(this);
    ComicViewerHelper.applyOrientation(this);
    // 반투명 검은 배경
    controlLayout.setBackgroundColor(Color.argb(125, 0, 0, 0));

    // Gesture 차단
    controlLayout.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;  // 제스처 안 나가게 막음
      }
    });

    rememberLastPos = AppPrefs.getBooleanOr(this, "pref_cv_move_lastpos", this.rememberLastPos);

    // A folder path becomes its own browse path, a file uses its parent. needsInitialOpen is
    // cleared only when the path exists, so a missing path still leads to the open dialog on
    // attach.
    try {
      Intent intent = getIntent();
      if (intent != null && intent.hasExtra("imagepath")) {
        String openPath = getIntent().getStringExtra("imagepath");
        openedFile = new File(openPath);
        currentFile = openedFile;
        if (openedFile.exists()) {
          if (openedFile.isDirectory()) {
            browsePath = openedFile.getAbsolutePath();
          } else {
            browsePath = openedFile.getParentFile().getAbsolutePath();
          }
          startReadTask();
          needsInitialOpen = false;
        }
      }
      // currentPagePath was reset to "" earlier in onCreate, so unless it has been filled by this
      // point the options menu opens once the window is attached.
      if (TextUtils.isEmpty(currentPagePath)) {
        openMenuOnAttach = true;
      }
    } catch (Exception e) {
      LogUtil.e(e);
    }
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    if ("pref_cv_img_sorts_key".equals(key)) {
      ToastUtil.show(this, R.string.msg_available_on_nexttime_comicviewer, Toast.LENGTH_SHORT);
    }
  }

  /**
   * Releases the tap zone listeners, any running read task, the pending auto-page message, the
   * auto-page thread and the counter fade, then clears the page source; a failing clear is logged
   * so releaseExtras still runs.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.unregisterOnSharedPreferenceChangeListener(this);

    if (leftTapZoneListener != null) leftTapZoneListener.release();
    if (rightTapZoneListener != null) rightTapZoneListener.release();
    if (readTask != null && readTask.isRunning()) readTask.stopTask();
    readTask = null;
    mHandler.removeMessages(0);
    stopAutoPage();
    cancelPageTextHide();

    try {
      if (comicSource != null) {
        comicSource.clear();
      }
    } catch (Exception e) {
      LogUtil.e(e);
    }
    releaseExtras();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Util.changeLanguage(this);
  }

  /**
   * On API level 26 exactly, the orientation request is dropped; on other levels an exception from
   * the request is logged instead of thrown.
   */
  @Override
  public void setRequestedOrientation(int requestedOrientation) {
    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
      try {
        super.setRequestedOrientation(requestedOrientation);
      } catch (Exception e) {
        LogUtil.e(e);
      }
    }
  }

  /**
   * resumed is polled by AutoPageThread, so auto paging pauses while the activity is not in the
   * foreground.
   */
  @Override
  protected void onResume() {
    super.onResume();
    this.resumed = true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    this.resumed = false;
  }

  /**
   * The open dialog is shown only when the intent did not open a file; clearing needsInitialOpen
   * first makes it appear once even if the window is attached again.
   */
  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (openMenuOnAttach) {
      try {
        openOptionsMenu();
      } catch (Exception e) {
        LogUtil.e(e);
      }
    }
    if (needsInitialOpen) {
      needsInitialOpen = false;
      try {
        showOpenDialog();
      } catch (Exception e) {
        LogUtil.e(e);
      }
    }
  }

  /**
   * A visible seek bar panel takes the first back press and is only hidden. Otherwise two presses
   * within 2000 ms are needed: a press at time t shows a toast, and a press at t+1500 stops
   * loading, saves and closes.
   */
  @Override
  public void onBackPressed() {
    // thumbnail & seekbar 가 보이는 상태면 그것만 닫는다
    if (seekBarBackground.getVisibility() == View.VISIBLE) {
      ComicViewerHelper.hideTopPanel(this);
      return;
    }

    if (backPressPending) {
      long passed = System.currentTimeMillis() - backPressTime;
      if (passed < 2000) {
        try {
          if (readTask != null && readTask.isRunning()) readTask.stopTask();
          readTask = null;
          // When a save task starts, it finishes the activity itself after the database write, so
          // returning here keeps the activity alive until the row is updated; without a save the
          // default back handling runs.
          if (saveLastPosition(true)) return;
          super.onBackPressed();
        } catch (Exception e) {
          LogUtil.e(e);
          // 예외가 생기면 그냥 종료해 버리자.
          finish();
        }
      } else {
        backPressPending = false;
      }
    }

    // Also reached after the 2000 ms window has expired, so a late second press re-arms the
    // pending state and shows the toast again.
    if (!backPressPending) {
      backPressPending = true;
      ToastUtil.show(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
      backPressTime = System.currentTimeMillis();
    }
  }

  /**
   * Any click cancels a pending double back. The hidden menu button optionally vibrates, then
   * opens either the popup menu or the options menu depending on AppSettings; both Exceptions and
   * Errors are logged.
   */
  @Override
  public void onClick(View v) {
    this.backPressPending = false;

    if (hiddenMenuButton == v) {
      try {
        if (AppSettings.getInstance().vibrateOnLongPress) {
          DeviceUtil.longPressVibrate();
        }
        if (AppSettings.getInstance().usePopupMenu) {
          showPopupMenu(v);
        } else {
          UIControlUtil.openOptionMenuOnAppCompatAct(ComicViewerFastActivity.this);
        }
      } catch (Exception ex) {
        LogUtil.e(ex);
      } catch (Error ex) {
        LogUtil.e(ex);
      }
    } else {
      if (comicSource != null) {
        comicSource.getCount();
      }
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent msg) {
    // Any key other than back breaks a pending double-back sequence.
    if (keyCode != KeyEvent.KEYCODE_BACK) {
      backPressPending = false;
    }
    return super.onKeyUp(keyCode, msg);
  }

  /**
   * On each ACTION_DOWN with at least one page loaded, the counter is shown and its fade timer
   * restarted. An IllegalArgumentException during dispatch is logged and the event is reported as
   * handled.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    try {
      // 터치될때마다 처리하고 싶다면 보통 ACTION_DOWN만 쓴다.
      if (ev.getAction() == MotionEvent.ACTION_DOWN) {
        if (comicSource != null) {
          int pageCount = comicSource.getCount();
          if (pageCount > 0) {
            if (pageText.getVisibility() != View.VISIBLE) {
              pageText.setVisibility(View.VISIBLE);
            }
            showPageTextTemporarily();
          }
        }
      }
      return super.dispatchTouchEvent(ev);
    } catch (IllegalArgumentException e) {
      LogUtil.e(e);
      return true;
    }
  }

  public void releaseExtras() {
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.comic_viewer_menu, menu);
    return true;
  }

  /**
   * Also called by showPopupMenu, so opening either menu cancels a pending double back.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    backPressPending = false;
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * guideChecked limits the tutorial check to the first focus gain of this instance; the overlay
   * for id 11 is shown only when TutorialOverlay allows it, and its action dismisses it and drops
   * the reference.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      try {
        if (!isFinishing() && !guideChecked) {
          guideChecked = true;
          View rootView = getWindow().getDecorView().getRootView();
          if (rootView != null && TutorialOverlay.shouldShowTutorial(this, 11)) {
            if (overlayPanel == null) {
              overlayPanel = new TutorialOverlay(this, 11);
              overlayPanel.setActionListener(new ActionListener() {
                @Override
                public void onAction() {
                  overlayPanel.dismiss();
                  overlayPanel = null;
                }
              });
            }
            if (!overlayPanel.isShowing()) {
              overlayPanel.showAtAnchor(rootView);
            }
          }
        }
      } catch (Exception e) {
        LogUtil.e(e);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // The chooser returns an OpenSource; a null result or a finishing activity ends it. For File,
    // the browser starts at browsePath and only the first selected path is opened.
    if (id == R.id.menu_fileopen) {
      ComicViewerHelper.showFileOrAlbumChooser(this, new ResultCallback2() {
        @Override
        public void run(Object obj) {
          OpenSource target = (OpenSource) obj;

          if (target == null || isFinishing()) return;
          if (target == OpenSource.File) {
            if (browsePath == null || browsePath.length() == 0) {
              browsePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            ResultCallback2 callback = new ResultCallback2() {
              @Override
              public void run(Object obj) {
                String[] paths = (String[]) obj;
                if (paths != null && paths.length >= 1) {
                  openPath(paths[0]);
                }
              }
            };
            CmdBrowserDialog dialog = CmdBrowserDialog.createDialogWithOkText(ComicViewerFastActivity.this,
                getString(R.string.file_opens), browsePath, 30,
                "", getString(R.string.open_btn), true, false, callback);
            dialog.setShowZipThumbs(true);
          } else if (target == OpenSource.Album) {
            ComicViewerHelper.pickImage(ComicViewerFastActivity.this);
          }
        }
      });
    } else if (id == R.id.menu_autopage) {
      ComicViewerHelper.startAutoPageMove(this);

    } else if (id == R.id.menu_history_list) {
      ComicViewerHelper.openHistory(this);

    } else if (id == R.id.menu_history_delete) {
      ComicViewerHelper.confirmClearHistory(this);

    } else if (id == R.id.menu_zoomopt) {
      ComicViewerHelper.showScaleModeDialog(this);

    } else if (id == R.id.menu_rotation) {
      ComicViewerHelper.showOrientationDialog(this);

    } else if (id == R.id.menu_movepage) {
      ComicViewerHelper.showGoToPageDialog(this);

    } else if (id == R.id.menu_bright) {
      ComicViewerHelper.showBrightDialog(this);

    } else if (id == R.id.menu_read_direction) {
      ComicViewerHelper.showReadDirectionDialog(this);

    } else if (id == R.id.menu_setting) {
      Intent intent = new Intent(this, ComicViewerPreference.class);
      // Request code 1 is what onActivityResult uses to reread the remember-last-position
      // preference after the settings screen closes.
      startActivityForResult(intent, 1);

    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Request codes 200 and 201 carry a content URI, resolved to a file path and opened through
   * openPath; a null or empty path is ignored and exceptions are logged.
   */
  @Override
  protected void onActivityResult(int reqCode, int resultCode, Intent data) {
    super.onActivityResult(reqCode, resultCode, data);
    if (reqCode == 1) {
      rememberLastPos = AppPrefs.getBooleanOr(this, "pref_cv_move_lastpos", this.rememberLastPos);

    } else if (reqCode == 200 || reqCode == 201) {
      if (resultCode == RESULT_OK) {
        LogUtil.i(TAG, "Select result OK");
        try {
          String openPath = UriPathResolver.getPath(this, data.getData());
          if (StringUtils.isNotNull(openPath)) {
            openPath(openPath);
          }
        } catch (Exception e) {
          LogUtil.e(e);
        }
      }
    }
  }

  /**
   * Saves the last position, then opens the given comic file or folder.
   */
  private void openPath(String path) {
    // Saving first, while the fields still describe the previous comic, writes its last page
    // before openedFile and currentFile are replaced. The file fields are replaced even when the
    // new path does not exist, but then no read task starts.
    saveLastPosition(false);
    try {
      File targetFile = new File(path);
      openedFile = targetFile;
      currentFile = openedFile;
      if (openedFile.exists()) {
        if (openedFile.isDirectory()) {
          browsePath = openedFile.getAbsolutePath();
        } else {
          browsePath = openedFile.getParentFile().getAbsolutePath();
        }
        startReadTask();
      }
    } catch (Exception e) {
      LogUtil.e(e);
    }
  }

  /**
   * The first callback handles the source choice exactly as the file-open menu item does; the
   * second receives a path directly, opens it like openPath but without saving, and shows a toast
   * when the file is missing.
   */
  private void showOpenDialog() {
    ComicViewerHelper.showOpenSourceDialog(this, new ResultCallback2() {
      @Override
      public void run(Object obj) {
        OpenSource target = (OpenSource) obj;
        if (target == OpenSource.File) {
          if (browsePath == null || browsePath.length() == 0) {
            browsePath = Environment.getExternalStorageDirectory().getAbsolutePath();
          }
          ResultCallback2 callback = new ResultCallback2() {
            @Override
            public void run(Object obj) {
              String[] paths = (String[]) obj;
              if (paths != null && paths.length >= 1) {
                openPath(paths[0]);
              }
            }
          };
          CmdBrowserDialog dialog = CmdBrowserDialog.createDialogWithOkText(ComicViewerFastActivity.this,
              getString(R.string.file_opens), browsePath, 30,
              "", getString(R.string.open_btn), true, false, callback);
          dialog.setShowZipThumbs(true);
        } else if (target == OpenSource.Album) {
          ComicViewerHelper.pickImage(ComicViewerFastActivity.this);
        }
      }
    }, new ResultCallback2() {
      @Override
      public void run(Object obj) {
        String path = (String) obj;
        if (path != null && !path.isEmpty()) {
          File file = new File(path);
          openedFile = file;
          currentFile = openedFile;
          if (currentFile.exists()) {
            if (currentFile.isDirectory()) {
              browsePath = currentFile.getAbsolutePath();
            } else {
              browsePath = currentFile.getParentFile().getAbsolutePath();
            }
            startReadTask();
          } else {
            showToast(getString(R.string.msg_file_not_exist));
          }
        }
      }
    });
  }

  @Override
  public File getOpenedFile() {
    return openedFile;
  }

  /**
   * Marks the adapter changed, then restores the saved page only when position is 0, remembering
   * is on and lastOpenLoc is still in the source. For example, if lastOpenLoc is at index 7, the
   * pager, currentPagePath and adapter selection all move to 7. Needs pagerAdapter and comicSource
   * set, otherwise the exception is logged.
   */
  public void requestLoadPage(int position) {
    try {
      pagerAdapter.markDataChanged();

      if (rememberLastPos && StringUtils.isNotNull(lastOpenLoc) && position == 0) {
        int lastOpenIdx = comicSource.indexOf(lastOpenLoc);
        if (lastOpenIdx >= 0) {
          this.currentPagePath = lastOpenLoc;
          position = lastOpenIdx;
          pagerAdapter.selectedPosition = lastOpenIdx;
        }
      }

      LogUtil.d("GalleryViewPager", "requestLoadImage()");
      galleryPager.setCurrentItem(position);
    } catch (Exception e) {
      LogUtil.e(e);
    }
  }

  /**
   * Under pageLock it frees the old source, reads the saved page, picks a new source by extension
   * and opens the file. A missing file shows a toast and returns before the old source is touched.
   */
  void loadComicFile() {
    synchronized (pageLock) {
      this.currentPagePath = "";

      if (currentFile == null) {
        currentFile = openedFile;
      }

      if (currentFile == null || !currentFile.exists()) {
        showToast(getString(R.string.msg_file_not_exist));
        return;
      }

      if (comicSource != null) {
        try {
          comicSource.clear();
        } catch (Exception e) {
          LogUtil.e(e);
        }
      }

      // comicSource is nulled so the extension checks can leave it null and fall back to the
      // folder source; createComicSource's own clear then finds nothing to clear.
      comicSource = null;
      if (pagerAdapter != null) {
        pagerAdapter.setNeedsRefresh(true);
      }

      try {
        // Reset first so a missing history row or a JSON error leaves "" and requestLoadPage stays
        // at position 0; the lookup is keyed by openedFile, not by currentFile.
        lastOpenLoc = "";
        if (rememberLastPos) {
          ComicDao dao = new ComicDao(ImageViewerApp.comicHistoryDb);
          ComicEntry entry = dao.findByPath(openedFile.getAbsolutePath());
          if (entry != null && StringUtils.isNotNull(entry.extraJson)) {
            JSONObject json = new JSONObject(entry.extraJson);
            lastOpenLoc = json.getString("json_last_open_loc");
          }
        }
      } catch (Exception e) {
        LogUtil.e(e);
      }

      // For "Book.CBZ" the lowercased name is "book.cbz", the extension is "cbz" and the zip
      // source is chosen. A name ending in "." or with no dot skips the checks entirely.
      if (currentFile.isFile()) {
        String filename = currentFile.getName().toLowerCase();
        int pos = filename.lastIndexOf('.');
        if (pos >= 0 && pos < filename.length() - 1) {
          String ext = filename.substring(pos + 1);
          if (ext.equals("zip") || ext.equals("zipx") || ext.equals("cbz") || ext.equals("apk")) {
            comicSource = createComicSource(zipSourceType);
          } else if (ext.equals("rar") || ext.equals("cbr") || ext.equals("7z")) {
            comicSource = createComicSource(rarSourceType);
          } else if (ext.equals("alz")) {
            comicSource = createComicSource(archiveSourceType);
          } else if (ext.equals("egg")) {
            comicSource = createComicSource(archiveSourceType);
          }
        }
      }

      // Otherwise open as folder.
      if (comicSource == null) {
        // Also covers unknown extensions and extensionless files, which are handed to FolderSource
        // too.
        comicSource = createComicSource(folderSourceType);
      }

      if (pagerAdapter != null) {
        pagerAdapter.setNeedsRefresh(true);
      }

      try {
        // Options are applied before open so the sort order takes effect on the loaded list; an
        // exception from open is logged and comicSource stays assigned.
        comicSource.applyOptions(loadOptions);
        comicSource.open(currentFile);

        // open file is folder -> first image
        if (sourceType == folderSourceType && currentFile.isDirectory() && comicSource.getCount() > 0) {
          // For a folder, currentFile becomes its first page, so saveLastPosition and
          // SaveLastPosTask check and measure that image file instead of the directory.
          currentFile = new File(comicSource.getPath(0));
        }
      } catch (Exception e) {
        LogUtil.e(e);
      }

      if (pagerAdapter != null) {
        pagerAdapter.setNeedsRefresh(true);
      }
    }
  }


  /**
   * Each zone ignores taps until a non-empty source is loaded. If the current image extends past
   * that side, the first tap only snaps to that edge and a later tap turns the page.
   */
  private void setupTouchZones() {

    leftTapZoneListener = new TapZoneTouchListener(v -> {
            if (comicSource == null) return;
            if (comicSource.getCount() == 0) return;

            ViewTouchImage imageView = currentImageView;
            if (imageView != null && imageView.isLeftClipped()) {
              imageView.snapToLeftEdge();
              return;
            }
            // We need previous page.
            goToPreviousPage();
    });


    rightTapZoneListener = new TapZoneTouchListener(v -> {
            if (comicSource == null) return;
            if (comicSource.getCount() == 0) return;

            ViewTouchImage imageView = currentImageView;
            if (imageView != null && imageView.isRightClipped()) {
              imageView.snapToRightEdge();
              return;
            }
            // We need next page.
            goToNextPage();
    });

    // 클릭 리스너: hiddenMenu만
    leftBtnLayout.setOnTouchListener(leftTapZoneListener);
    rightBtnLayout.setOnTouchListener(rightTapZoneListener);
    hiddenMenuButton.setOnClickListener(this);
  }

  /**
   * Set by applyZoomToPage; read by the tap zones and by PageHandler.
   */
  ViewTouchImage currentImageView;

  /**
   * Find ImageView of current page and apply zoom option
   */
  void applyZoomToPage(int position) {
    Fragment fragment = pagerAdapter.getFragment(position);
    if (fragment != null && fragment instanceof ComicPageFragment) {
      ComicPageFragment pageFragment = (ComicPageFragment) fragment;
      ViewTouchImage imageView = pageFragment.getImageView();

      currentImageView = imageView;
      currentImageView.setImageZoomOpt(zoomOption);
      currentImageView.setPageMovieListener(this);
    }
  }

  /**
   * The first call also makes the control background transparent. With 10 pages and direction 0,
   * index 9 wraps to 0; with direction 1, index 0 wraps to 9. With 3 or fewer pages there is no
   * wrap and the call does nothing at the ends.
   */
  private void goToNextPage() {
    if (!backgroundCleared) {
      controlLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
      backgroundCleared = true;
    }

    synchronized (pageLock) {
      if (galleryPager == null || comicSource == null) return;

      int currentPos = galleryPager.getCurrentItem();
      int totalCount = comicSource.getCount();
      int nextPos;

      if (readDirection == 0) {
        nextPos = currentPos + 1;
        if (nextPos >= totalCount) {
          if (totalCount > 3) nextPos = 0;  // wrap to first
          else return;
        }
      } else {
        nextPos = currentPos - 1;
        if (nextPos < 0) {
          if (totalCount > 3) nextPos = totalCount - 1;  // wrap to last
          else return;
        }
      }

      galleryPager.setCurrentItem(nextPos);
    }
  }

  /**
   * Mirror of goToNextPage: with 10 pages and direction 0, index 0 wraps to 9; with direction 1,
   * index 9 wraps to 0. Wrapping needs more than 3 pages.
   */
  private void goToPreviousPage() {
    synchronized (pageLock) {
      if (!backgroundCleared) {
        controlLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
        backgroundCleared = true;
      }

      if (galleryPager == null || comicSource == null) return;

      int currentPos = galleryPager.getCurrentItem();
      int totalCount = comicSource.getCount();
      int prevPos;

      if (readDirection == 0) {
        prevPos = currentPos - 1;
        if (prevPos < 0) {
          if (totalCount > 3) prevPos = totalCount - 1;  // wrap to last
          else return;
        }
      } else {
        prevPos = currentPos + 1;
        if (prevPos >= totalCount) {
          if (totalCount > 3) prevPos = 0;  // wrap to first
          else return;
        }
      }

      galleryPager.setCurrentItem(prevPos);
    }
  }

  /**
   * Stops any running read task before starting a new one. Setting lastPageChangeTime to 0 holds
   * auto paging until the first page of the new comic is selected.
   */
  synchronized void startReadTask() {
    if (readTask != null && readTask.isRunning()) {
      readTask.stopTask();
    }
    readTask = new ReadComicFileTask(this);
    readTask.startTask(new Void[]{null});

    lastPageChangeTime = 0;
  }

  /**
   * Returns true only when a save task was started, which needs remembering on, an existing
   * currentFile, a loaded source and a non-empty page path. With finish true, that task closes the
   * activity after writing.
   */
  boolean saveLastPosition(boolean finish) {
    if (rememberLastPos) {
      try {
        if (currentFile != null && currentFile.exists()) {
          if (comicSource != null && StringUtils.isNotNull(currentPagePath)) {
            saveTask = new SaveLastPosTask(openedFile, currentFile, currentPagePath, sourceType, finish);
            saveTask.startTask(new Void[]{null});
            return true;
          }
        }
      } catch (Exception e) {
        LogUtil.e(e);
      }
    }
    return false;
  }

  @Override
  public ComicArchive getComicSource() {
    return comicSource;
  }

  @Override
  public void onPreviousPage() {
    goToNextPage();
  }

  @Override
  public void onNextPage() {
    goToPreviousPage();
  }

  /**
   * A tap on the image shows or hides the top panel.
   */
  @Override
  public void onPhotoTap(float x, float y) {
    ComicViewerHelper.toggleTopPanel(this);
  }

  /**
   * Posts to the UI thread so it can be called from any thread; nothing is shown once the activity
   * is finishing.
   */
  void showToast(final String msg) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isFinishing()) return;
        ToastUtil.show(ComicViewerFastActivity.this, msg, Toast.LENGTH_SHORT);
      }
    });
  }

  /**
   * Stops any existing thread first so at most one auto-page thread runs.
   */
  void startAutoPage() {
    stopAutoPage();
    this.autoPageThread = new AutoPageThread();
    this.autoPageThread.beginLoop();

    leftTapZoneListener.start();
    rightTapZoneListener.start();
  }

  /**
   * stopLoop only clears the flag; the thread exits after its current sleep. The tap zone
   * listeners must already exist, which setupTouchZones ensures in onCreate.
   */
  synchronized void stopAutoPage() {
    if (this.autoPageThread != null) {
      this.autoPageThread.stopLoop();
      this.autoPageThread = null;
    }
    leftTapZoneListener.stop();
    rightTapZoneListener.stop();
  }

  /**
   * Holds the activity only through a weak reference and does nothing once it is gone or
   * finishing. It is created in onCreate, so its messages are handled on the main thread.
   */
  static class PageHandler extends Handler {
    WeakReference activityRef;

    PageHandler(ComicViewerFastActivity act) {
      activityRef = new WeakReference(act);
    }

    @Override
    public void handleMessage(Message msg) {
      ComicViewerFastActivity activity = (ComicViewerFastActivity) activityRef.get();
      if (activity == null || activity.isFinishing()) return;
      if (msg.what == 0) {
        if (activity.isFinishing()) return;
        // 0 means no page has been selected since the last startReadTask, so the step is skipped.
        if (activity.lastPageChangeTime == 0) return;
        try {
          if (activity.comicSource == null || activity.comicSource.getCount() == 0) {
            activity.stopAutoPage();
            return;
          }

          ViewTouchImage imageView = activity.currentImageView;
          if (imageView == null) {
            activity.stopAutoPage();
            return;
          }

          // AutoPage scroll functionality.
          if (activity.readDirection == 0) {
            int curIndex = activity.comicSource.indexOf(activity.currentPagePath);
            if (activity.comicSource.getCount() > curIndex) {
              if (imageView.isRightClipped()) {
                imageView.snapToRightEdge();
              } else {
                activity.goToNextPage();
              }
            }
          } else {
            int curIndex = activity.comicSource.indexOf(activity.currentPagePath);
            if (curIndex > 0) {
              if (imageView.isLeftClipped()) {
                imageView.snapToLeftEdge();
              } else {
                activity.goToNextPage();
              }
            }
          }
          // Update last page change time
          activity.lastPageChangeTime = System.currentTimeMillis();
        } catch (Exception e) {
          LogUtil.e(e);
        }
      }
    }
  }

  private void createPageHandler() {
    mHandler = new PageHandler(this);
  }

  /**
   * Polls once a second. With autoMoveSeconds 5, a message is sent on the first poll where more
   * than 5000 ms have passed since lastPageChangeTime.
   */
  class AutoPageThread extends Thread {
    public volatile boolean running = false;

    public void beginLoop() {
      this.running = true;
      this.start();
    }

    public void stopLoop() {
      this.running = false;
    }

    @Override
    public void run() {
      try {
        while (running) {
          if (resumed) {
            long now = System.currentTimeMillis();
            long passed = now - lastPageChangeTime;
            if (passed > autoMoveSeconds * 1000) {
              // Removing first keeps at most one auto-page message queued.
              mHandler.removeMessages(0);
              mHandler.sendEmptyMessage(0);
            }
          }
          // Skips the final sleep once stopLoop has been called.
          if (running) Thread.sleep(1000);
        }
      } catch (Exception e) {
        LogUtil.e(e);
      }
    }
  }

  /**
   * The thumbnail strip scrolls horizontally. Dragging the seek bar shows the bottom panels if
   * needed and scrolls the strip to the progress index; the panels start hidden.
   */
  private void setupThumbnailBar() {
    // RecyclerView LayoutManager
    LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    thumbnailRecycler.setLayoutManager(layoutManager);
    // SeekBar listener
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && comicSource != null && comicSource.getCount() > 0) {
          if (thumbnailRecycler.getVisibility() != View.VISIBLE) {
            ComicViewerHelper.showBottomPanels(ComicViewerFastActivity.this);
          }
          thumbnailRecycler.scrollToPosition(progress);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        if (thumbnailRecycler.getVisibility() != View.VISIBLE) {
          ComicViewerHelper.showBottomPanels(ComicViewerFastActivity.this);
        }
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });
    // 초기 상태
    ComicViewerHelper.hideTopPanel(this);
  }

  // ===== 텍스트 페이드 아웃 함수 =====
  void showPageTextTemporarily() {
    // 이전 애니메이션 정지
    cancelPageTextHide();

    // 새로운 애니메이션 시작
    if (this.hideTextRunnable == null) {
      this.hideTextRunnable = new Runnable() {
        @Override
        public void run() {
          try {
            fadeOutAnimation = AnimationUtils.loadAnimation(ComicViewerFastActivity.this, android.R.anim.fade_out);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
              @Override
              public void onAnimationStart(Animation animation) {}

              @Override
              public void onAnimationRepeat(Animation animation) {}

              @Override
              public void onAnimationEnd(Animation animation) {
                try {
                  if (!isFinishing()) {
                    pageText.removeCallbacks(hideTextRunnable);
                    pageText.setVisibility(View.INVISIBLE);
                  }
                } catch (Exception e) {
                  LogUtil.e(e);
                }
              }
            });
            fadeOutAnimation.setDuration(3000);  // 3초 fade out
            pageText.startAnimation(fadeOutAnimation);
          } catch (Exception e) {
            LogUtil.e(e);
          }
        }
      };
    }

    // delay 후 실행
    pageText.postDelayed(this.hideTextRunnable, 1000);  // 1초 후 시작
  }

  // ===== 애니메이션 중단 함수 =====
  private void cancelPageTextHide() {
    try {
      // 예약된 Runnable 제거
      if (this.hideTextRunnable != null) {
        pageText.removeCallbacks(this.hideTextRunnable);
      }
      // 이전 애니메이션 중지
      pageText.clearAnimation();
      pageText.setAnimation(null);
      if (this.fadeOutAnimation != null) {
        this.fadeOutAnimation.cancel();
        this.fadeOutAnimation.setAnimationListener(null);
      }
    } catch (Exception e) {
      LogUtil.e(e);
    }
  }

  /**
   * Uses the same menu resource, preparation and item handler as the options menu, so both menus
   * behave the same.
   */
  private void showPopupMenu(View anchorView) {
    PopupMenu popupMenu = new PopupMenu(this, anchorView);

    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        onOptionsItemSelected(item);
        return true;
      }
    });

    popupMenu.inflate(R.menu.comic_viewer_menu);
    onPrepareOptionsMenu(popupMenu.getMenu());
    popupMenu.show();
  }

  /**
   * Copies the activity's state when created, so a later openPath cannot change which comic and
   * page this task writes.
   */
  class SaveLastPosTask extends CommonTask<Void, Void, Void> {

    private File openedFile;
    private File currentFile;
    private String pagePath;
    private int sourceType;
    private boolean finishAfterSave;

    public SaveLastPosTask(File openedFile, File currentFile, String pagePath, int sourceType, boolean finish) {
      this.openedFile = openedFile;
      this.currentFile = currentFile;
      this.pagePath = pagePath;
      this.sourceType = sourceType;
      this.finishAfterSave = finish;
    }

    /**
     * Only updates an existing history row found by openedFile's path; with no row nothing is
     * written. The row gets the source type, the current time, currentFile's length and JSON
     * holding the page path under "json_last_open_loc".
     */
    @Override
    protected Void doInBackground(Void... params) {
      try {
        if (currentFile != null && currentFile.exists()) {
          if (StringUtils.isNotNull(pagePath)) {
            JSONObject json = new JSONObject();
            json.put("json_last_open_loc", pagePath);
            // db... update only
            ComicDao dao = new ComicDao(ImageViewerApp.comicHistoryDb);
            Integer id = dao.findIdByPath(openedFile.getAbsolutePath());
            if (id != null) {
              dao.update(id,
                  sourceType,
                  openedFile.getAbsolutePath(),
                  System.currentTimeMillis(),
                  currentFile.length(),
                  json.toString());
            }
          }
        }
      } catch (Exception e) {
        LogUtil.e(e);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      // Finishing here, after the background write, is what lets onBackPressed return early
      // without losing the saved position.
      if (finishAfterSave) {
        ComicViewerFastActivity.this.finish();
      }
    }
  }

  /**
   * Clears the current source, then builds the reader for the type and records it in sourceType.
   * alz and egg files both get AlzReader through archiveSourceType, and rar, cbr and 7z get
   * SevenZipPageSource. An unknown type returns null and leaves sourceType unchanged.
   */
  private ComicArchive createComicSource(int type) {
    // clear previous comicSource
    if (comicSource != null) {
      try {
        comicSource.clear();  // 기존 캐시/리스트 정리
      } catch (Exception e) {
        LogUtil.e(e);
      }
    }
    ComicArchive source = null;
    switch (type) {
      case folderSourceType:
        source = new FolderSource(decodeSize);
        sourceType = folderSourceType;
        break;
      case zipSourceType:
        source = new ZipSource(this, decodeSize);
        sourceType = zipSourceType;
        break;
      case archiveSourceType:
        source = new AlzReader(this, decodeSize);
        sourceType = archiveSourceType;
        break;
      case imageListSourceType:
        source = new ArchivePageSource(decodeSize);
        sourceType = imageListSourceType;
        break;
      case rarSourceType:
        source = new SevenZipPageSource(this, decodeSize);
        sourceType = rarSourceType;
        break;
      default:
        break;
    }
    return source;
  }

}
