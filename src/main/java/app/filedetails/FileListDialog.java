/*
 * Shows a dialog that sums up a selection of Dropbox entries: total size, file and folder counts,
 * and a list of their names. showFilesDetails builds three index-aligned rows, size at 0, content
 * at 1 and the names at 2. showDialog binds them to a list view and starts a SizeTask. The task
 * walks every selected folder on a background thread, then posts the totals to setSizeText and
 * setContentText on the UI thread. Closing the dialog by OK, cancel or dismiss clears the dialog
 * field, cancels the task and empties the rows, so late results are dropped.
 */
package app.filedetails;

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

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.LogUtil;

import app.dropbox.browser.DropboxEntry;
import app.dropbox.browser.DropboxHelper;

public class FileListDialog {

    private AlertDialog dialog;
    /**
     * Row labels, kept index-aligned with values for the adapter.
     */
    private ArrayList labels;
    private ArrayList values;
    /**
     * The same list object is handed to SizeTask, which iterates it on its own thread.
     */
    private ArrayList entries;
    private ListView listView;
    private ListAdapter2 adapter;
    private LayoutInflater inflater;
    /**
     * Positions in values of the rows the task overwrites; showFilesDetails passes 0 and 1.
     */
    private int sizeIndex;
    private int contentIndex;
    private SizeTask sizeTask;

    /**
     * this method must run in UI Thread
     */
    private void reset() {
        // Hides the list before its backing lists are emptied below.
        listView.setVisibility(View.INVISIBLE);

        // Sets the task's cancel flag; a folder listing already in progress still completes, but
        // its result is not posted.
        if (sizeTask != null) {
            sizeTask.cancel();
        }

        if (labels != null) {
            labels.clear();
        }
        if (values != null) {
            values.clear();
        }
    }

    /**
     * Every element of entries must be a DropboxEntry, because each one is cast in the loop and
     * again in SizeTask.
     */
    public void showFilesDetails(Activity activity, String curPath, DbxClientV2 client, ArrayList entries) {
        ArrayList labels = new ArrayList<String>();
        ArrayList values = new ArrayList<String>();
        final Drawable dialogIcon = activity.getResources().getDrawable(android.R.drawable.ic_dialog_info);

        labels.add(activity.getString(R.string.file_info_size));
        values.add(activity.getString(R.string.calculating));
        labels.add(activity.getString(R.string.file_info_content));
        values.add("");
        StringBuilder sb = new StringBuilder();
        DropboxEntry entry;
        // At most 200 names are listed, joined by newlines with none after the last, and folders
        // get a folder suffix. With 250 entries, the 200th name still gets a newline because 199 <
        // 249, and the marker line follows it.
        for (int i=0;i < entries.size() && i < 200;i++) {
            entry = (DropboxEntry) entries.get(i);
            sb.append(entry.name);
            if (entry.folder) {
                sb.append(" (").append(activity.getString(R.string.file_info_folder)).append(") ");
            }
            if (i < entries.size()-1) {
                sb.append("\n");
            }
        }
        if (entries.size() > 200) {
            sb.append("...more...\n");
        }
        // An empty label, so the names row shows only its value.
        labels.add("");
        values.add(sb.toString());

        // curPath becomes the dialog title; 0 and 1 match the order in which the size and content
        // rows were added above.
        showDialog(activity, curPath, labels, values, client, entries, dialogIcon, 0, 1);
    }

