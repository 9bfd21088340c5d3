/*
 * Runs a photo editing screen for one image passed in the intent extras. It keeps three bitmaps:
 * the decoded source, the base that filters and sliders start from, and the adjusted result. The
 * current state is held in an ImageView and copied into a PhotoEditorView, where drawing, text and
 * emoji layers are added. Four ViewPager tabs (filter list, sliders, edit tools, crop) report back
 * through listener interfaces: slider changes rebuild a preview from filteredBitmap, picking a
 * filter rebuilds filteredBitmap from originalBitmap, and a crop result replaces all three
 * bitmaps. The PhotoEditor is created lazily by updatePreview, so onCreate must load the bitmap
 * and update the preview before tab callbacks can use it; saving then hands completion to
 * ImageSaveCallback.
 */
package com.tortarel;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tortarel.bottomtab.BrightnessFragment;
import com.tortarel.bottomtab.editor.DrawingPropertiesBottomSheet;

import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.SaveSettings;
import ja.burhanrashid52.photoeditor.ViewType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.BitmapUtil;
import org.test.flashtest.util.CommonPreferenceUtil;
import org.test.flashtest.util.FilePermUtils;
import org.test.flashtest.util.Intentx;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.SimplePopupWindow;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import image.effect.AmountFilter;
import effect.BrightnessFilter;
import image.effect.ContrastFilter;
import emoji.EmojiBottomSheet;
import filter.ImageFilter;
import v4.FragmentCallbacks;
import tabs.CropFragment;
import tabs.EditFragment;
import tabs.FiltersListFragment;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import resolver.UriPathResolver;

