/*
 * Adapter for a folder-search drop-down. The owning text view pushes each result list and keyword
 * through setSearchResults. getView turns each File into a row with its name, its full path with
 * the keyword highlighted, and an icon chosen by whether the path lies under the first non-primary
 * storage directory. Items live in this class's own list, and getItem, getCount and getItemId read
 * from it. Touching any row hides the soft keyboard of the attached text view.
 */
package org.test.flashtest.browser.copy;

import settings.AppSettings;

import android.content.Context;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.ThemeUtil;

import app.dialog.DialogHelper2;

public class FolderSearchAutoCompleteAdapter extends ArrayAdapter<File> {
	private AutoCompleteTextView textView;
	private Context context;
	/**
	 * Backing list for getItem and getCount; setSearchResults replaces it wholesale.
	 */
	private List items = new ArrayList();
	private LayoutInflater inflater;
	/**
	 * Set by setSearchResults; the next getCount clears it and calls notifyDataSetChanged once
	 * more.
	 */
	private AtomicBoolean dataChanged = new AtomicBoolean(false);
	private File baseFolder;
	
	private boolean lightTheme;
	private int themeIndex;
	private int highlightColor = 0xFF56D79B;
	private String keyword;
	
	public FolderSearchAutoCompleteAdapter(Context context, AutoCompleteTextView textView, int textViewResourceId){
		super(context, textViewResourceId);
		this.context = context;
		this.textView = textView;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		lightTheme = ThemeUtil.isUsingLightTheme(context);
		// The light theme passes 2 to the icon getters, otherwise 0.
		themeIndex = lightTheme?2:0;
		// Picks the first entry that is a directory and is not the primary external storage; paths
		// under it get the SD-card icon. If none qualifies, baseFolder stays null and every row
		// gets the phone icon.
		if(AppSettings.storageDirs.size() > 0){
			for(File f : AppSettings.storageDirs){
				if(FileUtil.isEqualsFile(f, Environment.getExternalStorageDirectory())){
					continue;
				}
				if(f.isDirectory()){
					baseFolder = new File(f.getAbsolutePath());
					break;
				}
			}
		}
	}

	@Override
	public File getItem(int position) {
		// Out-of-range positions return null instead of throwing, and getView checks for that.
		if(position < 0 || position >= items.size())
			return null;
		else
			return (File)items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
	
	public void setSearchResults(String keyword, List list){
		this.keyword = keyword;
		items.clear();
		items.addAll(list);
		dataChanged.set(true);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if(dataChanged.get()){
			dataChanged.set(false);
			this.notifyDataSetChanged();
		}
		return items.size();
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return super.getDropDownView(position, convertView, parent);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.file_copy_folder_search_autocomplete_item, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.text1);
			holder.subtitle = (TextView)convertView.findViewById(com.dalvero.myedit.R.id.text2);
			holder.icon = (ImageView)convertView.findViewById(R.id.locIconIv);
			holder.underline = convertView.findViewById(R.id.underlineView);
			convertView.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder)convertView.getTag();
		File entry = getItem(position);
		if (entry != null && holder != null) {
			holder.title.setText(entry.getName());
			// An empty keyword, used for short queries, shows the plain path. Otherwise the last
			// match in the lowercased path is coloured, but only if it starts after index 0. For
			// example, "doc" in "/sdcard/doc" is found at 8, so characters 8 to 10 are
			// highlighted.
			if(keyword.length() > 0){
				int index = entry.getAbsolutePath().toLowerCase().lastIndexOf(keyword);
				if(index > 0){
					SpannableStringBuilder sbb = new SpannableStringBuilder(entry.getAbsolutePath());
					sbb.setSpan(new ForegroundColorSpan(highlightColor), index, index+keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.subtitle.setText(sbb);
				}else {
					holder.subtitle.setText(entry.getAbsolutePath());
				}
			}else {
				holder.subtitle.setText(entry.getAbsolutePath());
			}
			if(baseFolder != null && entry.getAbsolutePath().startsWith(baseFolder.getAbsolutePath())){
				holder.icon.setImageResource(DialogHelper2.getSdCardIcon(themeIndex));
			}else {
				holder.icon.setImageResource(DialogHelper2.getPhoneIcon(themeIndex));
			}
			// Only the last row hides its separator line.
			if(position == items.size()-1) {
				holder.underline.setVisibility(View.GONE);
			}else {
				holder.underline.setVisibility(View.VISIBLE);
			}
		}
		
		// A new listener is set on every bind. Returning false lets the row still handle the touch
		// as a selection.
		convertView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
				}
				return false;
			}
		});
		return convertView;
	}
	
	class ViewHolder {
		TextView title;
		TextView subtitle;
		ImageView icon;
		View underline;
	}
}
