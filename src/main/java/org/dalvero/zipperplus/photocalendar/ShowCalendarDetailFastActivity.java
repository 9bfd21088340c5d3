/*
 * Shows the media-store images taken on one calendar day as a swipeable pager, opening at the
 * photo whose id the launching intent names. onCreate turns the day into a millisecond range,
 * starts three image loader threads and runs a LoadImagesTask. That task reads saved bucket
 * filters, has PhotoPagerAdapter query the media store into PhotoEntry items, then attaches the
 * adapter and jumps to the target photo. Fragments report zoom and rotation back through
 * GalleryListener: zoom becomes timed overlay text via ActivityHandler, and rotation is saved to
 * preferences and per path. Page changes set currentPath and currentHasNote, which both menus read
 * to act on the shown file.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import java.util.HashSet;
import java.util.Iterator;

import app.notes.DelimitedSplitter;
import app.notes.NoteDialogs;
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
import pager.FragmentPagerBase;
import prefs.AppPrefs;
import settings.AppSettings;

public class ShowCalendarDetailFastActivity extends BaseShowDetailFastActivity implements DialogInterface.OnCancelListener, GalleryListener, View.OnClickListener {
    /**
     * Only the id matters after onCreate: it is copied into initialEntry, and loadItems matches it
     * to pick the starting page.
     */
    private int targetId;//현재의 사진 Id
    private int year, month;//날자
    private long rangeStart;
    /**
     * rangeStart is local midnight of the requested day and rangeEnd is exactly 86,400,000 ms
     * later; loadItems includes start and excludes end.
     */
    private long rangeEnd;//target의 날자-00:00:00 ~ 23:59:59
    private PhotoEntry initialEntry;

    private GalleryViewPager pager;
    private TextView infoText;
    private TextView pageText;
    private CustomHiddenMenuImageView hiddenMenuButton;

    public PhotoPagerAdapter adapter;
    /**
     * Bucket display names to restrict the query to; it is filled from shared preferences by
     * LoadImagesTask only while empty.
     */
    private HashSet filterBuckets;
    /**
     * Raised to 1600 in onCreate when DeviceUtil reports more than 50 available RAM; each loader
     * thread is built with it.
     */
    private int decodeSize = 1024;

    private String currentPath;
    private boolean currentHasNote;

    /**
     * Fixed pool of three threads, created and started in onCreate and handed out in turn by
     * nextLoader.
     */
    private ImageLoaderThread[] loaders = new ImageLoaderThread[3];
    private int loaderIndex = 0;
    private LoadImagesTask loadTask;
    private int rotation = 0;

    private boolean lightTheme = false;

    private ActivityHandler handler;

    /**
     * One pager page; entries created in this activity always get an empty bucket and a null
     * bitmapRef, so only id, path, date and hasNote carry data.
     */
    private class PhotoEntry {
        public PhotoEntry(int id, String bucket, String path, String date, boolean hasNote, SoftReference ref) {
            this.id = id;
            this.bucket = bucket;
            this.path = path;
            this.date = date;
            this.hasNote = hasNote;
            this.bitmapRef = ref;
        }

        public int id;//_id
        public String bucket;//bucket_display_name
        public String path;//_data
        public String date;//Date Taken
        public boolean hasNote;
        public SoftReference bitmapRef;
    }

    /**
     * Silently does nothing when no fragment is live at that position, for example a page already
     * destroyed by the pager.
     */
    private void setFragmentText(String text, int pos) {
        ImageViewerFragment fragment = this.getFragment(pos);
        if (fragment != null) {
            fragment.setZoomText(text);
        }
    }

    private void setFragmentFlag(boolean isVisible, int pos) {
        // Clearing pending RESET_TEXT first means a fresh SHOW_TEXT restarts the hide timer
        // instead of an older one hiding the controls early.
        handler.removeMessages(ActivityHandler.RESET_TEXT);
        ImageViewerFragment fragment = this.getFragment(pos);
        if (fragment != null) {
            fragment.setControlsVisible(isVisible);
        }
    }

    /**
     * Returns null when the adapter is not built yet, the position is not instantiated, or the
     * cast fails; failures are logged and not thrown.
     */
    private ImageViewerFragment getFragment(int pos) {
        ImageViewerFragment fragment = null;
        try {
            if (adapter != null) {
                fragment = (ImageViewerFragment) adapter.getFragment(pos);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return fragment;
    }


    private void dismissProgress() {
        // The field is nulled even if dismiss throws, so a later showProgress can create a new
        // dialog.
        if (this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            this.progressDialog = null;
        }
    }

    private ProgressDialog progressDialog;

    private void showProgress(String msg) {
        // Creates at most one dialog at a time; a call while one is showing keeps the old message.
        if (this.progressDialog == null) {
            this.progressDialog = ProgressDialogX.createProgressDialog(this);
            this.progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setMessage(msg);
            // Not cancelable, so onCancel below is never expected to run from user action.
            this.progressDialog.setCancelable(false);
            this.progressDialog.setOnCancelListener(this);
            this.progressDialog.show();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onZoomChanged(float zoom, int pos) {
        // The handler is null before onCreate finishes and after onDestroy, so zoom events in
        // those windows are dropped.
        if (this.handler != null) {
            // Removing both pending messages collapses rapid zoom changes into the latest value
            // and restarts the three-second display.
            this.handler.removeMessages(ActivityHandler.SHOW_TEXT);
            this.handler.removeMessages(ActivityHandler.RESET_TEXT);
            // Adds 0.05, scales by ten and truncates to round to one decimal: zoom 1.26 gives
            // 1.31, then 13.1, then 13, then 1.3, shown as "x1.3".
            double tmp = zoom + 0.05;
            tmp *= 10.0;
            float rounded = (int) tmp / 10.0f;
            Message msg = this.handler.obtainMessage(ActivityHandler.SHOW_TEXT, "x" + rounded);
            msg.arg1 = pos;
            this.handler.sendMessage(msg);
        }
    }

    @Override
    public void onRotationChanged(int rotation, int pos) {
        // The rotation is kept for the activity, saved as the default for later launches, and
        // recorded for this page's file so a recreated fragment gets it back.
        this.rotation = rotation;
        AppPrefs.setIntPref(this, "pref_screen_rotate_key", rotation);
        if (this.adapter != null) {
            this.adapter.rememberPosition(rotation, pos);
        }
    }

    @Override
    public ImageLoaderThread nextLoader() {
        ImageLoaderThread thread;
        // Synchronized because fragments may ask for loaders concurrently; the index wraps so
        // calls return threads 0, 1, 2, 0, 1 and so on.
        synchronized (this) {
            if (this.loaderIndex >= this.loaders.length) {
                this.loaderIndex = 0;
            }
            thread = this.loaders[this.loaderIndex];
            this.loaderIndex += 1;
        }
        return thread;
    }

    @Override
    public void onClick(View v) {
        try {
            if (v == this.hiddenMenuButton) {
                // Vibration depends on the global setting; the popup opens either way.
                if (AppSettings.getInstance().vibrateOnTouch)
                    DeviceUtil.longPressVibrate();
                this.showPopupMenu(v);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } catch (Error err) {
            LogUtil.e(err);
        }
    }

    private void showPopupMenu(View v) {
        PopupMenu popup;
        // On Android 7 and later with the dark theme, the popup is built on a themed wrapper
        // context so its style matches.
        if (!this.lightTheme && LollipopFileUtils.isAndroid7()) {// Android N + dark theme
            Context wrapper = new ContextThemeWrapper(this, R.style.AC_Dark_PopupMenu);
            popup = new PopupMenu(wrapper, v);
        } else {
            popup = new PopupMenu(this, v);
        }
        // Popup items go through the same handler as the options menu, and the popup is prepared
        // by onPrepareOptionsMenu so note items follow currentHasNote.
        popup.setOnMenuItemClickListener(item -> {
            this.onOptionsItemSelected(item);
            return true;
        });
        popup.inflate(R.menu.album_detail_menu);
        this.onPrepareOptionsMenu(popup.getMenu());
        popup.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Util.changeLanguage(this);
    }

    /**
     * Creates the adapter in onPreExecute, fills it in doInBackground and attaches it in
     * onPostExecute; stopTask can end any of these steps early.
     */
    class LoadImagesTask extends CommonTask<Void, Void, Void> {
        boolean stopped = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (this.stopped) {
                return;
            }

            // The adapter is built before doInBackground runs so loadItems has a target; if
            // stopTask already ran, it stays null and later steps return early.
            adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Saved filters are only read when none are set; entries are separated by the literal
            // "!@#$" and empty pieces are skipped.
            if (filterBuckets.size() == 0) {
                Context context = ShowCalendarDetailFastActivity.this;
                SharedPreferences preferences = context.getSharedPreferences("ShowAlbumActivity", Context.MODE_PRIVATE);
                String checkedFilters = preferences.getString("checked_filter_pref_key", "");
                if (!TextUtils.isEmpty(checkedFilters)) {
                    DelimitedSplitter parser = new DelimitedSplitter(checkedFilters, "!@#$");
                    while (parser.hasMoreTokens()) {
                        String item = parser.nextToken();
                        if (!TextUtils.isEmpty(item)) {
                            filterBuckets.add(item);
                        }
                    }
                }
            }

            if (this.stopped) {
                return null;
            }

            // Fills adapter.items and currentIndex; the cancelled flag set by stopTask can end the
            // loop partway.
            adapter.loadItems();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog is dismissed even when stopped, so it never outlives the task.
            dismissProgress();
            if (this.stopped || this.isCancelled()) {
                return;
            }

            pager.setAdapter(adapter);
            // Keeps two pages on each side alive, so up to five fragments sit in the fragments map
            // at once.
            pager.setOffscreenPageLimit(2);
            // currentIndex is the position of the intent's photo, or 0 when it was not among the
            // loaded rows.
            pager.setCurrentItem(adapter.currentIndex);
        }

        public void stopTask() {
            // Repeat calls do nothing; the first sets both flags so doInBackground and the
            // loadItems loop stop at their next check.
            if (!this.stopped) {
                this.stopped = true;
                if (adapter != null) {
                    adapter.cancelled = true;
                }
                // Passing false asks the task to stop without interrupting work already running.
                this.cancel(false);
                // The dialog is dismissed on the UI thread because stopTask may be called from
                // elsewhere; a finishing activity is skipped.
                ShowCalendarDetailFastActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing())
                            return;

                        dismissProgress();
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getIntent().getExtras();

        // All four extras, Year, Month, Day and ID, are required as strings; a missing key closes
        // the activity before any view is built.
        if (!bundle.containsKey("Year")) {
            finish();
            return;
        }
        String y = bundle.getString("Year");
        if (!bundle.containsKey("Month")) {
            finish();
            return;
        }
        String m = bundle.getString("Month");

        if (!bundle.containsKey("Day")) {
            finish();
            return;
        }
        String d = bundle.getString("Day");

        if (!bundle.containsKey("ID")) {
            finish();
            return;
        }
        String idText = bundle.getString("ID");
        // Any non-numeric extra throws here, which is logged and closes the activity.
        try {
            int year = Integer.parseInt(y);
            int month = Integer.parseInt(m);
            int day = Integer.parseInt(d);
            int id = Integer.parseInt(idText);

            this.year = year;
            this.month = month;
            this.targetId = id;//This is just for opening a specific photo
            // Date takes years since 1900 and a zero-based month, so Month "1" becomes index 0;
            // the result is local midnight of that day.
            Date d0 = new Date(year - 1900, month - 1, day);//month=January = 0!
            rangeStart = d0.getTime();
            rangeEnd = d0.getTime() + 86400 * 1000;

            // Only the id is meaningful here; loadItems compares it with each row to find the
            // start page.
            this.initialEntry = new PhotoEntry(id, "", "", "", false, null);
        } catch (Exception e) {
            LogUtil.e(e);
            finish();
            return;
        }

        this.lightTheme = ThemeUtil.isUsingLightTheme(this);
        this.setContentView(R.layout.show_album_detailpage_fast);
        this.pager = (GalleryViewPager) findViewById(R.id.gallery);
        this.infoText = (TextView) findViewById(R.id.infoTv);
        this.pageText = (TextView) findViewById(R.id.pageTv);

        this.infoText.setTextColor(ColorUtil.getAccentColor(this));

        this.overlayView = (ViewGroup) findViewById(R.id.pageInfoLayout);
        this.hiddenMenuButton = (CustomHiddenMenuImageView) findViewById(R.id.hiddenMenuButton);
        this.hiddenMenuButton.setOnClickListener(this);
        // The 30 dp top margin is animated only when the button is not gone.
        if (this.hiddenMenuButton.getVisibility() != View.GONE) {
            int margin = (int) ScreenUtil.convertDpToPixel(this, 30.0F);
            this.hiddenMenuButton.animateTopMargin(margin);
        }

        pager.setContainer(this);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // getItemAt returns null for positions outside the list, so the overlay is left
                // unchanged then.
                PhotoEntry entry = (PhotoEntry) adapter.getItemAt(position);
                if (entry != null) {
                    if (TextUtils.isEmpty(entry.date)) {
                        infoText.setText(getString(R.string.ph_album_unknown_date));
                    } else {
                        infoText.setText(entry.date);
                    }
                    // Shown one-based, so the first of twelve photos reads "( 1/12 )".
                    pageText.setText("( " + (position + 1) + "/" + adapter.getCount() + " )");
                    // These two fields drive both menus, so they always describe the page last
                    // selected.
                    currentPath = entry.path;
                    currentHasNote = entry.hasNote;
                    scheduleAutoHide();
                    showOverlay();
                }
            }
        });//end: setOnPageChangeListener

        this.filterBuckets = new HashSet();
        this.decodeSize = 1024;
        if (ImageViewerApp.getInstance() != null) {
            long mem = DeviceUtil.readAailableRam(ImageViewerApp.getInstance());
            if (mem > 50) {
                this.decodeSize = 1600;
            }
        }
        // Threads start before the load task so fragments created after the adapter is attached
        // find running loaders in nextLoader.
        for (int i = 0; i < loaders.length; i++) {
            this.loaders[i] = new ImageLoaderThread(this, this.decodeSize);
            this.loaders[i].start();
        }

        this.loadTask = new LoadImagesTask();
        // The progress dialog is shown after the task starts and is dismissed by onPostExecute or
        // stopTask.
        this.loadTask.startTask(new Void[]{null});
        this.showProgress(getString(R.string.msg_wait_a_moment));
        // The handler is created last, so zoom events arriving before this point are ignored by
        // the null check in onZoomChanged.
        this.handler = new ActivityHandler(this);
        // A rotation saved by an earlier session replaces the default 0.
        this.rotation = AppPrefs.getIntOr(this, "pref_screen_rotate_key", this.rotation);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.album_detail_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.dismissProgress();

        // Stopping the task sets the adapter's cancelled flag, which ends a media-store scan still
        // in progress.
        if (this.loadTask != null) {
            this.loadTask.stopTask();
        }
        if (this.loaders != null) {
            for (int i = 0; i < this.loaders.length; i++) {
                if (this.loaders[i] != null) {
                    this.loaders[i].stopLoading(false);
                }
            }
        }
        // Pending zoom text and hide messages are removed so none is delivered after the activity
        // is destroyed.
        if (this.handler != null) {
            this.handler.removeMessages(ActivityHandler.SHOW_TEXT);
            this.handler.removeMessages(ActivityHandler.RESET_TEXT);
        }
        this.handler = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every action needs a non-empty currentPath; the two note actions also need
        // currentHasNote. All items, handled or not, return true.
        switch (item.getItemId()) {
            case R.id.menu_editnote:
                if (this.currentHasNote && !TextUtils.isEmpty(this.currentPath)) {
                    NoteDialogs.editNote(this, this.currentPath);
                }
                break;
            case R.id.menu_shownote:
                if (this.currentHasNote && !TextUtils.isEmpty(this.currentPath)) {
                    NoteDialogs.showNote(this, this.currentPath);
                }
                break;
            case R.id.menu_send:
                if (!TextUtils.isEmpty(this.currentPath)) {
                    Util.sendFileToOtherApp(this, new File(this.currentPath), "");
                }
                break;
            case R.id.menu_fileinfo:
                if (!TextUtils.isEmpty(this.currentPath)) {
                    NoteDialogs.openFileDetail(this, this.currentPath);
                }
                break;
            // Opens the file browser at the photo's folder with the file focused, then closes this
            // viewer; nothing happens if the file no longer exists.
            case R.id.menu_open_filepos:
                if (!TextUtils.isEmpty(this.currentPath)) {
                    File file = new File(this.currentPath);
                    if (file.exists()) {
                        Intent it = new Intent(this, ScrollMain.class);
                        it.putExtra("browserroot", file.getParentFile().getAbsolutePath());
                        it.putExtra("startpath", file.getParentFile().getAbsolutePath());
                        it.putExtra("file_to_focus", file.getName());
                        this.startActivity(it);
                        finish();
                    }
                }
                break;
        }//end:switch
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item;
        item = menu.findItem(R.id.menu_shownote);
        item.setVisible(this.currentHasNote);

        item = menu.findItem(R.id.menu_editnote);
        item.setVisible(this.currentHasNote);
        return true;
    }

    /**
     * Static and holding the activity weakly, so delayed messages do not keep a destroyed activity
     * alive; messages for a finishing or collected activity are dropped.
     */
    static class ActivityHandler extends Handler {
        WeakReference activityRef;

        ActivityHandler(ShowCalendarDetailFastActivity a) {
            this.activityRef = new WeakReference(a);
        }

        @Override
        public void handleMessage(Message msg) {
            ShowCalendarDetailFastActivity activity = (ShowCalendarDetailFastActivity) this.activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    // SHOW_TEXT carries the zoom text in obj and the page in arg1; it shows the
                    // text and controls, then schedules RESET_TEXT for the same page three seconds
                    // later.
                    case SHOW_TEXT:
                        if (msg.obj instanceof String) {
                            final String text = (String) msg.obj;
                            if (!TextUtils.isEmpty(text)) {
                                activity.setFragmentText(text, msg.arg1);
                                activity.setFragmentFlag(true, msg.arg1);
                                Message msg2 = this.obtainMessage(ActivityHandler.RESET_TEXT, msg.arg1, 0);
                                this.sendMessageDelayed(msg2, 3000);
                            }
                        }
                        break;
                    // Hides the controls of the page in arg1 once the delay passes without a newer
                    // zoom change.
                    case RESET_TEXT:
                        activity.setFragmentFlag(false, msg.arg1);
                        break;
                }//end:switch
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }//end:handleMessage

        public static final int SHOW_TEXT = 1;
        public static final int RESET_TEXT = 2;
    }//end:class ActivityHandler

    /**
     * Holds the day's photo list and maps pager positions to live fragments; positions maps each
     * file path to its last rotation.
     */
    private class PhotoPagerAdapter extends FragmentPagerBase {
        public int currentIndex = 0;
        /**
         * Set by stopTask and checked once per row in loadItems.
         */
        public boolean cancelled = false;

        private SparseArray fragments;
        private HashMap positions;

        public ArrayList items;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragments = new SparseArray();
            this.positions = new HashMap();
            this.items = new ArrayList();
        }

        public Object getItemAt(int idx) {
            if (idx < 0 || idx >= this.getCount())
                return null;
            return this.items.get(idx);
        }

        public Fragment getFragment(int pos) {
            // Returns null for positions without a live fragment, since destroyItem removes them.
            return (Fragment) this.fragments.get(pos);
        }

        public void loadItems() {
            this.items.clear();

            ContentResolver mContentResolver = ShowCalendarDetailFastActivity.this.getContentResolver();
            String imageColumns[] = new String[]{MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE};
            // The day range is inclusive at the start and exclusive at the end, with both bounds
            // passed as escaped string literals.
            String whereClause = MediaStore.Images.Media.DATE_TAKEN + " >= " + DatabaseUtils.sqlEscapeString(String.valueOf(rangeStart)) + " AND " + MediaStore.Images.Media.DATE_TAKEN + " < " + DatabaseUtils.sqlEscapeString(String.valueOf(rangeEnd));
            String filteredClause = whereClause;
            // Buckets are applied only for one to nineteen names; with none, or twenty or more,
            // the query uses the date range alone.
            if (filterBuckets.size() > 0 && filterBuckets.size() < 20) {
                StringBuilder bucketFilter = new StringBuilder();
                Iterator it = filterBuckets.iterator();
                // Builds "name = 'a' OR name = 'b'" with each name escaped, and the result is
                // ANDed onto the date clause in parentheses.
                while (it.hasNext()) {
                    bucketFilter.append(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    bucketFilter.append(" = ");
                    bucketFilter.append(DatabaseUtils.sqlEscapeString((String) it.next()));
                    if (it.hasNext()) {
                        bucketFilter.append(" OR ");//or
                    }
                }//end:while
                if (bucketFilter.length() > 0) {
                    filteredClause += " AND ( ";
                    filteredClause += bucketFilter.toString();
                    filteredClause += " )";
                }
            }//end:if
            Cursor imagecursor = null;
            try {
                // Newest photos come first; if the filtered query throws, it is retried once with
                // the date clause alone.
                imagecursor = MediaStore.Images.Media.query(mContentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, filteredClause, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
            } catch (Exception e) {
                LogUtil.e(e);
                // retry without the bucket filter
                imagecursor = MediaStore.Images.Media.query(mContentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, whereClause, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
            }
            if (imagecursor != null) {
                int idx_id = imagecursor.getColumnIndex(MediaStore.Images.Media._ID);
                int idx_data = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int idx_date = imagecursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                int idx_mime = imagecursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);

                try {
                    int itemIndex = 0;
                    while (imagecursor.moveToNext()) {
                        // Stopping mid-scan keeps the rows read so far, so the list may be
                        // partial.
                        if (this.cancelled) {
                            break;
                        }
                        String _data = imagecursor.getString(idx_data);
                        int _id = imagecursor.getInt(idx_id);
                        String dateString = imagecursor.getString(idx_date);
                        String mimeType = imagecursor.getString(idx_mime);
                        boolean hasNote = false;
                        // hasNote is true for any row whose MIME type ends with "jpeg", so the
                        // note menu items appear only for JPEG images.
                        if (mimeType != null && mimeType.endsWith("jpeg")) {
                            hasNote = true;
                        }
                        String dateStr = "";
                        // A date that fails to parse or format leaves dateStr empty, and
                        // onPageSelected then shows the unknown-date text.
                        try {
                            Date date = new Date(Long.parseLong(dateString));
                            dateStr = ShowCalendarDetailFastActivity.this.dateFormat.format(date);
                        } catch (Exception ee) {
                            LogUtil.e(ee);
                        }
                        // When several rows share the target id, the last match wins; when none
                        // match, currentIndex stays 0.
                        if (initialEntry.id == _id) {
                            this.currentIndex = itemIndex;
                        }
                        PhotoEntry entry = new PhotoEntry(_id, "", _data, dateStr, hasNote, null);
                        this.items.add(entry);
                        itemIndex += 1;
                    }
                } catch (Exception e2) {
                    LogUtil.e(e2);
                } catch (OutOfMemoryError err) {
                    LogUtil.e(err);
                    DeviceUtil.SystemGc();
                }
                try {
                    imagecursor.close();
                } catch (Exception e3) {
                    LogUtil.e(e3);
                }
            }//end:if
        }//end:loadItems

        public void rememberPosition(int rotation, int pos) {
            // Positions outside the list are ignored; the rotation is keyed by file path, so it
            // follows the file rather than the page index.
            if (pos >= 0 && pos < this.items.size()) {
                PhotoEntry entry = (PhotoEntry) this.items.get(pos);
                this.positions.put(entry.path, Integer.valueOf(rotation));
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the fragment here keeps getFragment from returning a page the pager has
            // already torn down.
            this.fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Fragment getItem(int index) {
            // Passes the rotation remembered for this file, or -1 when none was recorded.
            Integer savedPosition = (Integer) positions.get(((PhotoEntry) items.get(index)).path);
            int m = (savedPosition != null) ? savedPosition : -1;

            return ImageViewerFragment.newInstance(ShowCalendarDetailFastActivity.this, ((PhotoEntry) items.get(index)).path, index, m);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Every fragment the pager creates or restores passes through here, so it is recorded
            // under its position for getFragment.
            final Fragment fragment = (Fragment) super.instantiateItem(container, position);
            this.fragments.put(position, fragment);
            return fragment;
        }
    }
}
