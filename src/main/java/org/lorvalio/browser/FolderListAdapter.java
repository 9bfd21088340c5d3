package org.lorvalio.browser;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import model.WebDavFile;

import org.dalvero.zipperplus7v2.R;
import org.lorvalio.WebDavRemoteSiteActivity;

/**
 * The rows of the WebDAV browser: the activity's shown items (selectedItems), with the same rows
 * and selection rules as the FTP browser's list. "." and ".." are never selected.
 */
public class FolderListAdapter extends BaseAdapter {
	private final WebDavRemoteSiteActivity activity;
	private boolean dataLoaded;
	private ColorStateList textColors = null;

	public FolderListAdapter(WebDavRemoteSiteActivity activity) {
		this.activity = activity;
	}

	@SuppressWarnings("unchecked")
	private List<WebDavFile> items() {
		return (List<WebDavFile>) activity.selectedItems;
	}

	private static boolean isDots(WebDavFile item) {
		return ".".equals(item.getName()) || "..".equals(item.getName());
	}

	public void selectAll() {
		for (WebDavFile item : items()) {
			if (!isDots(item))
				item.setChecked(true);
		}
	}

	public void deselectAll() {
		for (WebDavFile item : items())
			item.setChecked(false);
	}

	/** Selects every file and clears the folders. */
	public void selectFiles() {
		for (WebDavFile item : items()) {
			if (!isDots(item))
				item.setChecked(item.isFile());
		}
	}

	/** Selects every folder and clears the files. */
	public void selectFolders() {
		for (WebDavFile item : items()) {
			if (!isDots(item))
				item.setChecked(item.isDirectory());
		}
	}

	/**
	 * The select dialog's condition: among the items of the type ("all", "file" or "folder"), those
	 * whose lower-case name starts with prefix, ends with suffix or contains contains (empty
	 * conditions are skipped) are selected; the rest are cleared. Another type changes nothing.
	 */
	public void selectByCondition(String type, String prefix, String suffix, String contains) {
		if (!"all".equals(type) && !"file".equals(type) && !"folder".equals(type))
			return;
		for (WebDavFile item : items()) {
			if (isDots(item))
				continue;
			item.setChecked(false);
			if ("file".equals(type) && !item.isFile() || "folder".equals(type) && !item.isDirectory())
				continue;
			String name = item.getName().toLowerCase();
			if (prefix.length() > 0 && name.startsWith(prefix)
					|| suffix.length() > 0 && name.endsWith(suffix)
					|| contains.length() > 0 && name.contains(contains))
				item.setChecked(true);
		}
	}

	/** Set once a listing has been put in the list; until then the list shows no rows. */
	public void setDataLoaded(boolean loaded) {
		dataLoaded = loaded;
	}

	@Override
	public int getCount() {
		return dataLoaded ? items().size() : 0;
	}

	@Override
	public Object getItem(int position) {
		if (position < 0 || position >= items().size())
			return null;
		return items().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout view;
		if (convertView == null) {
			int layout = activity.sortMode == 1 ? R.layout.ftp_file_browser_item_fullname : R.layout.ftp_file_browser_item;
			view = (RelativeLayout) activity.inflater.inflate(layout, parent, false);
		} else {
			view = (RelativeLayout) convertView;
		}
		WebDavFile item = (WebDavFile) getItem(position);
		if (item == null)
			return view;
		if (!item.infoFilled)
			activity.fillFileInfo(item, activity.sortMode);

		ImageView iconView = (ImageView) view.findViewById(R.id.file_icon);
		TextView sizeView = (TextView) view.findViewById(R.id.file_size);
		TextView nameView = (TextView) view.findViewById(R.id.file_name);
		TextView infoView = (TextView) view.findViewById(R.id.file_info);
		ImageView checkView = (ImageView) view.findViewById(R.id.file_selchk);
		if (textColors == null)
			textColors = nameView.getTextColors();
		nameView.setText(item.displayName);
		nameView.setTextColor(item.highlighted ? 0xFFC0AA2C : textColors.getDefaultColor());

		if (item.isFile()) {
			activity.thumbNail.setImageDrawable(iconView, item.mediaType);
			sizeView.setText(item.sizeText);
			sizeView.setVisibility(View.VISIBLE);
			infoView.setText(item.dateText);
			infoView.setVisibility(View.VISIBLE);
		} else {
			iconView.setImageDrawable(activity.thumbNail.mFolderDrawable);
			sizeView.setVisibility(View.INVISIBLE);
			if ("..".equals(item.getName())) {
				infoView.setVisibility(View.INVISIBLE);
			} else {
				infoView.setText(item.dateText);
				infoView.setVisibility(View.VISIBLE);
			}
		}

		if (activity.multiSelectMode && item.isChecked()) {
			checkView.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				view.setForeground(new ColorDrawable(ContextCompat.getColor(activity, R.color.file_selected_overlay)));
		} else {
			checkView.setVisibility(View.GONE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				view.setForeground(null);
		}
		return view;
	}
}
