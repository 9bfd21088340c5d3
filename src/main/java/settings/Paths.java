package settings;

import android.os.Environment;

/**
 * Where the Wi-Fi transfer saves the files it receives; TransportMainActivity sets it from the
 * user's choice.
 */
public class Paths {
    public static String downloadRootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/WifiTransfer";
}
