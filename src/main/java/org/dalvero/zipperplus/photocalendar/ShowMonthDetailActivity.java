/*
 * Shows the photos taken in one calendar month in a gallery, starting at the photo whose id came
 * in the intent. onCreate turns the Year, Month and ID extras into a millisecond range from the
 * first of that month up to the first of the next. It then starts PhotoQueryTask behind a spinner.
 * The task reads saved bucket names from preferences, builds a GalleryAdapter and fills it from
 * MediaStore; onPostExecute attaches the adapter and selects the matching position. Each selection
 * updates the date and page labels and sets selectedPath and selectedJpeg, which the options menu
 * acts on.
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
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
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

@Deprecated
public class ShowMonthDetailActivity extends MyActivity implements DialogInterface.OnCancelListener {
  private int year;
  private int month;
  private int itemId;
  /**
   * Millisecond bounds for DATE_TAKEN: rangeStart is inclusive and rangeEnd is exclusive in the
   * query built by loadPhotos.
   */
  private long rangeStart;
  private long rangeEnd;
  private AlbumGallery gallery;
  private TextView infoView;
  private String selectedPath;
  /**
   * Set on each selection; onPrepareOptionsMenu uses it to show or hide the note items.
   */
  private boolean selectedJpeg;
  /**
   * Bucket display names read from preferences; PhotoQueryTask empties and refills it on each run.
   */
  private HashSet filterBuckets;

  /**
   * Created and filled inside doInBackground, attached to the gallery only in onPostExecute, and
   * flagged by stopTask.
   */
  public GalleryAdapter galleryAdapter;
  private ProgressDialog progressDialog;
  private TextView pageView;
  private ImageSize imageSize;
  private DisplayOptions displayOptions;
  private PhotoQueryTask loadTask;
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd a h:mm");
  /**
   * Holds only the id from the intent; loadPhotos compares each row's id against it to find the
   * start position.
   */
  private PhotoItem selectedItem;
  private ImageLoader imageLoader = ImageLoader.getInstance();

  /**
   * One MediaStore row: path comes from the DATA column, dateText is the formatted DATE_TAKEN or
   * "" if that could not be parsed, and jpeg is true when the MIME type ends with "jpeg".
   */
  private class PhotoItem {
    public int id;
    public String name;
    public String path;
    public String dateText;
    public boolean jpeg;
    public SoftReference thumbRef;

    public PhotoItem(int id, String name, String path, String dateText, boolean jpeg, SoftReference thumbRef) {
      super();
      this.id = id;
      this.name = name;
      this.path = path;
      this.dateText = dateText;
      this.jpeg = jpeg;
      this.thumbRef = thumbRef;
    }
  }

  /**
   * Exceptions from dismiss are logged and swallowed, and the field is cleared either way so a
   * later showProgress can create a new dialog.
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

  /**
   * Does nothing while a dialog is already held, so repeated calls never stack spinners; the
   * dialog cannot be cancelled.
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

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Util.changeLanguage(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    Bundle args = this.getIntent().getExtras();
    String yearValue;
    // All three extras are required; if any is missing the activity finishes before any layout is
    // set.
    if (args.containsKey("Year")) {
      yearValue = args.getString("Year");
    } else {
      finish();
      return;
    }

    int iYear = 0;
    String monthValue;
    if (args.containsKey("Month")) {
      monthValue = args.getString("Month");
    } else {
      finish();
      return;
    }

    int iMonth = 0;
    String idValue;
    if (args.containsKey("ID")) {
      idValue = args.getString("ID");
    } else {
      finish();
      return;
    }

    int iId = 0;
    try {
      iYear = Integer.parseInt(yearValue);

      iMonth = Integer.parseInt(monthValue);

      iId = Integer.parseInt(idValue);
      year = iYear;
      month = iMonth;
      itemId = iId;
      // Date takes years since 1900 and zero-based months, so iMonth - 1 is the month itself and
      // iMonth is the next one. For Month "3", start is index 2 (March 1) and end is index 3
      // (April 1), both at local midnight; for Month "12", index 12 rolls over into January of the
      // next year.
      Date startDate = new Date(iYear - 1900, iMonth - 1, 1);
      Date endDate = new Date(iYear - 1900, iMonth, 1);
      rangeStart = startDate.getTime();
      rangeEnd = endDate.getTime();

      selectedItem = new PhotoItem(iId, "", "", "", false, null);
    } catch (Exception e) {
      LogUtil.e(e);
      finish();
      return;
    }

    setContentView(R.layout.show_album_detailpage);

    gallery = (AlbumGallery) findViewById(R.id.gallery);
    infoView = (TextView) findViewById(R.id.infoTv);
    pageView = (TextView) findViewById(R.id.pageTv);

    gallery.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

      public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // getItem returns null for out-of-range positions, hence the check.
        PhotoItem info = (PhotoItem) galleryAdapter.getItem(position);
        if (info != null) {
          if (TextUtils.isEmpty(info.dateText)) {
            infoView.setText(getString(R.string.ph_album_unknown_date));
          } else {
            infoView.setText(info.dateText);
          }
          // Shows a one-based position over the total, e.g. position 0 of 12 reads "1/12".
          pageView.setText((position + 1) + "/" + galleryAdapter.getCount());
          selectedPath = info.path;
          selectedJpeg = info.jpeg;
        }
      }

      public void onNothingSelected(AdapterView parent) {
        // Do nothing.
      }
    });
    filterBuckets = new HashSet();
    loadTask = new PhotoQueryTask();
    // The spinner shown next is dismissed in onPostExecute or in onPause when finishing.
    loadTask.startTask(new Void[] { null });
    showProgress(getString(R.string.msg_wait_a_moment));

    // Used only by getView, which runs only after onPostExecute attaches the adapter.
    imageSize = new ImageSize(800, 800);
    displayOptions = new DisplayOptions.ImageOptionsBuilder().cacheInMemory().cacheOnDisk(true).build();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.album_detail_menu, menu);
    return true;
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    switch (item.getItemId()) {
      // Opens the file browser at the photo's folder with the file focused, then closes this
      // screen; nothing happens if the file no longer exists.
      case R.id.menu_open_filepos:
        if (!TextUtils.isEmpty(selectedPath)) {
          File openFile = new File(selectedPath);
          if (openFile.exists()) {
            Intent intent = new Intent(this, ScrollMain.class);
            intent.putExtra("browserroot", openFile.getParentFile().getAbsolutePath());
            intent.putExtra("startpath", openFile.getParentFile().getAbsolutePath());
            intent.putExtra("file_to_focus", openFile.getName());
            this.startActivity(intent);
            this.finish();
          }
        }
        break;
      case R.id.menu_send:
        if (!TextUtils.isEmpty(selectedPath)) {
          Util.sendFileToOtherApp(this, new File(selectedPath), "");
        }
        break;
      case R.id.menu_fileinfo:
        if (!TextUtils.isEmpty(selectedPath)) {
          NoteDialogs.openFileDetail(this, selectedPath);
        }
        break;
      case R.id.menu_shownote:
        if (!TextUtils.isEmpty(selectedPath)) {
          NoteDialogs.showNote(this, selectedPath);
        }
        break;
      case R.id.menu_editnote:
        if (!TextUtils.isEmpty(selectedPath)) {
          NoteDialogs.editNote(this, selectedPath);
        }
        break;
    }
    // Returns true for every item id, including ones not handled above.
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Cleanup runs only when the activity is finishing; a pause for any other reason leaves the
    // load running.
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
    // Note items are offered only when the selected photo is a JPEG.
    menu.findItem(R.id.menu_shownote).setVisible(selectedJpeg);
    menu.findItem(R.id.menu_editnote).setVisible(selectedJpeg);
    return true;
  }

  class PhotoQueryTask extends CommonTask<Void, Void, Void> {
    /**
     * The adapter flag makes the loadPhotos loop stop at its next row; the adapter may still be
     * null if doInBackground has not reached its creation.
     */
    public void stopTask() {
      if (galleryAdapter != null) {
        galleryAdapter.cancelled = true;
      }
      cancel(true);
    }

    @Override
    protected Void doInBackground(Void... params) {
      // Cleared first so names from an earlier run do not carry over.
      filterBuckets.clear();
      SharedPreferences pref = getSharedPreferences("ShowAlbumActivity", Context.MODE_PRIVATE);
      String checked = pref.getString("checked_filter_pref_key", "");
      if (!TextUtils.isEmpty(checked)) {
        // Empty tokens are skipped, so no empty bucket name ever enters the filter.
        DelimitedSplitter splitter = new DelimitedSplitter(checked, "!@#$");
        while (splitter.hasMoreTokens()) {
          String value = splitter.nextToken();
          if (TextUtils.isEmpty(value)) {
            continue;
          }
          filterBuckets.add(value);
        }
      }
      galleryAdapter = new GalleryAdapter();
      galleryAdapter.loadPhotos();
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      dismissProgress();
      // The spinner is dismissed before this check, so a cancelled run still removes it but does
      // not attach the adapter.
      if (isCancelled()) {
        return;
      }
      gallery.setAdapter(galleryAdapter);
      // Stays 0, the newest photo, when the intent's id was not among the rows.
      gallery.setSelection(galleryAdapter.selectedPosition);
    }
  }

  private class GalleryAdapter extends BaseAdapter {
    public boolean cancelled = false;
    public int selectedPosition = 0;

    public ArrayList items;

    private LayoutInflater inflater;
    private int placeholderResId;
    private ImageView currentThumb;

    public GalleryAdapter() {
      items = new ArrayList();
      inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      // Resource id of the first theme attribute, or 0 if the theme does not define it.
      TypedArray a = obtainStyledAttributes(ThemeAttrs.Gallery1);
      placeholderResId = a.getResourceId(0, 0);
      a.recycle();
    }

    public void loadPhotos() {
      items.clear();
      ContentResolver cr = getContentResolver();
      Cursor cc = null;

      String[] columns = { ImageColumns.BUCKET_DISPLAY_NAME, ImageColumns._ID, ImageColumns.DATA,
          ImageColumns.DATE_TAKEN, ImageColumns.MIME_TYPE };
      // Both bounds are passed as quoted string literals of the millisecond values.
      String sqlQuery = ImageColumns.DATE_TAKEN + " >= " + DatabaseUtils.sqlEscapeString(String.valueOf(rangeStart))
          + " AND " + ImageColumns.DATE_TAKEN + " < " + DatabaseUtils.sqlEscapeString(String.valueOf(rangeEnd));
      // The bucket filter is added only for 1 to 19 names; an empty set or 20 or more names means
      // every bucket is included. For {A, B} it appends " AND ( bucket = 'A' OR bucket = 'B' )",
      // with the real column name in place of bucket.
      if (filterBuckets.size() > 0 && filterBuckets.size() < 20) {
        StringBuilder filterQuery = new StringBuilder();
        Iterator iter = filterBuckets.iterator();
        while (iter.hasNext()) {
          filterQuery.append(ImageColumns.BUCKET_DISPLAY_NAME).append(" = ")
              .append(DatabaseUtils.sqlEscapeString((String) iter.next()));
          if (iter.hasNext()) {
            filterQuery.append(" OR ");
          }
        }

        if (filterQuery.length() > 0) {
          sqlQuery += " AND ( ";
          sqlQuery += filterQuery.toString();
          sqlQuery += " )";
        }
      }

      try {
        // Rows come newest first, which fixes both the gallery order and selectedPosition.
        cc = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, sqlQuery,
            Images.Media.DATE_TAKEN + " DESC");
      } catch (Exception e) {
        // If the query fails, it is run again with only the date range, so every bucket is
        // returned.
        LogUtil.e(e);
        // Retry without the bucket filter
        cc = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
            ImageColumns.DATE_TAKEN + " >= " + DatabaseUtils.sqlEscapeString(String.valueOf(rangeStart)) + " AND "
                + ImageColumns.DATE_TAKEN + " < " + DatabaseUtils.sqlEscapeString(String.valueOf(rangeEnd)),
            Images.Media.DATE_TAKEN + " DESC");
      }
      // A null cursor leaves items empty and the gallery shows nothing.
      if (cc != null) {
        int imageIdColIdx = cc.getColumnIndex(ImageColumns._ID);
        int imageDataColIdx = cc.getColumnIndex(ImageColumns.DATA);
        int imageDateColIdx = cc.getColumnIndex(ImageColumns.DATE_TAKEN);
        int imageMimeColIdx = cc.getColumnIndex(ImageColumns.MIME_TYPE);
        String data;
        int id;
        String dateText;
        try {
          int posIdx = 0;
          while (cc.moveToNext()) {
            // Checked once per row; items keeps whatever was read before the stop.
            if (cancelled) {
              break;
            }
            data = cc.getString(imageDataColIdx);
            id = cc.getInt(imageIdColIdx);
            String dateStr = cc.getString(imageDateColIdx);
            String mime = cc.getString(imageMimeColIdx);
            // For example "image/jpeg" gives true; a null MIME type gives false.
            boolean jpeg = mime != null && mime.endsWith("jpeg");
            dateText = "";
            try {
              // A null or non-numeric DATE_TAKEN leaves dateText as "", which the selection
              // listener shows as the unknown-date string.
              dateText = dateFormat.format(new Date(Long.parseLong(dateStr)));
            } catch (Exception e) {
              LogUtil.e(e);
            }

            // If the id appears more than once, the last matching position wins.
            if (selectedItem.id == id) {
              selectedPosition = posIdx;
            }

            PhotoItem item = new PhotoItem(id, "", data, dateText, jpeg, null);
            items.add(item);
            posIdx++;
          }
        } catch (Exception e) {
          LogUtil.e(e);
        } catch (OutOfMemoryError ome) {
          LogUtil.e(ome);
          DeviceUtil.SystemGc();
        }
        // Closed in its own try so the cursor is released even after the loop fails.
        try {
          cc.close();
        } catch (Exception e) {
          LogUtil.e(e);
        }
      }
    }

    public int getCount() {
      return items.size();
    }

    public Object getItem(int position) {
      return (position >= 0 && position < getCount()) ? items.get(position) : null;
    }

    public long getItemId(int position) {
      // The position doubles as the item id.
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      LinearLayout layout;
      // Reuses convertView when given one and only inflates a new row layout otherwise.
      if (convertView == null) {
        layout = (LinearLayout) inflater.inflate(R.layout.show_album_detailpage_galleryitem, parent, false);
      } else {
        layout = (LinearLayout) convertView;
      }
      try {
        currentThumb = (ImageView) layout.findViewById(R.id.imgView);
        // Cleared before the image loader fills it, so a reused view does not briefly show the
        // previous photo.
        currentThumb.setImageResource(R.drawable.circle_menu_transparent);
        final PhotoItem item = (PhotoItem) getItem(position);
        if (item != null) {
          File file = new File(item.path);
          Uri imgUri = Uri.fromFile(file);
          // Loads the file URI into the view, asking for an 800x800 size with memory and disk
          // caching.
          imageLoader.displayImage(imgUri.toString(), currentThumb, displayOptions, position, imageSize, null);
        }
      } catch (Exception e) {
        LogUtil.e(e);
      } catch (OutOfMemoryError oome) {
        LogUtil.e(oome);
      }
      return layout;
    }
  }
}
