/*
 * Shows a details dialog for a Drive folder and fills in its total size and item counts in the
 * background. show builds the key and value rows, with placeholders for size and content, and
 * hands them to showDialog. showDialog stores the rows with the indices of the rows to update,
 * binds them to a ListView through the inner adapter, and starts FolderSizeTask. The task walks
 * the folder tree over the Drive API on its own thread and posts its result to the UI thread,
 * where setContentText and setSizeText replace the placeholders. Closing the dialog by OK, cancel
 * or dismiss runs clearState, which stops the task and empties the rows.
 */
package app.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.regex.Matcher;

import app.dropbox.browser.DropboxEntry;
import app.drive.DriveHelpers;
import app.filedata.ViewerSettings;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.LogUtil;

public class DriveDetailsDialog {
  private ListView detailList;

  private AlertDialog dialog;

  private LayoutInflater inflater;
  /**
   * Positions in values of the size, content and permission rows, set by showDialog; the two
   * setters write only to their own index.
   */
  private int sizeIndex;
  private int contentIndex;
  private int permissionIndex;

  /**
   * Row labels and row values, kept parallel by index; the adapter reads both and the setters
   * overwrite entries of values in place.
   */
  private ArrayList keys;
  private ArrayList values;

  private FolderSizeTask fst;
  private WeakReference activityRef;

  private DriveDetailsAdapter adapter;

  /**
   * Runs on every way the dialog closes: it hides the list, asks the task to stop at its next
   * check, and empties the shared row lists. Cancelling only sets a flag, so the thread may still
   * be inside a Drive request until that request returns.
   */
  private void clearState() {
    detailList.setVisibility(View.INVISIBLE);
    if (fst != null) {
      fst.cancel();
    }
    if (keys != null) {
      keys.clear();
    }
    if (values != null) {
      values.clear();
    }
  }

  /** Make the string suitable for using in a drive query */
  public static String quote(String s) {
    // Each single quote becomes the four characters '\'' and the whole text is wrapped in single
    // quotes; quoteReplacement keeps the backslash literal in replaceAll. For example, it's
    // becomes 'it'\''s'.
    return "'" + s.replaceAll("'", Matcher.quoteReplacement("'\\''")) + "'";
  }

  public void show(Activity activity, Drive drive, DropboxEntry item) {
    String title = activity.getString(R.string.folder_details);
    ArrayList keys = new ArrayList();
    ArrayList values = new ArrayList();

    // item.modifiedDate is passed straight to the shared format, and a null date would make format
    // throw.
    String formatedLasModified = ViewerSettings.dateFormat.format(item.modifiedDate);

    keys.add(activity.getString(R.string.file_info_path));
    values.add(item.pathLower);
    keys.add(activity.getString(R.string.file_info_name));
    values.add(item.name);
    keys.add(activity.getString(R.string.file_info_date));
    values.add(formatedLasModified);

    // Three rows (path, name, date) come first, so size, content and permission land at 3, 4 and
    // 5; these numbers must change if rows are added or reordered above them.
    int sizeIdx = 3;
    int contentIdx = 4;
    int permissionIdx = 5;

    keys.add(activity.getString(R.string.file_info_size));
    // Placeholder until FolderSizeTask reports; the content row starts empty and the permission
    // row holds a fixed string.
    values.add(activity.getString(R.string.calculating));
    keys.add(activity.getString(R.string.file_info_content));
    values.add("");
    keys.add(activity.getString(R.string.file_info_permission));
    values.add("drw");

    Drawable folderIconDrawable = activity.getResources().getDrawable(android.R.drawable.ic_dialog_info);
    showDialog(activity, drive, item, title, keys, values, folderIconDrawable, sizeIdx, contentIdx, permissionIdx);
  }

