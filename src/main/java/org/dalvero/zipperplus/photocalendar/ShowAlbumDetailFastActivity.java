/*
 * Shows the photos of one media-store bucket as swipeable full-screen pages, opened from an intent
 * that must carry a bucket name, start and end times and a starting image ID as strings. onCreate
 * checks those extras, builds the pager, starts three image loader threads and runs LoadAlbumTask.
 * That task queries the media store in the background into a PhotoPagerAdapter, then attaches the
 * adapter to the pager positioned on the starting image. Each selected page updates the date and
 * counter labels and the current file path that the popup and options menu act on. Zoom changes
 * travel through PageHandler messages that put a scale label on the page and hide it three seconds
 * later.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.dalvero.zipperplus.photocalendar.fastloader.GalleryListener;
import org.dalvero.zipperplus.photocalendar.fastloader.GalleryViewPager;
import org.dalvero.zipperplus.photocalendar.fastloader.ImageLoaderThread;
import org.dalvero.zipperplus.photocalendar.fastloader.ImageViewerFragment;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.viewer.text.LongText.control.CustomHiddenMenuImageView;

import app.notes.NoteDialogs;
import settings.AppSettings;
import prefs.AppPrefs;

public class ShowAlbumDetailFastActivity extends BaseShowDetailFastActivity implements
    DialogInterface.OnCancelListener,
    GalleryListener,
    View.OnClickListener {

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * Teardown runs in this order: the progress dialog goes first, then the load task and loader
   * threads are stopped. Both message codes are removed before handler is nulled, so no delayed
   * hide runs afterwards and onZoomChanged stops posting.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    dismissProgress();
    if (loadTask != null) {
      loadTask.stopTask();
    }

    if (loaders != null) {
      for (int i = 0; i < loaders.length; i++) {
        if (loaders[i] != null) {
          loaders[i].stopLoading(false);
        }
      }
    }

    if (handler != null) {
      handler.removeMessages(1);
      handler.removeMessages(2);
      handler = null;
    }
  }

  /**
   * One row of the album query. Later code reads only imageId, filePath, date and isJpeg;
   * loadItems creates every item with an empty title and a null bitmapRef.
   */
  private class PhotoItem {
    public int imageId;
    public String title;
    public String date;
    public String filePath;
    public boolean isJpeg;
    public SoftReference bitmapRef;

    public PhotoItem(int id, String title, String fpath, String date, boolean isJpeg, SoftReference bitmapRef) {
      super();
      this.imageId = id;
      this.title = title;
      this.filePath = fpath;
      this.date = date;
      this.isJpeg = isJpeg;
      this.bitmapRef = bitmapRef;
    }
  }

  /**
   * Holds the queried items and serves one ImageViewerFragment per item. fragments mirrors the
   * pages the pager has currently instantiated, and positionById maps a file path to the value
   * last passed to rememberPosition for it.
   */
  private class PhotoPagerAdapter extends pager.FragmentPagerBase {
    public ArrayList items = new ArrayList();
    private SparseArray fragments = new SparseArray();
    private HashMap positionById = new HashMap();
    public boolean cancelled;
    public int currentIndex;

    public PhotoPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
      cancelled = false;
      currentIndex = 0;
    }

    /**
     * Returns null rather than throwing for an index outside 0..getCount()-1, so onPageSelected
     * skips bad positions.
     */
    public Object getPhotoItem(int position) {
      if (position >= 0 && position < getCount()) {
        return items.get(position);
      }
      return null;
    }

    /**
     * Runs from LoadAlbumTask.doInBackground. It rebuilds items from the images whose bucket
     * display name equals bucketName, newest DATE_TAKEN first, and sets currentIndex to the row
     * whose ID matches startItem; if no row matches, currentIndex stays 0.
     */
    public void loadItems() {
      items.clear();
      final String[] columns = {
          MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
          MediaStore.Images.ImageColumns._ID,
          MediaStore.Images.ImageColumns.DATA,
          MediaStore.Images.ImageColumns.DATE_TAKEN,
          MediaStore.Images.ImageColumns.MIME_TYPE };
      // sqlEscapeString quotes the bucket name, so a name containing an apostrophe still forms a
      // valid selection.
      final String where = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = " + DatabaseUtils.sqlEscapeString(bucketName);

      ContentResolver contentResolver = getContentResolver();
      Cursor _cursor = MediaStore.Images.Media.query(contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
          where, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
      if (_cursor != null) {
        int columnIndex_DATA = _cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        int columnIndex_IMAGE_ID = _cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
        int columnIndex_DATE_TAKEN = _cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
        int columnIndex_MIME_TYPE = _cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE);

        String orgFilepath;
        int orgImageId;
        String date;
        Date d = null;
        boolean isJpeg;
        String mimeType;
        try {
          int startIndex = 0;
          while (_cursor.moveToNext()) {
            // stopTask sets cancelled, so a stopped load ends at the next row and keeps the items
            // read so far.
            if (cancelled) {
              break;
            }
            orgFilepath = _cursor.getString(columnIndex_DATA);
            orgImageId = _cursor.getInt(columnIndex_IMAGE_ID);
            d = null;
            date = _cursor.getString(columnIndex_DATE_TAKEN);
            // DATE_TAKEN holds milliseconds as text; a null or non-numeric value fails parsing and
            // leaves date empty, which onPageSelected shows as the unknown-date string.
            try {
              d = new Date(Long.parseLong(date));
              date = dateFormat.format(d);
            } catch (Exception e) {
              LogUtil.e(e);
              date = "";
            }
            mimeType = _cursor.getString(columnIndex_MIME_TYPE);
            // A MIME type such as image/jpeg marks the item as JPEG; this flag later decides
            // whether the note menu entries are visible.
            isJpeg = ((mimeType != null && mimeType.endsWith("jpeg")) ? true : false);
            // Example: if the third row read has the starting ID, startIndex is 2 at that point
            // and the pager later opens on page 2.
            if (startItem.imageId == orgImageId) {
              currentIndex = startIndex;
            }
            PhotoItem pi = new PhotoItem(orgImageId, "", orgFilepath, date, isJpeg, null);
            items.add(pi);
            startIndex++;
          }
        } catch (Exception e) {
          LogUtil.e(e);
        } catch (OutOfMemoryError er) {
          LogUtil.e(er);
          DeviceUtil.SystemGc();
        }
        try {
          _cursor.close();
        } catch (Exception ignore) {
          LogUtil.e(ignore);
        }
      }
    }

    /**
     * Stores a value under the file path of the item at index and ignores indexes outside the
     * list. onRotationChanged calls it with the rotation as position and the page as index.
     */
    public void rememberPosition(int position, int index) {
      if (index < 0 || index >= items.size())
        return;
      PhotoItem item = (PhotoItem)items.get(index);
      positionById.put(item.filePath, position);
    }

    @Override
    public int getCount() {
      return items.size();
    }

    /**
     * Looks up the value stored for this item's file path and passes it to the new fragment, or -1
     * when nothing was stored.
     */
    @Override
    public Fragment getItem(int position) {
      int pos = -1;
      Integer positionI = (Integer) positionById.get(((PhotoItem) items.get(position)).filePath);
      if (positionI != null) {
        pos = positionI.intValue();
      }
      return ImageViewerFragment.newInstance(ShowAlbumDetailFastActivity.this, ((PhotoItem) items.get(position)).filePath, position, pos);
    }

    /**
     * Records each fragment the pager creates or restores, so getPageFragment can reach it by page
     * number until destroyItem drops it.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      Fragment f = (Fragment)super.instantiateItem(container, position);
      fragments.put(position, f);
      return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      fragments.remove(position);
      super.destroyItem(container, position, object);
    }

    /**
     * Returns null for pages that are not currently instantiated.
     */
    public Fragment getCachedFragment(int position) {
      return (Fragment)fragments.get(position);
    }

  }

  // Message 1 shows the zoom text on a page, message 2 hides it again.
  static class PageHandler extends Handler {
    /**
     * The weak reference stops delayed messages from holding the activity; a cleared or finishing
     * activity makes handleMessage return at once.
     */
    WeakReference activityRef;

    PageHandler(ShowAlbumDetailFastActivity context) {
      activityRef = new WeakReference(context);
    }

    @Override
    public void handleMessage(Message msg) {
      ShowAlbumDetailFastActivity act = (ShowAlbumDetailFastActivity)activityRef.get();
      if (act == null || act.isFinishing()) {
        return;
      }

      try {
        switch (msg.what) {
        case 1:
          break;
        case 2:
          act.setPageNoteShown(false, msg.arg1);
          return;
        default:
          return;
        }
        // Only message 1 reaches here. A non-empty text is put on the page and its controls are
        // shown, then a message 2 for the same page is posted 3000 ms later. setPageNoteShown
        // first removes any pending message 2, so repeated zooms restart the delay.
        if (msg.obj instanceof String) {
          String text = (String)msg.obj;
          if (!TextUtils.isEmpty(text)) {
            act.showPageNote(text, msg.arg1);
            act.setPageNoteShown(true, msg.arg1);
            sendMessageDelayed(obtainMessage(2, msg.arg1, 0), 3000);
          }
        }
      } catch (Exception e) {
        LogUtil.e(e);
      }
    }
  }

  /**
   * Loads the album off the UI thread: onPreExecute creates the adapter, doInBackground fills it
   * and onPostExecute attaches it to the pager. The stopped flag is checked at each stage, so a
   * task stopped early does nothing further.
   */
  class LoadAlbumTask extends CommonTask<Void, Void, Void> {
    boolean stopped = false;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      if (stopped)
        return;
      adapter = new PhotoPagerAdapter(getSupportFragmentManager());
    }

    /**
     * Only the first call acts. Dismissing the dialog is posted through runOnUiThread and is
     * skipped once the activity is finishing.
     */
    public void stopTask() {
      if (!stopped) {
        stopped = true;
        if (adapter != null) {
          adapter.cancelled = true;
        }
        cancel(false);

        runOnUiThread(new Runnable() {

          @Override
          public void run() {
            if (isFinishing()) {
              return;
            }
            dismissProgress();
          }
        });
      }
    }

    @Override
    protected Void doInBackground(Void... params) {
      if (stopped)
        return null;

      adapter.loadItems();
      return null;
    }

    /**
     * The dialog is dismissed even when the load was stopped. An offscreen limit of 2 keeps two
     * pages on each side of the current one alive.
     */
    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      dismissProgress();
      if (stopped || isCancelled()) return;
      pager.setAdapter(adapter);
      pager.setOffscreenPageLimit(2);
      pager.setCurrentItem(adapter.currentIndex);
    }
  }

  private CustomHiddenMenuImageView menuButton = null;
  private TextView infoView = null;
  private TextView pageView;
  private String bucketName;
  private int selectedId;
  private long minTime;
  private long maxTime;
  private GalleryViewPager pager = null;
  public PhotoPagerAdapter adapter = null;
  /**
   * Carries only the starting image ID, which loadItems compares against each row.
   */
  private PhotoItem startItem;

  private PageHandler handler;

  private ProgressDialog progressDialog;

  /**
   * Longest image side given to each loader thread; onCreate raises it from 1024 to 1600 when
   * readAailableRam reports more than 50.
   */
  private int maxImageSize = 1024;

  private LoadAlbumTask loadTask;

  /**
   * File path of the page last selected; every menu action uses it and does nothing while it is
   * empty.
   */
  private String currentPath;

  /**
   * True when the selected page is a JPEG; onPrepareOptionsMenu shows the note entries only then.
   */
  private boolean currentHasNote;

  /**
   * Three worker threads started in onCreate and handed out in turn by nextLoader.
   */
  private ImageLoaderThread[] loaders = new ImageLoaderThread[3];

  private int loaderIndex = 0;

  private int rotation = 0;

  private boolean lightTheme = false;

  private void showPageNote(String note, int position) {
    ImageViewerFragment f = getPageFragment(position);
    if (f != null) {
      f.setZoomText(note);
    }
  }

  /**
   * Clears any pending hide message before changing the controls, so an earlier delayed hide
   * cannot undo a newer show.
   */
  private void setPageNoteShown(boolean shown, int position) {
    handler.removeMessages(2);
    ImageViewerFragment f = getPageFragment(position);
    if (f != null) {
      f.setControlsVisible(shown);
    }
  }

  /**
   * Returns null when no adapter exists yet or the page is not instantiated; a fragment of another
   * type throws in the cast, which is logged and also gives null.
   */
  private ImageViewerFragment getPageFragment(int position) {
    try {
      if (adapter != null) {
        return (ImageViewerFragment)adapter.getCachedFragment(position);
      }
    } catch (Exception e) {
      LogUtil.e(e);
    }
    return null;
  }

  /**
   * Nulls the field after dismissing so showProgress can create a fresh dialog later.
   */
  private void dismissProgress() {
    if (progressDialog != null) {
      try {
        progressDialog.dismiss();
      } catch (Exception ignore) {
        LogUtil.e(ignore);
      }
      progressDialog = null;
    }
  }

  /**
   * Uses the dark popup style only on Android 7 or later with the dark theme. Clicks go through
   * onOptionsItemSelected and visibility through onPrepareOptionsMenu, so the popup and the
   * options menu behave the same.
   */
  private void showPopupMenu(View anchor) {
    PopupMenu popup;
    if (lightTheme || !LollipopFileUtils.isAndroid7()) {
      popup = new PopupMenu(this, anchor);
    } else {
      ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AC_Dark_PopupMenu);
      popup = new PopupMenu(ctw, anchor);
    }
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        onOptionsItemSelected(item);
        return true;
      }
    });
    popup.inflate(R.menu.album_detail_menu);
    onPrepareOptionsMenu(popup.getMenu());
    popup.show();
  }

  /**
   * Does nothing while a dialog already exists. The user cannot cancel the dialog, so only
   * dismissProgress closes it.
   */
  private void showProgress(String msg) {
    if (progressDialog == null) {
      progressDialog = ProgressDialogX.createProgressDialog(this);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setMessage(msg);
      progressDialog.setCancelable(false);
      progressDialog.setOnCancelListener(this);
      progressDialog.show();
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
  }

  /**
   * Replaces any pending show or hide with a fresh label. Example: scale 1.26 gives (1.26 + 0.05)
   * * 10 = 13.1, cast to 13, divided by 10 gives 1.3, so the text is x1.3.
   */
  @Override
  public void onZoomChanged(float scale, int position) {
    if (handler != null) {
      handler.removeMessages(1);
      handler.removeMessages(2);
      Message msg = handler.obtainMessage(1, "x" + (int) ((scale + 0.05) * 10.0) / 10.0F);
      msg.arg1 = position;
      handler.sendMessage(msg);
    }
  }

  /**
   * Saves the rotation as the shared default that onCreate reads back. It also records the
   * rotation under this page's file, so a later getItem for the same file passes it to its
   * fragment.
   */
  @Override
  public void onRotationChanged(int rot, int position) {
    rotation = rot;
    AppPrefs.setIntPref(this, "pref_screen_rotate_key", rot);
    if (adapter != null) {
      adapter.rememberPosition(rot, position);
    }
  }

  /**
   * Hands out the three loaders round robin: 0, 1, 2, then 0 again. The lock stops two callers
   * from reading an index past the end.
   */
  @Override
  public ImageLoaderThread nextLoader() {
    synchronized (this) {
      if (loaderIndex >= loaders.length) {
        loaderIndex = 0;
      }
      return loaders[loaderIndex++];
    }
  }

  @Override
  public void onClick(View v) {
    if (menuButton == v) {
      try {
        if (AppSettings.getInstance().vibrateOnClick) {
          DeviceUtil.longPressVibrate();
        }
        showPopupMenu(v);
      } catch (Exception e) {
        LogUtil.e(e);
      } catch (Error e) {
        LogUtil.e(e);
      }
    }
  }

  /**
   * Reapplies the app's chosen language after a configuration change.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Util.changeLanguage(this);
  }

  /**
   * Each required extra is checked first; any missing key or unparsable number finishes the
   * activity before a layout is set. minTime and maxTime are stored in ascending order whichever
   * way start and end were given.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle extras = getIntent().getExtras();
    if (!extras.containsKey("Bucket Name")) {
      finish();
      return;
    }
    bucketName = extras.getString("Bucket Name");

    long stime, etime;
    int id;
    if (!extras.containsKey("Start Time")) {
      finish();
      return;
    } else {
      String stimeS = extras.getString("Start Time");
      if (!extras.containsKey("End Time")) {
        finish();
        return;
      }
      String etimeS = extras.getString("End Time");
      if (!extras.containsKey("ID")) {
        finish();
        return;
      }
      String idS = extras.getString("ID");
      try {
        stime = Long.parseLong(stimeS);
        etime = Long.parseLong(etimeS);
        id = Integer.parseInt(idS);
        maxTime = Math.max(stime, etime);
        minTime = Math.min(stime, etime);
        selectedId = id;
        startItem = new PhotoItem(selectedId, "", "", "", false, null);
      } catch (Exception e) {
        LogUtil.e(e);
        finish();
        return;
      }
    }

    lightTheme = ThemeUtil.isUsingLightTheme(this);

    setContentView(R.layout.show_album_detailpage_fast);

    pager = (GalleryViewPager)findViewById(R.id.gallery);

    overlayView = (ViewGroup)findViewById(R.id.pageInfoLayout);

    infoView = (TextView)findViewById(R.id.infoTv);
    pageView = (TextView)findViewById(R.id.pageTv);
    infoView.setTextColor(ColorUtil.getAccentColor(this));

    menuButton = (CustomHiddenMenuImageView)findViewById(R.id.hiddenMenuButton);
    menuButton.setOnClickListener(this);
    // The 30 dp offset is converted to pixels and applied only when the button takes part in
    // layout.
    int offset = 30;
    // update hidden menu button
    if (menuButton.getVisibility() != View.GONE) {
      int controlHeight = (int)ScreenUtil.convertDpToPixel(this, offset);
      menuButton.animateTopMargin(controlHeight);
    }

    pager.setContainer(this);
    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      // Updates the date and counter labels, for example ( 3/10 ) for the third of ten pages. It
      // also sets the path and note flag that the menus use.
      @Override
      public void onPageSelected(int position) {
        PhotoItem pi = (PhotoItem)adapter.getPhotoItem(position);
        if (pi != null) {
          if (TextUtils.isEmpty(pi.date)) {
            infoView.setText(getString(R.string.ph_album_unknown_date));
          } else {
            infoView.setText(pi.date);
          }
          pageView.setText("( " + (position + 1) + "/" + adapter.getCount() + " )");
          currentPath = pi.filePath;
          currentHasNote = pi.isJpeg;
          scheduleAutoHide();
          showOverlay();
        }
      }

      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {
      }

      @Override
      public void onPageScrollStateChanged(int arg0) {
      }
    });

    maxImageSize = 1024;
    if (ImageViewerApp.getInstance() != null) {
      long ram = DeviceUtil.readAailableRam(ImageViewerApp.getInstance());
      if (ram > 50) {
        maxImageSize = 1600;
      }
    }

    for (int i = 0; i < loaders.length; i++) {
      loaders[i] = new ImageLoaderThread(this, maxImageSize);
      loaders[i].start();
    }

    // The dialog appears after the task starts; stopTask and onPostExecute dismiss it.
    loadTask = new LoadAlbumTask();
    loadTask.startTask(new Void[]{null});
    showProgress(getString(R.string.msg_wait_a_moment));

    handler = new PageHandler(this);

    // Restores the rotation last saved by onRotationChanged, keeping 0 when none was saved.
    rotation = AppPrefs.getIntOr(this, "pref_screen_rotate_key", rotation);

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.album_detail_menu, menu);
    return true;
  }

  /**
   * Every branch needs a non-empty currentPath, so nothing happens before the first page is
   * selected.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.menu_shownote:
      if (!TextUtils.isEmpty(currentPath)) {
        NoteDialogs.showNote(this, currentPath);
      }
      break;
    case R.id.menu_editnote:
      if (!TextUtils.isEmpty(currentPath)) {
        NoteDialogs.editNote(this, currentPath);
      }
      break;
    case R.id.menu_fileinfo:
      if (!TextUtils.isEmpty(currentPath)) {
        NoteDialogs.openFileDetail(this, currentPath);
      }
      break;
    // Opens the file browser on the file's parent folder with the file focused, then closes this
    // viewer; a path that no longer exists is ignored.
    case R.id.menu_open_filepos:
      if (!TextUtils.isEmpty(currentPath)) {
        File fsname = new File(currentPath);
        if (fsname.exists()) {
          Intent intent = new Intent(this, ScrollMain.class);
          intent.putExtra("browserroot", fsname.getParentFile().getAbsolutePath());
          intent.putExtra("startpath", fsname.getParentFile().getAbsolutePath());
          intent.putExtra("file_to_focus", fsname.getName());
          startActivity(intent);
          finish();
        }
      }
      break;
    case R.id.menu_send:
      if (!TextUtils.isEmpty(currentPath)) {
        Util.sendFileToOtherApp(this, new File(currentPath), "");
      }
      break;
    }
    return true;
  }

  /**
   * Runs for both the options menu and the popup, hiding the note entries for pages that are not
   * JPEG.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    menu.findItem(R.id.menu_shownote).setVisible(currentHasNote);
    menu.findItem(R.id.menu_editnote).setVisible(currentHasNote);
    return true;
  }
}
