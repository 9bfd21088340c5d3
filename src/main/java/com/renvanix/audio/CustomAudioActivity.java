/*
 * Lets the user pick audio files from the device media store and returns their paths to the
 * caller. onCreate lays out the views, then fills a spinner with folders (or album names when
 * showAlbums is set) and starts loading the first entry. Each spinner selection stops the running
 * LoadFolderTask and starts a new one. Each task builds its own AudioListAdapter, queries
 * MediaStore for that entry's tracks off the UI thread, and on completion makes that adapter both
 * the grid's adapter and audioAdapter. Selection lives in each AudioItem, and the select button
 * returns the chosen paths whose files still exist under the extra "extra_select_files".
 */
package com.renvanix.audio;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.filesearch.DbErrorChecks;
import app.image.DisplayOptions;
import app.image.ImageLoader;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import app.imagelistener.PauseOnScrollListener;

import imageoptions.DisplayOptionsFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.astrotheme.control.DividerItemDecoration;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

/**
 * Serves as the click listener for the select and cancel buttons; initViews must run before either
 * spinner setup, because both use albumSpinner and loadingBar.
 */
public class CustomAudioActivity extends MyAppCompatActivity implements View.OnClickListener {
    private Toolbar toolBar;
    private Button selectButton;
    private Button cancelButton;
    private Spinner albumSpinner;
    private RecyclerView recyclerView;
    private View loadingBar;
    /**
     * A TreeSet keeps album names sorted and without duplicates; initAlbumSpinner relies on
     * toArray returning the same order as the spinner entries to map a position back to a name.
     */
    private Set albumNames = new TreeSet();
    /**
     * Folder paths kept parallel to the folder spinner entries, so spinner position i loads
     * filePaths[i]; cleared at the start of initFolderSpinner.
     */
    private ArrayList filePaths = new ArrayList();
    /**
     * Adapter currently attached to the grid; null until the first LoadFolderTask finishes, so the
     * menu and the select button check it before use.
     */
    private AudioListAdapter audioAdapter;
    /**
     * Chooses album mode (spinner of album names, tracks matched on ALBUM) over folder mode
     * (spinner of folders, tracks matched by path); read in onCreate and in
     * loadItemsFromMediaStore.
     */
    private boolean showAlbums = false;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private BitmapDrawable placeholderDrawable;
    /**
     * Most recently started task; it is stopped and replaced on each spinner selection and stopped
     * in onDestroy.
     */
    private LoadFolderTask loadTask;
    /**
     * Created at the end of onCreate; read only in AudioViewHolder.bind.
     */
    private DisplayOptions imageOptions;

