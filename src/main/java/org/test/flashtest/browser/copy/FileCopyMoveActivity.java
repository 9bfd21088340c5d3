/*
 * Lets the user pick a destination folder and then copies or moves a set of files, given in the
 * launching Intent, into it. onCreate reads the extras and builds the source paths. An InitTask
 * then runs behind a modal progress dialog, and on success initBackPressedDispatcher sets up the
 * shortcut spinner, copy-type spinner, list, folder search and filter, and opens the source
 * folder. Every navigation goes through openFolderFrom, which stops the running listing and search
 * and starts a new FolderListTask. That task's folder field is the current folder for the back
 * key, folder creation, reload and doCopyOrMove, while rootFolder limits how far up the user can
 * go.
 */
package org.test.flashtest.browser.copy;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import app.imagelistener.PauseOnScrollListener;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerSpinner;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.IntentUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.otg.OTGFileUtils;
import org.test.flashtest.util.otg.OtgFile;

import model.FileItem;

import app.image.DisplayOptions;
import app.image.ImageLoader;

import app.dialog.DialogHelper2;

import dialog.ResultCallback2;

import prefs.AppPrefs;

import app.notes.DelimitedSplitter;

import app.sysinfo.StorageStats;

import settings.AppSettings;

import imageoptions.DisplayOptionsFactory;

import app.filecopy.FolderPickerDialog;

import callback.CachedFile;
import callback.FileSortOrder;

/**
 * All clicks on this activity's own views come to onClick, which tells them apart by comparing
 * view identity.
 */
public class FileCopyMoveActivity extends MyActivity implements View.OnClickListener {
  private ViewGroup bookMarkBtn;

  /**
   * True for copy and false for move; a missing "extra_is_copy" extra therefore means move.
   */
  private boolean isCopy;
  /**
   * String paths of the files to process. They are absolute when a current folder was passed, and
   * otherwise taken as given; the list is cleared once the job dialog reports back.
   */
  private ArrayList fileNames;
  private ImageLoader imageLoader = ImageLoader.getInstance();
  private FileThumbNail thumbnailHelper;
  private DisplayOptions fileDisplayOptions;
  private DisplayOptions videoDisplayOptions;
  private DisplayOptions audioDisplayOptions;
  /**
   * A single no-op listener shared by every thumbnail load the list adapter starts.
   */
  private final ImageLoadingListener imageDisplayListener = new SimpleImageLoadingListener();

  private Spinner shortCutSpinner;
  private View emptyView;
  private ImageView shortCutBtn;
  private FolderSearchAutoCompleteTextView folderSearchEd;
  private ImageView folderSearchCancelIv;
  private ProgressBar folderSearchPb;
  private LinearLayout pathContainerLayout;
  private HorizontalScrollView pathScrollView;
  private TextView copyTypeTv;
  private RoundCornerSpinner copyTypeSpinner;
  private ImageView filterIv;
  private ViewGroup filterMoveLayout;
  private EditText filterEd;
  private ListView fileListView;
  private ViewGroup copyInfoBar;
  private ViewGroup copyInfoLayout;
  private TextView copyInfoTv;
  private ImageView copyMoreIv;
  private TextView copySourceFolderTv;
  private ImageView createFolderIv;
  private Button copyOkBtn;
  private Button copyCancelBtn;

  /**
   * The latest listing task, whose folder is the one on screen; it stays null until the first
   * folder opens, and callers treat null as "no current folder".
   */
  private FolderListTask folderListTask;
  private FolderSearchTask searchTask;
  private InitTask initTask;

  private ShortCutAdapter shortCutAdapter;
  private FileListAdapter fileListAdapter;
  private HiddenFileFilter hiddenFileFilter;
  /**
   * Read from settings and passed to FileUtil when an item's info text is filled in lazily.
   */
  private int sortMode;

  private CopyTypeAdapter copyTypeAdapter;
  private FolderSearchAutoCompleteAdapter folderSearchAdapter;

  private FileSortOrder fileSorter;
  /**
   * When false, names starting with '.' are left out of listings.
   */
  private boolean showHidden;

  /**
   * sourceFolder is where the files come from and the first folder shown. externalFolder is the
   * single external storage found by initShortCut, if any. rootFolder is the lowest folder the
   * user can step up to.
   */
  private File sourceFolder;
  private File externalFolder;
  private File rootFolder;

  private boolean isLightTheme = false;
  /**
   * Drawable resource ids for the filter icon in its active and inactive states, chosen by theme
   * in onCreate.
   */
  private int filterIconOn;
  private int filterIconOff;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Theme values 2 and 3 switch to the white theme, which must be applied before super.onCreate
    // and setContentView so the layout inflates with it.
    int themeType = AppSettings.getInstance().appTheme;
    if (themeType == 2 || themeType == 3) {
      setTheme(R.style.AppCompat_NoActionBar_White);
    }
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    isLightTheme = ThemeUtil.isUsingLightTheme(this);
    // DialogHelper2 icon getters take 2 for the light theme and 0 for the dark one; the same
    // mapping is repeated wherever icons are fetched.
    int theme = isLightTheme ? 2 : 0;
    filterIconOn = DialogHelper2.getCancelFilterIcon(theme);
    filterIconOff = DialogHelper2.getFilterIcon(theme);

    if (isLightTheme) {
      setContentView(R.layout.file_copy_move_activity_light);
    } else {
      setContentView(R.layout.file_copy_move_activity);
    }

    Intent intent = getIntent();
    String curFolder = null;
    String[] fileNameArray = null;
    if (intent != null) {
      isCopy = intent.getBooleanExtra("extra_is_copy", false);
      curFolder = intent.getStringExtra("extra_current_folder");
      /** 선택된 파일 정보 얻기  */
      fileNameArray = intent.getStringArrayExtra("extra_file_name_array");
      // When the extra is missing or empty, the names are read from the cache stored under
      // "filecopymove_cache"; a read failure is only logged and leads to the early finish below.
      if (fileNameArray == null || fileNameArray.length == 0) {
        try {
          fileNameArray = IntentUtil.readStringArrayForIntent(this, "filecopymove_cache");
        } catch (Exception e) {
          LogUtil.e(e);
        }
      }
    }
    // With no file names at all there is nothing to copy, so the activity closes before any view
    // is set up.
    if (fileNameArray == null || fileNameArray.length == 0) {
      finish();
      return;
    }

