/*
 * Shows a two-level help list whose content is unpacked from a zip in the app's assets. onCreate
 * prepares empty lists, the list view and the adapter, then starts HelpLoaderTask. On a worker
 * thread that task extracts help/help.zip into a HelpFiles folder under
 * StoragePaths.tempDeleteDir, picks the json folder for the default locale's language, copies png
 * assets into it, and parses Help_Index.hlp into groups and childrenByGroup. The adapter reads
 * those two shared collections and is attached only in onPostExecute, after they are filled.
 * Tapping an item opens HelpDetailActivity with paths inside helpDir.
 */
package help;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.dalvero.zipperplus7v2.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.test.flashtest.customview.CustomBaseExpandableListAdapter;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

import prefs.StoragePaths;

public class HelpActivity extends MyActivity implements ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener {
    private ExpandableListView listView;
    /**
     * HelpGroup entries in display order; a group's index here is its key in childrenByGroup and
     * the position the adapter reports.
     */
    private ArrayList groups;
    /**
     * Keys are each group's position in groups, boxed as Integer; values are lists of HelpItem.
     */
    private HashMap childrenByGroup;
    /**
     * Set by the loader to tempDir/<language>/json and null until loading reaches that step;
     * onChildClick opens nothing while it is null or missing.
     */
    private File helpDir;
    private MyExpandableListAdapter adapter;
    private HelpLoaderTask loaderTask;
    private final String assetZipPath = "help/help.zip";

    /**
     * One list header. groupIndex is the group's index in the JSON array, which can differ from
     * its position in groups because empty groups are dropped: with JSON groups 0, 1 and 2 where
     * group 1 has no children, positions 0 and 1 hold groupIndex 0 and 2. getGroupView keeps
     * collapsed in step with the view.
     */
    class HelpGroup {
        boolean collapsed;
        long groupIndex;
        boolean highlighted;
        String key;
        String title;

        public HelpGroup(long groupIndex, String title, String key, boolean highlighted, boolean collapsed) {
            this.groupIndex = groupIndex;
            this.title = title;
            this.key = key;
            this.highlighted = highlighted;
            this.collapsed = collapsed;
        }
    }

    /**
     * One child row; fileName is resolved against helpDir when the item is opened, and groupIndex
     * is the same JSON index its HelpGroup carries.
     */
    class HelpItem {
        long groupIndex;
        String fileName;
        String title;

        public HelpItem(long groupIndex, String title, String fileName) {
            this.groupIndex = groupIndex;
            this.title = title;
            this.fileName = fileName;
        }
    }

    /**
     * Serves groups and childrenByGroup to the ExpandableListView, painting highlighted groups
     * with a pale background and all others white.
     */
    public class MyExpandableListAdapter extends CustomBaseExpandableListAdapter {
        private int highlightColor;
        private int normalColor;
        private int textColor;

        public MyExpandableListAdapter() {
            this.highlightColor = Color.parseColor("#FFFAE1");
            this.normalColor = Color.parseColor("#ffffff");
            this.textColor = Color.parseColor("#6e6e6e");
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns null when the group has no list or childPosition is past its end, so callers
            // must check, as getChildView and onChildClick do.
            ArrayList<HelpItem> list = (ArrayList) HelpActivity.this.childrenByGroup.get(Integer.valueOf(groupPosition));
            if (list == null || childPosition >= list.size()) {
                return null;
            }
            return list.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are simply their positions, as group ids are.
            return (long) childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            LinearLayout rlayout;
            // Reuses a recycled row when the list offers one and inflates help_list_childrow only
            // otherwise.
            if (convertView == null) {
                rlayout = (LinearLayout) ((LayoutInflater) HelpActivity.this.getSystemService("layout_inflater")).inflate(R.layout.help_list_childrow, parent, false);
            } else {
                rlayout = (LinearLayout) convertView;
            }
            TextView nameTv = (TextView) rlayout.findViewById(R.id.contentTv);
            HelpItem item = (HelpItem) getChild(groupPosition, childPosition);
            if (item != null) {
                nameTv.setText(item.title);
            }
            return rlayout;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            ArrayList<HelpItem> list = (ArrayList) HelpActivity.this.childrenByGroup.get(Integer.valueOf(groupPosition));
            // A position with no entry counts as zero children.
            return list != null ? list.size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Positions at or past the end yield null.
            if (groupPosition < HelpActivity.this.groups.size()) {
                return HelpActivity.this.groups.get(groupPosition);
            }
            return null;
        }

