/*
 * Adapter for the autocomplete list of folder matches. updateResults swaps in a new list of
 * FileItem together with the query. getView fills each row with the item's name and its path,
 * highlighting the query's last occurrence in the path. getItem, getCount and getView read the
 * adapter's own list, not ArrayAdapter's storage.
 */
package org.test.flashtest.browser.cloud;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;

import model.FileItem;

public class CloudFolderSearchTextViewAdapter extends ArrayAdapter<FileItem> {

	private Context context;
	private LayoutInflater inflater;
	private String query;
	private List items = new ArrayList();

	/**
	 * Set by updateResults so that the next getCount call sends one more change notification.
	 */
	private AtomicBoolean dataChanged = new AtomicBoolean(false);

    public CloudFolderSearchTextViewAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override    
    public FileItem getItem(int position) {
        // Out-of-range positions return null, and getView leaves such a row unfilled.
        if(position >= 0 && position < items.size()) {
			return (FileItem)items.get(position);
		}
        return null;
    }

    @Override    
    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaces the contents rather than appending; null or empty matches just clear the list.
     */
    public void updateResults(String q, List matches) {
        query = q;
        items.clear();
        if(matches != null && matches.size() > 0) {
            items.addAll(matches);
        }
        dataChanged.set(true);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Only the first getCount call after an update sends the extra notification; then the flag
        // is reset.
        if(dataChanged.get()) {
            dataChanged.set(false);
            notifyDataSetChanged();
        }
        return items.size();
    }

    @Override    
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;

        // Recycled rows reuse the holder stored in their tag instead of looking the views up
        // again.
        if(convertView == null) {
            view = inflater.inflate(R.layout.file_copy_folder_search_autocomplete_item, parent, false);
            holder = new ViewHolder();
            holder.titleView = ((TextView)view.findViewById(R.id.text1));
            holder.subtitleView = ((TextView)view.findViewById(com.dalvero.myedit.R.id.text2));
            holder.iconView = ((ImageView)view.findViewById(R.id.locIconIv));
            view.setTag(holder);
        } else{
            view = convertView;
            holder = (ViewHolder)view.getTag();
        }

        FileItem item = this.getItem(position);
        if(item == null) {
            return view;        
        }
        if(holder == null) {
            return view; 
        }       
        holder.titleView.setText(item.name);

        // Only updateResults assigns query, and the search runs against the lowercased path, so a
        // match needs a lowercase query. For example, "photo" in "/Docs/Photos/Photo" is found at
        // 13, not 6, and characters 13 to 18 are drawn in opaque yellow.
        if(query.length() > 0) {
            // Highlight the last occurrence of the query inside the path
            int start = item.path.toLowerCase().lastIndexOf(query);
            if(start >= 0) {

                SpannableStringBuilder styledPath = new SpannableStringBuilder(item.path);
                int end = start + query.length();
                styledPath.setSpan(new ForegroundColorSpan(0xFFFFFF00), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.subtitleView.setText(styledPath);
            } else{
                holder.subtitleView.setText(item.path);
            }
        } else{
            holder.subtitleView.setText(item.path);
        }
       
        holder.iconView.setImageResource(R.drawable.new_file_copy_sdcard_green_64);

        return view;
    }

    class ViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView iconView;
    }
}
