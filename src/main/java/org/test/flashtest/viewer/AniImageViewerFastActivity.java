/*
 * Full-screen image viewer that pages through the images of one folder, or of a name list passed
 * in the intent, with a swipeable pager, a thumbnail strip and a switchable thumbnail grid.
 * onCreate resolves the opened file and folder from the intent, and the first onResume builds
 * ImageAdapter, whose background FileLoadTask fills one items list that the strip, PageAdapter and
 * the grid all read. Page changes update shared state: currentFile, selectedIndex, the active
 * ViewTouchImage and an optional GifPlayerThread. A HideBarsTimer thread hides the icon bar after
 * idle time, while menu actions and preference changes act on the current page.
 */
package org.test.flashtest.viewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.SharedElementCallback;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.print.PrintHelper;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;
import com.tortarel.FiltersActivity;

import app.imagegrid.ImageGridController;

import app.imageviewer.ImageLoaderProvider;
import app.imageviewer.ImageLoaderThread;
import app.imageviewer.ImageViewerFragment;

import model.FileItem;

import app.image.DisplayOptions;
import app.image.ImageLoader;

import settings.AppSettings;

import prefs.AppPrefs;
import prefs.StoragePaths;

import media.DeleteConfirmDialog;

import theme.ThemeAttrs;

import gif.GifDecoder;

import drawable.ZoomBitmapDrawable;

import pager.FragmentPagerBase;

import callback.CachedFile;
import callback.FileSortOrder;

import showcase.TutorialState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.control.UnExceptionImageView;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.cropimage.CropImageAct;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.pref.AniImageviewPreferences;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Urix;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.otg.OTGFileUtils;
import org.test.flashtest.util.otg.OtgFile;
import org.test.flashtest.util.print.PrintHelperKitkat;
import org.test.flashtest.util.print.PrintSettingDialog;
import org.test.flashtest.viewer.imgfastloader.GalleryViewPager;
import org.test.flashtest.viewer.text.LongText.control.CustomHiddenMenuImageView;
import org.test.flashtest.viewer.tiff.TiffMultiplePageActivity;
import org.test.flashtest.viewer.zoom.ViewTouchImage;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Serves as the ImageLoaderProvider through getLoader and as the photo-tap listener through
 * onPhotoTap, and listens to the default shared preferences from onCreate until onDestroy.
 */
public class AniImageViewerFastActivity extends GalaxyMenuAppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ImageLoaderProvider, View.OnClickListener, ViewTouchImage.OnPhotoTapListener {
    private ViewSwitcher viewSwitcher;
    private Gallery gallery;
    /**
     * 0 shows the pager child of viewSwitcher and 1 the thumbnail grid; setViewMode keeps this
     * field and the displayed child in step.
     */
    private int viewMode;
    /**
     * Pager position of the image on screen; stays -1 until FileLoadTask finds the opened file in
     * the list or a page is selected, and goes back to -1 in onDestroy.
     */
    private int selectedIndex = -1;
    private GalleryViewPager imagePager;
    private ImageGridController thumbnailGrid;

    private ViewGroup iconBarLayout;
    private ImageButton listMenuButton;
    private CustomHiddenMenuImageView menuButton;
    private FloatingActionButton tiffButton;
    private ImageView infoButton;
    private ImageView rotateButton;
    private TextView zoomValueText;
    private ImageView microscopeButton;

    private DetailFileTask detailTask;

    private FileSortOrder sortOrder;
    /**
     * Replaced by the pref_img_sorts_key preference in onCreate; any value other than 2 discards
     * the sort order from the intent, and 1 makes the fallback order ascending.
     */
    private int sortType = 2;
    private boolean showHiddenFilesFlag;

    private MaterialShowcaseSequence showcaseView;
    /**
     * True while the tutorial sequence runs; touches and taps then leave the hide countdown alone
     * so the bars stay up.
     */
    private boolean showcaseActive;

    public PageAdapter pageAdapter;
    private ViewTouchImage currentTouchImage;

    public ImageAdapter imageAdapter;

    private DisplayOptions displayOptions;
    private final int defaultImageSize = 1;
    /**
     * Size handed to each ImageLoaderThread and to the filters screen. onCreate picks it from
     * imageQuality: 0 gives 1024, or 1600 when the available-RAM reading exceeds 50, and 1 gives
     * 2048.
     */
    private int imageSize = 1024;
    private File folderFile = null;
    private ArrayList<String> imageNameList;
    /**
     * Position the viewer opened at, first from the intent and then from the name search in
     * FileLoadTask; the shared-element callback compares it with the current page.
     */
    private int startIndex = 0;

    /**
     * File on screen. onPageSelected replaces it with each selected item's file, and info, share,
     * delete, crop, resize and edit all act on it.
     */
    private File currentFile;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    private int loadCounter = 0;
    /**
     * Two loader threads, created and started at the end of onCreate, handed out round-robin by
     * getLoader and stopped in onDestroy.
     */
    private ImageLoaderThread[] viewHolders = new ImageLoaderThread[2];
    private int viewHolderIndex = 0;

    /**
     * At most one player exists: stopGifPlayer stops and drops it before page changes, and
     * onPageSelected creates a fresh thread each time because a Thread can be started only once.
     */
    private GifPlayerThread gifPlayer;

    private HideBarsTimer hideBarsTimer = null;
    /**
     * Read from the intent; setupSharedElementTransition returns at once unless it is true.
     */
    private boolean aniTransitionOnEnter;

    private ActivityHandler activityHandler;

    private int screenRotate;
    private int screenOrientation;
    private int imageQuality;

