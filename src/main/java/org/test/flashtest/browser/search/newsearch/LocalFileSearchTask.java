/*
 * Walks a folder tree breadth-first on a background thread and collects files and folders whose
 * names match the options. Each queued folder is listed. Subfolders are queued when subfolder
 * search is on. Every child is tested for type and extension, then name pattern, then size.
 * matchesFilter depends on doInBackground having lower-cased the keyword first. Matches go into a
 * shared list, counts are reported while the scan runs, and onPostExecute hands the list to the
 * listener.
 */
package org.test.flashtest.browser.search.newsearch;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import model.FileItem;
import app.filesearch.FileExtensions;
import app.filesearch.SearchListener;

import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * the AsyncTask to search files in local storage.
 * This is deprecated.
 *
 */
@Deprecated
public class LocalFileSearchTask extends CommonTask<Void, Void, Void> {
  private SearchListener listener; // callback for the search results
  private Context context;
  private SearchOptions options;
  private ArrayList<FileItem> results;
  /**
   * Scan root: the option's root folder, or the external storage directory when that is null.
   */
  private File root;
  /**
   * Set only in onPostExecute; checked together with cancellation by __isStop.
   */
  private boolean stopped;
  private boolean showToast;
  private String errorMessage;
  /**
   * Absolute path of DCIM/.thumbnails under external storage when it exists, else null; folders
   * whose path contains it are skipped.
   */
  private String excludePath;

  public LocalFileSearchTask(Context context, SearchOptions options, boolean showToast, SearchListener listener) {
    this.context = context;
    this.options = options;
    this.showToast = showToast;
    this.listener = listener;
    this.results = new ArrayList<FileItem>();
  }

  private boolean __isStop() {
    return stopped || isCancelled();
  }

  /**
   * Checks if the filename matches the pattern.
   *
   * @param item the item to be checked for whether it matches the search filter or not
   * @return true, if the item matches the search filter, false otherwise.
   */
  private boolean matchesFilter(File item, SearchOptions options) {
    // The name is lower-cased and compared with the keyword that doInBackground already
    // lower-cased, so matching ignores case.
    String fName = item.getName();
    fName = fName.toLowerCase();

    // Check filename pattern and size.
    if (item.isDirectory()) {
      // Folders are matched by name only; size limits never apply to them.
      switch (options.matchMode) {
        case BEGIN: {
          if (fName.toLowerCase().startsWith(options.keyword))
            return true;
          else
            return false;
        }
        case END: {
          if (fName.toLowerCase().endsWith(options.keyword))
            return true;
          else
            return false;
        }
        case CONTAINS: {
          if (fName.toLowerCase().contains(options.keyword))
            return true;
          else
            return false;
        }
        default:
          return false;
      }
    } else {
      switch (options.matchMode) {
        case BEGIN: {
          // On a name match the empty statement falls to break, leaving the switch to continue
          // with the size checks; on a mismatch it returns false.
          if (fName.toLowerCase().startsWith(options.keyword))
            ;
          else
            return false;
        }
        break;
        case END: {
          if (fName.toLowerCase().endsWith(options.keyword))
            ;
          else
            return false;
        }
        break;
        case CONTAINS: {
          if (fName.toLowerCase().contains(options.keyword))
            ;
          else
            return false;
        }
        break;
        default:
          return false;
      }

      long size = item.length();
      // Size limits are inclusive. Both limits apply only when maxSize exceeds minSize; for
      // example, min 100 and max 50 falls to the next branch and checks only size >= 100. When
      // neither limit is positive, any size passes.
      if (options.minSize > 0 && options.maxSize > options.minSize) {
        if (size >= options.minSize && size <= options.maxSize)
          return true;
        else
          return false;
      } else if (options.minSize > 0) {
        if (size >= options.minSize)
          return true;
        else
          return false;
      } else if (options.maxSize > 0) {
        if (size <= options.maxSize)
          return true;
        else
          return false;
      }
    }
    return true;

  }

