/*
 * Adapts the FtpRemoteSiteActivity's displayedFiles list to list rows. The adapter holds no copy;
 * it reads and mutates the activity's list and state directly. The selection helpers change
 * FtpFile.selected in place, and every helper except clearSelection skips the "." and ".."
 * directory entries. getView builds each row from the activity's sortMode, viewMode,
 * selectedPosition, multiSelectMode and thumbNail. The activity's busy flag, set through
 * setRefreshPending, makes the next getCount call trigger a refresh.
 */
package org.nornevio.browser;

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

import java.util.ArrayList;
import java.util.Iterator;

import org.nornevio.FtpRemoteSiteActivity;
import org.dalvero.zipperplus7v2.R;

import ftp.FtpFile;

// FtpFile.type: 1 = file, 2 = directory
public class FolderListAdapter extends BaseAdapter {
	/**
	 * This activity owns the file list and all display state used here.
	 */
	private final FtpRemoteSiteActivity activity;
	
	/**
	 * These are reassigned on every getView call, so they only ever refer to the most recently
	 * bound row.
	 */
	private ImageView iconView;
	private TextView sizeView;
	private TextView nameView;
	private TextView infoView;
	private ImageView checkView;
	/**
	 * These colors are captured from the first bound name view and reapplied on every bind. This
	 * undoes the gold tint a recycled row may carry from a selected folder.
	 */
	private ColorStateList textColors = null;
	
