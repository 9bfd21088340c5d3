/*
 * Shows a rounded-corner dialog that lists key/value text pairs in a ListView, with an optional
 * bitmap preview above the list. show() and showWithCallback() each inflate a fresh layout and
 * bind the private adapter to the keys and values lists passed in. Those lists are kept by
 * reference in fields that the adapter and the long-click handler read. Long-pressing a row copies
 * that row's value to the clipboard. When the dialog closes by button, cancel or dismiss, the
 * dialog field is dropped and clearData() empties the caller's lists in place.
 */
package org.test.flashtest.browser.dropbox.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ToastUtil;

import clipboard.ClipboardHelper;
import dialog.ResultCallback2;

public class DropboxFileDetailDlg implements AdapterView.OnItemLongClickListener {

    /**
     * Held weakly, so this reference alone does not keep the activity reachable; onItemLongClick
     * skips the copy once it has been cleared.
     */
    private WeakReference activityRef;

    private AlertDialog dialog;

    /**
     * The caller's own list object, not a copy; its size sets the row count, and clearData()
     * empties it.
     */
    private ArrayList keys;

    /**
     * Matched to keys by index and may be shorter, in which case the extra rows show an empty
     * value.
     */
    private ArrayList values;

    private FileDetailAdapter adapter;

    private ListView detailList;

    private ViewGroup thumbnailLayout;

    private ImageView thumbnailView;

    private LayoutInflater inflater;

    /**
     * Runs from the button, cancel and dismiss listeners, so one close can run it twice, because a
     * button press also dismisses; repeats are harmless. Callers must not reuse the lists after
     * the dialog closes, since they are cleared here.
     */
    private void clearData() {
        detailList.setVisibility(View.INVISIBLE);
        if (keys != null) {
            keys.clear();
        }
        if (values != null) {
            values.clear();
        }
    }
    
    /**
     * Reassigns every field, so one instance drives one dialog at a time; a null thumb hides the
     * whole thumbnail area.
     */
    public void show(Activity ac, String title, ArrayList keys, ArrayList values, Drawable icon, Bitmap thumb) {
        this.activityRef = new WeakReference(ac);
        this.keys = keys;
        this.values = values;

        inflater = (LayoutInflater) ac.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout, null, false);
        detailList = (ListView) layout.findViewById(R.id.detailList);
        thumbnailLayout = (ViewGroup) layout.findViewById(R.id.thumbnailLayout);
        thumbnailView = (ImageView) layout.findViewById(R.id.thumbnailView);

        if (thumb == null) {
            thumbnailLayout.setVisibility(View.GONE);
        } else {
            thumbnailLayout.setVisibility(View.VISIBLE);
            thumbnailView.setImageBitmap(thumb);
        }

        adapter = new FileDetailAdapter();
        detailList.setAdapter(adapter);
        detailList.setOnItemLongClickListener(this);

        AlertDialog.Builder builder = new RoundCornerAlertBuilder(ac);
        builder.setTitle(title);
        builder.setView(layout);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                DropboxFileDetailDlg.this.dialog = null;
                clearData();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                DropboxFileDetailDlg.this.dialog = null;
                clearData();
            }
        });

        builder.setIcon(icon);

        // builder.show() builds, shows and returns the dialog; the dismiss listener set on it also
        // covers closes that go through neither OK nor cancel.
        dialog = builder.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                DropboxFileDetailDlg.this.dialog = null;
                clearData();
            }
        });
    }

    /**
     * Works like show(), but the button labels come from the caller. The callback gets
     * Boolean.TRUE from the positive button and Boolean.FALSE from the negative one. Cancel and
     * plain dismiss only clean up and never call it.
     */
    public void showWithCallback(Activity ac, String title, ArrayList keys, ArrayList values, Drawable icon, Bitmap thumb,
            String positiveBtnTxt, String negativeBtnTxt, final ResultCallback2 callback) {
        this.activityRef = new WeakReference(ac);
        this.keys = keys;
        this.values = values;

        inflater = (LayoutInflater) ac.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout, null, false);
        detailList = (ListView) layout.findViewById(R.id.detailList);
        thumbnailView = (ImageView) layout.findViewById(R.id.thumbnailView);

        // Here only the image view is hidden, while show() hides the whole thumbnail layout.
        if (thumb == null) {
            thumbnailView.setVisibility(View.GONE);
        } else {
            thumbnailView.setImageBitmap(thumb);
        }

        adapter = new FileDetailAdapter();
        detailList.setAdapter(adapter);
        detailList.setOnItemLongClickListener(this);

        AlertDialog.Builder builder = new RoundCornerAlertBuilder(ac);
        builder.setTitle(title);
        builder.setView(layout);

        builder.setPositiveButton(positiveBtnTxt, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                DropboxFileDetailDlg.this.dialog = null;
                clearData();
                if (callback != null) {
                    callback.run(Boolean.TRUE);
                }
            }
        });
        builder.setNegativeButton(negativeBtnTxt, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                DropboxFileDetailDlg.this.dialog = null;
                clearData();
                if (callback != null) {
                    callback.run(Boolean.FALSE);
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                DropboxFileDetailDlg.this.dialog = null;
                clearData();
            }
        });

        builder.setIcon(icon);

        dialog = builder.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                DropboxFileDetailDlg.this.dialog = null;
                clearData();
            }
        });
    }

    private class FileDetailAdapter extends BaseAdapter {

        /**
         * Overwritten on every getView call, so they hold only the views of the row bound last.
         */
        private TextView keyView;

        private TextView valueView;
        
        private Button changeButton;

        @Override
        public int getCount() {
            return keys.size();
        }

        @Override
        public Object getItem(int pos) {
            // Out-of-range positions return null instead of throwing.
            if (pos >= 0 && pos < keys.size())
                return keys.get(pos);
            else
                return null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewGroup layout;
            // A recycled row is reused as is; every field is rebound below, so nothing from its
            // previous row survives.
            if (convertView == null) {
                layout = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout_content_item, parent, false);
                layout.setTag(null);
            } else {
                layout = (ViewGroup) convertView;
            }

            keyView = (TextView) layout.findViewById(R.id.keyTv);
            valueView = (TextView) layout.findViewById(R.id.valueTv);
            changeButton = (Button) layout.findViewById(R.id.changeBtn);

            // Falls back to "" when pos is past either list: with 3 keys and 2 values, row 2 shows
            // its key and a blank value.
            String key = "";
            if (pos >= 0 && pos < keys.size()) {
                key = (String) keys.get(pos);
            }

            String value = "";
            if (pos >= 0 && pos < values.size()) {
                value = (String) values.get(pos);
            }

            keyView.setText(key);
            valueView.setText(value);

            // Hidden on every row, so the rows are read-only.
            changeButton.setVisibility(View.GONE);

            return layout;
        }

    }

    /**
     * Copies the pressed row's value, not its key. It then toasts the copied-message string, a
     * newline and the value, and vibrates. Returning false leaves the long press unconsumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int pos, long id) {
        if (pos >= 0 && pos < values.size()) {
            String str = (String) values.get(pos);
            if (activityRef != null && activityRef.get() != null) {
                String text = ((Activity) activityRef.get()).getString(R.string.msg_copied_to_clipboard) + "\n" + str;
                ClipboardHelper.copyText(str, (Context) activityRef.get());
                ToastUtil.show((Context) activityRef.get(), text, Toast.LENGTH_SHORT);
                DeviceUtil.longPressVibrate();
            }
        }
        
        return false;
    }

}
