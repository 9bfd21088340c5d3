/*
 * Shows recently used files in a ListView and gives each row an icon or thumbnail chosen by file
 * type. bind must run first. It stores the activity and finds the list and empty views, builds the
 * display options and attaches the adapter and click listeners, then starts a read task that is
 * handed this page. The adapter is built on the shared items vector, and list refreshes are put
 * off through a flag that getCount checks. unbind stops the task and the image loader.
 */
package org.test.flashtest.browser.history;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import settings.AppSettings;
import model.FileItem;

import imageoptions.DisplayOptionsFactory;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.HistoryActivity;
import org.test.flashtest.browser.history.task.ReadRecentFileListTask;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;

import app.image.DisplayOptions;
import app.image.ImageLoader;

/**
 * 최근 사용된 히스토리 화면
 */
public class MeidaRecentFileListPage implements View.OnClickListener{

	public HistoryActivity activity;

	/**
	 * The adapter is constructed on this same vector, so the rows follow its contents; it is
	 * public, so the read task, which receives this page, can reach it.
	 */
	public Vector<FileItem> items = new Vector<FileItem>();
	public SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayOptions imageOptions;
    private DisplayOptions videoOptions; 
    private DisplayOptions audioOptions;
	
	public DataAdapter adapter;
	private ListView listView;
	private View emptyView;	
	private ReadRecentFileListTask readTask;
	
	/**
	 * The null check on imageOptions alone guards all three option sets, since they are assigned
	 * together; a later bind reuses them.
	 */
	private void initOptions() {
		if(imageOptions == null) {
			DisplayOptions.ImageOptionsBuilder builder = new DisplayOptions.ImageOptionsBuilder();
			imageOptions = builder.cacheInMemory().cacheOnDisk().considerExifParams(true).build();
        	videoOptions = DisplayOptionsFactory.createVideoOptions();
        	audioOptions = DisplayOptionsFactory.createAudioOptions();
		}
	}
	
