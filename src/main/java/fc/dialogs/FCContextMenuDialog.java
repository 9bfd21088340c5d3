/*
 * Shows a list of MenuItem2 entries in a round-corner dialog and returns the tapped entry's id
 * through a ResultCallback2, or null when the dialog is cancelled. The constructor's item list is
 * handed to the inner adapter in onCreate, and the dialog then clears its own reference, so the
 * adapter holds the list from then on. The adapter is both the ListView's data source and its
 * click listener. A shared lastClickTime field throttles taps.
 */
package fc.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import dialog.ResultCallback2;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;

import app.dialog.MenuItem2;

public class FCContextMenuDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener {

    private RelativeLayout titleBar;
    private ImageView logoView;
    private TextView titleView;
    private ListView listView;
    private ResultCallback2 resultCallback;

    private Context context;
    private MenuAdapter adapter;
    /**
     * Held only from construction until onCreate passes it to the adapter, then set to null.
     */
    private List items;
    private LayoutInflater inflater;
    private String titleText;
    private Drawable titleIcon;
    private boolean titleBarVisible;
    private boolean ready;
    /**
     * Time in ms of the last accepted tap; it starts at 0, so the first tap always passes the
     * throttle.
     */
    private long lastClickTime;

    @Override
    public void onCancel(DialogInterface dialog) {
        resultCallback.run(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fc_context_menu_dialog);

        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        lpWindow.width = WindowManager.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(lpWindow);

        listView = (ListView) findViewById(R.id.listview);
        titleBar = (RelativeLayout) findViewById(R.id.titlebar);
        logoView = (ImageView) findViewById(R.id.logo);
        titleView = (TextView) findViewById(R.id.titleTv);

        adapter = new MenuAdapter();
        adapter.setItems(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        setOnCancelListener(this);

        // The title bar shows only when titleBarVisible is set, and the icon is applied only if
        // one was given, otherwise the layout's own image stays.
        if (titleBarVisible) {
            titleBar.setVisibility(View.VISIBLE);
            if (titleIcon != null) {
                logoView.setImageDrawable(titleIcon);
            }
        } else {
            titleBar.setVisibility(View.GONE);
        }
        titleView.setText(titleText);
        // Selected state lets the TextView scroll the title as a marquee if the layout enables it.
        titleView.setSelected(true);

        // getView inflates rows with this, so it must be set before the list lays out its rows,
        // which happens after onCreate returns.
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ready = true;
        items = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected FCContextMenuDialog(Context context, List items, ResultCallback2 callback) {
        super(context);
        this.context = context;
        this.items = items;
        this.resultCallback = callback;
    }

    private class MenuAdapter extends BaseAdapter implements android.widget.AdapterView.OnItemClickListener {
        private List items;
        private TextView itemView;

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView shows no rows.
            return items == null ? 0 : items.size();
        }

        @Override
        public MenuItem2 getItem(int position) {
            // Out-of-range positions give null, which getView and onItemClick both skip.
            if (position < 0 || position >= items.size()) {
                return null;
            }
            return (MenuItem2) items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup vg = null;
            if (convertView == null) {
                vg = (ViewGroup) inflater.inflate(R.layout.fc_context_menu_item, parent, false);
            } else {
                vg = (ViewGroup) convertView;
            }

            // Rows reuse the recycled view but look up the text view on every bind, since no
            // holder is kept.
            itemView = (TextView) vg.findViewById(R.id.messageTv);

            MenuItem2 item = getItem(position);
            if (item != null) {
                itemView.setText(item.title);
            }

            return vg;
        }

        public void setItems(List newlist) {
            items = newlist;
            notifyDataSetChanged();
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Taps less than 1000 ms after the last accepted one are dropped, e.g. after one
            // accepted at 5000, a tap at 5600 is ignored (600 < 1000) and one at 6100 passes
            // (1100).
            long now = System.currentTimeMillis();
            if ((now - lastClickTime) < 1000) {
                return;
            }
            lastClickTime = now;

            MenuItem2 item = getItem(position);
            if (item != null) {
                // Dismissed before the callback, so the callback receives the item's id with the
                // menu already closing.
                dismiss();
                resultCallback.run(item.id);
            }
        }
    }
}
