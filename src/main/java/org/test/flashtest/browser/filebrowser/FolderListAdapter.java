/*
 * Adapter for the file browser's list. The constructor records the folder, puts a ".." entry first
 * for any folder other than the browser's root, and starts a ReadFileList task that fills the
 * shared items list. getView binds each FileItem to a recycled row holder, fills item info lazily,
 * and hands icons to the browser's image loader by media type group. When browser.showHidden is
 * set, the ".." row becomes a depth control: taps cycle depthLevel and long presses reset it. Each
 * change restarts a ReadFileDepthList task, which rebuilds the list with the files of subfolders
 * inserted below their folder. Selection lives on the items themselves, and the browser's count
 * text is refreshed after bulk changes.
 */
package org.test.flashtest.browser.filebrowser;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

import app.view.FileRowViewHolder;

import model.FileItem;

/**
 * listview adapter
 */
public class FolderListAdapter extends FolderAdapter implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Subfolder depth currently shown. Taps on the ".." row cycle it through 0 to 3, a long press
     * sets it to 0, and scheduleDepthLoad sets it to whatever positive depth it is given.
     */
    public int depthLevel;
    private final FileBrowserActivity browser;
    // Keeps the deferred depth load alive; the read task holds its callback only weakly.
    private Runnable depthLoadCallback;

    /**
     * When restoreFocus is given, it sets file mode by whether it is a file, and it is kept as
     * parentDir. On a missing or non-directory folder the constructor returns with the lists empty
     * and no read task started.
     */
    public FolderListAdapter(final FileBrowserActivity browser, File folder, File restoreFocus, boolean doAnimation) {
        super(browser);
        this.browser = browser;
        if (restoreFocus != null) {
            isFileMode = restoreFocus.isFile();
        }
        stopped = false;

        items = new ArrayList<>(150);
        selectedNames = new ArrayList<>(150);

        LogUtil.v("FileBrowserActivity", "showDirectory( " + folder + " )");
        currentDir = folder;
        parentDir = restoreFocus;

        if (!folder.exists()) {
            LogUtil.w("FileBrowserActivity", "Attepted traversing to non-existing path: " + folder);
            return;
        }
        if (!currentDir.isDirectory()) {
            LogUtil.w("FileBrowserActivity", "Attempted traversing to non-directory path: " + folder);
            return;
        }

        // Every folder except the browser's root gets a leading ".." entry that points to the
        // parent. It is marked filled so getView never looks up its info, and it is flagged as the
        // parent link.
        if (!browser.rootFolder.equals(currentDir)) {
            FileItem fileItem = new FileItem(currentDir.getParentFile(),
                                             2,
                                             0,
                                             true,
                                             "..");
            fileItem.infoFilled = true;
            fileItem.isParentLink = true;
            items.add(fileItem);
        }

        // The list read runs as a task and fills items later; scheduleDepthLoad depends on this
        // task still being referenced so it can hook the task's finish.
        readFileListTask = new ReadFileList(browser, browser.listView, this, true, doAnimation);
        readFileListTask.startTask((Void) null);
    }

    /**
     * Restarts loading of the subfolder contents up to the given depth.
     * 
     * @param depth deepest subfolder level to load
     * @param showAnim whether the browser is notified when loading finishes
     */
    private void startDepthRead(int depth, boolean showAnim) {
        // The old task is stopped first so its results are not applied over the new ones, since a
        // stopped task skips setItems in onPostExecute.
        if (readFileDepthListTask != null) {
            readFileDepthListTask.stopTask();
        }
        // The task gets the live items list and keeps only its depth-0 entries, so files inserted
        // by an earlier depth load are dropped before the new depth is applied.
        readFileDepthListTask = new ReadFileDepthList(browser, this, items, depth, showAnim);
        readFileDepthListTask.startTask((Void) null);
    }

    @Override
    public int getCount() {
        // A pending refresh flag is used up here. It is cleared first and then the change is
        // announced, so the next count call does not repeat the notification.
        if (needsRefresh.get()) {
            needsRefresh.set(false);
            notifyDataSetChanged();
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions, or no list at all, give null, and getView then returns the row
        // without binding it.
        if (items == null || items.size() <= position || position < 0) {
            return null;
        } else {
            return items.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout v = null;
        FileRowViewHolder favouriteRow;

        // Only a fresh row picks a layout. Light theme with sort order 1 gives fullname_light,
        // light otherwise gives item_light, dark with sort order 1 gives fullname, and anything
        // else gives the default. Recycled rows keep the layout they were inflated with.
        if (convertView == null) {
            int resId = R.layout.file_browser_item;
            if (browser.lightTheme) {
                if (browser.sortOrder == 1) {
                    resId = R.layout.file_browser_item_fullname_light;
                } else {
                    resId = R.layout.file_browser_item_light;
                }
            } else {
                if (browser.sortOrder == 1) {
                    resId = R.layout.file_browser_item_fullname;
                }
            }
            v = (RelativeLayout)browser.layoutInflater.inflate(resId, parent, false);

            favouriteRow = new FileRowViewHolder();
            favouriteRow.root = v;
            favouriteRow.icon = (ImageView)v.findViewById(R.id.file_icon);
            // The bindings are crossed: nameView sits on file_size and later shows size or child
            // count, while sizeView sits on file_name and shows the name.
            favouriteRow.nameView = (TextView)v.findViewById(R.id.file_size);
            favouriteRow.sizeView = (TextView)v.findViewById(R.id.file_name);
            favouriteRow.dateView = (TextView)v.findViewById(R.id.file_info);
            // The thumbnail field holds the selection check mark.
            favouriteRow.thumbnail = (ImageView)v.findViewById(R.id.file_selchk);

            favouriteRow.container = (ViewGroup)v.findViewById(R.id.iconLayout);
            favouriteRow.arrow = (ImageView)v.findViewById(R.id.folderDepthIv);
            favouriteRow.menuButton = (ImageView)v.findViewById(R.id.fileDepthIv);// depth icon

            favouriteRow.favoriteIcon = (ImageView)v.findViewById(R.id.newMarkIv);
            v.setTag(favouriteRow);
        } else {
            v = (RelativeLayout)convertView;
            favouriteRow = (FileRowViewHolder)convertView.getTag();
        }

        FileItem item = (FileItem)getItem(position);
        if (item != null) {
            if (browser.showHidden) {// depth indicators
                // The ".." row at position 0, when other rows follow it, shows the depth arrow and
                // gets the click listeners. They are attached only when the arrow was not yet
                // visible, so a recycled view keeps its listeners and stays clickable on other
                // rows; this is why the handlers check for position 0.
                if (position == 0 && "..".equals(item.name) && getCount() > 1) {
                    if (favouriteRow.arrow.getVisibility() != View.VISIBLE) {
                        favouriteRow.arrow.setVisibility(View.VISIBLE);
                        favouriteRow.container.setOnClickListener(this);
                        favouriteRow.container.setOnLongClickListener(this);
                    }
                    if (favouriteRow.menuButton.getVisibility() != View.GONE) {
                        favouriteRow.menuButton.setVisibility(View.GONE);
                    }
                } else {
                    if (favouriteRow.arrow.getVisibility() != View.GONE) {
                        favouriteRow.arrow.setVisibility(View.GONE);
                    }
                    
                    // Files inserted by a depth load carry depth 1 or more. Depths 1 and 2 get
                    // their own arrow, anything deeper shares the three-arrow icon, and the light
                    // theme uses the gray set.
                    if (item.type == 1 && item.depth > 0) {// depth item
                        if (browser.lightTheme) {
                            if (item.depth == 1) {
                                favouriteRow.menuButton.setImageResource(R.drawable.fc_depth_arrow_one_48_gray);
                            } else if (item.depth == 2) {
                                favouriteRow.menuButton.setImageResource(R.drawable.fc_depth_arrow_two_48_gray);
                            } else {
                                favouriteRow.menuButton.setImageResource(R.drawable.fc_depth_arrow_three_48_gray);
                            }
                        } else {
                            if (item.depth == 1) {
                                favouriteRow.menuButton.setImageResource(R.drawable.fc_depth_arrow_one_48);
                            } else if (item.depth == 2) {
                                favouriteRow.menuButton.setImageResource(R.drawable.fc_depth_arrow_two_48);
                            } else {
                                favouriteRow.menuButton.setImageResource(R.drawable.fc_depth_arrow_three_48);
                            }
                        }
                        if (favouriteRow.menuButton.getVisibility() != View.VISIBLE) {
                            favouriteRow.menuButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (favouriteRow.menuButton.getVisibility() != View.GONE) {
                            favouriteRow.menuButton.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // Records where the item is shown. The item's info, such as sizeText and infoText, is
            // computed once on first display.
            item.position = position;
            if (!item.infoFilled) {
                FileUtil.fillItemfoForViewing(browser, item, true, browser.sortOrder);
            }

            // Last visited rows use the adapter's backgroundColor and dimmed rows a fixed gray per
            // theme. Otherwise any background left from a recycled row is removed.
            if (item.lastVisited) {
                v.setBackgroundColor(backgroundColor);
            } else if (item.dimmed) {
                if (browser.lightTheme) {
                    v.setBackgroundColor(0xFFCCCCCC);
                } else {
                    v.setBackgroundColor(0xFF888888);
                }
            } else if (v.getBackground() != null) {
                v.setBackgroundDrawable(null);
            }

            // Setting plain text here also clears any colored span a recycled row still carries
            // from the directory branch below.
            favouriteRow.sizeView.setText(item.name);

            // The icon is tagged with its position both plainly and under the loader key, and each
            // loader call below also gets the position.
            favouriteRow.icon.setTag(position);
            favouriteRow.icon.setTag(R.id.thumbImageUniversalLoader, position);

            String lastModify;
            if (item.type == 1) {// file
                // A default drawable for the media type is set first; the branches below may
                // replace it with a bitmap or an asynchronous load.
                browser.thumbNailer.setImageDrawable(favouriteRow.icon, item.mediaType);
                // Media types are grouped by their high four bits. For example, 0x15 and 0x10 both
                // mask to 0x10 and take this branch, while 35 (0x23) masks to 0x20 and reaches the
                // apk branch.
                if ((item.mediaType & 0xF0) == 0x10) {
                    // A cached thumbnail is used first. Type 21, and type 16 files over 1048576
                    // bytes (1 MiB), keep the default icon; anything else is loaded from its file
                    // URI.
                    if (item.thumbnail != null) {
                        favouriteRow.icon.setImageBitmap(item.thumbnail);
                    } else if (item.mediaType == 21) {
                        // no thumbnail for this type
                    } else if (item.mediaType == 16
                                    && item.file.length() > 1048576L) {
                        // too large for a thumbnail
                    } else {
                        Uri uri = Uri.fromFile(item.file);
                        browser.imageLoader.displayImage(uri.toString(), favouriteRow.icon, browser.displayImageOptions, position, null);
                    }
                } else if ((item.mediaType & 0xF0) == 0x30) {
                    if (item.thumbnail != null) {
                        favouriteRow.icon.setImageBitmap(item.thumbnail);
                    } else {
                        Uri uri = Uri.fromFile(item.file);
                        browser.imageLoader.displayAudio(uri.toString(), favouriteRow.icon, browser.iconImageOptions, position, null);
                    }
                } else if ((item.mediaType & 0xF0) == 0x40) {
                    // The video frame is requested only when thumbImageOptions exist; otherwise
                    // the default icon stays.
                    if (browser.thumbImageOptions != null) {
                        Uri uri = Uri.fromFile(item.file);
                        browser.imageLoader.displayVideoFrame(uri.toString(), favouriteRow.icon, browser.thumbImageOptions, position, null);
                    }
                } else if (item.mediaType == 35) {// apk
                    // A cached apk icon is reused; otherwise the loader gets it through the
                    // package manager from the item's path.
                    if (item.apkIcon != null) {
                        favouriteRow.icon.setImageDrawable(item.apkIcon);
                    } else {
                        browser.imageLoader.displayApkIcon(null, browser.getPackageManager(), item.path, favouriteRow.icon, browser.displayImageOptions, position, null);
                    }
                }

                favouriteRow.nameView.setText(item.sizeText);
                favouriteRow.nameView.setVisibility(View.VISIBLE);

                lastModify = item.infoText;
                favouriteRow.dateView.setText(lastModify);
                favouriteRow.dateView.setVisibility(View.VISIBLE);
            } else if (item.type == 2) {// directory
                favouriteRow.icon.setImageDrawable(browser.thumbNailer.mFolderDrawable);
                // A child count of -1 hides the count text instead of showing it.
                if (item.childCount == -1) {
                    favouriteRow.nameView.setVisibility(View.INVISIBLE);
                } else {
                    favouriteRow.nameView.setText(item.childCount + " Items");
                    favouriteRow.nameView.setVisibility(View.VISIBLE);
                }
                lastModify = item.infoText;
                favouriteRow.dateView.setText(lastModify);
                favouriteRow.dateView.setVisibility(View.VISIBLE);

                // Directory names are recolored as well: the browser's backgroundColor when last
                // visited, white when dimmed.
                if (item.lastVisited) {
                    SpannableString str = new SpannableString(item.name);
                    str.setSpan(new ForegroundColorSpan(browser.backgroundColor), 0, item.name.length(), 0);
                    favouriteRow.sizeView.setText(str);
                } else if (item.dimmed) {
                    SpannableString str = new SpannableString(item.name);
                    str.setSpan(new ForegroundColorSpan(Color.WHITE), 0, item.name.length(), 0);
                    favouriteRow.sizeView.setText(str);
                }
            } else {// unknown
                favouriteRow.icon.setImageDrawable(browser.thumbNailer.mUnknownDrawable);
                favouriteRow.nameView.setVisibility(View.INVISIBLE);
                favouriteRow.dateView.setVisibility(View.INVISIBLE);
            }

            // The new-mark badge is updated only when FileBrowserActivity.sdkQ is set.
            if (FileBrowserActivity.sdkQ) {
            	updateNewMarkVisibility(favouriteRow.favoriteIcon, item);
            }
            
            // Selected rows in select mode show the check mark and, on API 23 and above where
            // View.setForeground exists, a colored overlay. The else branch clears both for
            // recycled rows.
            if (browser.selectMode && item.selected) {
                favouriteRow.thumbnail.setVisibility(View.VISIBLE);
                final int SELECTED_COLOR = ContextCompat.getColor(browser, R.color.file_selected_overlay);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    favouriteRow.root.setForeground(new ColorDrawable(SELECTED_COLOR));
                }
            } else {
                favouriteRow.thumbnail.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    favouriteRow.root.setForeground(null);
                }
            }

            // Only a row whose container took the listeners is tagged with its position, which
            // onClick and onLongClick read back.
            if (favouriteRow.container.isClickable()) {
                favouriteRow.container.setTag(R.id.itemViewPosition, position);
            }
        }
        return v;
    }

    public void selectAll() {
        // Every item except the ".." directory is marked, and the browser's count is refreshed
        // afterwards.
        for (FileItem item : items) {
            if (item.type == 2 && item.name.equals("..")) {
                continue;// not for parent directory selection
            }
            item.selected = true;
        }
        browser.refreshCountText();
    }

    /**
     * Defers a depth load until the running list read finishes. Nothing is scheduled when there is
     * no list task or ignoreDepth is 0 or less. The runnable skips the load if the adapter was
     * stopped in the meantime, and it passes true so the finished depth task restores the scroll
     * state.
     */
    public void scheduleDepthLoad(final int ignoreDepth, int selStart, int selEnd) {
        if (readFileListTask != null && ignoreDepth > 0) {
            readFileListTask.finishCallback = new WeakReference<Runnable>(depthLoadCallback = new Runnable() {
                @Override
                public void run() {
                    if (!stopped) {
                        depthLevel = ignoreDepth;
                        startDepthRead(depthLevel, true);
                    }
                }
            });
        }
    }

    public void clearSelection() {
        // Clears every item, ".." included, then refreshes the browser's count.
        for (FileItem item : items) {
            item.selected = false;
        }
        browser.refreshCountText();
    }

    @Override
    public void onClick(View v) {
        // Only the ".." container at position 0 reacts. Each tap raises the depth by one and wraps
        // after 3: for example, 3 becomes 4 and then 0, which reloads only the top-level items.
        if (v.getId() == R.id.iconLayout) {// expand depth
            Object indexObj = v.getTag(R.id.itemViewPosition);
            if (indexObj != null && indexObj instanceof Integer) {
                int index = ((Integer)indexObj).intValue();
                if (index == 0) {
                    depthLevel++;
                    if (depthLevel > 3) {
                        depthLevel = 0;
                    }

                    // Restarts the depth load without scroll restore, then vibrates and shows a
                    // toast with the new level.
                    startDepthRead(depthLevel, false);
                    DeviceUtil.longPressVibrate();
                    ToastUtil.toastWithImage(browser, R.drawable.file_tree, String.valueOf(depthLevel), Toast.LENGTH_SHORT);
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on the ".." container collapses to depth 0 if the depth was above 0. The
        // true returned below consumes the press, so onClick does not also fire.
        if (v.getId() == R.id.iconLayout) {// collapse depth
            Object indexObj = v.getTag(R.id.itemViewPosition);
            if (indexObj != null && indexObj instanceof Integer) {
                int index = ((Integer)indexObj).intValue();
                if (index == 0) {
                    if (depthLevel > 0) {
                        depthLevel = 0;
                        DeviceUtil.longPressVibrate();
                        ToastUtil.toastWithImage(browser, R.drawable.file_tree, String.valueOf(depthLevel), Toast.LENGTH_SHORT);
                        // removes last loaded items
                        browser.listView.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // The reload waits 1000 ms and reads depthLevel when it runs, so a
                                // tap within that second changes the level that is actually
                                // loaded.
                                startDepthRead(depthLevel, false);
                            }
                        }, 1000);
                    }
                }
            }
        }
        return true;
    }
}
