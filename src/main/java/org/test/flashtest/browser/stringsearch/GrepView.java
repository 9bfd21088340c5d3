/*
 * Shows grep-style search results in a list, one row per SearchResult, and passes row clicks and
 * long clicks to a single registered ItemCallback. GrepAdapter builds each row from the result's
 * file name, its index and its displayName, with matches highlighted through
 * StringSearch.highlight. Each constructor calls setupListeners, so the listeners exist however
 * the view is created, and they do nothing until setCallback supplies a receiver.
 */
package org.test.flashtest.browser.stringsearch;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.dalvero.zipperplus7v2.R;

import app.filelist4.SearchResult;

@Deprecated
public class GrepView extends ListView {

	/**
	 * Receiver for click and long-click positions; while null, clicks are ignored and long clicks
	 * are left unconsumed.
	 */
	private ItemCallback callback;

	public interface ItemCallback {
		public void onItemClicked(int position);

		public boolean onItemLongClicked(int position);
	}

	/**
	 * Rows reuse inflated views through a ViewHolder stored as the view tag, so findViewById runs
	 * only once per inflated row.
	 */
	public static class GrepAdapter extends ArrayAdapter<SearchResult> {
		private int textSize;
		private int contextBefore;
		private int contextAfter;
		private Pattern pattern;

		public GrepAdapter(Context context, int resource, int textViewResourceId, ArrayList list) {
			super(context, resource, textViewResourceId, list);
		}

		/**
		 * Call this before the list is shown, because getView reads these fields for every row it
		 * binds.
		 */
		public void setSearchParams(Pattern pattern, int contextBefore, int contextAfter, int textSize) {
			this.pattern = pattern;
			this.contextBefore = contextBefore;
			this.contextAfter = contextAfter;
			this.textSize = textSize;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = View.inflate(getContext(), R.layout.string_search_list_row, null);
				holder = new ViewHolder();
				holder.indexView = (TextView) convertView.findViewById(R.id.indexTv);
				holder.contentView = (TextView) convertView.findViewById(R.id.contentTv);
				holder.indexView.setTextColor(Color.BLACK);
				holder.contentView.setTextColor(Color.BLACK);
				// Text size is applied only when a row is first inflated, so a later
				// setSearchParams call changes only rows inflated after it.
				holder.indexView.setTextSize(textSize);
				holder.contentView.setTextSize(textSize);
				convertView.setTag(holder);
			}

			SearchResult info = getItem(position);
			// For example, a match in file "a.txt" with index 12 is labelled "a.txt(12)".
			String indexStr = info.file.getName() + "(" + info.index + ")";
			holder.indexView.setText(indexStr);
			holder.contentView.setText(StringSearch.highlight(info.displayName, pattern, contextBefore, contextAfter));

			return convertView;
		}

		static class ViewHolder {
			TextView indexView;
			TextView contentView;
		}
	}

	public GrepView(Context context) {
		super(context);

		setupListeners(context);
	}

	private void setupListeners(Context context) {
		setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				if (callback != null) {
					callback.onItemClicked(position);
				}
			}
		});
		// Returning true tells the ListView the long click was consumed; the callback's answer
		// decides this.
		setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
				if (callback != null) {
					return callback.onItemLongClicked(position);
				}
				// No callback means the long click is not handled, so the normal click path can
				// still run.
				return false;
			}
		});
	}

	public void setCallback(ItemCallback callback) {
		this.callback = callback;
	}

	public GrepView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupListeners(context);
	}

	public GrepView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupListeners(context);
	}
}