    /**
     * Finds the views and wires the buttons; the loading bar is made visible here and hidden by
     * LoadFolderTask.onPostExecute or by a spinner setup that finds no entries.
     */
    private void initViews() {
        toolBar = (Toolbar) findViewById(R.id.toolBar);
        toolBar.inflateMenu(R.menu.wt_mainactionbarmenu);
        setSupportActionBar(toolBar);

        selectButton = (Button) findViewById(R.id.selectBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        albumSpinner = (Spinner) findViewById(R.id.albumSpinner);
        albumSpinner.setPrompt(getString(R.string.msg_select_album));

        loadingBar = findViewById(R.id.loadingBar);
        loadingBar.setVisibility(View.VISIBLE);
        recyclerView = (RecyclerView) findViewById(R.id.phoneImageGrid);
        setupRecyclerView();
        TextView tvLoading = (TextView) loadingBar.findViewById(R.id.common_loadingbar_txt_loading);
        tvLoading.setText(R.string.loading);

        selectButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        Resources res = getResources();
        // The placeholder is shown in every thumbnail before its real image loads; the cast
        // requires the resource to be a bitmap.
        placeholderDrawable = (BitmapDrawable) res.getDrawable(R.drawable.file_audio_icon);
    }

    /**
     * Shows a dialog whose single OK button only dismisses it; used when a thumbnail is tapped.
     */
    private void showMessageBox(String title, String msg) {
        RoundCornerAlertBuilder builder = new RoundCornerAlertBuilder(this);
        builder.setTitle(title).setMessage(msg);
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    /**
     * Three-column grid with a divider drawn in opaque gray (ARGB 0xFF606060); the scroll listener
     * gets the shared imageLoader so image loading can react to scrolling.
     */
    private void setupRecyclerView() {
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        this.recyclerView.setLayoutManager(layoutManager);

        //add ItemDecoration
        Drawable dr = new ColorDrawable(0xFF606060);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(dr);
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.addOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
    }

    /**
     * Fills results with folder display names and filePaths with the matching folder paths, one
     * per distinct folder; the raw projection expression can throw on a provider that rejects it,
     * and initFolderSpinner catches that.
     */
    private void loadAudioFiles(ContentResolver contentResolver, ArrayList results) {
        String selection = null;
        String[] params = null;
        Uri audiosUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // distinct parent folders: the file name is stripped from each path
        String[] projection = {
                "distinct replace(" + MediaStore.Audio.Media.DATA + ", " + MediaStore.Audio.Media.DISPLAY_NAME + ", '')"
        };

        // Example: DATA '/sdcard/Music/Rock/a.mp3' with DISPLAY_NAME 'a.mp3' gives
        // '/sdcard/Music/Rock/', which is stored as the path, while File.getName puts 'Rock' in
        // the spinner.
        Cursor cursor = contentResolver.query(audiosUri, projection, selection, params, null);
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String filePath = cursor.getString(0);
                        // Rows whose value fails StringUtils.isNotNull are skipped in both lists,
                        // keeping them aligned.
                        if (StringUtils.isNotNull(filePath)) {
                            File dir = new File(filePath);
                            String name = dir.getName();
                            results.add(name);
                            filePaths.add(filePath);
                        }
                    }//end while

                }//end if
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Fallback used when loadAudioFiles hits an invalid column error: derives one folder per media
     * store bucket from the first track seen in that bucket.
     */
    private void loadAudioFolders(ContentResolver contentResolver, ArrayList results) {
        String[] projection = {
                MediaStore.Audio.AudioColumns.BUCKET_ID,
                MediaStore.Audio.AudioColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Audio.AudioColumns.DATA
        };
        String selection = null;
        String[] params = null;
        Uri audiosUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String sortBy = MediaStore.Audio.Media.BUCKET_DISPLAY_NAME;
        // Sorting by bucket name and then bucket id keeps every row of one bucket adjacent, so
        // comparing each row's key with the previous one emits each bucket once.
        String sortOrder = sortBy + ", " + MediaStore.Audio.AudioColumns.BUCKET_ID;

        Cursor cursor = contentResolver.query(audiosUri, projection, selection, params, sortOrder);
        try {
            if (cursor != null) {
                String oldBucket = "";
                String realBucket = "";
                int pathColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
                int bucketColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.BUCKET_DISPLAY_NAME);
                int bucketIdColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.BUCKET_ID);

                while (cursor.moveToNext()) {
                    String path = cursor.getString(pathColumn);
                    int bucketId = cursor.getInt(bucketIdColumn);
                    // The key joins name and id, so two folders that share a display name, such as
                    // 'Music_12' and 'Music_40', stay separate entries.
                    String bucket = cursor.getString(bucketColumn) + "_" + bucketId;
                    if (!oldBucket.equals(bucket)) {
                        // The folder is the path up to the last '/': '/sdcard/Music/a.mp3' gives
                        // '/sdcard/Music' with spinner name 'Music'. A path with fewer than two
                        // '/'-separated tokens is skipped and oldBucket is left unchanged, so the
                        // next row of that bucket is tried.
                        String[] toks = path.split("/");
                        if (toks != null && toks.length >= 2) {
                            realBucket = path.substring(0, path.lastIndexOf("/"));
                            File dir = new File(realBucket);
                            String name = dir.getName();
                            results.add(name);
                            filePaths.add(realBucket);
                            oldBucket = bucket;
                        }
                    }
                }//end while
            }//end if
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds the folder spinner and starts loading its first folder; if the folder query fails for
     * any reason other than an invalid column, the activity finishes at once.
     */
    private void initFolderSpinner() {
        filePaths.clear();

        // result holds the display names and filePaths holds the paths at the same indexes, which
        // keeps spinner positions and paths aligned.
        ArrayList result = new ArrayList();
        ContentResolver contentResolver = getContentResolver();
        try {
            loadAudioFiles(contentResolver, result);
        } catch (Exception e) {
            if (DbErrorChecks.isInvalidColumnError(e)) {
                loadAudioFolders(contentResolver, result);
            } else {
                this.finish();
                return;
            }
        }

        String[] stringArray = new String[result.size()];
        stringArray = (String[]) result.toArray(stringArray);

        ArrayAdapter arrayAdapter = new ArrayAdapter(getApplicationContext(), R.layout.simple_spinner_item_dark, stringArray);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        albumSpinner.setAdapter(arrayAdapter);

        albumSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check guards against a position with no stored path. Stopping the
                // previous task first keeps a slower, earlier load from replacing the grid after
                // the newer one.
                if (position >= 0 && position < filePaths.size()) {
                    if (loadTask != null) {
                        loadTask.stopTask();
                    }
                    loadTask = new LoadFolderTask((String) filePaths.get(position));
                    loadTask.startTask(new Void[]{null});
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Starts the first folder directly; with no folders there is no task to hide the loading
        // bar, so it is hidden here.
        if (stringArray != null && stringArray.length > 0) {
            loadTask = new LoadFolderTask((String) filePaths.get(0));
            loadTask.startTask(new Void[]{null});
        } else {
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Album-mode counterpart of initFolderSpinner: collects album names into albumNames and passes
     * the chosen name, not a path, to LoadFolderTask. Query failures are logged, and the spinner
     * gets whatever names were gathered.
     */
    private void initAlbumSpinner() {
        try {
            ContentResolver cr = getContentResolver();

            String[] projection = new String[]{
                    MediaStore.Audio.Albums._ID,
                    MediaStore.Audio.Albums.ALBUM
            };
            String sortOrder = MediaStore.Audio.Albums.ALBUM + " ASC";

            Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            Cursor cursor = cr.query(uri, projection, null, null, sortOrder);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
                        int albumId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));

                        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                        Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);

                        albumNames.add(name);
                    } while (cursor.moveToNext());
                }
            }

