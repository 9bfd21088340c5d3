/*
 * Shows a read-only dialog of key/value rows, with an optional thumbnail above the list. show
 * keeps the caller's keys and values lists by reference, inflates the layout, attaches an adapter
 * that reads those lists on every draw, and builds the dialog. OK, cancel and dismiss each clear
 * the dialog field and call reset. reset empties the caller's lists in place, so the caller should
 * not expect their contents to survive the dialog.
 */
package app.dialog.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;

//----------------------------------------------------------------------------------------------------------------------------------
public class FileDetailsDialog {

    private WeakReference activityRef;
    private ArrayList keys;
    private ArrayList values;
    private LayoutInflater inflater;
    private FileDetailAdapter adapter;
    private AlertDialog dialog;
    private ViewGroup thumbnailLayout;
    private ImageView thumbnailView;
    private ListView detailList;

    /**
     * Runs from every close path, so it can run more than once per dialog; clearing an empty list
     * or hiding the list again has no further effect.
     */
    private void reset() {
        detailList.setVisibility(View.INVISIBLE);
        if (keys != null) {
            keys.clear();
        }
        if (values != null) {
            values.clear();
        }
    }

    /**
     * keys and values are paired by index; when values is shorter, the extra rows show an empty
     * value. A null thumbnail hides the whole thumbnail area.
     */
    public void show(Activity a, String title, ArrayList keys, ArrayList values, Drawable icon, Bitmap thumbnail) {
        this.activityRef = new WeakReference(a);
        this.keys = keys;
        this.values = values;

        // The literal is the value of Context.LAYOUT_INFLATER_SERVICE.
        LayoutInflater inflater = (LayoutInflater) a.getSystemService("layout_inflater");
        this.inflater = inflater;

        ViewGroup contentLayout = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout, null, false);

        this.detailList = (ListView) contentLayout.findViewById(R.id.detailList);
        this.thumbnailLayout = (ViewGroup) contentLayout.findViewById(R.id.thumbnailLayout);
        this.thumbnailView = (ImageView) contentLayout.findViewById(R.id.thumbnailView);

        if (thumbnail == null) {
            this.thumbnailLayout.setVisibility(View.GONE);
        } else {
            this.thumbnailLayout.setVisibility(View.VISIBLE);
            this.thumbnailView.setImageBitmap(thumbnail);
        }


        adapter = new FileDetailAdapter();
        detailList.setAdapter(adapter);

        AlertDialog.Builder builder = new RoundCornerAlertBuilder(a);
        builder.setTitle(title);
        builder.setView(contentLayout);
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
        builder.setIcon(icon);

        dialog = builder.show();
        // The dismiss listener is attached to the built dialog after show. Clicking OK or
        // cancelling also dismisses an AlertDialog, so reset runs again here.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FileDetailsDialog.this.dialog = null;
                reset();
            }
        });

    }

    /**
     * Adapter over the outer keys and values lists; the row count comes from keys alone.
     */
    private class FileDetailAdapter extends BaseAdapter {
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
            // A row is inflated only when no recycled view is offered. Because no view holder is
            // stored (the tag is null), a recycled row is looked up again with findViewById on
            // every bind.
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
            // The change button in the shared row layout is hidden on every row.
            changeButton.setVisibility(View.GONE);
            return contentLayout;
        }
    }

}
//----------------------------------------------------------------------------------------------------------------------------------
