package org.test.flashtest.browser.dropbox;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import app.dropbox.browser.DropboxFileActions;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dropbox.dialog.DropboxFileDetailDlg;
import org.test.flashtest.browser.dropbox.task.AccountTask;
import org.test.flashtest.browser.dropbox.task.CopyFileTask;
import org.test.flashtest.browser.dropbox.task.CreateShareLinkTask;
import org.test.flashtest.browser.dropbox.task.MoveFileTask;
import org.test.flashtest.browser.dropbox.task.CreateFolderTask;
import org.test.flashtest.browser.dropbox.task.OpenFileTask;
import org.test.flashtest.browser.dropbox.task.SaveFileTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.dialog.DialogHelper2;
import clipboard.ClipboardHelper;
import app.dialog.MenuItem2;
import app.dropbox.browser.FileEntry;
import dialog.ResultCallback2;
import model.FileItem;
import prefs.StoragePaths;
import settings.AppSettings;

/**
 * Dropbox file browser, the page that DropboxFileActGroup hosts: lists a Dropbox folder in a list
 * or grid, goes into folders, sorts, selects, and runs the file actions of the task package on
 * the selection. The client is built from the stored access token; the "Dropbox_Host" setting,
 * when set, sends every request to that host instead of Dropbox's own.
 */
