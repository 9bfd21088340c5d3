package app.media;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Counts, on its own thread, the files (arg1) and folders (arg2) under the given paths, and
 * sends the totals to the handler as message 1. stop() ends a scan that is still running; its
 * count is then not sent.
 */
public class FileScanner {

	private volatile boolean stopped;

	public void scan(final Handler handler, List paths, Class<?> pathType) {
		stopped = false;
		final List<File> roots = new ArrayList<File>();
		for (Object p : paths) {
			roots.add(p instanceof File ? (File) p : new File(String.valueOf(p)));
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				int[] counts = new int[2];
				for (File f : roots) {
					count(f, counts);
				}
				if (!stopped) {
					handler.sendMessage(Message.obtain(handler, 1, counts[0], counts[1]));
				}
			}
		}, "FileScanner");
		thread.start();
	}

	private void count(File f, int[] counts) {
		if (stopped) {
			return;
		}
		if (f.isDirectory()) {
			counts[1]++;
			File[] children = f.listFiles();
			if (children != null) {
				for (File c : children) {
					count(c, counts);
				}
			}
		} else {
			counts[0]++;
		}
	}

	public void stop() {
		stopped = true;
	}
}
