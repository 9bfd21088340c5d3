/*
 * Supplies the rows of a popup list in which each row shows a PopupItem's title and an optional
 * icon. Items are read from the raw list by position and cast to PopupItem. Rows are recycled
 * through a ViewHolder stored in the view tag, so every bind must reset both views.
 */
package org.test.flashtest.startpage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.dalvero.zipperplus7v2.R;

public class DropboxPopupAdapter extends BaseAdapter {

    private Context context;
    private List items;
    private final LayoutInflater inflater;

    public static class PopupItem {
        String title;
        int iconRes;

        /**
         * A title-only item gets icon resource 0, which getView treats as having no icon.
         */
        public PopupItem(String title) {
            this(title, 0);
        }

        public PopupItem(String title, int iconRes) {
            this.title = title;
            this.iconRes = iconRes;
        }
    }


    public static class ViewHolder {
        TextView text;
        ImageView icon;
    }

    public DropboxPopupAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        // Out-of-range positions return null, and getView then blanks the row.
        if (position < 0 || position >= items.size())
            return null;
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        // A new row is inflated and its two views are cached in the tag once; a recycled row
        // reuses that holder.
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.start_page_dropbox_popup_listitem, parent, false);
            holder.text = view.findViewById(R.id.tv_msg);
            holder.icon = view.findViewById(R.id.iv_icon);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        PopupItem item = (PopupItem) getItem(position);
        if (item != null) {
            holder.text.setText(item.title);
            // Icon id 0 hides the icon view; any other id makes it visible again, which matters
            // for a recycled row that was hidden before.
            if (item.iconRes == 0) {
                holder.icon.setVisibility(View.GONE);
            } else {
                holder.icon.setVisibility(View.VISIBLE);
            }
            holder.icon.setImageResource(item.iconRes);
        } else {
            // A null item clears the recycled row's text and drawable.
            holder.text.setText("");
            holder.icon.setImageDrawable(null);
        }
        return view;
    }
}