  /**
   * Takes the keys and values lists as the dialog's own rows, which clearState later empties,
   * along with the row indices. It then builds and shows the dialog and starts a new
   * FolderSizeTask for item.
   */
  public void showDialog(Activity activity,
                         Drive drive,
                         DropboxEntry item,
                         String title,
                         ArrayList keys,
                         ArrayList values,
                         Drawable iconDrawable,
                         int sizeIdx,
                         int contentIdx,
                         int permissionIdx) {
    this.activityRef = new WeakReference<Activity>(activity);

    this.keys = keys;
    this.values = values;
    this.sizeIndex = sizeIdx;
    this.contentIndex = contentIdx;
    this.permissionIndex = permissionIdx;

    ViewGroup mainView = null;
    inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mainView = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout, null, false);
    detailList = (ListView) mainView.findViewById(R.id.detailList);

    adapter = new DriveDetailsAdapter();
    detailList.setAdapter(adapter);

    AlertDialog.Builder builder = new RoundCornerAlertBuilder(activity);
    builder.setTitle(title);
    builder.setView(mainView);
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        DriveDetailsDialog.this.dialog = null;
        clearState();
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        DriveDetailsDialog.this.dialog = null;
        clearState();
      }
    });
    builder.setIcon(iconDrawable);
    // The dismiss listener is attached to the shown dialog; OK and cancel can be followed by
    // dismiss, so clearState may run twice, and the second run only repeats the clearing and the
    // flag.
    dialog = builder.show();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface dialog) {
        DriveDetailsDialog.this.dialog = null;
        clearState();
      }
    });

    // The task holds this dialog and the activity only weakly, so it stops by itself once either
    // is gone or the activity is finishing.
    fst = new FolderSizeTask(activity, this, drive, item);
    fst.start();
  }

  /**
   * Called on the UI thread by the task. Does nothing once the dialog has closed (dialog is null)
   * or when the index is outside values; otherwise it replaces the row and refreshes the list.
   */
  public void setContentText(String text) {
    if (dialog == null) {
      return;
    }
    if (contentIndex >= 0 && contentIndex < values.size()) {
      values.set(contentIndex, text);
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Same guards as setContentText, applied to the size row.
   */
  public void setSizeText(String text) {
    if (dialog == null) {
      return;
    }
    if (sizeIndex >= 0 && sizeIndex < values.size()) {
      values.set(sizeIndex, text);
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * One row per key; when values is shorter than keys, the missing rows show an empty value.
   */
  private class DriveDetailsAdapter extends BaseAdapter {
    private TextView keyView;
    private TextView valueView;
    private Button changeButton;

    @Override
    public int getCount() {
      return keys.size();
    }

    @Override
    public Object getItem(int i) {
      // Returns the row label, not its value, and null outside the range.
      if (i >= 0 && i < keys.size()) {
        return keys.get(i);
      }
      return null;
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
      ViewGroup layout = null;

      // Inflates a row only when the list offers no recycled view; the change button is hidden on
      // every row.
      if (view == null) {
        layout = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout_content_item, viewGroup, false);
        layout.setTag(null);
      } else {
        layout = (ViewGroup) view;
      }
      keyView = (TextView) layout.findViewById(R.id.keyTv);
      valueView = (TextView) layout.findViewById(R.id.valueTv);
      changeButton = (Button) layout.findViewById(R.id.changeBtn);

      String key = "";
      String value = "";
      if (i >= 0 && i < keys.size()) {
        key = (String) keys.get(i);
      }
      if (i >= 0 && i < values.size()) {
        value = (String) values.get(i);
      }
      keyView.setText(key);
      valueView.setText(value);
      changeButton.setVisibility(View.GONE);

      return layout;
    }
  }

  /**
   * Background thread that totals the file sizes under a Drive folder and counts its files and
   * subfolders. shouldStop is checked before the walk, before each folder request, for each
   * returned file, after the walk, and again inside the UI callback.
   */
  private static class FolderSizeTask extends Thread {
    WeakReference activityRef;
    WeakReference listenerRef;
    Drive drive;
    DropboxEntry rootItem;
    long totalSize;
    int fileCount;
    int folderCount;
    private volatile boolean cancelled;

    public FolderSizeTask(Activity activity, DriveDetailsDialog listener, Drive drive, DropboxEntry item) {
      this.activityRef = new WeakReference<Activity>(activity);
      this.listenerRef = new WeakReference<DriveDetailsDialog>(listener);
      this.drive = drive;
      this.rootItem = item;
      cancelled = false;
    }

    private boolean shouldStop() {
      if (cancelled) {
        return true;
      }
      // Stops when the activity is gone or finishing, or when the dialog object has been
      // collected; both cases latch cancelled so later checks return at once.
      if (activityRef == null || activityRef.get() == null || ((Activity)activityRef.get()).isFinishing()) {
        cancelled = true;
        return true;
      }
      if (listenerRef == null || listenerRef.get() == null) {
        cancelled = true;
        return true;
      }
      return false;
    }

    /**
     * Breadth-first walk: each queued folder is listed with a query for its non-trashed children.
     * Subfolders are counted and queued, and files are counted with their size added. For a root
     * holding a 10-byte file and a subfolder with a 5-byte file, the result is 15, with fileCount
     * 2 and folderCount 1; the root itself is not counted. Stopping is signalled by throwing,
     * which run catches and logs.
     */
    public long computeSize(DropboxEntry current) throws Exception {
      if (shouldStop()) {
        throw new Exception("canceled by user");
      }

      // A deleted root or a non-folder root yields size 0 without any request.
      if (current.deleted) {
        return 0;
      }

      if (!current.folder) {
        return 0;
      }

      long result = 0;
      LinkedList<DropboxEntry> queue = new LinkedList<>();
      queue.add(current);
      while (!queue.isEmpty()) {
        if (shouldStop()) {
          throw new Exception("canceled by user");
        }
        current = queue.poll();
        String searchQuery = quote(current.fileId) + " in parents";
        Drive.Files.List getFilelistRequest = this.drive.files().list();
        getFilelistRequest.setQ(" trashed = false  and " + searchQuery);
        getFilelistRequest.setFields(DriveHelpers.getFileFields());
        FileList filelist = getFilelistRequest.execute();
        for (File driveFile : filelist.getFiles()) {
          if (shouldStop()) {
            throw new Exception("canceled by user");
          }
          DropboxEntry item = new DropboxEntry(driveFile, current.fileId);
          if (item.folder) {
            folderCount++;
            queue.add(item);
          } else {
            fileCount++;
            result += item.size;
          }
        }
      }
      return result;
    }

    public void cancel() {
      cancelled = true;
    }

    @Override
    public void run() {
      // Resets the counters, computes the total, then posts the result to the UI thread only after
      // the walk has finished writing the counters. Any exception, including the cancel signal,
      // and OutOfMemoryError are logged, and in those cases no result is posted.
      if (shouldStop()) {
        return;
      }
      this.totalSize = 0;
      fileCount = 0;
      folderCount = 0;
      try {
        totalSize = computeSize(rootItem);
        if (shouldStop()) {
          return;
        }
        ((Activity)activityRef.get()).runOnUiThread(new Runnable() {
          public void run() {
            // Checked again because the dialog may have closed while the posted runnable waited in
            // the UI queue.
            if (shouldStop()) {
              return;
            }
            if (fileCount >= 0 || folderCount >= 0) {
              String contentStr = ((Activity)activityRef.get()).getString(R.string.file_info_file) + fileCount + ", "
                  + ((Activity)activityRef.get()).getString(R.string.file_info_folder) + folderCount;
              ((DriveDetailsDialog)listenerRef.get()).setContentText(contentStr);
            }
            String sizeStr = Formatter.formatFileSize((Context)activityRef.get(), totalSize);
            ((DriveDetailsDialog)listenerRef.get()).setSizeText(sizeStr);
          }
        });
      } catch (Exception e) {
        LogUtil.error(e);
      } catch (OutOfMemoryError err) {
        LogUtil.error(err);
      } finally {
        // Drops the Drive client reference when the task ends, whatever the outcome.
        drive = null;
      }
    }
  }

}
