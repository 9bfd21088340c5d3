package org.test.flashtest;

import settings.AppSettings;
import app.storage.StorageItem;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.accessory.AccessoryListLoader;

import org.greenrobot.eventbus.Subscribe;

import app.auth.storage.CabinetPasswordStore;

import listener.ChoiceListener;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.MobileAds;
import com.dalvero.myedit.R;
import com.dalvero.twozerogame.Game2048MainActivity;
import com.renvanix.TransportMainActivity;

import dialog.BiCallback;
import dialog.ResultCallback2;

import app.dropbox.browser.DropboxLauncher;

import favorite.FavoriteDao;
import favorite.FavoriteItem;

import fc.app.FolderCompareWrapperAct;

import help.HelpActivity;

import pelmelix.activities.HiddenZoneActivity;
import pelmelix.activities.SetupPasswordActivity;

import app.filelist3.PopupMenuBuilder;
import app.filelist3.RecentFilesController;
import app.filelist3.StartPageController;

import java.io.DataOutputStream;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import mediascan.MediaScanUtil;

import org.sellatec.app.ApplicationManager;
import org.sellatec.app.ProcessManager;
import org.sellatec.appmgr.DefaultAppTabActivity;
import org.ftp.FTPServerControlActivity;
import org.nornevio.FtpSelectServerActivity;
import org.greenrobot.eventbus.ThreadMode;
import org.jalvovia.ui.HttpServerActivity;
import org.dalvero.appperm.AppPermActivity;
import org.dalvero.zipperplus.photocalendar.PhotoAlbumTabActivity;
import org.test.flashtest.browser.root.RootFileActGroup;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.favorite.FavoriteActivity;
import org.test.flashtest.fingerpainter.FingerPaintListActivity;
import org.test.flashtest.mediafiles.MediaFileListActivity;
import org.test.flashtest.pref.AllPreferences;
import org.test.flashtest.quickshortcut.PermissionMgrShortCutAct;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.sdcardstatus.ui.SDCardStatusActivity;
import org.test.flashtest.serviceback.ServiceHelper2;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.startpage.DropboxPopupAdapter;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.systeminfo.SystemInfoAct;
import org.test.flashtest.systeminfo.SystemNewDetailDialog;
import org.test.flashtest.tutorial.QuickAction;
import org.test.flashtest.util.AbcEditTextUtil;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.ClearCachedUtil;
import org.test.flashtest.util.ClickUtil;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.CommonUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NetworkChecker;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.admob.AdmobUtil;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.util.otg.OTGFileUtils;
import org.test.flashtest.viewer.colorpicker.PhotoColorPickerActivity;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.text.LongText.ActText;
import org.lorvalio.WebDavSelectServerActivity;

import popupmenu.ActionListener;
import app.quickaction.TutorialOverlay;
import popupmenu.PopupEntry;

import prefs.AppPrefs;
import prefs.StoragePaths;

import showcase.ShowcaseListener;

import app.sysinfo.StorageStats;

import tools.AccessoryEditActivity;

import trashcan.activities.RecycleBinActivity;

import app.dialog.AutoSelectDialog;
import app.dialog.DialogHelper2;
import app.dialog.MenuItem2;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Extends PermissionBaseActivity and answers its two hooks, getPermissionMode and
 * getFragmentContainerId. It is the listener passed to setOnClickListener(this) for the tiles and
 * drawer buttons, so those clicks arrive in onClick.
 */
public class StartPageActivity extends PermissionBaseActivity implements View.OnClickListener {
    /**
     * Decides once whether an ad banner may be shown. The background step only reads the network
     * status and whether ad services are enabled. onPostExecute then makes adLayout visible and
     * fills it, or removes it with GONE. The stopped flag both cancels pending work and marks a
     * finished run.
     */
    class AdLoadTask extends CommonTask<Void, Void, Void> {
        boolean adEnabled = false;
        boolean stopped = false;

        /**
         * Looks up the self-ad image and the container in the activity's content and passes them,
         * with adLayout, to AdmobUtil.loadAdmob. Every Throwable is caught and logged, so an ad
         * failure stays inside this method and onPostExecute still sets stopped afterwards.
         */
        private void loadAdmobInto(final LinearLayout adLayout) {
            try {
                // The activity may be closing by the time the post step runs, and in that case its
                // views are left alone.
                if (isFinishing()) { return; }

                ImageView selfAdIv = (ImageView) findViewById(org.dalvero.zipperplus7v2.R.id.selfAdIv);
                ViewGroup adContainerLayout = (ViewGroup) findViewById(org.dalvero.zipperplus7v2.R.id.adContainerLayout);
                AdmobUtil.loadAdmob(StartPageActivity.this, adContainerLayout, adLayout, selfAdIv);
            }
            catch (Throwable e) {
                LogUtil.e(e);
            }
        }

        /**
         * This guard is used by every step: it is true after stopTask or a finished run, after
         * cancel, or once the activity is finishing. A task that outlives its screen therefore
         * touches no views. The other tasks in this class use the same guard.
         */
        private boolean shouldStop() {
            return stopped || isCancelled() || isFinishing();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (shouldStop()) { return null; }
            // NetworkChecker returns a status code and only the two failure codes are tested, so
            // any other status counts as online.
            int result = NetworkChecker.getInstance().CheckStatus(StartPageActivity.this);
            if (result != NetworkChecker.NT_STAT_NOT_CONNECTED && result != NetworkChecker.NT_STAT_ERROR && Util.isEnableGoogleServiceAdmob()) {
                adEnabled = true;
            }
            else {
                adEnabled = false;
            }
            // Runs whether or not ads are enabled, so the tablet check is done on every run that
            // gets past the first guard.
            AdmobUtil.checkTablet(StartPageActivity.this);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Checked again because the task may have been stopped, or the activity closed, while
            // the background step ran.
            if (shouldStop()) { return; }
            LinearLayout adLayout = (LinearLayout) findViewById(org.dalvero.zipperplus7v2.R.id.adLayout);

            if (adEnabled) {
                adLayout.setVisibility(View.VISIBLE);
                loadAdmobInto(adLayout);
            }
            else {
                adLayout.setVisibility(View.GONE);
            }
            // Marks the run as done: later stopTask calls become no-ops and shouldStop reports
            // true.
            stopped = true;
        }

