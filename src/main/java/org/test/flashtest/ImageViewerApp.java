/*
 * Sets up process-wide state when the application is created: it opens a group of databases,
 * starts a shared task queue, configures the image loader and copies stored preferences into the
 * AppSettings singleton. onCreate first records the static instance and context, then calls
 * initialize. initialize reads most preferences on the main thread and then posts
 * loadPreferencesAsync to the task queue, which reads the rest and rebuilds temporary folders. The
 * databases and the queue are reached through static fields and getters. releaseResources, called
 * from onTerminate, shuts the queue down and closes and nulls each database.
 */
package org.test.flashtest;

import settings.AppSettings;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import app.db.AppDatabase;
import buildinfo.BuildInfo;
import app.comichistory.ComicHistoryDb;
import favorite.FavoriteDatabase;
import ftp.DatabaseManager;
import gallery.util.ComponentUtils;
import org.sellatec.appmgr.db.UserDefineAssociateAppDbController;
import org.jalvovia.ui.HttpServerService;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CrashlyticsManager;
import org.test.flashtest.util.EdgeToEdgeApi36;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.encoding.EncodingUtil;
import org.test.flashtest.util.root.FileUtils;
import org.test.flashtest.viewer.text.LongText.TextStore;
import org.test.flashtest.webbrowser.WebBrowserDownloadActivity;
import prefs.AppPrefs;
import prefs.StoragePaths;
import sortdialog.LineChunkWriter;
import tasks.TaskQueue;
import app.image.ImageLoaderConfiguration;
import app.webdav.ServerDatabase;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageViewerApp extends MultiDexApplication {

    public static LineChunkWriter folderSortDb;
    private static AppDatabase mainDb;
    /**
     * Created when the class loads, started in initialize and shut down in releaseResources.
     * getTaskQueue and getTaskExecutor return this same object.
     */
    private static TaskQueue taskQueue = new TaskQueue();


    public boolean needsRestart = false;
    public static AtomicBoolean archiveScanRunning = new AtomicBoolean();
    public static AtomicBoolean updateRunning = new AtomicBoolean();
    public static AtomicBoolean shutdownRequested = new AtomicBoolean(false);
    public boolean preferencesLoaded = false;
    /**
     * Assigned in onCreate before initialize runs, so getInstance returns null until then.
     */
    public static ImageViewerApp instance = null;
    /**
     * Holds the application context from onCreate. getAppContext and getCurrentContext both return
     * it.
     */
    public static Context appContext = null;
    public static AtomicBoolean startPageActive = new AtomicBoolean(false);
    public static AtomicBoolean rootChecked = new AtomicBoolean(false);
    /** Paths one browser leaves for another to copy (mode 85) or move. */
    public static final SharedClipboard sharedClipboard = new SharedClipboard();

    public static class SharedClipboard {
        public ArrayList<String> paths;
        public int mode;
    }

    /**
     * This handle and the next four, along with mainDb and folderSortDb, are created and opened
     * one after another inside a single try block in initialize. If one constructor or open
     * throws, every handle after it stays null.
     */
    public static DatabaseManager ftpServerDb;
    public static FavoriteDatabase favoriteDb;
    public static app.store.DatabaseManager textViewerDb;
    public static ComicHistoryDb comicHistoryDb;
    public static ServerDatabase webDavServerDb;
    public static UserDefineAssociateAppDbController appDatabase;
    /**
     * Becomes true only when the reflective StrictMode call in initialize succeeds, which is
     * attempted on API 24 to 27 alone.
     */
    public boolean fileUriExposureDisabled = false;
    /**
     * Both handlers are built in onCreate with the no-argument constructor, so each is tied to the
     * looper of the thread running onCreate, which is the main thread.
     */
    public Handler mainHandler;
    public Handler backgroundHandler;

    /**
     * The body runs later on the task-queue thread, so initialize returns before these fields are
     * set. The queue must already be started, which initialize does well before it posts this.
     * Code that reads these fields should check asyncSettingsLoaded first.
     */
    private void loadPreferencesAsync() {
        getTaskQueue().post(new Runnable() {
            @Override
            public void run() {
                //App Preference load
                AppSettings.getInstance().archiveType = AppPrefs.getStringOr(ImageViewerApp.this, "pref_archive_type", "zip");

                //default encoding
                ImageViewerApp.this.initDefaultEncoding();

                //pref_compress_level_key
                String strLevel = AppPrefs.getStringOr(ImageViewerApp.this,
                        "pref_compress_level_key", String.valueOf(-1));
                // The level is stored as a string with a default of "-1". A non-numeric stored
                // value makes parseInt throw, which ends the runnable before the later steps, so
                // asyncSettingsLoaded is never set.
                AppSettings.getInstance().compressLevel = Integer.parseInt(strLevel);

                AppSettings.getInstance().startMediaScan = AppPrefs.getBooleanOr(ImageViewerApp.this, "pref_start_media_scan_extracted", true);

                AppSettings.getInstance().useTurboArchiveZip = AppPrefs.getBooleanOr(ImageViewerApp.this, "use_turo_archive_zip", false);

                String downtype = AppPrefs.getStringOr(ImageViewerApp.this,"fb_how_copy_display_key", String.valueOf(0));
                // This is another string preference parsed to an int, with a default of "0" and
                // the same parse failure behaviour as the compress level.
                AppSettings.getInstance().copyDisplayType = Integer.parseInt(downtype);

                // initialize has already written fb_enable_dnd if it was missing, using the same
                // in-memory default, so here the stored value is normally present.
                AppSettings.getInstance().enableDragAndDrop = AppPrefs.getBooleanOr(ImageViewerApp.this,
                        "fb_enable_dnd", AppSettings.getInstance().enableDragAndDrop);

                AppSettings.getInstance().viewType = AppPrefs.getIntOr(ImageViewerApp.this, "sel_file_browser_viwetype_key", 1);

                AppSettings.getInstance().copyType = AppPrefs.getIntOr(ImageViewerApp.this, "sel_file_browser_copytype_key", 1);

                AppSettings.getInstance().useCurrentFolderForPreviewZip = AppPrefs.getBooleanOr(ImageViewerApp.this, "PREF_USE_CURRENT_FOLDER_FOR_PREVIEW_ZIP", false);

                AppSettings.getInstance().checkedMsgRootBrowser = AppPrefs.getBooleanOr(ImageViewerApp.this, "pref_checked_msg_root_browser", false);

                AppSettings.getInstance().checkedMsgTransportAct = AppPrefs.getBooleanOr(ImageViewerApp.this, "pref_checked_msg_transport_act", false);

                AppSettings.getInstance().shownZipUserGuide = AppPrefs.getBooleanOr(ImageViewerApp.this, "pref_shown_zip_user_guide_key", false);

                AppSettings.getInstance().showPassword = AppPrefs.getBooleanOr(ImageViewerApp.this, "pref_show_password_key", true);

                // A failure here is only logged. The cleanup block below creates both folders
                // again when the HTTP server service is not running.
                try {
                    FileMgr.createFolder(StoragePaths.rootDir);
                    FileMgr.createFolder(StoragePaths.tempDeleteDir);
                }
                catch (Exception e) {
                    LogUtil.e(e);
                }

                // Build.VERSION.SDK is the string form of the API level, so it is parsed before
                // the comparison with ECLAIR_MR1 (API 7).
                if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR_MR1) {
                    if (AppPrefs.getInstance().getNoFlashDialog(ImageViewerApp.this)) {
                        //install flash check
                        boolean found = Util.findPackage(ImageViewerApp.this, "com.adobe.flashplayer");
                        if (found == false) {
                            LogUtil.d("Zipper", "not found adobe flash player");
                            // Only ever set to true here, and only while the no-flash-dialog
                            // preference is on.
                            AppSettings.getInstance().flashPlayerMissing = true;
                        }
                    }
                }

                try {
                    AppSettings.getInstance().enableAllFileDownload = AppPrefs.getBooleanOr(ImageViewerApp.this,
                            "pref_enable_all_filedownload", true);
                    // Enables or disables the download activity component so that it matches the
                    // preference, which defaults to true.
                    ComponentUtils.setComponentState(ImageViewerApp.this.getPackageManager(),
                            new ComponentName(ImageViewerApp.this, WebBrowserDownloadActivity.class),
                            AppSettings.getInstance().enableAllFileDownload);
                }
                catch (Exception e) {
                    LogUtil.e(e);
                }

                try {
                    // The temp-delete folder is wiped and rebuilt only when HttpServerService
                    // reports that it is not running. Otherwise the folders are left as they are.
                    if (HttpServerService.isRunning() == false) {
                        try {
                            FileMgr.delete_dir(new File(StoragePaths.tempDeleteDir));
                        }
                        catch (Exception e) {
                            LogUtil.e(e);
                        }

                        String rootDir = StoragePaths.rootDir;
                        FileMgr.createFolder(rootDir);
                        FileMgr.createFolder(StoragePaths.tempDeleteDir);
                        Util.createFileForPreventScan(new File(rootDir));
                    }

                    // getDir creates the private folder when it is missing, so the exists check
                    // normally passes. The whole folder and its contents are deleted on every
                    // launch.
                    File tmpDecryptDir = getDir("TempDir", Context.MODE_PRIVATE);
                    if (tmpDecryptDir.exists()) {
                        try {
                            FileUtils.deleteDirectory(tmpDecryptDir);
                        }
                        catch (IOException e) {
                            LogUtil.e(e);
                        }
                    }
                }
                catch (Exception e) {
                    LogUtil.e(e);
                }

                // Derived from the installed package's FLAG_DEBUGGABLE bit rather than from a
                // build constant.
                boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                AppSettings.getInstance().debuggable = isDebuggable;

                // This flag is set after every step above, so a reader that sees true finds those
                // fields loaded.
                AppSettings.getInstance().asyncSettingsLoaded = true;
            }
        });
    }
    /**
     * Picks the archive encoding. A stored value wins. When none is stored, the MIME charset name
     * of the default locale is compared case-insensitively with the supported
     * R.array.ftpencodingvalues. For example, the name "Shift_JIS" matches an entry "shift_jis"
     * and is kept with its own spelling. When there is no name or no match, the fallback is
     * "UTF-8".
     */
    private void initDefaultEncoding(){
        AppPrefs appPrefs = AppPrefs.getInstance();
        String enc = appPrefs.getZipEncoding(this,"");
        if(TextUtils.isEmpty(enc)){
            EncodingUtil encUtil = new EncodingUtil();
            Locale locale = Locale.getDefault();
            String mimeName = encUtil.getMimeName(locale);
            encUtil.clear();
            enc = "";
            if (StringUtils.isNotNull(mimeName)) {
                String lowerName = mimeName.toLowerCase();
                String[] ftpencvalues = getResources().getStringArray(
                        R.array.ftpencodingvalues);
                for (int k = 0; k < ftpencvalues.length; k++) {
                    String fv = ftpencvalues[k].toLowerCase();
                    if (fv.equals(lowerName)) {
                        // keep the original spelling of the supported encoding
                        enc = mimeName;
                        break;
                    }
                }
            }
            if(TextUtils.isEmpty(enc)) enc = "UTF-8";
            // The chosen value is saved, so later launches take the stored branch and skip the
            // lookup. getInstance() is this object, set in onCreate before initialize.
            AppPrefs.getInstance().setZipEncoding(getInstance(),enc);
        }
        AppSettings.getInstance().zipEncoding = enc;
    }

    private void shutdownTaskQueue() {
        taskQueue.shutdown();
    }

    public static ImageViewerApp getInstance(){
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Context getCurrentContext() {
        return appContext;
    }

    /**
     * DateFormat.getInstance uses the default locale with short date and time styles. Any failure
     * is logged, and an empty string is passed on to the crash reporter instead.
     */
    private String formatCurrentDate() {
        try {
            DateFormat dateFormat = DateFormat.getInstance();
            return dateFormat.format(BuildInfo.buildDate);
        }
        catch (Exception e) {
            LogUtil.e(e);
        }
        return "";
    }

    public static AppDatabase getMainDb() {
        return mainDb;
    }

    public static TaskQueue getTaskQueue() {
        return taskQueue;
    }

    /**
     * Returns the same queue as getTaskQueue, typed as a plain Executor for callers that only
     * submit Runnables.
     */
    public static Executor getTaskExecutor() {
        return taskQueue;
    }

    /**
     * The queue is stopped first, so no posted task is still running when the databases close.
     * Every close shares one try block: an exception from any close skips all the later ones, and
     * those handles are left non-null.
     */
    public void releaseResources() {
        try {
            shutdownTaskQueue();

            if (mainDb != null) {
                mainDb.close();
                mainDb = null;
            }

            if (ftpServerDb != null) {
                ftpServerDb.close();
                ftpServerDb = null;
            }

            if (favoriteDb != null) {
                favoriteDb.close();
                favoriteDb = null;
            }

            if (textViewerDb != null) {
                textViewerDb.close();
                textViewerDb = null;
            }

            if (comicHistoryDb != null) {
                comicHistoryDb.close();
                comicHistoryDb = null;
            }

            if (webDavServerDb != null) {
                webDavServerDb.close();
                webDavServerDb = null;
            }

            if (appDatabase != null) {
                appDatabase.CloseDB();
                appDatabase = null;
            }

            if (folderSortDb != null) {
                folderSortDb.close();
                folderSortDb = null;
            }

            TextStore.getInstance(getInstance()).close();
        }
        catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @SuppressWarnings("deprecation")
    public void initialize() {
        // Runs on API 24 to 27 only. Throwable is caught because the method is looked up by name
        // and may be absent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
            try {
                // hidden API, called through reflection
                StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
                fileUriExposureDisabled = true;
            }
            catch (Throwable th) {
                LogUtil.e(th);
            }
        }

        // The disk cache is capped at 100 × 1024 × 1024 = 104,857,600 bytes and at 50,000 files.
        // LIFO order serves the most recently requested image first.
        app.image.ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .diskCacheSize(100 * 1024 * 1024)
                .diskCacheFileCount(50 * 1000)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build());

        // Started before loadPreferencesAsync posts its runnable at the end of this method.
        taskQueue.start();
        try {
            mainDb = new AppDatabase(this);
            mainDb.open();

            ftpServerDb = new DatabaseManager(this);
            ftpServerDb.open();

            favoriteDb = new FavoriteDatabase(this);
            favoriteDb.open();

            textViewerDb = new app.store.DatabaseManager(this);
            textViewerDb.open();

            comicHistoryDb = new ComicHistoryDb(this);
            comicHistoryDb.open();

            webDavServerDb = new ServerDatabase(this);
            webDavServerDb.open();

            folderSortDb = new LineChunkWriter(this);
            folderSortDb.open();
        }
        catch (Exception e) {
            LogUtil.e(e);
        }

        try {
            String pkgName = getPackageName();
            PackageInfo packageInfo = getPackageManager().getPackageInfo(pkgName, 0);
            String versionNum = packageInfo.versionName;
            AppSettings.getInstance().versionName = versionNum;
        }
        catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(e);
        }

        // isAlternatePackage is only ever cleared here, when the package name matches exactly. For
        // any other name it keeps the value AppSettings gives it.
        AppSettings.packageName = getPackageName();
        if ("org.dalvero.zipperplus".equals(AppSettings.packageName)) {
            AppSettings.isAlternatePackage = false;
        }

        // These blocks write a default only when the key is absent, so existing user choices are
        // never overwritten, and the reads that follow always find a value.
        if (AppPrefs.getInstance().hasShowLineNumber(this) == false) {
            AppPrefs.getInstance().setShowLineNumber(this, true);
        }
        if (AppPrefs.hasKey(this, "pref_show_scrollnumber") == false) {
            AppPrefs.setBooleanPref(this, "pref_show_scrollnumber", true);
        }
        if (AppPrefs.getInstance().hasSyntaxHighlight(this) == false) {
            AppPrefs.getInstance().setSyntaxHighlight(this, true);
        }
        if (AppPrefs.getInstance().hasFontType(this) == false) {
            AppPrefs.getInstance().setFontType(this, "NORMAL");
        }
        if (AppPrefs.getInstance().hasFontSize(this) == false) {
            AppPrefs.getInstance().setFontSize(this, "14");
        }

        // Stored as the string "-1", matching the string read and parseInt in
        // loadPreferencesAsync.
        if (AppPrefs.hasKey(this, "pref_compress_level_key") == false) {
            AppPrefs.setStringPref(this, "pref_compress_level_key", String.valueOf(-1));
        }

        if (AppPrefs.hasKey(this, "pref_fast_scrollbar") == false) {
            AppPrefs.setBooleanPref(this, "pref_fast_scrollbar", AppSettings.getInstance().fastScrollbar);
        }

        if (AppPrefs.hasKey(this, "pref_move_lastpos") == false) {
            AppPrefs.setBooleanPref(this, "pref_move_lastpos", AppSettings.getInstance().moveLastPos);
        }

        //text content 세팅..
        AppSettings.getInstance().showLineNumber = AppPrefs.getInstance().getShowLineNumber(this);

        AppSettings.getInstance().showScrollNumber = AppPrefs.getBooleanOr(this,
                "pref_show_scrollnumber", AppSettings.getInstance().showScrollNumber);

        AppSettings.getInstance().scrollNumberFont = AppPrefs.getIntOr(this,
                "pref_scrollnumber_font", AppSettings.getInstance().scrollNumberFont);

        AppSettings.getInstance().syntaxHighlight = AppPrefs.getInstance().getSyntaxHighlight(this);

        AppSettings.getInstance().syntaxHighlightTheme = AppPrefs.getIntParsed(this,
                "pref_syntax_highlight_theme", AppSettings.getInstance().syntaxHighlightTheme);

        AppSettings.getInstance().searchCaseSensitive = AppPrefs.getBooleanOr(this,
                "pref_search_casesensitive", AppSettings.getInstance().searchCaseSensitive);

        AppSettings.getInstance().moveLastPos = AppPrefs.getBooleanOr(this,
                "pref_move_lastpos", AppSettings.getInstance().moveLastPos);

        AppSettings.getInstance().useActionBar = AppPrefs.getBooleanOr(this,
                "pref_useactionbar", AppSettings.getInstance().useActionBar);

        AppSettings.getInstance().fastScrollbar = AppPrefs.getBooleanOr(this,
                "pref_fast_scrollbar", AppSettings.getInstance().fastScrollbar);

        AppSettings.getInstance().fontType = AppPrefs.getInstance().getFontType(this, AppSettings.getInstance().fontType);

        AppSettings.getInstance().fontSize = AppPrefs.getInstance().getFontSize(this, AppSettings.getInstance().fontSize);

        AppSettings.getInstance().fontColor = AppPrefs.getIntOr(this, "pref_font_textcolor", AppSettings.getInstance().fontColor);

        AppSettings.getInstance().useHighlighterColor = AppPrefs.getBooleanOr(this, "pref_use_highlighter_color", AppSettings.getInstance().useHighlighterColor);

        AppSettings.getInstance().highlightColor = AppPrefs.getIntOr(this,
                "pref_font_highlightcolor", AppSettings.getInstance().highlightColor);

        AppSettings.getInstance().useUnderline = AppPrefs.getBooleanOr(this,
                "pref_use_underline", AppSettings.getInstance().useUnderline);

        AppSettings.getInstance().underlineColor = AppPrefs.getIntOr(this, "pref_underline_color", AppSettings.getInstance().underlineColor);

        // Unlike most fields here, the fallback is Color.BLACK rather than the current AppSettings
        // value.
        AppSettings.getInstance().backColor = AppPrefs.getIntOr(this, "pref_back_textcolor", Color.BLACK);

        AppSettings.getInstance().openWithText = AppPrefs.getInstance().getOpenWithText(this, AppSettings.getInstance().openWithText);

        AppSettings.getInstance().openWithImage = AppPrefs.getInstance().getOpenWithImage(this, AppSettings.getInstance().openWithImage);

        AppSettings.getInstance().openWithZip = AppPrefs.getInstance().getOpenWithZip(this, AppSettings.getInstance().openWithZip);

        AppSettings.getInstance().screenMode = AppPrefs.getInstance().getScreenMode(this, String.valueOf(0));

        AppSettings.getInstance().screenRotate = AppPrefs.getInstance().getScreenRotate(this, 0);

        AppSettings.getInstance().screenOrientation = AppPrefs.getInstance().getScreenOrientation(this, AppSettings.getInstance().screenOrientation);

        AppSettings.getInstance().imageQuality = AppPrefs.getInstance().getImageQuality(this, 0);

        //add language config
        String language = AppPrefs.getStringOr(this,
                "pref_language_setting", String.valueOf(AppSettings.getInstance().languageSetting));
        AppSettings.getInstance().languageSetting = Integer.parseInt(language);
        // Runs after languageSetting has been assigned and before AppSettings.init.
        Util.changeLanguage(this);

        AppSettings.getInstance().init(this);

        String dtype = AppPrefs.getStringOr(this,
                "fb_viewtype", String.valueOf(0));
        AppSettings.getInstance().viewMode = Integer.parseInt(dtype);

        String dscreen = AppPrefs.getStringOr(this,
                "fb_start_screen", String.valueOf(0));
        AppSettings.getInstance().startScreen = Integer.parseInt(dscreen);

        String base = "";
        // Falls back to "/" when external storage is missing, so homeDir is never empty, unless
        // the stored preference itself is empty.
        if (Environment.getExternalStorageDirectory() != null && Environment.getExternalStorageDirectory().exists()) {
            base = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        if (TextUtils.isEmpty(base)) {
            base = "/";
        }
        AppSettings.getInstance().homeDir = AppPrefs.getStringOr(this,
                "fb_home_dir", base);

        // Seeded here, on the main thread, before loadPreferencesAsync reads the same key.
        if (AppPrefs.hasKey(this, "fb_enable_dnd") == false) {
            AppPrefs.setBooleanPref(this, "fb_enable_dnd", AppSettings.getInstance().enableDragAndDrop);
        }

        if (AppPrefs.hasKey(this, "fb_show_hidden") == false) {
            AppPrefs.setBooleanPref(this, "fb_show_hidden", AppSettings.getInstance().showHidden);
        }
        // Right after the seeding above, this read returns either the user's stored choice or the
        // in-memory default that was just written.
        AppSettings.getInstance().showHidden = AppPrefs.getBooleanOr(this,
                "fb_show_hidden", AppSettings.getInstance().showHidden);

        String maxlen = AppPrefs.getStringOr(this,
                "fb_file_name_display_type_key", String.valueOf(1));
        AppSettings.getInstance().fileNameDisplayType = Integer.parseInt(maxlen);

        String maxlenNum = AppPrefs.getStringOr(this,
                "fb_file_name_display_maxlen_key", String.valueOf(100));
        // This is the only parse in initialize that is guarded. A bad stored value gives a length
        // of 100.
        try {
            AppSettings.getInstance().fileNameDisplayMaxLen = Integer.parseInt(maxlenNum);
        }
        catch (Exception e) {
            LogUtil.e(e);
            AppSettings.getInstance().fileNameDisplayMaxLen = 100;
        }

        // Set to 1 on every start, without reference to any preference.
        AppSettings.getInstance().listOrder = 1;

        AppSettings.getInstance().leftWingDisplayType = AppPrefs.getIntOr(this, "pref_leftwing_display_type", 0);
        AppSettings.getInstance().rightWingDisplayType = AppPrefs.getIntOr(this, "pref_righttwing_display_type", AppSettings.getInstance().rightWingDisplayType);

        AppSettings.getInstance().vibrateHiddenMenuClick = AppPrefs.getBooleanOr(this, "pref_use_vibrate_hidden_menu_click", AppSettings.getInstance().vibrateHiddenMenuClick);

        // Dark mode theme
        try {
            String appTheme = AppPrefs.getStringOr(this, "APP_THEME", "0");

            // If parsing fails, the exception is logged and appTheme keeps its previous value. The
            // dark style is applied to the Application only for value 1.
            AppSettings.getInstance().appTheme = Integer.parseInt(appTheme);    //0 = light, 1 = dark

            if (AppSettings.getInstance().appTheme == 1) {
                setTheme(R.style.AppCompat_Black900);
            }
        }
        catch (Exception e) {
            LogUtil.e(e);
        }

        // Posted last, so the queue is running and the synchronous fields above are already set.
        loadPreferencesAsync();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Calls EdgeToEdgeApi36.install only on API level 36 and above.
        if (Build.VERSION.SDK_INT >= 36) {
            EdgeToEdgeApi36.install(this);
        }
        mainHandler = new Handler();
        backgroundHandler = new Handler();
        try {
            // The static instance is set before initialize, because initDefaultEncoding and
            // releaseResources call getInstance().
            this.instance = this;
            appContext = getApplicationContext();

            initialize();

            // Runs only when initialize finished without throwing, and it receives the formatted
            // build date.
            CrashlyticsManager.getInstance().init(this, formatCurrentDate());
        }
        catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            // Stops the image loader's work and drops its memory cache. Its disk cache is left as
            // it is.
            app.image.ImageLoader.getInstance().stop();
            app.image.ImageLoader.getInstance().clearMemoryCache();
        }
        catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void onTerminate() {
        // Databases and the queue are released before the framework's own teardown.
        releaseResources();
        super.onTerminate();
    }
}
