package details;

import android.app.Activity;

import java.util.ArrayList;

import app.dialog.details.FileDetailsDialog;
import app.dropbox.browser.FileEntry;
import settings.AppSettings;

import org.dalvero.zipperplus7v2.R;

/** The details of one cloud folder: its path, name and date, shown in the details dialog. */
public class FolderDetailDialog {

    public void show(Activity activity, Object client, FileEntry entry) {
        ArrayList keys = new ArrayList();
        ArrayList values = new ArrayList();
        keys.add(activity.getString(R.string.file_info_path));
        values.add(entry.pathLower);
        keys.add(activity.getString(R.string.file_info_name));
        values.add(entry.name);
        keys.add(activity.getString(R.string.file_info_date));
        values.add(entry.modified != null ? AppSettings.dateFormat.format(entry.modified) : "");
        new FileDetailsDialog().show(activity, activity.getString(R.string.folder_details), keys, values,
                activity.getResources().getDrawable(android.R.drawable.ic_dialog_info), null);
    }
}