        @Override
        public int getGroupCount() {
            return HelpActivity.this.groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return (long) groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            LinearLayout rlayout;
            if (convertView == null) {
                rlayout = (LinearLayout) ((LayoutInflater) HelpActivity.this.getSystemService("layout_inflater")).inflate(R.layout.help_list_grprow, parent, false);
            } else {
                rlayout = (LinearLayout) convertView;
            }
            ViewGroup contentsLayout = (ViewGroup) rlayout.findViewById(R.id.groupRootLayout);
            TextView nameTv = (TextView) rlayout.findViewById(R.id.help_grpname);
            HelpGroup group = (HelpGroup) getGroup(groupPosition);
            if (group != null) {
                nameTv.setText(group.title);
                // The background is set on both branches because a recycled row may still carry
                // another group's color.
                if (group.highlighted) {
                    contentsLayout.setBackgroundColor(this.highlightColor);
                } else {
                    contentsLayout.setBackgroundColor(this.normalColor);
                }
                // Records the current expansion state on the group each time its header is drawn.
                if (isExpanded) {
                    group.collapsed = false;
                }
                if (!isExpanded) {
                    group.collapsed = true;
                }
            }
            return rlayout;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Loads the help content off the UI thread. stopRequested and the cancelled state are polled
     * between steps, so a stop takes effect at the next check rather than in the middle of a copy.
     */
    private class HelpLoaderTask extends CommonTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private boolean stopRequested;

        private HelpLoaderTask() {
        }

        private boolean __isStop() {
            return this.stopRequested || isCancelled();
        }

        /**
         * Copies each asset in folder path whose name ends in .png into d, 1 KB at a time,
         * overwriting files of the same name. d must already exist: if the locale folder was not
         * in the zip, the first png fails with FileNotFoundException, which lands in
         * doInBackground's catch. The stop flag is checked after each entry.
         */
        private void copyAssetImages(String path, File d) throws IOException {
            String[] list = HelpActivity.this.getAssets().list(path);
            int i = 0;
            while (i < list.length) {
                LogUtil.d(list[i]);
                if (list[i].endsWith(".png")) {
                    InputStream in = HelpActivity.this.getAssets().open(path + File.separator + list[i]);
                    File outputFile = new File(d, list[i]);
                    OutputStream out = new FileOutputStream(outputFile);
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int read = in.read(buffer);
                        if (read <= 0) {
                            break;
                        }
                        out.write(buffer, 0, read);
                    }
                    out.close();
                    in.close();
                }
                if (__isStop()) {
                    return;
                }
                i++;
            }
        }

        /**
         * Exceptions from unpacking are handled inside extractZip, but failing to open the asset
         * itself propagates to doInBackground.
         */
        private void extractHelpZip(String destDirPath) throws IOException {
            InputStream is = HelpActivity.this.getAssets().open("help/help.zip");
            try {
                extractZip(is, destDirPath);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        /**
         * Streams the zip entry by entry into outDirPath. Each name is joined with a separator
         * unless it already starts with one, parent folders are created first, and existing files
         * are overwritten. Directory entries reach continue before the stop check, so a stop is
         * noticed only after a file entry. Any exception is logged and ends extraction, keeping
         * the files written so far.
         */
        private void extractZip(InputStream is, String outDirPath) {
            try {
                ZipInputStream zis = new ZipInputStream(is);
                while (true) {
                    ZipEntry ze = zis.getNextEntry();
                    if (ze == null) {
                        break;
                    }
                    StringBuilder fpath = new StringBuilder();
                    fpath.append(outDirPath);
                    if (!ze.getName().startsWith(File.separator)) {
                        fpath.append(File.separator);
                    }
                    fpath.append(ze.getName());
                    File ndf = new File(fpath.toString());
                    if (!ndf.getParentFile().exists()) {
                        ndf.getParentFile().mkdirs();
                    }
                    if (ze.isDirectory()) {
                        ndf.mkdirs();
                        continue;
                    } else {
                        OutputStream out = new FileOutputStream(ndf);
                        byte[] buffer = new byte[1024];
                        while (true) {
                            int read = zis.read(buffer);
                            if (read <= 0) {
                                break;
                            }
                            out.write(buffer, 0, read);
                        }
                        out.close();
                    }
                    if (__isStop()) {
                        break;
                    }
                }
                zis.close();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        /**
         * Returns "" for a null stream. Otherwise it decodes the whole stream as UTF-8 and closes
         * it even when reading fails.
         */
        public String readText(InputStream is) throws IOException {
            if (is == null) {
                return "";
            }
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                while (true) {
                    int n = reader.read(buffer);
                    if (n == -1) {
                        break;
                    }
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!__isStop()) {
                this.progressDialog = ProgressDialogX.createProgressDialog(HelpActivity.this);
                this.progressDialog.setMessage(HelpActivity.this.getString(R.string.msg_wait_a_moment));
                this.progressDialog.setCanceledOnTouchOutside(true);
                this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!HelpLoaderTask.this.__isStop()) {
                            HelpLoaderTask.this.stopTask();
                        }
                    }
                });
            }
        }