	public FolderListAdapter(FtpRemoteSiteActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Only type 1 and type 2 entries are marked. Entries of any other type keep their current
	 * state.
	 */
	public void selectAll() {
		for (FtpFile item : (ArrayList<FtpFile>) activity.displayedFiles) {
			if (item.type == 2 ||
					item.type == 1) {
				String name = item.getName();
				if (item.type == 2 &&
						(name.equals(".") || name.equals("..")))
					continue;
				item.selected = true;
			}
		}
	}
	
	/**
	 * The result does not depend on the previous selection. Every non-dot file, meaning any type
	 * other than 2, becomes selected, and every directory becomes unselected. For example, a
	 * selected folder and an unselected file end up unselected and selected respectively.
	 */
	public void invertSelection() {
		for (FtpFile item : (ArrayList<FtpFile>) activity.displayedFiles) {
			String name = item.getName();
			if (item.type == 2 &&
					(name.equals(".") || name.equals("..")))
				continue;
			
			if (item.type != 2) {
				item.selected = true;
			} else {
				item.selected = false;
			}
		}
	}

	/**
	 * filter에 따라 선택 처리를 한다.
	 * 호출자 쪽에서 filter 값은 소문자로 변경해서 보내야 한다.
	 */
	public void selectByFilter(String sel, String prefix, String suffix, String contains) {
		// Each entry is first cleared, then selected if a non-empty filter matches its lowercased
		// name, checking prefix, then suffix, then contains. For example, prefix "img" selects
		// "IMG_01.jpg", because "img_01.jpg" starts with "img". If all three filters are empty,
		// everything ends up unselected. A sel value other than "all", "file" or "folder" changes
		// nothing.
		if ("all".equals(sel)) {
			for (FtpFile item : (ArrayList<FtpFile>) activity.displayedFiles) {
				String name = item.getName();
				if (item.type == 2 &&
						(name.equals(".") || name.equals(".."))) {
					continue;
				}
				item.selected = false;
				
				if (prefix.length() > 0 && item.getName().toLowerCase().startsWith(prefix))
					item.selected = true;
				else if (suffix.length() > 0 && item.getName().toLowerCase().endsWith(suffix))
					item.selected = true;
				else if (contains.length() > 0 && item.getName().toLowerCase().contains(contains))
					item.selected = true;			
			}
		} else if ("file".equals(sel)) {
			for (FtpFile item : (ArrayList<FtpFile>) activity.displayedFiles) {
				String name = item.getName();
				if (item.type == 2 &&
						(name.equals(".") || name.equals(".."))) {
					continue;
				}
				item.selected = false;
				// In "file" mode, directories are cleared but never selected.
				if (item.type == 2) {
					continue;
				}
				if (prefix.length() > 0 && item.getName().toLowerCase().startsWith(prefix))
					item.selected = true;
				else if (suffix.length() > 0 && item.getName().toLowerCase().endsWith(suffix))
					item.selected = true;
				else if (contains.length() > 0 && item.getName().toLowerCase().contains(contains))
					item.selected = true;			
			}
		} else if ("folder".equals(sel)) {
			for (FtpFile item : (ArrayList<FtpFile>) activity.displayedFiles) {
				String name = item.getName();
				if (item.type == 2 &&
						(name.equals(".") || name.equals(".."))) {
					continue;
				}
				item.selected = false;
				// In "folder" mode, non-directories are cleared but never selected.
				if (item.type != 2) {
					continue;
				}
				
				if (prefix.length() > 0 && item.getName().toLowerCase().startsWith(prefix))
					item.selected = true;
				else if (suffix.length() > 0 && item.getName().toLowerCase().endsWith(suffix))
					item.selected = true;
				else if (contains.length() > 0 && item.getName().toLowerCase().contains(contains))
					item.selected = true;			
			}
		}
	}
	
	/**
	 * Selects every directory other than "." and "..", and clears all other entries.
	 */
	public void selectFolders() {
		for (FtpFile item : (ArrayList<FtpFile>) activity.displayedFiles) {
			String name = item.getName();
			if (item.type == 2 &&
					(name.equals(".") || name.equals("..")))
				continue;
			if (item.type == 2) {
				item.selected = true;
			} else {
				item.selected = false;
			}
		}
	}
	
	/**
	 * The flag is consumed by the next getCount call.
	 */
	public void setRefreshPending(boolean flag) {
		activity.busy.set(flag);
	}
	
	public void clearSelection() {
		Iterator<FtpFile> iter = activity.displayedFiles.iterator();
		while(iter.hasNext()) {
			FtpFile ftpFile = iter.next();
			ftpFile.selected = false;
		}
	}
	
	@Override
	public int getCount() {
		// The flag is cleared before notifyDataSetChanged, so any getCount call that the refresh
		// triggers sees false and does not notify again.
		if (activity.busy.get()) {
			activity.busy.set(false);
			notifyDataSetChanged();
		}
		return activity.displayedFiles.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position returns null. getView then returns the row without filling it.
		if (position < 0 || position >= activity.displayedFiles.size())
			return null;
		return activity.displayedFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids change whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout view;
		// The layout is chosen only when a new row is inflated. A recycled row keeps the layout it
		// was created with, full-name when sortMode was 1.
		if (convertView == null) {
			int layout = R.layout.ftp_file_browser_item;
			if(activity.sortMode == 1)
				layout = R.layout.ftp_file_browser_item_fullname;
		
			view = (RelativeLayout)activity.layoutInflater.inflate( layout, parent, false);
		} else {
			view = (RelativeLayout) convertView;
		}
		FtpFile fInfo = (FtpFile) getItem(position);
		if (fInfo != null) {
			// fill file information
			if (!fInfo.infoFilled) {
				activity.fillFileInfo(fInfo, activity.sortMode);
			}
			
			if(fInfo.highlighted) {
				// viewMode is passed directly as the background color for highlighted rows.
				view.setBackgroundColor(activity.viewMode);
			} else {
				// The background is cleared so a recycled row does not keep another item's
				// highlight.
				if(view.getBackground() != null) {
					view.setBackgroundDrawable(null);
				}
			}

			iconView = (ImageView) view.findViewById(R.id.file_icon);
			sizeView = (TextView) view.findViewById(R.id.file_size);
			nameView = (TextView) view.findViewById(R.id.file_name);
			infoView = (TextView) view.findViewById(R.id.file_info);
			checkView = (ImageView) view.findViewById(R.id.file_selchk);
			
			if(textColors == null)
				textColors = nameView.getTextColors();
			
			nameView.setText(fInfo.displayName);
			nameView.setTextColor(textColors);
			
			// Files (type 1) get an icon chosen by mediaType, plus size and info text. Directories
			// (type 2) show info only. Any other type gets the unknown icon with no text.
			if (fInfo.type == 1) {
				activity.thumbNail.setImageDrawable(iconView, fInfo.mediaType);
				sizeView.setText(fInfo.sizeText);
				sizeView.setVisibility(View.VISIBLE);
				infoView.setText(fInfo.infoText);
				infoView.setVisibility(View.VISIBLE);
			} else if(fInfo.type == 2) {
				iconView.setImageDrawable(activity.thumbNail.mFolderDrawable);
				// The parent entry ".." shows neither size nor info.
				if(fInfo.getName().equals("..")) {
					sizeView.setVisibility(View.INVISIBLE);
					infoView.setVisibility(View.INVISIBLE);					
				} else {
					sizeView.setVisibility(View.INVISIBLE);
					infoView.setText(fInfo.infoText);
					infoView.setVisibility(View.VISIBLE);
					// The folder at the activity's selectedPosition gets a gold name. The reset
					// applied on each bind removes it once that row is reused for another item.
					if(activity.selectedPosition == position)
						nameView.setTextColor(0xFFC0AA2C);
				}
			} else {
				iconView.setImageDrawable(activity.thumbNail.mUnknownDrawable);
				sizeView.setVisibility(View.INVISIBLE);
				infoView.setVisibility(View.INVISIBLE);
			}

			// The check mark and the overlay appear only in multi-select mode. View.setForeground
			// requires API 23 (M), so on older devices only the check mark is shown.
			if(activity.multiSelectMode && fInfo.selected) {
				checkView.setVisibility(View.VISIBLE);

				// create color filter for selected items.
				final int highlightColor = ContextCompat.getColor(activity, R.color.file_selected_overlay);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					view.setForeground(new ColorDrawable(highlightColor));
				}
			} else {
				checkView.setVisibility(View.GONE);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					view.setForeground(null);
				}
			}
		}
		return view;
	}
	

}
