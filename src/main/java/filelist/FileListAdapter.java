/*
 * Shows a mixed list of CacheEntry and ThumbnailItem objects in a RecyclerView, either as a grid
 * or as a list, with type icons, thumbnails loaded in the background by ImageLoader, highlighting
 * of a filter string and a selected state. onCreateViewHolder picks the layout from the
 * RecyclerView's layout manager and records listMode. onBindViewHolder then sends each position to
 * bindFileItem or bindEntryItem, depending on the element's class. Each bind stores the position
 * as the item view's tag, and onClick and onLongClick read it back to pass the element to the
 * registered listeners. setFilter refreshes the list after a short delay by posting
 * NotifyChangeTask, while the selection methods change flags and refresh at once.
 */
package filelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import device.DeviceUtil;

import app.filedata.ThumbnailItem;
import app.filedata.ViewerSettings;
import app.grid.CacheEntry;
import app.image.DisplayOptions;
import app.image.ImageLoader;

import imageoptions.OptionsFactory;

import org.dalvero.astrotheme.sub.FileListFragmentResource;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.ActivityHelper;
import org.test.flashtest.util.FileNameUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtil;

public class FileListAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Called from onClick with the clicked item view, its bound position and the element at that
	 * position in items.
	 */
	public interface OnItemClickListener {
		public void onItemClick(View itemView, int pos, Object item);
	}

	/**
	 * Called from onLongClick, which returns this method's result, so returning true consumes the
	 * long press.
	 */
	public interface OnItemLongClickListener {
		public boolean onItemLongClick(View itemView, int pos, Object item);
	}

	/**
	 * Holds CacheEntry and ThumbnailItem elements mixed together; elements of any other class are
	 * kept and counted but never drawn or selected. This one list instance is kept for the
	 * adapter's whole life, and setItems only refills it.
	 */
	private ArrayList items = new ArrayList();
	private Context context;
	private FileListFragmentResource resources;

	private RecyclerView recyclerView;
	private DisplayOptions thumbnailOptions;
	private DisplayOptions videoOptions;
	private DisplayOptions iconOptions;
	private OnItemClickListener itemClickListener;
	private OnItemLongClickListener itemLongClickListener;
	private ImageLoader imageLoader;
	/**
	 * Lowercased and trimmed by setFilter, and matched against lowercased names during binding;
	 * null or empty turns highlighting off.
	 */
	private String filterText;
	/**
	 * Only a starting value; the constructor replaces it with the app_primary color resource.
	 */
	private int highlightColor = 0xff8dfd73;
	/**
	 * Stays null if creating it in the constructor threw, and bindEntryItem then skips formatting.
	 */
	private NumberFormat numberFormat;
	/**
	 * Set each time a holder is created and read later by bindEntryItem, so it reflects the most
	 * recently created layout.
	 */
	private boolean listMode = false;
	private final LayoutInflater inflater;
	/**
	 * A single instance, so setFilter can cancel the pending run with removeCallbacks before
	 * posting it again.
	 */
	private NotifyChangeTask notifyTask;

	public FileListAdapter(Context context, RecyclerView recyclerView, FileListFragmentResource resources) {
		this.imageLoader = ImageLoader.getInstance();
		this.context = context;
		this.recyclerView = recyclerView;
		this.resources = resources;

		this.inflater = LayoutInflater.from(context);
		this.notifyTask = new NotifyChangeTask();
		highlightColor = ContextCompat.getColor(context, R.color.app_primary);

		try {
			// A US locale gives comma grouping, for example 12345 is formatted as "12,345",
			// whatever the device's language.
			this.numberFormat = NumberFormat.getNumberInstance(Locale.US);
		} catch (Exception e) {
			LogUtil.logException(e);
		}

		initOptions();
	}

	/**
	 * Builds the three option sets once; the null check on thumbnailOptions makes a repeated call
	 * do nothing. Thumbnails are cached in memory and on disk and take EXIF parameters into
	 * account.
	 */
	private void initOptions() {
		if (this.thumbnailOptions == null) {
			thumbnailOptions = new DisplayOptions.ImageOptionsBuilder()
					.cacheInMemory()
					.cacheOnDisk()
					.considerExifParams(true)
					.build();

			videoOptions = OptionsFactory.createVideoOptions();

			iconOptions = OptionsFactory.createIconOptions();
		}
	}

	/**
	 * Binds a CacheEntry. The method first sets a placeholder icon by kind, then the name with any
	 * filter highlight, then the tags and selected state. After that it runs the kind-specific
	 * branch that may start a background load, and finally it wires the click handlers.
	 */
	private void bindFileItem(final ItemViewHolder holder, final int position, CacheEntry entry) {
		entry.exifOrientation = position;
		// File details are filled in by FileNameUtil on every bind, except while the entry's
		// loading flag is set.
		if (!entry.loading)
			FileNameUtil.fillFileInfo(context, entry, false, ViewerSettings.getInstance().tabWidth);

		// This sets an icon right away so that a recycled view never shows the previous row's
		// image; the kind branches below may replace it.
		if (entry.kind == 2) {
			holder.thumbView.setImageDrawable(this.resources.settings.folderIcon);
		} else if (entry.kind == 1) {
			holder.thumbView.setImageDrawable(this.resources.settings.fileIcon);
		} else {
			holder.thumbView.setImageDrawable(this.resources.settings.otherIcon);
		}

		// Only the first match is highlighted. For example, filter "doc" on "MyDoc.txt" gives
		// indexOf 2 in "mydoc.txt", so characters 2 to 5, "Doc", get the highlight background and
		// white text.
		if (StringUtil.isNotEmpty(this.filterText)) {
			int start = entry.displayName.toLowerCase().indexOf(this.filterText);
			if (start != -1) {
				int end = start + this.filterText.length();
				SpannableStringBuilder ss = new SpannableStringBuilder(entry.displayName);
				ss.setSpan(new BackgroundColorSpan(highlightColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new ForegroundColorSpan(0xffffffff), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.nameView.setText(ss);
			} else {
				holder.nameView.setText(entry.displayName);
			}
		} else {
			holder.nameView.setText(entry.displayName);
		}

		// The plain tag carries the position for onClick and onLongClick. The keyed tags let other
		// code find the holder and the thumbnail's bound position from the views.
		holder.itemView.setTag(position);
		holder.itemView.setTag(R.id.itemViewHolder, holder);
		// The selected state switches the StateListDrawable background set up in
		// onCreateViewHolder.
		holder.itemView.setSelected(entry.isPending);
		holder.thumbView.setTag(R.id.thumbImageUniversalLoader, position);

		// The high four bits of index choose the loader. For example, index 19 gives 19 & 0xf0 =
		// 16, the image branch; 0x30 goes to the audio branch and 0x40 to the video branch; 35 is
		// checked on its own. setTypeIcon first puts in a type icon that a finished load replaces.
		if (entry.kind == 1) {
			// thumbnail image
			this.resources.settings.setTypeIcon(holder.thumbView, entry.index);

			if ((entry.index & 0xf0) == 16) {
				if (entry.bitmap != null) {
					holder.thumbView.setImageBitmap(entry.bitmap);
				} else if (entry.index != 21 && (entry.index != 16 || entry.file.length() <= (1 << 20))) {
					// no thumbnail for type 21, nor for type 16 over 1MB
					Uri fileUri = Uri.fromFile(entry.file);
					// The size limit is 1 << 20 = 1,048,576 bytes and applies only to index 16;
					// other indices in the 16 group load whatever their size.
					this.imageLoader.displayImageView(fileUri.toString(), holder.thumbView, thumbnailOptions, position, null);
				}

			} else if ((entry.index & 0xf0) == 48) {
				if (entry.bitmap != null) {
					holder.thumbView.setImageBitmap(entry.bitmap);
				} else {
					Uri fileUri = Uri.fromFile(entry.file);
					this.imageLoader.displayAudio(fileUri.toString(), holder.thumbView, iconOptions, position, null);
				}
			} else if ((entry.index & 0xf0) == 64) {
				// videoOptions comes from OptionsFactory; when it is null no video frame is
				// requested and the type icon stays.
				if (videoOptions != null) {
					Uri fileUri = Uri.fromFile(entry.file);
					this.imageLoader.displayVideoFrame(fileUri.toString(), holder.thumbView, videoOptions, position, null);
				}
			} else if (entry.index == 35) {
				// A cached drawable is used directly. Otherwise apkIcon is shown while
				// displayApkIcon reads the icon through the PackageManager from the entry's
				// absolute path.
				if (entry.bitmapDrawable != null) {
					holder.thumbView.setImageDrawable(entry.bitmapDrawable);
				} else {
					holder.thumbView.setImageDrawable(this.resources.settings.apkIcon);
					this.imageLoader.displayApkIcon(null, context.getPackageManager(), entry.absolutePath, holder.thumbView, thumbnailOptions, position, null);
				}
			}

			if (holder.sizeView != null) {
				holder.sizeView.setText(entry.folderPath);
				holder.sizeView.setVisibility(View.VISIBLE);
			}
			if (holder.infoView != null) {
				holder.infoView.setText(entry.cacheKey);
				holder.infoView.setVisibility(View.VISIBLE);
			}
		} else if (entry.kind == 2) {
			holder.thumbView.setImageDrawable(this.resources.settings.folderIcon);
			if (holder.sizeView != null) {
				// A rotation of -1 hides the count but keeps the row layout; any other value is
				// shown as a count, for example 12 becomes "12 Items".
				if (entry.rotation == -1) {
					holder.sizeView.setVisibility(View.INVISIBLE);
				} else {
					holder.sizeView.setText(entry.rotation + " Items");
					holder.sizeView.setVisibility(View.VISIBLE);
				}
			}
			if (holder.infoView != null) {
				holder.infoView.setText(entry.cacheKey);
				holder.infoView.setVisibility(View.VISIBLE);
			}
		} else {
			holder.thumbView.setImageDrawable(this.resources.settings.otherIcon);
			if (holder.sizeView != null) {
				holder.sizeView.setVisibility(View.INVISIBLE);
			}
			if (holder.infoView != null) {
				holder.infoView.setVisibility(View.INVISIBLE);
			}
		}

		// Handlers are attached only if a listener exists when the row is bound, so a listener set
		// later takes effect only on rows bound after that.
		if (this.itemClickListener != null) {
			holder.itemView.setOnClickListener(this);
		}

		if (itemLongClickListener != null) {
			holder.itemView.setOnLongClickListener(this);
		}
	}

	/**
	 * Binds a ThumbnailItem. The steps match bindFileItem, but a display title is cut to fit,
	 * folders get a preview from previewFile, and cached bitmaps are read from thumbnailRef.
	 */
	private void bindEntryItem(final ItemViewHolder holder, final int position, ThumbnailItem item) {
		item.orientation = position;
		// An empty title marks an item not yet filled in. The title is set from the name right
		// after this, so FileNameUtil runs only on the first bind of an item with a non-empty
		// name.
		if (TextUtils.isEmpty(item.title)) {
			FileNameUtil.fillThumbInfo(context, item, false, ViewerSettings.getInstance().tabWidth);
		}

		// A list layout with tabWidth 1 cuts names to maxNameLength, where 0 or less means no
		// limit. A grid layout cuts at 15 characters, so "holiday_pictures.jpg" (20 characters)
		// becomes "holiday_picture...". A list layout with any other tabWidth shows the full name.
		item.title = item.name;
		if (listMode && ViewerSettings.getInstance().tabWidth == 1) {
			if (ViewerSettings.getInstance().maxNameLength > 0 && item.name.length() > ViewerSettings.getInstance().maxNameLength) {
				item.title = item.name.substring(0, ViewerSettings.getInstance().maxNameLength) + "...";
			}
		} else {
			if (!listMode && item.name.length() > 15) {
				item.title = item.name.substring(0, 15) + "...";
			}
		}

		// markView exists only in the list layout, so the null checks cover grid rows.
		if (item.index == 2) {
			holder.thumbView.setImageDrawable(this.resources.settings.folderIcon);
			if (holder.markView != null)
				holder.markView.setVisibility(View.VISIBLE);
		} else {
			holder.thumbView.setImageDrawable(this.resources.settings.fileIcon);
			if (holder.markView != null)
				holder.markView.setVisibility(View.GONE);
		}

		// The filter is matched against the shortened title, so a match that falls only in the
		// cut-off part of the name is not highlighted.
		if (StringUtil.isNotEmpty(this.filterText)) {
			int start = item.title.toLowerCase().indexOf(this.filterText);
			if (start != -1) {
				int end = start + this.filterText.length();
				SpannableStringBuilder ss = new SpannableStringBuilder(item.title);
				ss.setSpan(new BackgroundColorSpan(highlightColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new ForegroundColorSpan(0xffffffff), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.nameView.setText(ss);
			} else {
				holder.nameView.setText(item.title);
			}
		} else {
			holder.nameView.setText(item.title);
		}

		holder.itemView.setTag(position);
		holder.itemView.setTag(R.id.itemViewHolder, holder);
		holder.itemView.setSelected(item.selected);
		holder.thumbView.setTag(R.id.thumbImageUniversalLoader, position);

		// For folders, the high four bits of viewType choose a placeholder icon and a loader for
		// previewFile, the file used as the folder's preview; other values show the plain folder
		// icon.
		if (item.index == 2) {
			// folder preview thumbnail
			if ((item.viewType & 0xf0) == 16) {
				holder.thumbView.setImageDrawable(this.resources.settings.imageIcon);
				Uri fileUri = Uri.fromFile(item.previewFile);
				this.imageLoader.displayImageView(fileUri.toString(), holder.thumbView, thumbnailOptions, position, null);
			} else if ((item.viewType & 0xf0) == 48) {
				holder.thumbView.setImageDrawable(this.resources.settings.audioIcon);
				Uri fileUri = Uri.fromFile(item.previewFile);
				this.imageLoader.displayAudio(fileUri.toString(), holder.thumbView, iconOptions, position, null);
			} else if ((item.viewType & 0xf0) == 64) {
				holder.thumbView.setImageDrawable(this.resources.settings.videoIcon);
				if (videoOptions != null) {
					Uri fileUri = Uri.fromFile(item.previewFile);
					this.imageLoader.displayVideoFrame(fileUri.toString(), holder.thumbView, videoOptions, position, null);
				}
			} else {
				holder.thumbView.setImageDrawable(this.resources.settings.folderIcon);
			}

			if (holder.sizeView != null) {
				// The count is formatted only once and stored in extra. For example, width 1500
				// becomes "1,500", and later binds reuse that text.
				if (TextUtils.isEmpty(item.extra) && item.width > 0 && this.numberFormat != null) {
					item.extra = this.numberFormat.format(item.width);
				}
				holder.sizeView.setText(item.extra);
				holder.sizeView.setVisibility(View.VISIBLE);
			}
			if (holder.infoView != null) {
				holder.infoView.setText(item.subtitle);
				holder.infoView.setVisibility(View.VISIBLE);
			}
		} else {
			if ((item.index & 0xf0) == 16) {
				// A missing reference, or one whose bitmap is no longer held, falls back to a
				// placeholder and a new load; otherwise the held Bitmap is shown without loading.
				if (item.thumbnailRef == null || item.thumbnailRef.get() == null) {
					holder.thumbView.setImageDrawable(this.resources.settings.imageIcon);

					// The same rule as in bindFileItem: index 21 never loads, and index 16 loads
					// only up to 1,048,576 bytes.
					if (item.index != 21 && (item.index != 16 || item.sourceFile.length() <= (1 << 20))) {
						// no thumbnail for type 21, nor for type 16 over 1MB
						Uri fileUri = Uri.fromFile(item.sourceFile);
						this.imageLoader.displayImageView(fileUri.toString(), holder.thumbView, thumbnailOptions, position, null);
					}

				} else {
					holder.thumbView.setImageBitmap((Bitmap) item.thumbnailRef.get());
				}
			} else if ((item.index & 0xf0) == 48) {
				if (item.thumbnailRef == null || item.thumbnailRef.get() == null) {
					holder.thumbView.setImageDrawable(this.resources.settings.audioIcon);
					Uri fileUri = Uri.fromFile(item.sourceFile);
					this.imageLoader.displayAudio(fileUri.toString(), holder.thumbView, iconOptions, position, null);
				} else {
					holder.thumbView.setImageBitmap((Bitmap) item.thumbnailRef.get());
				}
			} else if ((item.index & 0xf0) == 64) {
				// Video rows check no cached bitmap; every bind shows videoIcon and asks for a
				// frame again.
				holder.thumbView.setImageDrawable(this.resources.settings.videoIcon);
				if (videoOptions != null) {
					Uri fileUri = Uri.fromFile(item.sourceFile);
					this.imageLoader.displayVideoFrame(fileUri.toString(), holder.thumbView, videoOptions, position, null);
				}
			} else if (item.index == 35) {
				if (item.drawable != null) {
					holder.thumbView.setImageDrawable(item.drawable);
				} else {
					holder.thumbView.setImageDrawable(this.resources.settings.apkIcon);
					this.imageLoader.displayApkIcon(null, context.getPackageManager(), item.path, holder.thumbView, thumbnailOptions, position, null);
				}
			} else {
				// Any index not handled above gets only its type icon from setTypeIcon.
				this.resources.settings.setTypeIcon(holder.thumbView, item.index);
			}
			if (holder.sizeView != null) {
				holder.sizeView.setText(item.extra);
				holder.sizeView.setVisibility(View.VISIBLE);
			}
			if (holder.infoView != null) {
				holder.infoView.setText(item.subtitle);
				holder.infoView.setVisibility(View.VISIBLE);
			}
		}

		if (itemClickListener != null) {
			holder.itemView.setOnClickListener(this);
		}

		if (itemLongClickListener != null) {
			holder.itemView.setOnLongClickListener(this);
		}
	}

	/**
	 * Each element class keeps its selected flag in a different field: isPending for CacheEntry
	 * and selected for ThumbnailItem. Other elements are skipped. The full refresh updates the
	 * backgrounds of the visible rows.
	 */
	public void deselectAll() {
		Iterator iter = items.iterator();
		while (iter.hasNext()) {
			Object entry = iter.next();
			if (entry instanceof CacheEntry) {
				((CacheEntry) entry).isPending = false;
			} else if (entry instanceof ThumbnailItem) {
				((ThumbnailItem) entry).selected = false;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the backing list itself; changing it directly sends no change notification.
	 */
	public ArrayList getItems() {
		return items;
	}

	/**
	 * Counts by the same class-specific flags as deselectAll; elements of other classes never
	 * count.
	 */
	public int getSelectedCount() {
		int i = 0;
		Iterator iter = items.iterator();
		while (iter.hasNext()) {
			Object entry = iter.next();
			if (entry instanceof CacheEntry) {
				if (((CacheEntry) entry).isPending) {
					i++;
				}
			} else if (entry instanceof ThumbnailItem) {
				if (((ThumbnailItem) entry).selected) {
					i++;
				}
			}
		}
		return i;
	}

	/**
	 * Returns a new list of the selected elements in display order; changes to it do not affect
	 * the adapter.
	 */
	public ArrayList getSelectedItems() {
		ArrayList arr = new ArrayList();
		Iterator iter = items.iterator();
		while (iter.hasNext()) {
			Object entry = iter.next();
			if (entry instanceof CacheEntry) {
				if (((CacheEntry) entry).isPending) {
					arr.add(entry);
				}
			} else if (entry instanceof ThumbnailItem) {
				if (((ThumbnailItem) entry).selected) {
					arr.add(entry);
				}
			}
		}
		return arr;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Positions outside items and elements of other classes are ignored, so the holder keeps
	 * whatever it showed before.
	 */
	public void bindViewHolder(final ItemViewHolder holder, final int position) {
		if (position >= 0 && position < items.size()) {
			Object entry = items.get(position);
			if (entry instanceof CacheEntry) {
				bindFileItem(holder, position, (CacheEntry) entry);
			} else if (entry instanceof ThumbnailItem) {
				bindEntryItem(holder, position, (ThumbnailItem) entry);
			}
		}
	}

	/**
	 * There is a single view type. The layout follows the layout manager at creation time: the
	 * grid item for a GridLayoutManager, the list item otherwise. Changing the layout manager
	 * needs new holders before listMode and markView match the new layout.
	 */
	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = null;
		if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
			itemView = inflater.inflate(R.layout.atheme_file_list_griditem, parent, false);
			listMode = false;
		} else {
			itemView = inflater.inflate(R.layout.atheme_file_list_listitem, parent, false);
			listMode = true;
		}
		ItemViewHolder holder = new ItemViewHolder(itemView, listMode);

		// Tablets get a different background state list from phones; the third color passed is the
		// same in both cases.
		StateListDrawable stateListDrawable = DeviceUtil.isTablet() ? ActivityHelper.createStateDrawable(0x00000000, 0x00000000, 0x90FDD835) : ActivityHelper.createStateDrawable(0x00000000, 0xFFFBC02D, 0x90FDD835);
		holder.itemView.setBackgroundDrawable(stateListDrawable);
		return holder;
	}

	public void selectAll() {
		Iterator iter = items.iterator();
		while (iter.hasNext()) {
			Object entry = iter.next();
			if (entry instanceof CacheEntry) {
				((CacheEntry) entry).isPending = true;
			} else if (entry instanceof ThumbnailItem) {
				((ThumbnailItem) entry).selected = true;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * The text must not be null. Calls made less than 100 ms apart replace the pending refresh, so
	 * typing quickly causes a single notifyDataSetChanged once input stops for 100 ms.
	 */
	public void setFilter(String text) {
		this.filterText = text.toLowerCase().trim();
		recyclerView.removeCallbacks(notifyTask);
		recyclerView.postDelayed(notifyTask, 100);
	}

	/**
	 * The elements are copied into the adapter's own list; null or an empty list simply clears it.
	 */
	public void setItems(ArrayList arr) {
		items.clear();
		if (arr != null && arr.size() > 0) {
			items.addAll(arr);
		}
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
		this.itemLongClickListener = itemLongClickListener;
	}

	/**
	 * Holds the views of one row. sizeView, infoView and markView may be null, and the bind
	 * methods check each before use.
	 */
	public static class ItemViewHolder extends RecyclerView.ViewHolder {
		public ImageView thumbView;
		public TextView nameView;
		public TextView sizeView;
		public TextView infoView;
		public View markView;

		public ItemViewHolder(View itemView, boolean listMode) {
			super(itemView);
			this.thumbView = (ImageView) itemView.findViewById(R.id.thumbIv);
			this.nameView = (TextView) itemView.findViewById(R.id.file_name);
			this.sizeView = (TextView) itemView.findViewById(R.id.file_size);
			this.infoView = (TextView) itemView.findViewById(R.id.file_info);
			// Only the list layout is searched for the folder mark, so markView stays null on grid
			// rows.
			if (listMode)
				this.markView = (View) itemView.findViewById(R.id.folder_mark_iv);
		}
	}

	/**
	 * The cast holds because onCreateViewHolder only creates ItemViewHolder instances.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
		bindViewHolder((ItemViewHolder) holder, pos);
	}

	/**
	 * The position comes from the item view's plain tag set during binding. The bounds check
	 * guards against a tag that is now past the end of a list that has since shrunk.
	 */
	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if (tag != null && tag instanceof Integer) {
			int pos = ((Integer) tag).intValue();
			if (pos >= 0 && pos < items.size()) {
				if (itemClickListener != null)
					itemClickListener.onItemClick(v, pos, items.get(pos));
			}
		}
	}

	/**
	 * Returns false, leaving the long press unconsumed, when there is no valid position or no
	 * listener.
	 */
	@Override
	public boolean onLongClick(View v) {
		Object tag = v.getTag();
		if (tag != null && tag instanceof Integer) {
			int pos = ((Integer) tag).intValue();
			if (pos >= 0 && pos < items.size()) {
				if (itemLongClickListener != null)
					return itemLongClickListener.onItemLongClick(v, pos, items.get(pos));
			}
		}
		return false;
	}

	/**
	 * A Runnable wrapper so setFilter can post a full refresh to the RecyclerView and cancel it
	 * again.
	 */
	class NotifyChangeTask implements Runnable {
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	}

}
