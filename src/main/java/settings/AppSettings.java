package settings;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.LogUtil;

import app.sysinfo.StorageScanner;

/**
 * The app's settings in memory: ImageViewerApp loads them from the preferences at start, the
 * preference screens change them, and every screen reads them here. The static part holds what
 * the app finds out about the device (package, storage volumes).
 */
public class AppSettings {

    private static AppSettings instance;

    public static String packageName = "";
    public static boolean isAlternatePackage = true;

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    public static final SimpleDateFormat DATE_FORMAT = dateFormat;

    public static boolean archiveTypeEnabled = true;
    public static boolean support7z = true;

    public static final AtomicBoolean exitRequested = new AtomicBoolean(false);
    public static final AtomicBoolean restartRequested = new AtomicBoolean(false);

    public static long externalDiskSize = 0;
    public static long rootVolumeTotalSpace = 0;

    /** The mounted storage volumes (internal first, then SD cards), filled by init(). */
    public static final Vector<File> storageDirs = new Vector<File>();
    public static final Vector<File> storageRoots = storageDirs;
    public static final Vector<File> externalStorages = storageDirs;
    public static final Vector<File> storageVolumes = storageDirs;
    public static final Vector<File> sdCardPaths = storageDirs;
    public static final Vector<File> rootVolumes = storageDirs;
    public static final Vector<File> externalStorageDirs = storageDirs;
    /** USB (OTG) drives, filled by init(). */
    public static final Vector<File> otgStorages = new Vector<File>();
    public static final Vector<File> otgStorageDirs = otgStorages;
    public static final Vector<File> otgRoots = otgStorages;
    /** Folders of the root listing that are shown apart; nothing is special by default. */
    public static final Vector<File> specialFolders = new Vector<File>();

    public int accentColor = 0xff2196f3;
    public int actionIconLevel = 0;
    public int appTheme = 0;
    public String archiveType = "zip";
    public boolean asyncLoad = false;
    public boolean asyncSettingsLoaded = false;
    public int backColor = 0xff000000;
    public int backKeyMode = 0;
    public int browserMode = 0;
    public int browserType = 0;
    public int browserViewType = 0;
    public String charset = "";
    public boolean checkedHexEditorMsg = false;
    public boolean checkedMsgRootBrowser = false;
    public boolean checkedMsgTransportAct = false;
    public boolean checkTextEncoding = true;
    public boolean codeFileEditable = true;
    public boolean codeViewEnabled = true;
    public boolean codeViewerEnabled = true;
    public int compressionLevel = -1;
    public int compressLevel = -1;
    public String confirmPassword = "";
    public int copyDisplayType = 0;
    public int copyMode = 0;
    public int copyType = 0;
    public int dcimChoice = -1;
    public int dcimFolderIndex = -1;
    public boolean debuggable = false;
    public boolean debugLog = false;
    public boolean debugMode = false;
    public String defaultEncoding = "UTF-8";
    public int displayMode = 0;
    public int downloadChoice = -1;
    public int downloadFolderIndex = -1;
    public boolean enableAllFileDownload = true;
    public boolean enableDragAndDrop = true;
    public boolean enableModifySystemFolder = false;
    public boolean extraOption = false;
    public boolean fastScrollbar = true;
    public int fileDisplayMode = 0;
    public int fileNameDisplayMaxLen = 100;
    public int fileNameDisplayType = 1;
    public int filterCompareMode = 0;
    public int filterMatchMode = 0;
    public boolean flashPlayerMissing = false;
    public int fontColor = 0xffffffff;
    public String fontSize = "14";
    public String fontType = "NORMAL";
    public boolean forceReloadTree = false;
    public boolean helpEnabled = true;
    public int highlightColor = 0xff4f7500;
    public String homeDir = "/";
    public int howCopyDisplay = 0;
    public int imageQuality = 0;
    public boolean isKorean = false;
    public boolean keepPaths = true;
    public int languageIndex = 0;
    public int languageSetting = 0;
    public int languageType = 0;
    public int leftWingDisplayType = 0;
    public int leftWingMode = 0;
    public int listDisplayMode = 0;
    public int listFilterMode = 0;
    public int listLayoutMode = 0;
    public int listMode = 0;
    public int listOrder = 1;
    public int listRowType = 0;
    public int matchMode = 0;
    public boolean mediaScanAfterUnzip = true;
    public int mediaScanManner = 0;
    public int mediaScanMode = 0;
    public boolean moveGuideShown = false;
    public boolean moveLastPos = true;
    public boolean multiVolume = false;
    public boolean openCodeInEditor = false;
    public boolean openWithImage = true;
    public boolean openWithText = true;
    public boolean openWithZip = true;
    public int overwriteMode = 0;
    public String password = "";
    public int rightWingDisplayType = 0;
    public int rightWingMode = 0;
    public boolean rootPromptShown = false;
    public String screenMode = "0";
    public int screenOrientation = 0;
    public int screenRotate = 0;
    public int scrollNumberColor = 14;
    public int scrollNumberFont = 14;
    public boolean sdcardStatusSortReversed = false;
    public int sdcardStatusSortType = 0;
    public boolean sdkEnabled = true;
    public boolean searchCaseSensitive = false;
    public int searchMode = 0;
    public boolean sessionFlag = false;
    public int sevenZipCompressLevel = -1;
    public boolean showFlashNotice = true;
    public boolean showHidden = false;
    public boolean showLineNumber = true;
    public boolean shownZipUserGuide = false;
    public boolean showPassword = true;
    public boolean showScrollNumber = true;
    public boolean showThumbnails = true;
    public int skinType = 0;
    public int sortMode = 0;
    public int sortOrder = 0;
    public boolean startMediaScan = true;
    public boolean startMediaScanExtracted = true;
    public int startScreen = 0;
    public boolean swipeMove = false;
    public boolean syntaxHighlight = true;
    public int syntaxHighlightTheme = 0;
    public int syntaxTheme = 0;
    public int themeColor = 0xff2196f3;
    public int themeIndex = 0;
    public String themeName = "";
    public int thumbnailSize = 96;
    public boolean transportNoticeShown = false;
    public boolean transportPromptShown = false;
    public int underlineColor = 0xff0000ff;
    public String unzipCharset = "";
    public boolean unzipGuideEnabled = true;
    public boolean unzipGuideShown = false;
    public boolean useActionBar = true;
    public boolean useCodeViewer = true;
    public boolean useCurrentFolder = false;
    public boolean useCurrentFolderForPreviewZip = false;
    public boolean useEncodingCheck = true;
    public boolean useEncodingDetection = true;
    public boolean useHighlighterColor = false;
    public boolean useInternalImgViewer = true;
    public boolean useInternalSdcard = true;
    public boolean useInternalTxtViewer = true;
    public boolean useInternalUnzip = true;
    public boolean usePopupMenu = true;
    public boolean useTurboArchiveZip = false;
    public boolean useUnderline = false;
    public boolean useZipPreview = true;
    public String versionName = "";
    public boolean vibrateHiddenMenuClick = true;
    public boolean vibrateOnClick = true;
    public boolean vibrateOnLongPress = true;
    public boolean vibrateOnTouch = true;
    public int viewMode = 0;
    public int viewStyle = 0;
    public int viewType = 1;
    public String zipCharset = "";
    public int zipCompressLevel = -1;
    public boolean zipEnabled = true;
    public String zipEncoding = "UTF-8";
    public String zipExtension = "zip";
    public String zipFileName = "";
    public boolean zipFlag = false;
    public String zipFolder = "";
    public boolean zipGuideShown = false;
    public int zipLevel = -1;
    public String zipPassword = "";
    public boolean zipPreviewEnabled = true;
    public String zipType = "zip";

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public static AppSettings get() {
        return getInstance();
    }

