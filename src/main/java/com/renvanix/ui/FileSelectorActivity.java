/*
 * Lets the user browse the device file system from a starting path and hand back either the folder
 * being shown or the files or folders they checked, through the activity result. The launching
 * Intent supplies MODE, EXT and INIPATH extras, which onCreate reads before the first listing.
 * Each move between folders goes through loadDirectory, which rebuilds the item list and installs
 * a new FileAdapter. Scroll positions are pushed onto positionStack when descending and popped
 * when going up. Checkbox clicks flip the selected flag on the shared FileItem objects, and
 * returnSelectedFiles reads those flags back when OK is pressed.
 */
package com.renvanix.ui;

import common.ScrollPosition;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

public class FileSelectorActivity extends MyAppCompatActivity {
    private final String TAG = "FileSelectorActivity";

    private Button okButton;
    private Button cancelButton;
    private TextView pathText;
    private EditText fileNameEdit;
    private ListView listView;
    private String currentPath;
    private String fileName;
    /**
     * One ScrollPosition per level descended through the list: pushed before entering a subfolder
     * and popped after going back up. Folders above a deep starting path were never descended
     * into, so going up to them finds the stack empty.
     */
    private Stack positionStack;

    /**
     * Read from the MODE extra. It sets the title, what OK returns and the adapter's selection
     * mode.
     */
    private String mode = null;
    private List items = null;
    /**
     * Suffixes from the EXT extra that file names must end with. When null, every file is listed.
     */
    private String[] extensions = null;

    /**
     * Row index and pixel offset to scroll to. An index of -1 means no saved row and is shown as
     * row 0.
     */
    private int savedIndex = 0;
    private int savedOffset = 0;

    /**
     * Called before going up, so that an empty positionStack leaves the list at its top instead of
     * reusing a stale position.
     */
    private void resetSavedPosition() {
        savedIndex = -1;
        savedOffset = 0;
    }