        /**
         * Idempotent. cancel(false) does not interrupt the worker, so running steps end only when
         * they next poll __isStop.
         */
        public void stopTask() {
            if (!this.stopRequested) {
                this.stopRequested = true;
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (__isStop()) {
                return null;
            }
            // Cleared first so every run starts from empty lists.
            HelpActivity.this.groups.clear();
            HelpActivity.this.childrenByGroup.clear();
            File tempDir = new File(StoragePaths.tempDeleteDir, "HelpFiles");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            try {
                extractHelpZip(tempDir.getAbsolutePath());
                if (__isStop()) {
                    return null;
                }
                // The folder follows the lowercased locale language; for example "en" gives
                // tempDir/en/json.
                String languageName = Locale.getDefault().getLanguage().toLowerCase();
                HelpActivity.this.helpDir = new File(tempDir, languageName + File.separator + "json");
                copyAssetImages("help", HelpActivity.this.helpDir);
                if (__isStop()) {
                    return null;
                }
                if (HelpActivity.this.helpDir.isDirectory()) {
                    File helpIndex = new File(HelpActivity.this.helpDir, "Help_Index.hlp");
                    // Help_Index.hlp must be a UTF-8 JSON object with a "groups" array. Each group
                    // needs title, key and a child array of objects holding title and filename. A
                    // missing key throws JSONException into the catch below, which keeps the
                    // groups read so far.
                    JSONArray groupJSONArray = new JSONObject(readText(new FileInputStream(helpIndex))).getJSONArray("groups");
                    for (int i = 0; i < groupJSONArray.length(); i++) {
                        JSONObject groupObject = (JSONObject) groupJSONArray.get(i);
                        String title = groupObject.getString("title");
                        String key = groupObject.getString("key");
                        ArrayList<HelpItem> helpItemList = new ArrayList();
                        JSONArray childJSONArray = groupObject.getJSONArray("child");
                        for (int j = 0; j < childJSONArray.length(); j++) {
                            JSONObject childObject = (JSONObject) childJSONArray.get(j);
                            helpItemList.add(new HelpItem((long) i, childObject.getString("title"), childObject.getString("filename")));
                        }
                        // Groups with no children are left out. The map key is the group's
                        // position in groups, which the adapter reads by.
                        if (helpItemList.size() > 0) {
                            HelpActivity.this.groups.add(new HelpGroup((long) i, title, key, false, false));
                            HelpActivity.this.childrenByGroup.put(Integer.valueOf(HelpActivity.this.groups.size() - 1), helpItemList);
                        }
                    }
                }
            } catch (Exception e) {
                // The message appears as a long toast on the UI thread unless the task was stopped
                // or the message is empty; the method still returns normally afterwards.
                final Exception exception = e;
                LogUtil.e(e);
                HelpActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!HelpLoaderTask.this.__isStop() && !TextUtils.isEmpty(exception.getMessage())) {
                            ToastUtil.show(HelpActivity.this, exception.getMessage(), Toast.LENGTH_LONG);
                        }
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // When stopped, the adapter is not attached, so the list stays empty.
            if (!__isStop()) {
                Dialog dialog = this.progressDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                HelpActivity.this.listView.setAdapter(HelpActivity.this.adapter);
            }
        }
    }

    private void findViews() {
        this.listView = (ExpandableListView) findViewById(R.id.listview);
    }

    /**
     * Must run before the loader starts, because doInBackground clears these collections.
     */
    private void initLists() {
        this.groups = new ArrayList();
        this.childrenByGroup = new HashMap();
    }

    /**
     * Needs listView, so findViews has to run first.
     */
    private void initAdapter() {
        this.adapter = new MyExpandableListAdapter();
        this.listView.setOnGroupClickListener(this);
        this.listView.setOnChildClickListener(this);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return false;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        HelpItem item = (HelpItem) this.adapter.getChild(groupPosition, childPosition);
        // Items cannot open before helpDir exists, for example while loading is still running or
        // after extraction failed.
        if (item == null || this.helpDir == null || !this.helpDir.exists() || !this.helpDir.isDirectory()) {
            return false;
        }
        // Passes the title, the json path built from helpDir plus fileName, and helpDir as the
        // image folder, which is where copyAssetImages put the png files.
        Intent intent = new Intent(this, HelpDetailActivity.class);
        intent.putExtra("extra_title", item.title);
        intent.putExtra("extra_json_fiepath", this.helpDir.getAbsolutePath() + File.separator + item.fileName);
        intent.putExtra("extra_image_folder_path", this.helpDir.getAbsolutePath());
        startActivity(intent);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
        // Order matters: lists first, then views, then the adapter, which registers the click
        // listeners on listView.
        initLists();
        findViews();
        initAdapter();
        this.loaderTask = new HelpLoaderTask();
        this.loaderTask.startTask(new Void[]{null});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the loader so onPostExecute does not attach an adapter to the destroyed activity's
        // list.
        if (this.loaderTask != null) {
            this.loaderTask.stopTask();
        }
    }
}