    //전달받은 파일(소스 복모에 대한 정보)이 존재하는 경우만.
    fileNames = new ArrayList();
    // With a current folder the names are relative and get joined onto it, e.g. folder
    // "/sdcard/DCIM" and name "a.jpg" give "/sdcard/DCIM/a.jpg".
    if (StringUtils.isNotNull(curFolder)) {
      sourceFolder = new File(curFolder);
      //OTG경로인 경우는 아래를 추가해야 한다. 그렇지 않으면 해당 폴더를 읽을수 없다
      if (!sourceFolder.canRead() && OTGFileUtils.isMarshMallowOTGPath(curFolder)) {
        // When didOtgPermStarted returns true the activity finishes here instead of listing the
        // OTG folder.
        if (OTGFileUtils.didOtgPermStarted(this, curFolder)) {
          finish();
          return;
        }
        // If a document folder is found, sourceFolder becomes an OtgFile over its Uri, and the
        // paths below are built from that replaced object.
        DocumentFile documentFolder = OTGFileUtils.getDocumentFolder(this, sourceFolder);
        if (documentFolder != null) {
          sourceFolder = new OtgFile(this, documentFolder.getUri(), true, sourceFolder.getName());
        }
      }

      for (int i = 0; i < fileNameArray.length; i++) {
        fileNames.add(sourceFolder.getAbsolutePath() + File.separator + fileNameArray[i]);
      }
    } else {
      // Without a current folder the names are used unchanged, and the first folder shown is
      // primary storage, or "extra_open_folder" when that extra is non-empty. intent cannot be
      // null here, because a null intent leaves no names and finishes above.
      sourceFolder = Environment.getExternalStorageDirectory();
      String openPath = intent.getStringExtra("extra_open_folder");
      if (StringUtils.isNotNull(openPath)) {
        sourceFolder = new File(openPath);
      }
      for (int i = 0; i < fileNameArray.length; i++) {
        fileNames.add(fileNameArray[i]);
      }
    }