    /**
     * Pops the position saved when this folder was left, if there is one, and applies it at once.
     * It applies it again 100 ms later, after the new adapter's rows exist, unless the activity is
     * finishing by then.
     */
    private void restoreScrollPosition() {
        if (!this.positionStack.isEmpty()) {
            ScrollPosition pos = (ScrollPosition) this.positionStack.pop();
            this.savedIndex = pos.position;
            this.savedOffset = pos.offset;
        }

        this.listView.setSelectionFromTop(this.savedIndex < 0 ? 0 : this.savedIndex, this.savedOffset);
        this.listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                FileSelectorActivity.this.listView.setSelectionFromTop(savedIndex < 0 ? 0 : savedIndex, savedOffset);
            }

        }, 100L);
    }

    /**
     * Records the first visible row and the top of its view, which is negative when that row is
     * partly scrolled off. With no child views the offset is 0.
     */
    private void saveScrollPosition() {
        int currentIndex = this.listView.getFirstVisiblePosition();
        int offset;
        View v = this.listView.getChildAt(0);
        offset = v != null ? v.getTop() : 0;
        this.positionStack.push(new ScrollPosition(currentIndex, offset));
    }

    /**
     * Lists currentPath into a fresh sorted item list and installs a new adapter for it. When
     * listFiles returns null, it shows a toast, strips the last path segment and tries again,
     * climbing until a folder can be listed.
     */
    private void loadDirectory() {
        File[] subFiles = new File(this.currentPath).listFiles();

        if (subFiles == null) {
            ToastUtil.show(this, this.getString(R.string.access_denied), Toast.LENGTH_SHORT);

            // Trimming traced: "/a/b" has its last '/' at 2, so it becomes "/a"; "/a" has its last
            // '/' at 0, so it becomes "/"; "/" stays "/".
            String prePath = this.currentPath;
            if (prePath.lastIndexOf("/") <= 0)
                this.currentPath = this.currentPath.substring(0, this.currentPath.lastIndexOf("/") + 1);
            else
                this.currentPath = this.currentPath.substring(0, this.currentPath.lastIndexOf("/"));

            // An unchanged path means the root itself could not be listed. The recursion stops
            // here and the previous listing and path text stay on screen.
            if (prePath.equals(this.currentPath)) {
                return;
            } else {
                loadDirectory();
                return;
            }

        }

        pathText.setText(this.currentPath);

        // The old list is emptied before a new one is created. The adapter installed at the end of
        // this method replaces the one that still refers to it.
        if (this.items != null) this.items.clear();
        this.items = new ArrayList();

        // ".." is added everywhere except the root. It is marked as the parent entry so it never
        // gets a checkbox and select-all skips it.
        if (!this.currentPath.equals(File.separator))
            this.items.add(new FileItem("..", true, true));

        for (File file : subFiles) {
            if (file.isDirectory()) {
                this.items.add(new FileItem(file.getName(), true));
            } else {
                if (extensions != null) {

                    String shortFileName = file.getName();
                    // Only the file name is lowercased, so an EXT entry containing uppercase
                    // letters can never match. The shown name keeps its original case.
                    String fileName = shortFileName.toLowerCase();
                    // Each EXT entry is checked, against the lowercased file name. For
                    // example, "A.TXT" matches ".txt". An empty EXT array hides every file, while
                    // directories are still shown.
                    for (String ext : extensions) {
                        if (fileName.endsWith(ext)) {
                            this.items.add(new FileItem(shortFileName, false));
                            break;
                        }
                    }

                } else {
                    this.items.add(new FileItem(file.getName(), false));
                }
            }

        }

        // Sorts ".." first, then folders, then files, each group compared without regard to case.
        // For example, [b.txt, Docs, A.txt, ..] becomes [.., Docs, A.txt, b.txt].
        Collections.sort(this.items, new Comparator() {
            public int compareItems(FileItem fia, FileItem fib) {
                if ("..".equals(fia.name)) {
                    return -1;
                }
                if ("..".equals(fib.name)) {
                    return 1;
                }
                if ((fia.isDirectory && fib.isDirectory) || (!fia.isDirectory && !fib.isDirectory)) {
                    return fia.name.compareToIgnoreCase(fib.name);
                } else if (!fia.isDirectory) {
                    return 1;
                } else {
                    return -1;
                }
            }

            public int compare(Object object0, Object object1) {
                return compareItems((FileItem) object0, (FileItem) object1);
            }

        });

        this.getListView().setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long l) {
                onItemClicked(a, v, i, l);
            }
        });

        // FileItems are rebuilt on every load, so checked entries are lost when the user moves to
        // another folder.
        this.getListView().setAdapter(new FileAdapter(this.items));

    }

    /**
     * Tapping a row only navigates: ".." goes up one level, a folder goes down, and a file tap
     * does nothing, because files are picked with their checkbox.
     */
    private void onItemClicked(AdapterView<?> a, View v, int i, long l) {

        FileItem fi = (FileItem) this.getListAdapter().getItem(i);
        if (fi.isDirectory && fi.name.equals("..")) {// pre directory.
            if (this.currentPath.lastIndexOf("/") <= 0)
                this.currentPath = this.currentPath.substring(0, this.currentPath.lastIndexOf("/") + 1);
            else
                this.currentPath = this.currentPath.substring(0, this.currentPath.lastIndexOf("/"));

            // Order matters: the saved position is reset, then the new listing and adapter are
            // installed, and only then is the popped position applied, so that it scrolls the new
            // list.
            resetSavedPosition();
            loadDirectory();
            restoreScrollPosition();

        } else if (fi.isDirectory) {// is a directory
            // At the root, the separator is not added again, which avoids paths like "//name".
            if (this.currentPath.equals(File.separator))
                this.currentPath += fi.name;
            else
                this.currentPath += File.separator + fi.name;
            // The position is saved before loadDirectory swaps the adapter, while the first
            // visible row still belongs to the parent's listing.
            saveScrollPosition();
            loadDirectory();
        }
    }

    /**
     * Returns the folder currently shown, under DIRPATH, with RESULT_OK.
     */
    private void returnSelectedDirectory() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("DIRPATH", currentPath);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Collects absolute paths of the checked items in the current listing, for example "/sdcard"
     * plus "a.txt" gives "/sdcard/a.txt", and at the root "/a.txt". If nothing is checked, it
     * finishes with RESULT_CANCELED.
     */
    private void returnSelectedFiles() {
        List<String> files = new ArrayList<String>();
        for (int idx = 0; idx < this.items.size(); idx++) {
            FileItem fi = (FileItem) this.items.get(idx);
            if (fi.selected) {
                String fullPath = (currentPath.equals("/")) ? "/" + fi.name : currentPath + "/" + fi.name;
                files.add(fullPath);
            }
        }

        if (files.size() > 0) {
            String[] results = new String[files.size()];
            files.toArray(results);
            Intent returnIntent = new Intent();
            returnIntent.putExtra("extra_select_files", results);
            setResult(RESULT_OK, returnIntent);
            files.clear();
            finish();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's chosen language after the configuration changes.
        Util.changeLanguage(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.wifi_filelist);

        okButton = (Button) this.findViewById(R.id.btnOK);
        cancelButton = (Button) this.findViewById(R.id.btnCancel);
        pathText = (TextView) this.findViewById(R.id.txtFilePath);
        fileNameEdit = (EditText) this.findViewById(R.id.edtFileName);
        listView = (ListView) this.findViewById(R.id.listView);

        Intent intent = this.getIntent();
        // Until OK succeeds, the result stays canceled, so leaving by any other route reports a
        // cancel.
        setResult(RESULT_CANCELED, intent);

        Bundle params = intent.getExtras();
        if (params != null) {
            mode = params.getString("MODE");
            extensions = (String[]) params.get("EXT");
            currentPath = params.getString("INIPATH");
        }

        File dirFile = new File(currentPath);

        // if input parameter file/directory does'nt exist
        if (!dirFile.exists()) {
            currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            dirFile = new File(currentPath);
        }

        // When the starting path is a file, its parent folder is browsed and the file's name is
        // kept in fileName.
        if (!dirFile.isDirectory()) {
            // initial default file name
            currentPath = dirFile.getParent();
            fileName = dirFile.getName();
        }

        // Only DIR, UPLOAD_FILE_SEL and UPLOAD_DIR_SEL are accepted, and all three hide the
        // file-name field. Any other value, or none, closes the activity right away.
        if (mode == null) {
            LogUtil.e(TAG, "No MODE parameter specified");
            finish();
            return;
        } else if ("DIR".equals(mode)) {
            this.setTitle(R.string.select_folder);
            this.fileNameEdit.setEnabled(false);
            this.fileNameEdit.setVisibility(View.GONE);
        } else if ("UPLOAD_FILE_SEL".equals(mode)) {
            this.setTitle(R.string.select_file);
            this.fileNameEdit.setEnabled(false);
            this.fileNameEdit.setVisibility(View.GONE);
        } else if ("UPLOAD_DIR_SEL".equals(mode)) {
            this.setTitle(R.string.select_folder);
            this.fileNameEdit.setEnabled(false);
            this.fileNameEdit.setVisibility(View.GONE);
        } else {
            LogUtil.e(TAG, "MODE parameter must be OPEN , SAVE or DIR.");
            finish();
            return;
        }


        // In SAVE mode, OK is enabled only while the typed name has no separator and does not name
        // an existing folder in currentPath.
        this.fileNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("SAVE".equals(mode)) {
                    if (s.toString().indexOf(File.separatorChar) < 0) {
                        String fn = (currentPath.equals("/")) ? "/" + s : currentPath + "/" + s;
                        File f1 = new File(fn);
                        okButton.setEnabled(!f1.isDirectory());
                    } else
                        okButton.setEnabled(false);
                }
            }
        });

        // Enter or D-pad center, on key release, clicks OK when it is enabled. Returning false
        // lets the field still handle the key itself.
        this.fileNameEdit.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                        && event.getAction() == KeyEvent.ACTION_UP && okButton.isEnabled()) {
                    okButton.performClick();
                }

                return false;
            }

        });

        // DIR returns the shown folder, and both upload modes return the checked entries.
        this.okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if ("DIR".equals(mode)) {
                    returnSelectedDirectory();
                } else if ("UPLOAD_FILE_SEL".equals(mode) || "UPLOAD_DIR_SEL".equals(mode)) {
                    returnSelectedFiles();
                }
            }
        });

        this.cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, null);
                finish();
            }

        });

        // Created before the first listing, because the navigation handlers push to it and pop
        // from it later.
        this.positionStack = new Stack();
        loadDirectory();
    }

    /**
     * The select-all and deselect-all menu is inflated only in the two upload modes, where
     * checkboxes are shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if ("UPLOAD_FILE_SEL".equals(mode) || "UPLOAD_DIR_SEL".equals(mode)) {
            MenuInflater inflater = this.getMenuInflater();
            inflater.inflate(R.menu.wt_file_selector_menu, menu);
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    /**
     * BACK goes up one level, the same way as "..", unless the folder shown is the root. At the
     * root, or when the event is a repeat from a held key, the activity finishes instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0 && !this.currentPath.equals("/")) {
                if (this.currentPath.lastIndexOf("/") <= 0)
                    this.currentPath = this.currentPath.substring(0, this.currentPath.lastIndexOf("/") + 1);
                else
                    this.currentPath = this.currentPath.substring(0, this.currentPath.lastIndexOf("/"));

                resetSavedPosition();
                loadDirectory();
                restoreScrollPosition();
            } else {
                finish();
            }

            return true; // Consumed
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_select_all:
                if (this.getListAdapter() != null) ((FileAdapter) this.getListAdapter()).selectAll();
                break;
            case R.id.menu_deselect_all:
                if (this.getListAdapter() != null) ((FileAdapter) this.getListAdapter()).deselectAll();
                break;
        }
        return true;
    }

    /**
     * The activity is not a ListActivity, so these helpers give the list code a single route to
     * the one ListView.
     */
    protected ListAdapter getListAdapter() {
        return this.listView.getAdapter();
    }

    protected ListView getListView() {
        return this.listView;
    }

    /**
     * One row of the listing. name is the bare entry name, not a path, and isParent is true only
     * for the ".." entry.
     */
    class FileItem {
        public String name;
        public boolean isDirectory;
        public boolean selected;
        public boolean isParent;

        public FileItem(String name, boolean isDirectory) {
            this.name = name;
            this.isDirectory = isDirectory;
            this.selected = false;
            this.isParent = false;
        }

        public FileItem(String name, boolean isDirectory, boolean isParent) {
            this.name = name;
            this.isDirectory = isDirectory;
            this.selected = false;
            this.isParent = isParent;
        }
    }

    /**
     * Binds FileItems to rows and is the click listener for the row checkboxes. Its selection mode
     * is fixed at construction from the activity's mode.
     */
    class FileAdapter extends BaseAdapter implements View.OnClickListener {
        private final int MODE_NONE = 0;
        private final int MODE_FILES = 1;
        private final int MODE_DIRS = 2;

        private List items = null;
        private int selectionMode = MODE_NONE;

        public FileAdapter(List l) {
            this.items = l;

            if ("UPLOAD_FILE_SEL".equals(mode)) {
                selectionMode = MODE_FILES;
            } else if ("UPLOAD_DIR_SEL".equals(mode)) {
                selectionMode = MODE_DIRS;
            } else {
                selectionMode = MODE_NONE;
            }
        }

        /**
         * Checks every eligible item: files in file mode, or folders other than ".." in folder
         * mode. The toast count includes items that were already checked. In MODE_NONE nothing
         * changes and the count is 0.
         */
        public void selectAll() {
            int count = 0;

            if (MODE_FILES == selectionMode) {
                for (FileItem fi : (List<FileItem>) items) {
                    if (!fi.isDirectory) {
                        fi.selected = true;
                        ++count;
                    }
                }
            } else if (MODE_DIRS == selectionMode) {
                for (FileItem fi : (List<FileItem>) items) {
                    if (fi.isDirectory && !fi.isParent) {
                        fi.selected = true;
                        ++count;
                    }
                }
            }

            String msg = String.format("%d items is selected", count);
            ToastUtil.show(FileSelectorActivity.this, msg, Toast.LENGTH_SHORT);
            notifyDataSetChanged();
        }

        /**
         * Mirrors selectAll. The count covers every eligible item, whether or not it was checked
         * before.
         */
        public void deselectAll() {
            int count = 0;
            if (MODE_FILES == selectionMode) {
                for (FileItem fi : (List<FileItem>) items) {
                    if (!fi.isDirectory) {
                        fi.selected = false;
                        ++count;
                    }
                }
            } else if (MODE_DIRS == selectionMode) {
                for (FileItem fi : (List<FileItem>) items) {
                    if (fi.isDirectory && !fi.isParent) {
                        fi.selected = false;
                        ++count;
                    }
                }
            }

            String msg = String.format("%d items is unselected", count);
            ToastUtil.show(FileSelectorActivity.this, msg, Toast.LENGTH_SHORT);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int index) {
            if (index >= 0 && index < this.items.size()) {
                return this.items.get(index);
            } else
                return null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View v, ViewGroup vg) {
            ViewHolder holder;
            View itemView;

            // A new row view is inflated only when there is none to recycle. Its child views are
            // cached in a ViewHolder stored as the view's tag.
            if (v == null) {
                holder = new ViewHolder();
                itemView = (ViewGroup) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wifi_file_row, vg, false);
                holder.nameView = (TextView) itemView.findViewById(R.id.txtTv);
                holder.checkBox = (CheckBox) itemView.findViewById(R.id.selChk);
                holder.iconView = (ImageView) itemView.findViewById(R.id.iconIv);
                itemView.setTag(holder);
            } else {
                itemView = v;
                holder = (ViewHolder) itemView.getTag();
            }

            FileItem fi = (FileItem) this.getItem(pos);
            if (fi != null) {
                if (fi.isDirectory) {
                    holder.iconView.setImageResource(R.drawable.new_file_copy_default_folder_64);
                    // INVISIBLE rather than GONE keeps the icon's space, so ".." stays aligned
                    // with the other names.
                    if (fi.isParent)
                        holder.iconView.setVisibility(View.INVISIBLE);
                    else
                        holder.iconView.setVisibility(View.VISIBLE);
                } else {
                    holder.iconView.setImageResource(R.drawable.new_file_copy_default_file_64);
                    holder.iconView.setVisibility(View.VISIBLE);
                }
                holder.nameView.setText(fi.name);

                // The position is stored on the checkbox on every bind, because recycled rows move
                // between positions. onClick uses it to find the item.
                holder.checkBox.setTag(Integer.valueOf(pos));
                if (MODE_DIRS == selectionMode) {
                    if (fi.isDirectory && !fi.isParent) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.checkBox.setOnClickListener(this);

                        // The checked state is set on every bind so a recycled checkbox does not
                        // keep the state of the row it showed before.
                        if (fi.selected)
                            holder.checkBox.setChecked(true);
                        else
                            holder.checkBox.setChecked(false);
                    } else {
                        holder.checkBox.setVisibility(View.GONE);
                    }
                } else if (MODE_FILES == selectionMode) {
                    if (!fi.isDirectory) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.checkBox.setOnClickListener(this);

                        if (fi.selected)
                            holder.checkBox.setChecked(true);
                        else
                            holder.checkBox.setChecked(false);
                    } else {
                        holder.checkBox.setVisibility(View.GONE);
                    }
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }


            }

            return itemView;
        }

        /**
         * Flips the item's selected flag to match the tap. No redraw is requested, since the
         * CheckBox already shows its new state.
         */
        @Override
        public void onClick(View view) {
            if (view instanceof CheckBox) {
                Object obj = view.getTag();
                if (obj != null && obj instanceof Integer) {
                    FileItem fi = (FileItem) this.getItem(((Integer) obj).intValue());
                    if (fi != null) fi.selected = !fi.selected;
                }
            }
        }

    }

    /**
     * Caches a row's child views so getView does not look them up again on every bind.
     */
    class ViewHolder {
        TextView nameView;
        CheckBox checkBox;
        ImageView iconView;
    }
}
