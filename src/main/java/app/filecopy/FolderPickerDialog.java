/*
 * Shows a dialog that lets the user pick a folder from two saved lists, bookmarks and favorites,
 * and reports the chosen absolute path through a ResultCallback2, or null when the dialog is
 * cancelled. show() builds the views and dialog and starts LoadFoldersTask. That task's
 * doInBackground reads both lists from the databases, and its onPostExecute picks the starting tab
 * and calls refreshList. refreshList filters the active list down to existing directories and
 * hands them to FolderAdapter2. The item click, the cancel button, a dialog cancel and a load
 * error all end in release(), which sets the shared stopped flag so a load still in progress does
 * nothing further.
 */
package app.filecopy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import favorite.FavoriteDao;
import favorite.FavoriteItem;

import settings.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.favorite.FavoriteActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;

public class FolderPickerDialog implements View.OnClickListener {

    private Context context;
    private LayoutInflater inflater;

    private AlertDialog dialog;
    /**
     * 백그라운드 작업 중지 요청 플래그
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    private TextView bookmarkButton;
    private TextView favoriteButton;

    private ListView listView;
    private ProgressBar progressBar;
    /**
     * True shows bookmarks and false shows favorites. onClick sets it from the tapped tab, and
     * onPostExecute switches it to favorites when the bookmark list loaded empty.
     */
    private AtomicBoolean bookmarkMode = new AtomicBoolean(true); // bookmark or favorite
    /**
     * Raw lists of FavoriteItem filled by LoadFoldersTask; refreshList treats a null list, as
     * before loading finishes, as empty.
     */
    private Vector bookmarkFolders;
    private Vector favoriteFolders;
    private LoadFoldersTask loadTask;
    private FolderAdapter2 adapter;
    /**
     * Read from AppSettings in show(); when false, refreshList drops folders whose name starts
     * with a dot.
     */
    private boolean showHiddenFiles;
    private boolean lightTheme;
    private ResultCallback2 callback;

    /**
     * Can run more than once: dialog and loadTask are nulled after use, so a later call only sets
     * the flag again and clears the lists. stopped is set first so __isStop already sees it by the
     * time onPostExecute checks.
     */
    private void release() {
        stopped.set(true);

        if (dialog != null) {
            // A failing dismiss is only logged, so the task stop and list clearing below still
            // run.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            dialog = null;
        }

        if (loadTask != null) {
            loadTask.stopTask();
            loadTask = null;
        }

        if (bookmarkFolders != null) {
            bookmarkFolders.clear();
        }

        if (favoriteFolders != null) {
            favoriteFolders.clear();
        }
    }


    /**
     * Styles the active tab bold with no background and the other tab normal on a solid color,
     * then rebuilds the adapter from the active list. Example: bookmarks /sdcard/Music,
     * /sdcard/.cache and a deleted folder, with hidden files off, yield only /sdcard/Music,
     * provided it is an existing directory.
     */
    private void refreshList() {
        FavoriteItem item;
        if (bookmarkMode.get()) {
            bookmarkButton.setBackgroundDrawable(null);
            favoriteButton.setBackgroundColor(Color.rgb(81, 81, 81));
            bookmarkButton.setTypeface(null, Typeface.BOLD);
            favoriteButton.setTypeface(null, Typeface.NORMAL);

            // In the light theme the active label is reset to plain text and the inactive one gets
            // a white span over its full length, so the label colors swap when the tabs switch.
            if (lightTheme) {
                bookmarkButton.setText(R.string.title_bookmark);
                SpannableString fl = new SpannableString(context.getString(R.string.favorites));
                fl.setSpan(new ForegroundColorSpan(Color.WHITE), 0, fl.length(), 0);
                favoriteButton.setText(fl);
            }

            ArrayList<File> fList = new ArrayList<File>();
            int size = bookmarkFolders != null ? bookmarkFolders.size() : 0;
            for (int i = 0; i < size; i++) {
                FavoriteItem bookmark = (FavoriteItem) bookmarkFolders.get(i);
                File tf = new File(bookmark.folder);
                // A folder is listed only if it still exists, is a directory, and is either not
                // dot-named or hidden files are shown.
                if (tf.exists() && tf.isDirectory() && (showHiddenFiles || !tf.getName().startsWith("."))) {
                    fList.add(tf);
                }
            }
            adapter.setFolders(fList);
        } else {
            favoriteButton.setBackgroundDrawable(null);
            bookmarkButton.setBackgroundColor(Color.rgb(81, 81, 81));
            favoriteButton.setTypeface(null, Typeface.BOLD);
            bookmarkButton.setTypeface(null, Typeface.NORMAL);

            if (lightTheme) {
                favoriteButton.setText(R.string.favorites);
                SpannableString fl = new SpannableString(context.getString(R.string.title_bookmark));
                fl.setSpan(new ForegroundColorSpan(Color.WHITE), 0, fl.length(), 0);
                bookmarkButton.setText(fl);
            }

            ArrayList<File> fList = new ArrayList<File>();
            int size = favoriteFolders != null ? favoriteFolders.size() : 0;
            for (int i = 0; i < size; i++) {
                item = (FavoriteItem) favoriteFolders.get(i);
                File tf = new File(item.folder);
                if (tf.exists() && tf.isDirectory() && (showHiddenFiles || !tf.getName().startsWith("."))) {
                    fList.add(tf);
                }
            }
            adapter.setFolders(fList);
        }
    }

