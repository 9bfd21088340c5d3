/*
 * Provides static helpers that turn strings or objects into trimmed, non-null text, format dates
 * in a time zone, and shut down the app process. The two-argument getFormatTime and
 * getTimeToString look up the default zone's id and pass it to the three-argument getTimeToString,
 * which does all the formatting. systemExit reads the running flags of several services and worker
 * singletons and stops some of them. Only when nothing is still busy does it release resources and
 * schedule the process kill.
 */
package org.test.flashtest.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

import settings.AppSettings;

import com.renvanix.ClientService;
import com.renvanix.ServerService;

import gallery.media.MediaScanQueue;

import pelmelix.movemodule.HiddenzoneService;

import shell.RootShellManager;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import org.ftp.FTPServerService;
import org.jalvovia.ui.HttpServerService;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;
import org.test.flashtest.mediascan.FileWalker2;
import org.test.flashtest.serviceback.ServiceHelper2;
import org.test.flashtest.serviceback.UnZipServiceManager;

public class CommonUtil {

    /**
     * 문자열이 null 인지를 체크하여 null인 경우에는 공백 문자열 처리
     */
    public static String checkNull(String input) {
        // Whitespace-only input counts as empty, so "  " yields "" and " ab " yields "ab".
        if (input == null || input.trim().equals("")) {
            return "";
        } else {
            return input.trim();
        }
    }

    /**
     * 문자열이 null 인지를 체크하여 null인 경우에는 default 문자열 처리
     */
    public static String checkNull(String input, String defStr) {
        // Null or whitespace-only input returns defStr exactly as passed, not trimmed and possibly
        // null; any other input is returned trimmed.
        if (input == null || input.trim().equals("")) {
            return defStr;
        } else {
            return input.trim();
        }
    }

    /**
     * Chooses a branch by runtime type. A null argument matches no instanceof test, so it reaches
     * the last branch and yields "". Integer and Float values become their toString text, e.g.
     * 3.5f gives "3.5".
     */
    public static String checkNull(Object object) {
        if (object instanceof String) {
            if (object == null) {
                return "";
            } else {
                return ((String) object).trim();
            }
        } else if (object instanceof Integer) {
            if (object == null) {
                return "0";
            } else {
                return object.toString().trim();
            }
        } else if (object instanceof Float) {
            if (object == null) {
                return "0";
            } else {
                return object.toString().trim();
            }
        } else {
            if (object == null) {
                return "";
            } else {
                return object.toString().trim();
            }
        }
    }

    /**
     * Uses the same type dispatch as the one-argument form. A null argument reaches the final
     * branch and yields defStr, while a non-null value of any type becomes its trimmed toString
     * text.
     */
    public static String checkNull(Object object, String defStr) {
        if (object instanceof String) {
            if (object == null) {
                return defStr;
            } else {
                return ((String) object).trim();
            }
        } else if (object instanceof Integer) {
            if (object == null) {
                return "0";
            } else {
                return object.toString().trim();
            }
        } else if (object instanceof Float) {
            if (object == null) {
                return "0";
            } else {
                return object.toString().trim();
            }
        } else {
            if (object == null) {
                return defStr;
            } else {
                return object.toString().trim();
            }
        }
    }

    /**
     * 설정 된 시간대에 따라 Java || Oracle 의 날짜방식을 사용자가 지정한 형식으로 변환 후 스트링으로 리턴함
     *
     * @return java.util.Date 의 스트링
     * @see getTimeToString(java.util.Date timestamp, String formatString,
     * String timeZoneID)
     */
    public static String getFormatTime(final String datetime, final String formatString) {
        // The id comes from the default zone, so the three-argument overload resolves it back to
        // that same zone.
        String timeZoneID = TimeZone.getDefault().getID();
        // Date.valueOf accepts only the yyyy-[m]m-[d]d form and throws IllegalArgumentException
        // for anything else, which is not caught here. The parsed value stands for local midnight
        // of that day.
        Date d = Date.valueOf(datetime);
        return getTimeToString(d, formatString, timeZoneID);
    }

