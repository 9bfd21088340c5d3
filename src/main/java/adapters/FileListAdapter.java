/*
 * Feeds a RecyclerView with file and folder rows in grid or list form, and tracks which rows are
 * selected. onCreateViewHolder picks the row layout from the RecyclerView's layout manager and
 * records the choice in isListLayout, which the binding code then reads to truncate names.
 * onBindViewHolder routes each position through bindItem to the binder for its item class. Binding
 * sets the name with any filter match highlighted, a placeholder thumbnail that ImageLoader may
 * later replace, size and info text, and the position tags that the click handlers read back.
 * setFilter stores a lowercase filter and schedules a delayed full refresh.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import java.util.Locale;

import org.dalvero.astrotheme.sub.FileListFragmentResource;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.lollipop.LollipopFileUtils;

import model.FileItem;

import imageoptions.DisplayOptionsFactory;

import app.image.DisplayOptions;
import app.image.ImageLoader;

/**
 * Shows a mixed list of model.FileItem and common.FileListItem, each bound by its own method; any
 * other item type is skipped by binding, selection and counting. One listener serves every row and
 * finds the row through the Integer tag set at bind time.
 */
public class FileListAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Holds the rows in display order. setItems refills this same list instead of replacing it,
     * and getItems hands it out directly, so outside edits change what is shown without any notify
     * call.
     */
    private ArrayList items = new ArrayList();
    private FileListFragmentResource resource;
    private Context context;
    private RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    /**
     * Null until setFilter runs, then lowercase and trimmed; it is compared against lowercased
     * names, so matching ignores case.
     */
    private String filterText;
    /**
     * Replaced in the constructor by the app_primary color, so this start value only lasts until
     * then.
     */
    private int highlightColor = -7471757;
    /**
     * Stays null if creating the formatter throws; bindFileInfo then skips formatting the child
     * count.
     */
    private NumberFormat numberFormat;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayOptions imageOptions;
    private DisplayOptions videoOptions;
    private DisplayOptions audioOptions;
    private final LayoutInflater inflater;
    /**
     * Written by onCreateViewHolder from the layout manager type and read by bindFileInfo, so it
     * reflects the layout of the most recently created holder.
     */
    private boolean isListLayout = false;
    /**
     * One shared instance, so setFilter can cancel a refresh that is still pending before it posts
     * a new one.
     */
    private NotifyRunnable notifyRunnable;


    public FileListAdapter(Context context, RecyclerView recyclerView, FileListFragmentResource resource) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.resource = resource;
        inflater = LayoutInflater.from(context);
        notifyRunnable = new NotifyRunnable();
        highlightColor = ContextCompat.getColor(context, R.color.app_primary);
        // On failure the error is only logged and numberFormat stays null.
        try {
            numberFormat = NumberFormat.getNumberInstance(Locale.US);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        initOptions();
    }

    /**
     * The null check on imageOptions means a second call rebuilds none of the three option sets;
     * video and audio options come from DisplayOptionsFactory.
     */
    private void initOptions() {
        if (imageOptions == null) {
            imageOptions = new DisplayOptions.ImageOptionsBuilder()
                    .cacheInMemory()
                    .cacheOnDisc()
                    .considerExifParams(true)
                    .build();
            videoOptions = DisplayOptionsFactory.createVideoOptions();
            audioOptions = DisplayOptionsFactory.createAudioOptions();
        }
    }

    /**
     * Binds a common.FileListItem and writes position, displayName and sometimes sizeText back into
     * the item.
     */
    private void bindFileInfo(final ItemViewHolder holder, int position, final common.FileListItem fileInfo) {
        // Stores the bound position on the item itself, so the item always carries the row it was
        // last bound to.
        fileInfo.position = position;
        // Fills viewing info only while displayName is empty; the next line overwrites displayName
        // with fileName anyway, so any displayName the fill produced does not survive.
        if (TextUtils.isEmpty(fileInfo.displayName)) {
            FileUtil.fillItemfoForViewing(context, fileInfo, false, settings.AppSettings.getInstance().fileNameDisplayType);
        }

        // Rebuilt from fileName on every bind. After this, the fill above only runs again if
        // fileName is empty.
        fileInfo.displayName = fileInfo.fileName;
        // List layout truncates only when the display type is 1 and a positive maximum is set.
        // With a maximum of 10, "report_final.pdf" becomes "report_fin...". With any other display
        // type, list layout keeps the full name.
        if (isListLayout && settings.AppSettings.getInstance().fileNameDisplayType == 1) {
            if (settings.AppSettings.getInstance().fileNameDisplayMaxLen > 0 && fileInfo.fileName.length() > settings.AppSettings.getInstance().fileNameDisplayMaxLen) {
                fileInfo.displayName = fileInfo.fileName.substring(0, settings.AppSettings.getInstance().fileNameDisplayMaxLen) + "...";
            }
        } else if (!isListLayout) {
            // Grid layout cuts at 15 characters: "holiday_photos_album.jpg" (24 characters)
            // becomes "holiday_photos_...". Names of 15 or fewer characters stay whole.
            if (fileInfo.fileName.length() > 15) {
                fileInfo.displayName = fileInfo.fileName.substring(0, 15) + "...";
            }
        }

        // type 2 marks a folder
        if (fileInfo.mediaType == 2) {
            holder.thumbView.setImageDrawable(this.resource.thumbnail.mFolderDrawable);
            // folderMarkView exists only for list-layout holders, so it is null in the grid.
            if (holder.folderMarkView != null) {
                holder.folderMarkView.setVisibility(View.VISIBLE);
            }
        } else {
            holder.thumbView.setImageDrawable(this.resource.thumbnail.mDefaultFileDrawable);
            if (holder.folderMarkView != null) {
                holder.folderMarkView.setVisibility(View.GONE);
            }
        }

        // Highlights only the first match. With filter "rep", "MyReport.pdf" lowercases to
        // "myreport.pdf", so start is 2 and end is 5, and "Rep" gets the highlight background with
        // white text. With no match, the plain name is shown.
        if (StringUtils.isNotNull(filterText)) {
            int start = fileInfo.displayName.toLowerCase().indexOf(filterText);
            if (start != -1) {
                int end = start + filterText.length();
                SpannableStringBuilder spannable = new SpannableStringBuilder(fileInfo.displayName);
                BackgroundColorSpan span1 = new BackgroundColorSpan(highlightColor);
                spannable.setSpan(span1, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ForegroundColorSpan span2 = new ForegroundColorSpan(Color.WHITE);
                spannable.setSpan(span2, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.nameView.setText(spannable);
            } else {
                holder.nameView.setText(fileInfo.displayName);
            }
        } else {
            holder.nameView.setText(fileInfo.displayName);
        }

        // The plain Integer tag is what onClick and onLongClick read to find the row; the holder
        // goes under a separate id key so the two tags don't clash.
        holder.itemView.setTag(position);
        holder.itemView.setTag(R.id.itemViewHolder, holder);
        holder.itemView.setSelected(fileInfo.selected);
        // Tags the thumbnail with the position that is also passed to every imageLoader call
        // below.
        holder.thumbView.setTag(R.id.thumbImageUniversalLoader, position);
        // A folder's thumbnail comes from folderThumbFile: the category placeholder is shown
        // first, then the loader is asked for the real image.
        if (fileInfo.mediaType == 2) {
            // the high nibble holds the media category: 16 image, 48 audio, 64 video
            int type = fileInfo.folderThumbType & 0xf0;
            // Example: folderThumbType 0x13 masks to 0x10, which is 16, so this image branch runs.
            if (type == 16) {
                holder.thumbView.setImageDrawable(this.resource.thumbnail.mImgFileDrawable);
                Uri origImguri = Uri.fromFile(fileInfo.folderThumbFile);
                imageLoader.displayImageView(origImguri.toString(), holder.thumbView, imageOptions, position, null);
            } else if (type == 48) {
                holder.thumbView.setImageDrawable(this.resource.thumbnail.mAudioFileDrawable);
                Uri audiouri = Uri.fromFile(fileInfo.folderThumbFile);
                imageLoader.displayAudio(audiouri.toString(), holder.thumbView, audioOptions, position, null);
            } else if (type == 64) {
                holder.thumbView.setImageDrawable(this.resource.thumbnail.mVideoFileDrawable);
                // Without videoOptions, the video placeholder stays and nothing is loaded.
                if (videoOptions != null) {
                    Uri videouri = Uri.fromFile(fileInfo.folderThumbFile);
                    imageLoader.displayVideoFrame(videouri.toString(), holder.thumbView, videoOptions, position, null);
                }
            } else {
                // Any other category, including 0, keeps the plain folder drawable.
                holder.thumbView.setImageDrawable(this.resource.thumbnail.mFolderDrawable);
            }

            if (holder.sizeView != null) {
                // The count is formatted once with US grouping and cached on the item, so
                // childCount 1234 becomes "1,234". A count of 0, or a sizeText that is already
                // set, leaves the existing text alone.
                if (TextUtils.isEmpty(fileInfo.sizeText) && fileInfo.childCount > 0 && numberFormat != null) {
                    fileInfo.sizeText = numberFormat.format(fileInfo.childCount);
                }
                holder.sizeView.setText(fileInfo.sizeText);
                holder.sizeView.setVisibility(View.VISIBLE);
            }
            if (holder.infoView != null) {
                holder.infoView.setText(fileInfo.infoText);
                holder.infoView.setVisibility(View.VISIBLE);
            }
        } else {
            // Files use the same high-nibble categories, read from mediaType instead.
            int fileType = fileInfo.mediaType & 0xf0;
            if (fileType == 16) {
                // A bitmap still held by thumbnailRef is shown directly, and no load is started.
                if (fileInfo.thumbnailRef != null && fileInfo.thumbnailRef.get() != null) {
                    holder.thumbView.setImageBitmap((Bitmap) fileInfo.thumbnailRef.get());
                } else {
                    holder.thumbView.setImageDrawable(this.resource.thumbnail.mImgFileDrawable); //load temporally drawable
                    // mediaType 21 never loads. mediaType 16 loads only up to 1024 * 1024 =
                    // 1,048,576 bytes, so a 2,000,000-byte file keeps the placeholder. Other image
                    // types load at any size.
                    if (fileInfo.mediaType != 21 && (fileInfo.mediaType != 16 || fileInfo.file.length() <= (1024 * 1024))) {
                        Uri origImguri = Uri.fromFile(fileInfo.file);
                        imageLoader.displayImageView(origImguri.toString(), holder.thumbView, imageOptions, position, null);
                    }
                }
            } else if (fileType == 48) {
                if (fileInfo.thumbnailRef != null && fileInfo.thumbnailRef.get() != null) {
                    holder.thumbView.setImageBitmap((Bitmap) fileInfo.thumbnailRef.get());
                } else {
                    holder.thumbView.setImageDrawable(this.resource.thumbnail.mAudioFileDrawable);
                    Uri audiouri = Uri.fromFile(fileInfo.file);
                    imageLoader.displayAudio(audiouri.toString(), holder.thumbView, audioOptions, position, null);
                }
            } else if (fileType == 64) {
                // Unlike images and audio, video ignores any cached bitmap and always asks the
                // loader for a frame when options exist.
                holder.thumbView.setImageDrawable(this.resource.thumbnail.mVideoFileDrawable);
                if (videoOptions != null) {
                    Uri videouri = Uri.fromFile(fileInfo.file);
                    imageLoader.displayVideoFrame(videouri.toString(), holder.thumbView, videoOptions, position, null);
                }
            } else {
                // type 35 is an APK; its icon is loaded from the package
                if (fileInfo.mediaType == 35) {
                    // An icon already stored on the item wins. Otherwise the APK placeholder shows
                    // while the loader reads the icon through the PackageManager from the item's
                    // path.
                    if (fileInfo.apkIcon != null) {
                        holder.thumbView.setImageDrawable(fileInfo.apkIcon);
                    } else {
                        holder.thumbView.setImageDrawable(this.resource.thumbnail.mApkFileDrawable);
                        imageLoader.displayApkIcon(null, context.getPackageManager(), fileInfo.path, holder.thumbView, imageOptions, position, null);
                    }
                } else {
                    // Every remaining media type gets its drawable from the theme resource's
                    // mapping.
                    this.resource.thumbnail.setImageDrawable(holder.thumbView, fileInfo.mediaType);
                }
            }

            if (holder.sizeView != null) {
                holder.sizeView.setText(fileInfo.sizeText);
                holder.sizeView.setVisibility(View.VISIBLE);
            }

            if (holder.infoView != null) {
                holder.infoView.setText(fileInfo.infoText);
                holder.infoView.setVisibility(View.VISIBLE);
            }

        }
        // Listeners are attached only if they were set before this bind; rows bound earlier get
        // them on their next rebind.
        if (this.onItemClickListener != null) {
            holder.itemView.setOnClickListener(this);
        }
        if (this.onItemLongClickListener != null) {
            holder.itemView.setOnLongClickListener(this);
        }
    }

    /**
     * Binds a model.FileItem. Unlike bindFileInfo, it shows the name untruncated, decides whether
     * to fill info from the infoFilled flag rather than from an empty name, and reads its bitmap
     * from the thumbnail field.
     */
    private void bindDetailItem(ItemViewHolder holder, int position, FileItem fileInfo) {
        fileInfo.position = position;
        if (!fileInfo.infoFilled) {
            FileUtil.fillItemfoForViewing(context, fileInfo, false, settings.AppSettings.getInstance().fileNameDisplayType);
        }

        // kind 1 is a file, kind 2 a folder
        if (fileInfo.type == 2) {
            holder.thumbView.setImageDrawable(this.resource.thumbnail.mFolderDrawable);
        } else if (fileInfo.type == 1) {
            holder.thumbView.setImageDrawable(this.resource.thumbnail.mDefaultFileDrawable);
        } else {
            holder.thumbView.setImageDrawable(this.resource.thumbnail.mUnknownDrawable);
        }

        // Same first-match highlight as bindFileInfo, applied to name.
        if (StringUtils.isNotNull(filterText)) {
            int start = fileInfo.name.toLowerCase().indexOf(filterText);
            if (start != -1) {
                int end = start + filterText.length();
                SpannableStringBuilder spannable = new SpannableStringBuilder(fileInfo.name);
                BackgroundColorSpan span1 = new BackgroundColorSpan(highlightColor);
                spannable.setSpan(span1, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ForegroundColorSpan span2 = new ForegroundColorSpan(Color.WHITE);
                spannable.setSpan(span2, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.nameView.setText(spannable);
            } else {
                holder.nameView.setText(fileInfo.name);
            }
        } else {
            holder.nameView.setText(fileInfo.name);
        }

        holder.itemView.setTag(position);
        holder.itemView.setTag(R.id.itemViewHolder, holder);
        holder.itemView.setSelected(fileInfo.selected);
        holder.thumbView.setTag(R.id.thumbImageUniversalLoader, position);
        // For files, the per-type drawable is set first as the placeholder, and the branches below
        // may replace it with a cached bitmap or a loaded thumbnail; audio has no separate
        // placeholder here.
        if (fileInfo.type == 1) {
            this.resource.thumbnail.setImageDrawable(holder.thumbView, fileInfo.mediaType);
            int fileType = fileInfo.mediaType & 0xf0;
            if (fileType == 16) {
                if (fileInfo.thumbnail != null) {
                    holder.thumbView.setImageBitmap(fileInfo.thumbnail);
                } else if (fileInfo.mediaType != 21 && (fileInfo.mediaType != 16 || fileInfo.file.length() <= (1024 * 1024))) {
                    Uri origImguri = Uri.fromFile(fileInfo.file);
                    imageLoader.displayImageView(origImguri.toString(), holder.thumbView, imageOptions, position, null);
                }
            } else if (fileType == 48) {
                if (fileInfo.thumbnail != null) {
                    holder.thumbView.setImageBitmap(fileInfo.thumbnail);
                } else {
                    Uri audiouri = Uri.fromFile(fileInfo.file);
                    imageLoader.displayAudio(audiouri.toString(), holder.thumbView, audioOptions, position, null);
                }
            } else if (fileType == 64) {
                if (videoOptions != null) {
                    Uri videouri = Uri.fromFile(fileInfo.file);
                    imageLoader.displayVideoFrame(videouri.toString(), holder.thumbView, videoOptions, position, null);
                }
            } else {
                // APK icons follow the same rule as in bindFileInfo; other types keep the per-type
                // drawable set above.
                if (fileInfo.mediaType == 35) {
                    if (fileInfo.apkIcon != null) {
                        holder.thumbView.setImageDrawable(fileInfo.apkIcon);
                    } else {
                        holder.thumbView.setImageDrawable(this.resource.thumbnail.mApkFileDrawable);
                        imageLoader.displayApkIcon(null, context.getPackageManager(), fileInfo.path, holder.thumbView, imageOptions, position, null);
                    }
                }
            }

            if (holder.sizeView != null) {
                holder.sizeView.setText(fileInfo.sizeText);
                holder.sizeView.setVisibility(View.VISIBLE);
            }
            if (holder.infoView != null) {
                holder.infoView.setText(fileInfo.infoText);
                holder.infoView.setVisibility(View.VISIBLE);
            }
        } else if (fileInfo.type == 2) {
            holder.thumbView.setImageDrawable(this.resource.thumbnail.mFolderDrawable);
            if (holder.sizeView != null) {
                // A childCount of -1 hides the size but keeps its space; any other count shows as
                // text, so 0 gives "0 Items".
                if (fileInfo.childCount == -1) {
                    holder.sizeView.setVisibility(View.INVISIBLE);
                } else {
                    holder.sizeView.setText(fileInfo.childCount + " Items");
                    holder.sizeView.setVisibility(View.VISIBLE);
                }
            }
            if (holder.infoView != null) {
                holder.infoView.setText(fileInfo.infoText);
                holder.infoView.setVisibility(View.VISIBLE);
            }
        } else {
            // Neither file nor folder: the unknown drawable is shown, and size and info are
            // hidden.
            holder.thumbView.setImageDrawable(this.resource.thumbnail.mUnknownDrawable);
            if (holder.sizeView != null) {
                holder.sizeView.setVisibility(View.INVISIBLE);
            }
            if (holder.infoView != null) {
                holder.infoView.setVisibility(View.INVISIBLE);
            }
        }
        if (this.onItemClickListener != null) {
            holder.itemView.setOnClickListener(this);
        }
        if (this.onItemLongClickListener != null) {
            holder.itemView.setOnLongClickListener(this);
        }
    }

    /**
     * Clears selected on both item classes, then refreshes every row so the selection states
     * redraw.
     */
    public void clearSelection() {
        for (Object item : items) {
            if (item instanceof FileItem) {
                FileItem fi = (FileItem) item;
                fi.selected = false;
            } else if (item instanceof common.FileListItem) {
                common.FileListItem fi = (common.FileListItem) item;
                fi.selected = false;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public ArrayList getItems() {
        return items;
    }

    /**
     * Counts selected items of both classes; items of any other class never count.
     */
    public int getSelectedCount() {
        int cnt = 0;
        for (Object item : items) {
            if (item instanceof FileItem) {
                FileItem fi = (FileItem) item;
                if (fi.selected) cnt++;
            } else if (item instanceof common.FileListItem) {
                common.FileListItem fi = (common.FileListItem) item;
                if (fi.selected) cnt++;
            }
        }
        return cnt;
    }

    /**
     * Builds a new list holding the selected items themselves, in display order.
     */
    public ArrayList getSelectedItems() {
        ArrayList list = new ArrayList();
        for (Object item : items) {
            if (item instanceof FileItem) {
                FileItem fiItem = (FileItem) item;
                if (fiItem.selected) list.add(item);
            } else if (item instanceof common.FileListItem) {
                common.FileListItem fsItem = (common.FileListItem) item;
                if (fsItem.selected) list.add(item);
            }
        }
        return list;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Out-of-range positions and items of other classes leave the holder showing whatever it was
     * last bound to.
     */
    public void bindItem(ItemViewHolder holder, int position) {
        if (position >= 0 && position < items.size()) {
            Object item = items.get(position);
            if (item instanceof FileItem) {
                FileItem fiItem = (FileItem) item;
                bindDetailItem(holder, position, fiItem);
            } else if (item instanceof common.FileListItem) {
                common.FileListItem fsItem = (common.FileListItem) item;
                bindFileInfo(holder, position, fsItem);
            }
        }
    }

    /**
     * Ignores viewType and picks the grid or list row layout from the current layout manager,
     * setting isListLayout as a side effect that later binds read. Each row gets a state-list
     * background; the Android 8 branch passes 0 as the second color, where other versions pass a
     * nonzero one.
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (this.recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            view = inflater.inflate(R.layout.atheme_file_list_griditem, parent, false);
            this.isListLayout = false;
        } else {
            view = inflater.inflate(R.layout.atheme_file_list_listitem, parent, false);
            this.isListLayout = true;
        }
        ItemViewHolder vhItem = new ItemViewHolder(view, this.isListLayout);
        StateListDrawable d;
        if (LollipopFileUtils.isAndroid8()) {
            d = UIControlUtil.getStateListDrawable(0, 0,
                    -1862412235);
        } else {
            d = UIControlUtil.getStateListDrawable(0, -278483,
                    -1862412235);
        }
        vhItem.itemView.setBackgroundDrawable(d);
        return vhItem;
    }

    /**
     * Marks items of both classes selected, then refreshes every row.
     */
    public void selectAll() {
        for (Object item : items) {
            if (item instanceof FileItem) {
                FileItem fi = (FileItem) item;
                fi.selected = true;
            } else if (item instanceof common.FileListItem) {
                common.FileListItem fi = (common.FileListItem) item;
                fi.selected = true;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * text must not be null; it is lowercased and trimmed before it is stored. Each call cancels
     * the pending refresh and posts a new one 100 ms later, so typing "a", "ab", "abc" less than
     * 100 ms apart yields a single refresh.
     */
    public void setFilter(String text) {
        this.filterText = text.toLowerCase().trim();
        recyclerView.removeCallbacks(notifyRunnable);
        recyclerView.postDelayed(notifyRunnable, 100);
    }

    /**
     * Copies the element references into the adapter's own list; null or an empty list just clears
     * it. A caller that keeps the passed list can change it later without affecting the adapter.
     */
    public void setItems(ArrayList list) {
        items.clear();
        if (list != null && list.size() > 0) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Takes effect only for rows bound after this call, since binding attaches the shared click
     * listener only when this is non-null.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    /**
     * Refreshes every row when run; setFilter posts it on the RecyclerView.
     */
    class NotifyRunnable implements Runnable {
        @Override
        public void run() {
            FileListAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * The cast holds because onCreateViewHolder only creates ItemViewHolder instances.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    /**
     * Checks the tagged position against the current item count, since the list may have shrunk
     * after binding; the listener gets the item that is now at that position.
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag != null && tag instanceof Integer) {
            int position = (int) tag;
            if (position >= 0 && position < items.size()) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, position, items.get(position));
                }
            }
        }
    }

    /**
     * Returns the listener's answer. An invalid tag, an out-of-range position or a missing
     * listener returns false, leaving the long press unconsumed.
     */
    @Override
    public boolean onLongClick(View v) {
        Object tag = v.getTag();
        if (tag != null && tag instanceof Integer) {
            int position = (int) tag;
            if (position >= 0 && position < items.size()) {
                if (onItemLongClickListener != null) {
                    return onItemLongClickListener.onItemLongClick(v, position, items.get(position));
                }

            }
        }
        return false;
    }

    /**
     * Looks up the row's views once. findViewById returns null for views a layout lacks, which is
     * why binding checks sizeView, infoView and folderMarkView for null; folderMarkView is only
     * looked up for list rows.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbView;
        public TextView nameView;
        public TextView sizeView;
        public TextView infoView;
        public View folderMarkView;

        public ItemViewHolder(View itemView, boolean isList) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.thumbIv);
            nameView = (TextView) itemView.findViewById(R.id.file_name);
            sizeView = (TextView) itemView.findViewById(R.id.file_size);
            infoView = (TextView) itemView.findViewById(R.id.file_info);
            if (isList) {
                folderMarkView = itemView.findViewById(R.id.folder_mark_iv);
            }
        }
    }

    /**
     * item is the raw list element, either a model.FileItem or a common.FileListItem.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position, Object item);

    }

    /**
     * The return value becomes onLongClick's result, so true marks the long press as handled.
     */
    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position, Object item);

    }
}
