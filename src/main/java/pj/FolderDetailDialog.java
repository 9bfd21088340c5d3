package pj;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.format.Formatter;

import java.io.File;

import org.dalvero.zipperplus7v2.R;

import shell.RootShellManager;

/**
 * The root explorer's folder details: the folder's path, its size and the number of files and
 * folders below it, counted as root in the shell ("du", "find") on a worker thread while the dialog
 * shows "calculating".
 */
public class FolderDetailDialog {

    public void show(final Activity activity, final File folder) {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(folder.getName())
                .setMessage(folder.getAbsolutePath() + "\n\n" + activity.getString(R.string.calculating))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = "'" + folder.getAbsolutePath().replace("'", "'\\''") + "'";
                RootShellManager shell = RootShellManager.getInstance();
                StringBuilder kbytes = new StringBuilder();
                StringBuilder files = new StringBuilder();
                StringBuilder folders = new StringBuilder();
                shell.exec(0, new String[]{"du -sk " + path + " | cut -f1"}, kbytes, 0);
                shell.exec(0, new String[]{"find " + path + " -type f | wc -l"}, files, 0);
                shell.exec(0, new String[]{"find " + path + " -mindepth 1 -type d | wc -l"}, folders, 0);

                final StringBuilder msg = new StringBuilder(folder.getAbsolutePath()).append("\n\n");
                msg.append(activity.getString(R.string.file_info_size)).append(": ");
                try {
                    msg.append(Formatter.formatFileSize(activity, Long.parseLong(kbytes.toString().trim()) * 1024));
                } catch (NumberFormatException e) {
                    msg.append("?");
                }
                msg.append("\n").append(activity.getString(R.string.file_info_content)).append(": ")
                        .append(files.toString().trim()).append(" / ")
                        .append(folders.toString().trim()).append(" ")
                        .append(activity.getString(R.string.file_info_folder));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.setMessage(msg.toString());
                        }
                    }
                });
            }
        }).start();
    }
}
