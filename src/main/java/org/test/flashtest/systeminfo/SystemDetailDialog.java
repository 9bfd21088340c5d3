/*
 * Shows a themed list dialog of MenuItem2 entries whose title text may hold a heading and a detail
 * line separated by a newline. The chosen item's id goes to a one-shot callback. Items given
 * before onCreate wait in pendingItems and are handed to the adapter once the views exist; after
 * that, setItems goes straight to the adapter. The callback runs at most once: with null when the
 * dialog is cancelled or with the item id on a click, and it is cleared right after. Clicking an
 * item whose text ends in a storage path also shows a toast saying whether that path is internal
 * or external storage.
 */
package org.test.flashtest.systeminfo;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import app.sysinfo.StorageStats;
import dialog.ResultCallback2;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

import app.dialog.MenuItem2;

public class SystemDetailDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener {
    private Context context;
    private LayoutInflater inflater;
    private DetailAdapter adapter;
    private ListView listView;

    /**
     * Holds the items only until onCreate hands them to the adapter, then is set to null.
     */
    private List pendingItems;
    private boolean lightTheme;
    private ResultCallback2 callback;
    private Object tag;

    /**
     * Set at the end of onCreate; until then adapter and listView are null.
     */
    private boolean ready = false;

    /**
     * Time of the last accepted click, shared by all rows for the one-second debounce.
     */
    private long lastClickTime = 0;

    public SystemDetailDialog(Context context, List pendingItems, ResultCallback2 callback) {
        super(context);
        this.context = context;
        this.pendingItems = pendingItems;
        this.callback = callback;
        setOnCancelListener(this);
    }

    public void setCallback(ResultCallback2 callback) {
        this.callback = callback;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setItems(List pendingItems) {
        // the adapter exists only after onCreate
        if (ready) {
            adapter.setItems(pendingItems);
        } else {
            this.pendingItems = pendingItems;
        }
    }

    public void scrollToTop() {
        // the list view exists only after onCreate
        if (ready) {
            listView.setSelection(0);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (callback != null) {
            callback.run(null);
            callback = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The light theme picks a different layout, and both layouts must provide the listview id.
        lightTheme = ThemeUtil.isUsingLightTheme(context);
        if (!lightTheme) {
            setContentView(R.layout.system_detail_dialog);
        } else {
            setContentView(R.layout.system_detail_dialog_light);
        }
        listView = findViewById(R.id.listview);
        adapter = new DetailAdapter();
        adapter.setItems(pendingItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        setOnCancelListener(this);
        // Set after the adapter is attached; getView uses it only when the list lays out its rows.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ready = true;
        pendingItems = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Binds rows and handles clicks, reading the dialog's inflater, lastClickTime and callback.
     */
    private class DetailAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private List items;
        /**
         * These fields hold the views of the most recently bound row only and are looked up again
         * on every getView.
         */
        private ImageView iconView;
        private TextView titleView;
        private TextView contentView;

        @Override
        public MenuItem2 getItem(int position) {
            if (items == null) {
                return null;
            }
            if (position >= 0 && position < items.size())
                return (MenuItem2) items.get(position);
            return null;
        }

        public void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            if (items == null)
                return 0;
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = (LinearLayout) inflater.inflate(R.layout.system_detail_item, parent, false);
            } else {
                view = (LinearLayout) convertView;
            }
            iconView = view.findViewById(R.id.iconIv);
            titleView = view.findViewById(R.id.titleTv);
            contentView = view.findViewById(R.id.contentTv);
            MenuItem2 item = getItem(position);
            if (item != null) {
                // A null icon clears whatever drawable a reused row already had.
                if (item.icon != null) {
                    iconView.setImageDrawable(item.icon);
                } else {
                    iconView.setImageDrawable(null);
                }
                // For example, "Storage\n/sdcard" shows the title "Storage" and the content
                // "/sdcard". An index of 0 (a leading newline) or -1 shows the whole text as the
                // title and hides the content view.
                int index = item.title.toString().indexOf('\n');
                if (index > 0) {
                    String title = item.title.toString().substring(0, index).trim();
                    titleView.setText(title);
                    String content = item.title.toString().substring(index + 1).trim();
                    contentView.setText(content);
                    contentView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setText(item.title);
                    contentView.setVisibility(View.GONE);
                }
            }
            return view;
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            long now = System.currentTimeMillis();
            long delta = now - lastClickTime;
            // Clicks within 1000 ms of the last accepted one are ignored, so a double tap cannot
            // report twice.
            if (delta < 1000)
                return;
            lastClickTime = now;
            MenuItem2 item = getItem(position);
            if (item == null)
                return;
            // For any valid item, the dialog closes before the callback runs.
            dismiss();
            if (callback != null) {
                if (item.title != null && StringUtils.isNotNull(item.title.toString())) {
                    String driveString = item.title.toString();
                    // The trimmed text after the last newline is taken as a storage path, and with
                    // no newline the whole title is used; for "Storage\n/sdcard" the path is
                    // "/sdcard".
                    int offset = driveString.lastIndexOf("\n");
                    if (offset >= 0)
                        driveString = driveString.substring(offset).trim();
                    // A path that is neither internal nor external gets no toast, but its id is
                    // still reported.
                    if (StorageStats.isInternal(new File(driveString))) {
                        ToastUtil.show(getContext(), R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
                    } else if (StorageStats.isExternal(new File(driveString))) {
                        ToastUtil.show(getContext(), R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
                    }
                }
                callback.run(item.id);
                callback = null;
            }
        }
    }
}
