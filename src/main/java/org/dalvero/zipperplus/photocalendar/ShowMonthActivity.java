/*
 * Shows the device's photos as a list of months grouped under year headers, and opens a month's
 * photo grid when a row or its thumbnail is tapped. onCreate starts LoadMonthTask and shows a
 * cancelable spinner. On a worker thread the task loads the saved bucket-name filters into
 * checkedFilters, builds a MonthAdapter and calls loadItems. loadItems queries MediaStore in four
 * parallel slices, joins them in order and folds the records into year and month rows.
 * onPostExecute then attaches the adapter to the list unless the task was cancelled, and leaving
 * the activity while it is finishing stops the task.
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
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Util;

import io.reactivex.rxjava3.core.Observable;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import dialog.ResultCallback2;
import app.image.DisplayOptions;
import io.reactivex.rxjava3.schedulers.Schedulers;
import app.notes.DelimitedSplitter;
import app.dialog.DialogHelper2;

public class ShowMonthActivity extends BasePhotoCalendarActivity implements DialogInterface.OnCancelListener, View.OnClickListener {

    /**
     * Does nothing, but callers still build their message strings before calling it.
     */
    public static void log(String msg) {
        // No-op debug log.
    }

    public MonthAdapter adapter;

    private ListView listView;

    private ProgressDialog progressDialog;
    /**
     * Formats each MonthItem's timestamp into formattedDate, giving for example "2023-05-14 PM
     * 3:07".
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd a h:mm");
    private LoadMonthTask loadTask;
    private ImageSize thumbnailSize;
    private DisplayOptions displayOptions;
    /**
     * Bucket display names that limit the photo query; LoadMonthTask fills it from preferences and
     * loadItems reads it on the same worker thread.
     */
    private HashSet checkedFilters;

    /**
     * Clears the field even if dismiss throws, so a later showProgressDialog can create a fresh
     * dialog.
     */
    private void dismissProgressDialog() {
        if (this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            this.progressDialog = null;
        }
    }

    /**
     * Does nothing while a dialog is already showing; cancelling it with back routes to onCancel
     * on this activity.
     */
    private void showProgressDialog(String msg) {
        if (this.progressDialog == null) {
            this.progressDialog = ProgressDialogX.createProgressDialog(this);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setMessage(msg);
            this.progressDialog.setCancelable(true);
            this.progressDialog.setOnCancelListener(this);
            this.progressDialog.show();
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancelling the spinner does not stop loading by itself; only a "yes" in the confirm dialog
     * finishes the activity, and onPause then stops the task.
     */
    public void onCancel(DialogInterface arg0) {
        DialogHelper2.showYesNoDialog(ShowMonthActivity.this, getString(R.string.notice), getString(R.string.ph_album_msg_want_to_cancel_close),
                new ResultCallback2() {
                    @Override
                    public void run(Object result) {
                        if (result != null && (boolean) result)
                            ShowMonthActivity.this.finish();
                    }
                });
    }

    public void onClick(View v) {
        if (v instanceof ImageView) {
            // A thumbnail tagged with its row opens that month, as a click on the row does.
            Object tag = v.getTag();
            if (tag instanceof MonthItem) {
                MonthItem mi = (MonthItem) tag;
                openMonth(String.valueOf(mi.year), String.valueOf(mi.month), String.valueOf(mi.mediaId));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Util.changeLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_month_listpage);
        checkedFilters = new HashSet();
        listView = (ListView) findViewById(R.id.album_list);
        // The adapter is attached to the list only in onPostExecute, so there are no rows to click
        // until loading has finished.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MonthItem mi = (MonthItem) adapter.getItem(position);
                if (mi != null) {
                    openMonth(String.valueOf(mi.year), String.valueOf(mi.month), String.valueOf(mi.mediaId));
                }
            }
        });
        loadTask = new LoadMonthTask(this);
        loadTask.startTask(new Void[]{null});
        showProgressDialog(getString(R.string.msg_wait_a_moment));
        // The 90 dp thumbnail edge is converted to pixels so the size matches the screen density.
        int thumbnailSizeDP = (int) ScreenUtil.convertDpToPixel(this, 90);
        thumbnailSize = new ImageSize(thumbnailSizeDP, thumbnailSizeDP);
        displayOptions = new DisplayOptions.ImageOptionsBuilder().cacheInMemory().cacheOnDisk(true).build();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a finishing activity tears down the dialog and task; an ordinary pause, such as a
        // rotation-free trip to another app, lets loading carry on.
        if (isFinishing()) {
            dismissProgressDialog();
            if (loadTask != null)
                loadTask.stopTask();
        }
    }

    /**
     * Only year and month go into the bundle, as strings under the keys "Year" and "Month".
     */
    private void openMonth(String year, String month, String mediaId) {
        Intent intent = new Intent(this, ShowMonthGridActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Bundle b = new Bundle();
        b.putString("Year", year);
        b.putString("Month", month);
        intent.putExtras(b);
        startActivity(intent);
    }

    @Override
    public void showOptionMenu(View view) {

    }

    /**
     * Runs the filter loading and adapter building off the UI thread and hands the adapter to the
     * list when done.
     */
    class LoadMonthTask extends CommonTask {

        Context context = null;

        LoadMonthTask(Context context) {
            this.context = context;
        }

        /**
         * Forwards the untyped call to the Void overload below, casting the parameters and result.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return doInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((Void) result);
        }

        /**
         * Setting the adapter's cancelled flag lets the cursor loops and the grouping loop stop
         * early, since cancel alone does not break them out.
         */
        public void stopTask() {
            if (adapter != null)
                adapter.cancelled = true;
            cancel(true);
        }

        /**
         * An empty or missing preference leaves checkedFilters empty, which means all buckets are
         * queried; empty tokens are skipped.
         */
        protected Void doInBackground(Void... params) {
            checkedFilters.clear();
            SharedPreferences prefs = getSharedPreferences("ShowAlbumActivity", MODE_PRIVATE);
            String savedChecked = prefs.getString("checked_filter_pref_key", "");
            if (!TextUtils.isEmpty(savedChecked)) {
                DelimitedSplitter ds = new DelimitedSplitter(savedChecked, "!@#$");
                while (ds.hasMoreTokens()) {
                    String filter = ds.nextToken();
                    if (TextUtils.isEmpty(filter))
                        continue;
                    checkedFilters.add(filter);
                }
            }
            // The adapter is created on the worker thread and stored in the field straight away so
            // stopTask can reach its cancelled flag.
            adapter = new MonthAdapter(context);
            long st = System.currentTimeMillis();
            // A failure is logged and the adapter keeps whatever rows were added before it.
            try {
                adapter.loadItems();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            long et = System.currentTimeMillis();
            log("consumeTime = " + ((et - st) / 1000L));
            return null;
        }

        /**
         * The dialog is dismissed before the cancel check so it never lingers; a cancelled task
         * leaves the list without an adapter.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            if (isCancelled())
                return;
            listView.setAdapter(adapter);
        }

    }

    /**
     * Holds one flat list in which year header rows and month rows are interleaved in date order,
     * and uses separatorPositions to tell them apart.
     */
    private class MonthAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private TextView separatorView;
        private TextView nameView;
        private TextView sizeView;
        private ImageView icon;
        private ArrayList items;
        public boolean cancelled = false;
        private final int thumbWidth;
        private final int thumbHeight;
        private final String monthLabel;
        private Context context = null;
        /**
         * Indexes in items of the year header rows, used by getItemViewType.
         */
        private HashSet separatorPositions;

        public MonthAdapter(Context context) {
            this.context = context;
            this.items = new ArrayList();
            this.separatorPositions = new HashSet();
            this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            thumbWidth = (int) ScreenUtil.convertDpToPixel(context, 42);
            thumbHeight = thumbWidth;
            monthLabel = getString(R.string.month);
        }

        /**
         * Reads the rows from start (inclusive) to end (exclusive) of the image query
         * into media records, skipping rows with missing values or missing files.
         */
        private ArrayList queryImages(ContentResolver cr, String[] projection, String selection, String orderBy, int start, int end,
                int idxBucketDisplayName, int idxId, int idxFullFileName, int idxDateTaken) {
            ArrayList result = null;
            // Pre-sizes the list only for slices longer than ten rows.
            int caps = end - start;
            if (caps > 10)
                result = new ArrayList(caps);
            else
                result = new ArrayList();

            Cursor curThumbnails = null;
            try {
                // Each slice runs its own query with the same projection, selection and order as
                // the counting query, so row positions line up with the computed ranges.
                curThumbnails = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, orderBy);
                // An empty range (fewer rows than ranges) reads nothing.
                if (start < end && curThumbnails.moveToPosition(start)) {
                    log("moveToPosition=" + start);
                    // A continue inside this do-while still runs the condition, so skipped rows
                    // advance the cursor; with start 4 and end 6 only positions 4 and 5 are read.
                    do {
                        int mediaId = -1;
                        long dateMillis = 0L;
                        String bucketDisplayName = curThumbnails.getString(idxBucketDisplayName);
                        String fullFilePath = curThumbnails.getString(idxFullFileName);
                        mediaId = curThumbnails.getInt(idxId);
                        String dtaken = curThumbnails.getString(idxDateTaken);
                        if (TextUtils.isEmpty(bucketDisplayName) || TextUtils.isEmpty(dtaken) || TextUtils.isEmpty(fullFilePath))
                            continue;
                        File fileItem = new File(fullFilePath);
                        if (!fileItem.exists())
                            continue;
                        try {
                            // DATE_TAKEN is read as epoch milliseconds; a non-numeric value drops
                            // the row.
                            dateMillis = Long.parseLong(dtaken);
                        } catch (NumberFormatException e) {
                            LogUtil.e(e);
                            continue;
                        }

                        media.MediaRecord mr = new media.MediaRecord(bucketDisplayName, fullFilePath, mediaId, dateMillis);
                        result.add(mr);
                    } while (curThumbnails.moveToNext() && curThumbnails.getPosition() < end && !cancelled);
                }
            } catch (Exception e) {
                // A failure part way returns the records read so far rather than null.
                LogUtil.e(e);
            } finally {
                if (curThumbnails != null)
                    curThumbnails.close();
            }
            return result;
        }

        /**
         * Fills items from MediaStore, newest photo first, with a header row before each year and
         * a counted row for each month.
         */
        public void loadItems() {
            ContentResolver cr = getContentResolver();
            String[] projection = new String[] { MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN };
            String selection = null;
            // Between 1 and 19 filters become an OR of escaped equality tests, for example
            // "bucket_display_name = 'Camera' OR bucket_display_name = 'Screenshots'"; zero or 20
            // or more filters query every bucket.
            if (checkedFilters.size() > 0 && checkedFilters.size() < 20) {
                StringBuilder sb = new StringBuilder();
                for (Iterator iterator = checkedFilters.iterator(); iterator.hasNext();) {
                    String fn = (String) iterator.next();
                    sb.append(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME).append(" = ").append(DatabaseUtils.sqlEscapeString(fn));
                    if (iterator.hasNext())
                        sb.append(" OR ");
                }
                if (sb.length() > 0)
                    selection = sb.toString();
            }
            Cursor cur = null;
            try {
                // If the filtered query throws, the query is repeated without a filter and
                // selection is cleared so the slice queries match it.
                cur = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, "datetaken DESC,date_added DESC");
            } catch (Exception e) {
                LogUtil.e(e);
                cur = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, "datetaken DESC,date_added DESC");
                selection = null;
            }

            if (cur != null) {
                final int totalItemCount = cur.getCount();
                // Each slice gets a quarter of the rows, rounded down; with 10 rows the ranges are
                // [0,2), [2,4), [4,6) and [6,10), and with 3 rows the first three are empty and
                // the last is [0,3).
                int partialItemCount = totalItemCount / 4;
                int idxBucketDisplayName = cur.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                int idxId = cur.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                int idxFullFileName = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                int idxDateTaken = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                // Only the row count and the column indexes are kept; the slice queries use the
                // same projection, so the indexes stay valid.
                try {
                    cur.close();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                final ContentResolver _cr = cr;
                final int idxBucketDisplayName_ = idxBucketDisplayName;
                final int idxId_ = idxId;
                final int idxFullFileName_ = idxFullFileName;
                final int idxDateTaken_ = idxDateTaken;
                ArrayList list = new ArrayList(totalItemCount * 2);
                log("totalItemCount=" + totalItemCount);
                final String selection_ = selection;
                // Query the four quarters of the result set in parallel
                Observable.range(0, 4).flatMap(o -> {
                    Integer idx = o;
                    return Observable.fromCallable(() -> {
                        int startPos = (idx * partialItemCount);
                        // The last slice runs to the end so the rows lost to rounding are still
                        // read.
                        int endPos = idx == 3 ? totalItemCount : startPos + partialItemCount;
                        return new Pair<Integer, ArrayList>(idx, queryImages(_cr, projection, selection_, "datetaken DESC,date_added DESC", startPos, endPos,
                                idxBucketDisplayName_, idxId_, idxFullFileName_, idxDateTaken_));
                    }).subscribeOn(Schedulers.io());
                // waits here (the task's thread) for the four results before grouping them below
                }).toList().blockingSubscribe(o -> {
                    List<Pair<Integer, ArrayList>> resultList = o;
                    if (!cancelled) {
                        log("doOnSuccess");
                        // Integer(idx),ArrayList
                        Collections.sort(resultList, new Comparator<Pair<Integer, ArrayList>>() {
                            @Override
                            public int compare(Pair<Integer, ArrayList> left, Pair<Integer, ArrayList> right) {
                                return left.first.compareTo(right.first);
                            }
                        });
                        for (Pair<Integer, ArrayList> item : resultList) {
                            list.addAll(item.second);
                            // Clears each slice after copying it so only the joined list holds the
                            // records.
                            item.second.clear();
                        }
                    }
                }, o -> LogUtil.e(o));
                log("start for loop~");
                java.util.Date dt;
                int year = -1;
                int month = -1;
                MonthItem mi_year = null;
                MonthItem mi_month = null;
                // Walks newest first, so months of a year are contiguous; for records in May 2023,
                // May 2023, April 2023 and December 2022 it yields header 2023, May (2), April
                // (1), header 2022, December (1), with header indexes 0 and 3.
                for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                    media.MediaRecord mr = (media.MediaRecord) iterator.next();
                    if (cancelled)
                        break;
                    long dateMillis = 0L;
                    int _year = 0;
                    int _month = 0;
                    try {
                        dateMillis = mr.dateMillis;
                        dt = new java.util.Date(dateMillis);
                        // Date counts years from 1900 and months from 0, in the default time zone,
                        // so both are shifted to calendar values.
                        _year = dt.getYear() + 1900;
                        _month = dt.getMonth() + 1;
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }

                    // Records the header's index before adding it, so the index is the position it
                    // will occupy in items.
                    if (year != _year) {
                        separatorPositions.add(items.size());
                        mi_year = new MonthItem(mr.mediaId, String.valueOf(_year), dateMillis, 1, (Bitmap) null);
                        items.add(mi_year);
                        year = _year;
                        // A new year always starts a new month row
                        month = -1;
                    }
                    // A record in the same month as the previous one only raises that row's count;
                    // the month row's thumbnail stays the first, newest, photo of the month.
                    if (month == _month) {
                        if (mi_month == null) {
                            mi_month = new MonthItem(mr.mediaId, String.valueOf(_month), dateMillis, 0, mr.filePath);
                            items.add(mi_month);
                        }
                        mi_month.count += 1;
                    } else {
                        mi_month = new MonthItem(mr.mediaId, String.valueOf(_month), dateMillis, 1, mr.filePath);
                        items.add(mi_month);
                        month = _month;
                    }
                }
                list.clear();
            }
        }

        /**
         * Reports zero rows while items is null.
         */
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        public Object getItem(int position) {
            if (position >= 0 && position < getCount())
                return items.get(position);
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Two view types let the list recycle header views and month views separately, so
         * convertView below always has the matching layout.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (separatorPositions.contains(position))
                return 1;
            else
                return 0;
        }

        /**
         * Inflates the layout for the row type only when there is no recycled view, then fills it
         * from the MonthItem at this position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            int rowType = getItemViewType(position);
            if (convertView == null) {
                switch (rowType) {
                case 0:
                    v = (ViewGroup) inflater.inflate(R.layout.show_month_listrow, parent, false);
                    break;
                case 1: {
                    v = (ViewGroup) inflater.inflate(R.layout.show_month_list_separator, parent, false);
                    break;
                }
                default:
                    break;
                }
            } else {
                v = (ViewGroup) convertView;
            }
            MonthItem item = (MonthItem) getItem(position);
            if (item != null) {
                switch (rowType) {
                case 0: {
                    icon = (ImageView) v.findViewById(R.id.icon);
                    nameView = (TextView) v.findViewById(R.id.name);
                    sizeView = (TextView) v.findViewById(R.id.size);
                    // Month rows carry a file path and load it through Glide, cropped to the 42 dp
                    // thumbnail size; rows without a path fall back to the stored bitmap.
                    if (StringUtils.isNotNull(item.filePath)) {
                        File file = new File(item.filePath);
                        RequestBuilder request = Glide.with(context).load(file).placeholder(R.drawable.transparent_placeholder).override(thumbWidth, thumbHeight).centerCrop();
                        request.into(icon);
                    } else {
                        icon.setImageBitmap(item.thumbnail);
                    }
                    icon.setVisibility(View.VISIBLE);
                    // Shows the month number followed by the localized month word, with the photo
                    // count in parentheses.
                    nameView.setText(item.label + monthLabel);
                    sizeView.setText(" (" + String.valueOf(item.count) + ")");
                    break;
                }
                case 1: {
                    separatorView = (TextView) v.findViewById(R.id.separatorBar);
                    // Header rows show the year label, or a localized unknown-date text when the
                    // label is empty.
                    if (TextUtils.isEmpty(item.label)) {
                        separatorView.setText(getString(R.string.ph_album_unknown_date));
                    } else {
                        separatorView.setText(item.label);
                    }
                    break;
                }
                default:
                    break;
                }
            }
            return v;
        }

    }

    /**
     * One list row: a year header when built with a bitmap and a month row when built with a file
     * path, with count holding the number of photos.
     */
    private class MonthItem {
        public int mediaId;
        public String label;
        public long dateMillis;
        public String formattedDate;
        public int year;
        public int month;
        public Bitmap thumbnail;
        public String filePath;
        public int count;

        /**
         * Year, month and formattedDate are derived from dateMillis here; a failure is logged and
         * leaves them at their defaults.
         */
        public MonthItem(int mediaId, String label, long dateMillis, int count, Bitmap thumbnail) {
            this.mediaId = mediaId;
            this.label = label;
            this.dateMillis = dateMillis;
            this.count = count;
            this.thumbnail = thumbnail;

            try {
                java.util.Date dt = new java.util.Date(dateMillis);
                this.formattedDate = dateFormat.format(dt);
                this.year = dt.getYear() + 1900;
                this.month = dt.getMonth() + 1;
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        /**
         * Delegates to the bitmap constructor with no bitmap, then adds the file path that getView
         * loads the thumbnail from.
         */
        public MonthItem(int mediaId, String label, long dateMillis, int count, String filePath) {
            this(mediaId, label, dateMillis, count, (Bitmap) null);
            this.filePath = filePath;
        }

    }

}
