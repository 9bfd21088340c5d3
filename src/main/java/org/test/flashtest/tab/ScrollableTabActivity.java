/*
 * Hosts the app's main screen as an ActivityGroup, with the current child activity's window shown
 * as the middle page of a three-page pager. The left and right side pages are panels that are
 * inflated once. When a toolbar tab changes, its intent and tag are looked up in tabIntents and
 * tabTags and the child is started through the LocalActivityManager. The pager adapter is then set
 * again so page 1 shows the new window. Keys, menus and back presses are passed to the current
 * child activity. The side panels open folders, tool activities, dialogs and a storage list, which
 * a background task builds.
 */
package org.test.flashtest.tab;

import settings.AppSettings;
import app.storage.StorageItem;
import app.storage.StorageItem.StorageType;

import listener.ChoiceListener;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.auth.storage.CabinetPasswordStore;
import app.dialog.AutoSelectDialog;
import app.dialog.DialogHelper2;
import app.dialog.MenuItem2;
import app.dropbox.browser.DropboxLauncher;
import app.sysinfo.StorageStats;

import com.renvanix.TransportMainActivity;

import dialog.BiCallback;
import dialog.ResultCallback2;

import favorite.FavoriteDao;
import favorite.FavoriteItem;

import fc.app.FolderCompareWrapperAct;

import pelmelix.activities.HiddenZoneActivity;
import pelmelix.activities.SetupPasswordActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import mediascan.MediaScanUtil;

import panel.FolderSaveState;
import panel.FolderTreePanel;

import org.sellatec.app.ApplicationManager;
import org.sellatec.app.ProcessManager;
import org.sellatec.appmgr.DefaultAppTabActivity;
import org.ftp.FTPServerControlActivity;
import org.nornevio.FtpSelectServerActivity;
import org.jalvovia.ui.HttpServerActivity;
import org.dalvero.zipperplus.photocalendar.PhotoAlbumTabActivity;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.HistoryActivity;
import org.test.flashtest.browser.SearchActivity;
import org.test.flashtest.browser.control.CustomViewPager;
import org.test.flashtest.browser.dialog.SkinSelectDialog;
import org.test.flashtest.browser.googledrive.GoogleDriveFileActGroup;
import org.test.flashtest.browser.onedrive.OneDriveFileActGroup;
import org.test.flashtest.customview.CircleButton;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.favorite.FavoriteActivity;
import org.test.flashtest.fingerpainter.FingerPaintListActivity;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.sdcardstatus.ui.SDCardStatusActivity;
import org.test.flashtest.systeminfo.SystemInfoAct;
import org.test.flashtest.systeminfo.SystemNewDetailDialog;
import org.test.flashtest.util.ClearCachedUtil;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NetworkChecker;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.admob.AdmobUtil;
import org.test.flashtest.viewer.colorpicker.PhotoColorPickerActivity;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.text.LongText.ActText;

import prefs.AppPrefs;
import prefs.StoragePaths;

import trashcan.activities.RecycleBinActivity;