	private void setupList() {
		adapter = new DataAdapter(activity, R.layout.search_list_row, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				if(position > -1) {
					FileItem fi = adapter.getItem(position);
					if(fi != null) {
						File f = new File(fi.path);
						// Only existing regular files are opened; directories and entries whose
						// file has gone are ignored without feedback.
						if(f.exists() && f.isFile()) {
							activity.openFile(fi, f);
						}
					}
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
				if(position > -1) {
					FileItem fi = adapter.getItem(position);
					if(fi != null) {
						activity.showItemMenu(fi, -1);
					}
				}
				// Returning true consumes the long press, so the normal item click does not also
				// fire.
				return true;
			}
		});
		
	}
	
	/**
	 * setupList uses listView, so the views must be looked up before it runs; the read task starts
	 * last, after the adapter is attached.
	 */
	public void bind(HistoryActivity activity, View view) {
		this.activity = activity;
		
		listView = (ListView)view.findViewById(R.id.list);
		emptyView = view.findViewById(R.id.emptyView);
		
		initOptions();
		setupList();
		
		readTask = new ReadRecentFileListTask(this);
		readTask.startTask(new Void[0]);
	}
	
	/**
	 * The null checks let unbind run even when bind never did.
	 */
	public void unbind() {
		if(readTask != null) {
			readTask.stopTask();
		}
		if(adapter != null) {
			adapter.cancelImageLoads();
		}
	}
	
	
	public class DataAdapter extends ArrayAdapter<FileItem> {
		// avoid notifyDataSetChanged can be called constantly
		AtomicBoolean pendingRefresh = new AtomicBoolean(false);
		LayoutInflater inflater;
		private FileThumbNail thumbnails;
		public DataAdapter(Activity activity, int layoutResourceId, List<FileItem> files) {
			super(activity, layoutResourceId, files);
			inflater = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			thumbnails = FileThumbNail.create(activity);
		}

		// 진행 중인 썸네일 로딩 중지
		public void cancelImageLoads() {
			imageLoader.stop();
		}
		
		
		/**
		 * Records whether a refresh is wanted and sets the empty view from the base count, which
		 * does not trigger that refresh.
		 */
		public void updateEmptyView(boolean notifyChanged) {
			pendingRefresh.set(notifyChanged);
			if(super.getCount() > 0) {
				emptyView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * The flag is cleared before notifyDataSetChanged. The list may call getCount again while
		 * handling the change, and it must not notify a second time.
		 */
		@Override
		public int getCount() {
			// avoid notifyDataSetChanged being called numerous times
			if(pendingRefresh.get()) {
				pendingRefresh.set(false);
				notifyDataSetChanged();
			}
			return super.getCount();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = null;
			ListRowHolder holder = null;
			// A value of 0 picks the short row layout and any other value picks the full-name one;
			// recycled rows keep the layout they were inflated with.
			int nameDisplayMode = AppSettings.getInstance().fileNameDisplayType;
			if (convertView == null) {
				if(nameDisplayMode == 0) {
					rowView = (RelativeLayout)inflater.inflate(R.layout.search_list_row, parent, false);
				} else {
					rowView = (RelativeLayout)inflater.inflate(R.layout.search_list_row_fullname, parent, false);
				}
				holder = new ListRowHolder();
				holder.icon = (ImageView) rowView.findViewById(R.id.file_icon);
				holder.name = (TextView) rowView.findViewById(R.id.file_name);
				holder.path = (TextView) rowView.findViewById(R.id.file_path);
				holder.size = (TextView) rowView.findViewById(R.id.file_size);
				holder.selectCheck = (ImageView)rowView.findViewById(R.id.file_selchk);
				rowView.setTag(holder);
			} else {
				rowView = (RelativeLayout)convertView;
				holder = (ListRowHolder)rowView.getTag();
			}
			
			FileItem fi = null;
			try {
				// The bound check uses the base count, and the catch covers the vector shrinking
				// between that check and getItem.
				if(position < super.getCount()){
					fi = getItem(position);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				LogUtil.e(e);
			}
			
			if (fi != null) {
				fi.position = position; 
				// The position is tagged on the icon so that image loads started for an earlier
				// use of a recycled row can be told apart.
				holder.icon.setTag(Integer.valueOf(position));
				holder.icon.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));
				if (fi.type == 2) {
					holder.icon.setImageDrawable(thumbnails.mFolderDrawable);
				} else {
					// 아직 판별되지 않은 파일 형식은 확장자로 결정
					if (fi.type == -1) {
						// For example, "Photo.JPG" gives index 5 and the extension "jpg" from the
						// lowercased name. "archive." (dot last) and "README" (no dot) both fall
						// to type 0.
						int index = fi.name.lastIndexOf('.');
						if (index >= 0 && index < fi.name.length()-1) {
							String tmp = fi.name.toLowerCase();
							fi.type = FileUtil.getMediaTypeFromExtension(tmp.substring(index + 1), tmp);
						} else {
							fi.type = 0;
						}
					}
					// The high nibble selects the group: 16 for images, 48 for audio, 64 for
					// video. For example, 0x12 & 0xf0 is 0x10, which is 16. Type 35 is 0x23, whose
					// nibble matches none of these, so it has its own exact check.
					if ((fi.type&0xf0) == 16) {
						// A bitmap still held by the soft reference is reused; once it has been
						// cleared, the placeholder is shown and the image is loaded again.
						if(fi.thumbnailRef != null && fi.thumbnailRef.get() != null) {
							holder.icon.setImageBitmap(fi.thumbnailRef.get());
						} else {
							holder.icon.setImageDrawable(thumbnails.mImgFileDrawable);
							// Only exact type 16 is size-limited, to files of at most 1,048,576
							// bytes; other image subtypes always load.
							if(fi.type == 16) {
								// 1MB 이하일 때만 썸네일 로딩
								if(fi.file.length() <= (1024*1024)) {
									Uri uri = Uri.fromFile(fi.file);
									imageLoader.displayImage(uri.toString(), holder.icon, imageOptions, position, null);
								}
							} else {
								Uri uri = Uri.fromFile(fi.file);
								imageLoader.displayImage(uri.toString(), holder.icon, imageOptions, position, null);
							}
						}
					} else if((fi.type&0xf0) == 48) {
						holder.icon.setImageDrawable(thumbnails.mAudioFileDrawable);
						Uri uri = Uri.fromFile(fi.file);
						imageLoader.displayAudio(uri.toString(), holder.icon, audioOptions, position, null);
					} else if((fi.type&0xf0) == 64) {
						holder.icon.setImageDrawable(thumbnails.mVideoFileDrawable);
						// Video frames are requested only when the factory returned options.
						if(videoOptions != null) {	
							Uri uri = Uri.fromFile(fi.file);
							imageLoader.displayVideoFrame(uri.toString(), holder.icon, videoOptions, position, null);
						}
					} else if(fi.type == 35) {
						if(fi.apkIcon != null) {
							holder.icon.setImageDrawable(fi.apkIcon);
						} else {
							holder.icon.setImageDrawable(thumbnails.mApkFileDrawable);
							imageLoader.displayApkIcon(null, activity.getPackageManager(), fi.path, holder.icon, 
									imageOptions, position, null);
						}
					} else {
						thumbnails.setImageDrawable(holder.icon, fi.type);
					}					
				}
				if(nameDisplayMode == 1) {
					String name = fi.name;
					// A max length of 0 or less turns truncation off. With a max of 10,
					// "holiday_photo_2.png" (19 chars) becomes "holiday_ph...".
					if(AppSettings.getInstance().fileNameDisplayMaxLen >0 && name != null && name.length() > AppSettings.getInstance().fileNameDisplayMaxLen) {
						name = name.substring(0, AppSettings.getInstance().fileNameDisplayMaxLen) + "...";
						holder.name.setText(name);
					} else {
						holder.name.setText(fi.name);
					}					
				} else {
					holder.name.setText(fi.name);
				}
				holder.size.setText(fi.sizeText);
				holder.path.setText(fi.path);
				holder.path.setSelected(true);
				// This page never shows the selection check.
				holder.selectCheck.setVisibility(View.GONE);
			}
			return rowView;
		}
	}
	
	/**
	 * Holds a row's child views in its tag, so recycled rows skip findViewById.
	 */
	static class ListRowHolder {
		ImageView icon;
		TextView name;
		TextView size;
		TextView path;
		ImageView selectCheck;
	}

	
	/**
	 * List taps go through the item listeners set in setupList, not through this method.
	 */
	@Override
	public void onClick(View v) {
		
	}
	
	
}
