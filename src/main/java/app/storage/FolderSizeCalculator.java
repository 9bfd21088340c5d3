/*
 * Counts the bytes, directories and files under a folder on a worker thread by running a recursive
 * long listing through the root shell and parsing each output line with LsEntry. The result is
 * delivered from this thread to the callback as a three-element array. When the command fails,
 * nothing is delivered.
 */
package app.storage;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import output.OutputSink;
import listing.LsEntry;
import dialog.ResultCallback2;

import org.test.flashtest.util.LogUtil;

import app.shell.RootShell;

public class FolderSizeCalculator extends Thread {
	private final String tag = "CalcFolderSizeHandler";
	private ResultCallback2 listener;
	private File folder;
	private long[] result;
	private boolean failed = false;
	private boolean finished = false;

	private String errorMessage = "";

	private int commandCount = 0;

	public FolderSizeCalculator(File folder, ResultCallback2 listener) {
		this.folder = folder;
		this.listener = listener;
	}

	/**
	 * Wraps arg in single quotes for the shell and turns each embedded quote into '\'' so that a'b
	 * becomes 'a'\''b'.
	 */
	private static String quoteArgument(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	private boolean runLsCommand(String cmd, ArrayList lines, int timeoutMillis) {
		boolean success = false;
		try {
			lines.clear();
			StringBuilder err = new StringBuilder();
			// Each call gets the next command number. Output lines are collected from err only
			// when the command reported success.
			success = RootShell.getInstance().execute(commandCount++, new String[] { cmd }, err, timeoutMillis);

			if (success && err.length() > 0) {
				String[] tokens = err.toString().split("\n");
				for (int i = 0; i < tokens.length; i++) {
					lines.add(tokens[i]);
				}
			}
			LogUtil.debug(tag, cmd+"--> "+err.toString());
		} catch (Exception ex) {
			LogUtil.error(ex);
			errorMessage = ex.getMessage();
			finished = true;
			failed = true;
		}
		return success;
	}

	@Override
	public void run() {
		// A second run() after a failure returns at once.
		if (failed)
			return;

		try {
			String targetFolder = OutputSink.formatPath(folder.getPath());

			ArrayList lines = new ArrayList();

			String cmd = null;
			boolean re = false;

			cmd = "ls -Rl -a " + quoteArgument(targetFolder);

			re = runLsCommand(cmd, lines, 120000);
			if (!re) {
				finished = true;
				return;
			}

			if (!finished) {
				long filesize = 0;
				int dircount = 0;
				int filecount = 0;
				if (lines.size() > 0) {
					Iterator iter = lines.iterator();
					LsEntry lsEntry;
					while (iter.hasNext()) {
						String atom = (String) iter.next();
						if (atom.length() > 0) {
							char ch = atom.charAt(0);
							// Only lines starting with d, - or l are treated as entries, and the
							// rest of the listing is ignored. Links are counted as files and add
							// their listed size.
							if (ch == 'd' || ch == '-' || ch == 'l') {
								lsEntry = new LsEntry(atom);
								if (!lsEntry.isValid()
										|| ".".equals(lsEntry.getName())
										|| "..".equals(lsEntry.getName())
										|| TextUtils.isEmpty(lsEntry.getName())) {
									continue;
								}

								if (lsEntry.isDirectory()) {
									++dircount;
								} else {
									++filecount;
									if (lsEntry.getSize() > 0) {
										filesize += lsEntry.getSize();
									}
								}
							}
						}
					}
				}
				// Layout: [0] total bytes of non-directory entries, [1] directory count, [2] file
				// count.
				result = new long[3];
				result[0] = filesize;
				result[1] = dircount;
				result[2] = filecount;
				lines.clear();
			} else {
				result = null;
			}

			if (!failed && listener != null) {
				listener.run(result);
			}
		} catch (Exception e) {
			LogUtil.error(e);
			failed = true;
		}
	}
}