            cursor.close();
        } catch (Exception e) {
            LogUtil.e(e);
        }

        String[] stringArray = new String[albumNames.size()];
        stringArray = (String[]) albumNames.toArray(stringArray);

        ArrayAdapter arrayAdapter = new ArrayAdapter(getApplicationContext(), R.layout.simple_spinner_item_dark, stringArray);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        albumSpinner.setAdapter(arrayAdapter);

        albumSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // objs is rebuilt from the sorted set on each selection; its order matches the
                // array given to the spinner, so objs[position] is the name shown.
                if (position >= 0 && position < albumNames.size()) {
                    Object[] objs = albumNames.toArray();
                    String selected = (String) objs[position];
                    if (loadTask != null) {
                        loadTask.stopTask();
                    }
                    loadTask = new LoadFolderTask(selected);
                    loadTask.startTask(new Void[]{null});
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same as folder mode: load the first album, or hide the loading bar when there are none.
        if (stringArray != null && stringArray.length > 0) {
            loadTask = new LoadFolderTask(stringArray[0]);
            loadTask.startTask(new Void[]{null});
        } else {
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * @see Activity#onActivityResult(int, int, Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The list is static and so survives this activity instance; clearing it makes thumbnails
        // fade in again the next time the screen is opened.
        FadeInImageListener.displayedImages.clear();
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Collects the paths of items marked selected whose files still exist on disk. At least
        // one such path gives RESULT_OK with the String[] under "extra_select_files"; otherwise,
        // including before any folder has loaded, the result is RESULT_CANCELED.
        if (selectButton == v) {
            if (audioAdapter != null) {
                ArrayList result = new ArrayList();
                for (int i = 0; i < audioAdapter.items.size(); i++) {
                    AudioItem item = (AudioItem) audioAdapter.items.get(i);
                    if (item.selected) {
                        File f = new File(item.filePath);
                        if (f.exists()) {
                            result.add(item.filePath);
                        }
                    }
                }//end for
                if (result.size() > 0) {
                    String[] selected = new String[result.size()];
                    result.toArray(selected);
                    Intent rData = new Intent();
                    rData.putExtra("extra_select_files", selected);
                    setResult(RESULT_OK, rData);
                    result.clear();
                    finish();
                    return;
                }
            }
            setResult(RESULT_CANCELED);
            finish();
        } else if (cancelButton == v) {
            // Finishes without calling setResult, so the caller sees the activity's default
            // result, RESULT_CANCELED.
            finish();
        }
    }

    /**
     * @see Activity#onConfigurationChanged(Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's language setting through Util.changeLanguage after the configuration
        // changes.
        Util.changeLanguage(this);
    }

    /**
     * @see Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must be set before initViews looks up its views.
        setContentView(R.layout.wifi_server_gallery);

        this.initViews();
        if (showAlbums) {
            this.initAlbumSpinner();
        } else {
            this.initFolderSpinner();
        }

        // imageOptions is set after the first load task starts; its only reader, bind, runs for an
        // adapter attached in onPostExecute.
        imageOptions = DisplayOptionsFactory.create();
    }

    /**
     * @see Activity#onCreateOptionsMenu(Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.wt_file_selector_menu, menu);

        return true;
    }

    /**
     * @see Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the task sets its adapter's cancelled flag, which ends the media store loop
        // early.
        loadingBar.setVisibility(View.GONE);
        if (loadTask != null) {
            loadTask.stopTask();
        }
    }

    /**
     * @see Activity#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both actions apply only once a folder has loaded; every menu item is reported as handled
        // by returning true.
        switch (id) {
            case R.id.menu_select_all:
                if (audioAdapter != null) {
                    audioAdapter.selectAll();
                }
                break;

            case R.id.menu_deselect_all:
                if (audioAdapter != null) {
                    audioAdapter.deselectAll();
                }
                break;
        }
        return true;
    }

    /**
     * Holds the tracks of one folder or album. loadItemsFromMediaStore fills items on the task's
     * background thread and posts notifyDataSetChanged to the UI thread, and AudioViewHolder.bind
     * renders each item. A new adapter is created for every LoadFolderTask, so each load fills its
     * own list.
     */
    class AudioListAdapter extends RecyclerView.Adapter {
        /**
         * List of AudioItem; the activity's select button and the view holders read the selected
         * flag of these objects.
         */
        public ArrayList items = new ArrayList();
        /**
         * Set by LoadFolderTask.stopTask; checked after each cursor row to stop loading.
         */
        public boolean cancelled = false;

        private ImageLoadingListener imageListener = new FadeInImageListener();
        /**
         * A folder path in folder mode and an album name in album mode.
         */
        private String folderPath;
        private AtomicBoolean loading = new AtomicBoolean(false);
        private LayoutInflater inflater;

        public AudioListAdapter(String folderPath) {
            this.folderPath = folderPath;
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Ignores positions outside items, then hands the item and the shared fade-in listener to
         * the holder.
         */
        public void bindItem(AudioViewHolder holder, int position) {
            if (position >= 0 && position < items.size()) {
                AudioItem item = (AudioItem) items.get(position);
                holder.bind(position, item, imageListener);
            }
        }

        @Override
        public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.wifi_server_audioitem, parent, false);
            return new AudioViewHolder(v);
        }

        /**
         * Marks every item selected and reports the count, which equals items.size();
         * notifyDataSetChanged makes the bound checkboxes re-read the flag.
         */
        public void selectAll() {
            String msg = "";
            int count = 0;
            for (AudioItem item : (ArrayList<AudioItem>) items) {
                item.selected = true;
                ++count;
            }

            msg = String.format("%d items is selected", count);
            ToastUtil.show(CustomAudioActivity.this, msg, Toast.LENGTH_SHORT);
            AudioListAdapter.this.notifyDataSetChanged();
        }

        /**
         * Mirror of selectAll that clears every flag.
         */
        public void deselectAll() {
            String msg = "";
            int count = 0;
            for (AudioItem item : (ArrayList<AudioItem>) items) {
                item.selected = false;
                ++count;
            }

            msg = String.format("%d items is unselected", count);
            ToastUtil.show(CustomAudioActivity.this, msg, Toast.LENGTH_SHORT);
            AudioListAdapter.this.notifyDataSetChanged();
        }

        /**
         * Replaces items with the tracks that match folderPath, skipping rows whose file no longer
         * exists on disk and rows whose path was already added. An Exception or OutOfMemoryError
         * inside the loop is logged and keeps the items added so far; the UI refresh is posted
         * afterwards.
         */
        void loadItemsFromMediaStore() {
            items.clear();
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            String[] projection = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.AudioColumns.DATA,
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                    MediaStore.Audio.AudioColumns.MIME_TYPE,
                    MediaStore.Audio.AudioColumns.ALBUM_ID
            };

            // Album mode matches ALBUM equal to the name, ignoring case. In folder mode with
            // folderPath '/sdcard/Rock' (12 characters), SUBSTR starts at position 14, just past
            // the separator: '/sdcard/Rock/a.mp3' leaves 'a.mp3' and matches,
            // '/sdcard/Rock/live/b.mp3' leaves 'live/b.mp3' and is excluded, and
            // '/sdcard/Rocks/c.mp3' leaves '/c.mp3' and is excluded too.
            String where = null;
            if (showAlbums) {
                where = MediaStore.Audio.AudioColumns.ALBUM
                        + " = " + DatabaseUtils.sqlEscapeString(folderPath) + " COLLATE NOCASE";
            } else {
                // files directly inside the folder, not in its subfolders
                where = MediaStore.Audio.AudioColumns.DATA + " like " + DatabaseUtils.sqlEscapeString(folderPath + "%")
                        + " AND " + " SUBSTR (" + MediaStore.Audio.Media.DATA + ", " + String.valueOf(folderPath.length() + 2) + ") NOT LIKE " + DatabaseUtils.sqlEscapeString("%" + File.separatorChar + "%") + " COLLATE NOCASE";
            }
            String whereVal[] = null;
            if (showAlbums) {
                // Album mode orders tracks by id; the folder branch below orders them by path.
                String orderBy = MediaStore.Audio.Media._ID;
                Cursor cursor = getContentResolver().query(uri, projection, where, whereVal, orderBy);
                if (cursor != null) {
                    Set set = new HashSet();
                    try {
                        // Retrieve the indices of the columns where the
                        // ID, path, artist, title, display name and album id of
                        // the audio file are found
                        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                        int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                        int artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                        int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                        int displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                        int albumIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID);

                        if (cursor.moveToFirst()) {
                            do {
                                int id = cursor.getInt(idColumn);
                                String data = cursor.getString(dataColumn);
                                String artist = cursor.getString(artistColumn);
                                String title = cursor.getString(titleColumn);
                                String displayName = cursor.getString(displayNameColumn);
                                int albumId = cursor.getInt(albumIdColumn);

                                File f = new File(data);
                                if (f.exists()) {
                                    // The set drops any later row with the same path, so each file
                                    // appears once.
                                    if (!set.contains(data)) {
                                        set.add(data);

                                        AudioItem item = new AudioItem();
                                        item.id = id;
                                        item.filePath = data;
                                        item.artist = artist;
                                        item.title = title;
                                        item.displayName = displayName;
                                        item.albumId = albumId;

                                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
                                        item.albumArtUri = albumArtUri;
                                        items.add(item);
                                    }
                                }

                                // Checked after the row is handled, so a stop takes effect within
                                // one row.
                                if (cancelled) break;
                            } while (cursor.moveToNext());
                        }

                        set.clear();
                    } catch (Exception e) {
                        LogUtil.e(e);
                    } catch (OutOfMemoryError e) {
                        LogUtil.e(e);
                    } finally {
                        cursor.close();
                    }
                }
            } else {
                //folder mode
                String orderBy = MediaStore.Audio.Media.DATA + " ASC";
                // Folder mode handles rows the same way as album mode, but the tracks arrive
                // ordered by path.
                Cursor cursor = getContentResolver().query(uri, projection, where, whereVal, orderBy);
                if (cursor != null) {
                    Set set = new HashSet();
                    try {
                        // Retrieve the indices of the columns where the
                        // ID, path, artist, title, display name and album id of
                        // the audio file are found
                        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                        int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                        int artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                        int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                        int displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                        int albumIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID);

                        if (cursor.moveToFirst()) {
                            do {
                                int id = cursor.getInt(idColumn);
                                String data = cursor.getString(dataColumn);
                                String artist = cursor.getString(artistColumn);
                                String title = cursor.getString(titleColumn);
                                String displayName = cursor.getString(displayNameColumn);
                                int albumId = cursor.getInt(albumIdColumn);

                                File f = new File(data);
                                if (f.exists()) {
                                    if (!set.contains(data)) {
                                        set.add(data);

                                        AudioItem item = new AudioItem();
                                        item.id = id;
                                        item.filePath = data;
                                        item.artist = artist;
                                        item.title = title;
                                        item.displayName = displayName;
                                        item.albumId = albumId;

                                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                                        Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
                                        item.albumArtUri = albumArtUri;
                                        items.add(item);
                                    }
                                }

                                if (cancelled) break;
                            } while (cursor.moveToNext());
                        }

                        set.clear();
                    } catch (Exception e) {
                        LogUtil.e(e);
                    } catch (OutOfMemoryError e) {
                        LogUtil.e(e);
                    } finally {
                        cursor.close();
                    }
                }//end if
            }
            // items is changed on the background thread, but the grid is told on the UI thread;
            // until onPostExecute attaches this adapter, no view reads it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AudioListAdapter.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((AudioViewHolder) holder, position);
        }
    }

    /**
     * View holder for one grid cell; holders are reused across items, so bind resets every piece
     * of state from the item it is given.
     */
    class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbView;
        CheckBox checkBox;
        TextView nameView;

        public AudioViewHolder(View v) {
            super(v);
            thumbView = (ImageView) v.findViewById(R.id.thumbIv);
            checkBox = (CheckBox) v.findViewById(R.id.itemCheckBox);
            nameView = (TextView) v.findViewById(R.id.nameTv);
        }

        /**
         * Tags both views with the item so onClick can find it, and the thumbnail also carries the
         * position under R.id.thumbImageUniversalLoader. The checkbox takes its state from
         * item.selected, since a reused holder still shows the previous item's state.
         */
        public void bind(int position, AudioItem item, ImageLoadingListener imageListener) {
            thumbView.setTag(item);
            thumbView.setOnClickListener(this);
            thumbView.setTag(R.id.thumbImageUniversalLoader, position);
            checkBox.setTag(item);
            checkBox.setChecked(item.selected);
            checkBox.setOnClickListener(this);

            // Resetting to the placeholder first keeps a reused cell from showing the previous
            // item's image while the new one loads.
            thumbView.setImageDrawable(placeholderDrawable);
            // A file path takes priority. Album art is used only when there is no path.
            if (StringUtils.isNotNull(item.filePath)) {
                Uri fileUri = Uri.fromFile(new File(item.filePath));
                imageLoader.displayImage(fileUri.toString(), thumbView, imageOptions, position, imageListener);
            } else if (item.albumArtUri != null) {
                imageLoader.displayImage(item.albumArtUri.toString(), thumbView, imageOptions, position, imageListener);
            }

            String title = item.title;
            nameView.setText(title);
            nameView.setFocusable(true);
            nameView.setSelected(true);
        }

        @Override
        public void onClick(View v) {
            // The toggle reads item.selected rather than the checkbox, so the AudioItem stays the
            // source of the state and the box is set to match it.
            Object tag = v.getTag();
            if (tag != null && tag instanceof AudioItem) {
                AudioItem item = (AudioItem) tag;
                if (v instanceof CheckBox) {
                    CheckBox cb = (CheckBox) v;
                    if (item.selected) {
                        cb.setChecked(false);
                        item.selected = false;
                    } else {
                        cb.setChecked(true);
                        item.selected = true;
                    }
                    return;
                }

                if (v instanceof ImageView) {
                    // Tapping a thumbnail shows the track title with its full path.
                    showMessageBox(item.title, item.filePath);
                }
            }
        }

    }

    /**
     * Plain data for one track; selected is the only field changed after loading.
     */
    class AudioItem {
        int id;
        String filePath;
        String artist;
        String title;
        String displayName;
        int albumId;
        boolean selected;
        Uri albumArtUri;
    }

    /**
     * One load of one folder or album: onPreExecute shows the loading bar, doInBackground fills
     * the task's own adapter, and onPostExecute hides the bar and attaches the adapter unless the
     * task was stopped.
     */
    class LoadFolderTask extends CommonTask<Void, Void, Void> {
        private String folderPath;
        private AudioListAdapter adapter;

        public LoadFolderTask(String folderPath) {
            this.folderPath = folderPath;
            this.adapter = new AudioListAdapter(folderPath);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        /**
         * Sets the adapter's flag so the query loop ends early, then cancels the task itself.
         */
        public void stopTask() {
            if (adapter != null) {
                adapter.cancelled = true;
            }
            this.cancel(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A fresh adapter is built per task and filled off the UI thread. It is only attached
            // to the grid in onPostExecute, after its list is complete.
            adapter.loadItemsFromMediaStore();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The bar is hidden before the cancel check, so a stopped task also hides it.
            loadingBar.setVisibility(View.GONE);

            if (this.isCancelled()) return;

            // Only here does the adapter become reachable by the menu, the select button and the
            // grid.
            audioAdapter = adapter;
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Fades an image in the first time its URI finishes loading and sets later loads directly. The
     * static list of shown URIs is shared by all adapters and cleared by onBackPressed.
     */
    private static class FadeInImageListener extends SimpleImageLoadingListener {
        static final List displayedImages = Collections.synchronizedList(new LinkedList());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
            if (loadedBitmap != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // Fades the view in over 500 ms.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                } else {
                    imageView.setImageBitmap(loadedBitmap);
                }
                displayedImages.add(imageUri);
            }
        }
    }

}//end class
