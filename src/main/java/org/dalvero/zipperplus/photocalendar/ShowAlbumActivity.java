/*
 * Lists the device's image albums from MediaStore, each with a thumbnail, name and image count,
 * lets the user hide albums through a checkbox filter dialog whose choice is saved in shared
 * preferences, and opens a grid screen for a tapped album. onCreate starts LoadAlbumsTask, which
 * first restores the saved filter names into checkedFilters, then builds an AlbumAdapter and fills
 * it from a MediaStore query; onPostExecute removes the spinners and attaches the adapter to the
 * list. checkedFilters is shared by the task, the adapter's loading loop and the filter dialog,
 * and an empty set means no filter, so every album is shown. Cancelling the progress dialog asks
 * whether to close the screen.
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
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.PopupMenu;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.util.HashSet;
import java.util.Vector;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import app.notes.DelimitedSplitter;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import dialog.ResultCallback2;

import app.image.DisplayOptions;

import app.dialog.DialogHelper2;

/**
 * Acts as the progress dialog's cancel listener, so pressing back while albums load leads to
 * onCancel.
 */
public class ShowAlbumActivity extends BasePhotoCalendarActivity implements DialogInterface.OnCancelListener,
        View.OnClickListener {
    
    private LinearLayout emptyView;
    private TextView emptyText;

    private ProgressBar scanProgress;
    private ProgressDialog progressDialog;
    private ListView albumList;
    
    /**
     * Stays null until LoadAlbumsTask assigns it, and is attached to albumList only in
     * onPostExecute, so albumList.getAdapter() tells whether loading has finished.
     */
    public AlbumAdapter adapter;
    private LoadAlbumsTask loadTask = null;
    
    /** 필터 정보 */
    private HashSet checkedFilters;
    
    private ImageSize thumbSize;
    /** 이미지 표시 옵션 */
    private DisplayOptions displayOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_album);
        
        // Must exist before the task starts, because doInBackground reads it and adds the saved
        // filter names to it.
        checkedFilters = new HashSet();
        
        albumList = (ListView)findViewById(R.id.album_list);
        emptyView = (LinearLayout)findViewById(R.id.empty);
        emptyText = (TextView)findViewById(R.id.empty_text);
        scanProgress = (ProgressBar)findViewById(R.id.scan_progress);
        
        // The empty view shows both before the adapter is attached and when the filter leaves zero
        // albums visible.
        albumList.setEmptyView(emptyView);
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("rawtypes")
            @Override
            public void onItemClick(AdapterView par, View view, int position, long id) {
                try {
                    // Position indexes filteredItems, so the tap opens the album as shown after
                    // filtering; getItem returns null for an out-of-range position, which the null
                    // check absorbs.
                    AlbumItem item = (AlbumItem)adapter.getItem(position);
                    if (item != null) {
                        openAlbumGrid(item.bucketName);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
        
        loadTask = new LoadAlbumsTask(this);
        // The spinner dialog below is cancelable; cancelling it does not stop this task by itself,
        // only finishing the activity does, through onPause.
        loadTask.startTask(new Void[]{null});
        showProgressDialog(getString(R.string.msg_wait_a_moment));
        
        // Converts 90dp to pixels for a square image size.
        int size = (int)ScreenUtil.convertDpToPixel(this, 90);
        thumbSize = new ImageSize(size, size);

        displayOptions = new DisplayOptions.ImageOptionsBuilder().defaults().cacheOnDisk(true).build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only when the activity is really going away is the scan stopped; stopTask sets the
        // adapter flag the cursor loop checks, so a long scan ends early.
        if (isFinishing()) {
            dismissProgressDialog();
            if (loadTask != null) {
                loadTask.stopTask();
            }
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the app's chosen language after the configuration change.
        Util.changeLanguage(this);
    }

    @Override
    public void showOptionMenu(View view) {
        if (ActivityUtil.isActivityDestroyed(this)) {
            return;
        }
        try {
            PopupMenu popup = new PopupMenu(this, view);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Routes popup choices through onMenuItemSelected so the popup and the options
                    // menu share one handler.
                    ShowAlbumActivity.this.onMenuItemSelected(item.getItemId(), item);
                    return true;
                }
            });
            popup.inflate(R.menu.showalbum_menu);
            // Runs the same menu preparation on the popup as on the regular options menu.
            onPrepareOptionsMenu(popup.getMenu());
            popup.show();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.showalbum_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Only the filter item has an action; every other item is still reported as handled.
        if (item.getItemId() == R.id.menu_filter) {
            // 필터 선택 대화창 표시
            try {
                showFilterDialog();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        return true;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 앨범 선택 목록을 보여주는 대화창을 띄운다.
     */
    private void showFilterDialog() {
        // Nothing to filter until the load task has finished and set the list adapter, or when no
        // album was found.
        if (adapter == null || albumList.getAdapter() == null || adapter.getCount() == 0) {
            return;
        }
        
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.show_album_filter_dlg, null, false);
        final LinearLayout container = (LinearLayout)view.findViewById(R.id.containerLayout);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // One checkbox is built per loaded album from albums, not filteredItems, so hidden albums
        // can be re-enabled; each is tagged with its index so the handlers can find it again.
        for (int i = 0; i < adapter.albums.size(); i++) {
            AlbumItem item = (AlbumItem)adapter.albums.get(i);
            if (i == 0) {
                AppCompatCheckBox cb_all = new AppCompatCheckBox(this);
                cb_all.setText(getString(R.string.select_all));
                cb_all.setLayoutParams(params);
                // Tag -1 never collides with the album indices 0 to n-1, so the loops below never
                // pick up the select-all box.
                cb_all.setTag(-1);
                cb_all.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v instanceof CheckBox) {
                            boolean checked = ((CheckBox)v).isChecked();
                            // Copies the select-all state onto every album box; toggling single
                            // album boxes does not change the select-all box.
                            for (int i = 0; i < adapter.albums.size(); i++) {
                                View cb = container.findViewWithTag(i);
                                if (cb != null && cb instanceof CheckBox) {
                                    ((CheckBox)cb).setChecked(checked);
                                }
                            }
                        }
                    }
                });
                container.addView(cb_all);
            }
            AppCompatCheckBox cb = new AppCompatCheckBox(this);
            cb.setText(item.bucketName);
            cb.setLayoutParams(params);
            cb.setTag(i);
            // An empty filter set means nothing is filtered, so every box starts checked, for
            // example on the first use of the dialog.
            if (checkedFilters.size() == 0) {
                cb.setChecked(true);
            } else {
                if (checkedFilters.contains(item.bucketName)) {
                    cb.setChecked(true);
                }
            }
            container.addView(cb);
        }
        
        final RoundCornerAlertBuilder builder = new RoundCornerAlertBuilder(this);
        builder.setIcon(DialogHelper2.getInfoIcon(2));
        builder.setTitle(R.string.ph_album_album_filter);
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Rebuilds the filter set from the boxes; with albums A, B, C, checking A and
                    // C saves "A!@#$C", while checking A and B saves "A!@#$B!@#$" because the
                    // delimiter is added after any checked album that is not the last index, and
                    // the loader skips empty tokens.
                    checkedFilters.clear();
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < adapter.albums.size(); i++) {
                        View cb = container.findViewWithTag(i);
                        if (cb != null && cb instanceof CheckBox) {
                            if (((CheckBox)cb).isChecked()) {
                                builder.append(((CheckBox)cb).getText());
                                if (i < adapter.albums.size()-1) {
                                    builder.append("!@#$");
                                }
                                checkedFilters.add(((CheckBox)cb).getText().toString());
                            }
                        }
                    }
                    // Same preference file and key that LoadAlbumsTask reads when checkedFilters
                    // is empty.
                    SharedPreferences pref = getSharedPreferences("ShowAlbumActivity", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("checked_filter_pref_key", builder.toString());
                    editor.apply();
                    
                    // Rebuilds the visible list from the full album list, keeping its order; if
                    // nothing was checked the list becomes empty now, but the saved empty string
                    // means all albums show on the next load.
                    adapter.filteredItems.clear();
                    for (int i = 0; i < adapter.albums.size(); i++) {
                        AlbumItem item = (AlbumItem)adapter.albums.get(i);
                        if (checkedFilters.contains(item.bucketName)) {
                            adapter.filteredItems.add(item);
                        }
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }
    
    @Override
    public void onClick(View v) {
    }
    
    private void showProgressDialog(String message) {
        // Creates at most one dialog; a second call while one exists does nothing.
        if (progressDialog == null) {
            progressDialog = ProgressDialogX.createProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(true);
            // Cancelling the dialog calls onCancel, which asks for confirmation before finishing.
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            // Cleared so a later showProgressDialog can create a new dialog.
            progressDialog = null;
        }
    }

    private void openAlbumGrid(String bucketName) {
        Intent intent = new Intent(this, ShowAlbumGridActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Bundle bundle = new Bundle();
        // The grid screen receives the album to show as its bucket name under this key.
        bundle.putString("Bucket Name", bucketName);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // By the time this runs the progress dialog is already gone; loading goes on, and only a
        // confirmed answer finishes the activity, which in turn stops the task in onPause.
        DialogHelper2.showYesNoDialog(this, getString(R.string.notice),
            getString(R.string.ph_album_msg_want_to_cancel_close), new ResultCallback2() {
                public void closeIfConfirmed(Boolean result) {
                    // A null or false answer keeps the screen open.
                    if (result != null && result) {
                        finish();
                    }
                }
                @Override
                public void run(Object result) {
                    closeIfConfirmed((Boolean)result);
                }
            });
    }

    /**
     * Restores saved filters, builds and fills the adapter, then attaches it to the list; the
     * Context passed in is the activity and is handed on to the adapter.
     */
    class LoadAlbumsTask extends CommonTask<Void, Void, Void> {
        private Context context;

        LoadAlbumsTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Saved filters are read only while the set is empty, so a set already filled is kept
            // as it is.
            if (checkedFilters.size() == 0) {
                SharedPreferences pref = getSharedPreferences("ShowAlbumActivity", Context.MODE_PRIVATE);
                String filters = pref.getString("checked_filter_pref_key", "");
                if (!TextUtils.isEmpty(filters)) {
                    DelimitedSplitter sp = new DelimitedSplitter(filters, "!@#$");
                    while (sp.hasMoreTokens()) {
                        String token = sp.nextToken();
                        if (TextUtils.isEmpty(token)) {
                            continue;
                        }
                        checkedFilters.add(token);
                    }
                }
            }
            // The adapter is stored in the field before loading so stopTask can reach its
            // cancelled flag during the scan.
            adapter = new AlbumAdapter(context);
            adapter.loadAlbums();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The spinners are removed even after cancellation; the cancelled check then keeps the
            // adapter from being attached.
            dismissProgressDialog();
            scanProgress.setVisibility(View.GONE);
            if (isCancelled()) {
                return;
            }
            albumList.setAdapter(adapter);
        }

        public void stopTask() {
            if (adapter != null) {
                // Sets the flag first so the cursor loop stops at its next row, then cancels the
                // task itself.
                adapter.cancelled = true;
            }
            cancel(true);
        }
    }

    /**
     * One entry per album: imagePath is the first existing image found for the bucket and serves
     * as its thumbnail, and count is how many of its rows were counted.
     */
    private class AlbumItem {
        public String bucketName;
        public String imagePath;
        public int count;

        public AlbumItem(String bucketName, String imagePath, int count) {
            this.bucketName = bucketName;
            this.imagePath = imagePath;
            this.count = count;
        }
    }

    /**
     * albums holds every bucket found; filteredItems holds the subset allowed by checkedFilters in
     * the same order, and only that subset is shown and clickable.
     */
    private class AlbumAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public boolean cancelled = false;

        private Context context;

        public Vector albums;
        public Vector filteredItems;

        /**
         * Reassigned from the row on each getView call; they keep no state between rows.
         */
        private TextView nameView;
        private TextView sizeView;
        private ImageView thumbView;

        private final int thumbWidth;
        private final int thumbHeight;

        public AlbumAdapter(Context context) {
            this.context = context;
            albums = new Vector();
            filteredItems = new Vector();
            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Thumbnails are a 42dp square converted to pixels.
            thumbWidth = (int)ScreenUtil.convertDpToPixel(context, 42);
            thumbHeight = thumbWidth;
        }

        public void loadAlbums() {
            albums.clear();
            filteredItems.clear();
            ContentResolver content = ShowAlbumActivity.this.getContentResolver();
            Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Sorting by bucket name puts rows of one album next to each other, which the grouping
            // loop below needs; an album whose rows were split would appear more than once.
            String order = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
            String[] projections = {
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATA
            };
            Cursor cursor = null;
            try {
                cursor = MediaStore.Images.Media.query(content, imagesUri, projections, null, order);
            }
            catch (SecurityException se) {
                LogUtil.e(se);
                ShowAlbumActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (StringUtils.isNotNull(se.getMessage())) {
                            ToastUtil.show(ShowAlbumActivity.this, se.getMessage(), Toast.LENGTH_LONG);
                        }
                        ShowAlbumActivity.this.finish();
                    }
                });
                return;
            }

            if (cursor != null) {
                int columnIndexBucketName = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int columnIndexData = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String lastBucketName = "";
                AlbumItem ci = null;
                try {
                    // The cancelled flag is checked before each row, so stopTask ends the scan
                    // between rows.
                    while (cursor.moveToNext() && !cancelled) {
                        String bucketName = cursor.getString(columnIndexBucketName);
                        String imagePath = cursor.getString(columnIndexData);
                        // Rows without a bucket name or path are skipped and not counted.
                        if (bucketName == null || bucketName.length() == 0 || TextUtils.isEmpty(imagePath)) {
                            continue;
                        }
                        // Rows A, A, A, B, where the first A file exists, give A a count of 3 and
                        // B a count of 1; only the first row of each album has its file checked.
                        if (lastBucketName.equals(bucketName)) {
                            // 앨범 카운트만 증가
                            if (ci != null) {
                                ci.count++;
                            }
                            continue;
                        }
                        // 이미지 존재 확인
                        if (!new File(imagePath).exists()) {
                            continue;
                        }
                        lastBucketName = bucketName;
                        ci = new AlbumItem(bucketName, imagePath, 1);
                        albums.add(ci);
                        // With no filters every album is visible; otherwise only the names in
                        // checkedFilters are.
                        if (checkedFilters.size() > 0) {
                            if (checkedFilters.contains(bucketName)) {
                                // 필터에 포함된 경우만 표시리스트에 추가
                                filteredItems.add(ci);
                            }
                        } else {
                            filteredItems.add(ci);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                } catch (OutOfMemoryError e) {
                    LogUtil.e(e);
                }
                try {
                    cursor.close();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }

        @Override
        public int getCount() {
            // The list shows only filtered albums, so an empty filter result brings up the empty
            // view.
            return filteredItems.size();
        }

        @Override
        public Object getItem(int position) {
            if (position < 0 || position >= getCount()) {
                return null;
            }
            return filteredItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout ll = null;
            if (convertView == null) {
                ll = (LinearLayout)inflater.inflate(R.layout.show_album_listrow, parent, false);
            } else {
                ll = (LinearLayout)convertView;
            }

            // A recycled row is overwritten in full here, since each field is set from the item at
            // this position.
            AlbumItem item = (AlbumItem)getItem(position);
            if (item != null) {
                thumbView = (ImageView)ll.findViewById(R.id.icon);
                nameView = (TextView)ll.findViewById(R.id.name);
                sizeView = (TextView)ll.findViewById(R.id.size);
                ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(context).load(new File(item.imagePath)).placeholder(
                        R.drawable.transparent_placeholder)).override(thumbWidth, thumbHeight)).centerCrop()).into(thumbView);

                nameView.setText(item.bucketName);
                // Shows the count in brackets, for example "(12)".
                sizeView.setText(String.valueOf("(" + item.count) + ")");
            }

            return ll;
        }
    }
}
