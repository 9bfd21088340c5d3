/*
 * Backs a OneDrive folder list view. The constructor seeds items with a ".." row for any non-root
 * path and starts a ReadFileList, which later appends the listed entries and notifies the adapter.
 * getView binds each FileItem to a recycled row, fills display details lazily and picks the icon
 * from the item's type and mediaType. Selection lives on the items themselves: selectAll and
 * deselectAll toggle it, and getView draws it as a background color and a check mark. stopLoading
 * and the needsRefresh flag work with the loader so that a stopped read does not append, and the
 * next getCount call triggers a redraw.
 */
package org.test.flashtest.browser.onedrive.uicomponent;

import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;

import imageaware.ImageViewAware;
import cloud.CloudEntry;
import model.FileItem;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.onedrive.OneDriveFileBrowserAct;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

@RequiresApi(api = Build.VERSION_CODES.N)
public class FolderListAdapter extends FolderAdapter {
    private final OneDriveFileBrowserAct browser;

    /**
     * The list starts empty apart from an optional ".." row. highlightPath is kept as
     * pendingScrollTarget so the loader can highlight the matching folder once it arrives.
     */
    public FolderListAdapter(OneDriveFileBrowserAct browser, String path, String highlightPath) {
        this.browser = browser;
        stopped = false;
        this.items = new ArrayList<>(150);
        this.allItems = new ArrayList<>(150);
        LogUtil.v("OneDriveFileBrowserAct", "showDirectory( " + path + " )");
        this.currentPath = path;
        pendingScrollTarget = highlightPath;

        // Root and empty paths get no ".." row. For any other path the parent is the text before
        // the last slash: "/Docs/Work" gives "/Docs", and "/Docs" gives an empty string, which is
        // then replaced by "/".
        if ("/".equals(this.currentPath) == false && TextUtils.isEmpty(this.currentPath) == false) {
            String dotdotPath = this.currentPath;
            if (!"/".equals(path) && this.currentPath.length() > 1) {
                int index = this.currentPath.lastIndexOf('/');
                dotdotPath = this.currentPath.substring(0, index);
            }
            if (TextUtils.isEmpty(dotdotPath)) {
                dotdotPath = "/";
            }
            // The parent's folder id comes from browser.savedDirs, which ReadFileList fills with
            // the ids of listed folders. infoFilled is set so that getView never runs the info
            // fill for this synthetic row.
            CloudEntry dotdotEntry = new CloudEntry(dotdotPath, "", browser.savedDirs.get(dotdotPath), true);
            FileItem dotdotItem = new FileItem(dotdotEntry, "..", 0);
            dotdotItem.infoFilled = true;
            items.add(dotdotItem);
        }
        // The read starts at once, and its results are appended after whatever items already
        // holds, so the ".." row must be added before this point.
        this.loadTask = new ReadFileList(browser, browser.listView, this, true);
        this.loadTask.startTask(new Void[]{null});
    }

    /**
     * The reader is stopped first, so a finishing read skips its append. With clear, thumbnails
     * are dropped and both lists emptied on the calling thread. needsRefresh makes the next
     * getCount notify the view.
     */
    public void stopLoading(boolean clear) {
        stopped = true;
        if (loadTask != null) {
            loadTask.stopTask();
        }
        if (clear) {
            new Thread() {
                public void run() {
                    for (int i = 0; i < items.size(); i++) {
                        FileItem item = items.get(i);
                        if (item.thumbnail != null) {
                            item.thumbnail = null;
                        }
                    }
                    items.clear();
                    pendingItems.clear();
                }
            }.run();
        }
        this.setNeedsRefresh(true);
    }

