/*
 * Backs the OneDrive browser's grid view. The constructor records the folder path, adds a '..'
 * parent entry when the path is not the root, and starts a ReadFileList task that fills the item
 * lists. getView binds each FileItem to a recycled grid cell, choosing the background, text color,
 * icon or remote thumbnail, and checkmark from the item's flags. The selection helpers change
 * items in place. stopLoading stops the task and sets the refresh flag, which the next getCount
 * turns into notifyDataSetChanged.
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
import java.util.Iterator;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.onedrive.OneDriveFileBrowserAct;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

import model.FileItem;

import cloud.CloudEntry;

import imageaware.ImageViewAware;

import com.nostra13.universalimageloader.core.assist.ImageSize;

@RequiresApi(api = Build.VERSION_CODES.N)
public class FolderGridAdapter extends FolderAdapter {
    private final OneDriveFileBrowserAct browser;
    /**
     * These fields point at the views of the cell that getView bound most recently; every call
     * reassigns them, and they hold no per-item state.
     */
    private ImageView iconView;
    private TextView nameView;
    private ImageView checkView;

    public FolderGridAdapter(OneDriveFileBrowserAct browser, String path, String sortOrder) {
        this.browser = browser;

        this.stopped = false;

        // Both lists start with room for 150 items, and items is the list the grid shows.
        this.items = new ArrayList(150);
        this.allItems = new ArrayList(150);

        LogUtil.v("OneDriveFileBrowserAct", "showDirectory( " + path + " )");
        this.currentPath = path;
        this.sortOrder = sortOrder;
        // The parent is everything before the last '/': "/a/b" gives "/a", and "/a" gives an empty
        // string that becomes "/". A one-character path other than "/" is its own parent.
        if (!TextUtils.isEmpty(this.currentPath)) {
            if (!this.currentPath.equals("/")) {
                String parentPath;
                if (this.currentPath.length() > 1) {
                    int pos = this.currentPath.lastIndexOf('/');
                    parentPath = this.currentPath.substring(0, pos);
                } else {
                    parentPath = this.currentPath;
                }
                if (TextUtils.isEmpty(parentPath)) {
                    parentPath = "/";
                }
                // Looks up the data stored for the parent path in browser.savedDirs and passes it
                // as given into the parent's CloudEntry.
                String entryData = browser.savedDirs.get(parentPath);
                CloudEntry parentEntry = new CloudEntry(parentPath, "", entryData, true);
                FileItem fitem2 = new FileItem(parentEntry, "..", 0);
                // Marked as filled so that getView skips the cloud info fill for this constructed
                // entry, which is added before the loader starts.
                fitem2.infoFilled = true;
                this.items.add(fitem2);
            }
        }

        // The loader starts from the constructor, so creating the adapter begins the listing at
        // once.
        loadTask = new ReadFileList(browser, browser.gridView, this, false);
        loadTask.startTask(new Void[]{null});
    }

    /**
     * Stops the loader and flags a refresh. With clearItems, thumbnails are dropped and both lists
     * are emptied on the calling thread.
     */
    public void stopLoading(final boolean clearItems) {
        this.stopped = true;

        // The loader is told to stop before the optional clearing below.
        if (loadTask != null) {
            loadTask.stopTask();
        }

        if (clearItems) {
            new Thread() {
                public void run() {
                    for (int i = 0; i < items.size(); ++i) {
                        FileItem item = items.get(i);
                        // Each thumbnail reference is dropped before the lists are cleared, so the
                        // items no longer hold their bitmaps.
                        if (null != item.thumbnail) {
                            item.thumbnail = null;
                        }
                    }
                    items.clear();
                    allItems.clear();
                }
            }.run();
        }
        // The grid is not notified here; the flag makes the next getCount do it.
        setNeedsRefresh(true);
    }

    public boolean containsPath(String filePath) {
        for (int i = 0; i < items.size(); ++i) {
            FileItem item = items.get(i);
            // Compares with the entry's pathLower ignoring case, so "/Docs/A.txt" matches
            // "/docs/a.txt"; only the shown items are scanned, not allItems.
            if (item.entry.pathLower.equalsIgnoreCase(filePath)) {
                return true;
            }
        }
        return false;
    }

    public void selectAll() {
        for (Iterator itr = items.iterator(); itr.hasNext(); ) {
            FileItem fi = (FileItem) itr.next();
            if (fi.type == 2 && fi.name.equals("..")) {
                continue;
            }
            fi.selected = true;
        }
    }

    @Override
    public int getCount() {
        // The flag is cleared before notifying, so the getCount calls that follow the notification
        // don't trigger another one.
        if (needsRefresh.get()) {
            needsRefresh.set(false);
            notifyDataSetChanged();
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions and a null list give null, and getView then returns the cell
        // unbound.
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
        RelativeLayout itemLayout = null;
        ViewHolder holder = null;

        // Child views are looked up once per new cell and cached in a ViewHolder tag; a recycled
        // cell reuses that tag.
        if (convertView == null) {
            itemLayout =
                    (RelativeLayout) browser.inflater.inflate(R.layout.file_browser_grid_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) itemLayout.findViewById(R.id.folderIcon);
            holder.name = (TextView) itemLayout.findViewById(R.id.folderName);
            holder.checkBox = (ImageView) itemLayout.findViewById(R.id.file_selchk);
            itemLayout.setTag(holder);
        } else {
            itemLayout = (RelativeLayout) convertView;
            holder = (ViewHolder) itemLayout.getTag();
        }

        FileItem item = (FileItem) getItem(position);
        if (item != null) {
            iconView = holder.icon;
            nameView = holder.name;
            checkView = holder.checkBox;

            item.position = position;
            // Display details are filled while infoFilled is still false.
            if (!item.infoFilled) {
                FileUtil.fillItemfoForViewingOnCloud(browser, item, false, browser.fileNameDisplayMode);
            }

            // Highlight takes precedence over dimmed; otherwise any background left on a recycled
            // cell is removed.
            if (item.highlighted) {  // 토글 정보
                itemLayout.setBackgroundColor(this.selectedColor);
            } else if (item.dimmed) {
                itemLayout.setBackgroundColor(Color.GRAY);
            } else {
                if (null != itemLayout.getBackground()) {
                    itemLayout.setBackgroundDrawable(null);
                }
            }

            nameView.setText(item.displayName);
            // 기본 텍스트 컬러로 변경
            nameView.setTextColor(browser.defaultTextColors);

            // Tags the icon with its position under two keys before any image request is made for
            // it.
            iconView.setTag((Integer) position);
            iconView.setTag(R.id.thumbImageUniversalLoader, (Integer) position);
            if (item.type == 1) { // 파일
                // Files are grouped by the upper bits of mediaType, so 0x12 & 0xf0 gives 0x10.
                // Groups 0x10 and 0x40 show a stored thumbnail, or a placeholder while a 64x64
                // image is requested from thumbnailLink. Group 0x30 shows the stored thumbnail or
                // a fixed drawable. The exact value 35 uses apkIcon, and any other value gets the
                // drawable that thumbnails picks for it.
                if ((item.mediaType & 0xf0) == 16) {
                    if (item.thumbnail != null) {
                        iconView.setImageBitmap(item.thumbnail);
                    } else {
                        iconView.setImageDrawable(browser.thumbnails.mImgFileDrawable);

                        if (StringUtils.isNotNull(item.entry.thumbnailLink)) {
                            browser.imageLoader.displayImageTarget(item.entry.thumbnailLink, new ImageViewAware(iconView, position),
                                    browser.displayOptions, new ImageSize(64, 64),
                                    null, null);
                        }
                    }
                } else if ((item.mediaType & 0xf0) == 48) {
                    if (item.thumbnail != null) {
                        iconView.setImageBitmap(item.thumbnail);
                    } else {
                        iconView.setImageDrawable(browser.thumbnails.mAudioFileDrawable);
                    }
                } else if ((item.mediaType & 0xf0) == 64) {
                    if (item.thumbnail != null) {
                        iconView.setImageBitmap(item.thumbnail);
                    } else {
                        iconView.setImageDrawable(browser.thumbnails.mVideoFileDrawable);

                        if (StringUtils.isNotNull(item.entry.thumbnailLink)) {
                            browser.imageLoader.displayImageTarget(item.entry.thumbnailLink, new ImageViewAware(iconView, position),
                                    browser.displayOptions, new ImageSize(64, 64),
                                    null, null);
                        }
                    }
                } else if (item.mediaType == 35) {
                    if (item.apkIcon != null) {
                        iconView.setImageDrawable(item.apkIcon);
                    } else {
                        iconView.setImageDrawable(browser.thumbnails.mApkFileDrawable);
                    }
                } else {
                    browser.thumbnails.setImageDrawable(iconView, item.mediaType);
                }
            } else if (item.type == 2) { // 폴더
                // 폴더 아이콘
                iconView.setImageDrawable(browser.thumbnails.mFolderDrawable);

                // Highlighted folders also get a fixed text color; every other cell keeps the
                // default color set above, which resets recycled cells.
                if (item.highlighted) {
                    nameView.setTextColor(0xFFC0AA2C);
                }
            } else {
                iconView.setImageDrawable(browser.thumbnails.mUnknownDrawable);
            }

            // INVISIBLE rather than GONE keeps the cell's layout the same whether or not the
            // checkmark shows.
            if (browser.multiSelectMode && item.selected) {
                checkView.setVisibility(View.VISIBLE);
            } else {
                checkView.setVisibility(View.INVISIBLE);
            }

        }
        return itemLayout;
    }

    /**
     * Unlike the select helpers, this also clears the '..' entry.
     */
    public void deselectAll() {
        for (Iterator itr = items.iterator(); itr.hasNext(); ) {
            FileItem fi = (FileItem) itr.next();
            fi.selected = false;
        }
    }

    private class ViewHolder {
        ImageView icon = null;
        TextView name = null;
        ImageView checkBox = null;
    }

}
