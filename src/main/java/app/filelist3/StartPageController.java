/*
 * Drives a start page of shortcut buttons and two storage usage bars, and shows pickers for USB
 * OTG drives. bindViews must run first: it looks up the views, registers this object as their
 * click listener, and queues StorageStats.refresh on the shared task queue. The UI-thread
 * follow-up of that job fills in the usage bars and sets the ready flag. A USB click goes through
 * loadOtgDrives and showStorageDialog, and the chosen index is resolved in a callback against
 * storageItems; the trailing popup entry falls back to showOtgDialog, which lists
 * AppSettings.otgStorages directly. State shared across these calls is the AppSettings storage
 * lists, storageItems, externalPath and ready.
 */
package app.filelist3;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.ftp.FTPServerControlActivity;
import org.nornevio.FtpSelectServerActivity;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.mediafiles.MediaFileListActivity;
import org.test.flashtest.mediafiles.MediaFileListFragment;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.systeminfo.SystemNewDetailDialog;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NotificationUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.otg.OTGFileUtils;

import settings.AppSettings;
import app.storage.StorageItem;
import app.dialog.DialogHelper2;
import app.dialog.MenuItem2;
import app.sysinfo.StorageStats;
import dialog.ResultCallback2;

/**
 * One instance is registered as the click listener for every bound button, and onClick tells the
 * buttons apart by reference identity rather than by view id.
 */
public class StartPageController implements View.OnClickListener {
    private StartPageActivity activity;
    private ProgressBar internalUsageBar;
    private TextView internalUsageText;
    private ProgressBar externalUsageBar;
    private TextView externalUsageText;

    /**
     * Holds a copy of the StorageItem list last passed to showStorageDialog, so the dialog
     * callback can turn a chosen index back into an item; it stays null until that method first
     * runs.
     */
    private List storageItems;
    /**
     * Empty until refreshStorageUsage finds a secondary storage root; the empty value is what
     * hides the SD card views and makes SD card clicks do nothing.
     */
    private String externalPath = "";

    private SystemDetailDialog systemDetailDialog;
    /**
     * Created once on first use and reused for every later OTG dialog, since it only reads the
     * controller's fields and AppSettings.
     */
    private ResultCallback2 dialogCallback;

    private SystemNewDetailDialog systemNewDetailDialog;
    /**
     * Created once and reused; the matching dialog itself is rebuilt on every prepareStorageDialog
     * call.
     */
    private ResultCallback2 newDialogCallback;

    private ViewGroup musicButton;
    private ViewGroup photoButton;
    private ViewGroup movieButton;
    private ViewGroup documentButton;
    private ViewGroup appButton;
    private ViewGroup downloadButton;
    private ViewGroup favoriteButton;

    public ViewGroup primaryStorageButton;
    public ViewGroup sdcardStorageButton;
    public ViewGroup usbButton;
    public ViewGroup systemButton;
    public ViewGroup rootExplorerButton;
    public ViewGroup cloudButton;

    public ViewGroup ftpClientButton;
    public ViewGroup ftpServerButton;
    public ViewGroup httpServerButton;

    public ViewGroup sdcardStatusButton;
    public ViewGroup systemInfoButton;
    public ViewGroup trashCanButton;
    public ViewGroup hiddenFolderButton;
    public ViewGroup launcherButton;
    /**
     * Stays false until the first background storage refresh has posted its UI-thread step; it is
     * set even if that refresh threw, so the SD card and USB buttons are not blocked for good. If
     * the activity was already gone when the job started, it is never set.
     */
    private boolean ready = false;


    /**
     * Only stores the activity; every view field stays null until bindViews is called, so no other
     * method may run before that.
     */
    public StartPageController(StartPageActivity activity) {
        this.activity = activity;

    }