    /**
     * Compares aPath case-insensitively against each item's full path, including the ".." row,
     * whose path is the parent folder. Every entry is cast to CloudEntry.
     */
    public boolean containsPath(String aPath) {
        for (int i = 0; i < this.items.size(); i++) {
            FileItem item = this.items.get(i);
            CloudEntry cloudEntry = (CloudEntry) item.entry;
            if (cloudEntry.getFullPath().equalsIgnoreCase(aPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks each item selected except the ".." folder row; getView then draws the selected
     * background for them.
     */
    public void selectAll() {
        for (FileItem item : items) {
            // the ".." folder entry is never selected
            if (item.type == 2 && item.name.equals("..")) {
                continue;
            }
            item.selected = true;
        }
    }

    @Override
    public int getCount() {
        // The flag is cleared before notifying, so a getCount made while observers handle the
        // change returns the size without notifying again. stopLoading and ReadFileList set the
        // flag.
        if (needsRefresh.get()) {
            needsRefresh.set(false);
            notifyDataSetChanged();
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null, and getView then binds nothing and returns the row as
        // it is.
        if (items != null && items.size() > position && position >= 0) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        RelativeLayout layout;

        // A row is inflated only when none is recycled. Its layout follows fileNameDisplayMode at
        // inflation time, so recycled rows keep the layout they were made with. The ViewHolder
        // stored as the tag spares later findViewById calls.
        if (convertView == null) {
            final int listLayoutId = (browser.fileNameDisplayMode == 1) ? R.layout.file_browser_item_fullname : R.layout.file_browser_item;
            layout = (RelativeLayout) browser.inflater.inflate(listLayoutId,
                    parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) layout.findViewById(R.id.file_icon);
            holder.size = (TextView) layout.findViewById(R.id.file_size);
            holder.name = (TextView) layout.findViewById(R.id.file_name);
            holder.info = (TextView) layout.findViewById(R.id.file_info);
            holder.selectedCheck = layout.findViewById(R.id.file_selchk);

            layout.setTag(holder);
        } else {
            layout = (RelativeLayout) convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        FileItem item = (FileItem) getItem(position);
        if (item != null) {

            // Display details are filled lazily the first time an unfilled item is shown; the ".."
            // row is pre-marked and skipped.
            item.position = position;
            if (item.infoFilled == false) {
                FileUtil.fillItemfoForViewingOnCloud(browser, item, true, browser.fileNameDisplayMode);
            }

            // Every branch sets or clears the background, because recycled rows would otherwise
            // keep a previous item's selection or dimming.
            if (item.selected) {
                layout.setBackgroundColor(selectedColor);
            } else if (item.dimmed) {
                layout.setBackgroundColor(Color.GRAY);
            } else {
                if (layout.getBackground() != null) {
                    layout.setBackgroundDrawable(null);
                }
            }

            // The text color is reset on each bind so a recycled row does not keep the highlight
            // color given to highlighted folders further down.
            holder.name.setText(item.displayName);
            holder.name.setTextColor(browser.defaultTextColors);

            // The icon carries its position under both tags, the same position handed to
            // ImageViewAware for this row.
            holder.icon.setTag(Integer.valueOf(position));
            holder.icon.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));
            // type 1 is a file, type 2 a folder
            if (item.type == 1) {
                // the upper bits of mediaType give the media group: 16 image, 48 audio, 64 video
                if ((item.mediaType & 0xf0) == 16) {
                    // For example, mediaType 0x13 masks to 0x10, which is 16, so it takes this
                    // image branch. A bitmap already on the item is shown directly; otherwise the
                    // generic image icon is set and a 64 by 64 thumbnail is requested from
                    // thumbnailLink when one is present.
                    if (item.thumbnail != null) {
                        holder.icon.setImageBitmap(item.thumbnail);
                    } else {
                        holder.icon.setImageDrawable(browser.thumbnails.mImgFileDrawable);
                        if (StringUtils.isNotNull(item.entry.thumbnailLink)) {
                            // Load thumbnailUrl
                            browser.imageLoader.displayImageTarget(item.entry.thumbnailLink,
                                    new ImageViewAware(holder.icon, position),
                                    browser.displayOptions,
                                    new ImageSize(64, 64), null, null);
                        }
                    }
                } else if ((item.mediaType & 0xf0) == 48) {
                    if (item.thumbnail != null) {
                        holder.icon.setImageBitmap(item.thumbnail);
                    } else {
                        // Audio files get no remote thumbnail request, so only a bitmap already on
                        // the item replaces the generic audio icon.
                        holder.icon.setImageDrawable(browser.thumbnails.mAudioFileDrawable);
                    }
                } else if ((item.mediaType & 0xf0) == 64) {
                    if (item.thumbnail != null) {
                        holder.icon.setImageBitmap(item.thumbnail);
                    } else {
                        // Video works like images: the generic video icon is set and a 64 by 64
                        // thumbnail is requested when thumbnailLink is present.
                        holder.icon.setImageDrawable(browser.thumbnails.mVideoFileDrawable);
                        if (StringUtils.isNotNull(item.entry.thumbnailLink)) {
                            // Load thumbnailUrl
                            browser.imageLoader.displayImageTarget(item.entry.thumbnailLink,
                                    new ImageViewAware(holder.icon, position),
                                    browser.displayOptions,
                                    new ImageSize(64, 64),
                                    null,
                                    null);
                        }
                    }
                } else if ((item.mediaType == 35)) {
                    // mediaType 35 is compared as a whole value rather than masked; the item's own
                    // apkIcon is used when present.
                    if (item.apkIcon != null) {
                        holder.icon.setImageDrawable(item.apkIcon);
                    } else {
                        holder.icon.setImageDrawable(browser.thumbnails.mApkFileDrawable);
                    }
                } else {
                    // Any other file falls back to the browser's icon choice for the item type.
                    browser.thumbnails.setImageDrawable(holder.icon, item.type);
                }

                // Size and info are made visible again here because the other branches hide them
                // on rows that may be recycled.
                holder.size.setText(item.sizeText);
                holder.size.setVisibility(View.VISIBLE);
                holder.info.setText(item.infoText);
                holder.info.setVisibility(View.VISIBLE);
            } else if (item.type == 2) {
                holder.icon.setImageDrawable(browser.thumbnails.mFolderDrawable);
                // A childCount of -1 hides the count, and INVISIBLE keeps the row's spacing.
                // Otherwise, for example, 12 gives "12 Items".
                if (item.childCount == -1) {
                    holder.size.setVisibility(View.INVISIBLE);
                } else {
                    holder.size.setText(item.childCount + " Items");
                    holder.size.setVisibility(View.VISIBLE);
                }
                holder.info.setText(item.infoText);
                holder.info.setVisibility(View.VISIBLE);
                if (item.highlighted) {
                    holder.name.setTextColor(Color.rgb(192, 170, 44));
                }
            } else {
                // Any type other than 1 or 2 shows the unknown icon and hides size and info.
                holder.icon.setImageDrawable(browser.thumbnails.mUnknownDrawable);
                holder.size.setVisibility(View.INVISIBLE);
                holder.info.setVisibility(View.INVISIBLE);
            }

            // The check mark shows only in multi-select mode, so items left selected outside that
            // mode show just the background color.
            if (browser.multiSelectMode && item.selected) {
                holder.selectedCheck.setVisibility(View.VISIBLE);
            } else {
                holder.selectedCheck.setVisibility(View.GONE);
            }
        }

        return layout;
    }

    /**
     * Holds one row's child views and is stored as the row's tag, so recycled rows are rebound
     * without repeated lookups.
     */
    class ViewHolder {
        public ImageView icon;
        public TextView size;
        public TextView name;
        public TextView info;
        public ImageView selectedCheck;
    }

    /**
     * Clears the selection on every item, the ".." row included.
     */
    public void deselectAll() {
        for (FileItem item : items) {
            item.selected = false;
        }
    }
}