    /**
     * Only the two tab buttons register this listener. Switching tabs flips bookmarkMode and
     * redraws from the lists already loaded, without reloading them.
     */
    @Override
    public void onClick(View v) {
        if (bookmarkButton == v) {
            bookmarkMode.set(true);
            refreshList();
        } else if (favoriteButton == v) {
            bookmarkMode.set(false);
            refreshList();
        }
    }

    /**
     * Sets the context, inflater, views and adapter that refreshList and FolderAdapter2 rely on,
     * so it has to run before either is used. The callback receives null on cancel and an absolute
     * path on item click.
     */
    public void show(Context context, final ResultCallback2 callback) {
        this.context = context;
        this.callback = callback;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lightTheme = ThemeUtil.isUsingLightTheme(this.context);

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.file_copy_move_bookmark_list, null, false);
        bookmarkButton = (TextView) root.findViewById(R.id.bookMarkBtn);
        favoriteButton = (TextView) root.findViewById(R.id.favoriteBtn);
        listView = (ListView) root.findViewById(R.id.dataListView);
        progressBar = (ProgressBar) root.findViewById(R.id.loadingProgress);

        bookmarkButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);

        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context);
        builder.setView(root);
        // The Cancel button and a dialog cancel both report null and then release, so the caller
        // hears back either way of cancelling.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.run(null);
                release();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(null);
                release();
            }
        });
        // The dialog appears before any data exists; the list stays empty with the progress bar
        // visible until the load task finishes.
        dialog = builder.show();

        adapter = new FolderAdapter2();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns null for an out-of-range position, in which case no path is
                // reported. release runs in finally, so the dialog closes even if the callback
                // throws.
                try {
                    File f = (File) adapter.getItem(position);
                    if (f != null) {
                        FolderPickerDialog.this.callback.run(f.getAbsolutePath());
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                } finally {
                    release();
                }
            }
        });

        // Read before the load starts, so the refreshList called from onPostExecute filters with
        // the current setting.
        showHiddenFiles = AppSettings.getInstance().showHidden;

        progressBar.setVisibility(View.VISIBLE);
        loadTask = new LoadFoldersTask();
        loadTask.startTask((Void) null);
    }

    /**
     * Keeps its own list, which setFolders refills from the caller's ArrayList. After setFolders,
     * the first getCount call clears dataChanged and notifies once more.
     */
    class FolderAdapter2 extends BaseAdapter {
        private ArrayList folders = new ArrayList();
        private AtomicBoolean dataChanged = new AtomicBoolean(false);

        public void setFolders(ArrayList folders) {
            this.folders.clear();
            this.folders.addAll(folders);
            dataChanged.set(true);
            notifyDataSetChanged();
        }

        public int getCount() {
            if (dataChanged.get()) {
                dataChanged.set(false);
                notifyDataSetChanged();
            }
            return folders.size();
        }

        public Object getItem(int position) {
            if (position >= 0 && position < folders.size()) {
                return folders.get(position);
            } else {
                return null;
            }
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView through its ViewHolder tag, so findViewById runs only when a row view
         * is first inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.file_copy_move_bookmark_item, parent, false);

                holder = new ViewHolder();
                holder.pathText = (TextView) convertView.findViewById(R.id.folderPathTv);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            File fi = (File) getItem(position);
            if (fi != null) {
                holder.pathText.setText(fi.getAbsolutePath());
            }

            return convertView;
        }
    }

    class ViewHolder {
        TextView pathText;
    }

    /**
     * 즐겨찾기, Bookmark등을 읽어 들이기 위한 async task
     *
     */
    private class LoadFoldersTask extends CommonTask<Void, Void, Void> {
        private boolean stopRequested = false;
        private boolean hasError = false;
        private String errorMessage = "";

        /**
         * The task stops early if stopTask was called, the task was cancelled, or the dialog's
         * release set stopped.
         */
        private boolean __isStop() {
            return stopRequested || isCancelled() || stopped.get();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The stopRequested guard makes repeated calls do nothing, and __isStop reads the flag
         * directly.
         */
        public void stopTask() {
            if (!stopRequested) {
                stopRequested = true;
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (__isStop())
                return null;
            try {
                // Results are stored straight into the dialog's fields. Favorites are then
                // reordered by FavoriteActivity's preference order before they are shown.
                bookmarkFolders = ImageViewerApp.getMainDb().getBookmarks().getBookmarks(0, 0);

                FavoriteDao dao = new FavoriteDao(ImageViewerApp.favoriteDb);
                favoriteFolders = dao.getFavorites(0, 0);
                FavoriteActivity.sortByPreferenceOrder(favoriteFolders);
            } catch (Exception e) {
                LogUtil.e(e);
                // An exception without a message is reported with its string form instead.
                hasError = true;
                errorMessage = StringUtils.isNotNull(e.getMessage()) ? e.getMessage() : e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Leaves the views alone if the dialog was released while loading.
            if (__isStop())
                return;

            // A load error shows its message as a long toast and closes the dialog through
            // release.
            if (hasError && StringUtils.isNotNull(errorMessage)) {
                ToastUtil.show(context, errorMessage, Toast.LENGTH_LONG);
                release();
                return;
            }

            progressBar.setVisibility(View.GONE);

            // Opens on the bookmark tab when any bookmarks loaded and on favorites otherwise. If
            // the query returned null, the mode keeps its default of bookmarks.
            if (bookmarkFolders != null) {
                if (bookmarkFolders.size() > 0) {
                    bookmarkMode.set(true);
                } else {
                    bookmarkMode.set(false);
                }
            }
            refreshList();
        }
    }
}