    /**
     * Dismisses any storage dialog still showing and builds a fresh one bound to the shared
     * callback, so only one storage dialog is open at a time. A failure while dismissing is logged
     * and does not stop the new dialog from being built.
     */
    private void prepareStorageDialog() {
        try {
            if (systemNewDetailDialog != null) {
                systemNewDetailDialog.dismiss();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

        if (newDialogCallback == null) {
            newDialogCallback = new ResultCallback2() {

                @Override
                public void run(Object obj) {
                    if (obj != null) {

                        try {
                            File file = null;
                            Integer index = (Integer) obj;
                            // Only the upper bound is checked here; a negative index would make
                            // get throw, and the catch below logs it so nothing opens.
                            if (storageItems != null && storageItems.size() > index) {
                                StorageItem item = (StorageItem) storageItems.get(index);
                                if (item.type == StorageItem.StorageType.OTG_STORAGE_POPUP) {
                                    showOtgDialog();
                                } else {
                                    file = new File(item.path);
                                }
                            } else {
                                file = null;
                            }
                            if (file != null && file.exists() && file.isDirectory()) {
                                activity.openFolder(file.getAbsolutePath());
                            }

                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                }
            };
        }
        systemNewDetailDialog = new SystemNewDetailDialog(activity, newDialogCallback);
        // The left-icon feature is requested right after construction, before show() is called on
        // the dialog.
        systemNewDetailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    /**
     * Builds the list for the USB picker from the OTG drives that are readable directories, each
     * carrying a used/total size label, and adds a final popup entry that leads to the full OTG
     * list. Drives that fail the check are left out here, although showOtgDialog still lists them.
     */
    private void loadOtgDrives() {
        // This local list shadows the storageItems field; showStorageDialog copies it into that
        // field afterwards.
        List<StorageItem> storageItems = new ArrayList<StorageItem>();
        // create formatter
        DecimalFormat df = new DecimalFormat("##0.00");

        for (File otgDrive : AppSettings.otgStorages) {
            if (otgDrive.isDirectory() && otgDrive.canRead()) {
                // these values are reset for each drive of the loop
                String sizeName = "";
                double percent = -1;
                long used = -1;
                long free = -1;
                long total = -1;
                total = StorageStats.getTotalSize(otgDrive);
                free = StorageStats.getFreeSize(otgDrive);
                // A -1 from either size call leaves used and percent at -1. Example: total 100,
                // free 25 gives used 75 and percent 75.0, formatted by ##0.00 as 75.00.
                if (total != -1 && free != -1) {
                    used = total - free;
                    percent = ((double) used / total) * 100;
                }
                final long minValue = 0;
                if (-1 != total && total >= 0) {
                    // Clamps a negative used to zero. Example: total 100, free 120 gives used -20,
                    // which shows as 0, while percent stays at -20 and so fails the test below and
                    // no percentage is added.
                    if (used < minValue)
                        used = minValue;

                    sizeName = "(" + Formatter.formatFileSize(activity, used) + "/" + Formatter.formatFileSize(activity, total) + ")";
                    // With total 0 and free 0 the division is 0.0/0, giving NaN; NaN fails this
                    // test, so no percentage is shown.
                    if (percent >= 0)
                        sizeName += ", " + activity.getString(R.string.used) + ":" + df.format(percent) + "%";
                }

                StorageItem item = new StorageItem(StorageItem.StorageType.OTG_STORAGE, otgDrive.getName(), otgDrive.getAbsolutePath(), sizeName);
                storageItems.add(item);
            }

        }
        // The popup entry is added only when at least one drive passed the readable-directory
        // check; otherwise the plain OTG list is shown straight away.
        if (storageItems.size() > 0) {
            String title = activity.getString(R.string.otg_other_drives);
            StorageItem item = new StorageItem(StorageItem.StorageType.OTG_STORAGE_POPUP, title, "", "");
            storageItems.add(item);

            showStorageDialog(storageItems);
        } else {
            showOtgDialog();
        }
    }

    /**
     * Lists every entry of AppSettings.otgStorages in a simple dialog, with a second text line
     * giving used/total size and percent when the sizes can be read. The position of each menu
     * item is the index into otgStorages, and the callback uses that index, so both lists must
     * keep the same order between show and click.
     */
    private void showOtgDialog() {
        try {
            if (systemDetailDialog != null) {
                systemDetailDialog.dismiss();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

        List<String> items = new ArrayList<String>();
        // create formatter
        DecimalFormat df = new DecimalFormat("##0.00");

        // Size text is built the same way as in loadOtgDrives, but this list has no
        // readable-directory filter, so unreadable drives still get a line showing just their
        // name.
        for (int i = 0; i < AppSettings.otgStorages.size(); i++) {
            File drive = AppSettings.otgStorages.get(i);
            String str = drive.getName();
            double percent = -1;
            String sizeName = "";
            long free = -1;
            long total = -1;
            long used = -1;
            total = StorageStats.getTotalSize(drive);
            free = StorageStats.getFreeSize(drive);
            if (total != -1 && free != -1) {
                used = total - free;
                percent = ((double) used / total) * 100;
            }

            final long minValue = 0;
            if (-1 != total && total >= 0) {
                if (used < minValue)
                    used = minValue;

                sizeName = "(" + Formatter.formatFileSize(activity, used) + "/" + Formatter.formatFileSize(activity, total) + ")";
                str += "\n " + sizeName;
                if (percent >= 0)
                    str += ", " + activity.getString(R.string.used) + ":" + df.format(percent) + "%";
            }
            items.add(str);
        }

        if (dialogCallback == null) {
            dialogCallback = new ResultCallback2() {

                @Override
                public void run(Object obj) {
                    if (obj != null) {
                        Integer index = (Integer) obj;

                        // The list is checked again at click time because the storage lists in
                        // AppSettings can change while the dialog is open.
                        if (AppSettings.otgStorages == null || AppSettings.otgStorages.size() == 0) {
                            return;
                        }
                        try {

                            if (index < 0 || index >= AppSettings.otgStorages.size()) {
                                return;
                            }
                            File file = AppSettings.otgStorages.get(index);
                            // A folder opens if it exists as a directory, or if it is a
                            // Marshmallow-style OTG path for which OTGFileUtils reports that the
                            // permission flow has not started yet.
                            if ((file != null && file.exists() && file.isDirectory()) || (file != null && OTGFileUtils.isMarshMallowOTGPath(file.getAbsolutePath()) && !OTGFileUtils.didOtgPermStarted(activity, file.getAbsolutePath()))) {
                                activity.openFolder(file.getAbsolutePath());
                            }

                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                }
            };
        }
        systemDetailDialog = new SystemDetailDialog(activity, null, dialogCallback);
        systemDetailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        BitmapDrawable popIcon = null;
        try {
            // The cast throws if the resource is not a BitmapDrawable; the exception is logged and
            // the entries are shown with a null icon.
            popIcon = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.usb_gray);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        List<MenuItem2> infos = new ArrayList<MenuItem2>();
        for (int i = 0; i < AppSettings.otgStorages.size(); i++) {
            // Indexes into items with the same i, which is safe only because both loops walk
            // otgStorages in the same order and nothing changes it in between.
            MenuItem2 info = new MenuItem2(items.get(i), i, popIcon, null);
            infos.add(info);
        }
        systemDetailDialog.setCallback(dialogCallback);
        systemDetailDialog.setItems(infos);
        systemDetailDialog.setTag(null);
        systemDetailDialog.scrollToTop();
        systemDetailDialog.show();
    }

    /**
     * Chooses the first entry of AppSettings.externalStorages whose absolute path differs from the
     * primary external storage directory, then updates the visibility of the SD card and USB views
     * and both usage bars. Example: with entries /a and /b and /a as the primary directory,
     * externalPath becomes /b.
     */
    private void refreshStorageUsage() {
        String internalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        for (int i = 0; i < AppSettings.externalStorages.size(); i++) {
            File f = AppSettings.externalStorages.get(i);
            if (!internalStoragePath.equals(f.getAbsolutePath())) {
                externalPath = f.getAbsolutePath();
                break;
            }
        }
        // Only hides the views here; nothing in this method makes them visible again.
        if (TextUtils.isEmpty(externalPath)) {
            sdcardStorageButton.setVisibility(View.GONE);
            externalUsageText.setVisibility(View.GONE);
            externalUsageBar.setVisibility(View.GONE);

        }
        // The USB button is hidden while no OTG storage is present and shown again otherwise.
        if (AppSettings.otgStorages.size() == 0) {
            usbButton.setVisibility(View.GONE);
        } else {
            usbButton.setVisibility(View.VISIBLE);
        }
        updateUsage(internalStoragePath, internalUsageText, internalUsageBar, activity.getString(R.string.internal_stroage));
        // The external bar is updated only when a secondary root was found, so its views keep
        // their last state otherwise.
        if (StringUtils.isNotNull(externalPath)) {
            updateUsage(externalPath, externalUsageText, externalUsageBar, activity.getString(R.string.startpage_sd_card));
        }
    }


    /**
     * Resets the label and bar before reading sizes, so a path whose sizes cannot be read shows
     * the bare label with an empty bar. Example: total 64 GB and free 16 GB give used 48 GB,
     * percent 75.0 and a bar progress of 75 out of the maximum of 100 set in bindViews.
     */
    private void updateUsage(String path, TextView usageText, ProgressBar usageBar, String label) {
        usageText.setText(label);
        usageBar.setProgress(0);
        // 가용공간
        File f = new File(path);

        double percent = -1;
        String sizeName = "";
        long free = -1;
        long total = -1;
        long used = -1;
        total = StorageStats.getTotalSize(f);
        free = StorageStats.getFreeSize(f);
        if (total != -1 && free != -1) {
            used = total - free;
            percent = ((double) used / total) * 100;
        }

        final long minValue = 0;
        if (-1 != total && total >= 0) {
            if (used < minValue)
                used = minValue;

            sizeName = "(" + Formatter.formatFileSize(activity, used) + "/" + Formatter.formatFileSize(activity, total) + ")";
            usageText.setText(label + " " + sizeName);
            // Uses > 0, not >= 0, so a zero or unreadable percent leaves the bar at its reset
            // value of 0; the int cast truncates, so 74.9 shows as 74.
            if (percent > 0)
                usageBar.setProgress((int) percent);
        }
    }

    /**
     * Must be called once with the inflated page before any other method, because every view field
     * and listener is set up here. The storage figures are filled in later by the queued job, not
     * on return.
     */
    public void bindViews(View rootView) {

        musicButton = (ViewGroup) rootView.findViewById(R.id.musicBtn);
        photoButton = (ViewGroup) rootView.findViewById(R.id.photoBtn);
        movieButton = (ViewGroup) rootView.findViewById(R.id.movieBtn);
        documentButton = (ViewGroup) rootView.findViewById(R.id.documentBtn);
        appButton = (ViewGroup) rootView.findViewById(R.id.appBtn);
        downloadButton = (ViewGroup) rootView.findViewById(R.id.downloadBtn);
        favoriteButton = (ViewGroup) rootView.findViewById(R.id.favoriteBtn);

        primaryStorageButton = (ViewGroup) rootView.findViewById(R.id.primaryStorageBtn);
        sdcardStorageButton = (ViewGroup) rootView.findViewById(R.id.sdcardStorageBtn);
        usbButton = (ViewGroup) rootView.findViewById(R.id.usbStorageBtn);
        systemButton = (ViewGroup) rootView.findViewById(R.id.systemBtn);
        rootExplorerButton = (ViewGroup) rootView.findViewById(R.id.rootExplorerBtn);
        cloudButton = (ViewGroup) rootView.findViewById(R.id.cloudBtn);

        ftpClientButton = (ViewGroup) rootView.findViewById(R.id.ftpClientBtn);
        ftpServerButton = (ViewGroup) rootView.findViewById(R.id.ftpServerBtn);
        httpServerButton = (ViewGroup) rootView.findViewById(R.id.httpServerBtn);

        sdcardStatusButton = (ViewGroup) rootView.findViewById(R.id.sdcardStatusBtn);
        systemInfoButton = (ViewGroup) rootView.findViewById(R.id.systemInfoBtn);
        trashCanButton = (ViewGroup) rootView.findViewById(R.id.trashCanBtn);
        hiddenFolderButton = (ViewGroup) rootView.findViewById(R.id.hiddenFolderBtn);
        launcherButton = (ViewGroup) rootView.findViewById(R.id.launcherBtn);

        internalUsageText = (TextView) rootView.findViewById(R.id.interanl_usage_tv);
        internalUsageBar = (ProgressBar) rootView.findViewById(R.id.interanl_usage_pb);
        externalUsageText = (TextView) rootView.findViewById(R.id.external_usage_tv);
        externalUsageBar = (ProgressBar) rootView.findViewById(R.id.external_usage_pb);

        // set maximum bar
        internalUsageBar.setMax(100);
        externalUsageBar.setMax(100);

        musicButton.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        movieButton.setOnClickListener(this);
        documentButton.setOnClickListener(this);
        appButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);

        primaryStorageButton.setOnClickListener(this);
        sdcardStorageButton.setOnClickListener(this);
        usbButton.setOnClickListener(this);
        systemButton.setOnClickListener(this);
        rootExplorerButton.setOnClickListener(this);
        cloudButton.setOnClickListener(this);

        ftpClientButton.setOnClickListener(this);
        ftpServerButton.setOnClickListener(this);
        httpServerButton.setOnClickListener(this);

        sdcardStatusButton.setOnClickListener(this);
        systemInfoButton.setOnClickListener(this);
        trashCanButton.setOnClickListener(this);
        hiddenFolderButton.setOnClickListener(this);
        launcherButton.setOnClickListener(this);

        ImageViewerApp.getTaskQueue().execute(new Runnable() {

            @Override
            public void run() {
                // The refresh runs on the shared task queue and the views are updated on the UI
                // thread. Liveness is checked again after refreshStorages because the activity
                // may have finished while storages were being scanned.
                if (!ActivityUtil.isAlive(activity))
                    return;
                // Only a refresh that returned normally lets the UI step update the bars; if it
                // threw, the UI step still runs so ready is set, and the exception then continues
                // out of this job.
                boolean refreshed = false;
                try {
                    StorageStats.refresh();
                    refreshed = true;
                } finally {
                    final boolean update = refreshed;
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (update && ActivityUtil.isAlive(activity))
                                    refreshStorageUsage();
                            } finally {
                                ready = true;
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Shows the storage picker for the given StorageItem list, choosing the subtitle and icon from
     * each item's type. Each menu item keeps its original position i, so skipping an item of
     * another type does not shift the indices. The list is then copied into storageItems, which
     * the shared callback reads on selection.
     */
    public void showStorageDialog(List storages) {
        prepareStorageDialog();
        BitmapDrawable usbIcon1 = null;
        BitmapDrawable phoneIcon1 = null;
        BitmapDrawable sdcardIcon1 = null;
        BitmapDrawable popIcon1 = null;
        try {
            // All three icon lookups share one try, so a failure on an earlier lookup leaves the
            // later icons null as well; items are still shown, just without those icons.
            usbIcon1 = (BitmapDrawable) activity.getResources().getDrawable(DialogHelper2.getUsbIcon(3));
            // the popup entry shows the USB icon as well
            popIcon1 = usbIcon1;
            phoneIcon1 = (BitmapDrawable) activity.getResources().getDrawable(DialogHelper2.getPhoneIcon(3));
            sdcardIcon1 = (BitmapDrawable) activity.getResources().getDrawable(DialogHelper2.getSdCardIcon(3));
        } catch (Exception e) {
            LogUtil.e(e);
        }

        List<MenuItem2> items = new ArrayList<MenuItem2>();
        for (int i = 0; i < storages.size(); i++) {
            StorageItem op = (StorageItem) storages.get(i);

            if (op.type == StorageItem.StorageType.INNER_STORAGE) {
                MenuItem2 info = new MenuItem2(i, op.name, activity.getString(R.string.internal_sdcard), op.info, phoneIcon1, null);
                items.add(info);

            } else if (op.type == StorageItem.StorageType.EXTERNAL_STORAGE) {
                MenuItem2 info = new MenuItem2(i, op.name, activity.getString(R.string.external_stroage), op.info, sdcardIcon1, null);
                items.add(info);


            } else if (op.type == StorageItem.StorageType.OTG_STORAGE) {
                MenuItem2 info = new MenuItem2(i, op.name, "OTG", op.info, usbIcon1, null);
                items.add(info);


            } else if (op.type == StorageItem.StorageType.OTG_STORAGE_POPUP) {
                MenuItem2 info = new MenuItem2(i, op.name, "", "", popIcon1, null);
                items.add(info);


            }
        }
        // The field is refilled in place rather than replaced, and this happens before the dialog
        // is shown, so the callback always sees the list that matches the visible entries.
        if (storageItems == null) {
            storageItems = new ArrayList<>();
        } else {
            storageItems.clear();
        }
        storageItems.addAll(storages);
        systemNewDetailDialog.setCallback(newDialogCallback);
        systemNewDetailDialog.setItems(items);
        systemNewDetailDialog.setTag(null);
        systemNewDetailDialog.scrollToTop();
        systemNewDetailDialog.show();
    }

    /**
     * Refreshes only the usage figures from the StorageStats data already loaded, and only after
     * the first background refresh has finished and while the activity is alive.
     */
    public void refreshIfReady() {
        if (ready && ActivityUtil.isAlive(activity)) {
            refreshStorageUsage();
        }
    }

    @Override
    public void onClick(View v) {

        if (v == musicButton) {
            // When this check returns true the media list is not opened; the same check guards all
            // four media buttons.
            if (NotificationUtil.checkAndRedirectIfNotificationsDisabled(activity)) {
                return;
            }
            Intent i = new Intent(activity, MediaFileListActivity.class);
            // The media type is passed as an enum ordinal, so the receiving screen must decode it
            // with the same MediaFileListFragment.MediaType order.
            i.putExtra("media_type", MediaFileListFragment.MediaType.Music.ordinal());
            activity.startActivity(i);
        } else if (v == photoButton) {
            if (NotificationUtil.checkAndRedirectIfNotificationsDisabled(activity)) {
                return;
            }
            Intent i = new Intent(activity, MediaFileListActivity.class);
            i.putExtra("media_type", MediaFileListFragment.MediaType.Photo.ordinal());
            activity.startActivity(i);
        } else if (v == movieButton) {
            if (NotificationUtil.checkAndRedirectIfNotificationsDisabled(activity)) {
                return;
            }
            Intent i = new Intent(activity, MediaFileListActivity.class);
            i.putExtra("media_type", MediaFileListFragment.MediaType.Video.ordinal());
            activity.startActivity(i);
        } else if (v == documentButton) {
            if (NotificationUtil.checkAndRedirectIfNotificationsDisabled(activity)) {
                return;
            }
            Intent i = new Intent(activity, MediaFileListActivity.class);
            i.putExtra("media_type", MediaFileListFragment.MediaType.Document.ordinal());
            activity.startActivity(i);
        } else if (v == appButton) {
            // Most shortcuts are handed to the activity's handleClick with a layout id, so their
            // behavior lives in the activity rather than here.
            activity.handleClick(R.id.app_layout, v);
        } else if (v == downloadButton) {
            activity.handleClick(R.id.download_tv, v);
        } else if (v == favoriteButton) {
            activity.handleClick(R.id.favoriate_tv, v);
        } else if (v == primaryStorageButton) {
            activity.handleClick(R.id.sdcard_layout, v);
        } else if (v == sdcardStorageButton) {
            // SD card and USB clicks are ignored until ready is set, because externalPath and the
            // OTG list are only reliable after the first refresh.
            if (!ready) {
                return;
            }
            if (StringUtils.isNotNull(externalPath)) {
                activity.openFolder(externalPath);
            }
        } else if (v == usbButton) {
            if (!ready) {
                return;
            }
            // With no OTG drives the click does nothing; refreshStorageUsage normally hides this
            // button in that case anyway.
            if (AppSettings.otgStorages.size() > 0) {
                loadOtgDrives();
            }
        } else if (v == systemButton) {
            activity.handleClick(R.id.system_tv, v);
        } else if (v == rootExplorerButton) {
            activity.handleClick(R.id.rootexplorer_tv, v);
        } else if (v == cloudButton) {
            activity.handleClick(R.id.dropbox_layout, v);
        } else if (v == ftpClientButton) {
            // The FTP client and server screens are started directly with plain intents and no
            // extras.
            Intent i = new Intent(activity, FtpSelectServerActivity.class);
            activity.startActivity(i);
        } else if (v == ftpServerButton) {
            Intent i = new Intent(activity, FTPServerControlActivity.class);
            activity.startActivity(i);
        } else if (v == httpServerButton) {
            activity.handleClick(R.id.httpserver_tv, v);
        } else if (v == sdcardStatusButton) {
            activity.handleClick(R.id.sdcarduse_tv, v);
        } else if (v == systemInfoButton) {
            activity.handleClick(R.id.systeminfo_tv, v);
        } else if (v == trashCanButton) {
            activity.handleClick(R.id.recyclebin_tv, v);
        } else if (v == hiddenFolderButton) {
            activity.handleClick(R.id.hiddenzone_tv, v);
        } else if (v == launcherButton) {
            activity.handleClick(R.id.defaultapp_tv, v);
        }
    }
}
