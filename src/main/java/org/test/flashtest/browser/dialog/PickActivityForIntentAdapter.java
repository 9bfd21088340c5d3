/*
 * Backs a list of ActivityItem rows, each with a label and an icon. When a filter is set, each
 * label's last case-insensitive occurrence of the filter is highlighted, and the list scrolls to
 * the first item whose label contains it. setFilter stores the filter, redraws, stops any running
 * FilterTask and starts a new one for a non-empty filter. The task searches in the background and
 * on completion scrolls to its result.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;

public class PickActivityForIntentAdapter extends BaseAdapter {

	/**
	 * Caches the row's child views in the row's tag so getView can skip findViewById on reused
	 * rows.
	 */
	class ViewHolder {
		ImageView iconView;
		TextView labelView;
	}

	class FilterTask extends CommonTask3 {


		/**
		 * Returns the first index whose lowercased label contains the lowercased filter; with
		 * filter "Map" and labels ["Camera", "Maps"], the result is 1. Returns null for an empty
		 * filter, a stop, no match, or an error.
		 */
		protected Integer findMatchIndex(String... params) {
			try {
				if (params == null || params.length <= 0) return null;
				String filter = params[0];
				if (StringUtils.isNotNull(filter) == false) return null;
				filter = filter.toLowerCase();
				for (int i = 0; i < items.size(); i++) {
					// Checked on every item so that stopTask from a newer setFilter ends this scan
					// early.
					if (__isStop()) return null;
					PickActivityDialog.ActivityItem item = (PickActivityDialog.ActivityItem) items.get(i);
					String label = item.label;
					if (StringUtils.isNotNull(label) == false) continue;
					label = label.toLowerCase();
					if (label.contains(filter)) {
						return i;
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			return null;
		}

		/**
		 * Skips scrolling when the task was stopped, nothing matched, or the hosting activity is
		 * already destroyed; the finally block sets mUserCancelled in every case.
		 */
		protected void scrollToMatch(Integer result) {
			super.onPostExecute(result);
			try {
				if (__isStop() == true || result == null) return;

				if (context instanceof Activity) {
					Activity activity = (Activity) context;
					if (ActivityUtil.isActivityDestroyed(activity)) return;
				}

				// Places the matched row 10dp, converted to pixels, below the list's top edge.
				listView.setSelectionFromTop(result, (int) ScreenUtil.convertDpToPixel(10.0F));
			} catch (Exception e) {
				LogUtil.e(e);
			} finally {
				mUserCancelled.set(true);
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return findMatchIndex((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			scrollToMatch((Integer) result);
		}

	}

	private final Context context;
	private LayoutInflater inflater;
	private List items;
	private ListView listView;
	private String filter;
	private FilterTask filterTask;

	public PickActivityForIntentAdapter(Context context, ListView listView, List items) {
		this.context = context;
		this.listView = listView;
		this.items = items;

		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setFilter(final String filter) {
		this.filter = filter;
		notifyDataSetChanged();

		// Stops the previous search so its result cannot scroll the list after a newer filter has
		// been set.
		if (filterTask != null) filterTask.stopTask();
		if (StringUtils.isNotNull(filter)) {
			filterTask = new FilterTask();
			filterTask.startTask(new String[]{filter});
		}
	}

	@Override
	public int getCount() {
		return (items != null ? items.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		if (items != null && position >= 0 && position < items.size()) {
			return items.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup row = null;
		ViewHolder holder = null;
		if (convertView == null) {
			row = (ViewGroup) inflater.inflate(R.layout.pick_activities_list_item, parent, false);
			holder = new ViewHolder();
			holder.labelView = (TextView) row.findViewById(R.id.appNameTv);
			holder.iconView = (ImageView) row.findViewById(R.id.appIconIv);
			row.setTag(holder);
		} else {
			row = (ViewGroup) convertView;
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			PickActivityDialog.ActivityItem item = (PickActivityDialog.ActivityItem) getItem(position);
			if (item != null) {
				if (StringUtils.isNotNull(filter)) {
					String itemLabel = item.label;
					if (StringUtils.isNotNull(itemLabel)) {
						SpannableStringBuilder ssb = new SpannableStringBuilder(itemLabel);
						int start = 0;
						if (filter.length() >= 0) {
							String itemLabelLower = itemLabel.toLowerCase();
							String filterLower = filter.toLowerCase();
							// Highlights the last occurrence, while findMatchIndex only tests
							// containment; for label "Map Maps" and filter "map", start is 4 and
							// the span covers 4 to 7.
							start = itemLabelLower.lastIndexOf(filterLower);
							if (start >= 0) {
								ssb.setSpan(new BackgroundColorSpan(0xFFEAE646), start, start + filterLower.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								ssb.setSpan(new ForegroundColorSpan(0xFF606060), start, start + filterLower.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

								holder.labelView.setText(ssb);
							} else {
								holder.labelView.setText(item.label);
							}
						} else {
							holder.labelView.setText(item.label);
						}
					} else {
						holder.labelView.setText(item.label);
					}
				} else {
					holder.labelView.setText(item.label);
				}

				// The icon is set whether or not a filter is active; any exception is logged, and
				// the row is returned as it stands.
				holder.iconView.setImageDrawable(item.icon);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}

		return row;
	}
}