    /**
     * 설정 된 시간대에 따라 java.util.Date 를 사용자가 지정한 형식으로 변환 후 스트링으로 리턴함
     *
     * @return java.util.Date 의 스트링
     * @see getTimeToString(java.util.Date timestamp, String formatString,
     * String timeZoneID)
     */
    public static String getTimeToString(final java.util.Date timestamp, final String formatString) {
        String timeZoneID = TimeZone.getDefault().getID();
        return getTimeToString(timestamp, formatString, timeZoneID);
    }

    /**
     * 지정 된 시간대에 따라 java.util.Date 를 사용자가 지정한 형식으로 변환 후 스트링으로 리턴함
     *
     * @param timeZoneID   TimeZoneID, null이면 기본 타임존
     * @return java.util.Date 의 스트링
     * @see getTimeToString(java.util.Date timestamp, String formatString,
     * String timeZoneID)
     */
    public static String getTimeToString(final java.util.Date timestamp, final String formatString, final String timeZoneID) {
        // A null timestamp or an empty format returns "" before any formatter is built.
        if (timestamp == null) return "";
        if (formatString == null || formatString.length() == 0) return "";
        String strTime = "";
        TimeZone tz = null;
        // TimeZone.getTimeZone falls back to GMT for an unknown id, so a misspelled id formats in
        // GMT rather than failing.
        if (timeZoneID == null || timeZoneID.length() == 0) {
            tz = TimeZone.getDefault();
        } else {
            tz = TimeZone.getTimeZone(timeZoneID);
        }
        // An invalid pattern makes the SimpleDateFormat constructor throw
        // IllegalArgumentException. It is logged, and the method returns "" instead.
        try {
            DateFormat df = new SimpleDateFormat(formatString);
            // The zone is used as is, so the formatted time follows its daylight-saving rules.
            df.setTimeZone(tz);
            strTime = df.format(timestamp);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return strTime;
    }

    /**
     * Returns false only when the helper service, the file walker or the media scan queue is still
     * busy. Every other path returns true: after the kill is scheduled, when a listed service is
     * running, and when the shutdown block throws.
     */
    public static boolean systemExit(final Context context) {
        LogUtil.d("CommonUtil", "systemExit");
        // Shutdown proceeds only when every listed service reports idle. If any is running,
        // nothing is stopped and control drops to the final return true.
        if (!HttpServerService.isRunning() &&
                !FTPServerService.isRunning() &&
                !ServerService.isRunning() &&
                !ClientService.isRunning() &&
                !HiddenzoneService.isRunning() &&
                !FullSearchService.isSearchRunning()) {

            // These cancellations run before the busy checks below, so they take effect even when
            // the method then returns false.
            HiddenzoneService.sendCancel(context);
            FullSearchService.cancelSearchNotification(context);
            FullSearchService.requestStop(context);

            if (ServiceHelper2.isServiceAvailable()) {
                return false;
            }

            // UnZipService
            if (UnZipServiceManager.getInstance() != null) {
                // The unzip manager is stopped and unbound even if a later check still returns
                // false.
                UnZipServiceManager.getInstance().stopAndUnbind();
            }
            FileWalker2 fileWalker = FileWalker2.getInstance();
            if (fileWalker != null && fileWalker.isRunning()) {
                return false;
            }
            if (MediaScanQueue.isBusy()) {
                return false;
            }

            // Any exception thrown in this block is logged, and the method still returns true.
            try {
                // mark that app restart was requested
                AppSettings.restartRequested.set(true);

                //clear data
                ImageViewerApp.getInstance().releaseResources();

                // The root shell is closed after resources are released and before the kill is
                // scheduled.
                RootShellManager.getInstance().closeShell();

                // force kill
                final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                final String currentTask = context.getPackageName();
                final List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
                // Only the process whose name equals the package name is touched, and the loop
                // stops at the first match.
                for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                    if (processInfo.processName.equals(currentTask)) {
                        processInfo.importance = 500;
                        am.restartPackage(currentTask);
                        break;
                    }
                }
                // new Handler() binds to the calling thread's Looper, and the kill runs 500 ms
                // later on that thread. By then the method has already returned true.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d("CommonUtil", "killProcess");
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, 500);
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return true;
        }
        return true;
    }
}