    /**
     * Flipped by the microscope button; only fragments created after the flip receive the new
     * value, which is why the click handler rebuilds the pager.
     */
    private boolean microscopeMode;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.imageview_menu, menu);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate inflates anything; 1 picks the dark style,
        // 2 and 3 the light one, and other values keep the declared theme.
        int themeType = AppSettings.getInstance().appTheme;

        switch (themeType) {
            case 1:
                setTheme(R.style.AppCompat_NoActionBar_Black900);
                break;
            case 2:
            case 3:
                setTheme(R.style.AppCompat_NoActionBar_White);
                break;
            default:
        }
        // Window features must be requested before setContentView, so the no-title request comes
        // ahead of the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.imageview_flip_fast);

        viewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);

        gallery = findViewById(R.id.gallery);
        iconBarLayout = findViewById(R.id.iconBarLayout);

        listMenuButton = findViewById(R.id.listMenuBtn);
        infoButton = findViewById(R.id.infobtn);
        rotateButton = findViewById(R.id.rotateIv);
        zoomValueText = findViewById(R.id.zoomValueTv);
        microscopeButton = findViewById(R.id.microscopeIv);
        menuButton = findViewById(R.id.hiddenMenuButton);
        tiffButton = findViewById(R.id.tiffFab);

        Intent intent = getIntent();

        try {
            // Both path extras are required. Without them, or when the file can be neither read
            // directly nor resolved through the OTG document tree, the activity finishes before
            // any view setup or thread start.
            if (intent.hasExtra("showImageFilePath") && intent.hasExtra("showImageFileDir")) {
                String imageFilePath = intent.getStringExtra("showImageFilePath");
                String imageFolder = intent.getStringExtra("showImageFileDir");
                int startIndex = intent.getIntExtra("selectedImageIndex", -1);

                // May be null; loadFiles then builds an order from sortType.
                sortOrder = (FileSortOrder) intent.getSerializableExtra("file_sort");
                aniTransitionOnEnter = intent.getBooleanExtra("aniTransitionOnEnter", false);

                // When non-empty, FileLoadTask shows exactly these names from the folder instead
                // of listing the folder.
                imageNameList = intent.getStringArrayListExtra("imageNameList");
                File f = new File(imageFilePath);
                if (f.isFile() && f.canRead()) {
                    this.folderFile = new File(imageFolder);
                    this.currentFile = f;
                    this.startIndex = startIndex;
                } else {
                    // A path that cannot be read as a plain file is tried as an OTG path: both the
                    // file and its folder need DocumentFile handles, which are wrapped as OtgFile,
                    // or the activity finishes.
                    if (OTGFileUtils.isMarshMallowOTGPath(imageFilePath)) {
                        DocumentFile df = OTGFileUtils.getDocumentFile(this, f, false, false, OTGFileUtils.Command.GET);
                        if (df != null) {
                            this.currentFile = new OtgFile(this, df.getUri(), true, f.getName());
                            File pf = new File(imageFolder);
                            DocumentFile pdf = OTGFileUtils.getDocumentFolder(this, pf);
                            if (pdf != null) {
                                this.folderFile = new OtgFile(this, pdf.getUri(), true, pf.getName());
                            } else {
                                finish();
                                return;
                            }
                        } else {
                            finish();
                            return;
                        }
                    } else {
                        finish();
                        return;
                    }
                }
            } else {
                finish();
                return;
            }
        } catch (Exception e) {
            LogUtil.e(e);
            finish();
            return;
        }

        setupGalaxyMenu();

        showHiddenFilesFlag = AppSettings.getInstance().showHidden;

        try {
            // A non-numeric preference value is logged and the current sortType kept.
            this.sortType = Integer.parseInt(AppPrefs.getStringOr(this, "pref_img_sorts_key", String.valueOf(sortType)));
        } catch (Exception e) {
            LogUtil.e(e);
        }

        // Only sort type 2 keeps the caller's FileSortOrder; with any other type it is cleared so
        // loadFiles creates one from sortType.
        if (this.sortType != 2) {
            this.sortOrder = null;
        }

        // The strip starts hidden and setBarsVisible shows it only for two or more images; a zero
        // animation duration makes selection changes jump at once.
        gallery.setVisibility(View.GONE);
        gallery.setSelected(true);
        gallery.setAnimationCacheEnabled(false);
        gallery.setAnimationDuration(0);
        gallery.setCallbackDuringFling(false);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Taps on the strip move the pager only to a different position; the GIF player is
                // stopped first so it stops writing frames to the page being left.
                if (imagePager.getCurrentItem() != position) {
                    stopGifPlayer();
                    if (imagePager.getCurrentItem() != position) {
                        imagePager.setCurrentItem(position, true);
                    }
                }
            }
        });

        // The icon bar starts hidden; FileLoadTask shows it once images are loaded.
        iconBarLayout.setVisibility(View.INVISIBLE);

        infoButton.setOnClickListener(this);
        rotateButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        microscopeButton.setOnClickListener(this);
        tiffButton.setOnClickListener(this);
        tiffButton.setVisibility(View.GONE);

        // The first countdown is 60 seconds; later touches reset it to 3.
        startHideTimer();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and unregistered in onDestroy; onSharedPreferenceChanged reacts to the
        // rotate, orientation, quality and sort keys.
        sharedPref.registerOnSharedPreferenceChangeListener(this);

        thumbnailGrid = new ImageGridController(this);

        imagePager = findViewById(R.id.galleryPager);
        imagePager.setContainer(this);
        // Two pages on each side stay alive, so up to five fragments sit in PageAdapter.fragments;
        // the rotate preference handler walks the same window of two pages either side.
        imagePager.setOffscreenPageLimit(2);
        imagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(int currentPage) {
                try {
                    if (tiffButton.getVisibility() == View.VISIBLE) {
                        tiffButton.setVisibility(View.GONE);
                    }

                    int position = imagePager.getCurrentItem();

                    stopGifPlayer();

                    Fragment v = pageAdapter.getFragment(position);
                    if (v != null && (v instanceof ImageViewerFragment)) {
                        ImageViewerFragment current = (ImageViewerFragment) v;
                        // Only one ViewTouchImage is active at a time: the previous one is
                        // deactivated before the new page's view becomes currentTouchImage.
                        if (currentTouchImage != null) {
                            currentTouchImage.deactivate();
                        }
                        currentTouchImage = current.getImageView();
                        if (currentTouchImage != null) {
                            currentTouchImage.activate();
                        }

                        FileItem item = (FileItem) imageAdapter.getItem(currentPage);
                        if (item != null) {
                            int mediaType = item.mediaType;
                            // Media type 16 gets a new GifPlayerThread on the item's path; type 20
                            // shows the tiff button, but only when the TIFF native library loaded
                            // and the CPU is not x86.
                            if (mediaType == 16) {
                                gifPlayer = new GifPlayerThread();
                                gifPlayer.startPlayback(new String[]{item.path});
                            } else if (mediaType == 20) {
                                if (!Util.isX86Cpu() && TiffBitmapFactory.gLoadLibSuccess) {
                                    tiffButton.setVisibility(View.VISIBLE);
                                }
                            }

                            // currentFile, selectedIndex and the strip follow the page; the
                            // position check avoids re-selecting the strip when a strip tap caused
                            // this change.
                            currentFile = item.file;
                            selectedIndex = currentPage;
                            if (gallery.getSelectedItemPosition() != currentPage) {
                                gallery.setSelection(currentPage);
                            }
                        }

                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
        // screenMode is a string setting, parsed here into the first view mode applied by
        // setViewMode below.
        this.viewMode = Integer.parseInt(AppSettings.getInstance().screenMode);
        this.screenRotate = AppSettings.getInstance().screenRotate;
        this.screenOrientation = AppSettings.getInstance().screenOrientation;
        requestedOrientation(screenOrientation);
        this.imageQuality = AppSettings.getInstance().imageQuality;

        // Quality values other than 0 and 1 keep the initial 1024. The microscope button appears
        // only in the 1600 case.
        if (imageQuality == 0) {
            imageSize = 1024;
            if (ImageViewerApp.getInstance() != null) {
                int ram = DeviceUtil.readAailableRam(ImageViewerApp.getInstance());
                if (ram > 50) {
                    imageSize = 1600;
                    microscopeButton.setVisibility(View.VISIBLE);
                }
            }
        } else if (imageQuality == 1) {
            imageSize = 2048;
        }

        this.setViewMode(this.viewMode);

        // Strip thumbnails are cached in memory and on disk, with EXIF parameters considered.
        DisplayOptions.ImageOptionsBuilder b = new DisplayOptions.ImageOptionsBuilder();
        displayOptions = b.cacheInMemory().cacheOnDisk().considerExifParams(true).build();

        // Created last, after imageSize has been chosen, so each thread receives that size.
        for (int i = 0; i < viewHolders.length; i++) {
            viewHolders[i] = new ImageLoaderThread(this, imageSize);
            viewHolders[i].start();
        }

        // showZoomRatio does nothing until this handler exists.
        activityHandler = new ActivityHandler(this);
        // Must follow the intent parsing, because it checks aniTransitionOnEnter and currentFile.
        setupSharedElementTransition();
    }

    /**
     * Delivers zoom-ratio text to the activity on the main thread. It holds the activity only
     * through a WeakReference and drops messages once the activity is gone or finishing, so late
     * messages do not act on a closed screen.
     */
    static class ActivityHandler extends Handler {

        WeakReference activityRef;

        ActivityHandler(AniImageViewerFastActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AniImageViewerFastActivity activity = (AniImageViewerFastActivity) activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                try {
                    // Only what 1 carrying a non-empty String is handled; any other message is
                    // ignored.
                    switch (msg.what) {
                        case 1: {
                            Object obj = msg.obj;
                            if (obj instanceof String) {
                                String showText = (String) obj;
                                if (!TextUtils.isEmpty(showText)) {
                                    activity.showZoomText(showText, msg.arg1);
                                }
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
    }

    /**
     * Maps the orientation setting to a request: -1 follows the system auto-rotate switch, locking
     * to the current orientation when auto-rotate is off; 0 uses the sensor, 1 portrait, 2
     * landscape; any other value leaves the orientation alone.
     */
    private void requestedOrientation(int screenOrientation) {
        try {
            if (screenOrientation == -1) {
                // ACCELEROMETER_ROTATION reads 0 when auto-rotate is off, and 0 is also the
                // fallback when the setting is absent.
                if (Settings.System.getInt(this.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
                    if (this.getResources().getConfiguration().orientation ==
                            Configuration.ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            } else if (screenOrientation == 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else if (screenOrientation == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (screenOrientation == 2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // orientation requests are skipped on API 26
        if (Build.VERSION.SDK_INT != 26) {
            // Exceptions from the platform request are logged instead of ending the activity.
            try {
                super.setRequestedOrientation(requestedOrientation);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Reached on the main thread through ActivityHandler; writes the ratio text into the zoom
     * label.
     */
    private void showZoomText(String v, int duration) {
        zoomValueText.setText(v);
    }

    /**
     * Callable from any thread: the text travels through activityHandler, and pending ratio
     * messages are removed first so only the latest scale reaches the label.
     */
    public void showZoomRatio(float scale, int duration) {
        Handler handler = activityHandler;
        if (handler != null) {
            handler.removeMessages(1);
            activityHandler.removeMessages(2);
            // scale rounded to one decimal, e.g. "x1.5"
            Message message = activityHandler.obtainMessage(1, "x" + (int) ((scale + 0.05) * 10.0) / 10.0F);
            message.arg1 = duration;
            activityHandler.sendMessage(message);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every finger-down anywhere in the window restarts the hide countdown at 3 seconds,
        // unless the tutorial is running.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN && !showcaseActive) {
            resetHideTimer(3);
        }
        // Exceptions thrown while dispatching are logged and the event reported as not handled.
        try {
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            LogUtil.e(e);
            return false;
        }
    }

    /**
     * Backs the thumbnail strip and owns the items list that PageAdapter and the grid share. The
     * constructor starts FileLoadTask at once; items stays empty until onPostExecute copies
     * tempItems in on the main thread, and loaded turns true at that point.
     */
    public class ImageAdapter extends BaseAdapter {
        /**
         * The same list object goes to PageAdapter.setItems and thumbnailGrid.setItems in
         * onResume, and removeDeletedItems edits it in place.
         */
        public ArrayList items;
        private ArrayList tempItems;
        int thumbBackground;
        private FileLoadTask loadTask;
        private File folder;
        private Context context;
        public boolean loaded = false;
        private int loadedCount = 0;
        private int mode = 3;

        /**
         * Thumbnail size in dp; the constructor converts both values to pixels and truncates them
         * to whole pixels.
         */
        private float thumbWidth = 100;
        private float thumbHeight = 66.7f;

        public ImageAdapter(Context context, File folder) {
            this.context = context;
            this.folder = folder;
            items = new ArrayList(50);
            tempItems = new ArrayList(50);

            // The thumbnail background is the first attribute of the theme's Gallery1 set, or 0
            // when unset; the TypedArray is recycled right after reading.
            TypedArray attributes = obtainStyledAttributes(ThemeAttrs.Gallery1);
            thumbBackground = attributes.getResourceId(0, 0);
            attributes.recycle();

            thumbWidth = (int) ScreenUtil.convertDpToPixel(context, thumbWidth);
            thumbHeight = (int) ScreenUtil.convertDpToPixel(context, thumbHeight);
            loadTask = (ImageAdapter.this).new FileLoadTask();
            loadTask.startTask(new Void[]{null});
        }

        /**
         * Stops loading, then on a separate thread drops each item's thumbnail, releases it,
         * empties both lists and flags PageAdapter to refresh on its next getCount.
         */
        public void clearItems() {
            if (loadTask != null) {
                loadTask.stopTask();
            }

            final Thread th = new Thread() {

                @Override
                public void run() {
                    try {
                        for (int i = 0; i < items.size(); i++) {
                            FileItem item = (FileItem) items.get(i);
                            if (item.thumbnail != null) {
                                item.thumbnail = null;
                            }
                            item.release();
                        }
                        items.clear();
                        tempItems.clear();
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                    if (pageAdapter != null) {
                        pageAdapter.refreshNeeded.set(true);
                    }
                }
            };
            th.start();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            try {
                if (position >= 0 && position < items.size()) {
                    return items.get(position);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = null;
            FileItem item;
            try {
                item = (FileItem) getItem(position);
                // Recycled views are reused as they are; new ones get the thumbnail size, a
                // stretch-to-fit scale and the theme background.
                if (convertView == null) {
                    imageView = new UnExceptionImageView(context);
                    imageView.setLayoutParams(new Gallery.LayoutParams((int) thumbWidth, (int) thumbHeight));
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setBackgroundResource(thumbBackground);
                } else {
                    imageView = (ImageView) convertView;
                }

                // Each call retags the view with its position and resets it to a placeholder, so a
                // thumbnail from an earlier position does not linger while the loader fetches this
                // one.
                imageView.setTag(position);
                imageView.setTag(R.id.thumbImageUniversalLoader, position);
                imageView.setImageResource(R.drawable.circle_menu_transparent);
                if (item != null) {
                    Uri uri = Uri.fromFile(item.file);
                    imageLoader.displayImage(uri.toString(), imageView, displayOptions, position, null);
                }
            } catch (OutOfMemoryError e) {
                LogUtil.e(e);
                DeviceUtil.SystemGc();
            }
            return imageView;
        }

        /**
         * Builds tempItems off the main thread and finds the opened file's index; onPostExecute
         * publishes the result. The stopped flag is checked between steps so stopTask can end the
         * work early without touching items.
         */
        class FileLoadTask extends CommonTask<Void, Void, Void> {

            boolean stopped = false;

            @Override
            protected Void doInBackground(Void... params) {
                // Without a name list the folder is scanned: OtgFile folders use listFiles, plain
                // folders list names and wrap each as CachedFile, skipping names that start with
                // '.' unless hidden files are shown. An empty name is kept.
                if (imageNameList == null || imageNameList.size() <= 0) {
                    File[] files = null;
                    if (folder instanceof OtgFile) {
                        files = folder.listFiles();
                    } else {
                        ArrayList fileList = new ArrayList();
                        String[] filter = folder.list();
                        if (filter != null) {
                            try {
                                if (filter.length > 0) {
                                    for (int i = 0, len = filter.length; i < len; i++) {
                                        if (showHiddenFilesFlag || filter[i].length() <= 0 || filter[i].charAt(0) != '.') {
                                            fileList.add(new CachedFile(folder, filter[i]));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                LogUtil.e(e);
                            }
                        }

                        // A folder with no names leaves files null and the task ends with nothing
                        // loaded.
                        if (fileList.size() > 0) {
                            files = (File[]) fileList.toArray(new CachedFile[fileList.size()]);
                            fileList.clear();
                        }
                    }

                    if (files == null || files.length == 0) {
                        return null;
                    }

                    if (stopped) {
                        return null;
                    }

                    loadFiles(files);
                } else {
                    // With a name list, each name that exists as a file in the folder becomes an
                    // item of media type 18, in list order, without a type check or sort.
                    for (String imageName : imageNameList) {
                        File f = new File(folder, imageName);
                        if (f.exists() && f.isFile()) {
                            FileItem item = new FileItem(f);
                            item.type = 1;
                            item.mediaType = 18;
                            tempItems.add(item);
                        }
                    }
                }

                if (stopped) {
                    return null;
                }

                // An empty result returns here, so onPostExecute skips adding items and showing
                // the bars.
                if (tempItems != null && tempItems.size() > 0) {
                    loadedCount = tempItems.size();
                    mode = 1;
                } else {
                    return null;
                }

                // Matches by name only: the first item whose name equals currentFile's becomes
                // both selectedIndex and startIndex. Opening b.jpg in a folder sorted a.jpg,
                // b.jpg, c.jpg gives 1; no match leaves both unchanged.
                for (int i = 0; i < tempItems.size() && !stopped; i++) {
                    FileItem item = (FileItem) tempItems.get(i);
                    if (item.file.getName().equals(currentFile.getName())) {
                        selectedIndex = i;
                        startIndex = i;
                        break;
                    }
                }

                return null;
            }

            /**
             * Sorts the listed files, then keeps only regular files whose media type lies in
             * 0x10–0x1F, in sorted order, as items of type 1.
             */
            public void loadFiles(File[] files) {
                if (files == null || files.length == 0) {
                    return;
                }

                // Built once from sortType when the intent gave none or it was cleared; ascending
                // only for type 1.
                if (sortOrder == null) {
                    boolean ascend = sortType == 1 ? true : false;
                    sortOrder = FileSortOrder.create(32, false, false, true, ascend);
                }
                sortOrder.sort(files);

                for (File file : files) {
                    if (stopped) {
                        return;
                    }
                    if (file instanceof CachedFile) {
                        CachedFile cf = (CachedFile) file;
                        cf.cachedInfo = null;
                    }

                    FileItem item = new FileItem(file);
                    if (file.isFile()) {
                        item.type = 1;
                        int mediaType = FileUtil.getMediaTypeOfFile(file);
                        // only image media types are kept
                        if ((mediaType & 0xf0) != 0x10) {
                            mediaType = 0;
                        }

                        item.mediaType = mediaType;
                        if (mediaType != 0) {
                            tempItems.add(item);
                        }
                    }
                }

                // When the opened file itself fails the type test, it is put first with media type
                // 18 so it still shows, and the name search then finds it at index 0. A type of
                // 0x21 gives 0x21 & 0xf0 = 0x20, so such a file is prepended.
                if (tempItems != null && currentFile != null && currentFile.isFile()) {
                    int mediaType = FileUtil.getMediaTypeOfFile(currentFile);
                    if ((mediaType & 0xf0) != 0x10) {
                        FileItem file = new FileItem(currentFile);
                        file.mediaType = 18;
                        tempItems.add(0, file);
                    }
                }

                if (tempItems != null) {
                    int len1 = tempItems.size();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setProgressBarIndeterminateVisibility(true);
            }

            /**
             * Only the first call has an effect: it sets stopped, calls cancel(false) and hides
             * the progress on the main thread unless the activity is finishing.
             */
            public void stopTask() {
                if (!stopped) {
                    stopped = true;
                    this.cancel(false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            setProgressBarIndeterminateVisibility(false);
                        }
                    });
                }
            }

            @Override
            protected void onPostExecute(Void success) {
                setProgressBarIndeterminateVisibility(false);
                if (!stopped) {
                    if (tempItems.size() >= 1) {
                        items.addAll(tempItems);

                        setBarsVisible(true);

                        gallery.setAdapter(imageAdapter);

                        if (pageAdapter != null) {
                            pageAdapter.refreshNeeded.set(true);
                        }
                        if (selectedIndex >= 0) {
                            if (pageAdapter != null) {
                                pageAdapter.notifyDataSetChanged();
                                imagePager.setCurrentItem(selectedIndex, false);
                            }
                            gallery.setSelection(selectedIndex);
                        }
                        notifyDataSetChanged();
                    }
                    // Whether or not images were found, the short hide countdown starts, the
                    // tutorial may run, and loaded turns true for hasItemAt.
                    resetHideTimer(3);

                    // Show the tutorial only on first start
                    showTutorial();

                    loaded = true;
                }
            }
        }
    }

    /**
     * Supplies one ImageViewerFragment per item of the shared list and tracks the live ones by
     * position in fragments, added in instantiateItem and removed in destroyItem, so getFragment
     * returns null for pages the pager has not built or has dropped. savedStates keeps a rotation
     * per image across fragment rebuilds.
     */
    public class PageAdapter extends FragmentPagerBase {
        public ArrayList items;
        public boolean dirty = false;
        /**
         * Set from any thread when the list changes; getCount consumes it and calls
         * notifyDataSetChanged, so the refresh happens on the pager's next count query.
         */
        public AtomicBoolean refreshNeeded = new AtomicBoolean(false);

        private SparseArray fragments = new SparseArray();
        private HashMap savedStates = new HashMap();

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getFragment(int index) {
            return (Fragment) fragments.get(index);
        }

        /**
         * Stores the value returned by the current fragment's rotate(), keyed by its imageData, so
         * getItem can hand it to a rebuilt fragment for the same path.
         */
        public void saveCurrentState() {
            try {
                int position = imagePager.getCurrentItem();
                if (position >= 0) {
                    ImageViewerFragment fmt = (ImageViewerFragment) getFragment(position);
                    if (fmt != null) {
                        Integer rotate = fmt.rotate();
                        savedStates.put(fmt.imageData, rotate);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        /**
         * A fragment whose image file no longer exists reports POSITION_NONE, so after a delete
         * the pager drops that page on notifyDataSetChanged; all other objects get the base
         * result.
         */
        @Override
        public int getItemPosition(Object object) {
            ImageViewerFragment fragment = null;
            if (object instanceof ImageViewerFragment) {
                fragment = (ImageViewerFragment) object;
            } else {
                return super.getItemPosition(object);
            }
            if (fragment != null && !TextUtils.isEmpty(fragment.imageData)) {
                File f = new File(fragment.imageData);
                if ((!f.isFile()) || (!f.exists())) {
                    return POSITION_NONE;
                }
            }
            return super.getItemPosition(object);
        }

        public void setItems(ArrayList items) {
            this.items = items;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            if (refreshNeeded.get()) {
                refreshNeeded.set(false);
                this.notifyDataSetChanged();
            }
            // A null list counts as zero pages, which is the state before onResume calls setItems.
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        /**
         * Rotation defaults to -1 unless savedStates holds a value for the item's path. Only the
         * page at selectedIndex gets the shared-element transition name, and only when transitions
         * are supported; OtgFile items use the OTG factory, which takes no media type or
         * microscope flag.
         */
        @Override
        public Fragment getItem(int position) {
            int rotate = -1;
            Integer datarotate = (Integer) savedStates.get(((FileItem) items.get(position)).path);
            if (datarotate != null) {
                rotate = datarotate.intValue();
            }
            String transName = "";
            if (selectedIndex == position && AppSettings.supportsTransitions()) {
                transName = getString(R.string.shared_element_to_ani_imageviewer);
            }
            if (((FileItem) items.get(position)).file instanceof OtgFile) {
                return ImageViewerFragment.newOtgInstance(AniImageViewerFastActivity.this, (OtgFile) ((FileItem) items.get(position)).file, position, rotate, transName);
            } else {
                return ImageViewerFragment.newInstance(AniImageViewerFastActivity.this, ((FileItem) items.get(position)).mediaType, ((FileItem) items.get(position)).path, position, rotate, transName, microscopeMode);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fmt = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fmt);
            return fmt;
        }
    }

    /**
     * Serves both the options menu and the popup menu. Single-image actions use currentFile;
     * delete and send act on the current page while the switcher shows child 0 and on the grid's
     * selection otherwise.
     */
    public boolean onMenuAction(int menuId) {
        int viewMode = 0;
        switch (menuId) {
            case R.id.menu_settings:
                startActivity(new Intent(AniImageViewerFastActivity.this, AniImageviewPreferences.class));
                break;

            case R.id.menu_resize:
                if (currentFile != null && currentFile.isFile()) {
                    Intent it = new Intent(AniImageViewerFastActivity.this, ImagePreViewActivity.class);
                    it.putExtra("imagepath", currentFile.getAbsolutePath());
                    startActivity(it);
                }
                break;

            // Crop starts with request code 1, the code onActivityResult checks; the Uri is
            // produced by Urix.fromFile for this intent.
            case com.dalvero.myedit.R.id.menu_crop: {

                if (currentFile != null && currentFile.isFile()) {
                    Intent intent = new Intent(AniImageViewerFastActivity.this, CropImageAct.class);
                    Uri uri = Urix.fromFile(currentFile, intent);
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra("image-path", currentFile.getAbsolutePath());
                    intent.putExtra("crop", true);
                    intent.putExtra("scale", false);
                    intent.putExtra("scaleUpIfNeeded", false);
                    intent.putExtra("return-data", false);
                    startActivityForResult(intent, 1);
                }
                break;
            }
            case R.id.menu_edit: {
                // The filters screen receives the current path and the viewer's imageSize.
                Intent intent = new Intent(AniImageViewerFastActivity.this, FiltersActivity.class);
                intent.putExtra("image_path", currentFile.getAbsolutePath());
                intent.putExtra("image_size", imageSize);
                startActivity(intent);
                break;
            }

            case R.id.menu_delete:
                try {
                    int viewMode2 = viewSwitcher.getDisplayedChild();
                    if (viewMode2 == 0) {
                        moveCurrentToTrash();
                    } else {
                        thumbnailGrid.deleteSelectedSafely();
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                break;
            case R.id.menu_send:
                try {
                    int viewMode2 = viewSwitcher.getDisplayedChild();
                    if (viewMode2 == 0) {
                        shareCurrentFile();
                    } else {
                        thumbnailGrid.shareSelectedFiles();
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                break;
            case R.id.menu_deselect_all:
                viewMode = viewSwitcher.getDisplayedChild();
                if (viewMode == 1) {
                    thumbnailGrid.clearSelection();
                }
                break;

            case R.id.menu_print:
                printCurrentImage();
                break;

            case R.id.menu_fullscreen:
                // Toggles the window flags and stores the new state; onPrepareOptionsMenu marks
                // the title with '*' while it is on.
                fullscreen = !fullscreen;
                setFullscreen(fullscreen);
                break;

            case R.id.menu_thumbnails:
                // Switches between pager (0) and grid (1); the GIF player is stopped when leaving
                // the pager.
                viewMode = viewSwitcher.getDisplayedChild();
                if (viewMode == 0) {
                    viewMode = 1;
                    stopGifPlayer();
                } else {
                    viewMode = 0;
                }
                setViewMode(viewMode);
                break;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        return onMenuAction(menuItemId);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adapters are built only on the first resume, since imageAdapter stays set until
        // onDestroy; later resumes keep the loaded list.
        if (imageAdapter == null) {
            try {
                imageAdapter = new ImageAdapter(AniImageViewerFastActivity.this, folderFile);
                gallery.setAdapter(imageAdapter);

                pageAdapter = new PageAdapter(getSupportFragmentManager());
                pageAdapter.setItems(imageAdapter.items);
                imagePager.setAdapter(pageAdapter);

                thumbnailGrid.setItems(imageAdapter.items);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem fullscreen = menu.findItem(R.id.menu_fullscreen);
        CharSequence title = fullscreen.getTitle();
        // Any leading '*' is stripped before it is added back in fullscreen, so repeated calls
        // never stack marks: a title "X" shows as "*X" in fullscreen and "X" otherwise.
        if (title.length() > 0 && title.charAt(0) == '*') {
            fullscreen.setTitle(title.subSequence(1, title.length()));
        }
        if (this.fullscreen) {
            fullscreen.setTitle("*" + fullscreen.getTitle());
        }
        MenuItem thumbnail = menu.findItem(R.id.menu_thumbnails);
        MenuItem delete = menu.findItem(R.id.menu_delete);
        MenuItem send = menu.findItem(R.id.menu_send);
        MenuItem resize = menu.findItem(R.id.menu_resize);
        MenuItem crop = menu.findItem(com.dalvero.myedit.R.id.menu_crop);
        MenuItem deselect = menu.findItem(R.id.menu_deselect_all);
        MenuItem print = menu.findItem(R.id.menu_print);
        MenuItem edit = menu.findItem(R.id.menu_edit);

        if (imageAdapter.getCount() > 0) {
            thumbnail.setEnabled(true);
        } else {
            thumbnail.setEnabled(false);
        }

        // In pager mode the single-image actions show, edit only when the filters native library
        // is loaded and print only when the system supports printing; in grid mode they are
        // hidden, and delete, send and deselect appear only when there are items.
        if (viewMode == 0) {
            thumbnail.setTitle(R.string.menu_item_thumbnails);
            thumbnail.setIcon(R.drawable.ic_menu_thumbnail);
            delete.setVisible(true);
            send.setVisible(true);
            resize.setEnabled(true);
            crop.setEnabled(true);
            resize.setVisible(true);
            crop.setVisible(true);
            deselect.setVisible(false);
            if (FiltersActivity.isNativeLoaded()) {
                edit.setVisible(true);
            } else {
                edit.setVisible(false);
            }

            if (PrintHelper.systemSupportsPrint()) {
                print.setVisible(true);
            } else {
                print.setVisible(false);
            }

        } else {
            thumbnail.setTitle(R.string.menu_item_gallery);
            thumbnail.setIcon(R.drawable.ic_menu_gallery);
            if (imageAdapter.getCount() > 0) {
                delete.setVisible(true);
                send.setVisible(true);
                deselect.setVisible(true);
            } else {

                deselect.setVisible(false);
            }
            resize.setEnabled(false);
            crop.setEnabled(false);
            resize.setVisible(false);
            crop.setVisible(false);
            print.setVisible(false);
            edit.setVisible(false);
        }
        return true;
    }

    /**
     * Returns null when the adapter is missing, the page is not instantiated or the cast fails;
     * callers check for null.
     */
    private ImageViewerFragment getCurrentFragment() {
        ImageViewerFragment f = null;
        try {
            int position = imagePager.getCurrentItem();
            f = getFragment(position);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return f;
    }

    private ImageViewerFragment getFragment(int position) {
        if (pageAdapter != null) {
            try {
                ImageViewerFragment f = (ImageViewerFragment) pageAdapter.getFragment(position);
                return f;
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // Tears down what onCreate and onResume started: progress and detail task, the preference
        // listener, grid image loading, the shared loader and both loader threads, the zoom
        // drawable cache, the hide timer, the GIF thread and the item list, which is released on a
        // background thread.
        super.onDestroy();

        dismissProgress();
        if (detailTask != null) {
            detailTask.stopTask();
            detailTask = null;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AniImageViewerFastActivity.this);
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);

        try {
            if (thumbnailGrid != null) {
                thumbnailGrid.pauseImageLoader();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        imageLoader.stop();
        imageLoader.resume();
        for (ImageLoaderThread loader : viewHolders) {
            if (loader != null) {
                loader.stopLoading();
            }
        }

        ZoomBitmapDrawable.clearCache();

        try {
            if (hideBarsTimer != null) {
                hideBarsTimer.stopTimer();
                hideBarsTimer = null;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        try {
            if (gifPlayer != null) {
                gifPlayer.stopPlayback();
                gifPlayer = null;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

        try {
            if (imageAdapter != null) {
                imageAdapter.clearItems();
                imageAdapter = null;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

        selectedIndex = -1;
    }

    @Override
    public void onBackPressed() {
        // Back first cancels a running tutorial and hides the bars.
        if (showcaseView != null && !showcaseView.hasFired()) {
            showcaseView.stop();
            showcaseView = null;
            showcaseActive = false;
            setBarsVisible(false);
            return;
        }

        // In pager mode a press with the bars showing only hides them and the next press finishes
        // with the exit transition; in grid mode it ends the grid's action mode if one is open,
        // otherwise returns to the pager.
        if (viewMode != 1) {
            if (infoButton.isShown()) {
                setBarsVisible(false);
            } else {
                try {
                    // Falls back to finish if the transition throws.
                    finishAfterTransition();
                } catch (Exception e) {
                    LogUtil.e(e);
                    finish();
                }
            }
        } else {
            if (!thumbnailGrid.finishActionMode()) {
                setViewMode(0);
            }
        }
    }

    /**
     * Keeps viewMode and the switcher's child in step. Entering the grid scrolls to the current
     * image and clears any selection; returning to the pager refreshes both the strip and the
     * pager adapters.
     */
    private void setViewMode(int mode) {
        this.viewMode = mode;
        viewSwitcher.setDisplayedChild(viewMode);

        if (viewMode == 1) {
            if (selectedIndex >= 0) {
                thumbnailGrid.scrollToItem(selectedIndex);
                thumbnailGrid.clearSelectionSafely();
            }
        } else {
            if (imageAdapter != null) {
                imageAdapter.notifyDataSetChanged();
            }

            if (pageAdapter != null) {
                pageAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Counts secondsLeft down each second. When it drops below 0, it posts a hide and waits until
     * resetTimer or stopTimer notifies it. For example, resetTimer(3) hides the bars about 5
     * seconds later: 3, 2, 1, 0, -1, then one more tick.
     */
    private class HideBarsTimer extends Thread {
        /**
         * Cleared by stopTimer; the loop ends at its next check.
         */
        private boolean running = true;
        private int secondsLeft;

        public HideBarsTimer(int i) {
            secondsLeft = i;
        }

        /**
         * Clears running, wakes a thread parked in wait and interrupts a sleep, so the thread
         * leaves the loop within one pass.
         */
        public void stopTimer() {
            running = false;
            synchronized (this) {
                this.notify();
            }
            this.interrupt();
        }

        /**
         * The new count is set under the lock, and notify wakes the thread if it is parked after
         * an earlier hide.
         */
        public void resetTimer(int i) {
            synchronized (this) {
                secondsLeft = i;
                this.notify();
            }
        }

        @Override
        public void run() {
            try {
                while (running && !isInterrupted()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ee) {
                        LogUtil.e(ee);
                    }
                    try {
                        // Parking here instead of counting further means an idle viewer posts the
                        // hide once, not every second.
                        if (secondsLeft < 0) {
                            hideBarsHandler.sendEmptyMessage(1);
                            synchronized (this) {
                                try {
                                    this.wait();
                                } catch (InterruptedException e) {
                                    LogUtil.e(e);
                                }
                            }
                        } else {
                            secondsLeft--;
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so hides posted by the timer
     * thread run where views may be changed.
     */
    Handler hideBarsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    setBarsVisible(false);
                    break;
            }
        }
    };

    /**
     * Does nothing before startHideTimer or after onDestroy has dropped the timer.
     */
    private void resetHideTimer(int normalTimeout) {
        if (hideBarsTimer != null) {
            hideBarsTimer.resetTimer(normalTimeout);
        }
    }

    private void startHideTimer() {
        hideBarsTimer = new HideBarsTimer(60);
        hideBarsTimer.start();
    }

    /**
     * Showing acts only while the bar is hidden and reveals the strip only for two or more images;
     * hiding removes the strip whenever any image exists and makes the bar invisible, so it keeps
     * its layout space.
     */
    private void setBarsVisible(boolean isVisible) {
        if (isVisible) {
            if (!iconBarLayout.isShown()) {
                if (getItemCount() > 1) {
                    gallery.setVisibility(View.VISIBLE);
                    if (imageAdapter != null) {
                        imageAdapter.notifyDataSetChanged();
                    }
                }

                iconBarLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (iconBarLayout.isShown()) {
                if (getItemCount() > 0) {
                    gallery.setVisibility(View.GONE);
                }
                iconBarLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    private int getItemCount() {
        if (imageAdapter != null) {
            return imageAdapter.getCount();
        }
        return 0;
    }

    /**
     * Decodes one animated image on its own thread and cycles its frames into currentTouchImage
     * until stopPlayback clears playing. Each instance runs once; onPageSelected makes a new one
     * per page.
     */
    private class GifPlayerThread extends Thread {

        /**
         * kind is 0 before decoding, 2 when the decoder reports a non-zero size and 1 otherwise;
         * stage becomes 1 once decoding begins.
         */
        public int kind = 0;
        public int stage = 0;

        private final int minDelay = 50;
        private boolean playing = true;
        private String path;
        private GifDecoder decoder;
        private int frameIndex;

        public GifPlayerThread() {
        }

        /**
         * Usually called from the main thread while run sleeps: the loop sees playing false after
         * its current sleep, and the decoder is marked inactive and released on the main thread.
         * With no currentTouchImage only the flag changes.
         */
        public void stopPlayback() {
            playing = false;

            if (currentTouchImage != null) {
                currentTouchImage.setAniGifMode(false);
                if (decoder != null) {
                    decoder.active = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            decoder.release();
                        }
                    });
                }
            }
        }

        /**
         * Takes the first path of the array and starts the thread.
         */
        public void startPlayback(String[] result) {
            this.playing = true;
            path = result[0];
            this.start();
        }

        @Override
        public void run() {
            if (!playing) {
                return;
            }
            try {
                kind = 0;
                stage = 0;
                decoder = new GifDecoder();
                frameIndex = 0;
                stage = 1;
                decoder.read(openStream());
                if (playing) {
                    if (decoder.width != 0 && decoder.height != 0) {
                        kind = 2;
                    } else {
                        kind = 1;
                    }

                    // Animation needs a valid size, a current image view and more than one frame;
                    // a single-frame file is left to the normal page display.
                    if (kind == 2 && currentTouchImage != null) {
                        currentTouchImage.setAniGifMode(true);
                        if (decoder.getFrameCount() > 1) {
                            // Frame 1 is posted to the main thread as the initial bitmap, and the
                            // loop then advances from there.
                            frameIndex++;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap bitmap = decoder.getFrame(frameIndex);
                                    currentTouchImage.setGifInitBitmap(bitmap, 0);
                                }
                            });

                            while (playing) {
                                // Each frame waits its own delay but never less than 50 ms, so a
                                // delay of 20 still waits 50; with three frames the order is 1, 2,
                                // 0, 1 and so on.
                                Thread.sleep(Math.max(decoder.getDelay(frameIndex), minDelay));
                                frameIndex += 1;
                                if (frameIndex >= decoder.getFrameCount()) {
                                    frameIndex = 0;
                                }

                                Bitmap bf = decoder.getFrame(frameIndex);
                                currentTouchImage.setGifFrame(bf);
                            }
                        }
                    }
                }

                playing = false;
            } catch (Exception e) {
                LogUtil.e(e);
                playing = false;
            } catch (OutOfMemoryError e) {
                LogUtil.e(e);
                playing = false;
            } finally {
                // A GC is requested whenever the thread ends, normally or after an error.
                DeviceUtil.SystemGc();
            }
        }

        /**
         * Returns null when the path is unset or the file cannot be opened.
         */
        private InputStream openStream() {
            if (path != null) {
                try {
                    return new FileInputStream(path);
                } catch (FileNotFoundException e) {
                    LogUtil.e(e);
                }
            }
            return null;
        }
    }

    /**
     * Stops and forgets the player, so the next animated page starts a fresh thread.
     */
    private void stopGifPlayer() {
        if (gifPlayer != null) {
            gifPlayer.stopPlayback();
            gifPlayer = null;
        }
    }

    public void showImageAt(File f, int position, boolean changePage) {
        showImageAt(f, position, changePage, false);
    }

    /**
     * changePage also moves the strip selection; the pager always moves, with its default
     * animation.
     */
    public void showImageAt(File f, int position, boolean changePage, boolean changeSelection) {
        if (changePage) {
            gallery.setSelection(position);
        }
        imagePager.setCurrentItem(position);
    }

    /** A tap on a page's picture, in the page's coordinates, goes to handleGalleryTouch in window coordinates. */
    @Override
    public void onPhotoTap(float x, float y) {
        int[] pager = new int[2];
        imagePager.getLocationInWindow(pager);
        // A synthetic ACTION_UP with zero times is built at the window point and recycled after
        // handleGalleryTouch reads its coordinates.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + pager[0], y + pager[1], 0);
        handleGalleryTouch(tap);
        tap.recycle();
    }

    /**
     * Taps on the strip or the info button always show the bars; a tap anywhere else toggles them.
     * Outside the tutorial each call restarts the 3-second countdown, and both rectangles are
     * moved to window coordinates to match the event.
     */
    public boolean handleGalleryTouch(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (!showcaseActive) {
            resetHideTimer(3);
        }
        Rect galleryRect = new Rect();
        gallery.getDrawingRect(galleryRect);
        int flips[] = new int[2];
        gallery.getLocationInWindow(flips);
        galleryRect.offsetTo(flips[0], flips[1]);

        Rect infoBtnRect = new Rect();
        infoButton.getDrawingRect(infoBtnRect);
        infoButton.getLocationInWindow(flips);
        infoBtnRect.offsetTo(flips[0], flips[1]);
        if (galleryRect.contains(x, y) || infoBtnRect.contains(x, y)) {
            setBarsVisible(true);
        } else {
            if (!iconBarLayout.isShown()) {
                setBarsVisible(true);
            } else {
                setBarsVisible(false);
            }
        }
        return true;
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * True only after loading finished and the list holds more than index items, so hasItemAt(0)
     * means at least one image.
     */
    private boolean hasItemAt(int index) {
        if (imageAdapter != null && imageAdapter.getCount() > index && imageAdapter.loaded) {
            return true;
        }
        return false;
    }

    private ProgressDialog progressDialog = null;

    private boolean fullscreen = true;

    public boolean isFullscreenEnabled() {
        return fullscreen;
    }

    /**
     * Exactly one of FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN ends up set, then the decor
     * view is laid out again and the choice saved to preferences.
     */
    private void setFullscreen(boolean en) {
        if (en) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().getDecorView().requestLayout();
        AppPrefs.getInstance().setImageFullscreen(AniImageViewerFastActivity.this, en);
    }

    /**
     * Prints the bitmap the current page already displays, taken from a BitmapDrawable or
     * ZoomBitmapDrawable; any other drawable, a missing fragment or a missing item prints nothing.
     * The job name is a unique .pdf name built from the file's base name in its own folder.
     */
    private void printCurrentImage() {
        try {
            ImageViewerFragment fmt = getCurrentFragment();
            if (fmt != null) {
                int position = imagePager.getCurrentItem();
                final FileItem item = (FileItem) imageAdapter.getItem(position);
                if (item == null) {
                    return;
                }
                Bitmap bmp = null;
                if (fmt.imageView.getDrawable() instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) fmt.imageView.getDrawable();
                    if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
                        bmp = bitmapDrawable.getBitmap();
                    }
                } else if (fmt.imageView.getDrawable() instanceof ZoomBitmapDrawable) {
                    ZoomBitmapDrawable zoomBitmapDrawable = (ZoomBitmapDrawable) fmt.imageView.getDrawable();
                    if (zoomBitmapDrawable != null && zoomBitmapDrawable.getBitmap() != null) {
                        bmp = zoomBitmapDrawable.getBitmap();
                    }
                }

                if (bmp != null) {
                    String printjobName = FileUtil.getUniqueFileName(FileUtil.splitNameAndExtension(item.file)[0], ".pdf", item.file.getParentFile());
                    final PrintSettingDialog dialog = new PrintSettingDialog(this, com.dalvero.myedit.R.style.Theme_AppCompat_Light_Dialog);
                    dialog.setImageMode(true);
                    final Bitmap printBmp = bmp;

                    dialog.setOptionChangeListener(new PrintSettingDialog.IOptionChangeListener() {

                        @Override
                        public void onTextOptionChanged(int fontType, int textSize, int marginTop, int marginRight, int marginBottom, int marginLeft) {

                        }

                        // When the dialog reports image options, the dp margins are converted to
                        // pixels and the chosen scale style is passed to the printer with the
                        // bitmap.
                        @Override
                        public void onImageOptionChanged(int marginLeft, int marginTop, int marginRight, int marginBottom,
                                                         int printStype) {
                            int left = (int) ScreenUtil.convertDpToPixel(AniImageViewerFastActivity.this, marginLeft);
                            int top = (int) ScreenUtil.convertDpToPixel(AniImageViewerFastActivity.this, marginTop);
                            int right = (int) ScreenUtil.convertDpToPixel(AniImageViewerFastActivity.this, marginRight);
                            int bottom = (int) ScreenUtil.convertDpToPixel(AniImageViewerFastActivity.this, marginBottom);
                            PrintAttributes.Margins margins = new PrintAttributes.Margins(left, top, right, bottom);
                            PrintHelperKitkat photoPrinter = new PrintHelperKitkat(AniImageViewerFastActivity.this);
                            photoPrinter.setColorMode(2);
                            photoPrinter.setScaleMode(printStype);
                            photoPrinter.printBitmap(printjobName, printBmp, margins, null);
                        }
                    });
                    dialog.show();
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Shares the single current file through Util.sendFileToOtherApp when it exists.
     */
    private void shareCurrentFile() {
        try {
            if (currentFile != null && currentFile.exists()) {
                ArrayList<File> arrayList = new ArrayList<>();
                arrayList.add(currentFile);
                Util.sendFileToOtherApp(AniImageViewerFastActivity.this, arrayList, "");
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Opens the delete dialog for the current file; DeleteConfirmCallback then deletes or trashes
     * it, and its result callbacks call removeDeletedItems.
     */
    private void moveCurrentToTrash() {
        try {
            if (currentFile != null && currentFile.exists()) {
                ArrayList paths = new ArrayList();
                paths.add(currentFile.getAbsolutePath());
                DeleteConfirmDialog dialog = new DeleteConfirmDialog(AniImageViewerFastActivity.this, new DeleteConfirmCallback(AniImageViewerFastActivity.this, paths));
                dialog.classifyPaths(paths);
                dialog.showDialog();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Removes the first item matching each path from the shared list, refreshes pager, strip and
     * grid, then shows the image that took the last removed item's place, wrapping to the first.
     * Deleting index 4 of 5 leaves 4 items and 4 ≥ 4, so index 0 shows; deleting index 2 shows the
     * former index 3 at 2. An emptied list shows a toast and finishes.
     */
    final void removeDeletedItems(ArrayList paths, Boolean forceDelete) {
        try {
            if (getItemCount() >= 1) {
                int lIndex = -1;
                for (int i = 0; i < paths.size(); i++) {
                    for (int j = 0; j < imageAdapter.items.size(); j++) {
                        if (((String) paths.get(i)).equals(((FileItem) imageAdapter.items.get(j)).path)) {
                            imageAdapter.items.remove(j);
                            lIndex = j;
                            break;
                        }
                    }
                }
                // refreshNeeded plus notifyDataSetChanged make the pager recount and drop, through
                // getItemPosition, the fragments whose files are gone.
                pageAdapter.refreshNeeded.set(true);
                pageAdapter.notifyDataSetChanged();
                imageAdapter.notifyDataSetChanged();
                thumbnailGrid.refreshAdapter();

                if (lIndex >= 0) {
                    if (lIndex >= imageAdapter.getCount()) {
                        lIndex = 0;
                    }
                    if (lIndex < imageAdapter.getCount()) {
                        FileItem currentImage = null;
                        currentImage = (FileItem) imageAdapter.getItem(lIndex);
                        if (currentImage != null) {
                            try {
                                showImageAt(currentImage.file, lIndex, true);
                            } catch (Exception e) {
                                LogUtil.e(e);
                            }
                        }
                    }
                }

            }
            if (getItemCount() == 0) {
                ToastUtil.show(AniImageViewerFastActivity.this, getString(R.string.msg_close_imageviewer), Toast.LENGTH_SHORT);
                finish();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } catch (OutOfMemoryError e) {
            LogUtil.e(e);
            DeviceUtil.SystemGc();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Skipped until loading finished with at least one image; otherwise the current image is
        // re-selected in pager and strip, then language and orientation setting are applied again.
        super.onConfigurationChanged(newConfig);
        if (selectedIndex >= 0 && hasItemAt(0)) {
            FileItem currentImage = null;
            currentImage = (FileItem) imageAdapter.getItem(selectedIndex);
            if (currentImage != null) {
                try {
                    showImageAt(currentImage.file, selectedIndex, true, true);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
        Util.changeLanguage(AniImageViewerFastActivity.this);
        requestedOrientation(screenOrientation);
    }

    /**
     * True from setup until the enter transition starts; onTransitionDone or the 3-second fallback
     * clears it, and the fallback starts the transition only while it is still true.
     */
    private AtomicBoolean transitionPending = new AtomicBoolean(false);

    /**
     * Postpones the enter transition until onTransitionDone reports the selected page or 3 seconds
     * pass. Skipped unless the intent asked for it, transitions are supported and the opened file
     * exists.
     */
    private void setupSharedElementTransition() {
        if (!aniTransitionOnEnter) {
            return;
        }
        if (!AppSettings.supportsTransitions()) {
            return;
        }
        if (currentFile == null || !currentFile.exists()) {
            return;
        }
        supportPostponeEnterTransition();
        setEnterSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List names, Map sharedElements) {
                try {
                    // With no active image there is no shared element; after paging away from
                    // startIndex, the transition name is remapped to the image now on screen so
                    // the return animation targets it.
                    if (currentTouchImage == null) {
                        names.clear();
                        sharedElements.clear();
                        return;
                    } else if (startIndex != imagePager.getCurrentItem()) {
                        names.clear();
                        names.add(getString(R.string.shared_element_to_ani_imageviewer));
                        sharedElements.clear();
                        sharedElements.put(
                                getString(R.string.shared_element_to_ani_imageviewer),
                                currentTouchImage);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });

        transitionPending.set(true);

        imagePager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && transitionPending.get()) {
                    supportStartPostponedEnterTransition();
                    transitionPending.set(false);
                }
            }
        }, 3000);
    }

    /**
     * Only the page at selectedIndex counts; clearing the flag first keeps the delayed fallback
     * from starting the transition again.
     */
    public void onTransitionDone(final int position) {
        if (position == selectedIndex) {
            transitionPending.set(false);
            imagePager.post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        supportStartPostponedEnterTransition();
                    }
                }
            });
        }
    }

    public boolean isTransitionPending() {
        return transitionPending.get();
    }

    @Override
    public void finishAfterTransition() {
        try {
            super.finishAfterTransition();
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (resultCode == RESULT_OK && requestCode == 1) {
            String imgPath = data.getAction();
            if (!TextUtils.isEmpty(imgPath)) {
                Uri imgUri = Uri.parse(imgPath);
                File f = new File(imgUri.getPath());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private long lastMicroscopeTime = 0;

    @Override
    public void onClick(View v) {
        if (infoButton == v) {
            if (currentFile != null && currentFile.canRead()) {
                // Details open only for a readable file; startDetailTask further limits them to
                // image media types.
                startDetailTask(currentFile);
            }
        } else if (rotateButton == v) {
            // Rotate saves the current fragment's rotation through PageAdapter.saveCurrentState.
            saveFragmentPosition();
        } else if (menuButton == v) {
            try {
                if (AppSettings.getInstance().vibrateOnClick) {
                    DeviceUtil.longPressVibrate();
                }
                if (AppSettings.getInstance().usePopupMenu) {
                    showPopupMenu(v);
                } else {
                    UIControlUtil.openOptionMenuOnAppCompatAct(AniImageViewerFastActivity.this);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            } catch (Error e) {
                LogUtil.e(e);
            }
        } else if (microscopeButton == v) {
            // Taps within 2 seconds of the last accepted one are ignored; taps at 0 ms and 1500 ms
            // give one toggle.
            if (System.currentTimeMillis() - lastMicroscopeTime > 2000) {
                try {
                    imageLoader.clearMemoryCache();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                microscopeMode = !microscopeMode;
                if (microscopeMode) {
                    microscopeButton.setImageResource(R.drawable.ic_zoom_60_cyan);
                    ToastUtil.show(this, R.string.imageview_explain_microscope_button, Toast.LENGTH_LONG);
                } else {
                    microscopeButton.setImageResource(R.drawable.ic_zoom_60);
                }

                if (currentTouchImage != null) {
                    currentTouchImage.deactivate();
                }

                // Resetting the adapter discards the page fragments so getItem builds new ones
                // with the new microscopeMode; the current page is restored, and 500 ms later
                // onPageSelected is replayed to bind currentTouchImage and the GIF or tiff state
                // to the new fragment.
                final int position = imagePager.getCurrentItem();
                imagePager.setAdapter(null);
                imagePager.setAdapter(pageAdapter);
                imagePager.setCurrentItem(position);

                imagePager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing() && imagePager.getPageChangeListener() != null) {
                            imagePager.getPageChangeListener().onPageSelected(position);
                        }
                    }
                }, 500);

                lastMicroscopeTime = System.currentTimeMillis();
            }
        } else if (tiffButton == v) {
            // The tiff viewer opens on the current item's path, excluded from recent apps; nothing
            // happens while the page has no fragment.
            ImageViewerFragment v2 = getCurrentFragment();
            if(v2 == null){
                return;
            }
            int position = imagePager.getCurrentItem();
            final FileItem item = (FileItem) imageAdapter.getItem(position);
            if (item!= null){
                Intent intent = new Intent(this, TiffMultiplePageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                Bundle bundle = new Bundle();
                bundle.putString("imagepath", item.path);
                intent.putExtras(bundle);
                startActivity(intent);
            }


        }
    }

    /**
     * Runs only for files whose extension maps to a media type in 0x10–0x1F; a running detail task
     * is stopped before the new one starts.
     */
    public void startDetailTask(final File item) {
        String extension = FileUtil.getExtension(item);
        if (StringUtils.isNotNull(extension)) {
            int mediaType = FileUtil.getMediaTypeFromExtension(extension, item.getName());
            if ((mediaType & 0xf0) == 0x10) {
                if (detailTask != null) {
                    detailTask.stopTask();
                }

                FileItem fItem = new FileItem(item);
                fItem.mediaType = mediaType;
                detailTask = new DetailFileTask(this, fItem);
                detailTask.startTask(new Void[]{null});
            }
        }
    }

    /**
     * The popup uses the same menu resource and onPrepareOptionsMenu, so its items match the
     * options menu, and its clicks go through onOptionsItemSelected.
     */
    private void showPopupMenu(View v) {
        PopupMenu popup = new PopupMenu(AniImageViewerFastActivity.this, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onOptionsItemSelected(item);
                return true;
            }
        });
        popup.inflate(R.menu.imageview_menu);
        onPrepareOptionsMenu(popup.getMenu());
        popup.show();
    }

    @Override
    public ImageLoaderThread getLoader() {
        // With two threads the sequence is 0, 1, 0, 1 and so on; the lock keeps concurrent callers
        // from reading the same index before it advances.
        synchronized (this) {
            if (viewHolderIndex >= viewHolders.length) {
                viewHolderIndex = 0;
            }
            ImageLoaderThread thread = viewHolders[viewHolderIndex];
            viewHolderIndex++;
            return thread;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each handled key is compared with the cached value first, so writing an unchanged value
        // does nothing.
        if ("animationtype".equals(key)) {
            // animation type changes need no action here
        } else if ("screen_rotate_key".equals(key)) {
            // change screen rotate
            int tScreenRotate = AppPrefs.getInstance().getScreenRotate(AniImageViewerFastActivity.this, screenRotate);
            if (this.screenRotate != tScreenRotate) {
                this.screenRotate = tScreenRotate;
                AppSettings.getInstance().screenRotate = screenRotate;
                try {
                    if (currentTouchImage != null) {
                        currentTouchImage.setAngle(this.screenRotate);
                    }
                    // With more than one page, every instantiated fragment within two pages of the
                    // current one gets the angle; at page 0 of 3, positions -2 and -1 are skipped
                    // and 0, 1 and 2 are updated.
                    if (pageAdapter != null && pageAdapter.getCount() > 1) {
                        int[] rangev = new int[5];
                        int ip = imagePager.getCurrentItem();
                        rangev[0] = ip - 2;
                        rangev[1] = ip - 1;
                        rangev[2] = ip;
                        rangev[3] = ip + 1;
                        rangev[4] = ip + 2;
                        for (int i = 0; i < 5; i++) {
                            if (rangev[i] < 0 || rangev[i] >= pageAdapter.getCount()) {
                                continue;
                            }
                            ImageViewerFragment v = (ImageViewerFragment) pageAdapter.getFragment(rangev[i]);
                            if (v != null) {
                                ViewTouchImage ttt = v.getImageView();
                                if (ttt != null) {
                                    ttt.setAngle(screenRotate);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        } else if ("screen_orientation_key".equals(key)) {
            int tScreenOrientation = AppPrefs.getInstance().getScreenOrientation(AniImageViewerFastActivity.this, screenOrientation);
            if (this.screenOrientation != tScreenOrientation) {
                this.screenOrientation = tScreenOrientation;
                AppSettings.getInstance().screenOrientation = screenOrientation;
                requestedOrientation(screenOrientation);
            }
        } else if ("pref_image_quality_key".equals(key)) {
            // Recomputed with the same rules as onCreate, but the microscope button's visibility
            // is left as it was, and values other than 0 and 1 keep the previous size.
            int tImageQuality = AppPrefs.getInstance().getImageQuality(AniImageViewerFastActivity.this, this.imageQuality);
            if (this.imageQuality != tImageQuality) {
                this.imageQuality = tImageQuality;
                AppSettings.getInstance().imageQuality = imageQuality;
                if (imageQuality == 0) {
                    imageSize = 1024;
                    if (ImageViewerApp.getInstance() != null) {
                        int ram = DeviceUtil.readAailableRam(ImageViewerApp.getInstance());
                        if (ram > 50) {
                            imageSize = 1600;
                        }
                    }
                } else if (imageQuality == 1) {
                    imageSize = 2048;
                }
            }
        } else if ("pref_img_sorts_key".equals(key)) {
            try {
                int tsortType = Integer.parseInt(AppPrefs.getStringOr(this, "pref_img_sorts_key", String.valueOf(sortType)));
                // A changed sort type closes the viewer instead of re-sorting the loaded list.
                if (sortType != tsortType) {
                    sortType = tsortType;
                    finish();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    public void saveFragmentPosition() {
        if (pageAdapter != null) {
            pageAdapter.saveCurrentState();
        }
    }

    /**
     * Runs only when showcases are supported and neither MaterialShowcaseSequence check returns true. A second call
     * while a showcase exists returns early. While it is active, the bars stay visible and touches
     * no longer reset the hide countdown.
     */
    private void showTutorial() {
        // showcaseView setup
        if (Util.isSupportShowCase() && !MaterialShowcaseSequence.hasFired(AniImageViewerFastActivity.this, "SHOWCASE_IMAGEVIEW")) {
            if (showcaseView != null) {
                return;
            }
            if (MaterialShowcaseSequence.hasMarkerFile(AniImageViewerFastActivity.this, StoragePaths.checkDir, ".imageViewTutorial", "SHOWCASE_IMAGEVIEW")) {
                return;
            }

            showcaseActive = true;
            setBarsVisible(true);
            // The bars are kept up with a 60-second countdown while the buttons are highlighted.
            resetHideTimer(60);
            ShowcaseConfig config = new ShowcaseConfig();
            config.setDelay(300);
            config.setMaskColor(ColorUtil.getAccentColor(AniImageViewerFastActivity.this));
            showcaseView = new MaterialShowcaseSequence(AniImageViewerFastActivity.this, "SHOWCASE_IMAGEVIEW");
            showcaseView.setConfig(config);
            showcaseView.addSequenceItem(infoButton, "", getString(
                    R.string.imageview_explain_info_button), getString(R.string.ok),
                    getString(R.string.stop).toUpperCase(), true);
            showcaseView.addSequenceItem(rotateButton, "", getString(R.string
                            .imageview_explain_rotate_button), getString(R.string.ok),
                    getString(R.string.stop).toUpperCase(), true);
            showcaseView.addSequenceItem(listMenuButton, "", getString(
                    R.string.msg_click_this_area_opne_menu), getString(R.string.ok),
                    getString(R.string.stop).toUpperCase(), true);
            // The microscope step is added only when that button is visible, so the sequence has
            // three or four steps.
            if(microscopeButton.getVisibility() == View.VISIBLE) {
                showcaseView.addSequenceItem(microscopeButton, "", getString(R.string
                                .imageview_explain_microscope_button), getString(R.string.ok),
                        getString(R.string.stop).toUpperCase(), true);
            }
            showcaseView.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
                @Override
                public void onDismiss(MaterialShowcaseView daownpShowcaseView, int position) {
                    try {
                        if (isFinishing()) {
                            return;
                        }
                        // Dismissing the step at index 2, the menu-button step, ends tutorial mode
                        // and hides the bars; each dismissal for which wasDismissed is true is
                        // reported to TutorialState.
                        if (position == 2) {
                            showcaseActive = false;
                            setBarsVisible(false);
                        }
                        if (daownpShowcaseView != null && daownpShowcaseView.wasDismissed()) {
                            TutorialState.onItemDismissed();
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            });

            showcaseView.start();
        }
    }
}
