package org.test.flashtest.browser.googledrive;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.api.services.drive.Drive;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.ScrollKeepActivity;
import org.test.flashtest.util.CharsetUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import app.browser.helpers.DropListener;
import model.FileItem;

import imageloader.CloudImageInfo;
import app.imageloader.CloudImageLoader;
import app.image.DisplayOptions;

import app.dropbox.browser.FileEntry;
import imageaware.ImageViewAware;
import imageutil.ImageSize;
import settings.AppSettings;
import app.log.AbortableThread;

public class GoogleDriveFileBrowserAct extends ScrollKeepActivity implements View.OnClickListener,
        DropListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = GoogleDriveFileBrowserAct.class.getSimpleName();

    static Drive driveService;

    private DisplayOptions displayOptions;

    ListAdapter2 listAdapter;
    GridAdapter gridAdapter;

    private LayoutInflater inflater;

    private ColorStateList defaultTextColors;

    private boolean cancelRequested = false;

    private FileThumbNail thumbNail;

    private int displayMode;

    /**
     * Maps a folder path to its Drive folder id. An adapter needs its parent's entry to build the
     * ".." row.
     */
    private Hashtable folderIdByPath;

    private String filterText;

    protected CloudImageLoader cloudClient;

    String charset;
    String[] charsets;
    Handler handler2;
    ProgressDialog loadingDialog;

    class ItemViewHolder {
        private ImageView icon;
        private TextView nameView;
        private TextView dateView;
        private ImageView checkBox;
        private TextView name;
    }

    class ListAdapter2 extends FileListAdapter {

        public ListAdapter2(String path, final String selectedPath) {
            this.closed = false;
            this.items = new ArrayList<FileItem>(150);
            this.loadedItems = new ArrayList<FileItem>(150);
            LogUtil.v(TAG, "showDirectory( " + path + " )");

            currentPath = path;
            this.selectPath = selectedPath;

            // The parent path is the text before the last '/'. For "/a/b" that gives "/a". For
            // "/a" the cut leaves an empty string, so the second branch keeps the leading slash
            // and the parent becomes "/". The root "/" itself gets no ".." entry.
            if (!path.equals("/")) {// not a root
                int idx = currentPath.lastIndexOf('/');
                String upperFolderPath = currentPath.substring(0, idx);
                if (upperFolderPath.length() == 0) {
                    idx = currentPath.indexOf('/');
                    upperFolderPath = currentPath.substring(0, idx + 1);
                }
                FileEntry fsi = new FileEntry();
                fsi.pathLower = upperFolderPath;
                // Folder ids are looked up by parent path. If the parent has no id, the activity
                // finishes and the constructor returns before the load task is created, so this
                // adapter never loads anything.
                String str = (String) folderIdByPath.get(fsi.pathLower);
                if (TextUtils.isEmpty(str)) {
                    finish();
                    return;
                }
                fsi.id = str;
                fsi.isFolder = true;
                // The ".." entry is added to items before the load task starts. It arrives with
                // infoFilled already set, so getView never calls fillItemfoForViewingOnCloud for
                // it.
                FileItem fi = new FileItem(fsi, "..", 0);
                fi.infoFilled = true;
                this.items.add(fi);
            }

            // make list
            loadTask = new FileListTask(this, true);
            loadTask.startTask(new Void[]{null});
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ItemViewHolder holder;
            // The layout is chosen only when a row is inflated. A recycled convertView keeps the
            // layout it was first inflated with, whatever displayMode is now.
            if (v == null) {
                int resId;
                if (displayMode == 1) {
                    resId = R.layout.file_browser_item_fullname;
                } else {
                    resId = R.layout.file_browser_item;
                }
                v = (RelativeLayout) inflater.inflate(resId, parent, false);

                holder = new ItemViewHolder();
                holder.icon = (ImageView) v.findViewById(R.id.file_icon);
                // nameView is bound to the file_size view and carries the size or item-count text.
                // The file name goes into name.
                holder.nameView = (TextView) v.findViewById(R.id.file_size);
                holder.name = (TextView) v.findViewById(R.id.file_name);
                holder.dateView = (TextView) v.findViewById(R.id.file_info);
                holder.checkBox = (ImageView) v.findViewById(R.id.file_selchk);
                v.setTag(holder);
            } else {
                v = (RelativeLayout) convertView;
                holder = (ItemViewHolder) convertView.getTag();
            }

            FileItem fitem = (FileItem) getItem(position);
            if (fitem != null) {
                fitem.position = position;

                if (!fitem.infoFilled) {
                    // get file information
                    FileUtil.fillItemfoForViewingOnCloud(GoogleDriveFileBrowserAct.this, fitem, true, displayMode);
                }

                // Rows are recycled, so the background is set or cleared on every bind. Otherwise
                // a selected or highlighted color would carry over to another item. The clear only
                // runs when a background is present.
                if (fitem.selected) {
                    v.setBackgroundColor(initialScroll);
                } else if (fitem.highlighted) {
                    v.setBackgroundColor(Color.GRAY);
                } else if (v.getBackground() != null) {
                    v.setBackgroundDrawable(null);
                }
                holder.name.setText(fitem.name);
                // The default text color is restored on every bind. The highlightedFolder color
                // set further down would otherwise stay on a recycled row.
                holder.name.setTextColor(defaultTextColors);

                // Both tags are rewritten on every bind, so a recycled icon always carries the
                // position it now shows.
                holder.icon.setTag(Integer.valueOf(position));
                holder.icon.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));

                if (fitem.kind == 1) {
                    if ((fitem.mode & 0xf0) == 16) {
                        if (fitem.thumbnail != null)
                            holder.icon.setImageBitmap(fitem.thumbnail);
                        else {
                            // The placeholder is set first. It stays in place when there is no
                            // thumbnailLink. When there is one, the cloud loader is asked for a
                            // 64x64 image for this view and position.
                            holder.icon.setImageDrawable(thumbNail.mImgFileDrawable);
                            if (StringUtils.isNotNull(fitem.entry.thumbnailLink)) {
                                cloudClient.displayCloudImage(fitem.entry.id, fitem.entry.thumbnailLink, driveService, CloudImageInfo.CloudType.Goolge, new ImageViewAware(holder.icon, position), displayOptions,
                                        new ImageSize(64, 64), null, null);
                            }
                        }
                    } else if ((fitem.mode & 0xf0) == 48) {
                        if (fitem.thumbnail != null)
                            holder.icon.setImageBitmap(fitem.thumbnail);
                        else
                            holder.icon.setImageDrawable(thumbNail.mAudioFileDrawable);
                    } else if ((fitem.mode == 35)) {
                        if (fitem.apkDrawable != null)
                            holder.icon.setImageDrawable(fitem.apkDrawable);
                        else
                            holder.icon.setImageDrawable(thumbNail.mApkFileDrawable);
                    } else {
                        thumbNail.setImageDrawable(holder.icon, fitem.mode);
                    }
                    holder.nameView.setText(fitem.sizeText);
                    holder.nameView.setVisibility(View.VISIBLE);
                    holder.dateView.setText(fitem.dateText);
                    holder.dateView.setVisibility(View.VISIBLE);
                } else if (fitem.kind == 2) {
                    holder.icon.setImageDrawable(thumbNail.mFolderDrawable);
                    // An itemCount of -1 hides the count text instead of showing "-1 Items".
                    if (fitem.itemCount == -1) {
                        holder.nameView.setVisibility(View.INVISIBLE);
                    } else {
                        holder.nameView.setText(fitem.itemCount + " Items");
                        holder.nameView.setVisibility(View.VISIBLE);
                    }
                    holder.dateView.setText(fitem.dateText);
                    holder.dateView.setVisibility(View.VISIBLE);
                    if (fitem.highlightedFolder) {
                        holder.name.setTextColor(-4150740);
                    }
                } else {
                    holder.icon.setImageDrawable(thumbNail.mUnknownDrawable);
                    holder.nameView.setVisibility(View.INVISIBLE);
                    holder.dateView.setVisibility(View.INVISIBLE);
                }
                // The selection checkbox appears only when cancelRequested is set and the item is
                // selectable. The list uses GONE here, while the grid uses INVISIBLE and keeps the
                // space.
                if (cancelRequested && fitem.selectable) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }
            }
            return v;
        }
    }

    class GridAdapter extends FileListAdapter {
        /**
         * These fields are overwritten with the current holder's views on every getView, so they
         * only ever point at the most recently bound cell.
         */
        private TextView nameView;
        private ImageView checkView;
        private ImageView iconView;

        private class GridItemHolder {
            ImageView icon = null;
            TextView name = null;
            ImageView checkBox = null;
        }

        public GridAdapter(String path, final String selectedPath) {
            this.closed = false;
            this.items = new ArrayList<FileItem>(150);
            this.loadedItems = new ArrayList<FileItem>(150);
            LogUtil.v(TAG, "showDirectory( " + path + " )");

            currentPath = path;
            this.selectPath = selectedPath;

            if (!path.equals("/")) {// not a root
                int idx = currentPath.lastIndexOf('/');
                String upperFolderPath = currentPath.substring(0, idx);
                if (upperFolderPath.length() == 0) {
                    idx = currentPath.indexOf('/');
                    upperFolderPath = currentPath.substring(0, idx + 1);
                }
                FileEntry fsi = new FileEntry();
                fsi.pathLower = upperFolderPath;
                String str = (String) folderIdByPath.get(fsi.pathLower);
                if (TextUtils.isEmpty(str)) {
                    finish();
                    return;
                }
                fsi.id = str;
                fsi.isFolder = true;
                FileItem fi = new FileItem(fsi, "..", 0);
                fi.infoFilled = true;
                this.items.add(fi);
            }
            // make list
            loadTask = new FileListTask(this, false);
            loadTask.startTask(new Void[]{null});
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            GridItemHolder holder;
            if (v == null) {
                v = (RelativeLayout) inflater.inflate(R.layout.file_browser_grid_item, parent, false);

                holder = new GridItemHolder();
                holder.icon = (ImageView) v.findViewById(R.id.folderIcon);
                holder.name = (TextView) v.findViewById(R.id.folderName);
                holder.checkBox = (ImageView) v.findViewById(R.id.file_selchk);
                v.setTag(holder);
            } else {
                v = (RelativeLayout) convertView;
                holder = (GridItemHolder) v.getTag();
            }

            FileItem fitem = (FileItem) getItem(position);
            if (fitem != null) {
                iconView = holder.icon;
                nameView = holder.name;
                checkView = holder.checkBox;
                fitem.position = position;
                if (!fitem.infoFilled) {
                    // get file information
                    FileUtil.fillItemfoForViewingOnCloud(GoogleDriveFileBrowserAct.this, fitem, false, displayMode);
                }

                if (fitem.selected) {
                    v.setBackgroundColor(initialScroll);
                } else if (fitem.highlighted) {
                    v.setBackgroundColor(Color.GRAY);
                } else if (v.getBackground() != null) {
                    v.setBackgroundDrawable(null);
                }
                nameView.setText(fitem.name);
                nameView.setTextColor(defaultTextColors);
                iconView.setTag(Integer.valueOf(position));
                iconView.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));

                if (fitem.kind == 1) {
                    if ((fitem.mode & 0xf0) == 16) {
                        if (fitem.thumbnail != null)
                            iconView.setImageBitmap(fitem.thumbnail);
                        else {
                            iconView.setImageDrawable(thumbNail.mImgFileDrawable);
                            if (StringUtils.isNotNull(fitem.entry.thumbnailLink)) {
                                cloudClient.displayCloudImage(fitem.entry.id, fitem.entry.thumbnailLink, driveService, CloudImageInfo.CloudType.Goolge, new ImageViewAware(iconView, position), displayOptions,
                                        new ImageSize(64, 64), null, null);
                            }
                        }
                    } else if ((fitem.mode & 0xf0) == 48) {
                        if (fitem.thumbnail != null)
                            iconView.setImageBitmap(fitem.thumbnail);
                        else
                            iconView.setImageDrawable(thumbNail.mAudioFileDrawable);
                    } else if ((fitem.mode == 35)) {
                        if (fitem.apkDrawable != null)
                            iconView.setImageDrawable(fitem.apkDrawable);
                        else
                            iconView.setImageDrawable(thumbNail.mApkFileDrawable);
                    } else {
                        thumbNail.setImageDrawable(iconView, fitem.mode);
                    }
                } else if (fitem.kind == 2) {
                    iconView.setImageDrawable(thumbNail.mFolderDrawable);
                    if (fitem.highlightedFolder) {
                        nameView.setTextColor(-4150740);
                    }
                } else {
                    iconView.setImageDrawable(thumbNail.mUnknownDrawable);
                }

                if (cancelRequested && fitem.selectable) {
                    checkView.setVisibility(View.VISIBLE);
                } else {
                    checkView.setVisibility(View.INVISIBLE);
                }
            }

            return v;
        }
    }

    /**
     * Refreshes the listing when external storage is ejected, removed, unmounted or shared, unless
     * the activity is already finishing.
     */
    private class MediaEventReceiver extends BroadcastReceiver {
        public IntentFilter createFilter() {
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_MEDIA_EJECT);
            f.addAction(Intent.ACTION_MEDIA_REMOVED);
            f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            f.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file: data URI. A filter without this scheme would not
            // match them.
            f.addDataScheme("file");
            return f;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "Received MEDIA event: " + intent);

            if (!isFinishing())
                refreshList();
        }
    }

    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            // A callback with the same text as the current filter returns early, so no reload
            // starts.
            if (text.equals(filterText))
                return;

            filterText = text;
            loadPathAsync(text);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Marks the items in the current adapter whose lowercased name matches the query, then scrolls
     * to the first match. The matched positions are kept for cycling with selectNextMatch.
     */
    private class SearchTask extends CommonTask<Void, Void, Void> {
        private boolean stopped = false;
        private SortedSet matchPositions = new TreeSet();
        private int currentMatch = -1;
        private String query;

        public SearchTask(String query) {
            // The query is lowercased once here and compared against lowerName.
            this.query = query.toLowerCase();
        }

        private boolean isStopRequested() {
            // The stop check is made before the scan, on every item and again in onPostExecute. A
            // stopped task, a cancelled task or a finishing activity all end the work early.
            return stopped || isCancelled() || isFinishing();
        }

        /**
         * The scroll runs 100 ms later on the view's queue. By then the activity may be finishing
         * or the view may be gone, so both are checked again at run time.
         */
        private void scrollTo(final int position) {
            if (viewMode == 0) {
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() == false) {
                            AdapterView lv = listView;
                            if (lv != null) {
                                lv.setSelection(position);
                            }
                        }
                    }
                }, 100L);
            } else {
                gridView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() == false) {
                            AdapterView lv = gridView;
                            if (lv != null) {
                                lv.setSelection(position);
                            }
                        }
                    }
                }, 100L);
            }
        }

        private boolean matches(String text, String query) {
            boolean matches = false;
            int matchMode = AppSettings.getInstance().matchMode;
            // Mode 0 matches a prefix, 1 a substring and 2 a suffix, all ignoring case. Any other
            // value matches nothing.
            switch (matchMode) {
                case 0:
                    matches = StringUtils.startsWith(text, query, true);
                    break;
                case 1:
                    matches = StringUtils.containsIgnoreCase(text, query);
                    break;
                case 2:
                    matches = StringUtils.endsWith(text, query, true);
                    break;
            }
            return matches;
        }

        /**
         * Moves to the next matched position in ascending order and wraps to the first after the
         * last. With matches {2, 5, 9}, a current match of 5 moves to 9, and 9 wraps to 2. A
         * currentMatch not in the set, such as the initial -1, starts at the first match. An empty
         * set does nothing.
         */
        public void selectNextMatch() {
            if (matchPositions.size() > 0) {
                try {
                    if (matchPositions.contains(currentMatch)) {
                        Iterator it = matchPositions.iterator();
                        while (it.hasNext()) {
                            int pos = (Integer) it.next();
                            if (pos == currentMatch) {
                                if (it.hasNext()) {
                                    currentMatch = (Integer) it.next();
                                } else {
                                    currentMatch = (Integer) matchPositions.first();
                                }
                                break;
                            }
                        }
                    } else {
                        currentMatch = (Integer) matchPositions.first();
                    }
                    scrollTo(currentMatch);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        public void stopTask() {
            if (stopped == false) {
                stopped = true;
                cancel(true);
                // Clearing the positions makes later selectNextMatch calls do nothing.
                matchPositions.clear();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isStopRequested()) {
                return null;
            }
            FileItem fileItem = null;
            FileListAdapter adapter = null;
            try {
                if (StringUtils.isNotNull(query)) {
                    int position = 0;
                    if (viewMode == 0) {
                        adapter = listAdapter;
                    } else {
                        adapter = gridAdapter;
                    }
                    // Every item in the visible adapter is rewritten. Matches become selected and
                    // the rest are unselected, which replaces any earlier search's marks. The
                    // position counts every entry, ".." included, so it equals the adapter
                    // position used for scrolling.
                    for (Iterator iter = adapter.items.iterator(); iter.hasNext(); ) {
                        fileItem = (FileItem) iter.next();
                        if (isStopRequested()) {
                            return null;
                        }
                        if (matches(fileItem.lowerName, query)) {
                            fileItem.selected = true;
                            matchPositions.add(position);
                        } else {
                            fileItem.selected = false;
                        }
                        position++;
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isStopRequested()) {
                return;
            }
            // An empty query leaves the scan loop unused, so the old selection marks are cleared
            // here instead.
            boolean empty = TextUtils.isEmpty(query);
            FileItem fileItem;
            try {
                if (empty) {
                    if (viewMode == 0) {
                        for (Iterator iter = listAdapter.items.iterator(); iter.hasNext(); ) {
                            fileItem = (FileItem) iter.next();
                            fileItem.selected = false;
                        }
                    } else {
                        for (Iterator iter = gridAdapter.items.iterator(); iter.hasNext(); ) {
                            fileItem = (FileItem) iter.next();
                            fileItem.selected = false;
                        }
                    }
                }
                synchronized (GoogleDriveFileBrowserAct.this) {
                    try {
                        if (viewMode == 0) {
                            listAdapter.notifyDataSetChanged();
                        } else {
                            gridAdapter.notifyDataSetChanged();
                        }
                        // After the refresh, the first match becomes current and the view scrolls
                        // to it.
                        if (matchPositions.size() > 0) {
                            currentMatch = (Integer) matchPositions.first();
                            scrollTo(currentMatch);
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Detects the charset of a local file and opens it in the code viewer. All of that work is
     * posted to handler2. Cancelling only sets a flag, and each posted runnable checks it when it
     * runs.
     */
    class CodeViewTask extends AbortableThread {
        volatile boolean cancelled = false;
        String label = null;
        File file;

        public CodeViewTask(File file) {
            this.file = file;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            getApplicationContext();
            try {
                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            return;
                        }
                        // The detected charset is stored on the activity, both alone and as a
                        // one-element array, before the viewer starts. The viewer then reads
                        // activity.charset.
                        charset = new CharsetUtils().getCharset(file.getAbsolutePath());
                        charsets = new String[1];
                        charsets[0] = charset;
                        // The loading dialog is dismissed and the field is cleared before the
                        // viewer opens, so a second dismiss is never attempted.
                        Dialog dialog = loadingDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                            loadingDialog = null;
                        }
                        GoogleDriveFileBrowserAct activity = getActivity();
                        Util.startCodeViewer(activity, file, activity.charset, true);
                    }
                });
            } catch (Exception e) {
                LogUtil.e(e);
                final String msg = e.getMessage();
                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            return;
                        }
                        ToastUtil.show(GoogleDriveFileBrowserAct.this, msg, Toast.LENGTH_SHORT);
                        cleanUpTasks();
                    }
                });
            }
        }

        final GoogleDriveFileBrowserAct getActivity() {
            return GoogleDriveFileBrowserAct.this;
        }
    }

}