    /**
     * Stores the rows and indices, builds and shows the dialog, then starts the size task. The
     * indices must point into values, or the setters ignore the task's results.
     */
    public void showDialog(Activity activity, String title, ArrayList labels, ArrayList values, DbxClientV2 client, ArrayList entries,
                           Drawable dialogIcon, int sizeIndex, int contentIndex) {
        this.labels = labels;
        this.values = values;
        this.entries = entries;

        this.sizeIndex = sizeIndex;
        this.contentIndex = contentIndex;

        // Kept in a field because the adapter's getView inflates its row views with it.
        inflater  = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup contentView = (ViewGroup)inflater.inflate(R.layout.file_details_dlg_layout, null, false);
        listView = (ListView)contentView.findViewById(R.id.detailList);
        adapter = new ListAdapter2();
        listView.setAdapter(adapter);

        AlertDialog.Builder builder = new RoundCornerAlertBuilder(activity);
        builder.setTitle(title);
        builder.setView(contentView);
        // The OK, cancel and dismiss paths all clear the dialog field and reset, so reset may run
        // more than once; repeated runs only set the flag again and clear empty lists.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FileListDialog.this.dialog = null;
                reset();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FileListDialog.this.dialog = null;
                reset();
            }
        });
        builder.setIcon(dialogIcon);
        // dialog is assigned before the task starts, because the setters drop every result while
        // it is null.
        dialog = builder.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FileListDialog.this.dialog = null;
                reset();
            }
        });

        // A new task is started each time the dialog is shown.
        sizeTask = new SizeTask(activity, this, client, this.entries);
        sizeTask.start();
    }

    /**
     * Called on the UI thread from the task's posted Runnable; does nothing once the dialog is
     * closed or when the index is outside values, for example after reset.
     */
    public void setContentText(String content) {
        if (dialog == null) {
            return;
        }
        if (contentIndex >= 0 && contentIndex < values.size()) {
            values.set(contentIndex, content);
            adapter.notifyDataSetChanged();
        }
    }

    public void setSizeText(String size) {
        if (dialog == null) {
            return;
        }
        if (sizeIndex >= 0 && sizeIndex < values.size()) {
            values.set(sizeIndex, size);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * An inner class, so it reads the outer labels and values lists live; getCount follows labels.
     */
    private class ListAdapter2 extends BaseAdapter {

        private TextView keyTv, valueTv;
        private Button changeBtn;

        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public Object getItem(int position) {
            Object obj = null;
            if (position >=0 && position < labels.size()) {
                obj = labels.get(position);
            }
            return obj;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup viewgroup;
            if (convertView == null) {
                // A new row is inflated against the parent without being attached to it; a
                // recycled convertView is reused.
                viewgroup = (ViewGroup)inflater.inflate(R.layout.file_details_dlg_layout_content_item, parent, false);
                viewgroup.setTag(null);
            } else {
                viewgroup = (ViewGroup)convertView;
            }
            keyTv = (TextView)viewgroup.findViewById(R.id.keyTv);
            valueTv = (TextView)viewgroup.findViewById(R.id.valueTv);
            changeBtn = (Button)viewgroup.findViewById(R.id.changeBtn);

            // Empty defaults cover a position outside either list.
            String key = "";
            String value = "";
            if (position >= 0 && position < labels.size()) {
                key = (String)labels.get(position);
            }

            if (position >= 0 && position < values.size()) {
                value = (String)values.get(position);
            }

            keyTv.setText(key);
            valueTv.setText(value);
            // The row layout has a button that this dialog always hides.
            changeBtn.setVisibility(View.GONE);

            return viewgroup;
        }
    }

    /**
     * An inner class, so besides dialogRef it also holds the implicit reference to its enclosing
     * dialog object. Totals are written on this thread and read by the Runnable it posts to the UI
     * thread.
     */
    private class SizeTask extends Thread {

        WeakReference activityRef;
        WeakReference dialogRef;
        /**
         * Volatile so that a cancel() made on the UI thread is seen by the worker thread.
         */
        volatile boolean canceled;
        DbxClientV2 client;
        ArrayList entries;
        long totalSize;
        int fileCount, folderCount;

        public SizeTask(Activity activity, FileListDialog dialog, DbxClientV2 client, ArrayList entries) {
            this.activityRef = new WeakReference(activity);
            this.dialogRef = new WeakReference(dialog);
            this.client = client;
            this.entries = entries;
            this.canceled = false;
        }

        /**
         * Also counts as cancelled when the activity is gone or finishing, or when the dialog
         * object has been collected, and keeps the flag set from then on.
         */
        private boolean isCancelled() {
            if (canceled) {
                return true;
            }
            if (activityRef == null || activityRef.get() == null || ((Activity)activityRef.get()).isFinishing()) {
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
         * Breadth-first walk of one folder: each poll lists one folder, subfolders are counted and
         * queued, and files are counted and summed. The folder itself is not counted here, because
         * run counts it. Deleted and non-folder entries return 0, so run adds a top-level file's
         * size itself. Cancellation throws, which ends the walk.
         */
        public long computeSize(DropboxEntry entry) throws Exception {
            if (isCancelled()) {
                throw new Exception("canceled by user");
            }
            long size = 0;
            if (entry.deleted) {
                return 0;
            }
            if (entry.folder) {
                // The queue holds plain Metadata, and only getPathLower is needed to list each
                // folder.
                LinkedList<Metadata> linkedList = new LinkedList<Metadata>();
                linkedList.add(entry.getMetadata());
                while (linkedList.isEmpty() == false) {
                    if (isCancelled()) {
                        throw new Exception("canceled by user");
                    }
                    Metadata currentMetaData = linkedList.poll();
                    if (currentMetaData == null) {
                        continue;
                    }

                    ListFolderResult result = DropboxHelper.listFolder(client, currentMetaData.getPathLower());
                    Metadata metdata = null;
                    for (Metadata item : result.getEntries()) {
                        if (item instanceof DeletedMetadata) {
                            continue;
                        }
                        if (isCancelled()) {
                            throw new Exception("canceled by user");
                        }
                        metdata = item;
                        if (metdata instanceof FolderMetadata) {
                            ++folderCount;
                            linkedList.add(metdata);
                        } else if (metdata instanceof FileMetadata) {
                            ++fileCount;
                            size += ((FileMetadata)metdata).getSize();
                        }
                    }
                }

            }
            return size;
        }

        public void cancel() {
            canceled = true;
        }

        /**
         * Top-level entries are counted here and their contents in computeSize, so the totals
         * include both. Example: one 100-byte file plus one folder holding two 50-byte files gives
         * 200 bytes, 3 files and 1 folder.
         */
        @Override
        public void run() {
            // Thread.run() does nothing here, because no Runnable was passed to the constructor.
            super.run();
            if (isCancelled()) {
                return;
            }
            // The counters accumulate in computeSize as well, so they are zeroed before the loop.
            totalSize = 0L;
            fileCount = 0;
            folderCount = 0;
            try {
                if (!((Activity)activityRef.get()).isFinishing()) {
                    for(Object obj : entries) {
                        if (isCancelled()) {
                            return;
                        }
                        DropboxEntry dataItem = (DropboxEntry)obj;
                        if (dataItem.folder) {
                            ++folderCount;
                            totalSize += computeSize(dataItem);
                        } else {
                            ++fileCount;
                            totalSize += dataItem.size;
                        }
                        // Pauses 10 ms after each top-level entry; an interruption is logged and
                        // the loop goes on.
                        try {
                            Thread.sleep(10L);
                        } catch(Exception e) {
                            LogUtil.logException(e);
                        }
                    }
                    if (!isCancelled() && totalSize >= 0) {
                        ((Activity)activityRef.get()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread because the dialog may have
                                // closed after the Runnable was posted.
                                if (isCancelled()) {
                                    return;
                                }

                                String totalSizeStr = Formatter.formatFileSize((Context) activityRef.get(), totalSize);
                                ((FileListDialog) dialogRef.get()).setSizeText(totalSizeStr);

                                StringBuilder sb = new StringBuilder();
                                sb.append(((Activity) activityRef.get()).getString(R.string.file_info_file)).append(fileCount).append(", ").
                                        append(((Activity) activityRef.get()).getString(R.string.file_info_folder)).append(folderCount);
                                ((FileListDialog) dialogRef.get()).setContentText(sb.toString());
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // This also catches computeSize's cancellation exception, so a cancelled walk ends
                // without posting anything.
                LogUtil.logException(e);
            } catch (OutOfMemoryError e) {
                LogUtil.logException(e);
            } finally {
                // References to the client and to the shared entries list are released once the
                // task ends.
                client = null;
                entries = null;
            }
        }
    }

}
