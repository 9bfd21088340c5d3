/*
 * Reports the device's network state as small integer codes read from ConnectivityManager, and
 * builds yes/no checks on top of them. CheckStatus is the base call: it maps the active network to
 * not connected, connected or connecting, split into Wi-Fi and every other type, which the code
 * labels 3G, and returns the error code on any exception. isNetworkAvailAble, isWifiConnected and
 * isWifiEnabled each call CheckStatus first and treat not connected and error as false before
 * looking further. One instance is created in a static block and shared through getInstance.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkChecker {
    public static final int NT_STAT_NOT_CONNECTED = 0;
    public static final int NT_STAT_CONNECTED_WIFI = 1;
    /**
     * The codes are not ordered by meaning: connected states are 1 and 2 and connecting states 3
     * and 4, so compare against the named constants rather than ranges.
     */
    public static final int NT_STAT_CONNECTING_WIFI = 3;
    public static final int NT_STAT_CONNECTED_3G = 2;
    public static final int NT_STAT_CONNECTING_3G = 4;
    public static final int NT_STAT_ERROR = -1;
    public static boolean mUserChecked3G = false;
    public static int mLastNetState = 0;
    private static NetworkChecker gInstance = null;

    static {
        if (gInstance == null)
            gInstance = new NetworkChecker();
    }

    private NetworkChecker() {
    }

    public static NetworkChecker getInstance() {
        return gInstance;
    }

    /**
     * Networks that are not connected return NT_STAT_NOT_CONNECTED straight away, so the
     * connecting codes are returned only for a connected network whose isAvailable is false.
     */
    public int CheckStatus(Context context) {
        try {
            ConnectivityManager ConnectivityMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = ConnectivityMgr.getActiveNetworkInfo();
            if (activeInfo == null || !activeInfo.isConnected()) {
                return NT_STAT_NOT_CONNECTED;
            } else {
                if (activeInfo.isConnectedOrConnecting()) {
                    if (activeInfo.isAvailable()) {
                        // Any non-Wi-Fi type, for example mobile, is reported with the 3G codes.
                        if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            return NT_STAT_CONNECTED_WIFI;
                        } else {
                            return NT_STAT_CONNECTED_3G;
                        }
                    } else {
                        if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            return NT_STAT_CONNECTING_WIFI;
                        } else {
                            return NT_STAT_CONNECTING_3G;
                        }
                    }
                } else {
                    return NT_STAT_ERROR;
                }
            }
        } catch (Exception e) {
            // Any exception, including the one a null context raises, is logged and turned into
            // NT_STAT_ERROR.
            LogUtil.e(e);
        }
        return NT_STAT_ERROR;
    }

    /**
     * True for all four connected and connecting codes; for example a Wi-Fi network that is still
     * connecting (3) counts as available.
     */
    public boolean isNetworkAvailAble(Context context) {
        int result = getInstance().CheckStatus(context);
        if (NetworkChecker.NT_STAT_NOT_CONNECTED != result && NetworkChecker.NT_STAT_ERROR != result) {
            return true;
        }
        return false;
    }

    public boolean isWifiConnected(Context context) {
        // Unlike CheckStatus, a null context throws here instead of yielding an error code.
        if (context == null) {
            throw new NullPointerException("Global context is null");
        }
        try {
            int connState = CheckStatus(context);
            if (connState == NT_STAT_NOT_CONNECTED || connState == NT_STAT_ERROR) {
                return false;
            } else {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // With the Wi-Fi radio off, an active mobile connection still gives false.
                if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                    return false;
                } else {
                    ConnectivityManager connManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo mInternetInfo = connManager.getActiveNetworkInfo();
                    NetworkInfo mWifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                    WifiInfo wifi = wifiManager.getConnectionInfo();
                    SupplicantState supState = wifi.getSupplicantState();

                    // True only when Wi-Fi has a non-zero IP address, an SSID and a supplicant
                    // state of COMPLETED; the other branches, and any case none of them matches,
                    // end in false.
                    if (wifi.getIpAddress() != 0
                            && wifi.getSSID() != null && supState.equals(SupplicantState.COMPLETED)) {
                        // data connect with wifi
                        return true;
                    } else if (wifi.getIpAddress() == 0
                            && wifi.getSSID() == null
                            && (!supState.equals(SupplicantState.UNINITIALIZED) || supState
                            .equals(SupplicantState.INACTIVE) || supState.equals(SupplicantState.SCANNING))) {
                        return false;
                    } else if (mInternetInfo != null && mInternetInfo.getTypeName().equals("mobile")
                            && (supState.equals(SupplicantState.UNINITIALIZED)
                            || supState.equals(SupplicantState.SCANNING) || supState.equals(SupplicantState.INACTIVE))) {
                        // mobile
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions from the system services are logged and reported as not connected.
            LogUtil.e(e);
        }
        return false;
    }

    /**
     * Tells whether the Wi-Fi radio is on, but only while some network is up: with no connection
     * it returns false even if Wi-Fi is enabled. A null context throws.
     */
    public boolean isWifiEnabled(Context context) {
        if (context == null) {
            throw new NullPointerException("Global context is null");
        }
        int connState = CheckStatus(context);
        if (connState != NetworkChecker.NT_STAT_NOT_CONNECTED && connState != NetworkChecker.NT_STAT_ERROR) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
}
