/*
 * Shows, in a horizontal gallery, every MediaStore image taken on one calendar day, and opens on
 * the image whose ID was passed in. onCreate turns the Year/Month/Day/ID extras into a millisecond
 * range for that day and starts LoadTask. In doInBackground, LoadTask reads the saved folder-name
 * filters from preferences and has PhotoAdapter query MediaStore. onPostExecute then attaches the
 * adapter and selects the target picture. Each gallery selection updates the date and page labels
 * and the filePath/isJpeg fields that the options menu acts on, and the spinner shown at creation
 * is dismissed when loading ends or the activity finishes.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.BitmapUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.Util;

import app.image.DisplayOptions;
import app.image.ImageLoader;
import app.notes.DelimitedSplitter;
import app.notes.NoteDialogs;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import theme.ThemeAttrs;

/**
 * 달력 상세 보기
 */
@Deprecated
public class ShowCalendarDetailActivity extends MyActivity implements DialogInterface.OnCancelListener {

    private AlbumGallery gallery;
    /**
     * Stays null until LoadTask.doInBackground creates it, and it is only attached to the gallery
     * in onPostExecute.
     */
    public PhotoAdapter adapter;
    private TextView infoView;
    private TextView pageView;
    private ProgressDialog progressDialog;

    /**
     * Set by the gallery selection listener; while it is still null or empty, every menu action
     * does nothing.
     */
    private String filePath;
    private boolean isJpeg;
    private LoadTask loadTask;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageSize thumbnailSize;
    private DisplayOptions displayOptions;
    /**
     * Bucket display names that restrict the query; an empty set means no folder condition is
     * added.
     */
    private HashSet checkedFilters;

