/*
 * Shows a list dialog of MenuItem2 entries, each row with an icon, a key line above the title and
 * a summary below. The chosen item's id goes to a one-shot callback. Items set before onCreate
 * wait in pendingItems and are passed to the adapter when the list exists; later calls go to the
 * adapter directly. The callback runs at most once, with null on cancel or with the item id on the
 * first accepted click, and is then cleared. The layout is fixed, and items arrive only through
 * setItems because the constructor takes none.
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

import java.util.List;

import dialog.ResultCallback2;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.StringUtils;

import app.dialog.MenuItem2;

public class SystemNewDetailDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener {
    private Context context;
    private LayoutInflater inflater;
    private NewDetailAdapter adapter;
    private ListView listView;

    /**
     * Held only until onCreate gives the items to the adapter, then set to null.
     */
    private List pendingItems;
    private ResultCallback2 callback;
    private Object tag;

    /**
     * False until onCreate has built the adapter and the list view; setItems and scrollToTop check
     * it.
     */
    private boolean ready = false;

    /**
     * Last accepted click time, which the one-second debounce in onItemClick compares against.
     */
    private long lastClickTime = 0;

    public SystemNewDetailDialog(Context context, ResultCallback2 callback) {
        super(context);
        this.context = context;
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
        setContentView(R.layout.system_detail_dialog);
        listView = findViewById(R.id.listview);
        adapter = new NewDetailAdapter();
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
     * Caches the four row views in the row's tag so that recycled rows skip findViewById.
     */
    class ItemHolder {
        ImageView iconView;
        TextView upperTitleView;
        TextView titleView;
        TextView contentView;
    }

    private class NewDetailAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private List items;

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
            ItemHolder holder;

            // A fresh row is inflated and its holder stored in the tag; a recycled row reads the
            // holder back.
            if (convertView == null) {
                view = (LinearLayout) inflater.inflate(R.layout.system_new_detail_item, parent, false);
                holder = new ItemHolder();
                holder.iconView = view.findViewById(R.id.iconIv);
                holder.upperTitleView = view.findViewById(R.id.upperTitleTv);
                holder.titleView = view.findViewById(R.id.titleTv);
                holder.contentView = view.findViewById(R.id.contentTv);
                view.setTag(holder);
            } else {
                view = (LinearLayout) convertView;
                holder = (ItemHolder) view.getTag();
            }
            MenuItem2 item = getItem(position);
            if (item != null) {
                // A null icon clears whatever drawable a reused row already had.
                if (item.icon != null) {
                    holder.iconView.setImageDrawable(item.icon);
                } else {
                    holder.iconView.setImageDrawable(null);
                }
                holder.titleView.setText(item.title);
                // Empty text replaces a missing key or summary so that a recycled row does not
                // keep the previous item's lines.
                if (StringUtils.isNotNull(item.key)) {
                    holder.upperTitleView.setText(item.key);
                } else {
                    holder.upperTitleView.setText("");
                }
                if (StringUtils.isNotNull(item.summary)) {
                    holder.contentView.setText(item.summary);
                } else {
                    holder.contentView.setText("");
                }
            }
            return view;
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            long now = System.currentTimeMillis();
            long delta = now - lastClickTime;
            // Clicks within 1000 ms of the last accepted one are dropped, and an invalid position
            // also returns before the dialog closes.
            if (delta < 1000)
                return;
            lastClickTime = now;
            MenuItem2 item = getItem(position);
            if (item == null)
                return;
            // The dialog is dismissed first; then the callback gets the item id and is cleared.
            dismiss();
            if (callback != null) {
                callback.run(item.id);
                callback = null;
            }
        }
    }
}
