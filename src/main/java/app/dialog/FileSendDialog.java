/*
 * Shows a confirmation dialog for sending a list of files, with a row of icons for apps the files
 * can be sent to directly. show() builds the dialog and starts LoadItemsTask, which fills appItems
 * in the background from a private list file, or from a fixed package list if the file yields
 * nothing, and then adds one icon view per item on the UI thread. Tapping an icon opens a chooser
 * limited to that package, a long press removes the icon, and the add button appends a picked
 * activity. Every close path reaches release(), which stops both tasks, saves the remaining items
 * to the list file and drops the context, files and dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import dialog.ResultCallback2;
import app.norlario.ZipShareHelper;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.PickActivityDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.naverattach.NaverAttachFileActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import prefs.AppPrefs;
import app.notes.DelimitedSplitter;

/**
 * Serves as the click listener for its own positive and negative buttons and as the cancel
 * listener. All fields are shared between the UI thread and the two background tasks below.
 */
public class FileSendDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private Context context;
    /**
     * Elements are cast to File wherever they are read. The field holds the caller's list object
     * itself, so the files.clear() in release() empties the caller's list too.
     */
    private ArrayList files;
    private boolean anyMimeType; // true 이면 */* 형식으로 보낸다.
    private boolean isKorean;
    private AlertDialog dialog;
    /**
     * Weak reference to the LinearLayout that holds the icon views. It is set in show() before any
     * task starts and is read by addItemView, updateRightBars and the long-click listener.
     */
    private WeakReference containerRef;
    /**
     * Items in the order their icon views are added. Because AppItem equality compares only the
     * package name, contains() treats two activities of one package as the same item.
     */
    private ArrayList<AppItem> appItems = new ArrayList<>();
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;
    private LoadItemsTask loadTask;
    private MediaTypeCheckTask mediaTask;
    /**
     * Default packages, used only when the saved list produces no items. Their order here becomes
     * the icon order.
     */
    private final String knownShareApps[] = {"com.kakao.talk", "jp.naver.line.android", "com.android.bluetooth", "com.snapchat.android",
            "com.facebook.orca", "com.google.android.gm", "com.evernote"};
    /**
     * Private app file with one line per item in the form label/##/package/##/activity.
     * saveItemsToFile writes it and loadItemsFromFile reads it back.
     */
    private final String listFileName = "AppItem_List_Data.txt";

    /**
     * Only stores the arguments. No views or items are created until show() is called.
     */
    public FileSendDialog(Context context, ArrayList files, boolean anyMimeType) {
        this.context = context;
        this.files = files;
        this.anyMimeType = anyMimeType;
    }

    /**
     * Records the explicit component of an intent under the "last_exe_activity" pref, using the
     * same "/##/" separator that loadLastActivity splits on. An intent without an explicit
     * component stores nothing, and any failure is only logged.
     */
    public static void saveLastActivity(Context context, Intent intent) {
        try {
            ComponentName com = intent.getComponent();
            if (com != null) {
                String value = "/##/" + com.getPackageName() + "/##/" + com.getClassName();
                AppPrefs.setStringPref(context, "last_exe_activity", value);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Inflates one icon view and tags it with its item, so the click listeners can recover the
     * item through getTag(). It then appends the view to the container. It must run on the UI
     * thread with containerRef still holding the layout, because there is no null check here. The
     * caller in onPostExecute checks this first.
     */
    private void addItemView(AppItem item) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.multi_filesend_confirm_dialog_imageitem, null);
        ImageView imgView = (ImageView) itemView.findViewById(R.id.thumbIV);
        imgView.setImageDrawable(item.icon);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout layout = (LinearLayout) containerRef.get();
        layout.addView(itemView, params);
        itemView.setTag(item);
        itemView.setOnClickListener(itemClickListener);
        itemView.setOnLongClickListener(itemLongClickListener);
    }

    /**
     * Resolves an installed package to an item carrying its label and a bitmap icon. It returns
     * null if the package is unknown, the label is empty, or rendering the icon fails. Both the
     * lookup exception and an OutOfMemoryError are only logged.
     */
    private AppItem loadAppItem(String packageName) {
        AppItem appItem = null;

        PackageManager pm = context.getPackageManager();
        int flag = 0;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, flag);
            String label = ai.loadLabel(pm).toString();
            try {
                Drawable drawable = pm.getApplicationIcon(ai);
                BitmapDrawable bd = null;
                if (drawable instanceof BitmapDrawable) {
                    bd = (BitmapDrawable) drawable;
                }
                // An icon that is not already a bitmap is rasterized at its intrinsic size. For
                // example, 48x48 gives an ARGB_8888 bitmap of 48*48*4 = 9216 bytes. A non-positive
                // intrinsic size makes createBitmap throw, the outer catch handles it, and the
                // method returns null.
                if (bd == null) {
                    Bitmap bm = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(bm);
                    drawable.setBounds(0, 0, c.getWidth(), c.getHeight());
                    drawable.draw(c);
                    bd = new BitmapDrawable(bm);
                }
                if (StringUtils.isNotNull(label)) {
                    appItem = new AppItem(bd, label, packageName);
                }
            } catch (OutOfMemoryError e) {
                LogUtil.e(e);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return appItem;
    }

    /**
     * Same as loadAppItem, but resolves one activity. The label comes from the owning application,
     * while the icon comes from the activity. A tap only restricts the intent to the package, so
     * activityName mainly serves persistence and matching against the last-used activity.
     */
    private AppItem loadActivityItem(String packageName, String activityName) {
        AppItem appItem = null;

        PackageManager pm = context.getPackageManager();
        int flag = 0;
        try {
            ComponentName com = new ComponentName(packageName, activityName);
            ActivityInfo ai = pm.getActivityInfo(com, flag);
            String label = ai.applicationInfo.loadLabel(pm).toString();
            try {
                Drawable drawable = ai.loadIcon(pm);
                BitmapDrawable bd = null;
                if (drawable instanceof BitmapDrawable) {
                    bd = (BitmapDrawable) drawable;
                }
                if (bd == null) {
                    Bitmap bm = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(bm);
                    drawable.setBounds(0, 0, c.getWidth(), c.getHeight());
                    drawable.draw(c);
                    bd = new BitmapDrawable(bm);
                }
                if (StringUtils.isNotNull(label)) {
                    appItem = new AppItem(bd, label, packageName, activityName);
                }
            } catch (OutOfMemoryError e) {
                LogUtil.e(e);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return appItem;
    }

    /**
     * Returns true when the package manager knows the name. The activity list that GET_ACTIVITIES
     * fetches is not used.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Runs on LoadItemsTask's background thread and appends to appItems. When the file does not
     * exist yet, openFileInput throws, the exception is logged, and appItems stays empty. The
     * last-activity step is skipped as well, since it sits inside the same try block.
     */
    private void loadItemsFromFile(Context context) {
        BufferedReader br = null;
        InputStream is = null;

        try {
            is = context.openFileInput(listFileName);
            br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = br.readLine()) != null) {
                int cnt = 0;
                // Fields are picked by position: the first is the label, the second the package
                // and the third the activity. The label token is read only to advance the
                // splitter.
                DelimitedSplitter delimitedTokenizer = new DelimitedSplitter(line, "/##/");
                String packageName = null;
                String activityName = null;
                while (delimitedTokenizer.hasMoreTokens()) {
                    switch (cnt) {
                        case 0:
                            // 레이블은 사용하지 않는다.
                            delimitedTokenizer.nextToken();
                            break;
                        case 1:
                            packageName = delimitedTokenizer.nextToken();
                            break;
                        case 2:
                            activityName = delimitedTokenizer.nextToken();
                            break;
                    }
                    cnt++;
                }
                // Rows naming this package are dropped, so the app never offers to send files to
                // itself.
                if ("org.dalvero.zipperplus7v2".equals(packageName)) {
                    // 자기 자신은 넣을 필요 없음.
                    continue;
                }

                AppItem appItem = null;
                // A row with both names becomes an activity item. A row with only a package, such
                // as a saved default entry, becomes an app item.
                if ((StringUtils.isNotNull(packageName)) && (StringUtils.isNotNull(activityName))) {
                    appItem = loadActivityItem(packageName, activityName);
                } else if (StringUtils.isNotNull(packageName)) {
                    appItem = loadAppItem(packageName);
                }
                if (appItem != null) {
                    // Duplicates are judged by package only, so a later row for a package already
                    // in the list is dropped even if its activity differs.
                    if (!appItems.contains(appItem)) {
                        appItems.add(appItem);
                    }
                }
            }

            // 가장 최근에 직접 사용자가 보낸 activity를 셋팅한다.
            AppItem lastExeApp = loadLastActivity(context);
            // Only items that have an activityName can match, using endsWith on both names. For
            // example, pref package p.q with activity p.q.Send matches a list item (p.q,
            // p.q.Send), and nothing is added. When nothing matches, the activity is loaded and
            // inserted at index 0 without a contains() check.
            if (lastExeApp != null) {
                if (StringUtils.isNotNull(lastExeApp.packageName) && StringUtils.isNotNull(lastExeApp.activityName)) {
                    AppItem inListApp = null;
                    for (AppItem item : appItems) {
                        if (item.activityName != null && lastExeApp.packageName.endsWith(item.packageName) && lastExeApp.activityName.endsWith(item.activityName)) {
                            inListApp = item;
                            break;
                        }
                    }

                    // 리스트에 없다면 추가한다.
                    if (null == inListApp) {
                        AppItem defaultApp = loadActivityItem(lastExeApp.packageName, lastExeApp.activityName);
                        if (defaultApp != null) {
                            appItems.add(0, defaultApp);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            try {
                // Closing the reader also closes the stream it wraps, so the second close has no
                // further effect.
                if (br != null) {
                    br.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Can run several times, from onClick, onCancel and the dismiss listener. Later runs find the
     * tasks null, appItems empty and files null, so they do no work. Saving must come before
     * appItems.clear() and before context is set to null, because saveItemsToFile needs both.
     */
    private void release() {
        if (loadTask != null) {
            loadTask.stopTask();
            loadTask = null;
        }
        if (mediaTask != null) {
            mediaTask.stopTask();
            mediaTask = null;
        }
        // Skipped when the list is empty, so an earlier run that already cleared the items does
        // not overwrite the file with nothing.
        if (appItems != null && appItems.size() > 0) {
            // 이름, 경로 같은 정보를 리스트 파일로 저장한다.
            saveItemsToFile(context);
        }
        appItems.clear();
        if (files != null) {
            files.clear();
            files = null;
        }
        context = null;
        if (containerRef != null) {
            containerRef.clear();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Rewrites the list file from scratch, since MODE_PRIVATE replaces the old contents. Items
     * marked removed are left out. Null fields are replaced in place with "", so every line keeps
     * three fields; an app-only item is written as "Label/##/p.q/##/".
     */
    private void saveItemsToFile(Context context) {
        if (appItems != null && appItems.size() > 0) {
            BufferedWriter bw = null;
            FileOutputStream fos = null;

            try {
                fos = context.openFileOutput(listFileName, Context.MODE_PRIVATE);
                bw = new BufferedWriter(new OutputStreamWriter(fos));
                for (AppItem item : appItems) {
                    if (item.removed) {
                        continue;
                    }
                    StringBuilder sb = new StringBuilder();
                    if (item.label == null) {
                        item.label = "";
                    }
                    sb.append(item.label).append("/##/");
                    if (item.packageName == null) {
                        item.packageName = "";
                    }
                    sb.append(item.packageName).append("/##/");
                    if (item.activityName == null) {
                        item.activityName = "";
                    }
                    sb.append(item.activityName);
                    sb.append("\n");
                    bw.write(sb.toString());
                }
                bw.flush();
            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                try {
                    if (bw != null) {
                        bw.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    LogUtil.e(e);
                }
            }
        }
    }

    /**
     * Makes the separator bar visible after every icon except the last. With three icons, bars 0
     * and 1 are VISIBLE and bar 2 is INVISIBLE. It is called after each add or removal so the bar
     * follows the new last icon. INVISIBLE keeps the bar's space, so icon spacing does not shift.
     */
    private void updateRightBars() {
        ViewGroup container = (ViewGroup) containerRef.get();
        if (container == null) {
            return;
        }
        int childCnt = container.getChildCount();
        if (childCnt > 0) {
            for (int i = 0; i < container.getChildCount(); i++) {
                boolean isLast = i == (container.getChildCount() - 1);
                View itemView = container.getChildAt(i);
                if (itemView == null) {
                    continue;
                }
                View rightBarView = itemView.findViewById(R.id.rightBarView);
                if (rightBarView == null) {
                    continue;
                }
                if (isLast) {
                    if (rightBarView.getVisibility() == View.VISIBLE) {
                        rightBarView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (rightBarView.getVisibility() != View.VISIBLE) {
                        rightBarView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Parses the pref written by saveLastActivity into an item with no icon, which is used only
     * for name matching. It returns null if the pref is empty or if either the package or the
     * activity is missing.
     */
    public static AppItem loadLastActivity(Context context) {
        String value = AppPrefs.getStringPref(context, "last_exe_activity");
        if (StringUtils.isNotNull(value)) {
            int cnt = 0;
            DelimitedSplitter delimitedTokenizer = new DelimitedSplitter(value, "/##/");
            String label = null;
            String packageName = null;
            String activityName = null;
            while (delimitedTokenizer.hasMoreTokens()) {
                switch (cnt) {
                    case 0:
                        label = delimitedTokenizer.nextToken();
                        break;
                    case 1:
                        packageName = delimitedTokenizer.nextToken();
                        break;
                    case 2:
                        activityName = delimitedTokenizer.nextToken();
                        break;
                }
                cnt++;
            }
            if ((StringUtils.isNotNull(packageName)) && (StringUtils.isNotNull(activityName))) {
                AppItem appItem = new AppItem(null, label, packageName, activityName);
                return appItem;
            }
        }
        return null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        release();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) { // ok
            String mimetype = "";
            if (anyMimeType) {
                mimetype = "*/*";
            }

            if (context != null) {
                if (files != null && files.size() > 0) {
                    Util.sendFileToOtherApp(context, files, mimetype);
                }
            }

            if (this.dialog != null) {
                this.dialog.dismiss();
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) { // cancel
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
        }
        release();
    }

    /**
     * Sets isKorean when the locale string is "ko_kr", which controls both the extra neutral
     * button and the confirmation step before sending to one package. This object itself handles
     * the send and cancel buttons.
     */
    public void show(CharSequence title, CharSequence message) {
        try {
            String lang = context.getResources().getConfiguration().locale.toString().toLowerCase();
            if (lang.equals("ko_kr")) {
                isKorean = true;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context);
        builder.setTitle(title);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.multi_filesend_confirm_dialog, null);
        builder.setView(rootView);
        TextView textView = (TextView) rootView.findViewById(R.id.messageTv);
        textView.setText(message);

        ImageButton addAppBtn = (ImageButton) rootView.findViewById(R.id.addAppBtn);
        addAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String type = "";
                if (anyMimeType) {
                    type = "*/*";
                }
                Intent sendIntent = Util.createFileSendIntent(context, files, type);
                PickActivityDialog pickDialog = new PickActivityDialog();
                pickDialog.loadActivities(context, sendIntent, new ResultCallback2<String[]>() {
                    @Override
                    public void run(String[] activity) {
                        try {
                            if (activity != null && activity.length == 2) {
                                AppItem newItem = loadActivityItem(activity[0], activity[1]);
                                if (newItem != null) {
                                    boolean contains = appItems.contains(newItem);
                                    if (!contains) {
                                        appItems.add(newItem);

                                        addItemView(newItem);
                                        updateRightBars();

                                        String delMsg = context.getString(R.string.msg_long_clock_delete_icon);
                                        ToastUtil.show(context, delMsg, Toast.LENGTH_SHORT);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                });
            }
        });

        LinearLayout appsContainer = (LinearLayout) rootView.findViewById(R.id.appContainerLayout);
        // Set before the tasks start, because LoadItemsTask's onPostExecute and the add callback
        // both read it.
        containerRef = new WeakReference(appsContainer);

        builder.setPositiveButton(R.string.menu_item_send, this);
        builder.setNegativeButton(R.string.cancel, this);
        // The extra button appears only for the Korean locale on Android 5.0 or later. It passes
        // the files through the static sharedFiles list, which is cleared first so that files from
        // an earlier send do not remain.
        if (isKorean && LollipopFileUtils.isAndroid5()) {
            // 안드로이드 5.0 이상인 경우만 가능
            builder.setNeutralButton("네이버메일", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        NaverAttachFileActivity.sharedFiles.clear();
                        NaverAttachFileActivity.sharedFiles.addAll(files);

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        intent.setClass(context, NaverAttachFileActivity.class);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        ToastUtil.show(context, R.string.msg_no_found_launcher);
                        LogUtil.e(e);
                    }
                }
            });
            // The dialog is not created until below, and its buttons exist only after show(). This
            // runnable runs 100 ms later on the main handler and reads the dialog field at that
            // time. If release() has already set the field to null, the runnable does nothing.
            ImageViewerApp.getInstance().mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 네이버 메일일 경우 아이콘 표시를 해준다.
                    if (dialog != null) {
                        TextView btn = (TextView) dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                        if (btn != null) {
                            Drawable d = ResourcesCompat.getDrawable(context.getResources(), R.drawable.naver_mail, null);
                            int h = d.getIntrinsicHeight();
                            d.setBounds(0, 0, d.getIntrinsicWidth(), h);
                            btn.setCompoundDrawables(d, null, null, null);
                            // The leading space keeps the label from touching the icon placed on
                            // its left.
                            btn.setText(" " + btn.getText());
                        }
                    }
                }
            }, 100);
        }
        dialog = builder.create();
        // Every dismissal, including the one an icon tap triggers, goes through release(), which
        // also saves the current icon list.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                release();
            }
        });
        dialog.show();

        // The listeners are created before LoadItemsTask starts, so the views that onPostExecute
        // adds get non-null listeners.
        itemClickListener = new ItemClickListener();
        itemLongClickListener = new ItemLongClickListener();
        loadTask = new LoadItemsTask();
        loadTask.startTask((Void) null);
        // MediaTypeCheckTask can only turn anyMimeType off, so there is nothing for it to do when
        // the flag is already false.
        if (anyMimeType) {
            mediaTask = new MediaTypeCheckTask(files, this);
            mediaTask.startTask((Void) null);
        }
    }

    /**
     * Items are equal when this item's package name is non-empty and matches the other's;
     * otherwise identity applies, and hashCode follows the same rule. The icon is transient and is
     * never written to the list file. removed marks an item deleted by a long press so that
     * saveItemsToFile skips it.
     */
    static class AppItem {
        transient BitmapDrawable icon;
        String label;
        String packageName;
        String activityName;
        boolean removed = false;

        public AppItem(BitmapDrawable icon, String label, String packageName) {
            this.icon = icon;
            this.label = label;
            this.packageName = packageName;
        }

        public AppItem(BitmapDrawable icon, String label, String packageName, String activityName) {
            this.icon = icon;
            this.label = label;
            this.packageName = packageName;
            this.activityName = activityName;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof AppItem) {
                AppItem other = (AppItem) obj;
                // For example, (p.q, A1) equals (p.q, A2), because the activity names are not
                // compared.
                if (StringUtils.isNotNull(packageName)) {
                    if (packageName.equals(other.packageName)) {
                        // packageName만 체크함.
                        return true;
                    }
                }
            }
            return super.equals(obj);
        }

        @Override
        public int hashCode() {
            if (StringUtils.isNotNull(packageName)) {
                return packageName.hashCode();
            }
            return super.hashCode();
        }
    }

    /**
     * Sends all files to the tapped item's package and then dismisses the dialog, even when the
     * tag is not an AppItem.
     */
    class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Object sendData = v.getTag();
            if (sendData != null && sendData instanceof AppItem) {
                AppItem item = (AppItem) sendData;
                String type = "";
                if (anyMimeType) {
                    type = "*/*";
                }
                Intent intent = Util.createFileSendIntent(context, files, type);
                // Restricting the package limits the chooser to that app's targets.
                intent.setPackage(item.packageName);

                boolean disableFileUriExposureNow = false;
                // For this one package with a single text/plain file, the intent is built a second
                // time while the app-wide fileUriExposureDisabled flag is off. The finally block
                // restores the flag even if building the intent throws.
                if ("com.kakao.talk".equals(intent.getPackage()) && "text/plain".equals(intent.getType()) && (files.size() == 1)) {
                    if (ImageViewerApp.getInstance().fileUriExposureDisabled) {
                        disableFileUriExposureNow = true;
                        ImageViewerApp.getInstance().fileUriExposureDisabled = false;
                    }
                }

                final Intent sendIntent;
                if (disableFileUriExposureNow) {
                    try {
                        sendIntent = Util.createFileSendIntent(context, files, type);
                    } finally {
                        ImageViewerApp.getInstance().fileUriExposureDisabled = true;
                    }
                } else {
                    sendIntent = intent;
                }

                // The name and count are captured now because the dismissal at the end leads to
                // release(), which clears files before the confirmation callback can run. This
                // assumes the list holds at least one File.
                final String fName = ((File) files.get(0)).getName();
                final int fileCnt = files.size();
                try {
                    // For the Korean locale and this package, ZipShareHelper shows a confirmation
                    // first. Sending then happens only in its callback, which passes a Context as
                    // its result.
                    if (isKorean && "com.kakao.talk".equals(sendIntent.getPackage())) {
                        ZipShareHelper helper = new ZipShareHelper();
                        helper.showSendConfirmDialog(context, files, new ResultCallback2() {
                            public void onZipReady(Context context) {
                                try {
                                    sendToApp(context, sendIntent, fName, fileCnt, item.label);
                                } catch (Exception e) {
                                    LogUtil.e(e);
                                }
                            }

                            @Override
                            public void run(Object result) {
                                onZipReady((Context) result);
                            }
                        });
                    } else {
                        sendToApp(context, sendIntent, fName, fileCnt, item.label);
                    }
                } catch (Exception e) {
                    ToastUtil.show(context, R.string.msg_no_found_launcher);
                    LogUtil.e(e);
                }
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        /**
         * Opens a chooser whose title appends the file name, with " ... " added for several files.
         * For three files starting with a.txt, the title suffix is " (a.txt ... )". A long toast
         * then names the app label.
         */
        private void sendToApp(Context context1, Intent sendIntent, String fName, int fileCnt, String appName) {
            String sendTitle = context1.getString(R.string.popup_menitem_sendto);
            if (fileCnt == 1) {
                sendTitle += " (" + fName + ")";
                context1.startActivity(Intent.createChooser(sendIntent, sendTitle));
            } else {
                sendTitle += " (" + fName + " ... )";
                context1.startActivity(Intent.createChooser(sendIntent, sendTitle));
            }
            String msg = String.format(context1.getString(R.string.msg_send_to_app), appName);
            ToastUtil.show(context1, msg, Toast.LENGTH_LONG);
        }
    }

    /**
     * Removes the pressed icon and the item that is the same object (==, not equals), then marks
     * that item removed so it is not saved. Returning true consumes the press, so the click
     * listener does not also fire.
     */
    class ItemLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            Object obj = v.getTag();
            if (obj != null && obj instanceof AppItem) {
                AppItem item = (AppItem) obj;
                ViewGroup container = (ViewGroup) containerRef.get();
                if (container != null) {
                    for (int i = 0; i < container.getChildCount(); i++) {
                        View itemView = container.getChildAt(i);
                        if (itemView == v) {
                            container.removeView(itemView);
                            for (int j = 0; j < appItems.size(); j++) {
                                if (appItems.get(j) == item) {
                                    item.removed = true;
                                    appItems.remove(j);
                                    break;
                                }
                            }
                        }
                    }
                    // After a removal, the bars are updated so the new last icon loses its
                    // separator.
                    container.invalidate();
                    container.requestLayout();
                    updateRightBars();
                    DeviceUtil.longPressVibrate();
                }
            }
            return true;
        }
    }

    /**
     * Loads the items in the background and adds their views on the UI thread. stopped is checked
     * between steps so that release() can end the work early. cancel(false) does not interrupt a
     * running step.
     */
    class LoadItemsTask extends CommonTask<Void, Void, Void> {
        private boolean stopped = false;

        private boolean isStopped() {
            return stopped || isCancelled();
        }

        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isStopped()) {
                return null;
            }

            try {
                // Clearing first means the items that get loaded come only from the file or the
                // defaults.
                appItems.clear();

                /**
                 * 파일로 저장된 목록 가져오기
                 */
                loadItemsFromFile(context);
                if (isStopped()) {
                    return null;
                }

                /**
                 * 저장된 정보가 없을 경우 기본 목록을 로딩하여 가져오기
                 */
                if (appItems.size() == 0) {
                    for (int i = 0; i < knownShareApps.length; i++) {
                        if (isPackageInstalled(knownShareApps[i])) {
                            AppItem item = loadAppItem(knownShareApps[i]);
                            if (item != null) {
                                appItems.add(item);
                            }
                        }
                        if (isStopped()) {
                            return null;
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
            try {
                // Nothing is added after release() has stopped the task or once the container is
                // gone. Views are added in list order, so the icon order matches appItems.
                if (isStopped()) {
                    return;
                }
                if (appItems.size() > 0) {
                    if (containerRef == null || containerRef.get() == null) {
                        return;
                    }

                    for (int i = 0; i < appItems.size(); i++) {
                        AppItem item = appItems.get(i);
                        addItemView(item);
                    }
                    updateRightBars();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                // Set in finally so that a later stopTask() finds the task already stopped and
                // does not call cancel().
                stopped = true;
            }
        }
    }

    /**
     * Declared static and holds the dialog only weakly, so a running check does not keep the
     * dialog alive. It shares the dialog's files list object.
     */
    static class MediaTypeCheckTask extends CommonTask<Void, Void, Void> {
        private boolean stopped = false;
        private ArrayList files;
        private WeakReference dialogRef;

        public MediaTypeCheckTask(ArrayList files, FileSendDialog dialog) {
            this.files = files;
            this.dialogRef = new WeakReference(dialog);
        }

        private boolean isStopped() {
            return stopped || isCancelled();
        }

        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isStopped()) {
                return null;
            }

            try {
                if (files != null && files.size() > 0) {
                    int type = -1;
                    for (Iterator it = files.iterator(); it.hasNext(); ) {
                        File f = (File) it.next();
                        if (isStopped()) {
                            return null;
                        }
                        int curType = FileUtil.getMediaTypeOfFile(f);
                        if (type == -1) {
                            type = curType;
                            continue;
                        }
                        if (type != curType) {
                            // 미디어 형식이 서로 다르면 */* 를 그대로 사용한다.
                            return null;
                        }
                    }
                }
                // The flag is written from the background thread and read later by onClick and the
                // icon click listener when they build the send intent.
                if (dialogRef != null && dialogRef.get() != null) {
                    if (((FileSendDialog) dialogRef.get()).anyMimeType) {
                        // */* 가 아닌 specific mime-type 처리.
                        ((FileSendDialog) dialogRef.get()).anyMimeType = false;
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
            // Drops the reference to the shared files list once the check is done.
            stopped = true;
            files = null;
        }
    }
}
