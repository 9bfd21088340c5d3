/*
 * Shows a dialog of details for a set of Drive entries and fills in their total size and their
 * file and folder counts in the background. showDetails builds parallel key and value lists, and
 * showDialog binds them to a list view through DetailsAdapter, opens the dialog and starts a
 * SizeCalculator thread. The thread walks Drive folders, then posts its totals to the UI thread,
 * which writes them into the value list through setSizeText and setContentSummary. Closing the
 * dialog in any way runs clearState, which cancels the thread and empties the lists. The setters
 * ignore results that arrive after that, because dialog is null by then.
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
import java.util.List;
import java.util.regex.Matcher;

import app.dropbox.browser.DropboxEntry;
import app.drive.DriveHelpers;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.LogUtil;

public class FileDetailsDialog2 {
    /**
     * Row labels, parallel to values, so a row's key and value share one index. getCount follows
     * this list.
     */
    private ArrayList keys;

    /**
     * Row texts. The size and content rows are overwritten in place once counting finishes.
     */
    private ArrayList values;

    private ArrayList files;

    private ListView detailList;

    private DetailsAdapter adapter;

    /**
     * Position of the row that receives the formatted total size; showDetails passes 0.
     */
    private int sizeIndex;

    /**
     * Position of the row that receives the file and folder counts; showDetails passes 1.
     */
    private int contentIndex;

    private LayoutInflater inflater;

    /**
     * Background thread of the current dialog, kept so clearState can cancel it.
     */
    private SizeCalculator sizeCalculator;

    /**
     * Non-null only while the dialog is open; the setters use it to drop late results.
     */
    private AlertDialog dialog;

    private class DetailsAdapter extends BaseAdapter {

        private TextView keyView;

        private TextView valueView;

        private Button changeButton;

        @Override
        public int getCount() {
            return keys.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < keys.size()) {
                return keys.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given, otherwise inflates a new row. The key and value lookups
         * are bounds-checked separately, so a row past the end of values shows an empty value
         * rather than failing.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup holder;
            if (convertView == null) {
                holder = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout_content_item, parent, false);
                holder.setTag(null);
            } else {
                holder = (ViewGroup) convertView;
            }

            keyView = (TextView) holder.findViewById(R.id.keyTv);
            valueView = (TextView) holder.findViewById(R.id.valueTv);
            changeButton = (Button) holder.findViewById(R.id.changeBtn);

            String key = "";
            String value = "";
            if (position >= 0 && position < keys.size()) {
                key = (String) keys.get(position);
            }
            if (position >= 0 && position < values.size()) {
                value = (String) values.get(position);
            }
            keyView.setText(key);
            valueView.setText(value);
            // The change button is part of the row layout but is hidden on every row here.
            changeButton.setVisibility(View.GONE);
            return holder;
        }
    }

    /**
     * Runs from each of the OK, cancel and dismiss listeners, so it can run more than once per
     * dialog, and each step tolerates that. cancel only raises a flag, so the thread stops at its
     * next shouldStop check, not at once.
     */
    private void clearState() {
        detailList.setVisibility(View.INVISIBLE);

        if (sizeCalculator != null) {
            sizeCalculator.cancel();
        }
        if (keys != null)
            keys.clear();
        if (values != null)
            values.clear();
    }

    /**
     * Wraps s in single quotes and turns each embedded quote into '\'' so that a'b becomes
     * 'a'\''b'. quoteReplacement is needed because replaceAll would otherwise treat the backslash
     * in the replacement as an escape.
     */
    public static String shellQuote(String s) {
        return ("'" + s.replaceAll("'", Matcher.quoteReplacement("'\\''")) + "'");
    }

    /**
     * Counts entries and sums their sizes off the UI thread. It holds the activity and the dialog
     * only through weak references, so it does not keep them alive, and it drops its Drive client
     * and item list when it is done.
     */
    private class SizeCalculator extends Thread {
        WeakReference activityRef;

        WeakReference dialogRef;

        /**
         * volatile so that a cancel made on the UI thread is seen by the worker loop.
         */
        volatile boolean canceled;

        Drive drive;
        ArrayList items;

        /**
         * Totals built up by run and computeFolderSize; the UI thread reads them only after the
         * loop has ended.
         */
        long totalSize;

        int fileCount;

        int folderCount;

        public SizeCalculator(Activity activity, FileDetailsDialog2 dlg, Drive drive, ArrayList files) {
            activityRef = new WeakReference(activity);
            dialogRef = new WeakReference(dlg);
            this.drive = drive;
            this.items = files;
            this.canceled = false;
        }

        /**
         * Sets the cancel flag for good once the activity is gone or finishing, or the dialog has
         * been collected, so later checks exit at once.
         */
        private boolean shouldStop() {
            if (canceled) {
                return true;
            }
            if (activityRef == null || activityRef.get() == null || ((Activity) activityRef.get()).isFinishing()) {
                canceled = true;
                return true;
            }
            if (dialogRef == null || dialogRef.get() == null) {
                canceled = true;
                return true;
            }
            return false;
        }

        /**
         * Walks breadth-first from a folder. The untrashed children of each queued folder are
         * listed in one Drive request, subfolders are queued and counted, and file sizes are
         * summed. The starting folder itself is not counted here, because run counts it. Deleted
         * or non-folder entries give 0. A cancel is raised as an exception, which run catches and
         * logs.
         */
        public long computeFolderSize(DropboxEntry entry) throws Exception {
            if (shouldStop()) throw new Exception("canceled by user");
            if (entry.deleted)
                return 0;
            if (!entry.folder)
                return 0;
            long bytes = 0;

            LinkedList queue = new LinkedList();
            queue.add(entry);

            while (!queue.isEmpty()) {
                if (shouldStop()) throw new Exception("canceled by user");
                DropboxEntry nextEntry = (DropboxEntry) queue.poll();
                // Builds a query such as 'abc' in parents from the folder's id.
                String q = shellQuote(nextEntry.fileId) + " in parents";
                Drive.Files.List request = drive.files().list();
                request.setQ(" trashed = false " + " and " + q);
                FileList fl = request.setFields(DriveHelpers.getFileFields()).execute();
                List<File> subFiles = fl.getFiles();

                for (File subFile : subFiles) {
                    if (shouldStop()) throw new Exception("canceled by user");
                    DropboxEntry subEntry = new DropboxEntry(subFile, nextEntry.fileId);
                    if (subEntry.folder) {
                        folderCount++;
                        queue.add(subEntry);
                    } else {
                        fileCount++;
                        bytes += subEntry.size;
                    }
                }
            }
            return bytes;
        }

        public void cancel() {
            canceled = true;
        }

        /**
         * Sums top-level files directly and folders through computeFolderSize, pausing 10 ms after
         * each item. If anything throws, including a cancel inside a folder walk, the UI is never
         * updated and the size row keeps its initial text.
         */
        @Override
        public void run() {
            super.run();
            if (shouldStop()) {
                return;
            }
            totalSize = 0;
            fileCount = 0;
            folderCount = 0;
            try {
                if (((Activity) activityRef.get()).isFinishing()) {
                    return;
                }

                for (Object object : items) {
                    DropboxEntry e = (DropboxEntry) object;
                    if (shouldStop()) {
                        return;
                    }

                    if (e.folder) {
                        folderCount++;
                        totalSize = totalSize + computeFolderSize(e);
                    } else {
                        fileCount++;
                        totalSize = totalSize + e.size;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (Exception ex) {
                        LogUtil.logError(ex);
                    }
                }

                if (shouldStop()) {
                    return;
                }

                // A negative total is never shown.
                if (totalSize < 0) {
                    return;
                }
                ((Activity) activityRef.get()).runOnUiThread(new Runnable() {
                    public void run() {
                        // Checked again because the activity or the dialog can go away between
                        // posting this task and running it.
                        if (shouldStop()) {
                            return;
                        }

                        Context ctx = (Context) activityRef.get();
                        // Formats the byte total into a readable size for the size row, then
                        // builds the content row from the file and folder counts.
                        String sizeStr = Formatter.formatFileSize(ctx, totalSize);
                        ((FileDetailsDialog2) dialogRef.get()).setSizeText(sizeStr);
                        String contentStr = ((Activity) activityRef.get()).getString(R.string.file_info_file) + fileCount + ", "
                                + ((Activity) activityRef.get()).getString(R.string.file_info_folder) + folderCount;
                        ((FileDetailsDialog2) dialogRef.get()).setContentSummary(contentStr);

                    }
                });
            } catch (Exception e) {
                LogUtil.logError(e);
            } catch (OutOfMemoryError e) {
                LogUtil.logError(e);
            } finally {
                // Released so that the finished thread holds no Drive client or list.
                drive = null;
                items = null;
            }
        }

    }

    /**
     * Builds three rows: size (row 0, "calculating" until done), content (row 1, empty until
     * counted), and an unlabeled row listing names. Only the first 200 names are listed. With more
     * than 200 entries "...more..." is added, so 250 entries give 200 names plus that marker.
     */
    public void showDetails(final Activity activityContext, final String path, final Drive drive, final ArrayList files) {
        ArrayList keyList = new ArrayList();
        ArrayList valueList = new ArrayList();

        Drawable icon = activityContext.getResources().getDrawable(android.R.drawable.ic_dialog_info);

        keyList.add(activityContext.getString(R.string.file_info_size));
        valueList.add(activityContext.getString(R.string.calculating));

        keyList.add(activityContext.getString(R.string.file_info_content));
        valueList.add("");

        StringBuilder sb = new StringBuilder();
        // Caps only the name listing; the size count still covers all entries.
        int limitCount = 200;
        for (int i = 0; i < files.size(); i++) {
            if (i >= limitCount)
                break;
            DropboxEntry e = (DropboxEntry) files.get(i);
            sb.append(e.name);

            if (e.folder) {
                sb.append(" (" + activityContext.getString(R.string.file_info_folder) + ") ");
            }
            // Adds a newline only between names, so a list of 200 or fewer ends without one. With
            // 250 entries, the 200th name still gets a newline because it is not the last entry,
            // and the marker follows it.
            if (i < files.size() - 1) {
                sb.append("\n");
            }
        }
        if (files.size() > limitCount) {
            sb.append("...more...\n");
        }

        keyList.add("");
        valueList.add(sb.toString());
        // 0 and 1 are the positions of the size and content rows added above.
        showDialog(activityContext, path, keyList, valueList, drive, files, icon, 0, 1);
    }

    /**
     * Stores the lists without copying them, so the later setters and clearState change the
     * caller's lists.
     */
    public void showDialog(Activity activity, String title, ArrayList keyList, ArrayList valueList, Drive drive, ArrayList files, Drawable icon, int sizeIndex, int contentIndex) {
        this.keys = keyList;
        this.values = valueList;
        this.files = files;
        this.sizeIndex = sizeIndex;
        this.contentIndex = contentIndex;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout, null, false);

        detailList = (ListView) contentView.findViewById(R.id.detailList);
        adapter = new DetailsAdapter();
        detailList.setAdapter(adapter);

        AlertDialog.Builder ab = new RoundCornerAlertBuilder(activity);
        ab.setTitle(title);
        ab.setView(contentView);
        ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FileDetailsDialog2.this.dialog = null;
                clearState();
            }
        });

        ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FileDetailsDialog2.this.dialog = null;
                clearState();
            }
        });

        ab.setIcon(icon);
        dialog = ab.show();

        // Set on the shown dialog, which show() returns. Dismiss also fires after OK and cancel,
        // so clearState runs again then.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dlg) {
                dialog = null;
                clearState();
            }
        });

        // Started after dialog is assigned, so results that arrive later pass the setters' null
        // check.
        sizeCalculator = new SizeCalculator(activity, this, drive, this.files);
        sizeCalculator.start();
    }

    /**
     * Called on the UI thread by the calculator. An index out of range is ignored.
     */
    public void setContentSummary(String summary) {
        if (dialog == null) {
            return;
        }
        if (contentIndex >= 0 && contentIndex < values.size()) {
            values.set(contentIndex, summary);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses the same guard as setContentSummary. Once the dialog has closed, the method returns at
     * the null check.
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
}
