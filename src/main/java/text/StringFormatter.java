package text;

import android.os.Environment;

/**
 * Formats a path for a one-line label of the job screens: a path under the external storage
 * is shown from that storage's root ("/Download/a.zip"), any other path as it is.
 */
public class StringFormatter {

	public static String format(String path) {
		if (path == null) {
			return "";
		}
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (path.startsWith(root + "/")) {
			return path.substring(root.length());
		}
		return path;
	}
}
