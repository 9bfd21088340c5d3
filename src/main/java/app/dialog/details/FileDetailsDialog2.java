/*
 * Shows a rounded-corner alert listing key/value rows for a set of Dropbox entries, then fills in
 * the size and count rows from a background thread. showFolderDetails builds the rows and hands
 * them to show, which inflates the list, shows the dialog and starts a SizeCalcThread. The thread
 * totals file sizes and counts the entries, then posts the results to the UI thread. There
 * setSizeText and setCountText overwrite the values list at sizeRow and countRow and refresh the
 * adapter. Closing the dialog clears detailDialog, which makes later text updates no-ops, and
 * resetState cancels the thread and empties the shared lists.
 */
package app.dialog.details;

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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

import browser.BrowserCallback;
import app.dropbox.browser.DropboxEntry;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.LogUtil;

/**
 * File detail dialog
 * 
 */
public class FileDetailsDialog2 {
    private AlertDialog detailDialog;
    private LayoutInflater inflater;
    private ListView detailList;
    private DetailAdapter adapter;
    /**
     * Parallel lists where row i shows keys.get(i) as its label and values.get(i) as its text; the
     * row count comes from keys alone, so a row without a value shows empty text.
     */
    private ArrayList keys, values;
    /**
     * Indexes into values that the background results overwrite; an index outside the list makes
     * the matching setter do nothing.
     */
    private int sizeRow, countRow;
    private ArrayList files;
    private SizeCalcThread sizeThread;

    /**
     * Hiding the list before clearing keys and values keeps the emptied lists from being drawn.
     * These are the same list objects passed to show, so the caller's lists are emptied as well.
     */
    private void resetState() {
        detailList.setVisibility(View.INVISIBLE);
        if (sizeThread != null) {
            sizeThread.cancel();
        }
        if (keys != null) {
            keys.clear();
        }
        if (values != null) {
            values.clear();
        }
    }

    /**
     * Stores the row data and indexes in fields shared with the adapter and the setters, so the
     * lists must stay in place while the dialog is open. The thread is started last, after
     * detailDialog is assigned, because the setters drop any text while detailDialog is null.
     */
    public void show(Activity activity, String title, ArrayList _keys, ArrayList _values,
            BrowserCallback cb, ArrayList files, Drawable icon, int size_Row, int count_Row) {
        keys = _keys;
        values = _values;
        this.files = files;
        sizeRow = size_Row;
        countRow = count_Row;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout, null, false);
        detailList = (ListView) layout.findViewById(R.id.detailList);
        adapter = new DetailAdapter();
        detailList.setAdapter(adapter);

