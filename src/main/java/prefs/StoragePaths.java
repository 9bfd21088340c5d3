/*
 * Builds the app's fixed storage paths once, when the class is first used. Most of them sit under
 * a "Zipper" folder on external storage, and many temporary subfolders sit under its
 * ".Temporary_Delete_Folder". One temporary path is built under the app's cache directory instead.
 */
package prefs;

import android.net.Uri;
import android.os.Environment;

import org.test.flashtest.ImageViewerApp;

public abstract class StoragePaths
{
    public static final String rootDir;
    public static final String tempDeleteDir;
    public static final String httpServerDir;
    public static final String cacheTempDir;
    public static final String comicDir;
    public static final String dropboxDir;
    public static final String onedriveDir;
    public static final String rootExplorerDir;
    public static final String rootWorkDir;
    public static final String driveDir;
    public static final String lanDir;

    public static final String fingerPaintDir;
    public static final String fingerPaintWorkDir;
    public static final String fingerPaintBackDir;
    public static final String memoWidgetDir;

    public static final String webRootDir;
    public static final String pluploadDir;
    public static final String svgDir;
    public static final String svgDrawableDir;
    public static final String checkDir;
    public static final String freeImageDir;

    /**
     * Returns a fixed market: scheme URI that is parsed on each call.
     */
    public static Uri getMarketUri()
    {
        return Uri.parse("market://details?id=com.example.app");
    }

    /**
     * Each assignment uses fields set above it, so reordering these lines would read an unset
     * (null) field and put "null" into the path.
     */
    static
    {
        rootDir = Environment.getExternalStorageDirectory() + "/Zipper";
        tempDeleteDir = StoragePaths.rootDir + "/.Temporary_Delete_Folder";
        httpServerDir = StoragePaths.tempDeleteDir + "/HttpServer";
        // Needs ImageViewerApp.instance to be set before this class is first touched. If it is
        // null, class initialization fails and every field becomes unreachable.
        cacheTempDir = ImageViewerApp.instance.getCacheDir().getAbsolutePath() +
                "/.Temporary_Delete_Folder";
        comicDir = StoragePaths.tempDeleteDir + "/.comic";
        dropboxDir = StoragePaths.tempDeleteDir + "/.dropbox";
        onedriveDir = StoragePaths.tempDeleteDir + "/.onedrive";
        rootExplorerDir = StoragePaths.tempDeleteDir + "/.rootexplr";
        rootWorkDir = StoragePaths.rootDir + "/RootWork";
        driveDir = StoragePaths.tempDeleteDir + "/.drive";
        lanDir = StoragePaths.tempDeleteDir + "/.lan";
        fingerPaintDir = StoragePaths.rootDir + "/FingerPaint";
        fingerPaintWorkDir = StoragePaths.fingerPaintDir + "/Work";
        fingerPaintBackDir = StoragePaths.fingerPaintDir + "/Back";
        memoWidgetDir = StoragePaths.rootDir + "/MemoWidget";
        webRootDir = StoragePaths.rootDir + "/WebRoot";
        pluploadDir = StoragePaths.webRootDir + "/plupload";
        svgDir = StoragePaths.rootDir + "/Svg";
        svgDrawableDir = StoragePaths.svgDir + "/drawable";

        checkDir = StoragePaths.rootDir + "/.Check";
        freeImageDir = StoragePaths.rootDir + "/FreeImage";
    }

    /**
     * Static initializers run in source order, so tempDeleteDir is already set when this line runs
     * after the static block.
     */
    public static final String tempViewDir = StoragePaths.tempDeleteDir + "/.view";
}