  /**
   * Scans the folder and its subfolders for files matching the search options.
   *
   * @param baseFolder the base folder (root path)
   * @param fileType   not used; the file type (0:document, 1:images, 2:audios, 3:videos, -1:all files) comes from the search options
   */
  private void scanFolder(File baseFolder, int fileType) {
    if (__isStop()) return;

    // A FIFO queue gives a breadth-first walk without recursion, so deep trees cannot overflow the
    // stack.
    LinkedList<File> queue = new LinkedList<File>(); // to avoid recursive call
    queue.add(baseFolder);
    long curTs;
    long lastTime = 0;
    File fQueue;
    File[] fItem;
    while (!queue.isEmpty() && !__isStop()) {
      fQueue = queue.poll();
      if (fQueue == null) continue;

      // skip the thumbnails folder
      if (baseFolder != fQueue && StringUtils.isNotNull(excludePath) && fQueue.getAbsolutePath().contains(excludePath)) {
        // Folders under the thumbnails path are dropped without being listed. The base folder
        // itself is exempt, by reference comparison.
        continue;
      }

      String[] matchingExt = null; // null means all file extensions.
      // The extension list depends only on options.fileType. Any type other than 0 to 3 leaves it
      // null, which lets all files through.
      switch (options.fileType) {
        case 2:  // audios
          matchingExt = new String[]{".mp3", ".wav", ".wma", ".ogg", ".mid", ".flac"};
          break;

        case 1:  // images
          matchingExt = new String[]{".gif", ".png", ".jpg", ".jpeg", ".bmp"};
          break;

        case 3:  // videos
          matchingExt = new String[]{".mp4", ".3gp", ".wmv", ".avi", ".asf"};
          break;

        case 0:  // documents
          ArrayList<String> tmpExts = FileExtensions.getDocumentExtensions();
          matchingExt = tmpExts.toArray(new String[tmpExts.size()]);
          break;

        default:
          break;
      }

      fItem = null;
      try {
        // listFiles returns null for unreadable folders. Security and out-of-memory failures are
        // logged and also leave null, so the folder is skipped.
        fItem = fQueue.listFiles();
      } catch (SecurityException e) {
        LogUtil.e(e);
      } catch (OutOfMemoryError e) {
        LogUtil.e(e);
      }

      if (stopped) return;

      if (fItem == null) continue;

      for (File item : fItem) {
        if (item.isDirectory()) {
          if (options.searchSubfolders)
            queue.add(item);

          // Folders are reported only when searching all file types with includeFolders set. They
          // are still queued for descent either way.
          if (options.fileType == -1) {  // include all file types
            // also check the filename pattern for directories.
            if (options.includeFolders && matchesFilter(item, options)) {
              FileItem file = new FileItem(null, item, item.getName(), item.getAbsolutePath(), true);
              file.type = 2;  // folder
              results.add(file);

              curTs = System.currentTimeMillis();
              // Counts are reported at most once per 400 ms. Since lastTime starts at 0, the first
              // match always reports. onCount runs on the background thread.
              if ((curTs - lastTime) > 400) {
                lastTime = curTs;
                listener.onCount(results.size());
              }
            }
          }
        } else if (item.isFile() && options.includeFiles) {  // also check filename pattern or size pattern
          boolean matched = true;
          if (matchingExt != null) {
            String fname = item.getName();
            matched = false;
            for (String ext : matchingExt) {
              // The extension test uses the file name as is, so it is case-sensitive: "A.JPG" does
              // not match ".jpg".
              if (fname.endsWith(ext)) {
                matched = true;
                break;
              }
            }
          }

          if (matched && matchesFilter(item, options)) {
            FileItem file = new FileItem(null, item, item.getName(), item.getAbsolutePath(), true);
            // assign a different icon for each file type.
            switch (options.fileType) {
              case 2:  // audio
                file.type = 48;
                break;
              case 3:  // video
                file.type = 64;
                break;
              case 1:  // image
                file.type = 18;
                break;
              default:
                file.type = -1;
                break;
            }

            results.add(file);
            curTs = System.currentTimeMillis();
            if ((curTs - lastTime) > 400) {
              lastTime = curTs;
              listener.onCount(results.size());
            }
          }
        }

        if (stopped) return;

        // The whole scan ends, not just this folder, once more than 1000 results exist, so up to
        // 1001 are returned.
        if (results.size() > 1000) {
          return;
        }

      }
    }

  }

  /* (non-Javadoc)
   * @see android.os.AsyncTask#doInBackground(Params[])
   */
  @Override
  protected Void doInBackground(Void... params) {
    if (__isStop()) return null;

    // Overwrites the keyword in the shared options object. matchesFilter expects it lower-cased.
    options.keyword = options.keyword.toLowerCase();

    File dbPath = new File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails");
    if (dbPath.exists()) {
      excludePath = dbPath.getAbsolutePath();
    } else {
      excludePath = null;
    }

    root = options.rootFolder;
    if (root == null) root = Environment.getExternalStorageDirectory();

    try {
      // The second argument is ignored by scanFolder; the file type comes from the options.
      scanFolder(root, 1);
    } catch (Exception e) {
      LogUtil.e(e);
      if (StringUtils.isNotNull(e.getMessage()))
        errorMessage = e.getMessage();
    }

    // The toast is raised from doInBackground, before any results are delivered.
    if (showToast && StringUtils.isNotNull(errorMessage)) {
      ToastUtil.show(context, errorMessage, Toast.LENGTH_LONG);
    }

    return null;
  }

  /* (non-Javadoc)
   * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
   */
  @Override
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);

    try {
      // A cancelled task skips delivery; stopped and the context are still reset in finally.
      if (__isStop()) return;

      listener.onFinished(results);

      results.clear();
    } finally {
      stopped = true;
      // Drops the context reference once the task has finished.
      context = null;
    }
  }

}
