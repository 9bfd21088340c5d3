/*
 * Offers device helpers: vibration through the application context, a manufacturer check,
 * available and total RAM in megabytes, and a garbage-collection request kept off the main thread.
 */
package org.test.flashtest.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;

import java.io.RandomAccessFile;

import org.test.flashtest.ImageViewerApp;

public class DeviceUtil {
    public static void longPressVibrate() {
        doVibrate(50);
    }

    public static void doVibrate(long milliSecond) {
        try {
            // Uses the app-wide context, so no Activity is needed. A device without a vibrator is
            // skipped, and both Exception and Error are logged rather than thrown.
            Vibrator vibrator = (Vibrator) ImageViewerApp.appContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator.hasVibrator()) {
                vibrator.vibrate(milliSecond);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } catch (Error e) {
            LogUtil.e(e);
        }
    }

    /**
     * Matches the manufacturer string by substring after lowercasing it.
     */
    public static boolean isGalaxyDevice() {
        try {
            //get the manufacturer
            final String man = Build.MANUFACTURER;
            //is it samsung?
            if (man.toLowerCase().contains("samsung"))
                return true;
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return false;
    }

    /**
     * 가용메모리 사이즈를 읽어들인다.
     *
     * @return 메가바이트
     */
    public static int readAailableRam(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // 0x100000 is 1,048,576 bytes, so 3,221,225,472 available bytes give 3072 MB; any fraction
        // is truncated.
        return (int) (mi.availMem / 0x100000L);
    }

    public static int readTotalRam() {
        int result = -1;
        try (final RandomAccessFile ram = new RandomAccessFile("/proc/meminfo", "r")) {
            // Reads only the first line, e.g. "MemTotal:  3868400 kB". The text before " kB" is
            // split on spaces, and its last piece, 3868400, is parsed.
            final String totalStr = ram.readLine().split(" kB")[0];
            final String[] totals = totalStr.split(" ");
            final String total = totals[totals.length - 1];
            result = Integer.parseInt(total);
            // Integer division by 1024 already truncates, so 3868400 kB gives 3777 MB and
            // Math.round leaves it unchanged. Any read or parse failure leaves the result at -1.
            result = Math.round(result / 1024);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return result;
    }

    /**
     * 가비지 콜렉팅을 백그라운드 쓰레드에서 실행되도록 한다.
     */
    public static void SystemGc() {
        // On the main thread the collection request runs on a new thread, so the UI thread is not
        // held. On any other thread it runs inline.
        if (Looper.myLooper() == Looper.getMainLooper()) // UI Thread
        {
            new Thread(() -> {
                try {
                    System.gc();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }).start();
        } else // background Thread
        {
            try {
                System.gc();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }
}
