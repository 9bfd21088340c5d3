/*
 * Shows details for a Dropbox folder entry in a key/value dialog and starts a background thread
 * whose results replace placeholder rows. showDetails builds six rows and calls showDialog with
 * the row indexes to update. showDialog keeps the lists by reference, shows the dialog and starts
 * SizeCalcThread. The thread reaches the activity and dialog through weak references and posts its
 * results to the UI thread, where setCountText and setSizeText overwrite rows only while the
 * dialog is open. Closing the dialog cancels the thread and clears the lists.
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

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.ExceptionLogger;

import browser.BrowserCallback;
import app.dropbox.browser.DropboxEntry;
import app.filedata.ViewerSettings;

//----------------------------------------------------------------------------------------------------------------------------------
public class FolderDetailsDialog {

    private WeakReference activityRef;
    private ArrayList keys;
    private ArrayList values;
    private LayoutInflater inflater;
    private FolderDetailAdapter adapter;
    private AlertDialog dialog;
    private ListView detailList;
    private int sizeRow;
    private int countRow;
    private int dateRow;
    private SizeCalcThread worker;

    /**
     * Cancelling comes before clearing. The worker's UI runnable rechecks cancellation, and the
     * setters refuse to write once dialog is null or the row index lies past the emptied list.
     */
    private void reset() {
        detailList.setVisibility(View.INVISIBLE);
        if (worker != null) {
            worker.cancel();
        }
        if (keys != null) {
            keys.clear();
        }
        if (values != null) {
            values.clear();
        }
    }

    public void showDetails(Activity a, BrowserCallback browserCallback, DropboxEntry item) {
        String title = a.getString(R.string.folder_details);
        ArrayList keys = new ArrayList();
        ArrayList values = new ArrayList();

        String date = ViewerSettings.dateFormat.format(item.modifiedDate);

        keys.add(a.getString(R.string.file_info_path));
        values.add(item.pathLower);

        keys.add(a.getString(R.string.file_info_name));
        values.add(item.name);

        keys.add(a.getString(R.string.file_info_date));
        values.add(date);

        keys.add(a.getString(R.string.file_info_size));
        // Row 3 starts as a "calculating" placeholder that setSizeText later replaces; sizeRow 3
        // below points at it.
        values.add(a.getString(R.string.calculating));

        keys.add(a.getString(R.string.file_info_content));
        // Row 4 starts empty and later receives the file/folder count text through countRow 4.
        values.add("");

        keys.add(a.getString(R.string.file_info_permission));
        // The permission text is a fixed string and is not read from the entry.
        values.add("drw");
        // The setters overwrite rows by position, so the indexes 3 and 4 must match the order in
        // which the size and content rows were added above.
        showDialog(a, browserCallback, item, title, keys, values,
                a.getResources().getDrawable(android.R.drawable.ic_dialog_info),
                3, 4, 5);
    }

    /**
     * keys and values are kept by reference: the setters later change them and reset clears them.
     */
    public void showDialog(Activity a, BrowserCallback browserCallback, DropboxEntry file, String title, ArrayList keys, ArrayList values, Drawable icon, int sizeRow, int countRow, int dateRow) {
        this.activityRef = new WeakReference(a);
        this.keys = keys;
        this.values = values;
        this.sizeRow = sizeRow;
        this.countRow = countRow;
        this.dateRow = dateRow;

        LayoutInflater inflater = (LayoutInflater) a.getSystemService("layout_inflater");
        this.inflater = inflater;

        ViewGroup contentLayout = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout, null, false);

        detailList = (ListView) contentLayout.findViewById(R.id.detailList);

        adapter = new FolderDetailAdapter();
        detailList.setAdapter(adapter);

        AlertDialog.Builder builder = new RoundCornerAlertBuilder(a);
        builder.setTitle(title);
        builder.setView(contentLayout);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FolderDetailsDialog.this.dialog = null;
                reset();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FolderDetailsDialog.this.dialog = null;
                reset();
            }
        });
        builder.setIcon(icon);

        dialog = builder.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FolderDetailsDialog.this.dialog = null;
                reset();
            }
        });

        // The worker starts after dialog is assigned; the setters drop any update that arrives
        // while dialog is null.
        worker = new SizeCalcThread(a, this, browserCallback, file);
        worker.start();
    }

    /**
     * Ignored once the dialog has closed (dialog is null) or when countRow is outside the current
     * values list, for example after reset emptied it; otherwise the row is overwritten and the
     * list redrawn.
     */
    public void setCountText(String countText) {
        if (dialog == null) return;
        if (countRow >= 0 && countRow < values.size()) {
            values.set(countRow, countText);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same guards as setCountText, applied to sizeRow.
     */
    public void setSizeText(String sizeText) {
        if (dialog == null) return;
        if (sizeRow >= 0 && sizeRow < values.size()) {
            values.set(sizeRow, sizeText);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds rows the same way as the file details adapter: the count comes from keys, a missing
     * value shows as empty, and the change button is hidden.
     */
    private class FolderDetailAdapter extends BaseAdapter {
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
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup contentLayout = null;
            if (convertView == null) {
                contentLayout = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout_content_item, parent, false);
                contentLayout.setTag(null);
            } else {
                contentLayout = (ViewGroup) convertView;
            }
            keyView = (TextView) contentLayout.findViewById(R.id.keyTv);
            valueView = (TextView) contentLayout.findViewById(R.id.valueTv);
            changeButton = (Button) contentLayout.findViewById(R.id.changeBtn);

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
            return contentLayout;
        }
    }

    /**
     * Background worker that holds only weak references to the activity and the dialog, so it
     * keeps neither alive. The runnable posted at the end of run reads the counters and total that
     * run fills in.
     */
    private static class SizeCalcThread extends Thread {
        WeakReference activityRef;
        WeakReference dialogRef;
        DropboxEntry rootItem;
        long totalSize;
        int fileCount;
        int folderCount;
        /**
         * volatile so that a cancel() from the UI thread is seen by the worker thread without
         * locking.
         */
        private volatile boolean cancelled = false;

        public SizeCalcThread(Activity a, FolderDetailsDialog d, BrowserCallback browserCallback, DropboxEntry item) {
            activityRef = new WeakReference(a);
            dialogRef = new WeakReference(d);
            rootItem = item;
            cancelled = false;
        }

        /**
         * A finishing or garbage-collected activity, or a collected dialog, also counts as
         * cancellation. The flag is latched so later checks stay true.
         */
        private boolean isCancelled() {
            if (cancelled) return true;
            if (activityRef == null || activityRef.get() == null || ((Activity) activityRef.get()).isFinishing()) {
                cancelled = true;
                return cancelled;
            } else if (dialogRef == null || dialogRef.get() == null) {
                cancelled = true;
                return cancelled;
            }
            return false;
        }

        public long calculateSize(DropboxEntry item) throws Exception {
            if (isCancelled()) {
                throw new Exception("canceled by user");
            }
            // Deleted entries and plain files contribute 0 without any listing.
            if(item.deleted) return 0;
            if (!item.folder) return 0;
            LinkedList<DropboxEntry> list = new LinkedList<>();
            list.add(item);
            DropboxEntry curItem;
            while (!list.isEmpty()) {
                if (isCancelled()) {
                    throw new Exception("canceled by user");
                }
                curItem = list.poll();
                if(isCancelled()){
                    throw new Exception("canceled by user");
                }
                String folderPath = curItem.fileId + "/files";
                // A folder is never listed here; this always ends in a NullPointerException.
                throw null;
            }
            return 0;
        }

        /**
         * Only sets the flag; the thread stops at its next isCancelled check.
         */
        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                if (isCancelled()) return;
                totalSize = 0;
                fileCount = 0;
                folderCount = 0;
                totalSize = calculateSize(rootItem);
                // Checked again after the calculation, because activityRef.get() below would
                // return null once the activity is gone.
                if (isCancelled()) return;

                ((Activity) activityRef.get()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This runs later on the UI thread, so cancellation is checked again
                        // before the dialog is touched.
                        if (isCancelled()) return;
                        if (fileCount >= 0 || folderCount >= 0) {
                            StringBuilder builder = new StringBuilder();
                            // Builds text such as the file label followed by 3, then ", ", then
                            // the folder label followed by 1; no separator is added after either
                            // label.
                            builder.append(((Activity) activityRef.get()).getString(R.string.file_info_file)).append(fileCount).append(", ").append(((Activity) activityRef.get()).getString(R.string.file_info_folder)).append(folderCount);
                            String strCnt = builder.toString();
                            ((FolderDetailsDialog) dialogRef.get()).setCountText(strCnt);
                        }
                        // formatFileSize turns the byte total into a short size string in units
                        // such as KB or MB for the activity's locale.
                        String sizeText = Formatter.formatFileSize((Context) activityRef.get(), totalSize);
                        ((FolderDetailsDialog) dialogRef.get()).setSizeText(sizeText);
                    }
                });

            } catch (Exception e) {
                // Any failure, including the cancellation exception thrown from calculateSize, is
                // only logged; no runnable is posted and the rows keep their placeholder text.
                ExceptionLogger.log(e);
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
                // logged here rather than ending the thread uncaught.
                ExceptionLogger.log(e);
            }
        }
    }

}
//----------------------------------------------------------------------------------------------------------------------------------
