package fileinfo;

import android.app.Activity;
import android.app.AlertDialog;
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

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;

import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;

/**
 * The details of several local files and folders: rows of labels and values, where a background
 * thread then puts the total size in the size row and the number of files and folders in the count
 * row. The thread stops when the dialog closes.
 */
public class DetailListDialog {
    private AlertDialog dialog;
    private BaseAdapter adapter;
    private ArrayList labels, values;
    private int sizeRow, countRow;
    private volatile boolean cancelled;

    public void showDetails(final Activity activity, String title, ArrayList labels, ArrayList values, final ArrayList paths,
                            Drawable icon, int sizeRow, int countRow) {
        this.labels = labels;
        this.values = values;
        this.sizeRow = sizeRow;
        this.countRow = countRow;
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout, null, false);
        ListView list = (ListView) layout.findViewById(R.id.detailList);
        adapter = new BaseAdapter() {
            public int getCount() {
                return DetailListDialog.this.labels.size();
            }

            public Object getItem(int position) {
                return DetailListDialog.this.labels.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : inflater.inflate(R.layout.file_details_dlg_layout_content_item, parent, false);
                ((TextView) row.findViewById(R.id.keyTv)).setText((String) DetailListDialog.this.labels.get(position));
                ArrayList v = DetailListDialog.this.values;
                ((TextView) row.findViewById(R.id.valueTv)).setText(position < v.size() ? (String) v.get(position) : "");
                ((Button) row.findViewById(R.id.changeBtn)).setVisibility(View.GONE);
                return row;
            }
        };
        list.setAdapter(adapter);

        AlertDialog.Builder builder = new RoundCornerAlertBuilder(activity);
        builder.setTitle(title);
        builder.setView(layout);
        builder.setIcon(icon);
        builder.setPositiveButton(R.string.ok, null);
        dialog = builder.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                cancelled = true;
                dialog = null;
            }
        });

        final ArrayList todo = new ArrayList(paths);
        new Thread() {
            public void run() {
                long total = 0;
                int files = 0, folders = 0;
                LinkedList<File> queue = new LinkedList<File>();
                for (Object p : todo) {
                    queue.add(new File((String) p));
                }
                try {
                    while (!queue.isEmpty()) {
                        if (cancelled || activity.isFinishing()) {
                            return;
                        }
                        File f = queue.poll();
                        if (f.isDirectory()) {
                            folders++;
                            File[] children = f.listFiles();
                            if (children != null) {
                                for (File c : children) {
                                    queue.add(c);
                                }
                            }
                        } else {
                            files++;
                            total += f.length();
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                    return;
                }
                final String sizeText = Formatter.formatFileSize(activity, total);
                final String countText = activity.getString(R.string.file_info_file) + files + ", "
                        + activity.getString(R.string.file_info_folder) + folders;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        setRow(DetailListDialog.this.sizeRow, sizeText);
                        setRow(DetailListDialog.this.countRow, countText);
                    }
                });
            }
        }.start();
    }

    /** Does nothing once the dialog is closed or for a row outside the values. */
    private void setRow(int row, String text) {
        if (dialog == null || cancelled) {
            return;
        }
        if (row >= 0 && row < values.size()) {
            values.set(row, text);
            adapter.notifyDataSetChanged();
        }
    }
}
