/*
 * Supplies file-name suggestions for a search box's drop-down list. updateItems loads one list
 * into both the master list (allItems) and the shown list (items), and SearchFilter narrows the
 * shown list by a case-insensitive substring match on each file's name. The filter always reads
 * allItems, so each query starts from the full set rather than from the previous result. Items
 * must be TextAlbumActivity.FileItem objects, because getView and the filter cast to that type.
 */
package org.test.flashtest.viewer.text.album;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;

public class SearchAutoCompleteAdapter extends BaseAdapter implements Filterable {
	private AtomicBoolean refreshPending = new AtomicBoolean(false);
	private Vector items = new Vector(); // все элементы которые необходимо показать
	private Vector allItems = new Vector(); // все элементы
	private ArrayList filteredItems = new ArrayList(); // элементы которые перешли в фильтр
	private SearchFilter filter;
	private LayoutInflater inflater = null;

	public SearchAutoCompleteAdapter(Context ctx) {
		filter = new SearchFilter();
		inflater = LayoutInflater.from(ctx);
	}

	/**
	 * Both lists get their own copies of the entries, so later changes to nitems do not reach the
	 * adapter; the pending flag makes the next getCount notify observers once more.
	 */
	public void updateItems(List nitems) {
		refreshPending.set(true);
		items.clear();
		items.addAll(nitems);
		allItems.clear();
		allItems.addAll(nitems);
		notifyDataSetChanged();
	}

	/**
	 * The flag is cleared before notifying, so a getCount call made again during that notification
	 * sees false and does not notify a second time.
	 */
	public int getCount() {
		boolean needsRefresh = refreshPending.get();
		if (needsRefresh) {
			refreshPending.set(false);
			notifyDataSetChanged();
		}
		return items.size();
	}

	public Filter getFilter() {
		return filter;
	}

	/**
	 * Positions outside the shown list give null instead of throwing.
	 */
	public Object getItem(int position) {
		if (position >= 0 && position < items.size()) {
			return items.get(position);
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_list_autocomplete, null);
			holder = new ViewHolder();
			holder.label = (TextView) convertView.findViewById(R.id.text1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		TextAlbumActivity.FileItem item = (TextAlbumActivity.FileItem) getItem(position);
		holder.label.setText(item.file.getName());

		return convertView;
	}

	class ViewHolder {
		TextView label;
	}

	private class SearchFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			ArrayList filteredItems = new ArrayList();
			// A null or empty query restores every item, so clearing the search box shows the
			// whole list again.
			if (constraint != null && constraint.length() > 0) {
				// Both sides are lowercased, so the query "Read" becomes "read" and matches the
				// name "ReadMe.txt" through "readme.txt".
				constraint = constraint.toString().toLowerCase();
				// Если в константе всё ещё что то осталось
				filteredItems.clear();
				for (TextAlbumActivity.FileItem item : (Vector<TextAlbumActivity.FileItem>) allItems) {
					if (item.file.getName().toLowerCase().contains(constraint)) {
						filteredItems.add(item);
					}
				}
				filterResults.count = filteredItems.size();
				filterResults.values = filteredItems;
			} else {
				filteredItems.clear();
				filteredItems.addAll(allItems);
				filterResults.count = filteredItems.size();
				filterResults.values = filteredItems;
			}
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The results list is this pass's own list, which is cleared right after this. The
			// copy into items must come before that clear, or the shown list would be emptied.
			items.clear();
			items.addAll((ArrayList) results.values);
			notifyDataSetChanged();
			((ArrayList) results.values).clear();
		}
	}

}