    // A provisional root only; initBackPressedDispatcher replaces it once the shortcuts are known.
    rootFolder = Environment.getExternalStorageDirectory();
    findViews();
    initImageLoader();
    // findViews must come before initImageLoader, which sets a scroll listener on fileListView;
    // the rest of the setup waits until InitTask succeeds.
    startInitTask();
  }

  /**
   * Looks up every view and routes the clickable ones to onClick.
   */
  private void findViews() {
    shortCutSpinner = findViewById(R.id.shortCutSpinner);
    shortCutBtn = findViewById(R.id.shortCutBtn);
    folderSearchEd = findViewById(R.id.folderSearchEd);
    folderSearchCancelIv = findViewById(R.id.folderSearchCancelIv);
    folderSearchPb = findViewById(R.id.folderSearchPb);

    copyTypeTv = findViewById(R.id.copyTypeTv);
    copyTypeSpinner = findViewById(R.id.copyTypeSpinner);

    filterIv = findViewById(R.id.filterIv);
    filterEd = findViewById(R.id.filterEd);
    filterMoveLayout = findViewById(R.id.filterMoveLayout);

    fileListView = findViewById(R.id.fileListView);
    copyInfoBar = findViewById(R.id.copyInfoBar);
    copyInfoLayout = findViewById(R.id.copyInfoLayout);
    copyInfoTv = findViewById(R.id.copyInfoTv);
    copyMoreIv = findViewById(R.id.copyMoreIv);
    copySourceFolderTv = findViewById(R.id.copySourceFolderTv);
    createFolderIv = findViewById(R.id.createFolderIv);
    copyOkBtn = findViewById(R.id.copyOkBtn);
    copyCancelBtn = findViewById(R.id.copyCancelBtn);

    bookMarkBtn = findViewById(R.id.bookMarkBtn);

    pathScrollView = findViewById(R.id.pathHorzSv);
    pathContainerLayout = findViewById(R.id.pathContainerLayout);
    emptyView = findViewById(R.id.emptyView);

    folderSearchCancelIv.setOnClickListener(this);
    filterIv.setOnClickListener(this);

    // The filter input and the "next match" bar stay hidden until the filter icon is toggled on.
    filterEd.setVisibility(View.GONE);
    filterMoveLayout.setVisibility(View.GONE);
    filterMoveLayout.setOnClickListener(this);

    copyInfoLayout.setOnClickListener(this);

    createFolderIv.setOnClickListener(this);
    copyOkBtn.setOnClickListener(this);
    copyCancelBtn.setOnClickListener(this);
    bookMarkBtn.setOnClickListener(this);
    shortCutBtn.setOnClickListener(this);

    // The bookmark button appears only after InitTask finishes without error.
    bookMarkBtn.setVisibility(View.GONE);
  }

  /**
   * Pulses a TextView's color from fromColor to toColor and back over duration milliseconds, and
   * returns the running animator, or null if it could not be created.
   */
  private Object animateTextColor(int fromColor, int toColor, final TextView tv, long duration) {
    try {
      ValueAnimator colorAnimation = ValueAnimator.ofObject(
          new ArgbEvaluator(), fromColor, toColor, fromColor);
      colorAnimation.setDuration(duration);
      colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
          // Once the activity is finishing, updates are skipped so a closing view is not touched.
          if (isFinishing()) return;
          tv.setTextColor((Integer) animator.getAnimatedValue());
        }
      });

      colorAnimation.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
        }
      });

      colorAnimation.start();
      return colorAnimation;
    } catch (Exception e) {
      LogUtil.e(e);

    }
    return null;
  }

  /**
   * Fills the copy-type spinner from a string array and selects the saved AppSettings copyType,
   * which is used directly as a position; onClick stores the position back the same way.
   */
  private void initCopyType() {
    String[] items = getResources().getStringArray(R.array.copytype_for_exist);
    ArrayList list = new ArrayList(Arrays.asList(items));
    copyTypeAdapter = new CopyTypeAdapter(this);
    copyTypeAdapter.setLightTheme(isLightTheme);
    copyTypeSpinner.setAdapter(copyTypeAdapter);
    copyTypeAdapter.setItems(list);
    copyTypeSpinner.setSelection(AppSettings.getInstance().copyType);
  }

  private void initFilterWatcher() {
    filterEd.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // The tag holds the last filter that was acted on, so text that matches it exactly (for
        // example, text set to the same value again) does not start a new search.
        String filter = s.toString();
        Object tag = filterEd.getTag();
        if (tag != null && tag instanceof String) {
          String tagStr = (String) tag;
          if (filter.equals(tagStr)) {
            return;
          }
        }
        // The tag is updated before onFilterChanged, so a repeat event with the same text returns
        // early above.
        filterEd.setTag(filter);

        onFilterChanged(filter);
      }
    });
  }

  private void initFileList() {
    fileListAdapter = new FileListAdapter();
    fileListView.setAdapter(fileListAdapter);
    fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only folder entries (type 2) react to taps; files and empty positions are ignored.
        FileItem item = (FileItem) fileListAdapter.getItem(position);
        if (item == null) return;
        if (item.type != 2) return;

        File curFolder;
        // The current folder is the one the latest listing task opened, or null before any
        // listing.
        if (folderListTask != null) {
          curFolder = folderListTask.folder;
        } else {
          curFolder = null;
        }

        File targetFolder = null;
        // ".." goes to the parent of the current folder. Other folders use their File, or a File
        // built from item.path when none is attached.
        if ("..".equals(item.name)) {
          if (curFolder != null) {
            targetFolder = curFolder.getParentFile();
          }
        } else {
          if (item.file != null) {
            targetFolder = item.file;
          } else {
            targetFolder = new File(item.path);
          }
        }

        if (targetFolder != null) {
          // The folder being left is passed on as the "from" folder of the new listing.
          openFolderFrom(targetFolder, curFolder);
        }
      }
    });
  }

  private void initFolderSearch() {
    // Search roots are primary storage plus externalFolder when it is a readable directory;
    // initShortCut runs first and sets externalFolder, so this order matters.
    ArrayList<File> searchFolders = new ArrayList();
    searchFolders.add(Environment.getExternalStorageDirectory());
    if (externalFolder != null && externalFolder.isDirectory() && externalFolder.canRead()) {
      searchFolders.add(externalFolder);
    }
    folderSearchAdapter = new FolderSearchAutoCompleteAdapter(this, folderSearchEd, R.layout.file_copy_folder_search_autocomplete_item);
    // Suggestions start after two typed characters.
    folderSearchEd.setThreshold(2);
    folderSearchEd.setAdapter(folderSearchAdapter);
    folderSearchEd.setLoadingIndicator(folderSearchPb);
    folderSearchEd.setSearchFolders(searchFolders);
    folderSearchEd.setDividerHide();
    folderSearchEd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        KeyboardUtil.hideKeyBoard(FileCopyMoveActivity.this, folderSearchEd);
        try {
          // The root is reset to primary storage unless the chosen folder's path starts with
          // externalFolder's path, e.g. external "/storage/sd1" and choice "/storage/sd1/Music"
          // give the root "/storage/sd1".
          rootFolder = Environment.getExternalStorageDirectory();
          File selFile = (File) parent.getItemAtPosition(position);

          if (externalFolder != null && selFile.getAbsolutePath().startsWith(externalFolder.getAbsolutePath())) {
            rootFolder = new File(externalFolder.getAbsolutePath());
          }
          openFolder(selFile);
        } catch (Exception e) {
          LogUtil.e(e);
        }
      }
    });
  }

  /**
   * Builds the shortcut list in this order: primary storage, at most one external storage, "/" as
   * Root, then OTG folders.
   */
  private void initShortCut() {
    int theme = 0;
    if (isLightTheme) {
      theme = 2;
    }
    shortCutAdapter = new ShortCutAdapter(this);
    shortCutAdapter.setLightTheme(isLightTheme);
    shortCutSpinner.setAdapter(shortCutAdapter);
    ArrayList list = new ArrayList();
    File file = Environment.getExternalStorageDirectory();
    list.add(new ShortCutItem(ShortCutItem.ShortCutType.INNER_STORAGE, file.getName(), file.getAbsolutePath(), DialogHelper2.getPhoneIcon(theme)));
    //외장 메모리 경로를 등록한다
    if (AppSettings.externalStorages.size() > 0) {
      for (int i = 0; i < AppSettings.externalStorages.size(); i++) {
        File f = AppSettings.externalStorages.get(i);
        if (!FileUtil.isEqualsFile(f, Environment.getExternalStorageDirectory()) && f.isDirectory()) {
          list.add(new ShortCutItem(ShortCutItem.ShortCutType.EXTERNAL_STORAGE, f.getName(), f.getAbsolutePath(), DialogHelper2.getSdCardIcon(theme)));
          externalFolder = new File(f.getAbsolutePath());//sd 카드 위치를 기억하고 있는다.
          break;
        }
      }
    }
    File rootDir = new File("/");
    list.add(new ShortCutItem(ShortCutItem.ShortCutType.SYSTEM_ROOT, "Root", rootDir.getAbsolutePath(), DialogHelper2.getDataUsageIcon(theme)));
    //OTG Memory
    for (File otgFolder : AppSettings.otgStorages) {
      // Since && binds tighter than ||, an OTG folder is added when it is a readable directory, or
      // always on API 23 and above.
      if (otgFolder.isDirectory() && otgFolder.canRead() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
        list.add(new ShortCutItem(ShortCutItem.ShortCutType.OTG_STORAGE, otgFolder.getName(), otgFolder.getAbsolutePath(), DialogHelper2.getUsbIcon(theme)));
      }
    }
    shortCutAdapter.setItems(list);
    list.clear();

    shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
        // The tag holds the position that FolderListTask last selected. A missing tag or a
        // selection equal to it is ignored, so the spinner's own programmatic selection after a
        // listing never reopens a folder.
        Object oldpos = shortCutSpinner.getTag();
        if (oldpos == null) {
          return;
        }
        if (!(oldpos instanceof Integer)) {
          return;
        }
        if (((Integer) oldpos).intValue() == position) {
          return;
        }
        ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(position);
        if (item == null) return;
        // Storage entries make their own path the new root, with a toast for internal and external
        // storage; NORMAL_FOLDER entries restore the root that was saved with them.
        if (item.type == ShortCutItem.ShortCutType.SYSTEM_ROOT
            || item.type == ShortCutItem.ShortCutType.INNER_STORAGE
            || item.type == ShortCutItem.ShortCutType.EXTERNAL_STORAGE
            || item.type == ShortCutItem.ShortCutType.OTG_STORAGE
            ) {
          if (item.type == ShortCutItem.ShortCutType.INNER_STORAGE) {
            ToastUtil.show(FileCopyMoveActivity.this, R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
          } else if (item.type == ShortCutItem.ShortCutType.EXTERNAL_STORAGE) {
            ToastUtil.show(FileCopyMoveActivity.this, R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
          }
          rootFolder = new File(item.path);
        } else {
          if (item.rootFolder != null) {
            rootFolder = item.rootFolder;
          }
        }

        // On API 23 and above, an OTG entry opens through its DocumentFile wrapped as an OtgFile,
        // and only when didOtgPermStarted returns false and a document folder is found; otherwise
        // nothing opens.
        if ((item.type == ShortCutItem.ShortCutType.OTG_STORAGE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          if (!OTGFileUtils.didOtgPermStarted(FileCopyMoveActivity.this, item.path)) {
            File file = new File(item.path);
            DocumentFile documentFolder = OTGFileUtils.getDocumentFolder(FileCopyMoveActivity.this, file);
            if (documentFolder != null) {
              openFolder(new OtgFile(FileCopyMoveActivity.this, documentFolder.getUri(), true, file.getName()));
            }
          }
        } else {
          openFolder(new File(item.path));
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parentView) {
      }
    });
  }

  private void initImageLoader() {
    thumbnailHelper = FileThumbNail.create(this);
    // Plain image thumbnails are cached both in memory and on disk.
    fileDisplayOptions = new DisplayOptions.ImageOptionsBuilder().cacheInMemory().cacheOnDisk(true).build();
    videoDisplayOptions = DisplayOptionsFactory.createVideoOptions();
    audioDisplayOptions = DisplayOptionsFactory.createAudioOptions();
    fileListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
  }

  /**
   * Adapter for the current folder's FileItems; setItems replaces the whole content and setFilter
   * only changes the highlighted text.
   */
  class FileListAdapter extends BaseAdapter {
    private ArrayList items;
    /**
     * Marks a pending content change; when getCount sees it set, it clears the flag and issues one
     * more notifyDataSetChanged.
     */
    private AtomicBoolean dirty;
    private LayoutInflater inflater;
    private String filter;

    public FileListAdapter() {
      items = new ArrayList();
      dirty = new AtomicBoolean(false);
      inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Releases every old FileItem before dropping it and resets the filter to empty. The new items
     * are copied into this adapter's own list, so the caller may clear its list afterwards.
     */
    public void setItems(ArrayList items) {
      filter = "";
      for (Iterator itr = this.items.iterator(); itr.hasNext(); ) {
        FileItem e = (FileItem) itr.next();
        e.release();
      }
      this.items.clear();
      this.items.addAll(items);
      dirty.set(true);
      notifyDataSetChanged();
    }

    public void setFilter(String filter) {
      this.filter = filter;
      dirty.set(true);
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      if (dirty.get()) {
        dirty.set(false);
        notifyDataSetChanged();
      }
      return items.size();
    }

    @Override
    public Object getItem(int location) {
      if (0 <= location && location < items.size()) {
        return items.get(location);
      }
      return null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      View view;
      if (convertView == null) {
        view = inflater.inflate(R.layout.file_copy_move_list_item, parent, false);
        holder = new ViewHolder();
        holder.icon = view.findViewById(R.id.file_icon);
        holder.name = view.findViewById(R.id.file_name);
        holder.size = view.findViewById(R.id.file_size);
        holder.info = view.findViewById(R.id.file_info);
        view.setTag(holder);
      } else {
        view = convertView;
        holder = (ViewHolder) view.getTag();
      }
      // The row position is tagged on the icon and also passed to each loader call, tying an async
      // load to the row it was started for.
      holder.icon.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));

      FileItem item = (FileItem) getItem(position);
      if (item != null) {
        //필요한 경우만 셋팅을 하다
        if (!item.infoFilled) {
          // Info text is computed only the first time an item is drawn, then kept on the item
          // through infoFilled.
          FileUtil.fillItemfoForViewing(FileCopyMoveActivity.this, item, false, sortMode);
        }
        holder.info.setText(item.infoText);

        String str = item.name;
        SpannableStringBuilder sb = new SpannableStringBuilder(str);

        if (item.type == 2) {
          holder.icon.setImageDrawable(thumbnailHelper.mFolderDrawable);
          // The filter arrives lowercased from FolderSearchTask, and the folder name is lowercased
          // to match, e.g. "MyPhotos" with filter "photo" gets index 2 and colors characters 2 to
          // 7.
          if (filter.length() >= 0) {
            int index = item.name.toLowerCase().indexOf(filter);
            if (index >= 0) {
              sb.setSpan(new ForegroundColorSpan(isLightTheme ? 0xFF008000 : 0xFF00FF00), index, index + filter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
          }

          // A childCount of -1 leaves the size text blank; any other value shows as, e.g., "12
          // Items".
          if (item.childCount == -1) {
            holder.size.setText("");
          } else {
            holder.size.setText(item.childCount + " Items");
          }
        } else if (item.type == 1) {
          holder.size.setText(item.sizeText);

          // For files, the high nibble of mediaType chooses the loader: 16 loads an image
          // thumbnail, 48 audio art and 64 a video frame (only when video options exist); the
          // exact value 35 loads an APK icon, and any other value gets a static icon. A
          // placeholder is set before each async load.
          if ((item.mediaType & 0xf0) == 16) {
            holder.icon.setImageDrawable(thumbnailHelper.mImgFileDrawable);
            Uri uri = Uri.fromFile(item.file);
            imageLoader.displayImage(uri.toString(), holder.icon,
                fileDisplayOptions, position, imageDisplayListener);
          } else if ((item.mediaType & 0xf0) == 48) {
            holder.icon.setImageDrawable(thumbnailHelper.mAudioFileDrawable);
            Uri uri = Uri.fromFile(item.file);
            imageLoader.displayAudio(uri.toString(), holder.icon,
                audioDisplayOptions, position, imageDisplayListener);
          } else if ((item.mediaType & 0xf0) == 64) {
            holder.icon.setImageDrawable(thumbnailHelper.mVideoFileDrawable);

            if (videoDisplayOptions != null) {
              Uri uri = Uri.fromFile(item.file);
              imageLoader.displayVideoFrame(uri.toString(), holder.icon,
                  videoDisplayOptions, position, imageDisplayListener);
            }
          } else if (item.mediaType == 35) {
            holder.icon.setImageDrawable(thumbnailHelper.mApkFileDrawable);

            imageLoader.displayApkIcon(null,
                getPackageManager(), item.path, holder.icon,
                fileDisplayOptions, position, null);
          } else {
            thumbnailHelper.setImageDrawable(holder.icon, item.mediaType);
          }
        } else {
          holder.icon.setImageDrawable(thumbnailHelper.mUnknownDrawable);
        }
        holder.name.setText(sb);
      }
      return view;
    }
  }

  class ViewHolder {
    ImageView icon;
    TextView name;
    TextView size;
    TextView info;
  }

  private void initBackPressedDispatcher() {
    // initShortCut must run before initFolderSearch, which reads externalFolder, and before the
    // root lookup below, which walks the shortcut items.
    initShortCut();
    initCopyType();
    initFileList();
    initFolderSearch();
    initFilterWatcher();

    fileSorter = FileSortOrder.create(32, true, true, true, false, false, false, false);
    hiddenFileFilter = new HiddenFileFilter();
    showHidden = AppSettings.getInstance().showHidden;
    sortMode = AppSettings.getInstance().sortMode;

    File rFolder = null;
    // The root is the first non-Root shortcut whose path is a string prefix of the source path,
    // e.g. source "/storage/emulated/0/Download" under the primary storage entry; with no match it
    // falls back to "/".
    for (Iterator itr = shortCutAdapter.getItems().iterator(); itr.hasNext(); ) {
      ShortCutItem e = (ShortCutItem) itr.next();
      if (e.type != ShortCutItem.ShortCutType.SYSTEM_ROOT //Root폴더는 예외처리하다.
          && sourceFolder.getAbsolutePath().startsWith(e.path)) {
        rFolder = new File(e.path);
        break;
      }
    }

    if (rFolder == null) {
      rFolder = new File("/");
    }

    rootFolder = rFolder;

    // The info bar shows the action and the count, e.g. copy label, total label and ":3" for three
    // files.
    if (isCopy) {
      copyInfoTv.setText(getString(R.string.popup_menitem_copy) + " " + getString(R.string.total_cnt) + ":" + fileNames.size());
      copyInfoBar.setTag(85);
    } else {
      copyInfoTv.setText(getString(R.string.popup_menitem_move) + " " + getString(R.string.total_cnt) + ":" + fileNames.size());
      copyInfoBar.setTag(86);
    }
    copySourceFolderTv.setText(sourceFolder.getAbsolutePath());
    openFolder(sourceFolder);
  }

  /**
   * Runs InitTask, and once it succeeds calls initBackPressedDispatcher, unless the activity is
   * already finishing.
   */
  private void startInitTask() {
    initTask = new InitTask(new Runnable() {
      @Override
      public void run() {
        if (isFinishing()) return;
        initBackPressedDispatcher();
      }
    });
    initTask.startTask(new Void[]{(Void) null});
  }

  /**
   * Shows a modal wait dialog that cannot be cancelled while the bookmark count and storage stats
   * are refreshed on a worker thread.
   */
  private class InitTask extends CommonTask<Void, Void, Void> {
    private Runnable onDone;
    private ProgressDialog progressDialog;
    private boolean stopped = false;
    private boolean hasError = false;
    private String errorMessage = "";
    private int mainDBCnt = 0;

    public InitTask(Runnable onDone) {
      this.onDone = onDone;
    }

    /**
     * Stops on its own stopTask, on AsyncTask-style cancellation, or when the activity is
     * finishing.
     */
    private boolean isStopRequested() {
      return stopped || isCancelled() || isFinishing();
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = ProgressDialogX.show(FileCopyMoveActivity.this, "", getString(R.string.msg_wait_a_moment));
      progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
      progressDialog.setIndeterminate(true);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.setCancelable(false);
    }

    public void stopTask() {
      if (!stopped) {
        stopped = true;
        cancel(false);
      }
    }

    @Override
    protected Void doInBackground(Void... params) {
      if (isStopRequested()) return null;

      try {
        mainDBCnt = ImageViewerApp.getMainDb().getBookmarks().getCount();
      } catch (Exception e) {
        LogUtil.e(e);
      }

      try {
        // Only a storage refresh failure that has a message counts as an error; a failed bookmark
        // count is just logged.
        StorageStats.refresh();
      } catch (Exception e) {
        LogUtil.e(e);
        if (StringUtils.isNotNull(e.getMessage())) {
          hasError = true;
          errorMessage = e.getMessage();
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      try {
        // The dialog is dismissed before the stop check, so it goes away even when the task was
        // stopped.
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
      } catch (Exception e) {
        LogUtil.e(e);
      }
      if (isStopRequested()) return;

      // An error shows its message and closes the activity; success shows the bookmark button and
      // runs the setup callback.
      if (hasError && StringUtils.isNotNull(errorMessage)) {
        ToastUtil.show(FileCopyMoveActivity.this, errorMessage, Toast.LENGTH_LONG);
        finish();
      } else {
        bookMarkBtn.setVisibility(View.VISIBLE);

        if (onDone != null) {
          onDone.run();
        }
      }
    }
  }

  /**
   * Lists one folder in the background. Its folder field marks the current folder for the whole
   * activity as soon as openFolderFrom creates it.
   */
  private class FolderListTask extends CommonTask<Void, Void, Void> {
    private ArrayList items;
    protected File parentFolder;
    protected File folder;
    private int index = 0;
    private int top = 0;
    private boolean stopped;

    public FolderListTask(File folder, File parentFolder, int index, int top) {
      items = new ArrayList();
      this.folder = folder;
      this.parentFolder = parentFolder;
      this.index = index;
      this.top = top;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      if (stopped) return;
      emptyView.setVisibility(View.GONE);

      if (folder.isDirectory() && folder.exists()) {
        updatePathBar(folder);
        int index = -1;
        for (int k = 0; k < shortCutAdapter.getCount(); k++) {
          ShortCutItem e = (ShortCutItem) shortCutAdapter.getItem(k);
          // A shortcut whose path equals the folder is selected; the tag is set before
          // setSelection so the spinner listener sees no change and does not reopen it.
          if (FileUtil.isEqualsFile(folder.getAbsolutePath(), e.path)) {
            index = k;
            break;
          }
        }
        if (index >= 0) {//찾았으면..
          shortCutSpinner.setTag(index);
          shortCutSpinner.setSelection(index);
        } else {
          // Otherwise a trailing NORMAL_FOLDER entry is replaced, so at most one such entry sits
          // at the end, and the new entry keeps the current rootFolder for later restore. The list
          // always holds at least primary storage and Root, so the last item exists.
          ShortCutItem lastItem = (ShortCutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
          if (lastItem.type == ShortCutItem.ShortCutType.NORMAL_FOLDER) {
            shortCutAdapter.getItems().remove(lastItem);
          }
          int theme = 0;
          if (isLightTheme) {
            theme = 2;
          }
          ShortCutItem item = new ShortCutItem(ShortCutItem.ShortCutType.NORMAL_FOLDER, folder.getName(), folder.getAbsolutePath(), DialogHelper2.getFolderIcon(theme), rootFolder);
          shortCutAdapter.addItem(item);
          shortCutSpinner.setTag(shortCutAdapter.getCount() - 1);
          shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
        }
      }
    }

    public void stopTask() {
      if (!stopped) {
        cancel(false);
        stopped = true;
      }
    }

    @Override
    protected Void doInBackground(Void... params) {
      if (stopped) return null;

      // A ".." entry pointing at the parent is added unless the folder is rootFolder; marking it
      // filled skips the info lookup when it is drawn.
      if (!FileUtil.isEqualsFile(rootFolder, folder)) {
        FileItem parentItem = new FileItem(folder.getParentFile(), 2, 0, true, "..");
        parentItem.infoFilled = true;
        items.add(parentItem);
      }

      if (folder.isDirectory() && folder.exists()) {
        ArrayList tmpList = new ArrayList();
        // Names come from list(); those starting with '.' are skipped unless hidden files are
        // shown, and each remaining name is wrapped as a CachedFile.
        String[] names = folder.list();
        File[] files = null;
        if (names != null && names.length > 0) {
          for (int i = 0, size = names.length; i < size; i++) {
            //Hidden 파일은 보여주지 않는 경우인지 여부체크
            if (!showHidden && names[i].length() > 0 && names[i].charAt(0) == '.') {
              continue;
            }
            tmpList.add(new CachedFile(folder, names[i]));
          }

          if (stopped) return null;
          // If every name was filtered out, the list ends up holding only the ".." entry, if there
          // is one.
          if (tmpList.size() == 0) return null;
          files = new File[tmpList.size()];
          tmpList.toArray(files);
          tmpList.clear();
        } else {
          // When list() gives nothing, only an OtgFile folder is listed again through listFiles,
          // with HiddenFileFilter when hidden files are off.
          if (folder instanceof OtgFile) {
            if (showHidden) {
              files = folder.listFiles();
            } else {
              files = folder.listFiles(hiddenFileFilter);
            }
          }

          if (files == null || files.length == 0) {
            return null;
          }
        }

        fileSorter.sort(files);

        for (File f : files) {
          if (f instanceof CachedFile) {
            ((CachedFile) f).cachedInfo = null;
          }
          FileItem item = new FileItem(f);
          // Files become type 1 and directories type 2 with their child count filled in; entries
          // that are neither keep the type FileItem gives them.
          if (f.isFile()) {
            item.type = 1;
          } else if (f.isDirectory()) {
            item.type = 2;
            FileUtil.fillItemforFolderChildCount(FileCopyMoveActivity.this, item);
          }
          items.add(item);
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      // A stopped listing discards its results and leaves the screen as it was.
      if (stopped) {
        items.clear();
        return;
      }

      if (emptyView != null) {
        if (items.size() > 1) {//상위..가 있으므로 1보다 크면 보여줄 아이템이 있다고 보면 된다.
          emptyView.setVisibility(View.GONE);
        } else {
          emptyView.setVisibility(View.VISIBLE);
        }
      }

      // setItems copies the entries into the adapter, so clearing this task's list afterwards
      // leaves the display intact.
      fileListAdapter.setItems(items);
      items.clear();
      // A negative index is treated as 0; openFolderFrom always passes 0 and 0, so each folder
      // opens at the top.
      fileListView.setSelectionFromTop(index >= 0 ? index : 0, top);
      //한번 셋팅이 안되는것 같다. 그러므로 뒤에서 한번 더 해야된다.
      fileListView.postDelayed(new Runnable() {
        @Override
        public void run() {
          // The delayed repeat is skipped when the activity is closing or this listing has since
          // been replaced.
          if (isFinishing() || stopped) return;
          fileListView.setSelectionFromTop(index >= 0 ? index : 0, top);
        }
      }, 100);
    }
  }

  /**
   * Rebuilds the breadcrumb bar: one tappable item per non-empty path token, each holding the path
   * accumulated up to that token, so tapping it opens that ancestor.
   */
  private void updatePathBar(File folder) {
    pathContainerLayout.removeAllViews();

    String folderPath = folder.getAbsolutePath();

    ArrayList flist = new ArrayList();
    if (folderPath.length() > 0) {
      StringBuilder mfs = new StringBuilder();
      DelimitedSplitter dsp = new DelimitedSplitter(folderPath, "/");

      while (dsp.hasMoreTokens()) {
        String name = dsp.nextToken();
        if (StringUtils.isNotNull(name)) {
          if (mfs.length() > 0) {
            flist.add(new File(mfs + "/" + name));
          } else {
            flist.add(new File(name));
          }
        }
        mfs.append("/" + name);
      }
    }

    // A path with no named tokens, such as "/", still gets one crumb for the root.
    if (flist.size() == 0) {
      flist.add(new File("/"));
    }

    LayoutInflater inflater = LayoutInflater.from(this);
    for (int i = 0; i < flist.size(); i++) {
      final File f = (File) flist.get(i);
      View item0 = inflater.inflate(R.layout.file_browser_include_address_item, null);

      ImageView rightArrowIv = item0.findViewById(R.id.rightArrowIv);
      ImageView arrowIv = item0.findViewById(R.id.iconIv);
      TextView nameTv = item0.findViewById(R.id.nameTv);

      String name = f.getName();
      // The root's name is empty, so its path is shown instead.
      if (TextUtils.isEmpty(name)) {
        name = f.getPath();
      }
      nameTv.setText(name);

      arrowIv.setVisibility(View.GONE);
      // The first crumb hides its leading arrow, since nothing comes before it.
      if (i == 0) {
        rightArrowIv.setVisibility(View.GONE);
      }

      item0.setTag(f);
      item0.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Object tag = v.getTag();
          if (tag != null && tag instanceof File) {
            File newPath = (File) tag;
            openFolder(newPath);
          }
        }
      });

      // The last crumb, the current folder, is shown in a fixed green.
      if (i == flist.size() - 1) {
        nameTv.setTextColor(0xFF3C9B6F);
      }
      UIControlUtil.viewBackGroundSelector(item0, this);

      pathContainerLayout.addView(item0);
    }

    // Posting defers the scroll until after layout, so the bar ends up showing the deepest crumb.
    pathScrollView.post(new Runnable() {
      public void run() {
        pathScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
      }
    });
  }

  @Override
  protected void onDestroy() {
    // Stops the loader, every task and any pending search; each is null-checked because onCreate
    // can finish before any of them was created.
    super.onDestroy();
    imageLoader.release();
    if (initTask != null) {
      initTask.stopTask();
    }
    if (folderListTask != null) {
      folderListTask.stopTask();
    }
    if (folderSearchEd != null) {
      folderSearchEd.cancelSearch();
    }
    stopSearch();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  private long lastBackTime;
  private boolean backPressedOnce;

  @Override
  public void onBackPressed() {
    // Two presses within 2000 ms close the activity. The first press, or one that comes too late,
    // only arms the flag, stores the time and shows a hint; an exception from the superclass is
    // logged and the activity is finished directly.
    if (backPressedOnce && lastBackTime + 2000 > System.currentTimeMillis()) {
      try {
        super.onBackPressed();
      } catch (Exception e) {
        LogUtil.e(e);
        finish();
      }
      return;
    } else {
      backPressedOnce = false;
    }

    if (!backPressedOnce) {
      backPressedOnce = true;
      ToastUtil.show(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
      lastBackTime = System.currentTimeMillis();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Back key-up first steps up to the parent folder and consumes the event; only at rootFolder,
    // or when the parent cannot be opened, does it reach super.onKeyUp and so onBackPressed.
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        File targetFolder = null;
        File curFolder;
        if (folderListTask != null) {
          curFolder = folderListTask.folder;
          if (!FileUtil.isEqualsFile(rootFolder, curFolder)) {
            targetFolder = curFolder.getParentFile(); //move to parent directory
          }
        } else {
          curFolder = null;
        }

        if (targetFolder != null) {
          if (targetFolder.isDirectory() && targetFolder.exists()) {
            openFolderFrom(targetFolder, curFolder);
            return true;
          } else {
            // A parent that does not look like an existing directory is still opened on OTG paths
            // by wrapping its DocumentFile as an OtgFile.
            if (OTGFileUtils.isMarshMallowOTGPath(targetFolder.getAbsolutePath())) {
              DocumentFile documentFolder = OTGFileUtils.getDocumentFolder(this, targetFolder);
              if (documentFolder != null) {
                openFolderFrom(new OtgFile(this, documentFolder.getUri(), true, targetFolder.getName()), curFolder);
                return true;
              }
            }
          }
        }
        break;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      // Each time the window regains focus, the copy-type label pulses toward the accent color and
      // back over 4 seconds.
      animateTextColor(copyTypeTv.getCurrentTextColor(), ColorUtil.getAccentColor(this), copyTypeTv, 4000);
    }
  }

  @Override
  public void onClick(View v) {
    if (filterIv == v) {
      // The icon's Boolean tag records whether the filter is on; a missing tag counts as off.
      Object obj = filterIv.getTag();
      boolean isEnabled = false;
      if (obj != null && obj instanceof Boolean) {
        isEnabled = (Boolean) obj;
      }

      if (!isEnabled) {
        filterIv.setImageDrawable(getResources().getDrawable(filterIconOn));
        filterEd.setVisibility(View.VISIBLE);
        filterMoveLayout.setVisibility(View.VISIBLE);
        KeyboardUtil.showKeyBoard(this, filterEd, true);
        ToastUtil.show(FileCopyMoveActivity.this, R.string.msg_input_filter_for_searching_folder, Toast.LENGTH_SHORT);
      } else {
        filterIv.setImageDrawable(getResources().getDrawable(filterIconOff));
        filterEd.setVisibility(View.GONE);
        filterMoveLayout.setVisibility(View.GONE);
        // When turning the filter off, the tag is cleared before the text, so the watcher treats
        // "" as new and runs an empty search that resets the list's highlight.
        fileListAdapter.setFilter("");
        filterEd.setTag(null);
        filterEd.setText("");
      }
      filterIv.setTag(!isEnabled);
    } else if (filterMoveLayout == v) {
      if (searchTask != null) {
        // Tapping the filter bar jumps to the next folder that matches the current search, if a
        // search exists.
        searchTask.selectNextMatch();
      }
    } else if (folderSearchCancelIv == v) {
      folderSearchEd.setText("");
    } else if (copyInfoLayout == v) {
      if (fileNames != null) {
        StringBuilder sb = new StringBuilder();
        // Lists up to the first 40 names, each with a middle dot and a folder marker for
        // directories, in a dialog.
        for (int i = 0; i < fileNames.size(); i++) {
          if (i >= 40) break;//40개만 보여주기로 한다.

          File f = new File((String) fileNames.get(i));
          sb.append("\u00B7 " + f.getName());

          if (f.isDirectory()) {
            sb.append(" (" + getString(R.string.file_info_folder) + ") ");
          }
          if (i < fileNames.size() - 1) {
            sb.append("\n");
          }
        }
        if (fileNames.size() >= 40) {
          sb.append("...more...\n");
        }
        DialogHelper2.showErrorDialog(this, getString(R.string.search_select), sb.toString());
      }
    } else if (createFolderIv == v) {
      showCreateFolderDialog();
    } else if (copyOkBtn == v) {
      // The spinner position (0, 1 or 2) becomes the copy type; it is saved to preferences and
      // settings only when it changed, then the job starts.
      if (copyTypeSpinner.getSelectedItemPosition() != -1) {
        int choise = 0;
        switch (copyTypeSpinner.getSelectedItemPosition()) {
          case 0:
            choise = 0;
            break;
          case 1:
            choise = 1;
            break;
          case 2:
            choise = 2;
            break;
        }

        if (choise != AppSettings.getInstance().copyType) {
          AppPrefs.setIntPref(this, "sel_file_browser_copytype_key", choise);
          AppSettings.getInstance().copyType = choise;
        }
        doCopyOrMove();
      }
    } else if (copyCancelBtn == v) {
      this.finish();
    } else if (bookMarkBtn == v) {
      FolderPickerDialog folderPickerDlg = new FolderPickerDialog();
      folderPickerDlg.show(this, new ResultCallback2() {
        // A picked directory opens, with the root chosen as in folder search: external storage
        // when the path lies under externalFolder, otherwise primary storage.
        public void onFolderPicked(String folderPath) {
          if (isFinishing()) return;
          try {
            if (StringUtils.isNotNull(folderPath)) {
              File f = new File(folderPath);
              if (f.isDirectory()) {
                rootFolder = Environment.getExternalStorageDirectory();
                if (externalFolder != null && f.getAbsolutePath().startsWith(externalFolder.getAbsolutePath())) {
                  rootFolder = new File(externalFolder.getAbsolutePath());
                }
                openFolder(f);
              }
            }
          } catch (Exception e) {
            LogUtil.e(e);
          }
        }

        @Override
        public void run(Object result) {
          onFolderPicked((String) result);
        }
      });
    } else if (shortCutBtn == v) {
      shortCutSpinner.performClick();
    }
  }

  /**
   * Spinner adapter of plain strings; the closed view's text color follows the theme and is set
   * only when a view is first inflated.
   */
  class CopyTypeAdapter extends BaseAdapter implements SpinnerAdapter {
    private LayoutInflater inflater;
    private ArrayList items;
    private boolean lightTheme = false;

    public CopyTypeAdapter(Context context) {
      items = new ArrayList();
      inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(ArrayList items) {
      this.items.clear();
      this.items.addAll(items);
      notifyDataSetChanged();
    }

    public void setLightTheme(boolean lightTheme) {
      this.lightTheme = lightTheme;
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int location) {
      if (0 <= location && location < items.size()) {
        return items.get(location);
      }
      return null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      View view;
      TextView tv;
      if (convertView == null) {
        view = inflater.inflate(R.layout.file_copy_spinner_dropdown_item, parent, false);
        tv = (TextView) view;
      } else {
        view = convertView;
        tv = (TextView) view;
      }
      String name = (String) getItem(position);
      if (name != null) {
        tv.setText(name);
      }
      return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view;
      TextView tv;
      if (convertView == null) {
        view = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        tv = (TextView) view;
        if (!lightTheme) {
          tv.setTextColor(getResources().getColor(R.color.abs__primary_text_holo_dark));
        } else {
          tv.setTextColor(getResources().getColor(R.color.abs__primary_text_holo_light));
        }
      } else {
        view = convertView;
        tv = (TextView) view;
      }
      String name = (String) getItem(position);
      if (name != null) {
        tv.setText(name);
      }
      return view;
    }
  }

  /** 파일 복사/이동을 수행한다  */
  public void doCopyOrMove() {
    // The destination is the folder currently listed.
    final File destFolder;
    if (folderListTask != null) {
      destFolder = folderListTask.folder;
    } else {
      destFolder = null;
    }

    // Nothing happens when there is no current folder or it is not an existing directory.
    if (destFolder != null && destFolder.isDirectory() && destFolder.exists()) {
      try {
        if (fileNames.size() == 0) {
          ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
          finish();
          return;
        }

        //같은 폴더간에는 복사/이동이 불가능하다
        for (int i = 0; i < fileNames.size(); i++) {
          // If FileUtil.isChildOrParentRelation is true for any source path, the whole job is
          // refused with a toast and the activity stays open.
          if (FileUtil.isChildOrParentRelation(destFolder.getAbsolutePath(), (String) fileNames.get(i))) {
            ToastUtil.show(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
            return;
          }
        }

        if (isCopy) {
          // The job is handed to CmdProgressDialog2, which reports through the callback; the copy
          // job is started with 1 and the move job with 2.
          CmdProgressDialog2.showProgress(FileCopyMoveActivity.this, 1,
              getString(R.string.copy_job),
              destFolder.getAbsolutePath(), fileNames, new ResultCallback2() {
                public void handleResult(Boolean result) {
                  // A null result after a permission activity was started, or after the KitKat SD
                  // card error flag, returns without finishing so the user can retry. Otherwise
                  // the names are cleared, an OPEN_BUTTON result sends back the destination and
                  // root, and the activity finishes.
                  Boolean isStartedPermissionAct = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                  if (isStartedPermissionAct != null && isStartedPermissionAct && result == null) return;

                  Boolean isErrorKitKatSdcard = (Boolean) getExtra("ERROR_KITKAT_SDCARD");
                  if (isErrorKitKatSdcard != null && isErrorKitKatSdcard && result == null) return;

                  if (fileNames != null) {
                    fileNames.clear();
                  }

                  Boolean openResult = (Boolean) getExtra("OPEN_BUTTON");
                  if (openResult != null && openResult) {
                    Intent rIntent = new Intent();
                    rIntent.putExtra("startpath", destFolder.getAbsolutePath());
                    if (rootFolder != null) {
                      rIntent.putExtra("browserroot", rootFolder.getAbsolutePath());
                    }
                    setResult(Activity.RESULT_OK, rIntent);
                  }

                  finish();
                }

                @Override
                public void run(Object result) {
                  handleResult((Boolean) result);
                }
              });
        } else {
          CmdProgressDialog2.showProgress(FileCopyMoveActivity.this, 2,
              getString(R.string.move_job),
              destFolder.getAbsolutePath(), fileNames, new ResultCallback2() {
                public void handleResult(Boolean result) {
                  // Same handling as for copy, except that the KitKat SD card flag is not checked
                  // for move.
                  Boolean isStartedPermissionAct = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                  if (isStartedPermissionAct != null && isStartedPermissionAct && result == null) return;

                  if (fileNames != null) {
                    fileNames.clear();
                  }

                  Boolean openResult = (Boolean) getExtra("OPEN_BUTTON");
                  if (openResult != null && openResult) {
                    Intent rIntent = new Intent();
                    rIntent.putExtra("startpath", destFolder.getAbsolutePath());
                    if (rootFolder != null) {
                      rIntent.putExtra("browserroot", rootFolder.getAbsolutePath());
                    }
                    setResult(Activity.RESULT_OK, rIntent);
                  }

                  finish();
                }

                @Override
                public void run(Object result) {
                  handleResult((Boolean) result);
                }
              });
        }
      } catch (Exception e) {
        LogUtil.e(e);
        if (e.getMessage() != null) {
          ToastUtil.show(this, e.getMessage(), Toast.LENGTH_LONG);
        }
      }
    }
  }

  /**
   * 새 폴더에 대한 이름을 얻는다.
   */
  public void showCreateFolderDialog() {
    // New entries go into the folder currently listed; with none, or a folder that no longer
    // exists, no dialog opens.
    File folder = null;
    if (folderListTask != null) {
      folder = folderListTask.folder;
    }
    if (folder == null || !folder.isDirectory() || !folder.exists()) {
      return;
    }

    String dialogTitle = getString(R.string.title_createfolder);
    String labelText = getString(R.string.msg_enter_directory_name);
    String hintText = "";
    // The warning text is filled in with the characters a new name must not contain.
    String helpText = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
    final File parent = folder;
    // One-element array the dialog fills to say whether a file rather than a folder was asked for;
    // the callback reads it.
    final boolean[] isFile = new boolean[1];

    DialogHelper2.showMultiInputDialog(this, dialogTitle, labelText, hintText, helpText, isFile, new ResultCallback2() {
      public void createFolder(String name) {
        try {
          // Invalid names are dropped silently, and an existing name only shows a toast; the list
          // reloads only when creation succeeds.
          if (!Util.isValidFileName(name)) {
            return;
          }
          File fullFolder = new File(parent + File.separator + name);
          if (fullFolder.exists()) {
            String msg = String.format(getString(R.string.msg_exist_filename), name);
            ToastUtil.show(FileCopyMoveActivity.this, msg, Toast.LENGTH_SHORT);
            return;
          }
          if (isFile[0]) {
            boolean isCreated = FileMgr.createFile(FileCopyMoveActivity.this, parent, name);
            if (isCreated) {
              reloadCurrentFolder();
            }
          } else {
            boolean isCreated = FileMgr.createFolder(FileCopyMoveActivity.this, parent, name);
            if (isCreated) {
              reloadCurrentFolder();
            }
          }
        } catch (Exception e) {
          LogUtil.e(e);
        }
      }

      @Override
      public void run(Object result) {
        createFolder((String) result);
      }
    });
  }

  public void openFolder(File folder) {
    openFolderFrom(folder, null);
  }

  /**
   * Every navigation cancels the pending search and the previous listing before the new task
   * becomes current, so a late result from an old folder is never shown.
   */
  public void openFolderFrom(File folder, File from) {
    stopSearch();

    if (folderListTask != null) {
      folderListTask.stopTask();
    }

    folderListTask = new FolderListTask(folder, from, 0, 0);
    folderListTask.startTask(new Void[]{(Void) null});
  }

  /**
   * Lists the current folder again if it still exists; the scroll position goes back to the top.
   */
  private void reloadCurrentFolder() {
    File folder = null;
    if (folderListTask != null) {
      folder = folderListTask.folder;
    }

    if (folder != null && folder.isDirectory() && folder.exists()) {
      openFolder(folder);
    }
  }

  /**
   * Finds the folders in the current list whose names contain the filter text, by list position,
   * then highlights and selects them.
   */
  class FolderSearchTask extends CommonTask<Void, Void, Void> {
    private String query;
    private boolean stopped = false;
    private SortedSet matchIndexes = new TreeSet(); // Sorted set of Integers of index matches
    private int currentMatch = -1; // Currently highlighted match
    private ArrayList snapshot = new ArrayList();

    public FolderSearchTask(String filter) {
      // Lowercasing makes matching case-insensitive and gives the adapter a lowercase string to
      // highlight.
      query = filter.toLowerCase();
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // The snapshot is taken on the UI thread, so the background loop never walks the adapter's
      // live list.
      snapshot.addAll(fileListAdapter.items);
    }

    private boolean isStopRequested() {
      return stopped || isCancelled();
    }

    /**
     * Moves to the next larger matching position and wraps around, e.g. with matches {2,5,9}: 5
     * goes to 9, 9 goes to 2, and a current value outside the set goes to 2.
     */
    public void selectNextMatch() {
      if (matchIndexes.size() > 0) { // Have some matches?
        if (matchIndexes.contains(currentMatch)) { // Current match still valid?
          // Select next match
          for (Iterator itr = matchIndexes.iterator(); itr.hasNext(); ) {
            int index = ((Integer) itr.next()).intValue();
            if (index == currentMatch) {
              if (itr.hasNext()) {
                currentMatch = ((Integer) itr.next()).intValue();
              } else { // Wrap around to the first match
                currentMatch = (Integer) matchIndexes.first();
              }
              break;
            }
          }
        } else { // Highlight first match
          currentMatch = (Integer) matchIndexes.first();
        }

        fileListView.setSelection(currentMatch);
      }
    }

    public void stopTask() {
      if (!stopped) {
        stopped = true;
        cancel(false);
      }
    }

    @Override
    protected Void doInBackground(Void... params) {
      try {
        if (!TextUtils.isEmpty(query)) {
          // A copy of the adapter's items is read on the worker thread. A stop request empties
          // the matches so nothing stale is shown.
          for (int i = 0; i < snapshot.size(); i++) {
            if (isStopRequested()) {
              matchIndexes.clear();
              break;
            }
            FileItem item = (FileItem) snapshot.get(i);
            // Only entries that are directories count as matches; an exception, such as an entry
            // with no File, is logged and ends the scan with the matches found so far.
            if (item.file.isDirectory() && item.name.toLowerCase().contains(query)) {
              matchIndexes.add(i);
            }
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
      // A stopped search shows nothing; otherwise the filter is applied for highlighting and the
      // first match is selected.
      if (isStopRequested()) return;

      // Update display to show matches
      fileListAdapter.setFilter(query);

      if (matchIndexes.size() > 0) { // Highlight first match
        currentMatch = (Integer) matchIndexes.first();
        fileListView.setSelection(currentMatch);
      }
    }
  }

  /**
   * Reads the filter text when it runs rather than when it was scheduled, so only the latest text
   * is searched.
   */
  private Runnable searchRunnable = new Runnable() {
    @Override
    public void run() {
      synchronized (FileCopyMoveActivity.this) {
        String tagStr = filterEd.getText().toString();
        searchTask = new FolderSearchTask(tagStr);
        searchTask.startTask(new Void[]{(Void) null});
      }
    }
  };

  /**
   * Debounces typing: each change cancels the pending run and the running search and schedules a
   * new one in 100 ms, so typing "abc" quickly searches once, for "abc".
   */
  private synchronized void onFilterChanged(String filter) {
    stopSearch();
    filterEd.postDelayed(searchRunnable, 100);
  }

  private synchronized void stopSearch() {
    // filterEd can be null when onDestroy follows an early finish in onCreate that happened before
    // findViews.
    if (filterEd != null && searchRunnable != null) {
      filterEd.removeCallbacks(searchRunnable);
    }

    if (searchTask != null) {
      searchTask.stopTask();
      searchTask = null;
    }
  }

  /**
   * Accepts names that are empty or do not start with '.', e.g. rejects ".nomedia" and accepts
   * "a.txt"; used for OtgFile listings while hidden files are off.
   */
  class HiddenFileFilter implements FileFilter {
    @Override
    public boolean accept(File pathname) {
      String filename = pathname.getName();
      if (filename == null || filename.length() < 1 || filename.charAt(0) != '.') {
        return true;
      }

      return false;
    }
  }
}
