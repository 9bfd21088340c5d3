package details;

import android.app.Activity;
import android.text.format.Formatter;

import java.util.ArrayList;

import app.dialog.details.FileDetailsDialog;
import app.dropbox.browser.FileEntry;

import org.dalvero.zipperplus7v2.R;

/** The details of the selected cloud entries: their total size and their names. */
public class MultiFileDetailDialog {

    public void show(Activity activity, String title, Object client, ArrayList files) {
        long size = 0;
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < files.size(); i++) {
            FileEntry entry = (FileEntry) files.get(i);
            size += entry.size;
            if (i > 0) names.append('\n');
            names.append(entry.name);
        }
        ArrayList keys = new ArrayList();
        ArrayList values = new ArrayList();
        keys.add(activity.getString(R.string.file_info_size));
        values.add(Formatter.formatFileSize(activity, size));
        keys.add(activity.getString(R.string.file_info_content));
        values.add(names.toString());
        new FileDetailsDialog().show(activity, title, keys, values,
                activity.getResources().getDrawable(android.R.drawable.ic_dialog_info), null);
    }
}