    /**
     * Reads what depends on the device: the language, and the storage volumes and USB drives
     * that are mounted now.
     */
    public void init(Context context) {
        isKorean = Locale.KOREAN.getLanguage().equals(Locale.getDefault().getLanguage());
        try {
            Vector<File> dirs = new Vector<File>();
            File primary = Environment.getExternalStorageDirectory();
            if (primary != null && primary.isDirectory()) {
                dirs.add(primary);
            }
            StorageScanner scanner = new StorageScanner();
            scanner.scan();
            addDirs(dirs, scanner.getMountPaths());
            Vector<File> otg = new Vector<File>();
            addDirs(otg, scanner.getUsbStoragePaths());
            // A removable volume that java.io.File cannot read (a USB drive from Android 6) is reached
            // through its document tree (OTGFileUtils); the scan above finds only folders it can read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                for (StorageVolume volume : context.getSystemService(StorageManager.class).getStorageVolumes()) {
                    File dir = volume.getDirectory();
                    if (volume.isRemovable() && dir != null && !dir.canRead() && !otg.contains(dir)) {
                        otg.add(dir);
                    }
                }
            }
            dirs.removeAll(otg);
            synchronized (storageDirs) {
                storageDirs.clear();
                storageDirs.addAll(dirs);
            }
            synchronized (otgStorages) {
                otgStorages.clear();
                otgStorages.addAll(otg);
            }
            if (!storageDirs.isEmpty()) {
                rootVolumeTotalSpace = storageDirs.get(0).getTotalSpace();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    private static void addDirs(Vector<File> into, String[] paths) {
        if (paths == null) {
            return;
        }
        for (String p : paths) {
            File f = new File(p);
            if (f.isDirectory() && !into.contains(f)) {
                into.add(f);
            }
        }
    }

    public static boolean isShowDetailInfo() {
        return true;
    }

    /** Shared-element transitions between screens need Lollipop (API 21). */
    public static boolean isTransitionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isTransitionEnabled() {
        return isTransitionSupported();
    }

    public static boolean supportsTransitions() {
        return isTransitionSupported();
    }

    public static boolean useSceneTransition() {
        return isTransitionSupported();
    }

    public static boolean useTransitionAnimation() {
        return isTransitionSupported();
    }
}