public class FiltersActivity extends MyAppCompatActivity implements FiltersListFragment.FiltersListListener,
    BrightnessFragment.BrightnessListener, OnPhotoEditorListener, EditFragment.EditListener, View.OnClickListener,
    EmojiBottomSheet.EmojiListener, CropFragment.CropListener {

  static {
    // Runs once when the class loads. A failed load is only logged and leaves nativeLoaded false,
    // which makes onCreate close the screen at once.
    try {
      System.loadLibrary("NativeImageProcessor");
      nativeLoaded = true;
    } catch (Exception | UnsatisfiedLinkError e) {
      LogUtil.e(e);
    }
  }

  /**
   * Written only by the static initializer above; onCreate checks it before reading any extras.
   */
  private static boolean nativeLoaded;
  private static final String TAG = FiltersActivity.class.getSimpleName();

  public static boolean isNativeLoaded() {
    return nativeLoaded;
  }

  /**
   * The values match the order in which setupViewPager adds the tabs, so a ViewPager page position
   * can be turned straight into a tab with fromValue.
   */
  public enum EditorTab {
    FILTER(0),
    CONTRAST(1),
    EDIT(2),
    CROP(3);

    private int value;

    private EditorTab(int value) {
      this.value = value;
    }

    /**
     * Linear search over the constants; a position with no tab, such as 4, gives null, and
     * onPageSelected then skips all tab-specific handling.
     */
    public static EditorTab fromValue(int value) {
      EditorTab[] values = values();
      for (EditorTab tab : values) {
        if (tab.value == value) {
          return tab;
        }
      }
      return null;
    }

    /**
     * @return the value
     */
    public int getValue() {
      return value;
    }
  }

  /**
   * Both come from the launching intent; imageSize is passed to BitmapUtil.rescaleAndRotateBitmap
   * for the first decode and again for each crop result, and a value of 0 counts as missing.
   */
  private String imagePath;
  private int imageSize;
  private Bitmap originalBitmap;
  private Bitmap editBaseBitmap;
  private Bitmap filteredBitmap;
  /**
   * Created in code as a holder for the current result bitmap; updatePreview copies its drawable
   * into photoEditorView, and crop and rotate read from it.
   */
  private ImageView imageView;

  private ImageButton undoButton;
  private ImageButton redoButton;
  private PhotoEditorView photoEditorView;
  private PhotoEditor photoEditor;

  private EmojiBottomSheet emojiFragment;

  private FiltersListFragment filterFragment;
  private BrightnessFragment brightnessFragment;
  private EditFragment adjustFragment;
  private CropFragment cropFragment;

  private TabLayout tabLayout;
  private TabPagerAdapter pagerAdapter;

  private ViewPager viewPager;

  /**
   * Target file for the external crop activity, named with the current time in milliseconds; it is
   * deleted before each crop and again in onDestroy.
   */
  private File tempFile;
  private Uri imageUri;

  /**
   * Shared preference flags: once a flag is set to true, the pinch-zoom hint popup is not shown
   * again for that kind of item.
   */
  private final String pinchZoomEmojiKey = "pinch_zoom_on_emoji_click";
  private final String pinchZoomStickerKey = "pinch_zoom_on_sticker_click";
  private final String pinchZoomTextKey = "pinch_zoom_on_text_click";

  private ProgressDialog progressDialog;
  CoordinatorLayout coordinatorLayout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ph_ed_activity_filters);
    // This check runs after setContentView, so the activity closes without binding any views when
    // the native library is missing.
    if (!nativeLoaded) {
      finish();
      return;
    }

    if (getIntent() != null) {
      // Both extras are required; a missing or empty path, or a size of 0, finishes the activity
      // before any views are looked up.
      if (getIntent().hasExtra("image_path") && getIntent().hasExtra("image_size")) {
        imagePath = getIntent().getStringExtra("image_path");
        imageSize = getIntent().getIntExtra("image_size", 0);
      }
    }
    if (TextUtils.isEmpty(imagePath) || imageSize == 0) {
      finish();
      return;
    }

    photoEditorView = findViewById(R.id.image_preview);
    undoButton = findViewById(R.id.imgUndo);
    redoButton = findViewById(R.id.imgRedo);
    tabLayout = findViewById(R.id.tabs);
    viewPager = findViewById(R.id.viewpager);

    coordinatorLayout = findViewById(R.id.coordinator_layout);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setTitle(getString(R.string.ph_ed_editor));

    // The order matters: imageView must exist before loadOriginalBitmap sets its bitmap, and
    // updatePreview then copies that bitmap into photoEditorView and builds photoEditor in its
    // finally block.
    imageView = new ImageView(this);
    loadOriginalBitmap();
    updatePreview(imageView);

    emojiFragment = new EmojiBottomSheet();
    emojiFragment.setEmojiListener(this);

    // Runs after photoEditor has been built, so the first page selection posted from
    // setupViewPager can switch brush mode.
    setupViewPager(viewPager);
    tabLayout.setupWithViewPager(viewPager);

    redoButton.setOnClickListener(this);
    undoButton.setOnClickListener(this);

    // The file object is only named here; the crop intent writes to it later.
    tempFile = new File(getSaveDirectory(), "temp_pic" + System.currentTimeMillis() + ".jpg");
  }

  /**
   * Builds the editor only on the first call and registers this activity as its listener; later
   * calls from updatePreview keep the same instance.
   */
  private void setupPhotoEditor(PhotoEditorView parent) {
    if (photoEditor == null) {
      photoEditor = new PhotoEditor.Builder(this, photoEditorView)
          .setPinchTextScalable(true)
          .build();
      photoEditor.setOnPhotoEditorListener(this);
    }
  }

  private void startCrop(Uri uri) {
    try {
      // Deletes the output of any earlier crop so that the external activity writes a fresh file.
      if (tempFile.exists()) {
        tempFile.delete();
      }

      Intent cropIntent = Intentx.cropFromFile(uri, tempFile);
      // Request code 1 is the value onActivityResult checks to handle the crop result.
      startActivityForResult(cropIntent, 1);
    } catch (ActivityNotFoundException e) {
      String errorMessage = "Whoops - your device doesn't support the crop action!";
      ToastUtil.show(this, errorMessage, Toast.LENGTH_SHORT);
    }
  }

  /**
   * Returns null when the view has no drawable; otherwise the drawable is cast to BitmapDrawable.
   */
  private Bitmap getBitmapFromView(ImageView preview) {
    Bitmap bitmap = null;
    try {
      if (preview.getDrawable() != null) {
        bitmap = ((BitmapDrawable) preview.getDrawable()).getBitmap();
      }
    } catch (NullPointerException e) {
      LogUtil.e(e);
    }
    return bitmap;
  }

  private String getSaveDirectory() {
    // The folder sits under the shared public pictures directory and is created on first use; both
    // saveImage and the crop temp file rely on it.
    String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Zipper";
    File dirFile = new File(folderPath);
    if (!dirFile.exists()) {
      dirFile.mkdirs();
    }
    return folderPath;
  }

  /**
   * Package-private so ImageSaveCallback can close the dialog; clearing the field lets
   * showProgress create a new dialog next time.
   */
  final void dismissProgressDialog() {
    if (progressDialog != null) {
      try {
        progressDialog.dismiss();
      } catch (Exception e1) {
        LogUtil.e(e1);
      }
      progressDialog = null;
    }
  }

  /**
   * Three separate mutable ARGB_8888 bitmaps are kept. originalBitmap is the decoded source,
   * filteredBitmap is the base for filters and sliders and editBaseBitmap holds the adjusted result. Each old
   * bitmap is recycled only after its replacement is assigned. If decoding throws, the exception
   * is logged, and its message, if any, is shown as a toast.
   */
  private void loadOriginalBitmap() {
    try {
      Bitmap oldBitmap = originalBitmap;
      originalBitmap = BitmapUtil.rescaleAndRotateBitmap(this, imagePath, imageSize);
      recycleOldBitmap(oldBitmap, originalBitmap);
      oldBitmap = filteredBitmap;
      filteredBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
      recycleOldBitmap(oldBitmap, filteredBitmap);
      oldBitmap = editBaseBitmap;
      editBaseBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
      recycleOldBitmap(oldBitmap, editBaseBitmap);

      imageView.setImageBitmap(originalBitmap);
      imageUri = Uri.fromFile(new File(imagePath));
    } catch (Exception e) {
      LogUtil.e(e);
      if (StringUtils.isNotNull(e.getMessage())) {
        ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
      }
    }
  }

  /**
   * Called from OpenFileClickListener with the URL string that BitmapUtil.insertImage returned;
   * when no viewer app exists, the exception message is shown as a toast.
   */
  final void openImageInApp(final String imagePath) {
    Intent intent = new Intent();
    intent.setAction(android.content.Intent.ACTION_VIEW);
    Uri uri = Uri.parse(imagePath);
    intent.setDataAndType(uri, "image/*");
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      e.printStackTrace();
      if (e.getMessage() != null) {
        ToastUtil.showSafeToast(e.getMessage(), Toast.LENGTH_SHORT);
      }
    }
  }

  private void recycleOldBitmap(Bitmap oldBitmap, Bitmap newBitmap) {
    // Recycles only when both bitmaps exist, differ and the old one is still live. If copy or
    // createBitmap hands back the same instance, nothing is freed, so the bitmap just assigned is
    // never recycled.
    if (oldBitmap != null && newBitmap != null && oldBitmap != newBitmap && !oldBitmap.equals(newBitmap) && !oldBitmap.isRecycled()) {
      oldBitmap.recycle();
    }
  }

  /**
   * Restores the slider UI and the three stored values to the same numbers the fields start with,
   * so the next slider change starts from neutral settings.
   */
  private void resetFilterValues() {
    if (brightnessFragment != null) {
      brightnessFragment.resetProgress();
    }
    hue = 0;
    brightness = 1.0f;
    contrast = 1.0f;
  }

  private void saveImage() {
    // Without file-manage permission, only a toast is shown. Otherwise the progress dialog stays
    // up until ImageSaveCallback dismisses it on success or failure.
    if (FilePermUtils.hasFileManagePermission()) {
      showProgress(getString(R.string.msg_wait_a_moment));

      String folder = getSaveDirectory();

      // A millisecond timestamp makes each save a new file rather than overwriting an earlier one.
      File imageFile = new File(folder, "image_" + System.currentTimeMillis() + ".jpg");

      SaveSettings saveSettings = new SaveSettings.Builder()
          .setClearViewsEnabled(true)
          .setTransparencyEnabled(false)
          .build();

      ImageSaveCallback callback = new ImageSaveCallback(this, imageFile);
      photoEditor.saveAsFile(imageFile.getAbsolutePath(), saveSettings, callback);
    } else {
      String errorMessage = getString(R.string.no_write_permission_message);
      ToastUtil.showSafeToast(errorMessage, Toast.LENGTH_SHORT);
    }
  }

  /**
   * Copies the view's bitmap into the editor's source image. Any failure is logged and shown as a
   * toast, and the finally block still makes sure photoEditor exists.
   */
  private void updatePreview(ImageView preview) {
    try {
      if (preview.getDrawable() != null) {
        Bitmap bitmap = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        photoEditorView.getSource().setImageBitmap(bitmap);
      }
    } catch (NullPointerException npe) {
      LogUtil.e(npe);
      if (StringUtils.isNotNull(npe.getMessage())) {
        ToastUtil.show(this, npe.getMessage(), Toast.LENGTH_SHORT);
      }
    } catch (Throwable th) {
      LogUtil.e(th);
      if (StringUtils.isNotNull(th.getMessage())) {
        ToastUtil.show(this, th.getMessage(), Toast.LENGTH_SHORT);
      }
    } finally {
      setupPhotoEditor(photoEditorView);
    }
  }

  private void showProgress(String message) {
    // Only one dialog is shown at a time; a call while one is already showing does nothing and
    // does not change its message.
    if (progressDialog == null) {
      try {
        progressDialog = ProgressDialogX.createProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
      } catch (Exception e) {
        LogUtil.e(e);
      }
    }
  }

  /**
   * One page of the pager: its tab constant, its title and the fragment shown for it.
   */
  class TabItem {
    EditorTab tab;
    String title;
    Fragment fragment;

    public TabItem(EditorTab tab, String title, Fragment fragment) {
      this.tab = tab;
      this.title = title;
      this.fragment = fragment;
    }
  }

  /**
   * The fragments are built once in setupViewPager and returned as they are from getItem. Every
   * fragment added must implement FragmentCallbacks, because onPageSelected casts to it.
   */
  class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * Updated from setPrimaryItem to the fragment the pager currently treats as primary.
     */
    private Fragment mPrimaryFragment;
    private final List<TabItem> tabItems = new ArrayList<TabItem>();

    public TabPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    /**
     * The order of addTab calls sets page positions, which must match the EditorTab values.
     */
    public void addTab(EditorTab tab, String title, Fragment fragment) {
      tabItems.add(new TabItem(tab, title, fragment));
    }

    public Fragment getPrimaryFragment() {
      return mPrimaryFragment;
    }

    @Override
    public int getCount() {
      return tabItems.size();
    }

    @Override
    public Fragment getItem(int position) {
      // Returns the fragment built in setupViewPager rather than creating a new one.
      return tabItems.get(position).fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return tabItems.get(position).title;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
      if (getPrimaryFragment() != object) {
        mPrimaryFragment = (Fragment) object;
      }
      super.setPrimaryItem(container, position, object);
    }
  }

  /**
   * Creates the four tab fragments and registers this activity as the listener of the three that
   * take one, then adds them in FILTER, CONTRAST, EDIT, CROP order to match EditorTab.
   */
  private void setupViewPager(final ViewPager viewPager) {
    pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

    this.filterFragment = FiltersListFragment.newInstance(imagePath);
    this.brightnessFragment = new BrightnessFragment();
    this.brightnessFragment.setListener(this);
    this.adjustFragment = new EditFragment();
    this.adjustFragment.setListener(this);
    this.cropFragment = new CropFragment();
    this.cropFragment.setListener(this);

    pagerAdapter.addTab(EditorTab.FILTER, getString(R.string.ph_ed_filter), filterFragment);
    pagerAdapter.addTab(EditorTab.CONTRAST, getString(R.string.ph_ed_bright), brightnessFragment);
    pagerAdapter.addTab(EditorTab.EDIT, getString(R.string.ph_ed_edit), adjustFragment);
    pagerAdapter.addTab(EditorTab.CROP, getString(R.string.ph_ed_cropping), cropFragment);
    viewPager.setAdapter(pagerAdapter);

    final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
      // -1 means no page has been selected yet, so there is no previous fragment to notify.
      private int previousPosition = -1;

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        // The previous page's fragment is told it is hidden before the new one is told it is
        // shown.
        if (previousPosition != -1) {
          FragmentCallbacks previosFragment = (FragmentCallbacks) pagerAdapter.getItem(previousPosition);
          if (previosFragment != null) {
            previosFragment.onTabHidden();
          }
        }
        previousPosition = position;
        // Page positions map to EditorTab values, for example position 2 gives EDIT.
        EditorTab tab = EditorTab.fromValue(position);
        if (tab != null) {
          FragmentCallbacks currentFragment = (FragmentCallbacks) pagerAdapter.getItem(position);
          if (currentFragment != null) {
            currentFragment.onTabShown();
          }

          // undo/redo and drawing are only active on the edit tab
          switch (tab) {
            case EDIT:
              redoButton.setVisibility(View.VISIBLE);
              undoButton.setVisibility(View.VISIBLE);
              // photoEditor may still be null if onCreate's preview update did not run, so it is
              // checked before use.
              if (photoEditor != null) {
                photoEditor.setBrushDrawingMode(true);
              }
              break;
            default:
              redoButton.setVisibility(View.INVISIBLE);
              undoButton.setVisibility(View.INVISIBLE);
              if (photoEditor != null) {
                photoEditor.setBrushDrawingMode(false);
              }
              break;
          }
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    };
    viewPager.addOnPageChangeListener(pageChangeListener);
    // ViewPager does not report the initial page through onPageSelected, so the first selection is
    // posted to run after layout. This makes the FILTER fragment get onTabShown and hides undo and
    // redo.
    viewPager.post(new Runnable() {
      @Override
      public void run() {
        pageChangeListener.onPageSelected(EditorTab.FILTER.getValue());
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.ph_ed_filters, menu);
    return true;
  }

  /**
   * Removes the crop temp file and closes any open progress dialog so it is not left attached to
   * the finished window.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (tempFile != null) {
      tempFile.delete();
    }

    dismissProgressDialog();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.save) {
      saveImage();
      return true;
    } else if (id == R.id.reset) {
      resetFilterValues();
      photoEditor.clearAllViews();
      loadOriginalBitmap();
      imageView.setImageBitmap(originalBitmap);
      updatePreview(imageView);
      if (filterFragment != null) {
        filterFragment.reset();
      }
      return true;
    } else if (id == android.R.id.home) {
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Opens the text dialog with the last chosen color; on done, the text is added to the editor,
   * and the pinch-zoom hint is shown only the first time.
   */
  @Override
  public void onTextClicked() {
    com.tortarel.bottomtab.editor.TextEditorDialogFragment textEditorDialogFragment =
        com.tortarel.bottomtab.editor.TextEditorDialogFragment.show(this, "", textColor);
    textEditorDialogFragment.setOnTextEditorListener(new com.tortarel.bottomtab.editor.TextEditorDialogFragment.TextEditorListener() {
      @Override
      public void onColorSelected(int colorCode) {
        textColor = colorCode;
      }

      @Override
      public void onDone(String text, int colorCode) {
        photoEditor.addText(text, colorCode);
        try {
          // Preference errors are only logged, so a failure here never blocks the text that has
          // just been added.
          if (!CommonPreferenceUtil.getSharedPrefValue(pinchZoomTextKey)) {
            SimplePopupWindow.showPopupWindow(FiltersActivity.this, FiltersActivity.this.getString(R.string.ph_ed_support_pinch_zoom), R.drawable.ic_pinch_zoom_96, true);
            CommonPreferenceUtil.putSharedPrefValue(pinchZoomTextKey, true);
          }
        } catch (Exception ex) {
          LogUtil.e(ex);
        }
      }
    });
  }

  /**
   * Last text color picked in either text dialog, used as the starting color for the next new
   * text.
   */
  private int textColor = com.tortarel.bottomtab.editor.TextEditorDialogFragment.TextDefaults.TextColor.getValue();
  /**
   * Stored slider values that every slider callback and onTrackingStopped combine. Starting at 0,
   * 1 and 1, they match what resetFilterValues restores.
   */
  private int hue = 0;
  private float brightness = 1;
  private float contrast = 1;

  @Override
  public void onTrackingStarted() {

  }

  /**
   * Rebuilds editBaseBitmap from filteredBitmap with all three stored values, applied in the order
   * hue, contrast, brightness. Each slider change previews all three on a copy of filteredBitmap,
   * and the combined result is kept once the drag ends.
   */
  @Override
  public void onTrackingStopped() {
    try {
      Bitmap editableBitmap = filteredBitmap.copy(Bitmap.Config.ARGB_8888, true);
      ImageFilter image = new ImageFilter();
      image.addSubFilter(new AmountFilter(hue));
      image.addSubFilter(new ContrastFilter(contrast));
      image.addSubFilter(new BrightnessFilter(brightness));
      Bitmap oldBitmap = editBaseBitmap;
      editBaseBitmap = image.apply(editableBitmap);
      recycleOldBitmap(oldBitmap, editBaseBitmap);

      imageView.setImageBitmap(editBaseBitmap);
      PhotoEditorView pev = photoEditorView;
      pev.getSource().setImageBitmap(editableBitmap);
    } catch (NullPointerException npe) {
      LogUtil.e(npe);
      if (StringUtils.isNotNull(npe.getMessage())) {
        ToastUtil.show(this, npe.getMessage(), Toast.LENGTH_SHORT);
      }
    }
  }

  /**
   * The int passed in is stored in hue and used for AmountFilter, while the stored contrast and
   * brightness are reused. For example, a value of 30 with the starting values gives
   * AmountFilter(30), ContrastFilter(1.0), BrightnessFilter(1.0).
   */
  @Override
  public void onBrightnessChanged(int brightness) {
    try {
      hue = brightness;
      ImageFilter image = new ImageFilter();
      image.addSubFilter(new AmountFilter(brightness));
      image.addSubFilter(new ContrastFilter(contrast));
      image.addSubFilter(new BrightnessFilter(this.brightness));
      // Filtering a copy leaves filteredBitmap untouched, so every slider step starts again from
      // the same base.
      imageView.setImageBitmap(image.apply(filteredBitmap.copy(Bitmap.Config.ARGB_8888, true)));
      updatePreview(imageView);
    } catch (NullPointerException npe) {
      LogUtil.e(TAG, npe);
      if (StringUtils.isNotNull(npe.getMessage())) {
        ToastUtil.show(this, npe.getMessage(), Toast.LENGTH_SHORT);
      }
    }
  }

  @Override
  public void onSaturationChanged(float saturation) {
    try {
      brightness = saturation;
      ImageFilter image = new ImageFilter();
      image.addSubFilter(new AmountFilter(hue));
      image.addSubFilter(new ContrastFilter(contrast));
      image.addSubFilter(new BrightnessFilter(saturation));
      imageView.setImageBitmap(image.apply(filteredBitmap.copy(Bitmap.Config.ARGB_8888, true)));
      updatePreview(imageView);
    } catch (NullPointerException npe) {
      LogUtil.e(TAG, npe);
      if (StringUtils.isNotNull(npe.getMessage())) {
        ToastUtil.show(this, npe.getMessage(), Toast.LENGTH_SHORT);
      }
    }
  }

  @Override
  public void onContrastChanged(float contrast) {
    try {
      this.contrast = contrast;
      ImageFilter image = new ImageFilter();
      image.addSubFilter(new AmountFilter(hue));
      image.addSubFilter(new ContrastFilter(contrast));
      image.addSubFilter(new BrightnessFilter(brightness));
      imageView.setImageBitmap(image.apply(filteredBitmap.copy(Bitmap.Config.ARGB_8888, true)));
      updatePreview(imageView);
    } catch (NullPointerException npe) {
      LogUtil.e(TAG, npe);
      if (StringUtils.isNotNull(npe.getMessage())) {
        ToastUtil.show(this, npe.getMessage(), Toast.LENGTH_SHORT);
      }
    }
  }

  @Override
  public void onFilterSelected(ImageFilter filter) {
    resetFilterValues();
    Bitmap oldBitmap = filteredBitmap;
    filteredBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
    recycleOldBitmap(oldBitmap, filteredBitmap);

    Bitmap image = filter.apply(filteredBitmap);
    imageView.setImageBitmap(image);
    oldBitmap = editBaseBitmap;
    editBaseBitmap = filteredBitmap.copy(Bitmap.Config.ARGB_8888, true);
    recycleOldBitmap(oldBitmap, editBaseBitmap);
    updatePreview(imageView);
  }

  @Override
  public void onOffsetChanged(int offsetX) {
  }

  private int brushSize = DrawingPropertiesBottomSheet.BrushDefaults.BrushSize.getValue();
  private int opacity = DrawingPropertiesBottomSheet.BrushDefaults.Opacity.getValue();
  private int brushColor = DrawingPropertiesBottomSheet.BrushDefaults.BrushColor.getValue();

  @Override
  public void onCropClicked() {
    Bitmap bitmap = getBitmapFromView(imageView);
    if (bitmap != null) {
      Uri bitmapUri = null;
      try {
        bitmapUri = BitmapUtil.getImageUrifromBitmap(this, bitmap);
      } catch (Exception e) {
        LogUtil.e(e);
        if (StringUtils.isNotNull(e.getMessage())) {
          ToastUtil.show(this, e.getMessage());
        }
      }
      if (bitmapUri != null) {
        imageUri = bitmapUri;
        startCrop(bitmapUri);
      }
    }
  }

  @Override
  public void onRotateClicked() {
    try {
      Bitmap bitmap = getBitmapFromView(imageView);
      if (bitmap != null) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        Bitmap oldBitmap = editBaseBitmap;
        editBaseBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        recycleOldBitmap(oldBitmap, editBaseBitmap);

        imageView.setImageBitmap(bitmap);
        updatePreview(imageView);
        oldBitmap = filteredBitmap;
        filteredBitmap = Bitmap.createBitmap(filteredBitmap, 0, 0, filteredBitmap.getWidth(), filteredBitmap.getHeight(), matrix, true);
        recycleOldBitmap(oldBitmap, filteredBitmap);
      }
    } catch (NullPointerException e) {
      LogUtil.e(e);
      if (StringUtils.isNotNull(e.getMessage())) {
        ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
      }
    }
  }

  @Override
  public void onEmojiSelected(final String emojiUri) {
    photoEditor.addEmoji(emojiUri);
    try {
      if (!CommonPreferenceUtil.getSharedPrefValue(pinchZoomEmojiKey)) {
        SimplePopupWindow.showPopupWindow(this, this.getString(R.string.ph_ed_support_pinch_zoom), R.drawable.ic_pinch_zoom_96, true);
        CommonPreferenceUtil.putSharedPrefValue(pinchZoomEmojiKey, true);
      }
    } catch (Exception ex) {
      LogUtil.e(ex);
    }
  }

  @Override
  public void onAddViewListener(ViewType sticker, int key) {
  }

  @Override
  public void onStartViewChangeListener(ViewType sticker) {
  }

  @Override
  public void onRemoveViewListener(ViewType sticker, int size) {
  }

  @Override
  public void onStopViewChangeListener(ViewType sticker) {
  }

  @Override
  public void onTouchSourceImage(android.view.MotionEvent event) {
  }

  @Override
  public void onEraserClicked() {
    photoEditor.brushEraser();
  }

  @Override
  public void onBrushClicked() {
    photoEditor.setBrushDrawingMode(true);

    DrawingPropertiesBottomSheet drawingPropertiesBottomSheet = DrawingPropertiesBottomSheet.show(this, brushSize, brushColor, opacity);

    drawingPropertiesBottomSheet.setPropertiesListener(new DrawingPropertiesBottomSheet.PropertiesListener() {
      @Override
      public void onBrushSizeChanged(int newSize) {
        photoEditor.setBrushSize(newSize);
        brushSize = newSize;
      }

      @Override
      public void onColorChanged(int newColor) {
        photoEditor.setBrushColor(newColor);
        brushColor = newColor;
      }

      @Override
      public void onOpacityChanged(int newOpacity) {
        photoEditor.setOpacity(newOpacity);
        opacity = newOpacity;
      }
    });
  }

  @Override
  public void onEditTextChangeListener(final View rootView, String text, final int colorCode) {
    com.tortarel.bottomtab.editor.TextEditorDialogFragment textEditorDialogFragment =
        com.tortarel.bottomtab.editor.TextEditorDialogFragment.show(this, text, colorCode);
    textEditorDialogFragment.setOnTextEditorListener(new com.tortarel.bottomtab.editor.TextEditorDialogFragment.TextEditorListener() {
      @Override
      public void onColorSelected(int colorCode) {
        textColor = colorCode;
      }

      @Override
      public void onDone(String inputText, int colorCode) {
        photoEditor.editText(rootView, inputText, colorCode);
      }
    });
  }

  @Override
  public void onEmojiClicked() {
    emojiFragment.show(getSupportFragmentManager(), emojiFragment.getTag());
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Request code 1 comes from startCrop. The path is resolved on an IO thread, and the bitmap
    // work runs on the main thread, where the views are touched.
    if (requestCode == 1) {
      if (intent != null) {
        try {
          Observable
              .fromCallable(() -> {
                return UriPathResolver.getPath(FiltersActivity.this, intent.getData());
              })
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(
                  resultPath -> {
                    if (StringUtils.isNotNull(resultPath)) {
                      // The cropped file is decoded at imageSize again, and all three bitmaps are
                      // replaced, so later filters, sliders and resets all start from the cropped
                      // image.
                      Bitmap oldBitmap = originalBitmap;
                      Bitmap cropped = BitmapUtil.rescaleAndRotateBitmap(this, resultPath, imageSize);

                      // originalBitmap, filteredBitmap and editBaseBitmap each get their own copy of
                      // the cropped bitmap, so recycling one never frees another.
                      originalBitmap = cropped.copy(Bitmap.Config.ARGB_8888, true);
                      recycleOldBitmap(oldBitmap, originalBitmap);
                      oldBitmap = editBaseBitmap;
                      editBaseBitmap = cropped.copy(Bitmap.Config.ARGB_8888, true);
                      recycleOldBitmap(oldBitmap, editBaseBitmap);
                      oldBitmap = filteredBitmap;
                      filteredBitmap = cropped.copy(Bitmap.Config.ARGB_8888, true);
                      recycleOldBitmap(oldBitmap, filteredBitmap);
                      resetFilterValues();

                      imageView.setImageBitmap(cropped);
                      updatePreview(imageView);

                      // Passes the new source to the filter list so its choices are based on the
                      // cropped image.
                      filterFragment.updateImage(originalBitmap);
                    }
                  },
                  error -> {
                    LogUtil.e(error);
                    if (StringUtils.isNotNull(error.getMessage())) {
                      ToastUtil.show(this, error.getMessage(), Toast.LENGTH_SHORT);
                    }
                  }
              );
        } catch (Exception e) {
          LogUtil.e(e);
          if (StringUtils.isNotNull(e.getMessage())) {
            ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
          }
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onClick(View v) {
    if (redoButton == v) {
      photoEditor.redo();
    } else if (undoButton == v) {
      photoEditor.undo();
    }
  }
}