    /**
     * Carries only the ID of the picture to open on; loadPhotos compares each row's _ID against
     * it.
     */
    private PhotoItem targetItem;
    /**
     * startTime (inclusive) and endTime (exclusive) bound DATE_TAKEN in epoch milliseconds.
     */
    private long startTime;
    private long endTime;
    private int year;
    private int month;
    private int targetId;
    /**
     * Produces a date, an AM/PM marker and a 12-hour time for the info label; loadPhotos uses it
     * on whichever thread runs doInBackground.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd a h:mm");

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Util.changeLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The extras arrive as strings; if any of the four keys is absent, the activity closes
        // before any layout is set.
        if (bundle.containsKey("Year") == false) {
            finish();
            return;
        }
        String strYear = bundle.getString("Year");
        if (bundle.containsKey("Month") == false) {
            finish();
            return;
        }
        String strMonth = bundle.getString("Month");
        if (bundle.containsKey("Day") == false) {
            finish();
            return;
        }
        String strDay = bundle.getString("Day");
        if (bundle.containsKey("ID") == false) {
            finish();
            return;
        }
        String strId = bundle.getString("ID");

        // A null or non-numeric extra makes parseInt throw, so the activity logs the error and
        // finishes.
        try {
            int y = Integer.parseInt(strYear);
            int m = Integer.parseInt(strMonth);
            int d = Integer.parseInt(strDay);
            int id = Integer.parseInt(strId);
            this.year = y;
            this.month = m;
            this.targetId = id;

            // The deprecated Date constructor takes the year minus 1900 and a zero-based month,
            // and gives local midnight; for example m = 3 becomes month index 2.
            Date date = new Date(y - 1900, m - 1, d);
            this.startTime = date.getTime();
            // 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int, so endTime is
            // exactly one day after startTime.
            this.endTime = date.getTime() + 1000 * 60 * 60 * 24;
            // A placeholder whose only meaningful field is the image ID.
            this.targetItem = new PhotoItem(id, "", "", "", false, null);
        } catch (Exception e) {
            LogUtil.e(e);
            finish();
            return;
        }

        setContentView(R.layout.show_album_detailpage);
        gallery = (AlbumGallery) findViewById(R.id.gallery);
        infoView = (TextView) findViewById(R.id.infoTv);
        pageView = (TextView) findViewById(R.id.pageTv);

        // Selection keeps the labels and the menu's target in step; for example, position 2 of 10
        // shows "3/10".
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PhotoItem item = (PhotoItem) adapter.getItem(position);
                if (item != null) {
                    // dateText is empty when DATE_TAKEN could not be parsed in loadPhotos.
                    if (TextUtils.isEmpty(item.dateText)) {
                        infoView.setText(getString(R.string.ph_album_unknown_date));
                    }
                    else {
                        infoView.setText(item.dateText);
                    }
                    pageView.setText((position + 1) + "/" + adapter.getCount());
                    filePath = item.path;
                    isJpeg = item.isJpeg;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Must exist before the task starts, because doInBackground reads and fills it.
        checkedFilters = new HashSet();
        loadTask = new LoadTask();
        loadTask.startTask(new Void[] { null });

        showProgress(getString(R.string.msg_wait_a_moment));

        // Only getView reads these, and getView cannot run before onPostExecute sets the adapter.
        thumbnailSize = new ImageSize(800, 800);
        displayOptions = new DisplayOptions.ImageOptionsBuilder() //
                .cacheInMemory().cacheOnDisc(true).build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.album_detail_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Each action needs filePath to be non-empty, which means some image has been selected.
        switch (item.getItemId()) {
            case R.id.menu_shownote:
                if (!TextUtils.isEmpty(filePath)) {
                    NoteDialogs.showNote(this, filePath);
                }
                break;

            case R.id.menu_editnote:
                if (!TextUtils.isEmpty(filePath)) {
                    NoteDialogs.editNote(this, filePath);
                }
                break;

            // Opens the file browser in the image's folder with the file focused, then closes this
            // screen.
            case R.id.menu_open_filepos:
                if (!TextUtils.isEmpty(filePath)) {
                    File f = new File(filePath);
                    if (f.exists()) {
                        Intent intent = new Intent(this, ScrollMain.class);
                        intent.putExtra("browserroot", f.getParentFile().getAbsolutePath());
                        intent.putExtra("startpath", f.getParentFile().getAbsolutePath());
                        intent.putExtra("file_to_focus", f.getName());
                        startActivity(intent);
                        finish();
                    }
                }
                break;

            case R.id.menu_fileinfo:
                if (!TextUtils.isEmpty(filePath)) {
                    NoteDialogs.openFileDetail(this, filePath);
                }
                break;
            case R.id.menu_send:
                if (!TextUtils.isEmpty(filePath)) {
                    File f = new File(filePath);
                    Util.sendFileToOtherApp(this, f, "");
                }
                break;
        }
        // Returns true for every item ID, including ones not handled here.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Work is stopped only when the activity is really finishing, not on an ordinary pause;
        // the dialog is dismissed and the cursor loop told to stop.
        if (isFinishing()) {
            dismissProgress();
            if (loadTask != null) {
                loadTask.stopTask();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The note actions appear only for JPEG images; isJpeg is false until something is
        // selected.
        menu.findItem(R.id.menu_shownote).setVisible(isJpeg);
        menu.findItem(R.id.menu_editnote).setVisible(isJpeg);
        return true;
    }

    /**
     * Never called in practice while the dialog is shown, because showProgress makes it
     * non-cancelable.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /**
     * Creates at most one dialog; while one exists, later calls are ignored, message included.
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

    /**
     * Clearing the field afterwards lets showProgress create a fresh dialog; an exception from
     * dismiss is only logged.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            progressDialog = null;
        }
    }

    class LoadTask extends CommonTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Filters load from preferences only when the set is empty, so a set that is already
            // filled is kept. Values are joined with "!@#$" and empty tokens are skipped; for
            // example "A!@#$!@#$B" yields A and B.
            if (checkedFilters.size() == 0) {
                SharedPreferences pref = getSharedPreferences("ShowAlbumActivity", MODE_PRIVATE);
                String checkedValue = pref.getString("checked_filter_pref_key", "");
                if (!TextUtils.isEmpty(checkedValue)) {
                    DelimitedSplitter splitter = new DelimitedSplitter(checkedValue, "!@#$");
                    while (splitter.hasMoreTokens()) {
                        String path = splitter.nextToken();
                        if (TextUtils.isEmpty(path)) {
                            continue;
                        }
                        checkedFilters.add(path);
                    }
                }
            }

            // The outer field is assigned before loading starts so that stopTask can reach the
            // adapter's stopped flag during the query.
            adapter = new PhotoAdapter();
            adapter.loadPhotos();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dismissProgress();
            // The dialog is dismissed whether or not the task was cancelled, but a cancelled task
            // never attaches the adapter.
            if (isCancelled()) {
                return;
            }

            gallery.setAdapter(adapter);
            // selectedPosition is the target image's index, or 0 if its ID was not among the rows.
            gallery.setSelection(adapter.selectedPosition);
        }

        /**
         * Setting stopped makes the cursor loop break at its next row, and cancel(true) marks the
         * task cancelled so onPostExecute skips the gallery update.
         */
        public void stopTask() {
            if (adapter != null) {
                adapter.stopped = true;
            }
            cancel(true);
        }
    }

    /**
     * Holds the day's PhotoItems in DATE_TAKEN descending order and binds each one to a gallery
     * cell through the shared ImageLoader.
     */
    private class PhotoAdapter extends BaseAdapter {
        public ArrayList items;
        public boolean stopped = false;
        private LayoutInflater inflater;
        public int selectedPosition = 0;
        private int backgroundResId;
        private ImageView imageView;

        public PhotoAdapter() {
            this.items = new ArrayList();
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // gallery item background from the theme
            TypedArray a = obtainStyledAttributes(ThemeAttrs.Gallery1);
            backgroundResId = a.getResourceId(0, 0);
            a.recycle();
        }

        public void loadPhotos() {
            // Clearing first lets repeated calls start from an empty list.
            items.clear();
            String select;

            ContentResolver cr = getContentResolver();
            String[] coulumns = new String[] {
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.MediaColumns.DATA,
                    MediaStore.Images.ImageColumns.DATE_TAKEN,
                    MediaStore.Images.ImageColumns.MIME_TYPE
            };

            String mediaDate = MediaStore.Images.ImageColumns.DATE_TAKEN;
            // Each bound is quoted by sqlEscapeString; for example startTime 1000 becomes '1000',
            // which the date comparison uses as the boundary.
            select = mediaDate + " >= " + DatabaseUtils.sqlEscapeString(String.valueOf(startTime)) //
                    + " AND " + mediaDate + " < " + DatabaseUtils.sqlEscapeString(String.valueOf(endTime))
                    ;
            // The folder condition is added only for 1 to 19 names; 20 or more means no folder
            // restriction at all. With A and B it appends " AND ( bucket = 'A' OR bucket = 'B' )".
            if (checkedFilters.size() > 0 && checkedFilters.size() < 20) {
                StringBuilder builder = new StringBuilder();
                Iterator iterator = checkedFilters.iterator();
                while (iterator.hasNext()) {
                    builder.append(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                    builder.append(" = ");
                    String filterPath = (String) iterator.next();
                    builder.append(DatabaseUtils.sqlEscapeString(filterPath));
                    if (iterator.hasNext()) {
                        builder.append(" OR ");
                    }
                }
                if (builder.length() > 0) {
                    select += " AND ( ";
                    select += builder.toString();
                    select += " )";
                }
            }

            Cursor c = null;
            try {
                // Rows come newest first, which sets both the gallery order and the counted index
                // of the target.
                c = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        coulumns, select, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
            } catch (Exception e) {
                // On any query exception, the same query is retried with the date range alone; an
                // exception from the retry is not caught here.
                LogUtil.e(e);
                // retry without the folder filter
                c = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        coulumns, mediaDate + " >= " + DatabaseUtils.sqlEscapeString(String.valueOf(startTime)) //
                                + " AND " + mediaDate + " < " + DatabaseUtils.sqlEscapeString(String.valueOf(endTime)), //
                        MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
            }

            // A null cursor leaves items empty, so the gallery shows nothing and selectedPosition
            // stays 0.
            if (c != null) {
                int idColumnIndex = c.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                int dataColumnIndex = c.getColumnIndex(MediaStore.MediaColumns.DATA);
                int dateColumnIndex = c.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                int mimeTypeColumnIndex = c.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE);

                try {
                    int count = 0;
                    while (c.moveToNext()) {
                        // Checked once per row, so a stop takes effect after the current row.
                        if (stopped) {
                            break;
                        }
                        String path = c.getString(dataColumnIndex);
                        int id = c.getInt(idColumnIndex);
                        String strDate = c.getString(dateColumnIndex);
                        String mimeType = c.getString(mimeTypeColumnIndex);
                        // For example, "image/jpeg" counts as JPEG, while a null MIME type does
                        // not.
                        boolean isJpeg = mimeType != null && mimeType.endsWith("jpeg") ? true : false;
                        String dateText;
                        try {
                            // DATE_TAKEN holds epoch milliseconds; a null or non-numeric value
                            // gives empty text, which the listener shows as an unknown date.
                            Date date = new Date(Long.parseLong(strDate));
                            dateText = dateFormat.format(date);
                        } catch (Exception e1) {
                            LogUtil.e(e1);
                            dateText = "";
                        }
                        Bitmap bmp = null;
                        // Only the target row decodes a bitmap, at most 800 px, held softly so the
                        // garbage collector may reclaim it; count equals the row's index in items
                        // because every row adds exactly one item.
                        if (targetItem.imageId == id) {
                            bmp = BitmapUtil.rescaleBitmapCheckNativeAlloc(ShowCalendarDetailActivity.this, path, 800);
                            selectedPosition = count;
                        }
                        PhotoItem item = null;
                        if (bmp != null) {
                            item = new PhotoItem(id, "", path, dateText, isJpeg, new SoftReference<Bitmap>(bmp));
                        }
                        else {
                            item = new PhotoItem(id, "", path, dateText, isJpeg, null);
                        }
                        items.add(item);
                        count++;
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                } catch (OutOfMemoryError e1) {
                    LogUtil.e(e1);
                    DeviceUtil.SystemGc();
                }
                // The cursor is closed on both the normal path and the error path.
                try {
                    c.close();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null, and callers check for null before using the
            // result.
            if (position >= 0 && position < getCount()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout linearLayout;
            // Reuses the recycled cell when the gallery supplies one and inflates a new one only
            // otherwise.
            if (convertView == null) {
                linearLayout = (LinearLayout) inflater.inflate(R.layout.show_album_detailpage_galleryitem, parent, false);
            }
            else {
                linearLayout = (LinearLayout) convertView;
            }

            try {
                imageView = (ImageView) linearLayout.findViewById(R.id.imgView);
                // Resetting to a placeholder first keeps a recycled cell from briefly showing the
                // previous picture while the new one loads.
                imageView.setImageResource(R.drawable.circle_menu_transparent);
                PhotoItem item = (PhotoItem) getItem(position);
                if (item != null) {
                    Uri uri = Uri.fromFile(new File(item.path));
                    imageLoader.displayImage(uri.toString(), imageView, displayOptions, position, thumbnailSize, null);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            } catch (OutOfMemoryError e1) {
                LogUtil.e(e1);
            }

            return linearLayout;
        }
    }

    /**
     * Holds one MediaStore row; title is always empty in this activity, and bitmapRef is set only
     * for the target image.
     */
    private class PhotoItem {
        public int imageId;
        public String title;
        public String path;
        public String dateText;
        public boolean isJpeg;
        public SoftReference bitmapRef;

        public PhotoItem(int imageId, String title, String path, String dateText, boolean isJpeg, SoftReference bitmapRef) {
            this.imageId = imageId;
            this.title = title;
            this.path = path;
            this.dateText = dateText;
            this.isJpeg = isJpeg;
            this.bitmapRef = bitmapRef;
        }
    }
}
