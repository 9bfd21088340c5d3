/*
 * Shows one month of device photos as a list of day headers followed by rows of up to four
 * thumbnails, opened with "Year" and "Month" string extras. onCreate turns those extras into a
 * millisecond range from the first of the month up to the first of the next month, then starts a
 * PhotoLoadTask. The task's background step reads saved album-name filters into checkedFilters,
 * then has a new GridAdapter query MediaStore for images in that range, newest first.
 * onPostExecute dismisses the spinner and binds the adapter to the list unless the task was
 * cancelled. Tapping a thumbnail opens ShowMonthDetailFastActivity for that photo, and when
 * scrolling stops the handler asks the adapter to redraw.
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
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.notes.DelimitedSplitter;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Util;

/**
 * 컴렌다형식으로 년월을 보여주는 그라드보기 액티빈티
 */
public class ShowMonthGridActivity extends MyAppCompatActivity implements DialogInterface.OnCancelListener, View.OnClickListener,
        AbsListView.OnScrollListener {

    /**
     * Spinner shown while photos load; it is null whenever none is showing, which both
     * showProgress and dismissProgress rely on.
     */
    private ProgressDialog progressDialog;
    private ListView listView;
    /**
     * Album (bucket) names read from preferences in the background task; loadPhotos narrows its
     * query to these only when there are 1 to 19 of them.
     */
    private HashSet checkedFilters;

    /**
     * Created on the task's background thread and given to the list only in onPostExecute; the
     * handler and stopTask may run before it exists, so both null-check it.
     */
    public GridAdapter adapter;
    private PhotoLoadTask loadTask;

    private Handler handler;

    /**
     * Year and month as given in the intent, with month 1-based; stamped into each PhotoTag and
     * shown in the title as "year.month".
     */
    private int year, month;

    /**
     * timeFormat fills PhotoItem.dateText; dateFormat gives the per-day key in loadPhotos, so two
     * photos share a header only when this formatted text matches.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd a h:mm");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd E");
    private boolean scrolling = false;

    /**
     * Epoch milliseconds in local time; rangeStart is inclusive and rangeEnd exclusive when
     * matched against DATE_TAKEN.
     */
    private long rangeStart, rangeEnd;


    private void createHandler() {
        // Message 0 is the only one handled: it redraws the list, and is skipped once the activity
        // is finishing or before the adapter exists.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        if (!isFinishing() && adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                }
            }
        };
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            // If dismiss throws, the error is logged and the field is still cleared, so a later
            // showProgress can create a new dialog.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            progressDialog = null;
        }
    }

    private void showProgress(String msg) {
        // Does nothing while a dialog already exists, so repeated calls show only one spinner.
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
     * 상세정보보기액티비티를 열기
     */
    private void openMonthDetail(String year, String month, String pos) {
        // All extras are passed as strings; "ID" carries the MediaStore _ID of the tapped photo.
        Intent i = new Intent(this, ShowMonthDetailFastActivity.class);
        // 최근목록에 추가되는 불합리한 차단
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Bundle b = new Bundle();
        b.putString("Year", year);
        b.putString("Month", month);
        b.putString("ID", pos);
        i.putExtras(b);
        startActivity(i);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onClick(View v) {
        // Only photo cards carry a PhotoTag; the type and null checks ignore other views.
        if (v instanceof ViewGroup) {
            PhotoTag tag = (PhotoTag) v.getTag();
            if (tag != null) {
                String year = String.valueOf(tag.year);
                String month = String.valueOf(tag.month);
                String pos = String.valueOf(tag.photoId);
                openMonthDetail(year, month, pos);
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
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_album_gridpage);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle b = getIntent().getExtras();
        // A missing extra or a non-numeric year or month closes the activity before any view or
        // task is set up.
        if (b.containsKey("Year")) {
            if (b.containsKey("Month")) {
                try {
                    this.year = Integer.parseInt(b.getString("Year"));
                    this.month = Integer.parseInt(b.getString("Month"));
                    // This Date constructor takes years since 1900 and a 0-based month in local
                    // time, so month-1 is this month's first day and month is next month's; for
                    // month 12 the value 12 rolls over to January of the following year, so the
                    // range still ends at the next month.
                    Date start = new Date(year - 1900, month - 1, 1);
                    Date end = new Date(year - 1900, month, 1);
                    this.rangeStart = start.getTime();
                    this.rangeEnd = end.getTime();
                } catch (Exception e) {
                    LogUtil.e(e);
                    this.finish();
                    return;
                }
            } else {
                this.finish();
                return;
            }
        } else {
            this.finish();
            return;
        }

        checkedFilters = new HashSet();
        listView = (ListView) this.findViewById(R.id.album_list);
        listView.setOnScrollListener(this);
        this.getSupportActionBar().setTitle(this.year + "." + this.month);

        // Loading runs in the task; the spinner shown below stays up until onPostExecute dismisses
        // it.
        loadTask = new PhotoLoadTask(this);
        loadTask.startTask(new Void[]{null});
        createHandler();
        showProgress(getString(R.string.msg_wait_a_moment));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Loading is stopped only when the activity is really closing, not on an ordinary pause.
        if (this.isFinishing()) {
            dismissProgress();
            if (loadTask != null) {
                loadTask.stopTask();
            }
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling settles, any pending redraw is dropped, then one is posted now and one
        // 200 ms later.
        if (scrollState == SCROLL_STATE_IDLE) {
            scrolling = false;
            handler.removeMessages(0);
            handler.sendEmptyMessage(0);
            handler.sendEmptyMessageDelayed(0, 200);
        } else {
            scrolling = true;
        }
    }

    class PhotoLoadTask extends CommonTask<Void, Void, Void> {
        private Context context;

        PhotoLoadTask(Context context) {
            this.context = context;
        }

        /**
         * The cancelled flag is checked once per cursor row in loadPhotos, so the query loop stops
         * at its next row.
         */
        public void stopTask() {
            if (adapter != null) {
                adapter.cancelled = true;
            }
            this.cancel(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Cleared first so the set holds only the names saved now.
            checkedFilters.clear();
            SharedPreferences sf = getSharedPreferences("ShowAlbumActivity", Context.MODE_PRIVATE);

            // Saved filters are album names joined by "!@#$" in the "ShowAlbumActivity"
            // preferences; a missing or empty value leaves the set empty, meaning no album filter,
            // and empty tokens are skipped.
            String strCheckedFilter = sf.getString("checked_filter_pref_key", "");
            if (!TextUtils.isEmpty(strCheckedFilter)) {
                DelimitedSplitter splitter = new DelimitedSplitter(strCheckedFilter, "!@#$");
                while (splitter.hasMoreTokens()) {
                    String temp = splitter.nextToken();
                    if (TextUtils.isEmpty(temp)) {
                        continue;
                    }
                    checkedFilters.add(temp);
                }
            }
            // The whole MediaStore query and row building run here, off the UI thread.
            adapter = new GridAdapter(context);
            adapter.loadPhotos();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dismissProgress();
            // A cancelled task still dismisses the spinner but never binds the adapter.
            if (isCancelled()) {
                return;
            }
            listView.setAdapter(adapter);
        }

    }

    /**
     * 사진 카드뷰에 붙는 Tag
     */
    private class PhotoTag {
        /**
         * photoId is the MediaStore _ID; year and month come from the activity, so every card in
         * this grid carries the same pair.
         */
        public int photoId, year, month;

        public PhotoTag(int photoId, int year, int month) {
            this.photoId = photoId;
            this.year = year;
            this.month = month;
        }
    }

    private class PhotoItem {
        public int id;
        public String label, path, dateText;
        public long dateTaken;

        /**
         * dateText stays null if formatting throws.
         */
        public PhotoItem(int id, String label, String path, long dateTaken, Bitmap thumb) {
            this.id = id;
            this.label = label;
            this.path = path;
            this.dateTaken = dateTaken;
            try {
                dateText = timeFormat.format(new Date(dateTaken));
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * One list row: a day header when its position is in separatorPositions (its photos list stays
     * empty), otherwise up to four photos from the same day; title is the day text.
     */
    private class DateGroup {
        public String title;
        public ArrayList photos;

        public DateGroup(String title) {
            this.title = title;
            this.photos = new ArrayList();
        }

    }

    /**
     * 파일목록보기를 위한 아답터
     *
     */
    private class GridAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;
        public boolean cancelled = false;
        /**
         * rows is the flat list the ListView shows; separatorPositions holds the indexes in rows
         * that are day headers.
         */
        private HashMap cache;

        private ArrayList rows;
        private TextView headerView;
        private HashSet separatorPositions;
        /**
         * A 42 dp square converted to pixels, passed to Glide as the thumbnail size.
         */
        private final int thumbWidth, thumbHeight;

        public GridAdapter(Context context) {
            this.context = context;
            this.cache = new HashMap();
            this.rows = new ArrayList();
            this.separatorPositions = new HashSet();
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            thumbWidth = (int) ScreenUtil.convertDpToPixel(context, 42);
            thumbHeight = thumbWidth;
        }

        /**
         * Builds the WHERE clause, queries MediaStore, then walks the cursor, grouping photos into
         * header and photo rows. With zero or 20 or more saved names no album condition is added,
         * so every album in the month is shown.
         */
        public void loadPhotos() {
            ContentResolver cr = getContentResolver();
            String[] cols = new String[]{MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN};
            String whereClause;
            whereClause = MediaStore.Images.ImageColumns.DATE_TAKEN + " >= " + DatabaseUtils.sqlEscapeString(String.valueOf(rangeStart)) + " AND "
                    + MediaStore.Images.ImageColumns.DATE_TAKEN + " < " + DatabaseUtils.sqlEscapeString(String.valueOf(rangeEnd));

            // For saved names A and B this appends " AND ( bucket_display_name = 'A' OR
            // bucket_display_name = 'B' )", each name escaped by sqlEscapeString.
            if (ShowMonthGridActivity.this.checkedFilters.size() > 0 && ShowMonthGridActivity.this.checkedFilters.size() < 20) {
                StringBuilder sb = new StringBuilder();
                Iterator it = checkedFilters.iterator();
                while (it.hasNext()) {
                    sb.append(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                    sb.append(" = ");
                    sb.append(DatabaseUtils.sqlEscapeString((String) it.next()));
                    if (it.hasNext()) {
                        sb.append(" OR ");
                    }
                }
                if (sb.length() > 0) {
                    whereClause += " AND ( ";
                    whereClause += sb.toString();
                    whereClause += " )";
                }
            }
            Cursor cursor = null;
            boolean loaded = false;
            try {
                // Sorted newest first, so each day's photos are consecutive and a change of day
                // text always starts a new header.
                cursor = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, whereClause, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
                loaded = true;
            } catch (Exception e) {
                LogUtil.e(e);
            }
            // If the filtered query threw, the query is repeated with only the date range.
            if (!loaded) {
                // 필터 조건 없이 다시 조회
                whereClause = MediaStore.Images.ImageColumns.DATE_TAKEN + " >= " + DatabaseUtils.sqlEscapeString(String.valueOf(rangeStart)) + " AND "
                        + MediaStore.Images.ImageColumns.DATE_TAKEN + " < " + DatabaseUtils.sqlEscapeString(String.valueOf(rangeEnd));
                cursor = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, whereClause, MediaStore.Images.ImageColumns.DATE_TAKEN
                        + " DESC");
            }

            if (cursor != null) {
                int bucketNameCol = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                int idCol = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                int dataCol = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                int dateTakenCol = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                String dateText = null;
                try {
                    String title;
                    String tempDateText = "";
                    DateGroup group = null;
                    while (cursor.moveToNext()) {
                        if (cancelled) {
                            break;
                        }
                        title = cursor.getString(bucketNameCol);
                        String path = cursor.getString(dataCol);
                        int id = cursor.getInt(idCol);
                        String tempDate = cursor.getString(dateTakenCol);
                        // Skips rows with no album name or path, and files that are missing, not
                        // regular files, or empty on disk.
                        if (title == null || title.length() == 0 || !StringUtils.isNotNull(path)) {
                            continue;
                        }
                        File file = new File(path);
                        if (!file.isFile() || file.length() == 0) {
                            continue;
                        }
                        // An unparsable DATE_TAKEN gives empty day text, grouping those photos
                        // under one header shown as the unknown-date string.
                        long dateTaken = 0;
                        try {
                            dateTaken = Long.parseLong(tempDate);
                            dateText = dateFormat.format(new Date(dateTaken));
                        } catch (Exception e) {
                            LogUtil.e(e);
                            dateText = "";
                        }
                        // A new day adds two rows: a title-only header whose index goes into
                        // separatorPositions, then a fresh photo row. Six photos on one day then
                        // one on an earlier day give rows [header, 4 photos, 2 photos, header, 1
                        // photo] with separatorPositions {0, 3}. The first photo always starts a
                        // header because group is still null.
                        if (group == null || !tempDateText.equals(dateText)) {
                            // 날짜가 바뀌면 구분줄과 새 행을 추가
                            separatorPositions.add(rows.size());
                            group = new DateGroup(dateText);
                            rows.add(group);
                            group = new DateGroup(dateText);
                            rows.add(group);
                            tempDateText = dateText;
                        } else if (group.photos.size() >= 4) {
                            group = new DateGroup(dateText);
                            rows.add(group);
                        }
                        PhotoItem photo = new PhotoItem(id, "", path, dateTaken, null);
                        group.photos.add(photo);
                    }

                } catch (Exception e) {
                    LogUtil.e(e);
                } catch (OutOfMemoryError e) {
                    LogUtil.e(e);
                }
                try {
                    // The cursor is closed even when the loop stopped on an error or cancellation.
                    cursor.close();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }

        public int getCount() {
            return rows.size();
        }

        public Object getItem(int position) {
            if (position >= 0 && position < getCount()) {
                return rows.get(position);
            }
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * With two view types the ListView passes back a convertView only from a row of the same
         * type, so a recycled view always matches the layout for this position.
         */
        @Override
        public int getItemViewType(int position) {
            return separatorPositions.contains(position) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ViewGroup rootView = null;
            if (convertView == null) {
                switch (type) {
                    case 0:
                        rootView = (ViewGroup) inflater.inflate(R.layout.show_album_grid_item, parent, false);
                        break;
                    case 1:
                        rootView = (ViewGroup) inflater.inflate(R.layout.show_album_grid_seprator, parent, false);
                        break;
                }

            } else {
                rootView = (ViewGroup) convertView;
            }

            DateGroup row = (DateGroup) getItem(position);
            // A position outside rows returns the view without binding any data.
            if (row == null) {
                return rootView;
            }


            switch (type) {
                case 0:
                    CardView card1 = (CardView) rootView.findViewById(R.id.imgLayout1);
                    CardView card2 = (CardView) rootView.findViewById(R.id.imgLayout2);
                    CardView card3 = (CardView) rootView.findViewById(R.id.imgLayout3);
                    CardView card4 = (CardView) rootView.findViewById(R.id.imgLayout4);
                    ImageView img1 = (ImageView) rootView.findViewById(R.id.img1);
                    ImageView img2 = (ImageView) rootView.findViewById(R.id.img2);
                    ImageView img3 = (ImageView) rootView.findViewById(R.id.img3);
                    ImageView img4 = (ImageView) rootView.findViewById(R.id.img4);
                    // Photo i goes into card i+1; loadPhotos keeps this list at four or fewer,
                    // matching the four cards.
                    for (int i = 0; i < row.photos.size(); i++) {
                        ImageView imgView = null;
                        PhotoItem tag = (PhotoItem) row.photos.get(i);
                        ViewGroup targetView = null;
                        switch (i) {
                            case 0:
                                targetView = card1;
                                imgView = img1;
                                break;
                            case 1:
                                targetView = card2;
                                imgView = img2;
                                break;
                            case 2:
                                targetView = card3;
                                imgView = img3;
                                break;
                            case 3:
                                targetView = card4;
                                imgView = img4;
                                break;
                        }
                        if (StringUtils.isNotNull(tag.path)) {
                            // Glide loads the file at thumbnail size, center-cropped, with a
                            // transparent placeholder until it arrives.
                            Glide.with(context).load(new File(tag.path)).placeholder(R.drawable.transparent_placeholder).override(thumbWidth, thumbHeight).centerCrop().into(imgView);
                        } else {
                            imgView.setImageBitmap(null);
                        }
                        targetView.setVisibility(View.VISIBLE);
                        targetView.setOnClickListener(ShowMonthGridActivity.this);
                        // onClick reads this tag back to open the detail screen for this photo.
                        targetView.setTag(new PhotoTag(tag.id, year, month));
                        targetView.setFocusable(true);
                        targetView.setClickable(true);
                    }
                    // Unused slots are made INVISIBLE rather than GONE so filled cards keep their
                    // grid positions, and their images are cleared so a recycled row never shows
                    // an old photo.
                    int skipStart = row.photos.size();
                    for (int i = skipStart; i < 4; i++) {
                        ViewGroup targetView = null;
                        ImageView imgView = null;
                        switch (i) {
                            case 0:
                                targetView = card1;
                                imgView = img1;
                                break;
                            case 1:
                                targetView = card2;
                                imgView = img2;
                                break;
                            case 2:
                                targetView = card3;
                                imgView = img3;
                                break;
                            case 3:
                                targetView = card4;
                                imgView = img4;
                                break;
                        }
                        imgView.setImageBitmap(null);
                        targetView.setVisibility(View.INVISIBLE);
                    }

                    break;
                case 1:
                    this.headerView = (TextView) rootView.findViewById(R.id.separatorBar);
                    // Empty title comes from an unparsable date; such headers show the
                    // unknown-date string.
                    if (TextUtils.isEmpty(row.title)) {
                        headerView.setText(getString(R.string.ph_album_unknown_date));
                    } else {
                        headerView.setText(row.title);
                    }

                    break;
            }

            return rootView;
        }
    }
}