public class DropboxFileBrowserAct extends GalaxyMenuAppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final String TAG = "DropboxFileBrowserAct";
    public static final String PREF_ACCESS_TOKEN = "Dropbox_AccessToken";
    public static final String PREF_HOST = "Dropbox_Host";

    public final String downloadPathKey = "Dropbox_DownloadDir";
    public final String uploadPathKey = "Dropbox_UploadDir";

    public DbxClientV2 dbxClient;
    /** 0 shows the list, 1 the grid. */
    public int viewMode;
    private ListView listView;
    private GridView gridView;
    public String currentPath = "";
    /** The file last opened in a viewer, its local copy and that copy's time then (for the save back). */
    private FileMetadata openedFile;
    private File openedLocal;
    private long openedModified;
    public FileAdapter listAdapter;
    public FileAdapter gridAdapter;

    private TextView pathText;
    private TextView emptyText;
    private boolean selectMode;
    /** 0 name, 1 date, 2 size; sort() steps through them. */
    private int sortMode;
    private ProgressDialog progressDialog;
    private Thread loadThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dropbox_file_browser);
        pathText = findViewById(R.id.dropbox_path);
        emptyText = findViewById(R.id.dropbox_empty);
        listView = findViewById(R.id.dropbox_list);
        gridView = findViewById(R.id.dropbox_grid);
        listAdapter = new FileAdapter(R.layout.dropbox_file_item);
        gridAdapter = new FileAdapter(R.layout.dropbox_file_item);
        listView.setAdapter(listAdapter);
        gridView.setAdapter(gridAdapter);
        listView.setOnItemClickListener(this);
        gridView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        gridView.setOnItemLongClickListener(this);
        viewMode = AppSettings.getInstance().viewMode;
        showViewMode();

        dbxClient = createClient(PreferenceManager.getDefaultSharedPreferences(this));
        openPath("", false);
    }

    /** Signed in when a token is stored; the stand-in account's token otherwise (sign-in is not rebuilt). */
    static DbxClientV2 createClient(SharedPreferences prefs) {
        String token = prefs.getString(PREF_ACCESS_TOKEN, "local-access-token");
        DbxRequestConfig config = DbxRequestConfig.newBuilder("ZipperPlus").build();
        final String host = prefs.getString(PREF_HOST, null);
        if (TextUtils.isEmpty(host)) {
            return new DbxClientV2(config, token);
        }
        // the setting names a replacement server on this machine (host:port), which speaks plain HTTP
        final String hostName = host.replaceFirst(":.*", "");
        config = DbxRequestConfig.newBuilder("ZipperPlus").withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
            @Override
            protected HttpURLConnection prepRequest(String url, Iterable<HttpRequestor.Header> headers, boolean streaming) throws IOException {
                return super.prepRequest(url.replace("https://" + hostName + "/", "http://" + host + "/"), headers, streaming);
            }
        }).build();
        return new DbxClientV2(config, token, new DbxHost(hostName, hostName, hostName, hostName));
    }

    @Override
    protected void onDestroy() {
        stopLoading();
        dismissProgress();
        super.onDestroy();
    }

    public boolean isActive() {
        return dbxClient != null && !isFinishing();
    }

    private void showViewMode() {
        listView.setVisibility(viewMode == 0 ? View.VISIBLE : View.GONE);
        gridView.setVisibility(viewMode == 0 ? View.GONE : View.VISIBLE);
    }

    private FileAdapter currentAdapter() {
        return viewMode == 0 ? listAdapter : gridAdapter;
    }

    /** Opens a Dropbox folder ("" is the root). reload lists it again even when it is the current one. */
    public void openPath(String path, boolean reload) {
        if (path == null || path.equals("/")) {
            path = "";
        }
        if (!reload && path.equals(currentPath) && loadThread != null) {
            return;
        }
        loadFolder(path);
    }

    public void openFolder(String path, String name, String displayPath) {
        openPath(path, true);
    }

    public void updateFolderInfo(String path, String name, String displayPath) {
        if (path.equals(currentPath)) {
            pathText.setText(TextUtils.isEmpty(displayPath) ? "/" : displayPath);
        }
    }

    public void refresh() {
        refreshList();
    }

    public void refreshList() {
        loadFolder(currentPath);
    }

    public void stopLoading() {
        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
        }
    }

    private void loadFolder(final String path) {
        stopLoading();
        currentPath = path;
        pathText.setText(path.length() == 0 ? "/" : path);
        final DbxClientV2 client = dbxClient;
        loadThread = new Thread("DropboxList") {
            @Override
            public void run() {
                final ArrayList<FileItem> items = new ArrayList<>();
                String error = null;
                try {
                    ListFolderResult result = client.files().listFolder(path);
                    while (true) {
                        for (Metadata md : result.getEntries()) {
                            FileItem fi = new FileItem(new FileEntry(md));
                            fi.path = md.getPathDisplay();
                            fi.type = fi.entry.isFolder ? 2 : 1;
                            fi.size = fi.entry.size;
                            items.add(fi);
                        }
                        if (!result.getHasMore() || isInterrupted()) {
                            break;
                        }
                        result = client.files().listFolderContinue(result.getCursor());
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                if (isInterrupted()) {
                    return;
                }
                final String err = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || !path.equals(currentPath)) {
                            return;
                        }
                        if (err != null) {
                            ToastUtil.show(DropboxFileBrowserAct.this, err, Toast.LENGTH_SHORT);
                        }
                        sortItems(items);
                        listAdapter.setItems(items);
                        gridAdapter.setItems(new ArrayList<>(items));
                        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        };
        loadThread.start();
    }

    private void sortItems(ArrayList<FileItem> items) {
        Collections.sort(items, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem a, FileItem b) {
                if (a.type != b.type) {
                    return a.type == 2 ? -1 : 1;
                }
                if (sortMode == 1) {
                    return Long.compare(b.entry.modifiedTime, a.entry.modifiedTime);
                } else if (sortMode == 2) {
                    return Long.compare(b.size, a.size);
                }
                return a.name.compareToIgnoreCase(b.name);
            }
        });
    }

    public void sort() {
        sortMode = (sortMode + 1) % 3;
        for (FileAdapter adapter : new FileAdapter[]{listAdapter, gridAdapter}) {
            sortItems(adapter.items);
            adapter.notifyDataSetChanged();
        }
    }

    public boolean toggleSelectMode() {
        selectMode = !selectMode;
        if (!selectMode) {
            listAdapter.clearSelection();
            gridAdapter.clearSelection();
        }
        ToastUtil.show(this, getString(selectMode ? R.string.msg_multi_select_on : R.string.msg_multi_select_off), Toast.LENGTH_SHORT);
        return selectMode;
    }

    public void createFolder() {
        if (!isActive()) {
            return;
        }
        DialogHelper2.showInputDialog(this, getString(R.string.title_createfolder), getString(R.string.msg_enter_directory_name), "", null, new ResultCallback2<String>() {
            @Override
            public void run(String name) {
                if (TextUtils.isEmpty(name) || isFinishing()) {
                    return;
                }
                if (!Util.isValidFileName(name) || listAdapter.hasPath(currentPath + "/" + name)) {
                    ToastUtil.show(DropboxFileBrowserAct.this, String.format(getString(R.string.msg_exist_filename), name), Toast.LENGTH_SHORT);
                    return;
                }
                new CreateFolderTask(DropboxFileBrowserAct.this, dbxClient, currentPath + "/" + name, true, new ResultCallback2<Boolean>() {
                    @Override
                    public void run(Boolean ok) {
                        if (ok != null && ok && !isFinishing()) {
                            refreshList();
                        }
                    }
                }).startTask((Void) null);
            }
        });
    }

    public void logout() {
        DialogHelper2.showYesNoDialog(this, getString(R.string.notice_caption), getString(R.string.msg_do_you_logout_dropbox), new ResultCallback2<Boolean>() {
            @Override
            public void run(Boolean yes) {
                if (yes != null && yes) {
                    PreferenceManager.getDefaultSharedPreferences(DropboxFileBrowserAct.this).edit().remove(PREF_ACCESS_TOKEN).apply();
                    dbxClient = null;
                    getParent().finish();
                }
            }
        });
    }

    /** Back to the app's local file explorer, which started the Dropbox screen. */
    public void openExplorer() {
        getParent().finish();
    }

    public void manageAccount() {
        if (!isActive()) {
            return;
        }
        new AccountTask(this, dbxClient, new ResultCallback2<String>() {
            @Override
            public void run(String info) {
                if (!TextUtils.isEmpty(info) && !isFinishing()) {
                    DialogHelper2.showMessageDialog(DropboxFileBrowserAct.this, "Dropbox Account", info);
                }
            }
        }).startTask((Void) null);
    }

    /** Back from a viewer or editor: a changed local copy of the opened file is offered to upload over the server's. */
    @Override
    protected void onResume() {
        super.onResume();
        final FileMetadata md = openedFile;
        final File local = openedLocal;
        if (md == null || !isActive() || !local.exists() || local.lastModified() <= openedModified) {
            return;
        }
        openedFile = null;
        DialogHelper2.showYesNoDialog(this, getString(R.string.ftp_upload_confirm), String.format(getString(R.string.msg_do_you_upload_file), md.getPathDisplay()), new ResultCallback2<Boolean>() {
            @Override
            public void run(Boolean yes) {
                if (yes != null && yes) {
                    new SaveFileTask(DropboxFileBrowserAct.this, dbxClient, md.getPathDisplay(), local.getAbsolutePath(), local.length(), new ResultCallback2<Boolean>() {
                        @Override
                        public void run(Boolean ok) {
                            if (ok != null && ok && !isFinishing()) {
                                refreshList();
                            }
                        }
                    }).startTask((Void) null);
                }
            }
        });
    }

    /** Downloads a file to the app's Dropbox folder, then opens it in its viewer. */
    public void downloadAndOpen(FileItem item, int mode) {
        if (!isActive() || item.entry == null || !(item.entry.getMetadata() instanceof FileMetadata)) {
            return;
        }
        FileMetadata md = (FileMetadata) item.entry.getMetadata();
        final File local = new File(StoragePaths.dropboxDir + File.separator + md.getName());
        local.getParentFile().mkdirs();
        new OpenFileTask(this, dbxClient, md, local.getAbsolutePath(), md.getSize(), new ResultCallback2<Boolean>() {
            @Override
            public void run(Boolean ok) {
                if (ok != null && ok && !isFinishing()) {
                    openedFile = md;
                    openedLocal = local;
                    openedModified = local.lastModified();
                    Util.startRelativeViewer(DropboxFileBrowserAct.this, local, false);
                }
            }
        }).startTask((Void) null);
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // the host asks its page for the menu; without this the request goes back up to the host
        getMenuInflater().inflate(R.menu.file_browser_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.close:
                openExplorer();
                break;
            case R.id.createfolder:
                createFolder();
                break;
            case R.id.filesort:
                sort();
                break;
            case R.id.multisel:
                ((DropboxFileActGroup) getParent()).selectTab(12);
                break;
            case R.id.refresh:
                refresh();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileItem fi = currentAdapter().getItem(position);
        if (selectMode) {
            fi.selected = !fi.selected;
            currentAdapter().notifyDataSetChanged();
        } else if (fi.type == 2) {
            openPath(fi.path, true);
        } else {
            downloadAndOpen(fi, 0);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // the item's menu, as in the Drive and OneDrive browsers: delete (19), rename (20), copy
        // (16), move (17) and share link (89)
        final FileItem fi = currentAdapter().getItem(position);
        ContextMenuDialog menu = new ContextMenuDialog(this, null, new ResultCallback2<Integer>() {
            @Override
            public void run(Integer menuId) {
                if (menuId != null && menuId == 19) {
                    DropboxFileActions.delete(DropboxFileBrowserAct.this, fi);
                } else if (menuId != null && menuId == 20) {
                    renameItem(fi, true, null);
                } else if (menuId != null && (menuId == 16 || menuId == 17)) {
                    showPasteBar(fi, menuId == 17);
                } else if (menuId != null && menuId == 89) {
                    showShareLink(fi);
                }
            }
        });
        ArrayList<MenuItem2> items = new ArrayList<>();
        items.add(new MenuItem2(getString(R.string.popup_menitem_delete), 19, null, null));
        items.add(new MenuItem2(getString(R.string.popup_menitem_rename), 20, null, null));
        items.add(new MenuItem2(getString(R.string.popup_menitem_copy), 16, null, null));
        items.add(new MenuItem2(getString(R.string.popup_menitem_move), 17, null, null));
        items.add(new MenuItem2(getString(R.string.popup_menitem_create_share_link), 89, null, null));
        menu.setTitleText(fi.name);
        menu.setItems(items);
        menu.show();
        return true;
    }

    /**
     * Copy and move, as in the Drive and OneDrive browsers: the selected items (and this one) wait
     * in the bar at the bottom until the user opens the target folder and presses its OK.
     */
    private void showPasteBar(FileItem fi, boolean move) {
        final ArrayList<String> paths = new ArrayList<>();
        for (FileItem item : currentAdapter().items) {
            if (item.selected) paths.add(item.path);
        }
        if (!paths.contains(fi.path)) paths.add(fi.path);
        final View bar = findViewById(R.id.copyInfoBar);
        ((TextView) findViewById(R.id.copyInfoTv)).setText(getString(move ? R.string.popup_menitem_move : R.string.popup_menitem_copy)
                + " " + getString(R.string.total_cnt) + ":" + paths.size());
        bar.setVisibility(View.VISIBLE);
        findViewById(R.id.copyCancelBtn).setOnClickListener(v -> bar.setVisibility(View.GONE));
        findViewById(R.id.copyOkBtn).setOnClickListener(v -> {
            bar.setVisibility(View.GONE);
            ResultCallback2<Boolean> done = new ResultCallback2<Boolean>() {
                @Override
                public void run(Boolean ok) {
                    if (!isFinishing()) refreshList();
                }
            };
            if (move) {
                new MoveFileTask(this, dbxClient, paths, currentPath, done).startTask((Void) null);
            } else {
                new CopyFileTask(this, dbxClient, paths, currentPath, done).startTask((Void) null);
            }
        });
    }

    /** Makes a shared link of the item and shows it; Copy puts it on the clipboard. */
    private void showShareLink(final FileItem fi) {
        new CreateShareLinkTask(this, dbxClient, fi.entry, new ResultCallback2<String[]>() {
            @Override
            public void run(final String[] info) {
                if (info == null || TextUtils.isEmpty(info[0]) || isFinishing()) {
                    return;
                }
                ArrayList<String> captions = new ArrayList<>();
                ArrayList<String> values = new ArrayList<>();
                captions.add(getString(R.string.share_link));
                values.add(info[0]);
                new DropboxFileDetailDlg().showWithCallback(DropboxFileBrowserAct.this, getString(R.string.popup_menitem_create_share_link),
                        captions, values, getResources().getDrawable(android.R.drawable.ic_dialog_info), null,
                        getString(com.dalvero.myedit.R.string.copy), getString(R.string.cancel), new ResultCallback2<Boolean>() {
                            @Override
                            public void run(Boolean ok) {
                                if (ok != null && ok) ClipboardHelper.copyText(info[0], DropboxFileBrowserAct.this);
                            }
                        });
            }
        }).startTask((Void) null);
    }

    /** Asks for the new name; FileRenameCallback renames the item on the server. */
    public void renameItem(FileItem item, boolean reloadAfter, Runnable onDone) {
        if (!isActive()) {
            return;
        }
        DialogHelper2.showRenameDialog(this, getString(R.string.title_rename), getString(R.string.msg_enter_new_name), item.name,
                String.format(getString(R.string.msg_warning_new_name), "/:*?<>|"), new FileRenameCallback(this, item, reloadAfter, onDone));
    }

    @Override
    public void onBackPressed() {
        if (currentPath.length() > 0) {
            int idx = currentPath.lastIndexOf('/');
            openPath(idx > 0 ? currentPath.substring(0, idx) : "", true);
        } else {
            super.onBackPressed();
        }
    }

    /** The entries of the current folder, for the list and the grid. */
    public class FileAdapter extends BaseAdapter {
        public ArrayList<FileItem> items = new ArrayList<>();
        private final int layout;

        FileAdapter(int layout) {
            this.layout = layout;
        }

        void setItems(ArrayList<FileItem> newItems) {
            items = newItems;
            notifyDataSetChanged();
        }

        public boolean hasPath(String path) {
            for (FileItem fi : items) {
                if (fi.path != null && fi.path.equalsIgnoreCase(path)) {
                    return true;
                }
            }
            return false;
        }

        void clearSelection() {
            for (FileItem fi : items) {
                fi.selected = false;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public FileItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(DropboxFileBrowserAct.this).inflate(layout, parent, false);
            }
            FileItem fi = items.get(position);
            ((TextView) convertView.findViewById(R.id.dropbox_item_name)).setText(fi.type == 2 ? fi.name + "/" : fi.name);
            ((TextView) convertView.findViewById(R.id.dropbox_item_info)).setText(fi.type == 2 ? "" : Formatter.formatFileSize(DropboxFileBrowserAct.this, fi.size));
            convertView.setActivated(fi.selected);
            return convertView;
        }
    }
}
