/*
 * Shows and edits a saved list of file paths grouped under five kinds, each kept as one
 * "||"-joined string under its own preference key. onCreate wires the views and starts
 * LoadFilesTask, which reads every key in the background into basketItems as a header row followed
 * by that kind's item rows. When loading ends it attaches a BasketAdapter and replays any files
 * picked in the meantime. Files picked through the spinner's pickers arrive through
 * onActivityResult or the file dialog callback and go through addFiles, which inserts them at the
 * end of their kind's group. The OK button writes every group back to its key in a background task
 * and then closes the screen.
 */
package com.renvanix.basket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;

import ftp.command.RemoteFile;

import com.renvanix.album.CustomGalleryActivity;
import com.renvanix.apk.CustomApkActivity;
import com.renvanix.audio.CustomAudioActivity;
import com.renvanix.video.CustomVideoActivity;

import dialog.BiCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.SelectFileBrowserDialog;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import text.DelimitedTokenizer;

public class BasketActivity extends MyAppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    /**
     * Row type values returned by getItemViewType. They must stay 0 and 1 because getViewTypeCount
     * reports 2 types.
     */
    private final int headerFlag = 0;
    private final int itemFlag = 1;
    /**
     * Kind values 0 to 4 are used as indexes into the matching preference key and title arrays in
     * both the load and save tasks, so their order must match those arrays.
     */
    private final int defaultKind = 0;
    private final int secondKind = 1;
    private final int thirdKind = 2;
    private final int fourthKind = 3;
    private final int fifthKind = 4;

    /**
     * Holds every row in display order, each header followed by its items. It is filled by
     * LoadFilesTask and then shared with BasketAdapter, which works on the same list.
     */
    private List basketItems = null;
    private ListView listView;
    private Button okButton, closeButton;
    private Spinner mediaSpinner;
    private CommonTask saveTask;
    private String currentDir;

    private View loadingBar;
    private LoadFilesTask loadTask;
    /**
     * Each entry is an Object[] of {Integer request kind, String[] paths}, queued by addFiles
     * while no adapter is attached and drained in LoadFilesTask.onPostExecute.
     */
    private List pendingAdds = new ArrayList<>();

    /**
     * One list row. label is the shown text, cut to its last 30 characters for items. groupChecked
     * is only read on headers, and path is the full file path, which stays null for headers.
     */
    class BasketItem {
        public String label;
        public boolean selected;
        public boolean groupChecked;
        public int kind;
        public int type;
        public String path;

        public BasketItem(String label, int kind, int type, String path) {
            this.label = label;
            this.selected = false;
            this.path = path;
            this.kind = kind;
            this.type = type;
        }

        /**
         * Header constructor: it leaves path null and both flags false.
         */
        public BasketItem(String label, int kind, int type) {
            this.label = label;
            this.kind = kind;
            this.type = type;
        }
    }

    /**
     * Binds the views and listeners. Spinner position 0 is the idle entry, and positions 1 to 5
     * each start a picker whose request code equals the kind number that addFiles expects.
     */
    private void __buildUp() {
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        // The menu is inflated on the toolbar before the toolbar becomes the action bar, and the
        // home button is shown so that android.R.id.home reaches onOptionsItemSelected.
        toolbar.inflateMenu(R.menu.wt_mainactionbarmenu);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = ((ListView) findViewById(R.id.listView));
        okButton = ((Button) findViewById(R.id.btnOK));
        closeButton = ((Button) findViewById(R.id.btnClose));
        mediaSpinner = ((Spinner) findViewById(R.id.selectMediaSpinner));
        this.loadingBar = findViewById(R.id.loadingBar);
        closeButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        mediaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int pos, long id) {
                // Each branch resets the spinner to position 0 after launching, so the same entry
                // can be chosen again and fire this listener once more.
                if (pos >= 0) {
                    if (pos == 1) {
                        Intent intent = new Intent(BasketActivity.this, CustomGalleryActivity.class);
                        // Request codes 1 to 4 come back through onActivityResult, which passes
                        // them on to addFiles as the kind number.
                        startActivityForResult(intent, 1);
                        mediaSpinner.setSelection(0);
                    } else if (pos == 2) {
                        Intent intent = new Intent(BasketActivity.this, CustomAudioActivity.class);
                        startActivityForResult(intent, 2);
                        mediaSpinner.setSelection(0);
                    } else if (pos == 3) {
                        Intent intent = new Intent(BasketActivity.this, CustomVideoActivity.class);
                        startActivityForResult(intent, 3);
                        mediaSpinner.setSelection(0);
                    } else if (pos == 4) {
                        Intent intent = new Intent(BasketActivity.this, CustomApkActivity.class);
                        startActivityForResult(intent, 4);
                        mediaSpinner.setSelection(0);
                    } else if (pos == 5) {
                        // 파일 선택기를 시작한다.
                        SelectFileBrowserDialog.createDialog(BasketActivity.this, getString(R.string.msg_select_file),
                                currentDir, 14, new File("/"), false,
                                new BiCallback() {
                                    @Override
                                    public void onResult(Object selectedFiles, Object lastPath) {
                                        // The callback hands over plain Objects, which are cast to
                                        // the types the dialog passes.
                                        onFilesSelected((RemoteFile[]) selectedFiles, (String) lastPath);
                                    }

                                    public void onFilesSelected(RemoteFile[] selectedFiles, String lastPath) {
                                        // The selection is dropped if the user cancelled the
                                        // dialog (null) or the activity has already been
                                        // destroyed.
                                        if (selectedFiles == null || ActivityUtil.isActivityDestroyed(BasketActivity.this))
                                            return;

                                        if (selectedFiles.length < 1) {
                                            ToastUtil.show(BasketActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                                            return;
                                        }

                                        // Remembers the folder last browsed so the next dialog
                                        // opens there.
                                        if (StringUtils.isNotNull(lastPath)) {
                                            currentDir = lastPath;
                                        }

                                        List fileList = new ArrayList<>();
                                        for (int i = 0; i < selectedFiles.length; i++) {
                                            // The name of each selected entry is used as a path.
                                            // Only entries that exist as regular files are kept,
                                            // so folders are skipped.
                                            File file = new File(selectedFiles[i].getName());
                                            if (file.isFile() && file.exists())
                                                fileList.add(file.getAbsolutePath());
                                        }

                                        if (fileList.size() > 0) {
                                            String[] arrFiles = (String[]) fileList.toArray(new String[0]);
                                            // The dialog result skips onActivityResult and goes
                                            // straight to addFiles with kind 5.
                                            addFiles(5, arrFiles);
                                        }
                                    }
                                });

                        mediaSpinner.setSelection(0);
                    }
                }
            }

            public void onNothingSelected(AdapterView parent) {

            }
        });
    }

    /**
     * Shows the loading bar and gives basketItems a fresh empty list before the task fills it.
     * Until the task sets the adapter, getBasketAdapter returns null, and the rest of the class
     * reads that as "not loaded yet".
     */
    private void loadBasketItems() {
        loadingBar.setVisibility(View.VISIBLE);
        TextView progressText = (TextView) loadingBar.findViewById(R.id.common_loadingbar_txt_loading);
        progressText.setText(R.string.loading);

        basketItems = new ArrayList<>();

        loadTask = new LoadFilesTask();
        loadTask.startTask(new Void[]{null});
    }

    class LoadFilesTask extends org.test.flashtest.util.CommonTask<Void, Void, Void> {
        public LoadFilesTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        /**
         * cancel(true) also asks for the worker thread to be interrupted. The loops below check
         * isCancelled so they stop early.
         */
        public void stopTask() {
            cancel(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isCancelled())
                return null;
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(BasketActivity.this);
            int arrKind[] = new int[]{defaultKind, secondKind, thirdKind, fourthKind, fifthKind};
            String mKeyArr[] = new String[]{"pref_img_files_key", "pref_audio_files_key",
                    "pref_video_files_key", "pref_apk_files_key", "pref_inner_files_key"};
            String mTitleArr[] = new String[]{getString(R.string.image), getString(R.string.music), getString(R.string.video)
                    , getString(R.string.application), getString(R.string.file)};
            for (int j = 0; j < arrKind.length; j++) {
                if (isCancelled())
                    break;
                basketItems.add(new BasketItem(mTitleArr[j], arrKind[j], headerFlag));
                String mPrefStr = preferences.getString(mKeyArr[j], "");
                if (mPrefStr.length() > 0) {
                    DelimitedTokenizer tokenizer = new DelimitedTokenizer(mPrefStr, "||");
                    for (int i = 0; i < tokenizer.countTokens(); i++) {
                        if (isCancelled())
                            break;
                        String path = tokenizer.getToken(i).trim();
                        if (path.length() == 0)
                            continue;
                        String strippedPath = path;
                        // Long paths are shown by their last 30 characters, so the file name stays
                        // visible. For example, a 42-character path shows characters 12 to 41.
                        if (strippedPath.length() > 30) {
                            strippedPath = strippedPath.substring(strippedPath.length() - 30);
                        }
                        basketItems.add(new BasketItem(strippedPath, arrKind[j], itemFlag, path));
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            loadingBar.setVisibility(View.GONE);
            if (isCancelled())
                return;
            listView.setAdapter(new BasketAdapter(basketItems));
            // Files picked while loading was still running are added now, in the order they were
            // picked. Clearing the queue afterwards keeps them from being added twice.
            for (int i = 0; i < pendingAdds.size(); i++) {
                Object[] pending = (Object[]) pendingAdds.get(i);
                addFiles((Integer) pending[0], (String[]) pending[1]);
            }
            pendingAdds.clear();
        }
    }


    /**
     * Maps a request kind of 1 to 5 onto kind 0 to 4 and ignores any other value. The new items go
     * right after the last row of that kind's group: the loop marks the group once it sees a
     * matching kind and stops at the first row of another kind after it. For example, with rows
     * [image header, image, music header, ...], adding images gives startIndex 2, so new rows fill
     * indexes 2, 3 and so on. If the group runs to the end of the list, startIndex stays 0 and the
     * rows are appended.
     */
    private void addFiles(int reqKind, String[] files) {
        int startIndex = 0;
        int mediaKind = -1;
        if (reqKind == 1) {
            mediaKind = defaultKind;
        } else if (reqKind == 2) {
            mediaKind = secondKind;
        } else if (reqKind == 3) {
            mediaKind = thirdKind;
        } else if (reqKind == 4) {
            mediaKind = fourthKind;
        } else if (reqKind == 5) {
            mediaKind = fifthKind;
        } else {
            return;
        }
        // Files picked before the list has loaded are kept and added once it is attached.
        if (getBasketAdapter() == null) {
            pendingAdds.add(new Object[]{reqKind, files});
            return;
        }
        boolean isHeader = false;
        for (int i = 0; i < basketItems.size(); i++) {
            BasketItem currentItem = (BasketItem) basketItems.get(i);
            if (currentItem.kind == mediaKind) {
                isHeader = true;
            } else if (isHeader) {
                startIndex = i;
                break;
            }
        }
        if (startIndex == 0)
            startIndex = basketItems.size();
        for (int i = 0; i < files.length; i++) {
            String name = files[i];
            if (name.length() > 30) {
                name = name.substring(name.length() - 30);
            }
            // Adding startIndex + i keeps the picked files in their original order.
            basketItems.add(startIndex + i, new BasketItem(
                    name, mediaKind, itemFlag, files[i]));
        }
        ((BasketAdapter) getBasketAdapter()).notifyDataSetChanged();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results from request codes 1 to 5 are handled. Each code equals the kind
        // passed to addFiles.
        if (resultCode == Activity.RESULT_OK && (requestCode == 1 || requestCode == 2 || requestCode == 3 || requestCode == 4 || requestCode == 5)) {
            try {
                String[] result = data.getStringArrayExtra("extra_select_files");
                if (result != null) {
                    addFiles(requestCode, result);
                }
            } catch (Exception e) {
                LogUtil.e(e);
                if (e.getMessage() != null) {
                    ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (saveTask != null)
            saveTask.cancel(false);
    }

    /**
     * Adapter over the shared basketItems list. Item rows toggle one selection each through their
     * checkbox, and a click on a header row toggles every item of that kind.
     */
    class BasketAdapter extends BaseAdapter implements View.OnClickListener {
        private List items;


        public BasketAdapter(List _items) {
            this.items = _items;
        }

        /**
         * Removes every selected row. Headers are never marked selected by the paths in this
         * class, so group headers survive. j is stepped back after each removal because the next
         * row shifts into index j.
         */
        public void deleteSelected() {
            int deletedCount = 0;
            for (int j = 0; j < items.size(); j++) {
                BasketItem item = (BasketItem) items.get(j);
                if (item.selected) {
                    items.remove(j);
                    deletedCount++;
                    j--;
                }
            }
            String message = String.format("%d items is deleted", deletedCount);
            ToastUtil.show(BasketActivity.this, message, Toast.LENGTH_SHORT);
            notifyDataSetChanged();
        }


        /**
         * Only item rows count toward the number in the toast and get marked; headers are left
         * alone.
         */
        public void selectAll() {
            int selectedCount = 0;
            Iterator it = items.iterator();
            while (it.hasNext()) {
                BasketItem item = (BasketItem) it.next();
                if (item.type == itemFlag) {
                    item.selected = true;
                    selectedCount++;
                }
            }
            String message = String.format("%d items is selected", selectedCount);
            ToastUtil.show(BasketActivity.this, message, Toast.LENGTH_SHORT);
            notifyDataSetChanged();
        }

        /**
         * The count in the toast is every item row visited, including rows that were not selected.
         */
        public void deselectAll() {
            int deselectedCount = 0;
            Iterator it = items.iterator();
            while (it.hasNext()) {
                BasketItem item = (BasketItem) it.next();
                if (item.type == itemFlag) {
                    item.selected = false;
                    deselectedCount++;
                }
            }
            String message = String.format("%d items is unselected", deselectedCount);
            ToastUtil.show(BasketActivity.this, message, Toast.LENGTH_SHORT);
            notifyDataSetChanged();
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            if (position >= 0 && position < items.size())
                return items.get(position);
            else
                return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public int getViewTypeCount() {
            return 2;
        }

        /**
         * The row type is the item's type field, 0 for headers and 1 for items. An out-of-range
         * position falls back to the item type.
         */
        public int getItemViewType(int position) {
            BasketItem item = (BasketItem) getItem(position);
            if (item != null) {
                return item.type;
            } else {
                return itemFlag;
            }
        }

        /**
         * Inflates one layout per row type and caches its label and checkbox in a ViewHolder tag.
         * Because getViewTypeCount is 2, a recycled view always comes from a row of the same type,
         * so the cached holder matches the layout.
         */
        public View getView(int pos, View aConvertView, ViewGroup parent) {
            ViewHolder holder = null;
            int rowType = getItemViewType(pos);
            View v = aConvertView;
            if (v == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (rowType == headerFlag) {
                    v = inflater.inflate(R.layout.wifi_basket_bar, parent, false);

                } else if (rowType == itemFlag) {
                    v = inflater.inflate(R.layout.wifi_basket_row,
                            parent, false);
                }

                holder.labelView = ((TextView) v.findViewById(R.id.txtTv));
                holder.checkBox = ((AppCompatCheckBox) v.findViewById(R.id.selChk));
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            BasketItem item = (BasketItem) getItem(pos);
            if (item == null)
                return v;
            if (rowType == itemFlag) {
                holder.labelView.setText(item.label);
                // The position is stored again on every bind because a recycled checkbox may
                // belong to a different row than before. onClick reads it back to find the item.
                holder.checkBox.setTag(Integer.valueOf(pos));
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setOnClickListener(this);
                if (item.selected) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            } else if (rowType == headerFlag) {
                holder.labelView.setText(item.label);
                // Header positions are tagged under R.id.txtTv so they don't overwrite the
                // ViewHolder kept in the plain tag.
                v.setTag(R.id.txtTv, Integer.valueOf(pos));
                v.setOnClickListener(this);
            }
            return v;
        }

        /**
         * A checkbox click flips that row's selected flag; the checkbox has already changed its
         * own checked state. A click on a header layout flips groupChecked and copies the new
         * value to every item of the same kind. For example, the first click selects the whole
         * group and a second click clears it, whatever the items' earlier states were.
         */
        public void onClick(View aView) {
            if (aView instanceof CheckBox) {
                Object tag = aView.getTag();
                if (tag != null && (tag instanceof Integer)) {
                    BasketItem item = (BasketItem) getItem(((Integer) tag).intValue());
                    if (item != null) {
                        item.selected = !item.selected;
                    }
                }
            } else if (aView instanceof LinearLayout) {
                Object tag = aView.getTag(R.id.txtTv);
                if (tag != null && (tag instanceof Integer)) {
                    BasketItem item = (BasketItem) getItem(((Integer) tag).intValue());
                    if (item == null)
                        return;
                    if (item.type == headerFlag) {
                        boolean selected = !item.groupChecked;
                        for (Iterator it = items.iterator(); it.hasNext(); ) {
                            BasketItem temp = (BasketItem) it.next();
                            if (temp.kind == item.kind && temp.type == itemFlag)
                                temp.selected = selected;
                        }
                        item.groupChecked = selected;
                        // Only the header branch refreshes the list. A checkbox click needs no
                        // refresh because the box already shows its new state.
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Cached child views of one row, stored as the row view's tag.
     */
    class ViewHolder {
        TextView labelView;
        AppCompatCheckBox checkBox;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_basketlist);
        __buildUp();
        loadBasketItems();
        // The starting folder for the file dialog is set here, before any user action can open it.
        currentDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wt_file_selector_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Makes sure the delete entry in the inflated menu is shown.
        MenuItem item = menu.findItem(R.id.menu_delete);
        if (item != null)
            item.setVisible(true);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each list action is skipped until loading has attached the adapter. Every branch, and
        // any unknown item, returns true.
        switch (item.getItemId()) {
            case R.id.menu_select_all:
                if (getBasketAdapter() != null)
                    ((BasketAdapter) getBasketAdapter()).selectAll();
                return true;
            case R.id.menu_deselect_all:
                if (getBasketAdapter() != null)
                    ((BasketAdapter) getBasketAdapter()).deselectAll();
                return true;
            case R.id.menu_delete:
                if (getBasketAdapter() != null)
                    ((BasketAdapter) getBasketAdapter()).deleteSelected();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return true;
    }


    /**
     * Returns null until LoadFilesTask.onPostExecute sets the adapter. Callers use that null as
     * their "not loaded" check.
     */
    protected ListAdapter getBasketAdapter() {
        return listView.getAdapter();
    }


    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Util.changeLanguage(this);
    }

    @Override
    public void onClick(View view) {
        if (closeButton == view) {
            finish();
        } else if (okButton == view) {
            // The list is not saved until loading has finished.
            if (getBasketAdapter() == null)
                return;
            // The button is disabled so a second tap cannot start another save. If a save task
            // already exists, the screen just closes.
            okButton.setClickable(false);
            if (saveTask != null) {
                finish();
                return;
            }
            saveTask = new CommonTask<Integer, Void, Void>() {
                @Override
                protected Void doInBackground(Integer... params) {
                    if (isCancelled())
                        return null;
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(BasketActivity.this)
                            .edit();
                    String mKeyArr[] = new String[]{"pref_img_files_key", "pref_audio_files_key",
                            "pref_video_files_key", "pref_apk_files_key", "pref_inner_files_key"};
                    int arrKind[] = new int[]{defaultKind, secondKind, thirdKind, fourthKind, fifthKind};
                    for (int i = 0; i < arrKind.length; i++) {
                        if (isCancelled())
                            break;
                        StringBuilder builder = new StringBuilder();
                        for (int j = 0; j < basketItems.size(); j++) {
                            if (isCancelled())
                                break;
                            BasketItem item = (BasketItem) basketItems.get(j);
                            if (item.kind == arrKind[i]
                                    && item.type == itemFlag) {
                                builder.append(item.path).append("||");
                            }
                        }
                        editor.putString(mKeyArr[i], builder.toString());
                    }

                    if (!isCancelled()) {
                        editor.apply();
                    }

                    return null;
                }

                @Override
                protected void onPreExecute() {
                    loadingBar.setVisibility(View.VISIBLE);
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (isCancelled())
                        return;
                    loadingBar.setVisibility(View.GONE);
                    finish();
                }

                @Override
                protected void onCancelled() {

                }
            };
            saveTask.startTask(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The load task is stopped only when the activity is really finishing, not on an ordinary
        // pause.
        if (isFinishing()) {
            loadingBar.setVisibility(View.GONE);
            if (loadTask != null) {
                loadTask.stopTask();
            }

        }
    }

}