import tutorial.ShowcaseListener;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class ScrollableTabActivity extends ActivityGroup {

    /**
     * Pager with three pages: left wing, current child window, right wing. showTabActivity sets
     * its adapter again each time the child changes.
     */
    private CustomViewPager viewPager;
    private TabPagerAdapter pagerAdapter;

    /**
     * Both wing views are inflated once and kept here, so a later instantiateItem hands back the
     * same view and its listeners and panels stay in place.
     */
    private View leftWingView;
    private View rightWingView;
    /**
     * Decor view of the window that showTabActivity last started through the LocalActivityManager.
     * The adapter uses it as page 1.
     */
    private View currentTabView;

    private ViewGroup folderTreeLayout;
    private ViewGroup shortcutLayout;
    private ViewGroup recentFolderLayout;
    private ViewGroup utilityLayout;

    private ViewSwitcher rightTreeSwitcher;

    private TextView shortcutTextView;
    private TextView folderTreeTextView;
    private TextView recentFolderTextView;
    private TextView utilityTextView;

    private View shortcutBarView;
    private View folderTreeBarView;
    private View recentFolderBarView;
    private View utilityBarView;

    private ColorStateList defaultTextColors;
    private int accentColor;

    private HorizontalScrollView bottomBarScroll;

    private FileToolbarLayout toolbarLayout;

    private ImageView leftArrowView;
    private ImageView rightArrowView;

    /**
     * Wall-clock time in milliseconds of the last toolbar click that was accepted. A click that
     * comes less than 500 ms after it is ignored.
     */
    private long lastTabTouchTime  = 0;

    public CircleButton fabButton;

    private TextView toolbarInfoText;

    /**
     * Set in onCreate from getLocalActivityManager(). showTabActivity starts child windows through
     * it, and getCurrentActivity reads the active child from the same manager.
     */
    private LocalActivityManager localActivityManager;

    private FolderTreePanel shortcutPanel;

    private FolderSaveState recentPanel;

    private MaterialShowcaseSequence tutorialView;
    /**
     * Copy of the StorageItem list the storage dialog last showed. The dialog's selection index is
     * looked up in this list, not in the task's own list, because the task clears its list after
     * handing it over.
     */
    private List storageList;
    private SystemNewDetailDialog storageDialog;

    private ProgressBar loadingProgress;
    private StorageLoadTask storageLoadTask;

    /**
     * Toolbar tab id (boxed Integer) mapped to the Intent to start. tabTags uses the same keys for
     * the LocalActivityManager tag. A tab changes the child only when both maps have an entry for
     * its id.
     */
    protected HashMap tabIntents;
    protected HashMap tabTags;

    private View separatorView;

    private ViewSwitcher leftTreeSwitcher;
    /**
     * Set once in onCreate from ThemeUtil. When true, the light wing layouts are inflated and icon
     * helpers get theme code 2 instead of 0.
     */
    protected boolean lightTheme = false;

    /**
     * Returns the folder to open right away, or null when a choice dialog was shown instead; in
     * that case the chosen path arrives later through chooseListener. Only DCIM directories that
     * exist are offered, and the storage roots come from StorageStats.getStoragePaths(true).
     */
    private File chooseDcimFolder(final File dcimFolder, final ChoiceListener chooseListener){
        final ArrayList<String> listItem = new ArrayList<String>();
        listItem.addAll(StorageStats.getStoragePaths(true));
        // With fewer than two storage paths, or while the activity is finishing, no choice is
        // possible and the given dcimFolder is returned unchanged.
        if(listItem.size()>1 && !isFinishing()){
            boolean isInternalDcimValid = false;
            boolean isExternalDcimValid = false;

            //first is internal, second is external
            File internalDcim = new File(listItem.get(0), "DCIM");
            File externalDcim = new File(listItem.get(1), "DCIM");
            // The list is reused: it is cleared and then filled only with DCIM folders that exist.
            // When both exist, index 0 is internal and 1 is external, which matches the order of
            // the dialog titles and icons below.
            listItem.clear();
            if(internalDcim.exists() && internalDcim.isDirectory()){
                listItem.add(internalDcim.getAbsolutePath());
                isInternalDcimValid = true;
            }
            if(externalDcim.exists() && externalDcim.isDirectory()){
                listItem.add(externalDcim.getAbsolutePath());
                isExternalDcimValid = true;
            }

            if(isInternalDcimValid && isExternalDcimValid){
                // A value of -1 means the saved choice has not been loaded in this process yet. It
                // is read once from the preference (default 0) and then passed to the dialog as
                // the preselected index.
                if(AppSettings.getInstance().dcimChoice==-1)
                    AppSettings.getInstance().dcimChoice = AppPrefs.getIntOr(this, "fb_choosed_dcim_folder", 0);
                // Icon theme code: 2 for the light theme, 0 otherwise. The same mapping is used in
                // chooseDownloadFolder and showStorageList.
                int theme = lightTheme ? 2 : 0;
                final int iconIds[] = new int[] {
                        DialogHelper2.getInternalSdIcon(theme),
                        DialogHelper2.getExternalSdIcon(theme)
                };
                final String title = "";
                final String dialogTitleArray[] = new String[] {
                        getString(R.string.sdopt_internal_sd_card),
                        getString(R.string.sdopt_external_sd_card)
                };
                // The dialog reports its answer later through the callback. The method returns
                // null right after creating it, so the caller must not open anything itself.
                AutoSelectDialog.create(this, title, dialogTitleArray, iconIds, AppSettings.getInstance().dcimChoice,
                        new ResultCallback2<Integer>() {
                            @Override
                            public void run(Integer sel) {
                                if(sel!=null){
                                    if(isFinishing()){
                                        return;
                                    } else if(0<=sel && sel<listItem.size()){
                                        AppPrefs.setIntPref(ScrollableTabActivity.this, "fb_choosed_dcim_folder", sel);
                                        AppSettings.getInstance().dcimChoice = sel;
                                        String selectedFolder = listItem.get(sel);
                                        chooseListener.onChoice(selectedFolder);
                                    }
                                }
                            }
                        });
                return null;
            } else if(isExternalDcimValid){
                // Only the external DCIM folder exists, so it is returned directly. If only the
                // internal one exists, or neither does, control falls through and the caller's
                // default folder is returned.
                return externalDcim;
            }
        }
        return dcimFolder;
    }

    /**
     * Works the same way as chooseDcimFolder, but for the public downloads directory on the first
     * two storage roots. It keeps its own preference key and the downloadChoice setting. It
     * returns the folder to open, or null when the choice is left to the dialog and
     * chosenListener.
     */
    private File chooseDownloadFolder(final File downloadFolder, final ChoiceListener chosenListener){
        final ArrayList<String> listItem = new ArrayList<String>();
        listItem.addAll(StorageStats.getStoragePaths(true));
        if(listItem.size()>1 && !isFinishing()){
            boolean isInternalDifferDownloadValid = false;
            boolean isExternalDifferDownloadValid = false;

            //first is internal, second is external
            File internalDifferDownload = new File(listItem.get(0), Environment.DIRECTORY_DOWNLOADS);
            File externalDCIMDownload = new File(listItem.get(1), Environment.DIRECTORY_DOWNLOADS);
            listItem.clear();
            if(internalDifferDownload.exists() && internalDifferDownload.isDirectory()){
                listItem.add(internalDifferDownload.getAbsolutePath());
                isInternalDifferDownloadValid = true;
            }
            if(externalDCIMDownload.exists() && externalDCIMDownload.isDirectory()){
                listItem.add(externalDCIMDownload.getAbsolutePath());
                isExternalDifferDownloadValid = true;
            }

            if(isInternalDifferDownloadValid && isExternalDifferDownloadValid){
                if(AppSettings.getInstance().downloadChoice==-1)
                    AppSettings.getInstance().downloadChoice = AppPrefs.getIntOr(this, "fb_choosed_download_folder", 0);
                int theme = lightTheme ? 2 : 0;
                final int []iconIds = new int[] {
                        DialogHelper2.getInternalSdIcon(theme),
                        DialogHelper2.getExternalSdIcon(theme)
                };
                final String title = "";

                final String dialogTitleArray[] = new String[] {
                        getString(R.string.sdopt_internal_sd_card),
                        getString(R.string.sdopt_external_sd_card)
                };
                AutoSelectDialog.create(this, title, dialogTitleArray, iconIds, AppSettings.getInstance().downloadChoice,
                        new ResultCallback2<Integer>() {
                            @Override
                            public void run(Integer sel) {
                                if(sel!=null){
                                    if(isFinishing()){
                                        return;
                                    }else if(0<=sel && sel<listItem.size()){
                                        AppPrefs.setIntPref(ScrollableTabActivity.this, "fb_choosed_download_folder", sel);
                                        AppSettings.getInstance().downloadChoice = sel;
                                        String selectedFolder = listItem.get(sel);
                                        chosenListener.onChoice(selectedFolder);
                                    }
                                }
                            }
                        });
                return null;
            } else if(isExternalDifferDownloadValid){
                return externalDCIMDownload;
            }
        }
        return downloadFolder;
    }

    /**
     * Starts clearing all caches through ClearCachedUtil. A non-null result message is shown as a
     * long toast, unless the activity is already finishing when the callback arrives.
     */
    private void clearCache(){
        BiCallback<Boolean, String> callback = new BiCallback<Boolean, String>() {
            @Override
            public void onResult(Boolean successed, final String strResult) {
                if(isFinishing()){
                    return;
                } else if(StringUtils.isNotNull(strResult)){
                    // The toast goes through runOnUiThread, so it is shown on the UI thread
                    // whichever thread the callback runs on.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(ScrollableTabActivity.this, strResult, Toast.LENGTH_LONG);
                        }
                    });
                }
            }
        };
        ClearCachedUtil.clearAllCache(callback);
    }

    /**
     * Works out the orientation from the default display's width and height, not from the
     * configuration. For example, 1080x1920 gives portrait, 1920x1080 gives landscape, and equal
     * sides give square.
     */
    private int getScreenMode () {

        int orientation = getWindowManager().getDefaultDisplay().getOrientation();
        Display display = getWindowManager().getDefaultDisplay();
        int result =  0;
        if (display.getWidth() == display.getHeight()) {

            result = Configuration.ORIENTATION_SQUARE;
        } else {
            if (display.getWidth() < display.getHeight()) {

                result = Configuration.ORIENTATION_PORTRAIT;
            } else {

                result = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return  result;
    }

    /**
     * Hides the ad area when the network check reports not connected or an error, or when ads are
     * turned off. Otherwise it shows the area and loads ads into it.
     */
    private void updateAdLayout(){
        LinearLayout adLayout =  (LinearLayout)findViewById(R.id.adLayout);
        int netStatus = NetworkChecker.getInstance().CheckStatus(this);
        if(netStatus==NetworkChecker.NT_STAT_NOT_CONNECTED || netStatus==NetworkChecker.NT_STAT_ERROR || !Util.isEnableGoogleServiceAdmob()){
            adLayout.setVisibility(View.GONE);
        }  else {
            adLayout.setVisibility(View.VISIBLE);
            loadAdmob(adLayout);
        }
    }

    /**
     * Skipped while finishing. Any exception from ad loading is logged and swallowed, so a failure
     * here cannot break the screen.
     */
    private void loadAdmob(LinearLayout adLayout){

        try {
            if(isFinishing())
                return;

            ImageView imageView = (ImageView) findViewById(R.id.selfAdIv);
            ViewGroup rootLayout = (ViewGroup) findViewById(R.id.adContainerLayout);
            AdmobUtil.loadAdmob(this, rootLayout, adLayout, imageView);

        } catch (Exception e){
            LogUtil.e(e);
        }
    }

    /**
     * Page 1, the child window, is selected without animation, so the screen opens on the current
     * tab with both wings off-screen.
     */
    private void setupViewPager(){

        pagerAdapter = new TabPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(1, false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When the right wing comes into view while it shows its first child (recent
                // folders), the list scrolls back to the top and reloads if
                // FolderSaveState.needRefresh is set. setRightWingSelected does the same.
                if(position==2){
                    if(rightTreeSwitcher != null && rightTreeSwitcher.getDisplayedChild() == 0){
                        if(recentPanel!=null){
                            recentPanel.getListView().setSelection(0);
                            if(FolderSaveState.needRefresh){
                                recentPanel.refresh();
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    /**
     * Opens the downloads folder when external storage is mounted, and shows an error toast
     * otherwise. The path is found in steps: the public downloads directory first, then a fallback
     * search, then a default. chooseDownloadFolder may then replace it or ask the user.
     */
    private void openDownloadFolder(){
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            ToastUtil.show(ScrollableTabActivity.this, R.string.error_sdcard, Toast.LENGTH_SHORT);
        }else{
            String downloadPath = FileUtil.getExternalStoragePublicDirectoryEx(Environment.DIRECTORY_DOWNLOADS, "");
            // An empty public path leads to trying "download", "Download" and "DOWNLOAD" under the
            // external storage root, in that order. The first one that exists is used.
            if(TextUtils.isEmpty(downloadPath)){
                //check download folder
                String[] arroundDownload = { "download", "Download", "DOWNLOAD" };
                for(int i=0; i<arroundDownload.length; i++){
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + arroundDownload[i];
                    if(new File(path).exists()){
                        downloadPath = path;
                        break;
                    }
                }
            }
            // If nothing was found, the root plus DIRECTORY_DOWNLOADS is used even if it does not
            // exist. The existence check below then shows the "no such folder" toast.
            if(TextUtils.isEmpty(downloadPath)){
                downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/" + Environment.DIRECTORY_DOWNLOADS;
            }


            File downloadFolder = new File(downloadPath);
            File singleDownloadFolder = chooseDownloadFolder(downloadFolder, new ChoiceListener<String>() {
                @Override
                public void onChoice(String choiceFolderPath) {
                    File downloadFolder = new File(choiceFolderPath);
                    openFolder(downloadFolder);
                }
            });
            // A null result means the storage choice dialog is showing and its callback opens the
            // folder, so nothing more happens here.
            if(singleDownloadFolder==null){
                return;
            }else if(!singleDownloadFolder.exists()){
                ToastUtil.show(ScrollableTabActivity.this, String.format(getString(R.string.msg_noexist_folder), singleDownloadFolder.getAbsolutePath()), Toast.LENGTH_SHORT);
                return;
            }

            openFolder(singleDownloadFolder);
        }
    }

    /**
     * Offers three cloud storage browsers. Picking one starts that browser and finishes this
     * activity.
     */
    private void showDropboxDialog(){

        String title = getString(R.string.tooltip_dropbox);
        String dialogTitleArray[] = new String[] {
                getString(R.string.tooltip_dropbox),
                getString(R.string.tooltip_google_drive),
                getString(R.string.tootlip_one_drive),
        };

        SkinSelectDialog dialog = new SkinSelectDialog(this);
        dialog.withTitle(title)
                .withCancelable(true)
                .withItems(dialogTitleArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SkinSelectDialog dlg = (SkinSelectDialog) dialog;
                        dlg.dismiss();

                        // Only indexes 0 to 2 match a case below. Any other index just dismisses
                        // the dialog.
                        if(which >= 0 && which < 6){

                            switch (which){
                                // Each item starts its cloud browser and finishes this activity.
                                case 0:
                                    DropboxLauncher.launch(ScrollableTabActivity.this);
                                    ScrollableTabActivity.this.finish();
                                    break;
                                case 1:
                                    startActivity(new Intent(ScrollableTabActivity.this, GoogleDriveFileActGroup.class));
                                    ScrollableTabActivity.this.finish();
                                    break;
                                case 2:
                                    startActivity(new Intent(ScrollableTabActivity.this, OneDriveFileActGroup.class));
                                    ScrollableTabActivity.this.finish();
                                    break;
                            }
                        }
                    }

                })
                .show();
    }

    /**
     * Lists the saved favorites, sorted by preference order, by name. If there are none, no dialog
     * appears. Picking one opens its folder in the file browser.
     */
    private void showFavoriteDialog(){
        String title = getString(R.string.startpage_favorite);
        FavoriteDao dao = new FavoriteDao(ImageViewerApp.favoriteDb);
        final Vector<FavoriteItem> favoriteList = dao.getFavorites(0, 0);
        FavoriteActivity.sortByPreferenceOrder(favoriteList);
        if(favoriteList.size()==0)
            return;
        String[] dialogTitle = new String[favoriteList.size()];
        for(int i=0; i<favoriteList.size(); i++){
            FavoriteItem favoriteItem = favoriteList.get(i);
            dialogTitle[i] = favoriteItem.name;
        }

        RoundCornerAlertBuilder dialog = new RoundCornerAlertBuilder(this);
        dialog.setTitle(title);
        dialog.setItems(dialogTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index is checked against the captured list, so a stale or out-of-range index
                // does nothing.
                if(which<0 || which>=favoriteList.size())
                    return;

                FavoriteItem favoriteItem = favoriteList.get(which);
                File file = new File(favoriteItem.folder);
                // -1 marks the DCIM favorite, which may exist on several storages
                if(favoriteItem.id==-1){

                    file = chooseDcimFolder(file, new ChoiceListener<String>() {
                        @Override
                        public void onChoice(String choiceFolderPath) {
                            File dcimFolder = new File(choiceFolderPath);
                            openFolder(dcimFolder);
                        }
                    });
                    // Null means chooseDcimFolder showed its own dialog, whose listener opens the
                    // folder later. Opening here would open a folder twice.
                    if(file==null){
                        return;
                    }
                }

                openFolder(file);
            }
        });
        dialog.create().show();
    }

    /**
     * Only one storage load runs at a time: any earlier task is stopped before a new one is
     * created and started.
     */
    private void loadStorageList(){

        if(storageLoadTask!=null)
            storageLoadTask.stopTask();

        storageLoadTask = new StorageLoadTask();
        storageLoadTask.startTask((Void)null);
    }

    /**
     * Ten tool entries. Each index from 0 to 9 either starts an activity or shows a confirmation.
     * The order of the titles must match the case numbers in the switch.
     */
    private void showToolsDialog(){
        String title = getString(R.string.tools);
        String[] titleArray = new String[] {
                getString(R.string.fun_photo_calendar),
                getString(R.string.fun_image_resize),
                getString(R.string.fun_comic_viewer),
                getString(R.string.fun_media_scanner),
                getString(R.string.menu_item_clearcache),
                getString(R.string.text_viewer),
                getString(R.string.menu_item_file_share),
                getString(R.string.menu_item_folder_compare),
                getString(R.string.title_activity_color_picker),
                getString(R.string.finger_painter)
        };

        new RoundCornerAlertBuilder(this)
                .setTitle(title)
                .setItems(titleArray, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Indexes outside 0 to 9 have no entry and are ignored before the switch.
                        if(which<0 || which>9){
                            return;
                        }
                        switch(which){
                            case 0:
                                Intent photoCalendarIntent = new Intent(ScrollableTabActivity.this, PhotoAlbumTabActivity.class);
                                startActivity(photoCalendarIntent);
                                break;

                            case 1:
                                Intent imagePreviewIntent = new Intent(ScrollableTabActivity.this, ImagePreViewActivity.class);
                                startActivity(imagePreviewIntent);
                                break;

                            case 2:
                                Intent comicViewerIntent = new Intent(ScrollableTabActivity.this, ComicViewerFastActivity.class);
                                startActivity(comicViewerIntent);
                                break;

                            case 3:
                                MediaScanUtil.confirmAndScan(ScrollableTabActivity.this);
                                break;

                            case 4:
                                String warnTitle = getString(R.string.warning);
                                String warnMsg = getString(R.string.clear_cache_warn);
                                DialogHelper2.showConfirmDialog(ScrollableTabActivity.this, warnTitle, warnMsg, new ResultCallback2<Boolean>() {
                                    @Override
                                    public void run(Boolean sel) {
                                        if(sel){
                                            clearCache();
                                        }
                                    }
                                });
                                break;

                            case 5:
                                Intent textIntent = new Intent(ScrollableTabActivity.this, ActText.class);
                                startActivity(textIntent);
                                break;

                            case 6:
                                // The transport notice is shown until the user ticks "don't show
                                // again"; after that the transport activity opens directly.
                                if(!AppSettings.getInstance().transportNoticeShown) {
                                    // One-element array so the dialog can write the checkbox state
                                    // from outside this method and the anonymous callback can read
                                    // it.
                                    final boolean noMoreSee[] = { false };
                                    String transTitle = getString(R.string.notice_caption);
                                    String transMsg = getString(R.string.msg_exp_file_transport_act);
                                    String checkMsg = getString(R.string.noMoreSee_cb);
                                    DialogHelper2.showConfirmWithCheckDialog(ScrollableTabActivity.this, transTitle, transMsg, checkMsg, noMoreSee, true,
                                            new ResultCallback2<Boolean>() {
                                                @Override
                                                public void run(Boolean sel) {
                                                    // Only an explicit true continues. Null or false,
                                                    // from dismissing or declining, opens nothing. The
                                                    // opt-out is saved only when the user went ahead.
                                                    if(sel!=null && sel){
                                                        if(noMoreSee[0]){
                                                            AppSettings.getInstance().transportNoticeShown = true;
                                                            AppPrefs.setBooleanPref(ScrollableTabActivity.this, "pref_checked_msg_transport_act", true);
                                                        }
                                                        Intent transportIntent = new Intent(ScrollableTabActivity.this, TransportMainActivity.class);
                                                        startActivity(transportIntent);
                                                    }
                                                }
                                            });
                                } else {
                                    Intent transportIntent = new Intent(ScrollableTabActivity.this, TransportMainActivity.class);
                                    startActivity(transportIntent);
                                }
                                break;
                            case 7:
                                Intent folderCompareIntent = new Intent(ScrollableTabActivity.this, FolderCompareWrapperAct.class);
                                startActivity(folderCompareIntent);
                                break;

                            case 8:
                                Intent colorPickerIntent = new Intent(ScrollableTabActivity.this, PhotoColorPickerActivity.class);
                                startActivity(colorPickerIntent);
                                break;

                            case 9:
                                Intent fingerPainterIntent = new Intent(ScrollableTabActivity.this, FingerPaintListActivity.class);
                                startActivity(fingerPainterIntent);
                                break;
                        }
                    }

                })
                .create()
                .show();
    }

    /**
     * Arrows for the bottom bar. In landscape both are hidden. Otherwise they follow the
     * horizontal scroll offset.
     */
    private void updateScrollArrows(){
        if(getScreenMode() == Configuration.ORIENTATION_LANDSCAPE ){
            leftArrowView.setVisibility(View.GONE);
            rightArrowView.setVisibility(View.GONE);
        } else {
            int left = bottomBarScroll.getScrollX();

            int top = bottomBarScroll.getScrollY();
            LogUtil.d("Zipper", "left=" + left + ",top=" + top);

            // Worked cases: scrollX 0 shows only the right arrow, 100 shows both, and 200 (at
            // least 180) shows only the left arrow. 180 px is the fixed point treated as the end
            // of the bar.
            if (left <= 0) {// scrolled to the start: no left arrow
                leftArrowView.setVisibility(View.GONE);
                rightArrowView.setVisibility(View.VISIBLE);
            } else {
                leftArrowView.setVisibility(View.VISIBLE);
                if (left >= 180) {
                    rightArrowView.setVisibility(View.GONE);
                } else {
                    rightArrowView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Orientation changes can change how far the bar can scroll, so the arrows are recomputed. The
     * language is applied again after the configuration update.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateScrollArrows();
        Util.changeLanguage(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme and the indeterminate-progress window feature are set before super.onCreate
        // and setContentView. Android applies window features only before the content is set.
        if(AppSettings.getInstance().appTheme == 1 ) {// Black
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        localActivityManager = getLocalActivityManager();

        setContentView(R.layout.scrollable_tabact);

        viewPager = (CustomViewPager)findViewById(R.id.viewPager);
        bottomBarScroll = (HorizontalScrollView)findViewById(R.id.bottomBar);
        toolbarLayout = (FileToolbarLayout)findViewById(R.id.toolbarLayout);
        toolbarInfoText = (TextView)findViewById(R.id.rightToolbarInfo);
        leftArrowView = (ImageView)findViewById(R.id.leftArrowview);
        rightArrowView = (ImageView)findViewById(R.id.rightArrowview);

        fabButton = (CircleButton)findViewById(R.id.fab);
        loadingProgress = (ProgressBar)findViewById(R.id.loadingPb);
        separatorView = findViewById(R.id.separatorView);

        // The light theme changes the tooltip background and the separator colour. Other widgets
        // keep the colours from the layout.
        lightTheme = ThemeUtil.isUsingLightTheme(this);
        if(lightTheme){
            toolbarInfoText.setBackgroundColor(0xff66ff00);
            separatorView.setBackgroundColor(0xffd9d9d9);
        }

        // When a touch on the bottom bar ends (up or cancel), the arrows are updated from the
        // scroll position. The listener returns false so the scroll view still handles the
        // gesture.
        bottomBarScroll.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                try {
                    final int action = event.getAction();
                    final int type = (action & MotionEvent.ACTION_MASK);
                    if(type == MotionEvent.ACTION_UP
                            || type == MotionEvent.ACTION_CANCEL) {
                        updateScrollArrows();
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                return false;
            }
        });

        // The floating button opens the options menu of the active child activity. AppCompat
        // children go through UIControlUtil instead of openOptionsMenu().
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Activity activity = getCurrentActivity();

                if(activity!=null) {
                    if (activity instanceof AppCompatActivity) {
                        UIControlUtil.openOptionMenuOnAppCompatAct((AppCompatActivity) activity);
                    } else {
                        activity.openOptionsMenu();
                    }
                }
            }
        });

        // The tab maps are created before setupViewPager. Ad setup is wrapped in a Throwable catch
        // so a failure there cannot stop creation.
        tabIntents = new HashMap();
        tabTags = new HashMap();
        setupViewPager();
        try {
            updateAdLayout();
        }  catch (Throwable e){
            LogUtil.e(e);
        }
    }

    /**
     * The menu comes from the active child activity. With no child, false is returned and no menu
     * is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Activity activity = getCurrentActivity();
        if (null != activity) {
            return activity.onCreateOptionsMenu(menu);
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Key presses go to the active child activity. Without one, false is returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Activity activity = getCurrentActivity();
        if (null != activity) {
            return activity.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        Activity activity = getCurrentActivity();
        if (null != activity) {
            return activity.onKeyUp(keyCode, event);
        }
        return false;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, android.view.MenuItem item) {

        Activity activity = getCurrentActivity();
        if (null != activity) {
            return activity.onMenuItemSelected(featureId, item);
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is cleared and built again from the child on every prepare, so it always
        // matches the tab that is showing now.
        menu.clear();
        Activity activity = getCurrentActivity();
        if (null != activity) {
            return activity.onCreateOptionsMenu(menu);
        }
        return false;
    }

    @Override
    public void onResume() {
        // If super.onResume throws, the error is logged and super.onRestart is tried, with its own
        // guard, so the arrow update below still runs.
        try {
            super.onResume();
        } catch (Exception e) {
            LogUtil.e(e);
            try {
                super.onRestart();
            } catch (Exception e2) {
                LogUtil.e(e2);
            }
        }

        updateScrollArrows();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        // After super has filled the bundle, this overload empties outState, so it hands back no
        // saved entries.
        if(outState!=null ) {
            outState.clear();
        }
    }

    public void setToolbarTab(int tabId){
        toolbarLayout.clickTab(tabId);
    }

    public FileToolbarLayout getToolbarLayout(){
        return toolbarLayout;
    }

    public CustomViewPager getViewPager(){
        return viewPager;
    }

    /**
     * Builds the storage list away from the activity's own methods. It shows a cancelable wait
     * dialog first, computes a usage label for each storage root, then passes the list to
     * showStorageList unless it was stopped.
     */
    class StorageLoadTask extends CommonTask<Void, Void, Void> {

        private ProgressDialog progDialog;
        private boolean stop = false;
        /**
         * Raw list of StorageItem entries. The order is internal storage, other external roots,
         * readable OTG roots, and an OTG popup entry when any OTG root is known.
         */
        private List files = new ArrayList();

        /**
         * The task counts as stopped if stopTask ran, if it was cancelled, or if the activity is
         * finishing. Each stage checks this before doing more work.
         */
        private boolean isStopped(){
            return stop || isCancelled() || isFinishing();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progDialog = ProgressDialogX.show(ScrollableTabActivity.this, "", getString(R.string.msg_wait_a_moment));
            progDialog.setMessage(getString(R.string.msg_wait_a_moment));
            progDialog.setIndeterminate(true);
            progDialog.setCanceledOnTouchOutside(false);
            // Cancelling by back press calls stopTask. A touch outside the dialog does not cancel
            // it.
            progDialog.setCancelable(true);
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if(isFinishing()){
                        return;
                    }
                    stopTask();
                }
            });
        }

        /**
         * The stop flag makes repeat calls do nothing. The first call cancels the task without
         * interrupting it, then dismisses the wait dialog, and any exception from dismissing is
         * logged.
         */
        public void stopTask(){
            if(!stop){
                stop = true;
                this.cancel(false);
                try {
                    if(progDialog!=null && progDialog.isShowing()) {
                        progDialog.dismiss();
                    }
                } catch (Exception e){
                    LogUtil.e(e);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            if(isStopped())
                return null;

            try {

                //get storage size
                Vector<File> storageRoots  = new Vector<File>();
                Vector<File> otgRoots = new Vector<File>();

                // StorageStats is refreshed before AppSettings.storageRoots and otgRoots are read,
                // and the task checks for a stop again after this call.
                StorageStats.refresh();

                if(isStopped())
                    return null;

                // The internal storage root is skipped in the external list, because it is added
                // on its own as INNER_STORAGE below.
                String strInnerRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
                for(int i=0; i<AppSettings.storageRoots.size(); i++){
                    File item = AppSettings.storageRoots.get(i);
                    if(strInnerRoot.equals(item.getAbsolutePath())){
                        continue;
                    }
                    storageRoots.add(item);
                }
                for(File item : AppSettings.otgRoots){
                    otgRoots.add(item);
                }

                // Percent pattern: 75.0 gives "75.00", 0.123 gives "0.12", 100 gives "100.00".
                DecimalFormat decimalFormat = new DecimalFormat("##0.00");

                File root = Environment.getExternalStorageDirectory();
                long total = StorageStats.getTotalSpace();
                long free = StorageStats.getFreeSpace();
                double percent = -1;
                long used = -1;
                if(total!=-1 && free!=-1){
                    // The cast applies to total-free before the division, so the division is
                    // floating point. For example, total 64e9 and free 16e9 give used 48e9 and
                    // percent 75.0. A value of -1 from either call means unknown, and the label is
                    // left empty.
                    percent = (double)(total-free)/total*100;
                    used = (total-free);
                }
                String volLabel = "";
                // The label is built only for a known, non-negative total. Used is clamped to 0
                // when unknown. If the total is 0 the percent is NaN, which fails percent>=0, so
                // the percent part is left out.
                if(-1 != total && total>=0){
                    if(used<0){
                        used = 0;
                    }
                    volLabel = "(" + Formatter.formatFileSize(ScrollableTabActivity.this, used) + "/"
                            + Formatter.formatFileSize(ScrollableTabActivity.this, total) + ")";
                    if(percent>=0){
                        volLabel += (", " + getString(R.string.used) + ":" + decimalFormat.format(percent) + "%");
                    }
                }
                files.add(new StorageItem(StorageType.INNER_STORAGE, root.getName(), root.getAbsolutePath(), volLabel));


                // Each external root gets the same label steps. The label variables are reset
                // first, so values from the previous root never carry over.
                for(File item : storageRoots){
                    percent = -1; used = -1; volLabel = "";
                    total = StorageStats.getTotalSize(item);
                    free = StorageStats.getFreeSize(item);
                    if(total!=-1 && free!=-1){
                        percent = (double)(total-free)/total*100;
                        used = total-free;
                    }
                    if(-1 != total && total>=0){
                        if(used<0){
                            used = 0;
                        }
                        volLabel = "(" + Formatter.formatFileSize(ScrollableTabActivity.this, used) + "/"
                                + Formatter.formatFileSize(ScrollableTabActivity.this, total) + ")";
                        if(percent>=0){
                            volLabel +=(", " + getString(R.string.used) + ":" + decimalFormat.format(percent) + "%");
                        }
                    }
                    files.add(new StorageItem(StorageType.EXTERNAL_STORAGE, item.getName(), item.getAbsolutePath(), volLabel));
                }

                if(otgRoots.size()>0){

                    for(File item : otgRoots){
                        percent = -1; used = -1; volLabel = "";
                        // OTG roots that are not readable directories are skipped completely, so
                        // no item is added for them.
                        if(item.isDirectory() && item.canRead()) {
                            total = StorageStats.getTotalSize(item);
                            free = StorageStats.getFreeSize(item);
                            if(total!=-1 && free!=-1){
                                percent = (double)(total-free)/total*100;
                                used = total-free;
                            }
                            if(-1 != total && total>=0){
                                if(used<0){
                                    used = 0;
                                }
                                volLabel = "(" + Formatter.formatFileSize(ScrollableTabActivity.this, used) + "/"
                                        + Formatter.formatFileSize(ScrollableTabActivity.this, total) + ")";
                                if(percent>=0){
                                    volLabel +=(", " + getString(R.string.used) + ":" + decimalFormat.format(percent) + "%");
                                }
                            }
                            files.add(new StorageItem(StorageType.OTG_STORAGE, item.getName(), item.getAbsolutePath(), volLabel));
                        }
                    }

                    // When any OTG root is known, a final popup entry with an empty path is added.
                    // The storage dialog's listener ignores it.
                    String sPopup = getString(R.string.otg_other_drives);
                    volLabel = "";
                    files.add(new StorageItem(StorageType.OTG_STORAGE_POPUP, sPopup, "", volLabel));
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }

            return null;
        }

        /**
         * The wait dialog is dismissed first in every case. The list is shown only if the task was
         * not stopped and found at least one item.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if(progDialog!=null && progDialog.isShowing()) {
                    progDialog.dismiss();
                }
            } catch (Exception e){
                LogUtil.e(e);
            }
            if(!this.isStopped()){
                if(files.size()>0){
                    showStorageList(files);
                    // Clearing is safe here because showStorageList has already copied the items
                    // into storageList.
                    files.clear();
                }
            }
        }

    }

    /**
     * Sends the path to the FolderTreePanel only while the left wing shows its second child.
     * shortcutPanel is set in the same inflate step as leftTreeSwitcher, so a non-null panel means
     * the switcher exists.
     */
    public void openRecentPath(File folder, boolean showHidden){
        if(shortcutPanel!=null && leftTreeSwitcher.getDisplayedChild()==1){
            shortcutPanel.openPath(folder.getAbsolutePath(), showHidden);
        }
    }

    /**
     * A folder that does not exist gives a toast. Otherwise the folder opens only when the active
     * child is a FileBrowserActivity; with any other child the call does nothing.
     */
    public void openFolderInBrowser(File folder, boolean showHidden){
        if(!folder.exists()){
            ToastUtil.show(ScrollableTabActivity.this, String.format(getString(R.string.msg_noexist_folder), folder), Toast.LENGTH_SHORT);
            return;
        }
        Activity cur = getCurrentActivity();
        if(cur!=null && cur instanceof FileBrowserActivity){
            FileBrowserActivity browser = (FileBrowserActivity) cur;
            browser.openFolder(folder, showHidden);
            // After the folder is opened, the browser's start folder is set to the root path.
            browser.setStartFolder("/");
        }
    }

    private void openFolder(File folder){
        openFolderInBrowser(folder, false);
    }

    /**
     * Shows or hides the loading spinner that onCreate looked up.
     */
    public void setLoading(boolean show){
        if(show){
            loadingProgress.setVisibility(View.VISIBLE);
        }else{
            loadingProgress.setVisibility(View.GONE);
        }
    }


    /**
     * The tutorial is built only once and only if it has never been shown. It needs showcase
     * support, no fired flag in preferences, no sequence already in tutorialView, and no marker
     * file in StoragePaths.checkDir.
     */
    public void showTutorial() {
        if (!Util.isSupportShowCase()) {
            return;
        }

        boolean wasShownInPreference = MaterialShowcaseSequence.hasFired(this, "SHOWCASE_SCROLLMAIN_TOOLBAR");
        if (wasShownInPreference) {
            return;
        }

        if (tutorialView != null) {
            return;
        }

        String flagPath = StoragePaths.checkDir;
        boolean shown = MaterialShowcaseSequence.hasMarkerFile(this, flagPath, ".scrollMainTutorial", "SHOWCASE_SCROLLMAIN_TOOLBAR");
        if (shown) {
            return;
        }

        ShowcaseConfig config = new ShowcaseConfig();
        // Each step waits 300 ms and uses the accent colour as the mask colour.
        config.setDelay(300L);

        int accentColor = ColorUtil.getAccentColor(this);
        config.setMaskColor(accentColor);
        tutorialView = new MaterialShowcaseSequence(this, "SHOWCASE_SCROLLMAIN_TOOLBAR");
        tutorialView.setConfig(config);


        // Eleven toolbar buttons are highlighted in this order. Each shows a quoted title with its
        // explanation and OK and stop buttons.
        tutorialView.addSequenceItem(toolbarLayout.explorerButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_explorer), getString(R.string.tooltip_explorer_explain)),
                getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
        tutorialView.addSequenceItem(toolbarLayout.searchButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_search), getString(R.string.tooltip_search_explain)),
                getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
        tutorialView.addSequenceItem(toolbarLayout.historyButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_history), getString(R.string.tooltip_history_explain)),
                getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);

        tutorialView.addSequenceItem(toolbarLayout.checkButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_select_mode), getString(R.string.tooltip_select_mode_explain)),
                getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
        tutorialView.addSequenceItem(toolbarLayout.refreshButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_refresh), getString(R.string.tooltip_refresh_explain)),
                getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
        tutorialView.addSequenceItem(toolbarLayout.sortButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_sort), getString(R.string.tooltip_sort_explain)),
                getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);

        tutorialView.addSequenceItem(toolbarLayout.deleteButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_delete), getString(R.string.tooltip_delete_explain)),
                getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
        tutorialView.addSequenceItem(toolbarLayout.createFolderButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_create_folder), getString(R.string.tooltip_create_folder_explain)),
                getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
        tutorialView.addSequenceItem(toolbarLayout.systemButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_system_info), getString(R.string.tooltip_system_info_explain)),
                getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
        tutorialView.addSequenceItem(toolbarLayout.mediaScanButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_media_scan), getString(R.string.tooltip_media_scan_explain)),
                getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
        tutorialView.addSequenceItem(toolbarLayout.clearCacheButton, "", String.format("\"%s\"\n%s", getString(R.string.tooltip_clear_cache), getString(R.string.tooltip_clear_cache_explain)),
                getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);

        tutorialView.setOnItemDismissedListener(new ShowcaseListener());
        tutorialView.start();
    }


    /**
     * Clears animation and focus on the old tab view, then starts or brings back the child under
     * tag through the LocalActivityManager and takes its decor view. Setting the adapter again
     * makes the pager rebuild page 1 from currentTabView and jump back to it.
     */
    public void showTabActivity(String tag, Intent intent){

        if(currentTabView!=null){
            currentTabView.clearAnimation();
            currentTabView.clearFocus();
        }

        Window window = localActivityManager.startActivity(tag, intent);
        currentTabView = window.getDecorView();

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(1, false);
    }

    /**
     * Key events go straight to the window callback of HistoryActivity, SearchActivity and
     * FileBrowserActivity children. Any other child, or no child, gets the group's normal
     * dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        Activity activity = getCurrentActivity();
        if(activity!=null){
            if(activity.getWindow()!=null && activity.getWindow().getCallback()!=null){
                if(activity instanceof HistoryActivity
                        || activity instanceof SearchActivity
                        || activity instanceof FileBrowserActivity){
                    return activity.getWindow().getCallback().dispatchKeyEvent(event);
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Always asks the LocalActivityManager for the active child. Callers throughout the class
     * check it for null.
     */
    @Override
    public Activity getCurrentActivity() {
        return getLocalActivityManager().getCurrentActivity();
    }

    /**
     * Request code 200 comes from the hidden-zone password setup. When it returns OK with a
     * "save_pin_code" extra, a message dialog appears. Confirming it opens an email draft with the
     * pin code in the body.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 200: result of the hidden zone pin code setup
        if(requestCode==200 && RESULT_OK==resultCode && data!=null
                && StringUtils.isNotNull(data.getStringExtra("save_pin_code"))){
            final String pinCode = data.getStringExtra("save_pin_code");
            DialogHelper2.showMessageDialog(this, getString(R.string.hidden_cabinet),
                    getString(R.string.hidden_zone_pincode_send_to_youremail), new ResultCallback2() {
                        @Override
                        public void run(Object result) {
                            if(!isFinishing()){
                                Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
                                mailIntent.setData(Uri.parse("mailto:"));
                                mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.hidden_zone_pincode_email_title));
                                mailIntent.putExtra(Intent.EXTRA_TEXT, "PinCode: " + pinCode);
                                // The mailto intent starts only if some app can handle it, so a
                                // device without a mail app starts nothing.
                                if(mailIntent.resolveActivity(getPackageManager())!=null){
                                    startActivity(mailIntent);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * The back press goes to the active child. With no child, it does nothing.
     */
    @Override
    public void onBackPressed() {
        Activity activity = getCurrentActivity();
        if(activity!=null){
            activity.onBackPressed();
        }
    }

    /**
     * Connects the toolbar's tab change, click, long-click and touch callbacks to this activity.
     * Tab ids 10 to 20 match the tooltip switch below, from explorer (10) to clear cache (20).
     */
    public void setupToolbarListeners(){

        toolbarLayout.setOnTabChangeListener(new FileToolbarLayout.OnTabChangeListener() {
            @Override
            public void onTabChange(int tabId) {
                Activity activity = getCurrentActivity();
                if (activity != null) {
                    if (activity instanceof FileBrowserActivity) {
                        FileBrowserActivity browser = ((FileBrowserActivity) activity);
                        // If the browser or search child is in multi-select mode, clickTab(13),
                        // the select-mode tab, is called before the new tab's child is started.
                        if (browser.isSelectionMode()) {
                            toolbarLayout.clickTab(13);
                        }
                    } else if (activity instanceof SearchActivity) {
                        if (((SearchActivity) activity).isMultiSelect()) {
                            toolbarLayout.clickTab(13);
                        }
                    }
                }

                // The tab's intent and tag are looked up by the same id. If either is missing, the
                // current child stays.
                Intent intent = (Intent) tabIntents.get(tabId);
                String tag = (String) tabTags.get(tabId);
                if (intent != null && tag != null) {
                    showTabActivity(tag, intent);
                }
            }
        });

        toolbarLayout.setOnTabClickListener(new FileToolbarLayout.OnTabClickListener() {

            @Override
            public void onTabClick(int tabId) {

                long thisTime = System.currentTimeMillis();
                LogUtil.d("Zipper", "thisTime - mLastTouchTime=" + (thisTime-lastTabTouchTime));
                // Debounce: with a click accepted at 1000 ms, one at 1300 ms is ignored (300 <
                // 500), and one at 1500 ms is accepted and becomes the new reference time.
                if((thisTime-lastTabTouchTime)>= 500){
                    lastTabTouchTime = thisTime;

                    if(tabId==15){// sort
                        Activity act = getCurrentActivity();
                        if(act!=null && act instanceof FileBrowserActivity){
                            ((FileBrowserActivity) act).scanFiles();
                        }
                    } else if(tabId==14){// refresh
                        Activity act = getCurrentActivity();
                        if(act!=null && act instanceof FileBrowserActivity){
                            FileBrowserActivity browser = (FileBrowserActivity) act;
                            browser.refreshFolder();
                        }
                    } else if(tabId==13){// select mode
                        Activity act = getCurrentActivity();
                        // Select mode works for both browser and search children. The toggle's
                        // result is written back to the check button so the button shows the
                        // child's mode.
                        if((act!=null && act instanceof FileBrowserActivity) || act instanceof SearchActivity){
                            boolean flag = false;
                            if(act instanceof FileBrowserActivity){
                                flag = ((FileBrowserActivity) act).toggleMultiSelect();
                            } else if(act instanceof SearchActivity){
                                flag = ((SearchActivity) act).toggleMultiSelect();
                            }
                            toolbarLayout.setCheckButton(13, flag);
                        }
                    } else if(tabId==17){// create folder
                        Activity act = getCurrentActivity();
                        if(act!=null && act instanceof FileBrowserActivity) {
                            ((FileBrowserActivity) act).showCreateFolderDialog();
                        }
                    } else if(tabId==16){// delete
                        Activity act = getCurrentActivity();
                        if(act!=null && act instanceof FileBrowserActivity) {
                            ((FileBrowserActivity) act).deleteSelected(null);
                        }
                    } else if(tabId==18){// system info
                        Activity act = getCurrentActivity();
                        if(act!=null && act instanceof FileBrowserActivity) {
                            ((FileBrowserActivity) act).openSystemInfo();
                        }
                    } else if(tabId==19){// media scan
                        MediaScanUtil.confirmAndScan(ScrollableTabActivity.this);
                    } else if(tabId==20){// clear cache
                        String warnTitle = getString(R.string.warning);
                        String warnMsg = getString(R.string.clear_cache_warn);
                        DialogHelper2.showConfirmDialog(ScrollableTabActivity.this, warnTitle, warnMsg, new ResultCallback2<Boolean>() {
                            @Override
                            public void run(Boolean sel) {
                                if(sel){
                                    clearCache();
                                }
                            }
                        });
                    }
                }
            }

            // A long press on tab 15 makes a browser child reset its sort, and returns true only
            // in that case. Every other long press returns false.
            @Override
            public boolean onTabLongClick(int tabId) {
                if(tabId==15){
                    Activity act = getCurrentActivity();
                    if(act!=null && act instanceof FileBrowserActivity){
                        FileBrowserActivity browser = (FileBrowserActivity) act;
                        browser.resetSortToDefault();
                        return true;
                    }
                }
                return false;
            }
        });
        toolbarLayout.setOnTabTouchListener(new FileToolbarLayout.OnTabTouchListener() {
            @Override
            public boolean onTabTouch(int tabId, View v, MotionEvent event) {

                try {
                    String info = "";
                    // Picks the tooltip text for tab ids 10 to 20. Any other id leaves the text
                    // empty, and an empty text hides the tooltip.
                    switch (tabId) {
                        case 10:
                            info = getString(R.string.tooltip_explorer);
                            break;
                        case 11:
                            info = getString(R.string.tooltip_search);
                            break;
                        case 12:
                            info = getString(R.string.tooltip_history);
                            break;
                        case 13:
                            info = getString(R.string.tooltip_select_mode);
                            break;
                        case 14:
                            info = getString(R.string.tooltip_refresh);
                            break;
                        case 15:
                            info = getString(R.string.tooltip_sort);
                            break;
                        case 16:
                            info = getString(R.string.tooltip_delete);
                            break;
                        case 17:
                            info = getString(R.string.tooltip_create_folder);
                            break;
                        case 18:
                            info = getString(R.string.tooltip_system_info);
                            break;
                        case 19:
                            info = getString(R.string.tooltip_media_scan);
                            break;
                        case 20:
                            info = getString(R.string.tooltip_clear_cache);
                            break;
                    }

                    toolbarInfoText.setText(info);
                    if (!TextUtils.isEmpty(info)) {
                        int action = event.getAction();
                        final int type = (action & MotionEvent.ACTION_MASK);
                        switch (type) {
                            case MotionEvent.ACTION_DOWN:
                                ViewGroup.LayoutParams lp = toolbarInfoText.getLayoutParams();
                                if (lp instanceof RelativeLayout.LayoutParams) {
                                    int tabLocation[] = new int[2];
                                    v.getLocationOnScreen(tabLocation);
                                    float x = tabLocation[0];

                                    int toolbarInfoLocation[] = new int[2];
                                    toolbarInfoText.getLocationOnScreen(toolbarInfoLocation);
                                    int infoLeft = toolbarInfoLocation[0];
                                    int infoWidth = toolbarInfoText.getWidth();
                                    // The horizontal distance between the tooltip's left edge and
                                    // the touched tab. For example, a tooltip at x=0 that is 300
                                    // px wide and a tab at x=120 give 120, which is less than 300,
                                    // so the tooltip would overlap and is moved.
                                    float offsetX = Math.abs(infoLeft - x);
                                    // move the tooltip to the other side when it would cover the touched tab
                                    if (!(offsetX >= infoWidth)) {
                                        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) lp;
                                        int selectionRules[] = rlp.getRules();
                                        // The array returned by getRules() is changed in place,
                                        // swapping parent-left alignment for parent-right or the
                                        // other way round, so the tooltip moves to the far side.
                                        if (selectionRules[RelativeLayout.ALIGN_PARENT_LEFT] != 0) {
                                            selectionRules[RelativeLayout.ALIGN_PARENT_RIGHT] = RelativeLayout.TRUE;
                                            selectionRules[RelativeLayout.ALIGN_PARENT_LEFT] = 0;
                                        } else if (selectionRules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0) {
                                            selectionRules[RelativeLayout.ALIGN_PARENT_LEFT] = RelativeLayout.TRUE;
                                            selectionRules[RelativeLayout.ALIGN_PARENT_RIGHT] = 0;
                                        }
                                        toolbarInfoText.invalidate();
                                    }
                                }
                                // The tooltip shows while the finger is down and hides on up or
                                // cancel. The listener returns false so the touch still reaches
                                // the tab's own handling.
                                toolbarInfoText.setVisibility(View.VISIBLE);
                                break;

                            case MotionEvent.ACTION_UP:
                                toolbarInfoText.setVisibility(View.GONE);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                toolbarInfoText.setVisibility(View.GONE);
                                break;
                        }
                    } else {
                        toolbarInfoText.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                return false;
            }
        });

        // Runs after all listeners are attached, so the first click on tab 10, the explorer tab,
        // goes through the tab-change path and opens its child.
        toolbarLayout.clickTab(10);
    }

    /**
     * Stops and drops a tutorial that is still running, and returns true. It returns false when
     * there is none or it has already fired.
     */
    public boolean dismissTutorial(){
        if(tutorialView!=null && !tutorialView.hasFired()){
            tutorialView.stop();
            tutorialView = null;
            return true;
        }
        return false;
    }

    /**
     * Goes back to the middle page, the child window, without animation.
     */
    public void showFileTab(){
        viewPager.setCurrentItem(1, false);
    }


    /**
     * True when the left wing exists and shows its second child (the FolderTreePanel view). False
     * when the wing has not been inflated.
     */
    public boolean isLeftWingCollapsed(){
        if(leftTreeSwitcher!=null && leftTreeSwitcher.getDisplayedChild()==1){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Supplies the three pages and handles clicks for every item on both wings. Wing views are
     * built on first use and then reused from the activity's fields.
     */
    private class TabPagerAdapter extends PagerAdapter implements View.OnClickListener {

        private LayoutInflater inflater;

        public TabPagerAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }

        /**
         * Views that are already gone are tolerated. The IllegalArgumentException is logged rather
         * than thrown. The view stays cached in its field for the next instantiateItem.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            try {
                ((ViewPager) container).removeView((View) object);
            } catch (IllegalArgumentException e){
                LogUtil.e(e);
            }
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public int getCount() {
            return 3;
        }

        /**
         * The side wings take part of the pager width, so part of the middle page stays visible.
         * For example, on a 1000 px wide portrait screen a wing is 800 px wide, and in landscape
         * it is 0.7 of the width.
         */
        @Override
        public float getPageWidth(int position) {
            if(getScreenMode() == Configuration.ORIENTATION_LANDSCAPE) {
                if(position==0 || position==2){
                    return 0.7f;
                } else {
                    return 1.0f;
                }
            } else {
                if(position==0 || position==2){
                    return 0.8f;
                } else {
                    return 1.0f;
                }
            }
        }

        @Override
        public Object instantiateItem(View container, int position) {

            View view = null;

            if(position==0){

                // The left wing is inflated, wired and given its panels only once. After that the
                // cached view is returned.
                if(leftWingView==null){
                    if(lightTheme){
                        view = inflater.inflate(R.layout.scrollable_tabact_leftwing_light, null);
                    } else {
                        view = inflater.inflate(R.layout.scrollable_tabact_leftwing, null);
                    }

                    TextView favoriateTv = (TextView)view.findViewById(R.id.favoriateTv);
                    favoriateTv.setOnClickListener(this);

                    TextView systemFolderTv = (TextView)view.findViewById(R.id.systemFolderTv);
                    systemFolderTv.setOnClickListener(this);

                    ImageView favoriateSettingIv = (ImageView)view.findViewById(R.id.favoriateSettingIv);
                    favoriateSettingIv.setOnClickListener(this);

                    TextView downloadTv = (TextView)view.findViewById(R.id.downloadTv);
                    downloadTv.setOnClickListener(this);

                    TextView photoTv = (TextView)view.findViewById(R.id.photoTv);
                    photoTv.setOnClickListener(this);

                    TextView sdcardTv = (TextView)view.findViewById(R.id.sdcardTv);
                    sdcardTv.setOnClickListener(this);

                    TextView toolsTv = (TextView)view.findViewById(R.id.toolsTv);
                    toolsTv.setOnClickListener(this);

                    TextView recyclebinTv = (TextView)view.findViewById(R.id.recyclebinTv);
                    recyclebinTv.setOnClickListener(this);

                    TextView hiddenZonTv = (TextView)view.findViewById(R.id.hiddenZonTv);
                    hiddenZonTv.setOnClickListener(this);



                    leftTreeSwitcher = (ViewSwitcher)view.findViewById(R.id.treeSwitcher);
                    leftTreeSwitcher.setDisplayedChild(AppSettings.getInstance().leftWingMode);

                    shortcutLayout = (ViewGroup)view.findViewById(R.id.shortcutLayout);
                    shortcutTextView = (TextView)view.findViewById(R.id.shortcutTv);
                    shortcutBarView = (View)view.findViewById(R.id.shortcutBarView);

                    folderTreeLayout = (ViewGroup)view.findViewById(R.id.folderTreeLayout);
                    folderTreeTextView = (TextView)view.findViewById(R.id.folderTreeTv);
                    folderTreeBarView = (View)view.findViewById(R.id.folderTreeView);

                    // The default colours and the accent colour are read before the performClick
                    // calls below, because setLeftWingSelected uses them. The right wing's
                    // highlighting uses the same fields.
                    defaultTextColors = shortcutTextView.getTextColors();
                    accentColor = ColorUtil.getAccentColor(ScrollableTabActivity.this);

                    shortcutLayout.setOnClickListener(this);
                    folderTreeLayout.setOnClickListener(this);

                    // performClick runs onClick for the saved mode, which highlights the matching
                    // header and saves the mode again.
                    if(AppSettings.getInstance().leftWingMode == 0 ) {
                        shortcutLayout.performClick();
                    } else {
                        folderTreeLayout.performClick();
                    }

                    // The folder tree starts at the browser child's current folder when one is
                    // available. Otherwise it starts at the external storage root, and any failure
                    // keeps that root.
                    String currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    try {
                        Activity activity = getCurrentActivity();
                        if(activity!=null && activity instanceof FileBrowserActivity){
                            FileBrowserActivity browser = (FileBrowserActivity) activity;
                            if(browser.currentDir!=null){
                                currentPath = browser.currentDir.getAbsolutePath();
                            }
                        }
                    } catch(Exception e) {
                        LogUtil.e(e);
                    }
                    shortcutPanel = new FolderTreePanel(ScrollableTabActivity.this, (ViewGroup)view, currentPath, lightTheme);

                    leftWingView = view;
                } else {
                    view = leftWingView;
                }
            } else if(position==1){

                // The middle page is always the decor view from the last showTabActivity call.
                view = currentTabView;
            } else if(position==2){
                if(rightWingView==null){

                    if(lightTheme){
                        view = inflater.inflate(R.layout.scrollable_tabact_rightwing_light, null);
                    } else {
                        view = inflater.inflate(R.layout.scrollable_tabact_rightwing, null);
                    }

                    rightTreeSwitcher = (ViewSwitcher)view.findViewById(R.id.treeSwitcher);
                    rightTreeSwitcher.setDisplayedChild(AppSettings.getInstance().rightWingMode);

                    recentFolderLayout = (ViewGroup)view.findViewById(R.id.recentFolderLayout);
                    recentFolderTextView = (TextView)view.findViewById(R.id.recentFolderTv);
                    recentFolderBarView = (View)view.findViewById(R.id.recentFolderBarView);

                    utilityLayout = (ViewGroup)view.findViewById(R.id.utilityLayout);
                    utilityTextView = (TextView)view.findViewById(R.id.utilityTv);
                    utilityBarView = (View)view.findViewById(R.id.utilityBarView);

                    recentFolderLayout.setOnClickListener(this);
                    utilityLayout.setOnClickListener(this);
                    if(AppSettings.getInstance().rightWingMode==0){
                        recentFolderLayout.performClick();
                    } else {
                        utilityLayout.performClick();
                    }

                    TextView installedAppTv = (TextView)view.findViewById(R.id.installedAppTv);
                    installedAppTv.setOnClickListener(this);

                    TextView ftpClientTv = (TextView)view.findViewById(R.id.ftpClientTv);
                    ftpClientTv.setOnClickListener(this);

                    TextView ftpServerTv = (TextView)view.findViewById(R.id.ftpServerTv);
                    ftpServerTv.setOnClickListener(this);

                    TextView httpServerTv = (TextView)view.findViewById(R.id.httpServerTv);
                    httpServerTv.setOnClickListener(this);

                    TextView taskKillerTv = (TextView)view.findViewById(R.id.taskKillerTv);
                    taskKillerTv.setOnClickListener(this);
                    // The task killer entry is hidden on API level 23 and above.
                    if(Build.VERSION.SDK_INT>=23){
                        taskKillerTv.setVisibility(View.GONE);
                    }

                    TextView sdcardStatusTv = (TextView)view.findViewById(R.id.sdcardStatusTv);
                    sdcardStatusTv.setOnClickListener(this);

                    TextView defaultAppTv = (TextView)view.findViewById(R.id.defaultAppTv);
                    defaultAppTv.setOnClickListener(this);

                    TextView systemInfoTv = (TextView)view.findViewById(R.id.systemInfoTv);
                    systemInfoTv.setOnClickListener(this);

                    TextView dropBoxTv = (TextView)view.findViewById(R.id.dropBoxTv);
                    dropBoxTv.setOnClickListener(this);

                    // FolderSaveState builds the recent-folder list inside the right wing.
                    // onPageSelected and setRightWingSelected later read it through recentPanel.
                    recentPanel = new FolderSaveState(ScrollableTabActivity.this, (ViewGroup)view, lightTheme);

                    rightWingView = view;
                } else {
                    view = rightWingView;
                }
            }
            ((ViewPager)container).addView(view, 0);
            // The same object is returned to the pager as its key, which is why isViewFromObject
            // compares by identity.
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        /**
         * The adapter saves no state. The wing views are kept in the activity's fields instead.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }

        /**
         * Sends each wing item to its action by view id. The header items switch which child of a
         * wing's ViewSwitcher is shown and save that choice.
         */
        @Override
        public void onClick(View view) {

            int id = view.getId();
            if(id==R.id.favoriateTv){

                showFavoriteDialog();
            } else if(id==R.id.systemFolderTv){

                openFolder(new File("/"));
            }  else if(id==R.id.favoriateSettingIv){
                Intent intent = new Intent(ScrollableTabActivity.this, FavoriteActivity.class);
                startActivity(intent);
            } else if(id==R.id.downloadTv){

                openDownloadFolder();
            } else if(id==R.id.photoTv){

                // The photo entry starts from the DCIM folder on the external storage root. A null
                // result from chooseDcimFolder means its dialog will open the folder instead.
                String dcimPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM";
                File dcimFolder = new File(dcimPath);
                File singleDcimFolder = chooseDcimFolder(dcimFolder, new ChoiceListener<String>() {
                    @Override
                    public void onChoice(String choiceFolderPath) {
                        File dcimFolder = new File(choiceFolderPath);
                        openFolder(dcimFolder);
                    }
                });
                if(singleDcimFolder!=null){
                    openFolder(singleDcimFolder);
                }
            } else if(id==R.id.sdcardTv){
                // Starts the background storage scan. The storage dialog appears only when the
                // scan finishes.
                loadStorageList();
            } else if(id==R.id.toolsTv){
                showToolsDialog();
            } else if(id==R.id.installedAppTv){
                Intent intent = new Intent(ScrollableTabActivity.this, ApplicationManager.class);
                startActivity(intent);
            } else if(id==R.id.ftpClientTv) {
                Intent intent = new Intent(ScrollableTabActivity.this, FtpSelectServerActivity.class);
                startActivity(intent);
            } else if(id==R.id.ftpServerTv){
                Intent intent = new Intent(ScrollableTabActivity.this, FTPServerControlActivity.class);
                startActivity(intent);
            } else if(id==R.id.httpServerTv){
                Intent intent = new Intent(ScrollableTabActivity.this, HttpServerActivity.class);
                startActivity(intent);
            } else if(id==R.id.taskKillerTv){
                Intent intent = new Intent(ScrollableTabActivity.this, ProcessManager.class);
                startActivity(intent);
            } else if(id==R.id.sdcardStatusTv){
                Intent intent = new Intent(ScrollableTabActivity.this, SDCardStatusActivity.class);
                startActivity(intent);
            } else if(id==R.id.defaultAppTv){

                Intent intent = new Intent(ScrollableTabActivity.this, DefaultAppTabActivity.class);
                startActivity(intent);
            } else if(id==R.id.dropBoxTv ){

                showDropboxDialog();
            } else if(id==R.id.systemInfoTv){
                Intent intent = new Intent(ScrollableTabActivity.this, SystemInfoAct.class);
                startActivity(intent);
            } else if(id==R.id.recyclebinTv){
                Intent intent = new Intent(ScrollableTabActivity.this, RecycleBinActivity.class);
                startActivity(intent);
            } else if(id==R.id.hiddenZonTv){
                // Without a stored password, the user is told one is needed and then sent to setup
                // with request code 200. onActivityResult handles the result.
                if (CabinetPasswordStore.getInstance().hasPassword()) {
                    Intent intent = new Intent(ScrollableTabActivity.this, HiddenZoneActivity.class);
                    startActivity(intent);
                } else {
                    DialogHelper2.showMessageDialog(ScrollableTabActivity.this, getString(R.string.hidden_cabinet),
                        String.format(getString(R.string.hidden_zone_require_pincode), getString(R.string.hidden_cabinet)),
                    new ResultCallback2() {
                        @Override
                        public void run(Object result) {
                            if(isFinishing()){
                                return;
                            }
                            // 200: request code of the pin code setup
                            startActivityForResult(new Intent(ScrollableTabActivity.this, SetupPasswordActivity.class), 200);
                        }
                    });
                }
            } else if(id==R.id.shortcutLayout) {
                // NullPointerException from a wing whose child views are missing is logged so the
                // click does nothing instead of crashing.
                try {
                    setLeftWingSelected(true);
                } catch(NullPointerException e) {
                    LogUtil.e(e);
                }
            } else if(id==R.id.folderTreeLayout){
                try {
                    setLeftWingSelected(false);
                } catch(NullPointerException e) {
                    LogUtil.e(e);
                }
            } else if(id==R.id.recentFolderLayout){
                try {
                    setRightWingSelected(true);
                } catch(NullPointerException e) {
                    LogUtil.e(e);
                }
            } else if(id==R.id.utilityLayout){
                try {
                    setRightWingSelected(false);
                } catch(NullPointerException e) {
                    LogUtil.e(e);
                }
            }
        }

        /**
         * Highlights the chosen header with the accent colour and its underline bar, resets the
         * other header, switches the child, and saves the mode as 0 (shortcut) or 1 (folder tree)
         * in memory and in preferences.
         */
        private void setLeftWingSelected(boolean shortcutSelect){
            if(leftTreeSwitcher==null)
                return;

            if(shortcutSelect){
                shortcutTextView.setTextColor(accentColor);
                shortcutBarView.setVisibility(View.VISIBLE);
                folderTreeTextView.setTextColor(defaultTextColors);
                folderTreeBarView.setVisibility(View.INVISIBLE);
                leftTreeSwitcher.setDisplayedChild(0);
                AppSettings.getInstance().leftWingMode = 0;
                AppPrefs.setIntPref(ScrollableTabActivity.this, "pref_leftwing_display_type", AppSettings.getInstance().leftWingMode);
            } else {
                shortcutTextView.setTextColor(defaultTextColors);
                shortcutBarView.setVisibility(View.INVISIBLE);
                folderTreeTextView.setTextColor(accentColor);
                folderTreeBarView.setVisibility(View.VISIBLE);
                leftTreeSwitcher.setDisplayedChild(1);
                AppSettings.getInstance().leftWingMode = 1;
                AppPrefs.setIntPref(ScrollableTabActivity.this, "pref_leftwing_display_type", AppSettings.getInstance().leftWingMode);
            }
        }

        /**
         * The right-wing version: mode 0 is recent folders, mode 1 is utilities, saved under its
         * own preference key. It does nothing until the right wing's views exist.
         */
        private void setRightWingSelected(boolean recentSelect){

            if(rightTreeSwitcher==null || recentFolderTextView==null || recentFolderBarView==null)
                return;
            if(recentSelect){
                recentFolderTextView.setTextColor(accentColor);
                recentFolderBarView.setVisibility(View.VISIBLE);

                utilityTextView.setTextColor(defaultTextColors);
                utilityBarView.setVisibility(View.INVISIBLE);

                rightTreeSwitcher.setDisplayedChild(0);
                AppSettings.getInstance().rightWingMode = 0;
                AppPrefs.setIntPref(ScrollableTabActivity.this, "pref_righttwing_display_type", AppSettings.getInstance().rightWingMode);
                // Selecting recent folders scrolls the list to the top and reloads it when
                // FolderSaveState.needRefresh is set, just as happens when the wing is paged into
                // view.
                if(recentPanel!=null){
                    recentPanel.getListView().setSelection(0);
                    if(FolderSaveState.needRefresh){
                        recentPanel.refresh();
                    }
                }
            } else {

                // defaultTextColors comes from the left wing's setup. Until it is set, the recent
                // header keeps its current colour.
                if(defaultTextColors!=null)
                    recentFolderTextView.setTextColor(defaultTextColors);
                recentFolderBarView.setVisibility(View.INVISIBLE);

                utilityTextView.setTextColor(accentColor);
                utilityBarView.setVisibility(View.VISIBLE);

                rightTreeSwitcher.setDisplayedChild(1);
                AppSettings.getInstance().rightWingMode = 1;
                AppPrefs.setIntPref(ScrollableTabActivity.this, "pref_righttwing_display_type", AppSettings.getInstance().rightWingMode);
            }

        }
    }

    /**
     * Dismisses any earlier storage dialog and creates a new one. The selection listener is
     * created once and reused. Selecting an entry opens its folder only if that folder exists and
     * is a directory.
     */
    private void showStorageDialog(){
        try {
            if(storageDialog!=null){
                storageDialog.dismiss();
            }
        } catch (Exception e){
            LogUtil.e(e);
        }

        if(storageSelectListener==null) {
            storageSelectListener = new ResultCallback2<Integer>() {
                @Override
                public void run(Integer index) {
                    if(index!=null){
                        try {
                            File selectedFolder = null;
                            // The index is checked against storageList. The OTG popup entry has no
                            // path and returns early.
                            if(storageList!=null && storageList.size()>index) {
                                StorageItem storageItem = (StorageItem) storageList.get(index);
                                if (storageItem.type == StorageType.OTG_STORAGE_POPUP){
                                    return;
                                }
                                selectedFolder = new File(storageItem.path);
                            }
                            if(selectedFolder!=null && selectedFolder.exists() && selectedFolder.isDirectory()) {
                                openFolder(selectedFolder);
                            }
                        } catch (Exception e){
                            LogUtil.e(e);
                        }
                    }
                }
            };
        }
        storageDialog = new SystemNewDetailDialog(this, storageSelectListener);
        storageDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    private ResultCallback2<Integer> storageSelectListener;

    /**
     * Builds a menu entry for each internal, external or OTG item, tagging each with its position
     * in files. It copies files into storageList so selections can be resolved later, then shows
     * the dialog scrolled to the top.
     */
    public void showStorageList(List files){
        showStorageDialog();

        BitmapDrawable innerIcon = null;
        BitmapDrawable extIcon = null;
        BitmapDrawable otgIcon = null;
        try {
            // Icons use theme code 2 for the light theme. If loading or casting an icon fails, the
            // failure is logged and that icon stays null.
            int theme = 0;
            if(lightTheme){
                theme = 2;
            }
            otgIcon = (BitmapDrawable) getResources().getDrawable(DialogHelper2.getOtgStorageIcon(theme));
            innerIcon = (BitmapDrawable) getResources().getDrawable(DialogHelper2.getInnerStorageIcon(theme));
            extIcon = (BitmapDrawable) getResources().getDrawable(DialogHelper2.getExternalStorageIcon(theme));
        } catch (Exception e){
            LogUtil.e(e);
        }

        final ArrayList<MenuItem2> childMenu = new ArrayList<MenuItem2>();
        // OTG popup entries get no menu entry. Their position is still kept, because storageList
        // receives every item of files.
        for(int i=0; i< files.size(); i++){
            StorageItem storageItem = (StorageItem)files.get(i);
            if(storageItem.type == StorageType.INNER_STORAGE){
                childMenu.add(new MenuItem2(i, storageItem.name, getString(R.string.internal_sdcard), storageItem.info, innerIcon, null));
            } else if(storageItem.type == StorageType.EXTERNAL_STORAGE){
                childMenu.add(new MenuItem2(i, storageItem.name, getString(R.string.external_stroage), storageItem.info, extIcon, null));
            } else if(storageItem.type == StorageType.OTG_STORAGE){
                childMenu.add(new MenuItem2(i, storageItem.name, "OTG", storageItem.info, otgIcon, null));
            }
        }
        // The list is created on first use and cleared before each refill, so it always matches
        // the list shown last.
        if(this.storageList==null){
            storageList = new ArrayList();
        } else {
            this.storageList.clear();
        }
        this.storageList.addAll(files);

        storageDialog.setCallback(storageSelectListener);
        storageDialog.setItems(childMenu);
        storageDialog.setTag(null);
        storageDialog.scrollToTop();
        storageDialog.show();
    }
}
