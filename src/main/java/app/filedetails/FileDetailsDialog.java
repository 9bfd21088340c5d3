/*
 * Shows a dialog of label and value rows describing one Dropbox entry, and fills in the slow rows
 * from background threads. showFileDetails builds two index-aligned lists and records where the
 * size, content, permission and share link rows sit; showDialog binds them to a list view and
 * starts a FolderSizeTask and, for files only, a ShareLinkTask. Each task does its network work
 * off the UI thread, then posts back through runOnUiThread to the setXText methods, which
 * overwrite the value at the stored index and refresh the adapter. Closing the dialog in any way
 * clears the dialog field, cancels both tasks and empties the lists, so results that arrive later
 * are dropped.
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

import com.dropbox.core.DbxException;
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
import org.test.flashtest.util.StringUtil;

import app.dropbox.browser.DropboxEntry;
import app.dropbox.browser.DropboxHelper;
import app.filedata.ViewerSettings;

public class FileDetailsDialog {

    /**
     * Non-null only while the dialog is open; each setter returns early when it is null, which is
     * how results that arrive after closing are ignored.
     */
    private AlertDialog dialog;
    /**
     * A weak reference does not keep the activity alive.
     */
    private WeakReference activityRef;
    /**
     * Row labels, kept index-aligned with values; the adapter reads both lists by position.
     */
    private ArrayList keys;
    private ArrayList values;
    private ListView listView;
    private DetailsAdapter adapter;
    private LayoutInflater inflater;
    /**
     * Positions in values of the rows that the tasks overwrite, stored by showDialog;
     * shareLinkIndex is 0 when there is no share link row.
     */
    private int sizeIndex, contentIndex, permissionIndex, shareLinkIndex;
    private FolderSizeTask folderTask;
    private ShareLinkTask shareLinkTask;

    /**
     * this method must run in UI Thread
     */
    private void reset() {
        // Hides the list before its backing lists are emptied below.
        listView.setVisibility(View.INVISIBLE);

        // Cancelling only sets a flag that the task polls between steps; the thread is not
        // interrupted, so a network call already in progress finishes and its result is discarded.
        if (folderTask != null) {
            folderTask.cancel();
        }

        if (shareLinkTask != null) {
            shareLinkTask.cancel();
        }

        // Once cleared, values.size() is 0, so every later index check in the setters fails.
        if (keys != null) {
            keys.clear();
        }
        if (values != null) {
            values.clear();
        }
    }

    /**
     * Rows are added in a fixed order: path, name, date (files only), size, content, permission
     * and share link (files only). For a file the indices are size 3, content 4, permission 5 and
     * share link 6; for a folder they are size 2, content 3 and permission 4, and the share link
     * index stays 0.
     */
    public void showFileDetails(Activity activity, DbxClientV2 client, DropboxEntry entry) {
        String title = activity.getString(R.string.folder_details);
        String dateStr = "";
        ArrayList keys = new ArrayList<String>();
        ArrayList values = new ArrayList<String>();
        if (entry.modifiedDate != null) {
            // Without a modification date the date row shows an empty string.
            dateStr = ViewerSettings.dateFormat.format(entry.modifiedDate);
        }
        keys.add(activity.getString(R.string.file_info_path));
        values.add(entry.pathLower);
        keys.add(activity.getString(R.string.file_info_name));
        values.add(entry.name);
        if (entry.getMetadata() instanceof FileMetadata) {
            keys.add(activity.getString(R.string.file_info_date));
            values.add(dateStr);
        }
        // Each index is read before its add, so it equals the position the row is about to take.
        int sizeIndex = keys.size();
        keys.add(activity.getString(R.string.file_info_size));
        // Placeholder that FolderSizeTask later replaces through setSizeText.
        values.add(activity.getString(R.string.calculating));
        int contentIndex = keys.size();
        keys.add(activity.getString(R.string.file_info_content));
        values.add("");
        int permissionsIndex = keys.size();
        keys.add(activity.getString(R.string.file_info_permission));
        // Fixed text; it is not read from the entry's metadata.
        values.add("drw");

        // Index 0 is always the path row, so 0 can stand for "no share link row"; showDialog
        // starts the link lookup only when the index is above 0.
        int shareLinkIndex = 0;
        if (entry.getMetadata() instanceof FileMetadata) {
            shareLinkIndex = keys.size();
            keys.add(activity.getString(R.string.share_link));
            values.add("");
        }

        final Drawable dialogIcon = activity.getResources().getDrawable(android.R.drawable.ic_dialog_info);
        showDialog(activity, client, entry, title, keys, values, dialogIcon, sizeIndex, contentIndex, permissionsIndex, shareLinkIndex);
    }

    /**
     * Can also be called directly with custom rows. Every index must point into values, because
     * the setters write only in-range positions. The size and content rows are filled by the
     * folder task, and the link lookup runs only for shareLinkIndex above 0.
     */
    public void showDialog(Activity activity, DbxClientV2 client, DropboxEntry entry, String title, ArrayList keys, ArrayList values, Drawable dialogIcon,
                      int sizeIndex, int contentIndex, int permissionsIndex, int shareLinkIndex) {
        this.activityRef = new WeakReference(activity);
        this.keys = keys;
        this.values = values;

        this.sizeIndex = sizeIndex;
        this.contentIndex = contentIndex;
        this.permissionIndex = permissionsIndex;
        this.shareLinkIndex = shareLinkIndex;

        // Kept in a field because the adapter's getView inflates its row views with it.
        inflater  = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup contentView = (ViewGroup)inflater.inflate(R.layout.file_details_dlg_layout, null, false);
        listView = (ListView)contentView.findViewById(R.id.detailList);
        adapter = new DetailsAdapter();
        listView.setAdapter(adapter);

        AlertDialog.Builder builder = new RoundCornerAlertBuilder(activity);
        builder.setTitle(title);
        builder.setView(contentView);
        // The OK, cancel and dismiss paths all clear the dialog field and reset, so reset can run
        // more than once for one dialog; that is harmless because cancel only sets a flag and
        // clearing empty lists does nothing.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FileDetailsDialog.this.dialog = null;
                reset();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                FileDetailsDialog.this.dialog = null;
                reset();
            }
        });
        builder.setIcon(dialogIcon);
        // dialog is assigned here, before the tasks start, because the setters drop every result
        // while it is null.
        dialog = builder.show();
        // The dismiss listener is attached to the shown dialog rather than to the builder.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FileDetailsDialog.this.dialog = null;
                reset();
            }
        });

        // Each call creates and starts a new size task over the given client and entry.
        folderTask = new FolderSizeTask(activity, this, client, entry);
        folderTask.start();

        if (shareLinkIndex > 0) {
            shareLinkTask = new ShareLinkTask(activity, this, client, entry);
            shareLinkTask.start();
        }

    }

    /**
     * Called on the UI thread from a task's posted Runnable. Does nothing once the dialog is
     * closed or when contentIndex falls outside values, for example after reset has emptied it.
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

    public void setShareLinkText(String link) {
        if (dialog == null) {
            return;
        }
        if (shareLinkIndex >= 0 && shareLinkIndex < values.size()) {
            values.set(shareLinkIndex, link);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * An inner class, so it reads the outer keys and values lists live; getCount follows keys, and
     * any change to values needs notifyDataSetChanged.
     */
    private class DetailsAdapter extends BaseAdapter {

        /**
         * Scratch fields, reassigned on every getView call.
         */
        private TextView keyTv, valueTv;
        private Button changeBtn;

        @Override
        public int getCount() {
            return keys.size();
        }

        @Override
        public Object getItem(int position) {
            Object obj = null;
            if (position >=0 && position < keys.size()) {
                obj = keys.get(position);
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
                // recycled convertView is reused as is.
                viewgroup = (ViewGroup)inflater.inflate(R.layout.file_details_dlg_layout_content_item, parent, false);
                viewgroup.setTag(null);
            } else {
                viewgroup = (ViewGroup)convertView;
            }
            keyTv = (TextView)viewgroup.findViewById(R.id.keyTv);
            valueTv = (TextView)viewgroup.findViewById(R.id.valueTv);
            changeBtn = (Button)viewgroup.findViewById(R.id.changeBtn);

            // Empty defaults cover a position outside either list, such as when values is shorter
            // than keys.
            String key = "";
            String value = "";
            if (position >= 0 && position < keys.size()) {
                key = (String)keys.get(position);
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
     * A static nested class, so it reaches the dialog object only through dialogRef. The totals
     * are written on this thread and read later by the Runnable it posts to the UI thread.
     */
    private static class FolderSizeTask extends Thread {

        WeakReference activityRef;
        WeakReference dialogRef;
        /**
         * Volatile so that a cancel() made on the UI thread is seen by this worker thread.
         */
        private volatile boolean canceled;
        DbxClientV2 client;
        DropboxEntry entry;
        long totalSize;
        int fileCount, folderCount;

        public FolderSizeTask(Activity activity, FileDetailsDialog dialog, DbxClientV2 client, DropboxEntry entry) {
            this.activityRef = new WeakReference(activity);
            this.dialogRef = new WeakReference(dialog);
            this.client = client;
            this.entry = entry;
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
         * For a folder, walks the tree breadth-first: the queue starts with the folder, each poll
         * lists one folder, subfolders are counted and queued, and files are counted and their
         * sizes summed into the fields as a side effect. The starting folder is not counted.
         * Example: a folder with a.txt of 10 bytes and sub/ holding b.txt of 5 bytes returns 15,
         * with fileCount 2 and folderCount 1. Cancellation throws, which ends the walk and is
         * caught in run.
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
                LinkedList<FolderMetadata> linkedList = new LinkedList<FolderMetadata>();
                // Assumes that a folder entry carries FolderMetadata; any other type fails this
                // cast.
                linkedList.add((FolderMetadata)entry.getMetadata());
                while (linkedList.isEmpty() == false) {
                    if (isCancelled()) {
                        throw new Exception("canceled by user");
                    }
                    FolderMetadata currentMetaData = linkedList.poll();
                    if (currentMetaData == null) {
                        continue;
                    }

                    ListFolderResult result = DropboxHelper.listFolder(client, currentMetaData.getPathLower());
                    Metadata metdata = null;
                    for (Metadata item : result.getEntries()) {
                        // Deleted entries add nothing to the counts or the size.
                        if (item instanceof DeletedMetadata) {
                            continue;
                        }
                        if (isCancelled()) {
                            throw new Exception("canceled by user");
                        }
                        metdata = item;
                        if (metdata instanceof FolderMetadata) {
                            ++folderCount;
                            linkedList.add((FolderMetadata)metdata);
                        } else if (metdata instanceof FileMetadata) {
                            ++fileCount;
                            size += ((FileMetadata)metdata).getSize();
                        }
                    }
                }

            } else if (entry.getMetadata() instanceof FileMetadata) {
                // A single file returns its own size and leaves both counts at 0.
                size = ((FileMetadata)entry.getMetadata()).getSize();
            }
            return size;
        }

        public void cancel() {
            canceled = true;
        }

        @Override
        public void run() {
            if (isCancelled()) {
                return;
            }
            // The counters accumulate inside computeSize, so they are zeroed before it starts.
            totalSize = 0L;
            fileCount = 0;
            folderCount = 0;
            try {
                totalSize = computeSize(entry);
                if (isCancelled()) {
                    return;
                }

                ((Activity)activityRef.get()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread because the dialog may have closed
                        // between posting and running.
                        if (isCancelled()) {
                            return;
                        }
                        if (fileCount >= 0 || folderCount >= 0) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(((Activity) activityRef.get()).getString(R.string.file_info_file)).append(fileCount).append(", ")
                                    .append(((Activity) activityRef.get()).getString(R.string.file_info_folder)).append(folderCount);
                            String str2 = sb.toString();
                            ((FileDetailsDialog) dialogRef.get()).setContentText(str2);
                        }

                        // formatFileSize turns the byte total into a short, unit-suffixed string
                        // for the given context.
                        String totalSizeStr = Formatter.formatFileSize((Context) activityRef.get(), totalSize);
                        ((FileDetailsDialog) dialogRef.get()).setSizeText(totalSizeStr);
                    }
                });
            } catch(Exception e) {
                // This also catches the exception that computeSize throws on cancellation, so a
                // cancelled walk ends without touching the UI.
                LogUtil.logException(e);
            } catch (OutOfMemoryError e) {
                LogUtil.logException(e);
            } finally {
                // The client reference is released once the walk ends, whether it succeeded or
                // failed.
                client = null;
            }
        }
    }

    /**
     * Same shape as FolderSizeTask: it fetches the entry's share link off the UI thread and posts
     * the text back to the share link row.
     */
    private static class ShareLinkTask extends Thread {
        WeakReference activityRef;
        WeakReference dialogRef;
        private boolean canceled;
        DbxClientV2 client;
        DropboxEntry entry;
        String linkText;

        public ShareLinkTask(Activity activity, FileDetailsDialog dialog, DbxClientV2 client, DropboxEntry entry) {
            this.activityRef = new WeakReference(activity);
            this.dialogRef = new WeakReference(dialog);
            this.client = client;
            this.entry = entry;
            this.canceled = false;
        }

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

        public void cancel() {
            canceled = true;
        }

        @Override
        public void run() {
            if (isCancelled()) {
                return;
            }
            try {
                StringBuilder builder = new StringBuilder();
                StringBuilder builder2 = new StringBuilder();
                // DropboxHelper.loadShareLinks fills the two builders, and linkText is taken from
                // the first.
                DropboxHelper.loadShareLinks(this.client, this.entry.pathLower, builder, builder2);
                linkText = builder.toString();
                if (!isCancelled()) {
                    ((Activity) this.activityRef.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCancelled()) {
                                // An empty link shows the not-available text, so the row never
                                // stays blank after the lookup succeeds.
                                if (StringUtil.isNotEmpty(linkText)) {
                                    ((FileDetailsDialog) dialogRef.get()).setShareLinkText(linkText);
                                } else {
                                    ((FileDetailsDialog) dialogRef.get()).setShareLinkText(((Activity) activityRef.get()).getString(R.string.not_available_abbreviation));
                                }
                            }
                        }
                    });
                }
            } catch (DbxException e) {
                // Only DbxException is caught here.
                LogUtil.logException(e);
            }
        }
    }

}
