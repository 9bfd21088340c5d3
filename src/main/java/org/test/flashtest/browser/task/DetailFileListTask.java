/*
 * doInBackground runs buildDetails, which fills paths with the selected entries and builds two
 * parallel lists, labels and values. They hold a size row with a calculating placeholder, a
 * content row with an empty value, and an unlabeled row carrying the name list. onPostExecute
 * shows these in a DetailListDialog, or shows a no-selection toast when paths is empty. Its
 * finally block then drops the activity and list references, even when the task was stopped.
 */
package org.test.flashtest.browser.task;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogTask;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

import common.FileListItem;

import model.FileItem;

import app.dialog.DialogHelper2;

import fileinfo.DetailListDialog;

/**
 * Gathers the selected items of a mixed FileItem/FileListItem list and shows their names in one
 * details dialog.
 */
public class DetailFileListTask extends ProgressDialogTask {

    /**
     * Caps only the names written into the list text; paths still keeps every selected entry.
     */
    private final int maxFiles = 200;
    private ArrayList<String> paths = new ArrayList<>();
    private ArrayList<String> labels = new ArrayList<>();
    private ArrayList<String> values = new ArrayList<>();
    /**
     * Raw list that may mix FileItem and FileListItem objects; elements of any other type are
     * ignored.
     */
    private ArrayList files;

    private Activity activity;

    public DetailFileListTask(Activity activity, ArrayList files) {
        super(activity, true, activity.getString(R.string.reading_a_file));
        this.activity = activity;
        this.files = files;
    }

    private void buildDetails() {
        // A null or empty list, or one with nothing selected, leaves paths empty and labels
        // unfilled, which onPostExecute reports with the no-selection toast.
        if (files != null && files.size() > 0) {
            for (Object _item : files) {
                if (_item instanceof FileItem) {
                    FileItem item = (FileItem) _item;
                    if (item.selected) {
                        paths.add(item.path);
                    }
                } else if (_item instanceof FileListItem) {
                    FileListItem item = (FileListItem) _item;
                    if (item.selected) {
                        if (item.selected) {
                            paths.add(item.path);
                        }
                    }
                }
            }

            if (paths.size() == 0) {
                return;
            }

            // size
            labels.add(activity.getString(R.string.file_info_size));
            values.add(activity.getString(R.string.calculating));

            // details
            labels.add(activity.getString(R.string.file_info_content));
            values.add("");
            StringBuilder sb = new StringBuilder();
            // Each name gets a middle-dot prefix and, for a directory, the folder label in
            // parentheses, with newlines between entries. For example, a.txt and a folder b give
            // "· a.txt\n· b (<folder label>) ".
            for (int i = 0; i < paths.size() && i < maxFiles; i++) {
                File file = new File(paths.get(i));
                sb.append("· " + file.getName());
                // check if folder
                if (file.isDirectory())
                    sb.append(" (" + activity.getString(R.string.file_info_folder) + ") ");
                // The newline test compares against the full size of paths, not the cap. With 250
                // entries, the 200th name therefore also ends in a newline before the "...more..."
                // marker.
                if (i < paths.size() - 1) {
                    sb.append( "\n");
                }
            }
            // The marker is added only when the selection holds more than maxFiles names.
            if (paths.size() > maxFiles) {
                sb.append( "...more...\n");
            }
            labels.add("");
            values.add(sb.toString());
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (__isStop())
            return null;

        try {
            buildDetails();
        } catch (Exception e) {
            LogUtil.e(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The stop state is read before super.onPostExecute runs, and the early return still
        // passes through the finally block.
        boolean _stop = __isStop();
        super.onPostExecute(result);
        try {
            if (_stop)
                return;
            try {
                // If the activity is finishing, neither the toast nor the dialog is shown.
                if (!activity.isFinishing()) {
                    if (paths.size() == 0) {
                        ToastUtil.show(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                    } else {
                        Drawable icon;
                        if (ThemeUtil.isUsingLightTheme(activity))
                            icon = ResourcesCompat.getDrawable(activity.getResources(), DialogHelper2.getInfoIcon(2), null);
                        else
                            icon = ResourcesCompat.getDrawable(activity.getResources(), DialogHelper2.getInfoIcon(0), null);
                        String title = activity.getString(R.string.file_details);
                        DetailListDialog df = new DetailListDialog();
                        df.showDetails(activity, title, labels, values, paths, icon, 0, 1);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        } finally {
            // With the activity and lists released, the finished task keeps nothing alive, and it
            // cannot be shown again.
            activity = null;
            labels = null;
            values = null;
            paths = null;
        }
    }

}
