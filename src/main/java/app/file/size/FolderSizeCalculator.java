/*
 * Totals a folder on its own thread from a recursive root shell listing. executeCommand collects
 * the output lines, and run parses each entry line with FileEntry, counts directories and files,
 * and sums positive file sizes. The callback gets a three-element array or null. executeCommand
 * sets hasError and finished on an exception, and run reads them afterwards.
 */
package app.file.size;

import android.text.TextUtils;

import command.Command;

import dialog.ResultCallback2;

import rootfile.FileEntry;

import shell.RootShellManager;

import java.io.File;
import java.util.ArrayList;

import org.test.flashtest.util.LogUtil;

/**
 * Runs a recursive root shell listing and passes {total bytes, folder count, file count} to the
 * callback, or null when the listing fails.
 */
public class FolderSizeCalculator extends Thread {
  private final String tag = "CalcFolderSizeHandler";

  private boolean hasError = false;
  private boolean finished = false;
  private File folder;
  private ResultCallback2 callback;
  private String errorMessage = "";
  /**
   * Incremented on every executeCommand call and passed to exec as the command's id.
   */
  private int commandCount = 0;
  private long[] sizes;

  public FolderSizeCalculator(File folder, ResultCallback2 callback) {
    this.folder = folder;
    this.callback = callback;
  }

  private boolean executeCommand(String command, ArrayList lines, int timeOut) {
    boolean result = false;
    try {
      // Cleared first so that a failed exec leaves lines empty instead of holding earlier output.
      lines.clear();
      StringBuilder retStr = new StringBuilder();
      result = RootShellManager.getInstance().exec(commandCount++, new String[]{command}, retStr, timeOut);
      if (result && retStr.length() > 0) {
        String[] tmps = retStr.toString().split("\n");
        for (String tmp : tmps) {
          lines.add(tmp);
        }
      }
      LogUtil.d(tag, command + "--> " + retStr.toString());
    } catch (Exception ex) {
      LogUtil.e(ex);
      this.errorMessage = ex.getMessage();
      // Setting finished makes run leave sizes null instead of parsing.
      finished = true;
      hasError = true;
    }

    return result;
  }

  @Override
  public void run() {
    // nothing to do once an error has been recorded
    if (hasError)
      return;

    try {
      String cmdLine = Command.escape(folder.getPath());
      ArrayList<String> lines = new ArrayList<String>();

      // -R recurses into subfolders and -a includes hidden entries; the path is escaped before it
      // is appended, and 120000 is passed to exec as the timeout.
      boolean executeResult = executeCommand("ls -Rl -a " + cmdLine, lines, 120000);
      // A failed command passes null to the callback.
      if (!executeResult) {
        finished = true;
        if (callback != null)
          callback.run(null);
        return;
      }
      if (finished) {
        sizes = null;
      } else {
        int len = lines.size();
        int daCount = 0;
        int faCount = 0;
        long size = 0;
        if (len > 0) {
          FileEntry entry;
          for (String line : lines) {
            if (line.length() > 0) {
              char c = line.charAt(0);
              // Only lines starting with the ls -l type marker d, - or l are parsed; other lines,
              // such as per-folder headers, are skipped.
              if (c == 'd' || c == '-' || c == 'l') {
                entry = new FileEntry(line);
                if (entry.isValid() && !".".equals(entry.getName()) && !"..".equals(entry.getName()) && !TextUtils.isEmpty(entry.getName())) {
                  // For example, one directory plus files of 100 and 0 bytes give {100, 1, 2}; a
                  // file with a non-positive size is counted but adds nothing.
                  if (entry.isDirectory()) {
                    daCount++;
                  } else {
                    faCount++;
                    if (entry.getSize() > 0)
                      size += entry.getSize();
                  }
                }
              }
            }
          }
        }
        // total size, folder count, file count
        sizes = new long[3];
        sizes[0] = size;
        sizes[1] = daCount;
        sizes[2] = faCount;
        lines.clear();
      }
      if (!hasError && callback != null)
        callback.run(sizes);
    } catch (Exception ex) {
      LogUtil.e(ex);
      hasError = true;
      // If the work threw before a result was passed, the callback gets null.
      if (sizes == null && callback != null)
        callback.run(null);
    }
  }
}
