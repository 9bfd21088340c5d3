/*
 * Shows a list of PopupItem entries as rows with text and an optional icon. Each inflated row
 * keeps a ViewHolder in its tag so that a recycled row skips the findViewById lookups. getView
 * reads each row's data through getItem and casts it to PopupItem, so the list must hold only
 * PopupItem objects.
 */
package org.test.flashtest.customview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.dalvero.zipperplus7v2.R;

public class ListPopupTextIconAdapter extends BaseAdapter {
	private Context context;
	private List items;

	public ListPopupTextIconAdapter(Context context, List items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end of the list return null instead of throwing, and getView
		// then leaves the row's old content in place.
		if (position < items.size())
			return items.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup itemLayout;
		ViewHolder viewHolder;
		if (convertView == null) {
			itemLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.simple_list_item_1_icon, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.text = (TextView) itemLayout.findViewById(R.id.text1);
			viewHolder.icon = (ImageView) itemLayout.findViewById(R.id.icon1);
			// Storing the holder in the tag lets the else branch recover the child views of a
			// recycled row directly.
			itemLayout.setTag(viewHolder);
		} else {
			itemLayout = (ViewGroup) convertView;
			viewHolder = (ViewHolder) itemLayout.getTag();
		}

		PopupItem popupItem = (PopupItem) getItem(position);
		if (popupItem != null) {
			viewHolder.text.setText(popupItem.text);
			// A zero or negative resource id clears the image, so a recycled row does not keep the
			// previous item's icon.
			if (popupItem.iconRes > 0) {
				viewHolder.icon.setImageResource(popupItem.iconRes);
			} else {
				viewHolder.icon.setImageBitmap(null);
			}
		}
		return itemLayout;
	}

	public static class ViewHolder {
		TextView text;
		ImageView icon;
	}

	public static class PopupItem {
		public String text;
		public int iconRes;
		public int flag;
		public boolean selected;

		/**
		 * This constructor leaves flag at 0.
		 */
		public PopupItem(String text, int iconRes) {
			this.text = text;
			this.iconRes = iconRes;
		}

		public PopupItem(String text, int iconRes, int flag) {
			this.text = text;
			this.iconRes = iconRes;
			this.flag = flag;
		}
	}
}