        AlertDialog.Builder builder = new RoundCornerAlertBuilder(activity);
        builder.setTitle(title);
        builder.setView(layout);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                detailDialog = null;
                resetState();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                detailDialog = null;
                resetState();
            }
        });
        builder.setIcon(icon);
        detailDialog = builder.show();

        // Set on the shown dialog rather than the builder; closing by OK or cancel also ends in a
        // dismiss, so resetState can run twice, which its null checks and the cancel flag allow.
        detailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                detailDialog = null;
                resetState();
            }
        });

        sizeThread = new SizeCalcThread(activity, this, cb, files);
        sizeThread.start();
    }

    /**
     * Builds three rows: a size row with a calculating placeholder, a content row with an empty
     * value, and an unlabeled row holding the entry names. Every element of files must be a
     * DropboxEntry, or the cast throws ClassCastException.
     */
    public void showFolderDetails(Activity activity, String path, BrowserCallback cb, ArrayList files) {
        ArrayList keys = new ArrayList();
        ArrayList values = new ArrayList();
        Drawable realIcon = activity.getResources().getDrawable(android.R.drawable.ic_dialog_info);

        String fn;
        keys.add(activity.getString(R.string.file_info_size));
        values.add(activity.getString(R.string.calculating));

        keys.add(activity.getString(R.string.file_info_content));
        values.add("");
        StringBuilder sb = new StringBuilder();
        // At most 200 names are listed, with folders tagged by a localized label. With 250
        // entries, names 0 to 199 are joined, and since i never reaches size - 1 the last listed
        // name still gets a newline before the more marker.
        for (int i = 0; i < files.size() && i < 200; i++) {
            DropboxEntry df = (DropboxEntry) files.get(i);
            fn = df.name;
            sb.append(fn);
            if (df.folder) {
                sb.append(" (" + activity.getString(R.string.file_info_folder) + ") ");
            }
            if (i < files.size() - 1) {
                sb.append("\n");
            }
        }
        if (files.size() > 200) {
            sb.append("...more...\n");
        }
        fn = sb.toString();
        keys.add("");
        values.add(fn);

        // sizeRow 0 is the size row and countRow 1 is the content row, so the file and folder
        // counts replace that row's empty value.
        show(activity, path, keys, values, cb, files, realIcon, 0, 1);
    }

    /**
     * Reads the outer keys and values directly, so a change shows after notifyDataSetChanged; the
     * view fields hold only the row bound most recently.
     */
    private class DetailAdapter extends BaseAdapter {
        private TextView keyView, valueView;
        private Button changeButton;

        public int getCount() {
            return keys.size();
        }

        public Object getItem(int position) {
            if (position >= 0 && position < keys.size()) {
                return keys.get(position);
            }
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when the list offers one, and hides the change button on every row.
         * Elements are cast to String, so a non-string element throws ClassCastException.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup layout = null;
            if (convertView == null) {
                layout = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout_content_item, parent, false);
                layout.setTag(null);
            } else {
                layout = (ViewGroup) convertView;
            }

            keyView = (TextView) layout.findViewById(R.id.keyTv);
            valueView = (TextView) layout.findViewById(R.id.valueTv);
            changeButton = (Button) layout.findViewById(R.id.changeBtn);

            String key = "";
            if (position >= 0 && position < keys.size()) {
                key = (String) keys.get(position);
            }
            String value = "";
            if (position >= 0 && position < values.size()) {
                value = (String) values.get(position);
            }

            keyView.setText(key);
            valueView.setText(value);
            changeButton.setVisibility(View.GONE);
            return layout;
        }

    }

    /**
     * Called on the UI thread by the size thread's posted runnable, because it changes the
     * adapter's data and notifies the list.
     */
    public void setCountText(String txt) {
        if (detailDialog == null)
            return;

        if (countRow >= 0 && countRow < values.size()) {
            values.set(countRow, txt);
            adapter.notifyDataSetChanged();
        }
    }

    public void setSizeText(String txt) {
        if (detailDialog == null)
            return;

        if (sizeRow >= 0 && sizeRow < values.size()) {
            values.set(sizeRow, txt);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Walks the entry list off the UI thread, holding the activity and the owning dialog only
     * weakly so it does not keep them alive. It stops once either is collected, the activity is
     * finishing or cancel was called.
     */
    private class SizeCalcThread extends Thread {
        long totalSize;
        int folderCount, fileCount;
        WeakReference activityRef;
        WeakReference ownerRef;
        ArrayList items;
        /**
         * volatile so that a cancel made on the UI thread is seen by the worker loop.
         */
        volatile boolean cancelled;

        public SizeCalcThread(Activity activity, FileDetailsDialog2 owner, BrowserCallback cb, ArrayList items) {
            activityRef = new WeakReference<Activity>(activity);
            ownerRef = new WeakReference<FileDetailsDialog2>(owner);
            this.items = items;
            this.cancelled = false;
        }

        /**
         * Latches: once any stop condition is seen, cancelled stays true and later calls return
         * true at once.
         */
        private boolean isCancelled() {
            if (cancelled)
                return true;
            if (activityRef == null || activityRef.get() == null || ((Activity) activityRef.get()).isFinishing()) {
                cancelled = true;
                return true;
            }
            if (ownerRef == null || ownerRef.get() == null) {
                cancelled = true;
                return true;
            }
            return false;
        }

        /**
         * Deleted entries and plain files count as 0 here. Cancellation is raised as an Exception,
         * which run catches and logs like any other failure.
         */
        public long calcSize(DropboxEntry df) throws Exception {

            if (isCancelled()) {
                throw new Exception("canceled by user");
            }

            if (df.deleted) {
                return 0L;
            }

            if (!df.folder) {
                return 0L;
            }

            long dirSize = 0L;

            LinkedList queue = new LinkedList();
            queue.add(df);

            while (!queue.isEmpty()) {

                if (isCancelled()) {
                    throw new Exception("canceled by user");
                }

                DropboxEntry parentDf = (DropboxEntry) queue.poll();

                if (isCancelled()) {
                    throw new Exception("canceled by user");
                }

                String foldPath = parentDf.fileId + "/files";
                // folder contents are not listed here; any folder aborts the calculation
                throw new NullPointerException();
            }
            return dirSize;
        }

        public void cancel() {
            this.cancelled = true;
        }

        /**
         * Files add their size field and folders go through calcSize, with a 10 ms pause between
         * entries. Results are posted only when the loop ends uncancelled with a non-negative
         * total; if calcSize throws, the catch logs it and both rows keep their earlier text.
         */
        public void run() {
            super.run();
            if (isCancelled())
                return;
            {
                totalSize = 0;
                fileCount = folderCount = 0;
                try {
                    if (((Activity) activityRef.get()).isFinishing())
                        return;
                    for (DropboxEntry df : (ArrayList<DropboxEntry>) items) {
                        if (isCancelled()) {
                            return;
                        }
                        if (df.folder) {
                            folderCount++;
                            long sz = calcSize(df);
                            totalSize += sz;
                        } else {
                            fileCount++;
                            totalSize += df.size;
                        }
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    }
                    if (isCancelled()) {
                        return;
                    }
                    if (totalSize < 0)
                        return;

                    ((Activity) activityRef.get()).runOnUiThread(new Runnable() {

                        // Rechecks cancellation because the dialog may close between posting and
                        // running; the owner's setters also drop the text once detailDialog is
                        // null.
                        public void run() {
                            if (isCancelled()) {
                                return;
                            }
                            String sizeStr = Formatter.formatFileSize((Context) activityRef.get(), totalSize);
                            ((FileDetailsDialog2) ownerRef.get()).setSizeText(sizeStr);

                            // Each localized label is joined directly to its number, giving file
                            // label + 3 + ", " + folder label + 2 for three files and two folders.
                            String countText = ((Activity) activityRef.get()).getString(R.string.file_info_file)
                                    + fileCount + ", "
                                    + ((Activity) activityRef.get()).getString(R.string.file_info_folder)
                                    + folderCount;
                            ((FileDetailsDialog2) ownerRef.get()).setCountText(countText);
                        }
                    });
                } catch (Exception e) {
                    LogUtil.logError(e);
                } catch (OutOfMemoryError e) {
                    LogUtil.logError(e);
                } finally {
                    // Releases the entry list on every exit, including early returns and failures.
                    this.items = null;
                }
            }

        }
    }
}