        /**
         * Idempotent. The first call sets stopped and asks for cancellation with cancel(false),
         * which does not interrupt work already running. Later calls do nothing.
         */
        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }
    }

    /**
     * Adapter for the side drawer's tool list. It keeps its own copy of the items, so the caller
     * may reuse or clear its list. Each item must be a ListPopupTextIconAdapter.PopupItem, because
     * getView casts to that type.
     */
    public class DrawerListAdapter extends BaseAdapter {
        List items;
        private LayoutInflater inflater;
        private int highlightColor;

        public DrawerListAdapter(Context context, List items) {
            this.items = new ArrayList();
            this.items.addAll(items);
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The highlight is the theme's accent color after ColorUtil.applyAlphaColor with 90.
            // It is used as the background span of selected rows.
            highlightColor = ColorUtil.getAccentColor(context);
            highlightColor = ColorUtil.applyAlphaColor(highlightColor, 90);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions yield null instead of throwing. getView skips a null item and
            // leaves the row as it was inflated or recycled.
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. The drawer's click listener works from the position and the
            // item's flag, not from this id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup v;
            DrawerViewHolder holder;

            // Holder pattern. A new row is inflated without attaching it to parent, because the
            // ListView attaches it, and the holder is stored as its tag. A recycled row gets its
            // holder back from that tag.
            if (convertView == null) {
                v = (ViewGroup) inflater.inflate(org.dalvero.zipperplus7v2.R.layout.start_page_drawer_listitem, parent, false);
                holder = new DrawerViewHolder();
                holder.title = (TextView) v.findViewById(org.dalvero.zipperplus7v2.R.id.titleTv);
                holder.icon = (ImageView) v.findViewById(org.dalvero.zipperplus7v2.R.id.iconIv);

                v.setTag(holder);
            }
            else {
                v = (ViewGroup) convertView;
                holder = (DrawerViewHolder) convertView.getTag();
            }
            ListPopupTextIconAdapter.PopupItem item = (ListPopupTextIconAdapter.PopupItem) getItem(position);
            if (item != null) {
                // With drawerAdsHelper set, a selected item gets two spans over its whole text: a
                // background span in the highlight color, and a white text span in light theme or
                // a black one in dark theme. Unselected items, and every item when there is no
                // helper, get plain text.
                if (drawerAdsHelper != null) {
                    TextView tv = holder.title;
                    if (item.selected) {
                        Spannable WordtoSpan = new SpannableString(item.text);
                        WordtoSpan.setSpan(new BackgroundColorSpan(highlightColor), 0, item.text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        if (lightTheme) {
                            WordtoSpan.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, item.text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        else {
                            WordtoSpan.setSpan(new ForegroundColorSpan(0xFF000000), 0, item.text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        tv.setText(WordtoSpan);
                    }
                    else {
                        tv.setText(item.text);
                    }
                }
                else {
                    holder.title.setText(item.text);
                }
                // An iconRes of 0 or less clears the image, so a recycled row does not keep the
                // icon of the item it showed before.
                if (item.iconRes > 0) {
                    holder.icon.setImageResource(item.iconRes);
                }
                else {
                    holder.icon.setImageBitmap(null);
                }
            }
            return v;
        }
    }

    /**
     * Holds the two child views of a drawer row, so getView does not search the view tree again
     * for recycled rows.
     */
    class DrawerViewHolder {
        private TextView title;
        private ImageView icon;
    }

    /**
     * Shows a cancelable spinner, tests for root in the background and then opens the root file
     * browser, first toasting a warning if no root was found. Cancelling the spinner stops the
     * task, and a stopped task opens nothing.
     */
    private class RootCheckTask extends CommonTask<Void, Void, Void> {
        boolean stopped = false;
        boolean rooted = false;
        private ProgressDialog progressDialog;

        /**
         * Looks for a fixed package file under /system/app. A SecurityException or any other error
         * is logged and treated as absent.
         */
        private boolean hasSuperuserApk() {
            try {
                return new File("/system/app/Superuser.apk").exists();
            }
            catch (Exception e) {
                LogUtil.e(e);
            }
            return false;
        }

        /**
         * The checks short-circuit from cheapest to costliest: the build tag string, then one file
         * lookup, and only when both fail, the spawning of a su process.
         */
        private boolean isRooted() {
            return isTestKeys() || hasSuperuserApk() || isSuAvailable();
        }

        /**
         * Starts su, sends an echo and an exit command on its standard input, and waits for it to
         * end. Root is reported only when the exit code is 0. If su cannot be started, exec throws
         * and the result is false.
         */
        private boolean isSuAvailable() {
            Process process = null;
            DataOutputStream os = null;
            try {
                process = Runtime.getRuntime().exec("su");

                os = new DataOutputStream(process.getOutputStream());
                os.writeBytes("echo hello!\n");
                os.writeBytes("exit\n");
                os.flush();

                try {
                    // waitFor blocks until the shell exits. An interrupt while waiting counts as
                    // not rooted.
                    process.waitFor();
                    return process.exitValue() == 0;
                }
                catch (InterruptedException e) {
                    LogUtil.e(e);
                    return false;
                }
            }
            catch (Exception e) {
                LogUtil.e(e);
                return false;
            }
            finally {
                if (os != null) {
                    try {
                        os.close();
                    }
                    catch (Exception e) {
                    }
                }
                // wait up to about 3 seconds for the shell to exit, then destroy it
                if (process != null) {
                    // Time is counted in sleep steps, not measured, so 3000 / 10 gives at most 300
                    // polls. exitValue throws IllegalThreadStateException while the process runs:
                    // a throw means sleep and poll again, a return means it has ended. On the
                    // normal path waitFor has already returned, so the first poll ends the loop.
                    // The polling matters when an exception left the shell running.
                    int waitTimeout = 3000;
                    int sleepTime = 10;
                    boolean timeout = false;
                    int counter = 0;
                    while (!timeout) {
                        // On the pass where counter reaches 3000, the process is destroyed and
                        // timeout is set. That pass is the last one, whatever exitValue then
                        // reports.
                        if (counter >= waitTimeout) {
                            timeout = true;
                            try {
                                process.destroy();
                            }
                            catch (Exception e) {
                                LogUtil.e(e);
                            }
                        }
                        try {
                            process.exitValue();
                            timeout = true;
                        }
                        catch (IllegalThreadStateException e) {
                            try {
                                Thread.sleep(sleepTime);
                            }
                            catch (InterruptedException ignore) {
                            }
                        }
                        counter += sleepTime;
                    }
                    // Streams are closed and destroy is called again on every path. Errors here
                    // are ignored because the result is already decided.
                    try {
                        process.getInputStream().close();
                        process.getErrorStream().close();
                        process.destroy();
                    }
                    catch (Exception e) {
                    }
                }
            }
        }

        private boolean isTestKeys() {
            // Build.TAGS is checked for null before use. A tag string containing test-keys counts
            // as rooted.
            String tags = Build.TAGS;
            return (tags != null && tags.contains("test-keys"));
        }

        private boolean shouldStop() {
            return stopped || isCancelled() || isFinishing();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A task stopped before it started shows no dialog, so onPostExecute later finds
            // progressDialog null.
            if (shouldStop()) { return; }

            progressDialog = ProgressDialogX.createProgressDialog(StartPageActivity.this);
            progressDialog.setMessage(getString(org.dalvero.zipperplus7v2.R.string.msg_wait_a_moment));
            progressDialog.setIndeterminate(true);

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            // Cancelling the dialog with back or an outside touch stops the task, and
            // onPostExecute then skips opening the browser.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    stopTask();
                }
            });
            progressDialog.show();
        }

        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (shouldStop()) { return null; }
            // Stores the result for onPostExecute, which reads it only if the task was not stopped
            // meanwhile.
            rooted = isRooted();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // The dialog is closed before the stop check, so it goes away even when the task
                // was stopped. dismiss can throw if the window is already gone, and that is only
                // logged.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
            catch (Exception e) {
                LogUtil.e(e);
            }

            if (shouldStop()) { return; }
            // Not being rooted only adds a short toast. RootFileActGroup is opened in both cases.
            if (!rooted) {
                ToastUtil.show(StartPageActivity.this, StartPageActivity.this.getString(org.dalvero.zipperplus7v2.R.string.msg_not_rooted_device), Toast.LENGTH_SHORT);
            }
            Intent i = new Intent(StartPageActivity.this, RootFileActGroup.class);
            StartPageActivity.this.startActivity(i);
        }

    }

    /**
     * First step after storage access is granted. It shows a non-cancelable spinner, refreshes
     * StorageStats and computes the storage texts. In onPostExecute it runs initAfterPermission,
     * fills the storage bars and re-applies the language. It also sets storageScanned, which
     * switches several tiles to their ListPopupWindow forms.
     */
    private class ScanStorageTask extends CommonTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private StorageStatTask storageStatTask;
        private boolean stopped = false;
        private boolean hasError = false;
        /**
         * Stays empty unless the scan threw an exception with a non-null message. onPostExecute
         * shows it only in that case.
         */
        private String errorMessage = "";

        private boolean shouldStop() {
            return stopped || isCancelled() || isFinishing();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (shouldStop()) { return; }

            // Creating or showing the dialog can fail, for example while the window is going away.
            // The failure is logged and progressDialog may stay null, which onPostExecute allows
            // for.
            try {
                progressDialog = ProgressDialogX.createProgressDialog(StartPageActivity.this);
                progressDialog.setMessage(getString(org.dalvero.zipperplus7v2.R.string.msg_wait_a_moment));
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            catch (Exception e) {
                LogUtil.e(e);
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
            if (shouldStop()) { return null; }
            try {
                // Refreshes the cached storage figures that StorageStatTask then reads through
                // getTotalSpace, getFreeSpace, getAppTotal and getAppFree.
                StorageStats.refresh();

                // A StorageStatTask is used here as a plain helper. Its doInBackground is called
                // directly in this step and its onPostExecute later from this task's
                // onPostExecute, so it is never started as a task of its own.
                storageStatTask = new StorageStatTask();
                storageStatTask.doInBackground((Void) null);
            }
            catch (Exception e) {
                LogUtil.e(e);
                // Only an exception with a message becomes a toast. One with a null message is
                // just logged.
                if (StringUtils.isNotNull(e.getMessage())) {
                    hasError = true;
                    errorMessage = e.getMessage();
                }
            }
            // Set even when the scan failed. From then on the click handlers for tools, cloud, FTP
            // and favorites use their ListPopupWindow versions.
            storageScanned = true;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // Only a dialog that is still showing is dismissed. A dialog that failed to be
                // created leaves progressDialog null.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            catch (Exception e) {
                LogUtil.e(e);
            }

            if (shouldStop()) { return; }
            if (hasError && StringUtils.isNotNull(errorMessage)) {
                ToastUtil.show(StartPageActivity.this, errorMessage, Toast.LENGTH_LONG);
            }
            try {
                // initAfterPermission runs first and sets up the pager and startup state. The stat
                // task's post step then writes the bars and texts through fields that may still be
                // null if page 0 has not been instantiated yet; StorageStatTask checks each one.
                // The language is applied last. All three calls share one try, so an exception
                // skips the rest.
                initAfterPermission();
                storageStatTask.onPostExecute(null);

                Util.changeLanguage(StartPageActivity.this);
            }
            catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Two-page adapter for viewPager. Page 0 is the start page itself, and page 1 is a narrower
     * page whose selection the listener in initPager turns into opening storage. Its save and
     * restore methods keep no state.
     */
    private class StartPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        public StartPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * Page 0 layout: with a light theme, appTheme 3 selects the fx layout and any other value
         * the light layout; a dark theme uses the default layout. Position 1 uses the right-wing
         * layout. getCount returns 2, so no other position is asked for.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            View result = null;
            if (position == 0) {
                if (lightTheme) {
                    if (AppSettings.getInstance().appTheme == 3) {
                        result = inflater.inflate(org.dalvero.zipperplus7v2.R.layout.start_page_fx, null);
                    }
                    else {
                        result = inflater.inflate(org.dalvero.zipperplus7v2.R.layout.start_page_light, null);
                    }
                }
                else {
                    result = inflater.inflate(org.dalvero.zipperplus7v2.R.layout.start_page, null);
                }

                // pageView must be assigned before initViews, which reads every widget from it. It
                // must also be set before refreshStorageStats, which returns early while it is
                // null.
                pageView = result;

                // appTheme 3 hands the page to StartPageController and leaves the widget fields
                // null. Every other theme binds the fields, then attaches click listeners (which
                // need those fields), then starts a stats refresh.
                if (AppSettings.getInstance().appTheme == 3) {
                    fxPage = new StartPageController(StartPageActivity.this);
                    fxPage.bindViews(result);
                }
                else {
                    initViews();
                    setClickListeners();
                    refreshStorageStats();
                }

                // The recent files list is bound only when the inflated layout contains recentRv.
                if (result.findViewById(org.dalvero.zipperplus7v2.R.id.recentRv) != null) {
                    recentFilesController = new RecentFilesController(StartPageActivity.this);
                    recentFilesController.bindView(result);
                }
            }
            else if (position == 1) {
                result = inflater.inflate(org.dalvero.zipperplus7v2.R.layout.start_page_rightwing, null);
            }
            ((ViewPager) container).addView(result, 0);
            return result;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        /**
         * Page 1 takes 80% of the pager's width and page 0 the full width.
         */
        @Override
        public float getPageWidth(int position) {
            if (position > 0) {
                return 0.8f;
            }
            return 1.0f;
        }
    }

    /**
     * Computes usage text and percentages for the main storage and the app storage. In this class
     * it is started by refreshStorageStats, and ScanStorageTask also calls its steps directly. A
     * size of -1 from StorageStats means unknown, and a percentage left at -1 means no figure.
     */
    private class StorageStatTask extends CommonTask<Void, Void, Void> {
        boolean stopped = false;
        String sdcardInfo;
        String appInfo;
        int sdcardPercent = -1;
        int appPercent = -1;

        @Override
        protected Void doInBackground(Void... params) {
            if (shouldStop()) { return null; }

            // Each text starts as unavailableText and is replaced only when the size is known.
            String sdcardTotalText = unavailableText;
            long total = StorageStats.getTotalSpace();
            if (total != -1) {
                sdcardTotalText = Formatter.formatFileSize(StartPageActivity.this, total);
            }

            long free = StorageStats.getFreeSpace();
            String sdcardFreeText = unavailableText;
            sdcardInfo = "(" + unavailableText + ")";

            // A usage line needs both values above zero. If total or free is unknown, or free is
            // 0, sdcardInfo keeps the unavailable text and sdcardPercent stays -1.
            if (total > 0 && free > 0) {
                // sdcardFreeText is reassigned here to the formatted used amount. Example: total
                // 64,000,000,000 and free 16,000,000,000 give used 48,000,000,000 and percentage
                // (int)(0.75 * 100) = 75. The text is then the two formatted sizes in parentheses
                // followed by 75%.
                long selfUsed = total - free;
                sdcardFreeText = Formatter.formatFileSize(StartPageActivity.this, selfUsed);
                // The int cast truncates, so 99.9% used is shown as 99.
                int percentage = (int) ((double) selfUsed / (double) total * 100.0);

                sdcardInfo = String.format("(%s/%s) %d%%", sdcardFreeText, sdcardTotalText, percentage);
                sdcardPercent = percentage;
            }

            String appTotalText = unavailableText;
            long appTotal = StorageStats.getAppTotal();
            if (appTotal != -1) {
                appTotalText = Formatter.formatFileSize(StartPageActivity.this, appTotal);
            }
            String appFreeText = unavailableText;
            long appFree = StorageStats.getAppFree();
            // appFreeText is first the formatted free size. It is overwritten with the used size
            // when both app values are positive.
            if (appFree != -1) {
                appFreeText = Formatter.formatFileSize(StartPageActivity.this, appFree);
            }

            appInfo = "(" + unavailableText + ")";
            // Same rule as for the main storage: both values must be above zero to get a
            // percentage and text.
            if (appTotal > 0 && appFree > 0) {
                long selfUsed = appTotal - appFree;
                appFreeText = Formatter.formatFileSize(StartPageActivity.this, selfUsed);
                int percentage = (int) ((double) selfUsed / (double) appTotal * 100.0);

                appInfo = String.format("(%s/%s) %d%%", appFreeText, appTotalText, percentage);
                appPercent = percentage;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (shouldStop()) { return; }

            try {
                // Each view may be null in theme 3 or before page 0 exists, so each is checked on
                // its own. ProgressBar clamps progress into its 0 to max range, so a percentage of
                // -1 shows an empty bar.
                if (appBar != null) {
                    appBar.setMax(100);
                    appBar.setProgress(appPercent);
                }
                if (sdcardBar != null) {
                    sdcardBar.setMax(100);
                    sdcardBar.setProgress(sdcardPercent);
                }
                if (sdcardTv != null) {
                    sdcardTv.setText(getString(org.dalvero.zipperplus7v2.R.string.startpage_sdcard) + sdcardInfo);
                }
                if (appTv != null) {
                    appTv.setText(getString(org.dalvero.zipperplus7v2.R.string.startpage_application) + appInfo);
                }
            }
            catch (Exception e) {
                LogUtil.e(e);
            }
            finally {
                // Set in finally, so even a failed update marks the task finished and later
                // stopTask calls do nothing.
                stopped = true;
            }
        }

        private boolean shouldStop() {
            return stopped || isCancelled() || isFinishing();
        }

        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }
    }

    private static final String updateCheckUrl = "http://updates.example/android/updateChecker.jsp";
    private static final String lastUpdateCheckKey = "LAST_UPDATE_CHECK_TIME_KEY";
    private static final String needUpdateKey = "NEED_UPDATE_KEY";
    private static final String savedServerVersionKey = "SAVED_SERVER_VERSION_KEY";
    /**
     * Static, so it can be read without an instance. It is set true in onCreate and false in
     * onDestroy.
     */
    public static boolean isActive;
    public final int invalidIndex = -1;

    /**
     * Cache of storage roots other than the primary one, built on the first click of the dropdown
     * button. Null means rebuild on the next click, and USB attach and detach set it back to null.
     */
    private Vector externalPaths;
    /**
     * OTG roots copied from AppSettings.otgStorages by the same dropdown click. showOtgDialog
     * reads it, and it is reached only from the storage list that click builds.
     */
    private Vector otgPaths;

    /**
     * Time of the last storage open. openExternalStorage uses it to ignore a second open within
     * one second.
     */
    private long lastPageSwitchTime;
    private QuickAction ftpQuickAction;
    private QuickAction favoriteQuickAction;
    private QuickAction toolsQuickAction;
    private QuickAction dropboxQuickAction;
    /**
     * Popup background built once from the first ListPopupWindow whose default background is a
     * GradientDrawable. Later popups that check for it reuse it.
     */
    private Drawable popupBackground;
    private ScrollView scrollView;
    private DrawerAdsHelper drawerAdsHelper;
    public ActionMode actionMode;
    private ResultCallback2 storageDialogListener;
    private ResultCallback2 sdcardDialogListener;
    private TextView sdcardTv;
    private ProgressBar sdcardBar;
    private LinearLayout sdcardLayout;
    private View favoriteTv;
    private TextView systemTv;
    private TextView appTv;
    private ProgressBar appBar;
    private LinearLayout appLayout;
    private RootCheckTask rootCheckTask;
    private ScanStorageTask scanTask;
    private StorageStatTask storageStatTask;
    private AdLoadTask adTask;
    private SystemNewDetailDialog sdcardDetailDialog;
    private SystemDetailDialog storageDetailDialog;
    private AccessoryListLoader toolsLoader;
    private BroadcastReceiver usbReceiver;
    /**
     * Limits the USB connected message to one per attach: it is set on the first attach event and
     * cleared on detach.
     */
    private AtomicBoolean usbAttached = new AtomicBoolean(false);
    /**
     * Set in onCreate from ThemeUtil before page layouts are inflated. It decides layouts, icon
     * color variants and tints throughout the class.
     */
    private boolean lightTheme = false;
    /**
     * Becomes true once ScanStorageTask has run its background step. From then on several tiles
     * use ListPopupWindow popups instead of QuickAction ones.
     */
    private boolean storageScanned;
    private ViewPager viewPager;
    private RecentFilesController recentFilesController;

    public StartPageActivity() {
        lastPageSwitchTime = 0;
        externalPaths = null;
        otgPaths = null;
    }

    /**
     * Must run after initViews, because every field used here is assigned there. Each view sends
     * its clicks to onClick.
     */
    private void setClickListeners() {
        appLayout.setOnClickListener(this);
        sdcardLayout.setOnClickListener(this);
        systemTv.setOnClickListener(this);
        favoriteTv.setOnClickListener(this);
        downloadTv.setOnClickListener(this);
        aboutTv.setOnClickListener(this);
        systemInfoTv.setOnClickListener(this);
        ftpServerTv.setOnClickListener(this);
        httpServerTv.setOnClickListener(this);
        processMgrTv.setOnClickListener(this);
        sdcardUseTv.setOnClickListener(this);
        defaultAppTv.setOnClickListener(this);
        dropboxLayout.setOnClickListener(this);
        funItemLayout.setOnClickListener(this);
        dropdownButton.setOnClickListener(this);
        rootExplorerTv.setOnClickListener(this);
        recycleBinTv.setOnClickListener(this);
        hiddenZoneTv.setOnClickListener(this);
    }

    private TextView sdcardUseTv;
    private TextView defaultAppTv;
    private TextView dropboxTv;
    private TextView rootExplorerTv;
    private TextView recycleBinTv;
    private TextView hiddenZoneTv;
    private LinearLayout funItemLayout;
    private FloatingActionButton dropdownButton;
    private ViewGroup dropboxLayout;

    /**
     * Reads every start-page widget from pageView, the inflated page 0, not from the activity's
     * content view. It therefore only works after instantiateItem has set pageView.
     */
    private void initViews() {
        scrollView = (ScrollView) pageView.findViewById(R.id.scrollView);

        sdcardTv = (TextView)pageView.findViewById(org.dalvero.zipperplus7v2.R.id.sdcard_tv);
        sdcardBar = (ProgressBar)pageView.findViewById(org.dalvero.zipperplus7v2.R.id.sdcard_pb);
        dropdownButton = (FloatingActionButton)pageView.findViewById(org.dalvero.zipperplus7v2.R.id.dropdownIv);
        appTv = (TextView)pageView.findViewById(org.dalvero.zipperplus7v2.R.id.app_tv);
        appBar = (ProgressBar)pageView.findViewById(org.dalvero.zipperplus7v2.R.id.app_pb);
        appLayout = (LinearLayout)pageView.findViewById(org.dalvero.zipperplus7v2.R.id.app_layout);
        sdcardLayout = (LinearLayout)pageView.findViewById(org.dalvero.zipperplus7v2.R.id.sdcard_layout);
        systemTv = (TextView)pageView.findViewById(org.dalvero.zipperplus7v2.R.id.system_tv);
        favoriteTv = pageView.findViewById(org.dalvero.zipperplus7v2.R.id.favoriate_tv);
        downloadTv = (TextView)pageView.findViewById(org.dalvero.zipperplus7v2.R.id.download_tv);
        aboutTv = (TextView)pageView.findViewById(org.dalvero.zipperplus7v2.R.id.about_tv);
        systemInfoTv = (TextView)pageView.findViewById(org.dalvero.zipperplus7v2.R.id.systeminfo_tv);
        ftpServerTv = (TextView)pageView.findViewById(org.dalvero.zipperplus7v2.R.id.ftpserver_tv);
        httpServerTv = (TextView)pageView.findViewById(org.dalvero.zipperplus7v2.R.id.httpserver_tv);
        processMgrLayout = (ViewGroup)pageView.findViewById(org.dalvero.zipperplus7v2.R.id.processmgr_layout);
        processMgrTv = (TextView)pageView.findViewById(org.dalvero.zipperplus7v2.R.id.processmgr_tv);
        sdcardUseTv = (TextView)pageView.findViewById(org.dalvero.zipperplus7v2.R.id.sdcarduse_tv);
        defaultAppTv = (TextView)pageView.findViewById(org.dalvero.zipperplus7v2.R.id.defaultapp_tv);
        dropboxLayout = (ViewGroup) pageView.findViewById(org.dalvero.zipperplus7v2.R.id.dropbox_layout);
        dropboxTv = (TextView) pageView.findViewById(org.dalvero.zipperplus7v2.R.id.dropbox_tv);
        rootExplorerTv = (TextView) pageView.findViewById(org.dalvero.zipperplus7v2.R.id.rootexplorer_tv);
        recycleBinTv = (TextView) pageView.findViewById(org.dalvero.zipperplus7v2.R.id.recyclebin_tv);
        hiddenZoneTv = (TextView) pageView.findViewById(org.dalvero.zipperplus7v2.R.id.hiddenzone_tv);
        funItemLayout = (LinearLayout) pageView.findViewById(org.dalvero.zipperplus7v2.R.id.funItem_Layout);

        // The cloud tile's label joins the two service names with a comma, matching the two
        // entries its popup offers.
        StringBuilder sb = new StringBuilder();
        sb.append(getString(org.dalvero.zipperplus7v2.R.string.tooltip_dropbox));
        sb.append(", ");
        sb.append(getString(org.dalvero.zipperplus7v2.R.string.tooltip_google_drive));
        dropboxTv.setText(sb.toString());

        // On API 23 and later the process manager row is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            processMgrLayout.setVisibility(View.GONE);
        }

        // The dropdown button starts with an indeterminate progress ring. It is turned off two
        // seconds after initViews, through the view's postDelayed.
        dropdownButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                dropdownButton.setIndeterminate(false);
            }
        }, 2000);

        // One progress tint is used for the light theme and another for the dark one.
        // setProgressTintList exists from API 21, and any failure is logged, leaving the bars with
        // their default tint.
        try {
            int progressColor = lightTheme ? 0xFF444444 : 0xFF56D79B;
            sdcardBar.setProgressTintList(ColorStateList.valueOf(progressColor));
            appBar.setProgressTintList(ColorStateList.valueOf(progressColor));
        }
        catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Picks the DCIM folder to open for a photo favorite. It returns a File to open at once, or
     * null after showing a chooser; in that case choiceListener later receives the chosen path.
     * Fewer than two storage roots, or a finishing activity, return defaultFolder.
     */
    private File chooseDcimFolder(File defaultFolder, final ChoiceListener choiceListener) {
        ArrayList<String> list = new ArrayList<>();
        list.addAll(StorageStats.getStoragePaths(true));

        if (list.size() <= 1) {
            return defaultFolder;
        }
        if (isFinishing()) { return defaultFolder; }

        // Only the first two roots are used. The list is then cleared and refilled with the DCIM
        // folders that exist, so when both exist, paths index 0 is the first root's folder and
        // index 1 the second's.
        File dcimFolder = new File(list.get(0), Environment.DIRECTORY_DCIM);
        File dcimFolderEx = new File(list.get(1), Environment.DIRECTORY_DCIM);

        list.clear();

        boolean exists0 = false;
        boolean exists1 = false;

        if (dcimFolder.exists() && dcimFolder.isDirectory()) {
            list.add(dcimFolder.getAbsolutePath());
            exists0 = true;
        }
        if (dcimFolderEx.exists() && dcimFolderEx.isDirectory()) {
            list.add(dcimFolderEx.getAbsolutePath());
            exists1 = true;
        }

        // Unless both exist: a DCIM folder only on the second root is returned directly, and a
        // folder only on the first root, or none at all, gives defaultFolder.
        if (!(exists0 && exists1)) {
            if (exists1) {
                return dcimFolderEx;
            }
            return defaultFolder;
        }
        // -1 means the index has not been read in this process. It is then loaded from
        // preferences, with 0 as the default, and kept in AppSettings afterwards.
        if (AppSettings.getInstance().dcimFolderIndex == -1) {
            AppSettings.getInstance().dcimFolderIndex = AppPrefs.getIntOr(this, "fb_choosed_dcim_folder", 0);
        }

        final ArrayList<String> paths = list;
        int colorType = 0;
        if (lightTheme) {
            colorType = 2;
        }
        // The two labels follow the order of paths: internal first, external second. colorType 2
        // picks the icon variants for the light theme and 0 those for the dark theme.
        String[] items = {
            getString(org.dalvero.zipperplus7v2.R.string.sdopt_internal_sd_card),
            getString(org.dalvero.zipperplus7v2.R.string.sdopt_external_sd_card),
        };
        int[] iconIds = {
            DialogHelper2.getPhoneSmallIcon(colorType),
            DialogHelper2.getSdCardIcon48(colorType)
        };

        // The remembered index is pre-selected. The callback runs when the user picks an entry.
        AutoSelectDialog.create(this,
            "", // title
            items,
            iconIds,
            AppSettings.getInstance().dcimFolderIndex,
            new ResultCallback2() {
                public void handleResult(Integer result) {
                    // A null result means the chooser closed without a choice, so nothing is saved
                    // or opened.
                    if (result == null) { return; }

                    if (isFinishing()) { return; }

                    int index = result;
                    // The index is checked against paths before it is saved to preferences and
                    // AppSettings, so an out-of-range value is neither stored nor opened.
                    if (index >= 0 && index < paths.size()) {
                        AppPrefs.setIntPref(StartPageActivity.this, "fb_choosed_dcim_folder", result);
                        AppSettings.getInstance().dcimFolderIndex = result;
                        String folder = paths.get(result);
                        choiceListener.onChoice(folder);
                    }
                }

                @Override
                public void run(Object value) {
                    handleResult((Integer) value);
                }
            }
        );
        // null tells the caller that the chooser is open and the listener will do the opening.
        return null;
    }

    /**
     * Same flow as chooseDcimFolder, for the Downloads folder, with its own preference key and its
     * own remembered index in AppSettings.
     */
    private File chooseDownloadFolder(File defaultFolder, final ChoiceListener choiceListener) {
        ArrayList<String> list = new ArrayList<>();
        list.addAll(StorageStats.getStoragePaths(true));

        if (list.size() <= 1) {
            return defaultFolder;
        }

        if (isFinishing()) { return defaultFolder; }

        File dcimFolder = new File(list.get(0), Environment.DIRECTORY_DOWNLOADS);
        File dcimFolderEx = new File(list.get(1), Environment.DIRECTORY_DOWNLOADS);

        list.clear();

        boolean exists0 = false;
        boolean exists1 = false;

        if (dcimFolder.exists() && dcimFolder.isDirectory()) {
            list.add(dcimFolder.getAbsolutePath());
            exists0 = true;
        }
        if (dcimFolderEx.exists() && dcimFolderEx.isDirectory()) {
            list.add(dcimFolderEx.getAbsolutePath());
            exists1 = true;
        }

        if (!(exists0 && exists1)) {
            if (exists1) {
                return dcimFolderEx;
            }
            return defaultFolder;
        }
        if (AppSettings.getInstance().downloadFolderIndex == -1) {
            AppSettings.getInstance().downloadFolderIndex = AppPrefs.getIntOr(this, "fb_choosed_download_folder", 0);
        }

        final ArrayList<String> paths = list;
        int colorType = 0;
        if (lightTheme) {
            colorType = 2;
        }
        String[] items = {
            getString(org.dalvero.zipperplus7v2.R.string.sdopt_internal_sd_card),
            getString(org.dalvero.zipperplus7v2.R.string.sdopt_external_sd_card),
        };
        int[] iconIds = {
            DialogHelper2.getPhoneSmallIcon(colorType),
            DialogHelper2.getSdCardIcon48(colorType)
        };

        AutoSelectDialog.create(this, "", items, iconIds,
            AppSettings.getInstance().downloadFolderIndex,
            new ResultCallback2() {
                public void handleResult(Integer result) {
                    if (result == null) { return; }

                    if (isFinishing()) { return; }

                    int index = result;
                    if (index >= 0 && index < paths.size()) {
                        AppPrefs.setIntPref(StartPageActivity.this, "fb_choosed_download_folder", result);
                        AppSettings.getInstance().downloadFolderIndex = result;
                        String folder = paths.get(result);
                        choiceListener.onChoice(folder);
                    }
                }

                @Override
                public void run(Object value) {
                    handleResult((Integer) value);
                }
            }
        );

        return null;
    }

    private void clearCache() {
        // The callback gets a Boolean result and a message, and only a non-empty message is shown.
        // The toast goes through runOnUiThread, so it works whichever thread delivers the result.
        ClearCachedUtil.clearAllCache(new BiCallback() {
            @Override
            public void onResult(Object result, Object msg) {
                showClearResult((Boolean) result, (String) msg);
            }

            void showClearResult(Boolean result, final String msg) {
                if (isFinishing()) { return; }
                if (StringUtils.isNotNull(msg)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(StartPageActivity.this, msg, Toast.LENGTH_LONG);
                        }
                    });
                }
            }
        });
    }

    /**
     * Maps a tool action id from the drawer, the tools popup or the tools QuickAction to a screen
     * or command. Ids 14 and 27 open companion packages by component name when installed and
     * otherwise offer their store page. Ids 19 and 21 ask first, and 100 opens the tool list
     * editor. Ids with no branch are ignored.
     */
    private void handleToolAction(int actionId) {
        if (actionId == 11) {
            Intent i = new Intent(this, PhotoAlbumTabActivity.class);
            startActivity(i);
        }
        else if (actionId == 14) {
            // Checks whether the companion package is installed. If it is not, a dialog offers to
            // open its store page.
            boolean result = Util.findPackage(this, "org.dalvero.photomap");
            if (!result) {
                LogUtil.d("Zipper", "not found photo map");

                AlertDialog.Builder b = new RoundCornerAlertBuilder(this).setTitle(org.dalvero.zipperplus7v2.R.string.notice_caption).setMessage(org.dalvero.zipperplus7v2.R.string.msg_no_install_photomap);
                b.setIcon(android.R.drawable.ic_menu_help);
                // Both buttons share this listener and only BUTTON_POSITIVE acts, so the ignore
                // button just closes the dialog.
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Uri uri = Uri.parse("market://details?id=org.dalvero.photomap");
                            Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                // FLAG_ACTIVITY_NO_HISTORY keeps the store screen out of the back
                                // stack once the user leaves it.
                                goMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                StartPageActivity.this.startActivity(goMarket);
                            }
                            catch (ActivityNotFoundException e) {
                                ToastUtil.show(StartPageActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListeners = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                };
                b.setPositiveButton(org.dalvero.zipperplus7v2.R.string.go_market_btn, positiveListener);
                b.setNegativeButton(org.dalvero.zipperplus7v2.R.string.ignore_btn, positiveListener);
                b.setOnCancelListener(cancelListeners);

                // This icon replaces the one set when the builder was created: variant 2 for the
                // light theme, 0 otherwise.
                int icon = DialogHelper2.getInfoIcon(0);
                if (ThemeUtil.isUsingLightTheme(this)) {
                    icon = DialogHelper2.getInfoIcon(2);
                }
                b.setIcon(icon);
                b.show();
            }
            else {
                // Launches the companion package's activity by explicit component and passes a
                // boolean extra. If that component is missing, the exception message is toasted
                // when there is one.
                try {
                    Intent i = new Intent();
                    ComponentName c = new ComponentName("org.dalvero.photomap",
                        "org.dalvero.zipperplus.photomap.PhotoMap2");
                    i.setComponent(c);
                    i.putExtra("extra_no_advertise", true);
                    startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    LogUtil.e(e);
                    if (StringUtils.isNotNull(e.getMessage())) {
                        ToastUtil.show(this, e.getMessage(), Toast.LENGTH_LONG);
                    }
                }
            }
        }
        else if (actionId == 15) {
            Intent i = new Intent(this, ImagePreViewActivity.class);
            startActivity(i);
        }
        else if (actionId == 16) {
            AbcEditTextUtil.openTextEditor(this);
        }
        else if (actionId == 17) {
            Intent i = new Intent(this, ComicViewerFastActivity.class);
            startActivity(i);
        }
        else if (actionId == 20) {
            Intent i = new Intent(this, ActText.class);
            startActivity(i);
        }
        else if (actionId == 18) {
            // MediaScanUtil.confirmAndScan asks first and then scans.
            MediaScanUtil.confirmAndScan(this);
        }
        else if (actionId == 19) {
            String title = getString(org.dalvero.zipperplus7v2.R.string.warning);
            String msg = getString(org.dalvero.zipperplus7v2.R.string.clear_cache_warn);

            // Caches are cleared only after the user answers yes in the warning dialog.
            DialogHelper2.showYesNoDialog(this, title, msg, new ResultCallback2() {
                public void handleResult(Boolean yes) {
                    if (yes) {
                        clearCache();
                    }
                }

                @Override
                public void run(Object value) {
                    handleResult((Boolean) value);
                }
            });
        }
        else if (actionId == 21) {
            // The notice is shown until the user confirms with the do-not-show-again box ticked.
            // The flag then goes both to AppSettings and to preferences, so later launches skip
            // it. The one-element array lets the dialog write the box state and the callback read
            // it.
            if (!AppSettings.getInstance().transportPromptShown) {
                final boolean[] check = new boolean[1];

                DialogHelper2.showOptionsDialog(this,
                    getString(org.dalvero.zipperplus7v2.R.string.notice_caption),
                    getString(org.dalvero.zipperplus7v2.R.string.msg_exp_file_transport_act),
                    getString(org.dalvero.zipperplus7v2.R.string.noMoreSee_cb),
                    check, true,
                    new ResultCallback2() {
                        public void handleResult(Boolean yes) {
                            // Only a yes opens the transport screen; a null or negative result
                            // does nothing.
                            if (yes != null && yes) {
                                if (check[0]) {
                                    AppSettings.getInstance().transportPromptShown = true;
                                    AppPrefs.setBooleanPref(StartPageActivity.this, "pref_checked_msg_transport_act", true);
                                }
                                Intent in = new Intent(StartPageActivity.this, TransportMainActivity.class);
                                StartPageActivity.this.startActivity(in);
                            }
                        }

                        @Override
                        public void run(Object value) {
                            handleResult((Boolean) value);
                        }
                    }
                );
            }
            else {
                Intent in = new Intent(this, TransportMainActivity.class);
                StartPageActivity.this.startActivity(in);
            }
        }
        else if (actionId == 22) {
            Intent in = new Intent(this, FolderCompareWrapperAct.class);
            startActivity(in);
        }
        else if (actionId == 23) {
            Intent i = new Intent(this, PhotoColorPickerActivity.class);
            startActivity(i);
        }
        else if (actionId == 24) {
            Intent i = new Intent(this, FingerPaintListActivity.class);
            startActivity(i);
        }
        else if (actionId == 27) {
            boolean result = Util.findPackage(this, "org.dalvero.purchasedapp");
            if (!result) {
                LogUtil.d("Zipper", "not found photo map");
                AlertDialog.Builder b = new RoundCornerAlertBuilder(this).setTitle(org.dalvero.zipperplus7v2.R.string.notice_caption).setMessage(org.dalvero.zipperplus7v2.R.string.msg_no_install_paidapps);
                b.setIcon(android.R.drawable.ic_menu_help);

                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Uri uri = Uri.parse("market://details?id=org.dalvero.purchasedapp");
                            Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                goMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                StartPageActivity.this.startActivity(goMarket);
                            }
                            catch (ActivityNotFoundException e) {
                                ToastUtil.show(StartPageActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListeners = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                };
                b.setPositiveButton(org.dalvero.zipperplus7v2.R.string.go_market_btn, positiveListener);
                b.setNegativeButton(org.dalvero.zipperplus7v2.R.string.ignore_btn, positiveListener);
                b.setOnCancelListener(cancelListeners);

                int icon = DialogHelper2.getInfoIcon(0);
                if (ThemeUtil.isUsingLightTheme(this)) {
                    icon = DialogHelper2.getInfoIcon(2);
                }
                b.setIcon(icon);
                b.show();
            }
            else {
                Intent i = new Intent();
                ComponentName c = new ComponentName("org.dalvero.purchasedapp",
                    "org.dalvero.purchasedapp.PurchaseMainActivity");
                i.setComponent(c);
                i.putExtra("extra_no_advertise", true);
                startActivity(i);
            }
        }
        else if (actionId == 28) {
            // API 23 and later get the permission activity; older versions get the shortcut
            // activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent i = new Intent(this, AppPermActivity.class);
                startActivity(i);
            }
            else {
                Intent i = new Intent(this, PermissionMgrShortCutAct.class);
                startActivity(i);
            }

        }
        else if (actionId == 29) {
            Intent i = new Intent(this, Game2048MainActivity.class);
            startActivity(i);
        }
        else if (actionId == 100) { // tool action edit
            Intent in = new Intent(this, AccessoryEditActivity.class);
            // Opened for a result. onActivityResult reloads the drawer list when the editor
            // returns RESULT_OK.
            startActivityForResult(in, REQ_DRAWER_APP_EDIT);

            // The cached tools popup is dropped, so the next click builds it again from the edited
            // list.
            if (toolsQuickAction != null) {
                toolsQuickAction.dismiss();
                toolsQuickAction = null;
            }
        }
    }

    /**
     * Leaves the start page, clearing the startPageActive flag first. If the background service is
     * available, the activity only finishes. Otherwise, when LollipopFileUtils.isAndroid10() is
     * true, it finishes, moves the task to the back and calls CommonUtil.systemExit. In the
     * remaining case it calls systemExit first and finishes only when that returns false.
     */
    private void finishApp() {
        LogUtil.d("StartPageActivity", "__finishThisActivity");
        ImageViewerApp.startPageActive.set(false);
        if (ServiceHelper2.isServiceAvailable()) {
            LogUtil.d("StartPageActivity", "isServiceActive() is true");
            finish();
        }
        else {
            if (LollipopFileUtils.isAndroid10()) {
                finish();
                try {
                    moveTaskToBack(true);
                }
                catch (Exception e) {
                    LogUtil.e(e);
                }
                CommonUtil.systemExit(StartPageActivity.this);
            }
            else {
                if (!CommonUtil.systemExit(StartPageActivity.this)) {
                    finish();
                }
            }
        }
    }

    /**
     * Permission hint banner, shown below the toolbar. A non-null reference keeps
     * showPermissionHint from building another.
     */
    private PopupWindow loadingPopup;
    /**
     * Toolbar set in onCreate. It also serves as the post target and anchor for the permission
     * banner.
     */
    private Toolbar toolbarView;

    /**
     * The reference is cleared only when the popup was showing. showPermissionHint builds a new
     * banner only while the reference is null.
     */
    private void dismissLoadingPopup() {
        try {
            if (loadingPopup != null && loadingPopup.isShowing()) {
                loadingPopup.dismiss();
                loadingPopup = null;
            }
        }
        catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Prepares a fresh SystemNewDetailDialog for showStorageList, dismissing any open one first.
     * The result listener is built once and reused by every later dialog.
     */
    private void showSdcardDialog() {
        try {
            if (sdcardDetailDialog != null) {
                sdcardDetailDialog.dismiss();
            }
        }
        catch (Exception e) {
            LogUtil.e(e);
        }

        if (sdcardDialogListener == null) {
            sdcardDialogListener = new ResultCallback2() {
                // The index refers to storageItems, which showStorageList refills before every
                // show, so it matches the rows of the dialog being shown.
                public void handleResult(Integer result) {
                    if (result == null) {
                        return;
                    }
                    int index = result;
                    File file = null;
                    try {
                        // size() > index bounds the index from above. An item of type
                        // OTG_STORAGE_POPUP opens the OTG drive dialog instead of a folder.
                        if (storageItems != null && storageItems.size() > index) {
                            StorageItem item = (StorageItem) storageItems.get(result);
                            if (item.type == StorageItem.StorageType.OTG_STORAGE_POPUP) {
                                showOtgDialog();
                                return;
                            }
                            file = new File(item.path);
                        }

                        // Only an existing directory is opened; any other choice closes the dialog
                        // without action.
                        if (file != null && file.exists() && file.isDirectory()) {
                            openFolder(file.getAbsolutePath());
                        }
                    }
                    catch (Exception e) {
                        LogUtil.e(e);
                    }
                }

                @Override
                public void run(Object value) {
                    handleResult((Integer) value);
                }
            };
        }

        sdcardDetailDialog = new SystemNewDetailDialog(this, sdcardDialogListener);
        // Window.requestFeature has to come before the dialog's content is set. It is therefore
        // called right after construction, before showStorageList fills and shows the dialog.
        sdcardDetailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    private View pageView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    ListView drawerListView;
    /**
     * Null until the drawer is first opened. onDrawerOpened uses that to decide whether to load
     * the items or just scroll to the top.
     */
    DrawerListAdapter drawerAdapter;
    private View drawerEditButton;
    private View drawerCloseButton;
    private List storageItems;
    private ImageView drawerUpIcon;
    /**
     * Spinner shown while loadDrawerItems waits for the tool list.
     */
    private ProgressBar drawerLoadingBar;

    /**
     * Request code for the password setup screen. It is distinct from REQ_EXTERNAL_STORAGE (1) and
     * REQ_DRAWER_APP_EDIT (2), so onActivityResult can tell the three apart.
     */
    private static final int SETUP_PASSWORD = 200;
    private StartPageController fxPage;
    private Menu optionsMenu;
    private ViewGroup processMgrLayout;
    private TextView processMgrTv;
    private TextView downloadTv;
    private TextView aboutTv;
    private TextView systemInfoTv;
    private TextView ftpServerTv;
    private TextView httpServerTv;

    /**
     * Shows the drawer spinner and loads the tool list through AccessoryListLoader. When the list
     * arrives, PopupMenuBuilder turns it into PopupItems and a new DrawerListAdapter is installed.
     * A null list only hides the spinner and keeps the previous adapter.
     */
    private void loadDrawerItems() {
        drawerLoadingBar.setVisibility(View.VISIBLE);
        AccessoryListLoader searcher = new AccessoryListLoader(this);
        searcher.startLoading(new ChoiceListener() {
            @Override
            public void onChoice(Object params) {
                handleDrawerItems((List) params);
            }

            void handleDrawerItems(List folderList) {
                // The load may finish after the activity has started closing, and then the views
                // are left alone.
                if (isFinishing()) {
                    return;
                }
                drawerLoadingBar.setVisibility(View.GONE);

                if (folderList != null) {
                    List items = new ArrayList();
                    PopupMenuBuilder menuBuilder = new PopupMenuBuilder();

                    menuBuilder.buildPopupItems(StartPageActivity.this, lightTheme, folderList, items);

                    drawerAdapter = new DrawerListAdapter(StartPageActivity.this, items);
                    drawerListView.setAdapter(drawerAdapter);
                    drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView parent, View view, int position, long id) {
                            // A tap passes the item's flag to handleToolAction as its action id.
                            if (position >= 0 && position < drawerAdapter.getCount()) {
                                ListPopupTextIconAdapter.PopupItem item = (ListPopupTextIconAdapter.PopupItem) drawerAdapter.getItem(position);
                                handleToolAction(item.flag);
                            }
                        }
                    });
                    // A new list starts at the top, so the scroll-to-top icon is hidden.
                    drawerListView.setSelectionFromTop(0, 0);
                    drawerUpIcon.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Popup widths are computed on the first show and kept: 70% of the screen width for FTP,
     * favorites and tools, and 80% for the cloud popup. On a screen 1080 px wide that is 756 px
     * and 864 px.
     */
    private int ftpPopupWidth = 0;
    private int dropboxPopupWidth = 0;
    private int favoritePopupWidth = 0;
    private int toolsPopupWidth = 0;

    /**
     * Placeholder for unknown sizes. onCreate replaces it with the localized string before any
     * stats task runs.
     */
    private String unavailableText = "unavailable";
    private static final int REQ_EXTERNAL_STORAGE = 1;
    private static final int REQ_DRAWER_APP_EDIT = 2;

    /**
     * QuickAction form of the cloud popup, used while storageScanned is false. Entry ids 30 and 31
     * arrive as actionId in the select listener.
     */
    private void initDropboxQuickAction() {
        PopupEntry dropboxPi = new PopupEntry(30, getString(org.dalvero.zipperplus7v2.R.string.tooltip_dropbox), getResources().getDrawable(org.dalvero.zipperplus7v2.R.drawable.dropbox_32_2));
        PopupEntry googleDrivePi = new PopupEntry(31, getString(org.dalvero.zipperplus7v2.R.string.tooltip_google_drive), getResources().getDrawable(org.dalvero.zipperplus7v2.R.drawable.google_drive_32_2));
        googleDrivePi.setSelectable(true);
        dropboxPi.setSelectable(true);

        dropboxQuickAction = new QuickAction(this, 0);
        dropboxQuickAction.addItem(dropboxPi);
        dropboxQuickAction.addItem(googleDrivePi);

        dropboxQuickAction.setOnItemSelectListener(new QuickAction.OnItemSelectListener() {
            @Override
            public void onItemSelected(final QuickAction source, final int pos, int actionId) {
                PopupEntry item = dropboxQuickAction.getItem(pos);
                if (actionId == 30) {
                    DropboxLauncher.launch(StartPageActivity.this);
                    dropboxQuickAction.dismiss();
                }
                else if (actionId == 31) {
                    Util.openGoogleDrive(StartPageActivity.this);
                    dropboxQuickAction.dismiss();
                }
            }
        });

        dropboxQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * ListPopupWindow form of the cloud popup. The click position matches the order in which the
     * two items are added.
     */
    private void showDropboxPopup(final View anchor) {
        ArrayList<DropboxPopupAdapter.PopupItem> items = new ArrayList<>();

        items.add(new DropboxPopupAdapter.PopupItem(getString(org.dalvero.zipperplus7v2.R.string.tooltip_dropbox)));
        items.add(new DropboxPopupAdapter.PopupItem(getString(org.dalvero.zipperplus7v2.R.string.tooltip_google_drive), org.dalvero.zipperplus7v2.R.drawable.sign_with_google));

        DropboxPopupAdapter adapter = new DropboxPopupAdapter(this, items);

        int width = dropboxPopupWidth;
        if (width == 0) {
            width = (int) (ScreenUtil.getScreenWidth(this) * 0.8);
        }

        final ListPopupWindow popup = new ListPopupWindow(this);
        popup.setAdapter(adapter);
        // WRAP_CONTENT is only a first value. When width is positive, setContentWidth below sets
        // the width from the content width plus the background's padding.
        popup.setWidth(ListPopupWindow.WRAP_CONTENT);
        popup.setHeight(ListPopupWindow.WRAP_CONTENT);
        popup.setAnchorView(anchor);
        popup.setModal(true);

        // The default background is replaced only when it is a GradientDrawable. The replacement
        // is built once and cached in popupBackground for the popups that check for it. A failure
        // is logged and the default background stays.
        try {
            Drawable b = popup.getBackground();
            if (b instanceof GradientDrawable) {
                if (popupBackground == null) {
                    popupBackground = UIControlUtil.getPopupBackgroundDrawable(this, b);
                }
                if (popupBackground != null) {
                    popup.setBackgroundDrawable(popupBackground);
                }
            }
        }
        catch (Exception e) {
            LogUtil.e(e);
        }

        if (width > 0) {
            dropboxPopupWidth = width;
            popup.setContentWidth(width);
        }
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
                if (position == 0) {
                    DropboxLauncher.launch(StartPageActivity.this);
                }
                else if (position == 1) {
                    Util.openGoogleDrive(StartPageActivity.this);
                }
                popup.dismiss();
            }
        });

        popup.show();
    }

    /**
     * QuickAction form of the favorites popup. It is built once and kept until onResume clears it
     * after init. It reads all favorites, sorts them by the user's order, and adds one entry per
     * favorite plus an edit entry. The selection listener works from each entry's category.
     */
    private void initFavoriteQuickAction() {
        if (favoriteQuickAction != null) { return; }

        FavoriteDao dao = new FavoriteDao(ImageViewerApp.favoriteDb);
        Vector favorites = dao.getFavorites(0, 0);
        // The database read may take long enough for the activity to start closing. Each check
        // stops before any popup is built.
        if (isFinishing()) {
            return;
        }

        FavoriteActivity.sortByPreferenceOrder(favorites);

        if (isFinishing()) {
            return;
        }

        favoriteQuickAction = new QuickAction(this, 1);

        for (int i = 0; i < favorites.size(); i++) {
            FavoriteItem item = (FavoriteItem) favorites.get(i);
            PopupEntry pi = null;

            // Negative ids mark built-in entries: -1 is photos with category 1 and -2 is music
            // with category 2. Any id of 0 or more is a folder with category 3.
            if (item.id < 0) {
                if (item.id == -1) { // photo
                    pi = new PopupEntry(i, getString(org.dalvero.zipperplus7v2.R.string.photo), getResources().getDrawable(org.dalvero.zipperplus7v2.R.drawable.fav_photo));
                    pi.setCategory(1);
                }
                else if (item.id == -2) { // music
                    pi = new PopupEntry(i, getString(org.dalvero.zipperplus7v2.R.string.search_type_music), getResources().getDrawable(org.dalvero.zipperplus7v2.R.drawable.fav_music));
                    pi.setCategory(2);
                }
            }
            else {
                pi = new PopupEntry(i, item.name, getResources().getDrawable(org.dalvero.zipperplus7v2.R.drawable.fav_folder));
                pi.setCategory(3);
            }
            pi.setSelectable(true);
            pi.setPath(item.folder);
            favoriteQuickAction.addItem(pi);
        }
        // Each entry already holds its label and path, so the favorites list is emptied once
        // copied.
        favorites.clear();

        // The edit entry carries category 5 and an empty path. The selection listener checks the
        // category first, so this entry opens the favorites editor rather than a folder.
        PopupEntry pi = new PopupEntry(-1, "[ " + getString(org.dalvero.zipperplus7v2.R.string.edit) + " ]     ", getResources().getDrawable(org.dalvero.zipperplus7v2.R.drawable.fav_edit));
        pi.setSelectable(true);
        pi.setPath("");
        pi.setCategory(5);
        favoriteQuickAction.addItem(pi);

        favoriteQuickAction.setOnItemSelectListener(new QuickAction.OnItemSelectListener() {
            @Override
            public void onItemSelected(final QuickAction source, final int pos, int actionId) {
                PopupEntry item = favoriteQuickAction.getItem(pos);

                int category = item.getCategory();
                if (category == 5) { // edit favorite
                    Intent intent = new Intent(StartPageActivity.this, FavoriteActivity.class);
                    startActivity(intent);
                }
                else {
                    String path = item.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        if (file.exists() && file.isDirectory()) {
                            Intent intent = new Intent(StartPageActivity.this, ScrollMain.class);
                            String sdcardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
                            // Photo and music entries browse with the folder itself as root. A
                            // folder entry browses with the root of the storage it lives on: the
                            // primary external storage directory if StorageStats calls it
                            // internal, the sd card root if external, otherwise /. For example, a
                            // folder inside the primary storage opens at that folder, with the
                            // primary storage root as browserroot.
                            if (category == 1 || category == 2) { // photo, music
                                intent.putExtra("browserroot", file.getAbsolutePath());
                            }
                            else if (category == 4) {
                                intent.putExtra("browserroot", file.getAbsolutePath());
                            }
                            else {
                                if (StorageStats.isInternal(file)) {
                                    intent.putExtra("browserroot", sdcardRoot);
                                }
                                else if (StorageStats.isExternal(file)) {
                                    intent.putExtra("browserroot", StorageStats.getSdcardRoot());
                                }
                                else {
                                    intent.putExtra("browserroot", "/");
                                }
                            }
                            intent.putExtra("startpath", file.getAbsolutePath());
                            startActivity(intent);
                        }
                        else {
                            // A missing folder produces a toast naming the entry's label instead
                            // of opening the browser.
                            String msg = String.format(getString(org.dalvero.zipperplus7v2.R.string.msg_noexist_folder), item.getLabel());
                            ToastUtil.show(StartPageActivity.this, msg, Toast.LENGTH_SHORT);
                        }
                    }
                }
                // The popup is hidden after every selection, including the missing-folder case.
                favoriteQuickAction.hide();
            }
        });
        favoriteQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * ListPopupWindow form of the favorites popup, built anew on each click. A synthetic edit
     * entry with id -3 and a null folder is appended to the favorites. One row is made per entry
     * in that order, so a click position indexes straight into favorites.
     */
    private void showFavoritePopup(final View anchor) {
        final FavoriteDao dao = new FavoriteDao(ImageViewerApp.favoriteDb);
        final Vector favorites = dao.getFavorites(0, 0);

        if (isFinishing()) { return; }
        FavoriteActivity.sortByPreferenceOrder(favorites);

        // Checked again after the database read, as the activity may have been closed meanwhile.
        if (!Util.isActivityAlive(this)) { return; }

        FavoriteItem fi = new FavoriteItem(-3, getString(org.dalvero.zipperplus7v2.R.string.edit), null);
        favorites.add(fi);

        ArrayList<ListPopupTextIconAdapter.PopupItem> items = new ArrayList<>();

        // The id picks the icon: -1 photos, -2 music, -3 edit, anything else a folder. lightTheme
        // picks the black or the white variant.
        if (lightTheme) {
            for (Object item : favorites) {
                FavoriteItem fi2 = (FavoriteItem) item;
                if (fi2.id == -1) { // photo
                    items.add(new ListPopupTextIconAdapter.PopupItem(fi2.name, org.dalvero.zipperplus7v2.R.drawable.tool_image_black));
                }
                else if (fi2.id == -2) { // music
                    items.add(new ListPopupTextIconAdapter.PopupItem(fi2.name, org.dalvero.zipperplus7v2.R.drawable.tool_music_black));
                }
                else if (fi2.id == -3) { // edit
                    items.add(new ListPopupTextIconAdapter.PopupItem(fi2.name, org.dalvero.zipperplus7v2.R.drawable.tool_setting_black));
                }
                else {
                    items.add(new ListPopupTextIconAdapter.PopupItem(fi2.name, org.dalvero.zipperplus7v2.R.drawable.tool_folder_black));
                }
            }
        }
        else {
            for (Object item : favorites) {
                FavoriteItem fi2 = (FavoriteItem) item;
                if (fi2.id == -1) { // photo
                    items.add(new ListPopupTextIconAdapter.PopupItem(fi2.name, org.dalvero.zipperplus7v2.R.drawable.tool_image_white));
                }
                else if (fi2.id == -2) { // music
                    items.add(new ListPopupTextIconAdapter.PopupItem(fi2.name, org.dalvero.zipperplus7v2.R.drawable.tool_music_white));
                }
                else if (fi2.id == -3) { // edit
                    items.add(new ListPopupTextIconAdapter.PopupItem(fi2.name, org.dalvero.zipperplus7v2.R.drawable.tool_setting_white));
                }
                else {
                    items.add(new ListPopupTextIconAdapter.PopupItem(fi2.name, org.dalvero.zipperplus7v2.R.drawable.tool_folder_white));
                }
            }
        }

        ListPopupTextIconAdapter adapter = new ListPopupTextIconAdapter(this, items);

        int width = favoritePopupWidth;
        if (width == 0) {
            width = (int) (ScreenUtil.getScreenWidth(this) * 0.7);
        }

        final ListPopupWindow popup = new ListPopupWindow(this);
        popup.setAdapter(adapter);
        popup.setWidth(ListPopupWindow.WRAP_CONTENT);
        popup.setHeight(ListPopupWindow.WRAP_CONTENT);
        popup.setAnchorView(anchor);
        popup.setModal(true);

        try {
            Drawable b = popup.getBackground();
            if (b instanceof GradientDrawable) {
                if (popupBackground == null) {
                    popupBackground = UIControlUtil.getPopupBackgroundDrawable(this, b);
                }
                if (popupBackground != null) {
                    popup.setBackgroundDrawable(popupBackground);
                }
            }
        }
        catch (Exception e) {
            LogUtil.e(e);
        }

        if (width > 0) {
            favoritePopupWidth = width;
            popup.setContentWidth(width);
        }
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
                if (position >= 0 && position < favorites.size()) {
                    FavoriteItem item = (FavoriteItem) favorites.get(position);
                    // Entries with a folder open it. The edit entry has a null folder and so
                    // reaches the id -3 branch.
                    if (StringUtils.isNotNull(item.folder)) {
                        File file = new File(item.folder);
                        if (file.exists() && file.isDirectory()) {
                            Intent intent = new Intent(StartPageActivity.this, ScrollMain.class);
                            String sdcardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
                            // For photos, chooseDcimFolder may swap in the DCIM folder of another
                            // storage root, or show a chooser and return null. In the null case
                            // the listener opens the chosen path later, and this click only
                            // dismisses the popup. Otherwise the returned folder becomes both root
                            // and start path.
                            if (item.id == -1) { // photo
                                file = chooseDcimFolder(file, new ChoiceListener() {
                                    @Override
                                    public void onChoice(Object value) {
                                        onPathChosen((String) value);
                                    }

                                    void onPathChosen(String str) {
                                        Intent intent = new Intent(StartPageActivity.this, ScrollMain.class);
                                        intent.putExtra("browserroot", str);
                                        intent.putExtra("startpath", str);
                                        startActivity(intent);
                                    }
                                });
                                if (file == null) {
                                    popup.dismiss();
                                    return;
                                }
                                intent.putExtra("browserroot", file.getAbsolutePath());
                            }
                            else if (item.id == -2) { // music
                                intent.putExtra("browserroot", file.getAbsolutePath());
                            }
                            else {
                                // Classification uses the saved folder path, not file, which only
                                // photo entries can change.
                                if (StorageStats.isInternal(new File(item.folder))) {
                                    intent.putExtra("browserroot", sdcardRoot);
                                }
                                else if (StorageStats.isExternal(new File(item.folder))) {
                                    intent.putExtra("browserroot", StorageStats.getSdcardRoot());
                                }
                                else {
                                    intent.putExtra("browserroot", "/");
                                }
                            }
                            intent.putExtra("startpath", file.getAbsolutePath());
                            startActivity(intent);
                        }
                        else {
                            // The toast names the favorite, not its path.
                            String msg = String.format(getString(org.dalvero.zipperplus7v2.R.string.msg_noexist_folder), item.name);
                            ToastUtil.show(StartPageActivity.this, msg, Toast.LENGTH_SHORT);
                        }
                    }
                    else if (item.id == -3) {
                        Intent intent = new Intent(StartPageActivity.this, FavoriteActivity.class);
                        startActivity(intent);
                    }
                }
                popup.dismiss();
            }
        });
        // The activity may have gone during the click setup. show can also throw when the window
        // is gone, and that is logged.
        if (Util.isActivityAlive(this)) {
            try {
                popup.show();
            }
            catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * QuickAction form of the FTP popup, with entry ids 1 (client), 2 (server) and 3 (WebDAV
     * client), which the select listener matches as actionId.
     */
    private void initFtpQuickAction() {
        PopupEntry ftpClientPi = new PopupEntry(1, getString(org.dalvero.zipperplus7v2.R.string.startpage_ftpclient), getResources().getDrawable(org.dalvero.zipperplus7v2.R.drawable.ftp_client));
        PopupEntry ftpServerPi = new PopupEntry(2, getString(org.dalvero.zipperplus7v2.R.string.startpage_ftpserver), getResources().getDrawable(org.dalvero.zipperplus7v2.R.drawable.ftp_server));
        PopupEntry webDavPi = new PopupEntry(3, getString(org.dalvero.zipperplus7v2.R.string.startpage_webdav_client), getResources().getDrawable(org.dalvero.zipperplus7v2.R.drawable.ftp_client));

        ftpServerPi.setSelectable(true);
        ftpClientPi.setSelectable(true);
        webDavPi.setSelectable(true);

        ftpQuickAction = new QuickAction(this, 0);
        ftpQuickAction.addItem(ftpClientPi);
        ftpQuickAction.addItem(ftpServerPi);
        ftpQuickAction.addItem(webDavPi);

        ftpQuickAction.setOnItemSelectListener(new QuickAction.OnItemSelectListener() {
            @Override
            public void onItemSelected(final QuickAction source, final int pos, int actionId) {
                PopupEntry item = ftpQuickAction.getItem(pos);

                if (actionId == 1) {
                    Intent intent = new Intent(StartPageActivity.this, FtpSelectServerActivity.class);
                    startActivity(intent);
                    ftpQuickAction.hide();
                }
                else if (actionId == 2) {
                    Intent intent = new Intent(StartPageActivity.this, FTPServerControlActivity.class);
                    startActivity(intent);
                    ftpQuickAction.hide();
                }
                else if (actionId == 3) {
                    Intent intent = new Intent(StartPageActivity.this, WebDavSelectServerActivity.class);
                    startActivity(intent);
                    ftpQuickAction.hide();
                }
            }
        });
        ftpQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * ListPopupWindow form of the FTP popup. Positions 0 to 2 open the same three screens as
     * QuickAction ids 1 to 3.
     */
    private void showFtpPopup(final View anchor) {
        ArrayList<String> items = new ArrayList<>();

        items.add(getString(org.dalvero.zipperplus7v2.R.string.startpage_ftpclient));
        items.add(getString(org.dalvero.zipperplus7v2.R.string.startpage_ftpserver));
        items.add(getString(org.dalvero.zipperplus7v2.R.string.startpage_webdav_client));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items);

        int width = ftpPopupWidth;
        if (width == 0) {
            width = (int) (ScreenUtil.getScreenWidth(this) * 0.7);
        }

        final ListPopupWindow popup = new ListPopupWindow(this);
        popup.setAdapter(adapter);
        popup.setWidth(ListPopupWindow.WRAP_CONTENT);
        popup.setHeight(ListPopupWindow.WRAP_CONTENT);
        popup.setAnchorView(anchor);
        popup.setModal(true);

        try {
            Drawable b = popup.getBackground();
            if (b instanceof GradientDrawable) {
                if (popupBackground == null) {
                    popupBackground = UIControlUtil.getPopupBackgroundDrawable(this, b);
                }
                if (popupBackground != null) {
                    popup.setBackgroundDrawable(popupBackground);
                }
            }
        }
        catch (Exception e) {
            LogUtil.e(e);
        }

        if (width > 0) {
            ftpPopupWidth = width;
            popup.setContentWidth(width);
        }
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
                if (position == 0) { // ftp client
                    Intent intent = new Intent(StartPageActivity.this, FtpSelectServerActivity.class);
                    startActivity(intent);
                }
                else if (position == 1) { // ftp server
                    Intent intent = new Intent(StartPageActivity.this, FTPServerControlActivity.class);
                    startActivity(intent);
                }
                else if (position == 2) { // webdav client
                    Intent intent = new Intent(StartPageActivity.this, WebDavSelectServerActivity.class);
                    startActivity(intent);
                }
                popup.dismiss();
            }
        });
        popup.show();
    }

    /**
     * QuickAction form of the tools popup; a click is ignored while a load is running. When the
     * list arrives, a QuickAction is built from its entries plus the edit entry with id 100. The
     * current orientation is stored in funItemLayout's tag, and the popup is shown under
     * funItemLayout.
     */
    private void loadToolsQuickAction() {
        if (toolsLoader != null && toolsLoader.isLoading()) {
            return;
        }

        toolsLoader = new AccessoryListLoader(this);
        toolsLoader.startLoading(new ChoiceListener() {
            @Override
            public void onChoice(Object value) {
                handleToolsLoaded((List) value);
            }

            void handleToolsLoaded(List items) {
                try {
                    if (isFinishing()) {
                        return;
                    }

                    int orientation = Configuration.ORIENTATION_PORTRAIT;
                    try {
                        orientation = getResources().getConfiguration().orientation;
                    }
                    catch (Exception e) {
                        LogUtil.e(e);
                    }

                    // handleClick compares this tag with the current orientation and discards the
                    // cached popup after a rotation, so it is rebuilt for the new screen shape.
                    funItemLayout.setTag(orientation);
                    toolsQuickAction = new QuickAction(StartPageActivity.this, 1);
                    for (Object obj : items) {
                        PopupEntry pi = (PopupEntry) obj;
                        toolsQuickAction.addItem(pi);
                    }
                    PopupEntry pi = new PopupEntry(100, getString(org.dalvero.zipperplus7v2.R.string.menu_item_edit), getResources().getDrawable(org.dalvero.zipperplus7v2.R.drawable.tools_setting_48));
                    toolsQuickAction.addItem(pi);

                    toolsQuickAction.setOnItemSelectListener(new QuickAction.OnItemSelectListener() {
                        @Override
                        public void onItemSelected(QuickAction source, int pos, int actionId) {
                            // After any selection the popup is discarded, so the next click builds
                            // a popup again.
                            handleToolAction(actionId);
                            if (toolsQuickAction != null) {
                                toolsQuickAction.dismiss();
                                toolsQuickAction = null;
                            }
                        }
                    });
                    toolsQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                        }

                    });
                    toolsQuickAction.show(funItemLayout);
                }
                catch (Exception e) {
                    LogUtil.e(e);
                }
                finally {
                    // The entries are already in the QuickAction, so the loaded list is emptied on
                    // every path, including a failure.
                    if (items != null) { items.clear(); }
                }
            }
        });
    }

    /**
     * ListPopupWindow form of the tools popup, used once storageScanned is true. It appends the
     * edit entry (id 100) to the loaded list and makes one row per entry in that order, so a click
     * position indexes back into items.
     */
    private void showToolsPopup(final View anchor) {
        if (toolsLoader != null && toolsLoader.isLoading()) {
            return;
        }

        toolsLoader = new AccessoryListLoader(this);
        toolsLoader.startLoading(new ChoiceListener() {
            @Override
            public void onChoice(Object value) {
                handleToolsPopup((List) value);
            }

            void handleToolsPopup(List items) {
                try {
                    if (isFinishing()) {
                        return;
                    }

                    PopupEntry pi = new PopupEntry(100, getString(org.dalvero.zipperplus7v2.R.string.menu_item_edit), getResources().getDrawable(org.dalvero.zipperplus7v2.R.drawable.tools_setting_48));
                    items.add(pi);

                    ArrayList<ListPopupTextIconAdapter.PopupItem> popupItems = new ArrayList<>();

                    for (Object obj : items) {
                        PopupEntry pi2 = (PopupEntry) obj;
                        // Ids 11, 100, 20, 24 and 23 get their own white icon; other tools get
                        // icon 0.
                        if (pi2.getId() == 11) {
                            popupItems.add(new ListPopupTextIconAdapter.PopupItem(pi2.getLabel(), org.dalvero.zipperplus7v2.R.drawable.tool_calendar_white));
                        }
                        else if (pi2.getId() == 100) {
                            popupItems.add(new ListPopupTextIconAdapter.PopupItem(pi2.getLabel(), org.dalvero.zipperplus7v2.R.drawable.tool_setting_white));
                        }
                        else if (pi2.getId() == 20) {
                            popupItems.add(new ListPopupTextIconAdapter.PopupItem(pi2.getLabel(), org.dalvero.zipperplus7v2.R.drawable.tool_text_white));
                        }
                        else if (pi2.getId() == 24) {
                            popupItems.add(new ListPopupTextIconAdapter.PopupItem(pi2.getLabel(), org.dalvero.zipperplus7v2.R.drawable.tool_spray_white));
                        }
                        else if (pi2.getId() == 23) {
                            popupItems.add(new ListPopupTextIconAdapter.PopupItem(pi2.getLabel(), org.dalvero.zipperplus7v2.R.drawable.tool_spoiler_white));
                        }
                        else {
                            popupItems.add(new ListPopupTextIconAdapter.PopupItem(pi2.getLabel(), 0));
                        }
                    }
                    ListPopupTextIconAdapter adapter = new ListPopupTextIconAdapter(StartPageActivity.this, popupItems);

                    int width = toolsPopupWidth;
                    if (width == 0) {
                        width = (int) (ScreenUtil.getScreenWidth(StartPageActivity.this) * 0.7);
                    }

                    final ListPopupWindow popup = new ListPopupWindow(StartPageActivity.this);
                    popup.setAdapter(adapter);
                    popup.setWidth(ListPopupWindow.WRAP_CONTENT);
                    popup.setHeight(ListPopupWindow.WRAP_CONTENT);
                    popup.setAnchorView(anchor);
                    popup.setModal(true);

                    if (width > 0) {
                        toolsPopupWidth = width;
                        popup.setContentWidth(width);
                    }
                    popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
                            // The selected tool runs and the list is then emptied. The popup is
                            // dismissed after any click.
                            if (position >= 0 && position < items.size()) {
                                PopupEntry pi = (PopupEntry) items.get(position);
                                handleToolAction(pi.getId());
                                items.clear();
                            }
                            popup.dismiss();
                        }
                    });
                    popup.show();
                }
                catch (Exception e) {
                    LogUtil.e(e);
                    // On failure the loaded list is emptied and no popup is shown.
                    if (items != null) { items.clear(); }
                }
            }
        });
    }

    private void loadAd() {
    }

    private StartPagerAdapter pagerAdapter;

    /**
     * Installs the two-page adapter. The listener remembers the last selected page. When scrolling
     * comes to rest with page 1 selected, openExternalStorage opens the storage and moves the
     * pager back to page 0, whose selection sets lastPage to 0 again.
     */
    private void initPager() {
        pagerAdapter = new StartPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private int lastPage = -1;

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (lastPage == 1) {
                        openExternalStorage();
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int index) {
                lastPage = index;
            }
        });
    }

    /**
     * The pager is sent back to page 0 on every call, before the time check, so it never rests on
     * page 1. The open itself is skipped if the last one was less than 1000 ms ago. For example,
     * calls at 0 ms and 400 ms open once, and a third call at 1200 ms opens again.
     */
    private void openExternalStorage() {
        viewPager.setCurrentItem(0, false);

        if (System.currentTimeMillis() - lastPageSwitchTime < 1000L) {
            return;
        }
        lastPageSwitchTime = System.currentTimeMillis();

        String inner = Environment.getExternalStorageDirectory().getAbsolutePath();

        openFolder(inner);
    }

    /**
     * Listens for USB state, attach and detach broadcasts. Attach and detach reset externalPaths,
     * so the next storage list is built again.
     */
    private void registerUsbReceiver() {
        IntentFilter f = new IntentFilter();
        f.addAction("android.hardware.usb.action.USB_STATE");
        f.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        f.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");

        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                String action = intent.getAction();

                if (action.equals("android.hardware.usb.action.USB_STATE")) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        extras.getBoolean("connected");
                    }
                }
                else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                    // The attach work is posted with runOnUiThread. usbAttached makes repeated
                    // attach events show the message only once until a detach.
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    try {
                                        if (!usbAttached.get()) {
                                            usbAttached.set(true);
                                            externalPaths = null;

                                            // Earlier croutons are cancelled so the connected
                                            // message is not queued behind them.
                                            Crouton.cancelAllCroutons();

                                            Crouton.makeText(StartPageActivity.this, getString(org.dalvero.zipperplus7v2.R.string.msg_usb_storage_is_connected), Style.INFO).show();
                                        }
                                    }
                                    catch (Exception e) {
                                        LogUtil.e(e);
                                    }
                                }
                            }
                        });
                    }
                }
                else if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                    // Detach clears the flag, so the next attach shows the message again.
                    usbAttached.set(false);
                    externalPaths = null;
                }
            }
        };
        // Unregistered in onDestroy through unregisterUsbReceiver, which skips the call when this
        // method never ran.
        registerReceiver(usbReceiver, f);
    }

    /**
     * Fades a view in or out over 500 ms. Fade-in starts from alpha 0 with the view already
     * visible. Fade-out sets the view to GONE when the animation ends.
     */
    private void fadeView(final View view, final boolean fadeIn) {
        if (fadeIn) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            AnimatorListenerAdapter al = null;

            // The null listener replaces any listener left on the view's animator by an earlier
            // fade-out, which would otherwise hide the view at the end of this fade-in.
            view.animate().alpha(1f).setDuration(500).setListener(al);
        }
        else {
            AnimatorListenerAdapter al = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                }
            };
            view.animate().alpha(0f).setDuration(500).setListener(al);
        }
    }

    /**
     * Guide overlay kept between calls and cleared when its action runs.
     */
    private TutorialOverlay storageGuide;

    /**
     * Shows the storage guide overlay anchored on sdcardTv. Once the guide is dismissed, or when
     * TutorialOverlay says it is not needed, the storage list showcase follows. Nothing happens in
     * theme mode 3, where sdcardTv stays null.
     */
    private void showStorageGuide() {
        if (sdcardTv != null) {
            try {
                boolean shouldShow = TutorialOverlay.shouldShowTutorial(this, 1);
                if (!shouldShow) {
                    showSdcardShowcase();
                    return;
                }

                // The overlay is created once and reused. Its action dismisses it, clears the
                // field and moves on to the showcase, unless the activity is closing.
                if (storageGuide == null) {
                    storageGuide = new TutorialOverlay(this, 1);
                    storageGuide.setActionListener(new ActionListener() {
                        @Override
                        public void onAction() {
                            storageGuide.dismiss();
                            storageGuide = null;
                            if (!isFinishing()) {
                                showSdcardShowcase();
                            }
                        }
                    });
                }
                // Avoids showing the same overlay twice when this method runs again while it is on
                // screen.
                if (!storageGuide.isShowing()) {
                    storageGuide.showAtAnchor(sdcardTv);
                }
            }
            catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Runs runnable at once when storage access is already granted. Otherwise it shows the
     * permission banner and then asks for access after a delay, so the banner is seen first. On
     * API 30 and later it asks for all-files access, on older versions for the write permission.
     * The runnable is not kept; after a later grant, onMessageEvent starts the scan instead.
     */
    private void runWithStoragePermission(final Runnable runnable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11+ (API 30+)
            if (isAllFilesAccessGranted()) {
                runnable.run();
            } else {
                showPermissionHint();
                ImageViewerApp.getInstance().mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestAllFilesAccess();
                    }
                }, 1500L);
            }
            return;
        }
        if (hasWriteStoragePermission()) {
            runnable.run();
        } else {
            // Before API 30 a long toast is shown in addition to the banner, and the request
            // follows after 1000 ms rather than 1500 ms.
            String msg = getString(org.dalvero.zipperplus7v2.R.string.msg_clicking_not_work_when_using_screenfilter);
            ToastUtil.show(this, msg, Toast.LENGTH_LONG);
            showPermissionHint();
            ImageViewerApp.getInstance().mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestStoragePermission();
                }
            }, 1000L);
        }
    }

    private void showPermissionHint() {
        // No new banner is built while one is referenced. The work is posted to the toolbar, so it
        // runs after the toolbar is laid out and its height is known.
        if (loadingPopup == null) {
            toolbarView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The post may run after the activity is destroyed, and then nothing is
                        // shown.
                        if (ActivityUtil.isActivityDestroyed(StartPageActivity.this)) {
                            return;
                        }
                        TextView tv = new TextView(StartPageActivity.this);
                        tv.setBackgroundColor(0xff444444);
                        tv.setTextColor(0xffffffff);
                        tv.setGravity(Gravity.CENTER);
                        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        tv.setText(org.dalvero.zipperplus7v2.R.string.lollipop_please_write_access_grant);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
                        tv.setTypeface(null, Typeface.BOLD);

                        Drawable d = getResources().getDrawable(org.dalvero.zipperplus7v2.R.drawable.ic_info_48);
                        int h = d.getIntrinsicHeight();
                        d.setBounds(0, 0, d.getIntrinsicWidth(), h);
                        tv.setCompoundDrawables(d, null, null, null);
                        int pad = (int) ScreenUtil.convertDpToPixel(StartPageActivity.this, 5.0f);
                        tv.setPadding(pad, pad, pad, pad);
                        tv.setCompoundDrawablePadding(pad);

                        // A transparent window background lets the text view's own gray fill show.
                        loadingPopup = new PopupWindow(tv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        loadingPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        // showAsDropDown already places the popup under the toolbar, and the y
                        // offset adds the toolbar height plus 5 dp. With a 168 px toolbar at 3x
                        // density that is 168 + 15 = 183 px.
                        loadingPopup.showAsDropDown(toolbarView, 0, toolbarView.getHeight() + (int) ScreenUtil.convertDpToPixel(5.0f));
                        // A change of focusability on a showing PopupWindow takes effect only
                        // after update(), which is why update is called right after.
                        loadingPopup.setFocusable(true);
                        loadingPopup.update();
                    }
                    catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            });
        }
    }

    /**
     * Set when the showcase is built. onBackPressed hides it and clears the field.
     */
    private MaterialShowcaseView showcaseView;

    /**
     * Shows the storage list showcase once, pointing at the dropdown button. It is skipped when
     * showcases are not supported, when the sequence key has already fired, or while a showcase
     * exists. Inside the delayed run, a marker file in StoragePaths.checkDir also suppresses it.
     */
    private void showSdcardShowcase() {
        if (!Util.isSupportShowCase()) {
            return;
        }
        boolean shown = uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence.hasFired(this, "STARTPAGE_SDCARD_LIST");
        if (shown) {
            return;
        }
        if (showcaseView != null) {
            return;
        }
        if (sdcardTv != null) {
            // Posted 100 ms later on sdcardTv, which is set only together with the other page 0
            // widgets, dropdownButton among them.
            sdcardTv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) { return; }
                    try {
                        if (showcaseView == null) {
                            boolean didIt = uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence.hasMarkerFile(StartPageActivity.this,
                                    StoragePaths.checkDir, ".startPageTutorial", "STARTPAGE_SDCARD_LIST");
                            if (didIt) { return; }

                            // singleUse with the same key makes the library record the showcase,
                            // which hasFired then reports on later calls.
                            showcaseView = new MaterialShowcaseView.Builder(StartPageActivity.this)
                                .setTarget(dropdownButton)
                                .setDismissText(getString(org.dalvero.zipperplus7v2.R.string.ok))
                                .setSkipText(getString(org.dalvero.zipperplus7v2.R.string.stop).toUpperCase())
                                .setContentText(String.format("\"%s\"\n%s", getString(org.dalvero.zipperplus7v2.R.string.storage_list), getString(org.dalvero.zipperplus7v2.R.string.storage_list_explain)))
                                .setDelay(100).setFadeDuration(500).singleUse("STARTPAGE_SDCARD_LIST")
                                .setMaskColour(ColorUtil.getAccentColor(StartPageActivity.this))
                                .setDismissOnTouch(true)
                                .setListener(new ShowcaseListener()).show();
                        }
                    }
                    catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            }, 100L);
        }
    }

    /**
     * Fills and shows the storage dialog. Each StorageItem becomes one row whose id is its index,
     * with a type label and an icon chosen by type. storageItems is replaced with the same list,
     * so the dialog listener can map the chosen index back to its item.
     */
    public void showStorageList(final List storages) {
        showSdcardDialog();

        BitmapDrawable phoneDr = null;
        BitmapDrawable sdcardDr = null;
        BitmapDrawable usbDr = null;

        // Icon resources are cast to BitmapDrawable. If loading or the cast fails, the error is
        // logged and the icons not yet assigned stay null.
        try {
            int colorType = 0;
            if (lightTheme) {
                colorType = 2;
            }
            usbDr = (BitmapDrawable) getResources().getDrawable(DialogHelper2.getUsbIcon(colorType));
            phoneDr = (BitmapDrawable) getResources().getDrawable(DialogHelper2.getPhoneIcon(colorType));
            sdcardDr = (BitmapDrawable) getResources().getDrawable(DialogHelper2.getSdCardIcon(colorType));
        }
        catch (Exception e) {
            LogUtil.e(e);
        }

        final List items = new ArrayList();
        String internal = getString(org.dalvero.zipperplus7v2.R.string.internal_sdcard);
        String external = getString(org.dalvero.zipperplus7v2.R.string.external_stroage);
        String otg = "OTG";

        for (int i = 0; i < storages.size(); i++) {
            StorageItem item = (StorageItem) storages.get(i);
            if (item.type == StorageItem.StorageType.INNER_STORAGE) {
                items.add(new MenuItem2(i, item.name, internal, item.info, phoneDr, null));
            }
            else if (item.type == StorageItem.StorageType.EXTERNAL_STORAGE) {
                items.add(new MenuItem2(i, item.name, external, item.info, sdcardDr, null));
            }
            else if (item.type == StorageItem.StorageType.OTG_STORAGE) {
                items.add(new MenuItem2(i, item.name, otg, item.info, usbDr, null));
            }
            else if (item.type == StorageItem.StorageType.OTG_STORAGE_POPUP) {
                // The OTG popup row has no type label or size text.
                items.add(new MenuItem2(i, item.name, "", "", usbDr, null));
            }
        }

        // storageItems is created on first use and otherwise cleared and refilled.
        if (storageItems == null) {
            storageItems = new ArrayList();
        }
        else {
            storageItems.clear();
        }
        storageItems.addAll(storages);

        sdcardDetailDialog.setCallback(sdcardDialogListener);
        sdcardDetailDialog.setItems(items);
        sdcardDetailDialog.setTag(null);
        sdcardDetailDialog.scrollToTop();
        sdcardDetailDialog.show();
    }

    /**
     * Shows a dialog of the OTG drives in otgPaths, one row per drive. Each row has the drive's
     * name and, when the size is known, the used and total size plus a usage percentage with two
     * decimals. Picking a row opens that drive in the browser.
     */
    private void showOtgDialog() {
        try {
            if (storageDetailDialog != null) {
                storageDetailDialog.dismiss();
            }
        }
        catch (Exception e) {
            LogUtil.e(e);
        }

        List items = new ArrayList();
        DecimalFormat df = new DecimalFormat("##0.00");

        for (int i = 0; i < otgPaths.size(); i++) {
            File selected = (File) otgPaths.get(i);
            String name = selected.getName();

            double percent = -1;
            long total = -1;
            long free = -1;
            long used = -1;

            total = StorageStats.getTotalSize(selected);
            free = StorageStats.getFreeSize(selected);

            // used and percent are computed only when both sizes are known. Example: total
            // 32,000,000,000 and free 8,000,000,000 give used 24,000,000,000 and percent 75.0,
            // which the ##0.00 format shows as 75.00.
            if (total != -1 && free != -1) {
                used = total - free;
                percent = (double) used / (double) total * 100.0;
            }

            // The two conditions reduce to total >= 0. When free was unknown, used is still -1 and
            // is shown as 0, and percent stays -1, so the usage suffix is left out.
            if (-1 != total && total >= 0) {
                if (used < 0) {
                    used = 0;
                }

                name += "\n " + "(" + Formatter.formatFileSize(this, used) + "/" + Formatter.formatFileSize(this, total) + ")";

                if (percent >= 0) {
                    name += ", " + getString(org.dalvero.zipperplus7v2.R.string.used) + ":" + df.format(percent) + "%";
                }
            }
            items.add(name);
        }
        if (storageDialogListener == null) {
            // Built once and reused by every later OTG dialog. It reads otgPaths at click time.
            storageDialogListener = new ResultCallback2() {
                public void handleResult(Integer result) {
                    if (result == null || otgPaths == null || otgPaths.size() == 0) {
                        return;
                    }

                    try {
                        int index = result;
                        if (index >= 0 && index < otgPaths.size()) {
                            File selected = (File) otgPaths.get(result);
                            // && binds tighter than ||. A row opens when it is an existing
                            // directory. It also opens when OTGFileUtils.isMarshMallowOTGPath
                            // accepts its path and the OTG permission flow for it has not started.
                            if (selected != null && selected.exists() && selected.isDirectory()
                                || selected != null && OTGFileUtils.isMarshMallowOTGPath(selected.getAbsolutePath()) && !OTGFileUtils.didOtgPermStarted(StartPageActivity.this, selected.getAbsolutePath())
                                ) {
                                openFolder(selected.getAbsolutePath());
                            }
                        }
                    }
                    catch (Exception e) {
                        LogUtil.e(e);
                    }
                }

                @Override
                public void run(Object value) {
                    handleResult((Integer) value);
                }
            };
        }
        // A new dialog is built for every call. requestFeature must precede its content, as in
        // showSdcardDialog.
        storageDetailDialog = new SystemDetailDialog(this, null, storageDialogListener);
        storageDetailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);

        BitmapDrawable usbIcon = null;
        try {
            usbIcon = (BitmapDrawable) getResources().getDrawable(org.dalvero.zipperplus7v2.R.drawable.usb_gray);
        }
        catch (Exception e) {
            LogUtil.e(e);
        }
        List menuItems = new ArrayList();

        for (int i = 0; i < otgPaths.size(); i++) {
            // One row per drive, with the index as its id so the listener can find the drive in
            // otgPaths.
            menuItems.add(new MenuItem2((CharSequence) items.get(i), i, usbIcon, null));
        }

        storageDetailDialog.setCallback(storageDialogListener);
        storageDetailDialog.setItems(menuItems);
        storageDetailDialog.setTag(null);
        storageDetailDialog.scrollToTop();
        storageDetailDialog.show();
    }

    /**
     * ImageViewerApp.rootChecked is shared across the process. The first call sets it and runs
     * RootCheckTask, which opens the root browser when done; later calls open the browser
     * directly. The flag is set before the task starts, so even a cancelled check is not run
     * again.
     */
    private void openRootBrowser() {
        if (ImageViewerApp.rootChecked.get()) {
            Intent i = new Intent(this, RootFileActGroup.class);
            startActivity(i);
        }
        else {
            ImageViewerApp.rootChecked.set(true);
            rootCheckTask = new RootCheckTask();
            rootCheckTask.startTask((Void) null);
        }
    }

    private void unregisterUsbReceiver() {
        if (usbReceiver != null) {
            unregisterReceiver(usbReceiver);
        }
    }

    /**
     * Startup after storage access, called from ScanStorageTask.onPostExecute. The order is:
     * pager, ad hook, background service, the startPageActive flag, then the start screen mode.
     */
    private void initAfterPermission() {
        initPager();

        try {
            loadAd();
        }
        catch (Throwable e) {
            LogUtil.e(e);
        }
        startBackgroundService();

        ImageViewerApp.startPageActive.set(true);

        int mode = AppSettings.getInstance().startScreen;
        // Start screen 1 skips the start page. The browser opens at the home folder, falling back to
        // the external storage root and then to "/". When the browser returns, onActivityResult
        // finishes this activity. USB listening, initDone and the guide are all skipped in this
        // mode.
        if (mode == 1) {
            File file = new File(AppSettings.getInstance().homeDir);
            if (!file.exists()) {
                String sdcardRoot = "";
                if (Environment.getExternalStorageDirectory() != null && Environment.getExternalStorageDirectory().exists()) {
                    sdcardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
                if (TextUtils.isEmpty(sdcardRoot)) {
                    sdcardRoot = "/";
                }
                file = new File(sdcardRoot);
            }

            Intent i = new Intent(this, ScrollMain.class);
            String startPath = file.getAbsolutePath();
            i.putExtra("browserroot", startPath);
            i.putExtra("startpath", startPath);
            startActivityForResult(i, REQ_EXTERNAL_STORAGE);
            return;
        }

        try {
            // A failed registration is logged and startup goes on.
            registerUsbReceiver();
        }
        catch (Exception e) {
            LogUtil.e(e);
        }

        // From here on, onResume refreshes stats and language and drops the favorites popup;
        // before this it does none of that.
        initDone.set(true);

        showStorageGuide();
    }

    private long lastRefreshTime = 0;
    private AtomicBoolean initDone = new AtomicBoolean(false);

    /**
     * Refreshes the start page figures. It needs pageView and runs at most once per second, so a
     * call 300 ms after the last accepted one returns at once. Outside theme 3 the previous
     * StorageStatTask is stopped before a new one starts, so only one writes the views. In theme 3
     * the page controller refreshes itself.
     */
    private void refreshStorageStats() {
        if (pageView == null) { return; }
        if (System.currentTimeMillis() - lastRefreshTime < 1000L) { return; }
        lastRefreshTime = System.currentTimeMillis();

        if (AppSettings.getInstance().appTheme != 3) {
            if (storageStatTask != null) {
                storageStatTask.stopTask();
            }
            storageStatTask = new StorageStatTask();
            storageStatTask.startTask((Void) null);
        }
        else {
            if (fxPage != null) {
                fxPage.refreshIfReady();
            }
        }
    }

    @Override
    public int getPermissionMode() {
        return 0;
    }

    /**
     * Opens the file browser with the same path as browserroot and startpath. A launch failure is
     * logged, and its message, if any, is toasted.
     */
    public void openFolder(String path) {
        try {
            Intent intent = new Intent(this, ScrollMain.class);
            intent.putExtra("browserroot", path);
            intent.putExtra("startpath", path);
            startActivity(intent);
        }
        catch (Exception e) {
            LogUtil.e(e);
            if (StringUtils.isNotNull(e.getMessage())) {
                ToastUtil.show(this, e.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }

    public void startBackgroundService() {
        // Starts the service with the application instance, so it is not tied to this activity's
        // context.
        UnZipServiceManager.start(ImageViewerApp.getInstance());
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For this request the result code and data are not examined.
        if (requestCode == REQ_EXTERNAL_STORAGE) {
            finish();
        }
        else if (requestCode == REQ_DRAWER_APP_EDIT && resultCode == RESULT_OK) {
            if (isFinishing()) { return; }
            if (drawerLayout == null) { return; }

            loadDrawerItems();
        }
        else if (requestCode == SETUP_PASSWORD) {
            if (RESULT_OK == resultCode) {
                if (null != data && StringUtils.isNotNull(data.getStringExtra("save_pin_code"))) {
                    final String pin = data.getStringExtra("save_pin_code");

                    ResultCallback2 cb = new ResultCallback2() {
                        @Override
                        public void run(Object value) {
                            if (isFinishing()) { return; }
                            // ACTION_SENDTO with a mailto: URI limits the choice to mail apps.
                            // resolveActivity returns null when none is installed, and then
                            // nothing is started.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            emailIntent.setData(Uri.parse("mailto:"));
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(org.dalvero.zipperplus7v2.R.string.hidden_zone_pincode_email_title));
                            emailIntent.putExtra(Intent.EXTRA_TEXT, "PinCode: "+pin);
                            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            if (emailIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(emailIntent);
                            }
                        }
                    };

                    String msg = getString(org.dalvero.zipperplus7v2.R.string.hidden_zone_pincode_send_to_youremail);
                    DialogHelper2.showNotCancelableDialog(this, getString(org.dalvero.zipperplus7v2.R.string.hidden_cabinet), msg, cb);
                }
            }
        }
    }

    /**
     * Back is consumed step by step: a showing showcase is hidden first, then the recent files
     * list may take it, then an open drawer is closed. Only when none of these apply does the
     * normal back handling run, followed by finishApp.
     */
    @Override
    public void onBackPressed() {
        if (showcaseView != null && showcaseView.isShowing()) {
            showcaseView.hide();
            showcaseView = null;
            return;
        }
        if (recentFilesController != null) {
            if (recentFilesController.handleBack()) { return; }
        }
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        try {
            // An exception from the default handling is logged, and finishApp still runs.
            super.onBackPressed();
        }
        catch (Exception e) {
            LogUtil.e(e);
        }
        finishApp();
    }

    /**
     * Dispatches a click by view id. The tools, cloud, FTP and favorites tiles use ListPopupWindow
     * popups once storageScanned is true and QuickAction popups before that.
     */
    public void handleClick(int viewId, View view) {
        switch (viewId) {
            case org.dalvero.zipperplus7v2.R.id.about_tv: {
                Util.showAppInfoMessageBox(this);
                break;
            }
            case org.dalvero.zipperplus7v2.R.id.funItem_Layout: {
                // With a drawer in the layout, the tools tile only opens the drawer.
                if (drawerLayout != null) {
                    drawerLayout.openDrawer(Gravity.LEFT);
                    break;
                }
                // A cached popup built for another orientation is discarded. One built for the
                // current orientation is shown again and the tag is refreshed.
                if (toolsQuickAction != null) {
                    int orientation = Configuration.ORIENTATION_PORTRAIT;
                    try {
                        orientation = getResources().getConfiguration().orientation;
                        Object tag = funItemLayout.getTag();
                        if (tag != null && tag instanceof Integer) {
                            if (((Integer) tag) != orientation) {
                                toolsQuickAction.dismiss();
                                toolsQuickAction = null;
                            }
                        }
                    }
                    catch (Exception e) {
                        LogUtil.e(e);
                    }

                    if (toolsQuickAction != null) {
                        toolsQuickAction.show(view);
                        funItemLayout.setTag(orientation);
                    }
                }
                // With no cached popup, a ListPopupWindow is built after the scan. Before the
                // scan, the list is loaded and shown as a QuickAction.
                if (toolsQuickAction == null) {
                    if (storageScanned) {
                        showToolsPopup(view);
                        break;
                    }
                    loadToolsQuickAction();
                }
                break;
            }
            case org.dalvero.zipperplus7v2.R.id.dropbox_layout: {
                if (storageScanned) {
                    showDropboxPopup(view);
                    break;
                }
                if (dropboxQuickAction == null) {
                    initDropboxQuickAction();
                }
                dropboxQuickAction.show(view);
                break;
            }
            case org.dalvero.zipperplus7v2.R.id.download_tv: {
                // Requires mounted external storage; otherwise a short error toast is shown.
                String state = Environment.getExternalStorageState();
                if (!Environment.MEDIA_MOUNTED.equals(state)) {
                    ToastUtil.show(this, org.dalvero.zipperplus7v2.R.string.error_sdcard, Toast.LENGTH_SHORT);
                    return;
                }

                // Folder search: the path from FileUtil, else the first existing of three
                // spellings under the storage root, else the standard Downloads path, which may
                // not exist.
                String folderPath = FileUtil.getExternalStoragePublicDirectoryEx(Environment.DIRECTORY_DOWNLOADS, "");
                if (TextUtils.isEmpty(folderPath)) {
                    String[] folders = { "download", "Download", "DOWNLOAD" };
                    for (int i = 0; i < folders.length; i++) {
                        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folders[i];
                        File f = new File(path);
                        if (f.exists() && f.isDirectory()) {
                            folderPath = path;
                            break;
                        }
                    }
                }
                if (TextUtils.isEmpty(folderPath)) {
                    folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() +"/"+Environment.DIRECTORY_DOWNLOADS;
                }
                File folder = new File(folderPath);
                // chooseDownloadFolder may open a chooser and return null. Its listener then opens
                // the chosen path, and this click does nothing more.
                folder = chooseDownloadFolder(folder, new ChoiceListener() {
                    @Override
                    public void onChoice(Object value) {
                        onPathChosen((String) value);
                    }

                    void onPathChosen(String str) {
                        Intent intent = new Intent(StartPageActivity.this, ScrollMain.class);
                        intent.putExtra("browserroot", str);
                        intent.putExtra("startpath", str);
                        StartPageActivity.this.startActivity(intent);
                    }
                });
                if (folder == null) {
                    return;
                }
                // A missing folder is reported with its full path.
                if (!folder.exists()) {
                    String msg = String.format(getString(org.dalvero.zipperplus7v2.R.string.msg_noexist_folder), folder.getAbsolutePath());
                    ToastUtil.show(this, msg, Toast.LENGTH_SHORT);
                    return;
                }

                Intent intent = new Intent(this, ScrollMain.class);
                intent.putExtra("browserroot", folder.getAbsolutePath());
                intent.putExtra("startpath", folder.getAbsolutePath());
                startActivity(intent);
                break;
            }
            case org.dalvero.zipperplus7v2.R.id.ftpserver_tv: {
                if (storageScanned) {
                    showFtpPopup(view);
                    return;
                }
                // Before the scan, the FTP QuickAction is built once and reused.
                if (ftpQuickAction == null) {
                    initFtpQuickAction();
                }
                ftpQuickAction.show(view);
                break;
            }
            case org.dalvero.zipperplus7v2.R.id.favoriate_tv: {
                if (storageScanned) {
                    showFavoritePopup(view);
                    return;
                }
                // initFavoriteQuickAction returns at once if the popup is still cached. onResume
                // clears the cache after init, so edited favorites show on the next click.
                initFavoriteQuickAction();
                if (favoriteQuickAction != null) {
                    favoriteQuickAction.show(favoriteTv);
                }
                break;
            }
            case org.dalvero.zipperplus7v2.R.id.sdcard_layout: {
                openExternalStorage();
                break;
            }
            case org.dalvero.zipperplus7v2.R.id.app_layout: {
                Intent intent = new Intent(this, ApplicationManager.class);
                startActivity(intent);
                break;
            }
            case org.dalvero.zipperplus7v2.R.id.system_tv: {
                Intent intent = new Intent(this, ScrollMain.class);
                intent.putExtra("browserroot", "/");
                intent.putExtra("startpath", "/");
                startActivity(intent);
                break;
            }
            case org.dalvero.zipperplus7v2.R.id.processmgr_tv: {
                Intent intent = new Intent(this, ProcessManager.class);
                startActivity(intent);
                break;
            }
            case org.dalvero.zipperplus7v2.R.id.recyclebin_tv: {
                Intent intent = new Intent(this, RecycleBinActivity.class);
                startActivity(intent);
                break;
            }
            case org.dalvero.zipperplus7v2.R.id.hiddenzone_tv: {

                // With a password the hidden zone opens directly. Without one, a dialog leads to
                // the setup screen, whose result returns as SETUP_PASSWORD.
                if (CabinetPasswordStore.getInstance().hasPassword()) {
                    Intent intent = new Intent(this, HiddenZoneActivity.class);
                    startActivity(intent);
                }
                else {
                    final ResultCallback2 cb = new ResultCallback2() {
                        @Override
                        public void run(Object value) {
                            if (isFinishing()) { return; }
                            Intent intent = new Intent(StartPageActivity.this, SetupPasswordActivity.class);
                            startActivityForResult(intent, SETUP_PASSWORD);
                        }
                    };

                    String msg = String.format(getString(org.dalvero.zipperplus7v2.R.string.hidden_zone_require_pincode),
                        getString(org.dalvero.zipperplus7v2.R.string.hidden_cabinet));
                    DialogHelper2.showNotCancelableDialog(this, getString(org.dalvero.zipperplus7v2.R.string.hidden_cabinet), msg, cb);
                }

                break;
            }
            case org.dalvero.zipperplus7v2.R.id.defaultapp_tv: {
                Intent intent = new Intent(this, DefaultAppTabActivity.class);
                startActivity(intent);
                break;
            }
            case org.dalvero.zipperplus7v2.R.id.sdcarduse_tv: {
                Intent intent = new Intent(this, SDCardStatusActivity.class);
                startActivity(intent);
                break;
            }
            case org.dalvero.zipperplus7v2.R.id.systeminfo_tv: {
                Intent intent = new Intent(this, SystemInfoAct.class);
                startActivity(intent);
                break;
            }
            case org.dalvero.zipperplus7v2.R.id.httpserver_tv: {
                Intent intent = new Intent(this, HttpServerActivity.class);
                startActivity(intent);
                break;
            }
            // Builds the storage list dialog. The caches are filled on the first click and again
            // after USB changes. externalPaths gets every AppSettings.externalStorages entry
            // except the primary storage path, and otgPaths a copy of AppSettings.otgStorages.
            case org.dalvero.zipperplus7v2.R.id.dropdownIv: {
                try {
                    if (externalPaths == null) {
                        externalPaths = new Vector();
                        otgPaths = new Vector();

                        StorageStats.refresh();

                        String exPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        for (int i = 0; i < AppSettings.externalStorages.size(); i++) {
                            File file = AppSettings.externalStorages.get(i);
                            if (!exPath.equals(file.getAbsolutePath())) {
                                externalPaths.add(file);
                            }
                        }

                        for (Object obj : AppSettings.otgStorages) {
                            File f = (File) obj;
                            otgPaths.add(f);
                        }
                    }

                    // Rows are built in a fixed order: the primary storage first, then the other
                    // storages, then the readable OTG drives and a final row that opens the OTG
                    // drive dialog.
                    List items = new ArrayList();
                    DecimalFormat df = new DecimalFormat("##0.00");

                    File selected = Environment.getExternalStorageDirectory();
                    double percent = -1;
                    long total = -1;
                    long free = -1;
                    long used = -1;

                    // The primary storage uses the cached StorageStats totals; the other entries
                    // use per-path sizes. The info text is the used and total size in parentheses
                    // plus, when percent is known, the usage with two decimals; for example,
                    // 48,000,000,000 used of 64,000,000,000 gives 75.00.
                    total = StorageStats.getTotalSpace();
                    free = StorageStats.getFreeSpace();

                    if (total != -1 && free != -1) {
                        used = total - free;
                        percent = (double) used / (double) total * 100.0;
                    }

                    String info = "";
                    if (-1 != total && total >= 0) {
                        if (used < 0) {
                            used = 0;
                        }

                        info = "(" + Formatter.formatFileSize(this, used) + "/" + Formatter.formatFileSize(this, total) + ")";

                        if (percent >= 0) {
                            info += ", " + getString(org.dalvero.zipperplus7v2.R.string.used) + ":" + df.format(percent) + "%";
                        }

                    }
                    items.add(new StorageItem(StorageItem.StorageType.INNER_STORAGE, selected.getName(), selected.getAbsolutePath(), info));

                    for (Object obj : externalPaths) {
                        selected = (File) obj;
                        percent = -1;
                        total = -1;
                        free = -1;
                        used = -1;

                        total = StorageStats.getTotalSize(selected);
                        free = StorageStats.getFreeSize(selected);

                        if (total != -1 && free != -1) {
                            used = total - free;
                            percent = (double) used / (double) total * 100.0;
                        }

                        info = "";
                        if (-1 != total && total >= 0) {
                            if (used < 0) {
                                used = 0;
                            }
                            info = "(" + Formatter.formatFileSize(this, used) + "/" + Formatter.formatFileSize(this, total) + ")";

                            if (percent >= 0) {
                                info += ", " + getString(org.dalvero.zipperplus7v2.R.string.used) + ":" + df.format(percent) + "%";
                            }
                        }
                        items.add(new StorageItem(StorageItem.StorageType.EXTERNAL_STORAGE, selected.getName(), selected.getAbsolutePath(), info));
                    }

                    // The OTG dialog row is added whenever otgPaths is not empty, even if no drive
                    // passed the readable-directory check.
                    if (otgPaths.size() > 0) {
                        for (Object obj : otgPaths) {
                            selected = (File) obj;

                            if (selected.isDirectory() && selected.canRead()) {
                                info = "";
                                percent = -1;
                                total = -1;
                                free = -1;
                                used = -1;

                                total = StorageStats.getTotalSize(selected);
                                free = StorageStats.getFreeSize(selected);

                                if (total != -1 && free != -1) {
                                    used = total - free;
                                    percent = (double) used / (double) total * 100.0;
                                }

                                if (-1 != total && total >= 0) {
                                    if (used < 0) {
                                        used = 0;
                                    }
                                    info = "(" + Formatter.formatFileSize(this, used) + "/" + Formatter.formatFileSize(this, total) + ")";

                                    if (percent >= 0) {
                                        info += ", " + getString(org.dalvero.zipperplus7v2.R.string.used) + ":" + df.format(percent) + "%";
                                    }
                                }
                                items.add(new StorageItem(StorageItem.StorageType.OTG_STORAGE, selected.getName(), selected.getAbsolutePath(), info));
                            }
                        }

                        String moreTitle = getString(org.dalvero.zipperplus7v2.R.string.otg_other_drives);
                        items.add(new StorageItem(StorageItem.StorageType.OTG_STORAGE_POPUP, moreTitle, "", ""));
                    }

                    showStorageList(items);
                }
                catch (Exception e) {
                    LogUtil.e(e);
                }
                break;
            }
            case org.dalvero.zipperplus7v2.R.id.rootexplorer_tv: {
                // Same one-time notice as the transport tool, with its own flag and preference
                // key. A confirmed yes opens the root browser.
                if (!AppSettings.getInstance().rootPromptShown) {
                    final boolean[] check = new boolean[1];

                    DialogHelper2.showOptionsDialog(this,
                        getString(org.dalvero.zipperplus7v2.R.string.notice_caption),
                        getString(org.dalvero.zipperplus7v2.R.string.msg_root_user_only),
                        getString(org.dalvero.zipperplus7v2.R.string.noMoreSee_cb),
                        check, true,
                        new ResultCallback2() {
                            public void handleResult(Boolean yes) {
                                if (yes != null && yes) {
                                    if (check[0]) {
                                        AppSettings.getInstance().rootPromptShown = true;
                                        AppPrefs.setBooleanPref(StartPageActivity.this, "pref_checked_msg_root_browser", true);
                                    }
                                    openRootBrowser();
                                }
                            }

                            @Override
                            public void run(Object value) {
                                handleResult((Boolean) value);
                            }
                        }
                    );
                }
                else {
                    openRootBrowser();
                }
                break;
            }
            case org.dalvero.zipperplus7v2.R.id.drawerEditBtn: {
                handleToolAction(100);
                break;
            }
            case org.dalvero.zipperplus7v2.R.id.drawerCloseBtn: {
                finishApp();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // The click goes through ClickUtil.processClick, which receives a lambda that calls
        // handleClick with the view's id.
        ClickUtil.processClick(view, clicked -> handleClick(view.getId(), view));
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The language is re-applied after every configuration change.
        Util.changeLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and any inflation. Modes 2 and 3 use the
        // same style, and mode 3 differs only in the page layouts chosen later. Other modes keep
        // the manifest theme.
        int themeMode = AppSettings.getInstance().appTheme;
        if (themeMode == 1) {
            setTheme(org.dalvero.zipperplus7v2.R.style.AppCompat_NoActionBar_Black900);
        }
        else if (themeMode == 2) {
            setTheme(org.dalvero.zipperplus7v2.R.style.Theme_AppCompat_Light_NoActionBar_Dark);
        }
        else if (themeMode == 3) {
            setTheme(org.dalvero.zipperplus7v2.R.style.Theme_AppCompat_Light_NoActionBar_Dark);
        }

        // Window features must be requested before content is added. Action modes then overlay the
        // content instead of pushing the layout down.
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        super.onCreate(savedInstanceState);

        // lightTheme is read from ThemeUtil after the theme is applied, and it picks the light or
        // the dark wrapper layout.
        if (ThemeUtil.isUsingLightTheme(this)) {
            lightTheme = true;
            setContentView(org.dalvero.zipperplus7v2.R.layout.start_page_wrapper_light);
        }
        else {
            setContentView(org.dalvero.zipperplus7v2.R.layout.start_page_wrapper);
        }

        isActive = true;
        // Cleared here so onResume does not finish a newly created start page because of an
        // earlier exit request.
        AppSettings.exitRequested.set(false);

        // Starts the Mobile Ads SDK with a callback that does nothing.
        MobileAds.initialize(this, initializationStatus -> {});

        toolbarView = (Toolbar) findViewById(org.dalvero.zipperplus7v2.R.id.toolBar);
        toolbarView.inflateMenu(org.dalvero.zipperplus7v2.R.menu.image_resize_menu);

        setSupportActionBar(toolbarView);
        drawerLayout = (DrawerLayout) findViewById(org.dalvero.zipperplus7v2.R.id.drawer_layout);
        // The drawer exists only in some layouts. Without it, the toggle stays null and the tools
        // tile falls back to popups.
        if (drawerLayout != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, org.dalvero.zipperplus7v2.R.string.drawer_open, org.dalvero.zipperplus7v2.R.string.drawer_close) {
                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    if (drawerAdsHelper != null) {
                        drawerAdsHelper.onDrawerClosed();
                    }
                }

                @Override
                public void onDrawerOpened(View view) {
                    super.onDrawerOpened(view);
                    // The first open loads the list; later opens just scroll it to the top.
                    if (drawerAdapter == null) {
                        loadDrawerItems();
                    }
                    else {
                        drawerListView.setSelectionFromTop(0, 0);
                    }
                }
            };
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerLayout.setDrawerListener(drawerToggle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            drawerListView = (ListView) findViewById(org.dalvero.zipperplus7v2.R.id.drawerListView);
            drawerUpIcon = (ImageView) findViewById(org.dalvero.zipperplus7v2.R.id.drawerUpIv);
            drawerEditButton = findViewById(org.dalvero.zipperplus7v2.R.id.drawerEditBtn);
            drawerCloseButton = findViewById(org.dalvero.zipperplus7v2.R.id.drawerCloseBtn);
            drawerLoadingBar = (ProgressBar) findViewById(org.dalvero.zipperplus7v2.R.id.loadingProgress);

            drawerListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                }

                @Override
                public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                    // When scrolling stops, the up icon fades in if the list is scrolled past its
                    // first row, and fades out otherwise.
                    int fvi = view.getFirstVisiblePosition();
                    int cc = view.getChildCount();
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        if (cc > 0 && fvi > 0) {
                            fadeView(drawerUpIcon, true);
                        }
                        else {
                            fadeView(drawerUpIcon, false);
                        }
                    }
                }
            });

            drawerEditButton.setOnClickListener(this);
            drawerCloseButton.setOnClickListener(this);
        }

        // Created after the drawer setup. DrawerListAdapter reads it when deciding on
        // highlighting.
        drawerAdsHelper = new DrawerAdsHelper();
        drawerAdsHelper.init(this, lightTheme);

        viewPager = (ViewPager) findViewById(org.dalvero.zipperplus7v2.R.id.viewPager);
        // Localized before any stats task can read it.
        unavailableText = getString(org.dalvero.zipperplus7v2.R.string.unavailable);

        // Runs now only if access is already granted; otherwise the scan starts from
        // onMessageEvent once the grant event arrives. The destroyed check covers a runnable that
        // runs late.
        runWithStoragePermission(new Runnable() {
            @Override
            public void run() {
                if (ActivityUtil.isActivityDestroyed(StartPageActivity.this)) {
                    return;
                }
                scanTask = new ScanStorageTask();
                scanTask.startTask((Void) null);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(org.dalvero.zipperplus7v2.R.menu.startpage_menu, menu);

        // Kept so onKeyDown can open the overflow submenu from the hardware menu key.
        optionsMenu = menu;

        try {
            // The overflow icon is mutated before tinting, so the black MULTIPLY filter does not
            // change other users of the same drawable. In the dark theme the icon is used as it
            // is. The help item's visibility follows helpEnabled.
            if (lightTheme) {
                MenuItem mi = menu.findItem(org.dalvero.zipperplus7v2.R.id.menu_setting_submenu);
                Drawable d = ResourcesCompat.getDrawable(getResources(), org.dalvero.zipperplus7v2.R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha, null);
                if (d != null) {
                    d = d.mutate();
                    d.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
                    mi.setIcon(d);
                }
            }
            else {
                MenuItem mi = menu.findItem(org.dalvero.zipperplus7v2.R.id.menu_setting_submenu);
                Drawable d = ResourcesCompat.getDrawable(getResources(), org.dalvero.zipperplus7v2.R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha, null);
                if (d != null) {
                    mi.setIcon(d);
                }
            }
            if (AppSettings.getInstance().helpEnabled) {
                menu.findItem(org.dalvero.zipperplus7v2.R.id.menu_help).setVisible(true);
            }
            else {
                menu.findItem(org.dalvero.zipperplus7v2.R.id.menu_help).setVisible(false);
            }
        }
        catch (Exception e) {
            LogUtil.e(e);
        }
        // Returns true so the menu is shown.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops the running tasks so they no longer touch views of a destroyed activity, then
        // removes the USB receiver and any pending croutons. The stats task is stopped in onPause.
        super.onDestroy();
        isActive = false;

        if (scanTask != null) {
            scanTask.stopTask();
        }
        if (rootCheckTask != null) {
            rootCheckTask.stopTask();
        }
        if (adTask != null) {
            adTask.stopTask();
        }

        unregisterUsbReceiver();
        try {
            Crouton.cancelAllCroutons();
        }
        catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens the overflow submenu 300 ms later through
        // scrollView.postDelayed, and the key is always consumed. scrollView is set only by
        // initViews; if it is null, the exception is caught and logged, and the key is still
        // consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                try {
                    if (optionsMenu != null) {
                        scrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) { return; }

                                try {
                                    optionsMenu.performIdentifierAction(org.dalvero.zipperplus7v2.R.id.menu_setting_submenu, 0);
                                }
                                catch (Exception e) {
                                    LogUtil.e(e);
                                }
                            }
                        }, 300);
                    }
                }
                catch (Exception e) {
                    LogUtil.e(e);
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusProvider.MessageEvent event) {
        // Receives bus events on the main thread while registered, between onStart and onStop.
        // Consumed events and a destroyed activity are ignored. The write-storage grant removes
        // the hint banner and starts a new ScanStorageTask, the path startup takes when access was
        // missing in onCreate.
        if (event == null) { return; }
        if (event.isConsumed()) { return; }
        if (ActivityUtil.isActivityDestroyed(this)) { return; }

        switch (event.mTag) {
        case GrantedWriteExternalStorage: {
            dismissLoadingPopup();
            scanTask = new ScanStorageTask();
            scanTask.startTask((Void) null);
            break;
        }
        default:
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The drawer toggle gets the item first, so the home button opens and closes the drawer.
        if (drawerToggle != null) {
            if (drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }

        int id = item.getItemId();
        switch (id) {
            case org.dalvero.zipperplus7v2.R.id.update: {
                Util.goMarketForThisApp(this);
                break;
            }
            case R.id.info: {
                Util.showAppInfoMessageBox(this);
                break;
            }
            case org.dalvero.zipperplus7v2.R.id.menu_help: {
                Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
                break;
            }
            case org.dalvero.zipperplus7v2.R.id.menu_search: {
                Intent intent = new Intent(this, MediaFileListActivity.class);
                intent.putExtra("go_search_page", true);
                startActivity(intent);
                break;
            }
            case org.dalvero.zipperplus7v2.R.id.preference: {
                Intent intent = new Intent(this, AllPreferences.class);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
        // Returns true for every item, handled or not.
        return true;
    }

    @Override
    protected void onPause() {
        // The stats task is stopped on pause. onResume starts a new one through
        // refreshStorageStats once initDone is set.
        super.onPause();

        if (storageStatTask != null) {
            storageStatTask.stopTask();
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle's indicator with the drawer state after the restore in onCreate.
        if (drawerToggle != null) { drawerToggle.syncState(); }
    }

    @Override
    protected void onResume() {
        // If super.onResume throws, the error is logged and super.onRestart is tried; a failure
        // there is logged too.
        try {
            super.onResume();
        }
        catch (Exception e) {
            LogUtil.e(e);
            try {
                super.onRestart();
            }
            catch (Exception e2) {
                LogUtil.e(e2);
            }
        }
        // A pending exit request finishes the page at once.
        if (AppSettings.exitRequested.get()) {
            finish();
            return;
        }

        // Runs only after initAfterPermission has finished the full startup. Stats and language
        // are refreshed, and the favorites QuickAction is dropped so the next click rebuilds it
        // with the current favorites.
        if (initDone.get()) {
            refreshStorageStats();
            Util.changeLanguage(this);

            if (favoriteQuickAction != null) {
                try {
                    favoriteQuickAction.hide();
                    favoriteQuickAction = null;
                }
                catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bus registration follows onStart and onStop, so bus events are handled only while the
        // activity is started.
        BusProvider.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.unregister(this);

        // The permission banner is removed when the activity stops.
        dismissLoadingPopup();
    }

    /**
     * The start page shows no fragments, so it has no container for them.
     */
    @Override
    public int getFragmentContainerId() {
        return View.NO_ID;
    }
}
