/*
 * Shows a month calendar with the photos of one selected day listed below it. PhotoLoadTask
 * queries MediaStore in the background for images taken inside the calendar's month range,
 * optionally limited to saved album names. It groups the existing, non-empty files by day of month
 * into two shared tables: the newest photo of each day and the full per-day list. When loading
 * ends, the calendar is redrawn and GalleryAdapter shows the selected day, while getThumbnail
 * serves a day's image from the first table. Touches on the calendar change month, year or day;
 * list rows open a detail screen, and the edit button on JPEG rows opens a note dialog backed by
 * ExifNoteStore.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.PopupMenu;

import app.image.DisplayOptions;
import app.image.ImageLoader;
import app.notes.DelimitedSplitter;
import app.notes.ExifNoteStore;
import app.notes.NoteData;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import touch.TouchTracker;

import org.dalvero.zipperplus.photocalendar.view.CalendarView;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;

public class ShowCalendarActivity extends BasePhotoCalendarActivity implements View.OnClickListener {
    private CalendarView calendarView;
    /**
     * Formats a photo's time as AM/PM marker, 12-hour hour and minutes, e.g. 14:05 becomes "PM
     * 2:05", with the marker text following the default locale.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("a h:mm");;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    public ProgressBar loadingBar;
    public ListView listView;
    public GalleryAdapter adapter;
    /**
     * Album (bucket) names used to filter the query; filled from preferences on the first load if
     * empty.
     */
    private HashSet checkedBuckets;
    private TouchTracker touchPoint;
    /**
     * Day of month (boxed Integer) to the first PhotoItem seen for that day; rows arrive newest
     * first, so this is the day's latest photo.
     */
    private Hashtable firstPhotoByDay;
    /**
     * Day of month (boxed Integer) to an ArrayList of that day's PhotoItems, in query order.
     */
    private Hashtable photosByDay;
    private ImageSize thumbSize;
    private DisplayOptions displayOptions;
    /**
     * The load currently running, kept so a new reload or onDestroy can stop it.
     */
    private PhotoLoadTask loadTask;

    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

        /*
         * (non-Javadoc)
         * @see
         * android.app.DatePickerDialog.OnDateSetListener#onDateSet(android.
         * widget.DatePicker, int, int, int)
         */
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DatePicker months are 0-based, matching the Calendar.MONTH values that
            // calendarView.month holds elsewhere in this class.
            calendarView.year = year;
            calendarView.month = monthOfYear;
            calendarView.selectedDay = dayOfMonth;
            Calendar calendar = Calendar.getInstance();
            // The calendar is anchored on day 1 of the chosen month; the chosen day is kept only
            // in selectedDay.
            calendar.set(year, monthOfYear, 1);
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);
            calendarView.applyCalendar(calendar, true);
        };
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * One image row from the query; note stays null until a list row first reads it from the file.
     */
    private class PhotoItem {
        public int mediaId;
        public String path;
        public String bucketName;
        public long dateTaken;
        public String note;
        public boolean isJpeg;

        public PhotoItem(int mediaId, String bucketName, String path, long dateTaken, boolean isJpeg, Bitmap thumbnail) {
            this.mediaId = mediaId;
            this.bucketName = bucketName;
            this.path = path;
            this.dateTaken = dateTaken;
            this.isJpeg = isJpeg;
            this.note = null;
        }
    }

    public class GalleryAdapter extends BaseAdapter {
        public boolean loaded = false;
        public int selectedIndex = 0;
        private LayoutInflater inflater;
        private ArrayList photos = null;

        private TextView dateView;
        private ImageView thumbView;
        private TextView messageView;
        private ImageView editButton;

        public GalleryAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Lookups box the int day to an Integer, matching the keys PhotoLoadTask stores. The swap
         * is posted to the UI thread because the adapter's list must change on it. A day with no
         * photos yields null, which getCount turns into an empty list.
         */
        public void showDay(final int day) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!isFinishing()) {
                        try {
                            photos = (ArrayList) photosByDay.get(day);
                            notifyDataSetChanged();
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                }
            });
        }

        public int getCount() {
            try {
                if (photos != null) {
                    return photos.size();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return 0;
        }

        public Object getItem(int position) {
            // Positions outside 0..count-1 give null, which callers check before use.
            if (position >= 0 && position < getCount()) {
                try {
                    if (photos != null) {
                        return photos.get(position);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            LinearLayout row;
            if (convertView == null) {
                row = (LinearLayout) inflater.inflate(R.layout.show_calendar_listrow, parent, false);

            } else {
                row = (LinearLayout) convertView;
            }
            try {
                // These adapter fields are reassigned on every call, so they only ever point at
                // the views of the row built last.
                thumbView = (ImageView) row.findViewById(R.id.icon);
                dateView = (TextView) row.findViewById(R.id.date);
                messageView = (TextView) row.findViewById(com.dalvero.myedit.R.id.message);
                editButton = (ImageView) row.findViewById(R.id.editBtn);

                final PhotoItem item = (PhotoItem) getItem(position);
                if (item != null) {
                    String path = item.path;
                    if (org.test.flashtest.util.StringUtils.isNotNull(path)) {
                        Uri uri = Uri.fromFile(new File(path));
                        // The thumbnail is decoded at the 90dp square size and with the display
                        // options built in onCreate.
                        imageLoader.displayImage(uri.toString(), thumbView, displayOptions, position, thumbSize, null);
                        thumbView.setFocusable(false);
                        thumbView.setSelected(false);

                        String date = "";
                        String message = "";
                        try {
                            date = timeFormat.format(new Date(item.dateTaken));
                            // The note is read from the file once. An absent note is stored as ""
                            // so later scrolls skip the file read; null means not yet read.
                            if (item.note == null) {
                                NoteData note = ExifNoteStore.readNote(path);
                                if (note != null) {
                                    item.note = note.message;
                                }
                                if (item.note == null) {
                                    item.note = "";
                                }
                            }
                            message = item.note;
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }

                        dateView.setText(date);
                        messageView.setText(message);
                        if (item.isJpeg) {
                            editButton.setVisibility(View.VISIBLE);
                            // The row position rides on the button's tag so onClick can find the
                            // PhotoItem again; the activity itself is the click listener.
                            editButton.setTag(position);
                            editButton.setOnClickListener(ShowCalendarActivity.this);
                        } else {
                            // INVISIBLE rather than GONE keeps the layout of JPEG and non-JPEG
                            // rows the same.
                            editButton.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        thumbView.setImageBitmap(null);
                    }
                }

            } catch (Exception e) {
                LogUtil.e(e);
            } catch (OutOfMemoryError e) {
                LogUtil.e(e);
            }
            return row;
        }

    }

    class PhotoLoadTask extends CommonTask<Void, Void, Void> {
        private boolean cancelled = false;

        public PhotoLoadTask() {
            super();
        }

        /**
         * 사진을 DB 등의 매체에서 Load 한다.
         */
        private void queryPhotos() {
            ContentResolver cr = getContentResolver();
            String[] columns = {
                    "bucket_display_name", "_id", "_data",
                    "datetaken", "mime_type"
            };
            // Selects images with start <= datetaken < end, so a photo exactly at monthEndMillis
            // belongs to the next month.
            String widgetSelectionClause = "datetaken >= "
                    + DatabaseUtils.sqlEscapeString(String.valueOf(calendarView.monthStartMillis));
            widgetSelectionClause += " AND datetaken < "
                    + DatabaseUtils.sqlEscapeString(String.valueOf(calendarView.monthEndMillis));

            String selection = widgetSelectionClause;
            // The album filter is added only for 1 to 19 names; with none, or 20 or more, every
            // album in the month is returned. Two names, Camera and Screenshots, give "<date
            // clause> AND ( bucket_display_name = 'Camera' OR bucket_display_name = 'Screenshots'
            // )", in HashSet iteration order.
            if (checkedBuckets.size() > 0 && checkedBuckets.size() < 20) {
                Iterator iterator = checkedBuckets.iterator();
                StringBuilder clause = new StringBuilder();
                while (iterator.hasNext()) {
                    String name = (String) iterator.next();
                    clause.append("bucket_display_name").append(" = ")
                            .append(DatabaseUtils.sqlEscapeString(name));
                    if (iterator.hasNext()) {
                        clause.append(" OR ");
                    }
                }
                if (clause.length() > 0) {
                    selection += " AND ( ";
                    selection += clause.toString();
                    selection += " )";
                }
            }
            Cursor photoCursor = null;
            try {
                // Sorted newest first, which decides both the first-photo table and the order of
                // each day's list.
                photoCursor = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        columns, selection, "datetaken DESC");
            } catch (Exception e) {
                LogUtil.e(e);
                // If the filtered query throws, it is retried with the date range alone, so all
                // albums for the month are shown.
                photoCursor = MediaStore.Images.Media.query(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        columns, widgetSelectionClause, "datetaken DESC");
            }
            if (photoCursor != null) {
                int idColumn = photoCursor.getColumnIndex("_id");
                int dataColumn = photoCursor.getColumnIndex("_data");
                int dateTakenColumn = photoCursor.getColumnIndex("datetaken");
                int mimeTypeColumn = photoCursor.getColumnIndex("mime_type");
                try {
                    // Both tables are emptied before refilling, so days from a previous month or
                    // filter do not linger.
                    firstPhotoByDay.clear();
                    photosByDay.clear();

                    while (photoCursor.moveToNext()) {
                        // Checked once per row, so stopTask ends the loop at the next row; rows
                        // already added stay in the tables.
                        if (cancelled)
                            break;
                        String path = photoCursor.getString(dataColumn);
                        int id = photoCursor.getInt(idColumn);
                        int day = 0;
                        long dateTaken = 0;
                        try {
                            dateTaken = Long.parseLong(photoCursor.getString(dateTakenColumn));
                            // Date.getDate gives the day of month (1 to 31) in the device time
                            // zone. If datetaken fails to parse, day stays 0 and the row is
                            // skipped below.
                            day = new java.util.Date(dateTaken).getDate();
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                        String mimeType = photoCursor.getString(mimeTypeColumn);
                        boolean isJPEG = (mimeType != null && mimeType.endsWith("jpeg") ? true : false);
                        if (day > 0 && org.test.flashtest.util.StringUtils.isNotNull(path)) {
                            File file = new File(path);
                            // Files that are missing, are directories or have zero length are left
                            // out of both tables.
                            if (file.isFile() && file.length() != 0L) {
                                // The bucket name is left empty and no thumbnail is passed; only
                                // id, path, time and JPEG flag are kept.
                                PhotoItem item = new PhotoItem(id, "", path, dateTaken, isJPEG, null);
                                if (!firstPhotoByDay.containsKey(day)) {
                                    firstPhotoByDay.put(day, item);
                                }
                                ArrayList bucketList = (ArrayList) photosByDay.get(day);
                                if (bucketList == null) {
                                    bucketList = new ArrayList();
                                    photosByDay.put(day, bucketList);
                                }
                                bucketList.add(item);
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                } catch (OutOfMemoryError e) {
                    LogUtil.e(e);
                    // On running out of memory, whatever rows were grouped so far are kept.
                    DeviceUtil.SystemGc();
                }
                // The cursor is closed in every case once it was opened, even after a failed loop.
                try {
                    photoCursor.close();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }

        /*
         * (non-Javadoc)
         * @see org.test.flashtest.util.CommonTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        public void stopTask() {
            // Sets the flag the query loop polls and also asks the task itself to cancel.
            cancelled = true;
            cancel(true);
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Saved album names are read only while the set is empty. Tokens are split on the
            // literal "!@#$", and empty tokens are ignored, so a saved value of "A!@#$!@#$B"
            // yields A and B.
            if (checkedBuckets.size() == 0) {
                SharedPreferences pref = getSharedPreferences("ShowAlbumActivity",
                        Context.MODE_PRIVATE);
                String saved = pref.getString("checked_filter_pref_key", "");
                if (TextUtils.isEmpty(saved) == false) {
                    DelimitedSplitter ds = new DelimitedSplitter(saved, "!@#$");
                    while (ds.hasMoreTokens()) {
                        String name = ds.nextToken();
                        if (TextUtils.isEmpty(name))
                            continue;
                        checkedBuckets.add(name);
                    }
                }
            }

            queryPhotos();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The spinner is hidden even for a cancelled task, but a cancelled task leaves the
            // calendar and list untouched.
            loadingBar.setVisibility(View.INVISIBLE);
            if (isCancelled())
                return;
            // Redrawing the calendar lets it pick up new thumbnails, then the list shows the
            // currently selected day.
            calendarView.invalidate();
            adapter.showDay(calendarView.selectedDay);
        }
    }

    /**
     * position indexes the adapter's list as it is when OK is pressed, which is the list of the
     * day on screen.
     */
    private void showNoteDialog(final int position, String note, final File file) {
        final String path = file.getAbsolutePath();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.album_input_note, null);
        final AppCompatEditText noteEdit = (AppCompatEditText) view.findViewById(R.id.noteEdit);
        noteEdit.setText(note);
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(ShowCalendarActivity.this);
        builder.setTitle(getString(R.string.ph_album_msg_input_a_note));
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Trimmed text decides the action: non-empty text is saved with the current
                    // time, and blank text deletes the note. The cached item note and the row are
                    // updated only if the store reports success.
                    String note = noteEdit.getText().toString().trim();
                    if(note.length() > 0){
                        NoteData data = new NoteData(System.currentTimeMillis(), note, "");
                        if (ExifNoteStore.saveNote(path, data)) {
                            PhotoItem item = (PhotoItem) adapter.getItem(position);
                            item.note = note;
                            adapter.notifyDataSetChanged();
                            ToastUtil.show(ShowCalendarActivity.this,
                                    getString(R.string.ph_album_msg_save_a_note), Toast.LENGTH_SHORT);
                        }
                    }else{
                        if(ExifNoteStore.deleteNote(path)){
                            PhotoItem item = (PhotoItem) adapter.getItem(position);
                            item.note = "";
                            adapter.notifyDataSetChanged();
                            ToastUtil.show(ShowCalendarActivity.this,
                                    getString(R.string.ph_album_msg_delete_a_note), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * All values go as strings; year is four-digit and month is 1-based, as built in the list
     * click handler.
     */
    private void openDetail(String year, String month, String day, String id) {
        Intent intent = new Intent(this, ShowCalendarDetailFastActivity.class);
        // The detail screen is kept out of the recent-apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Bundle bundle = new Bundle();
        bundle.putString("Year", year);
        bundle.putString("Month", month);
        bundle.putString("Day", day);
        bundle.putString("ID", id);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Only the row edit buttons (ImageViews with an Integer tag) are handled; any other view
        // does nothing.
        if (v instanceof ImageView) {
            Integer position = (Integer) v.getTag();
            if (position != null) {
                try {
                    PhotoItem item = (PhotoItem) adapter.getItem(position);
                    File file = new File(item.path);
                    if (file.exists() && file.isFile()) {
                        // The note is reread from the file here instead of using the cached item
                        // note, so the dialog shows the stored text.
                        NoteData note = ExifNoteStore.readNote(file.getAbsolutePath());
                        String message = "";
                        if (note != null) {
                            message = note.message;
                        }
                        showNoteDialog(position, message, file);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Util.changeLanguage(ShowCalendarActivity.this);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_calendar);
        // Created before any load can run, because doInBackground and queryPhotos read it.
        checkedBuckets = new HashSet<String>();
        calendarView = (CalendarView) findViewById(R.id.calendarView);
        loadingBar = (ProgressBar) findViewById(R.id.image_loading);
        listView = (ListView) findViewById(R.id.calendar_list);

        // Tints the indeterminate spinner by multiplying it with an opaque grey.
        loadingBar.getIndeterminateDrawable().setColorFilter(0xFFC0C0C0, PorterDuff.Mode.MULTIPLY);
        calendarView.requestFocus();
        calendarView.setFocusableInTouchMode(true);
        calendarView.setFocusable(true);

        calendarView.setActivity(this);
        calendarView.setDrawingCacheEnabled(true);
        calendarView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                int action = event.getAction();
                int ex = (int) event.getX();
                int ey = (int) event.getY();
                // Only down and up are handled. The down point is recorded, and the up position
                // decides the action: arrow areas, then the month title, then swipes, then a tap
                // on a day cell.
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        touchPoint.set(ex, ey);
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        result = true;
                        if (calendarView.prevButtonRect.contains(ex, ey)) {
                            calendarView.shiftMonth(-1);
                        } else if (calendarView.nextButtonRect.contains(ex, ey)) {
                            calendarView.shiftMonth(+1);
                        } else if (calendarView.monthTextTouchRect.contains(ex, ey)) {
                            showDialog(1);
                        } else {
                            // swipes?
                            if (ex - touchPoint.getX() > 50) {
                                calendarView.shiftMonth(-1);
                            } else if (ex - touchPoint.getX() < -50) {
                                calendarView.shiftMonth(+1);
                            } else if (event.getY() - touchPoint.getY() > 50) {
                                calendarView.shiftMonth(+12);
                            } else if (event.getY() - touchPoint.getY() < -50) {
                                calendarView.shiftMonth(-12);
                            } else {
                                // A tap picks the cell by dividing by the tile size: x=250 with
                                // tiles 100 wide gives column 2.
                                calendarView.setSelection((int) ((float) ex / calendarView.getTileWidth()),
                                        (int) (ey / calendarView.getTileHeight()));
                            }
                        }
                        break;
                }
                return result;
            }
        });
        adapter = new GalleryAdapter();
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView arg0, View arg1, int position, long arg3) {
                PhotoItem item = (PhotoItem) adapter.getItem(position);
                if (item != null) {
                    try {
                        Date date = new Date(item.dateTaken);
                        // Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and
                        // +1 before handing them to openDetail.
                        String year = String.valueOf(date.getYear() + 1900);
                        String month = String.valueOf(date.getMonth() + 1);
                        String day = String.valueOf(date.getDate());
                        String id = String.valueOf(item.mediaId);
                        openDetail(year, month, day, id);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            }
        });
        listView.setDrawSelectorOnTop(false);
        UIControlUtil.listViewSetSelector(listView, this);
        // The -1,-1 start is overwritten by the first ACTION_DOWN before any ACTION_UP reads it.
        touchPoint = new TouchTracker(-1, -1);
        // Both tables are created before setToday, which runs after the touch and list handlers
        // are attached.
        firstPhotoByDay = new Hashtable();
        photosByDay = new Hashtable();
        Calendar calendar = Calendar.getInstance();
        calendarView.setToday(calendar, this);

        // Thumbnails are decoded as 90dp squares converted to pixels, for the list rows and
        // getThumbnail alike.
        int side = (int) ScreenUtil.convertDpToPixel(this, 90f);
        thumbSize = new ImageSize(side, side);
        displayOptions = new DisplayOptions.ImageOptionsBuilder().cacheInMemory().considerExifParams(true).build();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Id 1 is the date picker opened by tapping the month title; onPrepareDialog refreshes
            // its date each time it is shown.
            case 1:
                DatePickerDialog datePicker = new DatePickerDialog(this, onDateSetListener,
                        calendarView.year, calendarView.month,
                        calendarView.selectedDay);
                return datePicker;
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.showcalendar_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Failures are logged so that the remaining cleanup steps still run.
            firstPhotoByDay.clear();
            if (loadTask != null)
                loadTask.stopTask();
            calendarView.release();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Only the "today" item acts; it jumps to the current date. Every item is reported handled,
     * whatever its id.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_today) {
            try {
                Calendar today = Calendar.getInstance();
                calendarView.year = today.get(Calendar.YEAR);
                calendarView.month = today.get(Calendar.MONTH);
                calendarView.selectedDay = today.get(Calendar.DATE);
                calendarView.applyCalendar(today, true);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        return true;
    }

    /*
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            // The dialog is built once and reused, so the date is reset here to the calendar's
            // current year, month and day.
            case 1:
                ((DatePickerDialog) dialog).updateDate(calendarView.year,
                        calendarView.month, calendarView.selectedDay);
                break;
        }
    }

    /**
     * Decodes synchronously on the calling thread, using the latest photo of the day. It returns
     * null for a day with no photos or while the tables are empty during a reload.
     */
    public Bitmap getThumbnail(int day) {
        if (firstPhotoByDay.containsKey(day)) {
            PhotoItem thumb = (PhotoItem) firstPhotoByDay.get(day);
            if (thumb != null) {
                Uri uri = Uri.fromFile(new File(thumb.path));
                Bitmap thumbBitmap = imageLoader.loadImageSync(uri.toString(), thumbSize,
                        displayOptions);
                return thumbBitmap;
            }
        }
        return null;
    }

    /**
     * Clears both tables first so nothing stale is drawn while loading. The previous task is then
     * stopped before a new one starts, and the field always refers to the newest task.
     */
    public void reloadPhotos() {
        firstPhotoByDay.clear();
        photosByDay.clear();
        if (loadTask != null) {
            loadTask.stopTask();
        }
        loadTask = new PhotoLoadTask();
        loadTask.startTask(new Void[]{null});
    }

    /**
     * 옵선 메뉴창을 눌러줄때
     */
    @Override
    public void showOptionMenu(View anchor) {
        // The popup uses the same menu resource as the options menu. Clicks go through
        // onMenuItemSelected, and onPrepareOptionsMenu is applied to the popup's menu before it is
        // shown.
        PopupMenu popup = new PopupMenu(ShowCalendarActivity.this, anchor);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onMenuItemSelected(item.getItemId(), item);
                return true;
            }
        });

        popup.inflate(R.menu.showcalendar_menu);

        onPrepareOptionsMenu(popup.getMenu());

        popup.show();
    }

}
