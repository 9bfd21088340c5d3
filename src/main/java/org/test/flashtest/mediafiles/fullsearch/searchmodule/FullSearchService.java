/*
 * Runs file-name and text-content searches as a foreground service and reports them through one
 * notification. onStartCommand handles each start first: it flags any earlier search as
 * cancel-requested, turns the intent extras into a WorkInfo and posts the notification. It stores
 * the WorkInfo both in the static currentWork and in the intent as work_info. handleIntent then
 * reads it and runs FileSearcher or TextSearcher into the static result vectors. Cancel commands,
 * the bus stop event and the API 35 timeout each set cancelRequested and remove the notification.
 */
package org.test.flashtest.mediafiles.fullsearch.searchmodule;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.search.newsearch.FileSearcher.MatchMode;
import org.test.flashtest.mediafiles.MediaFileListActivity;
import org.test.flashtest.mediafiles.fullsearch.TextSearchOnLocalFileActivity2;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.DeprecationApiUtil;
import org.test.flashtest.util.FgsTimeoutApi35;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

public class FullSearchService extends MyIntentService {
    private static final String TAG = "FullSearchService";
    /**
     * One id serves the progress, completion and foreground notifications, so each post replaces
     * the one before it and a single cancel removes it.
     */
    private static final int NOTI_ID = 7;
    /**
     * Filled lazily by postNotification, which creates the notification channel at the same moment
     * on API 26 and later; it stays null until the first post.
     */
    private NotificationManager notificationManager = null;

    /**
     * Static, so results outlive the service instance and other screens can read them. Each vector
     * is cleared in handleIntent just before a new search of its own kind, leaving the other
     * kind's results in place.
     */
    public static Vector fileResults = new Vector();
    public static Vector textResults = new Vector();
    /** 현재 실행 중인 작업 상태 */
    private static WorkInfo currentWork = null;

    /**
     * Guards startForeground so repeated progress posts only update the notification;
     * stopForegroundNotification resets it so a later post can enter the foreground again.
     */
    private AtomicBoolean foregroundActive = new AtomicBoolean(false);

    /** Android 15 (API 35) 이상에서 포그라운드 서비스 시간 제한 도달 시 중지 신호 */
    private final AtomicBoolean timedOut = new AtomicBoolean(false);

    /**
     * Registering lets onMessageEvent receive the stop request; onDestroy undoes it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        BusProvider.register(this);
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        super.onDestroy();
        // Detaching instead of removing leaves any completion notification posted after the
        // service is gone.
        stopForegroundNotification(false);
        BusProvider.unregister(this);
    }

    public FullSearchService() {
        super("FullSearchService");
    }

    /**
     * Reads the WorkInfo that onStartCommand attached under work_info and runs the matching
     * searcher. It then marks the work finished, so getActiveWork and isSearchRunning stop
     * reporting it.
     */
    @Override
    protected void handleIntent(Intent intent) {
        if (intent == null || !StringUtils.isNotNull(intent.getAction())) return;

        Command command = Command.fromAction(intent.getAction());
        if (command == null) return;

        WorkInfo workInfo = null;
        switch (command) {
            case FILE_SEARCH:
                // Cleared before the new search so its hits do not mix with the previous file
                // search's results.
                fileResults.clear();
                // Null when onStartCommand skipped an empty search word; the run helper then does
                // nothing and no finished flag is set.
                workInfo = (WorkInfo) intent.getSerializableExtra("work_info");
                runFileSearch(workInfo, fileResults);
                break;
            case TEXT_SEARCH: {
                textResults.clear();
                workInfo = (WorkInfo) intent.getSerializableExtra("work_info");
                runTextSearch(workInfo, textResults);
            }
            break;
            // Cancellation already happened in onStartCommand, so these commands need no work
            // here.
            case CANCEL:
            case CANCEL_ALL: {
            }
            break;
        }

        if (workInfo != null) {
            workInfo.finished = true;

            // 백그라운드 태스크(foreground notification) 중단 시점이다.
            if (!workInfo.cancelRequested) {
                // For a cancelled search, the cancel path already removed the notification and
                // stopped the foreground state. Otherwise the foreground state is dropped here but
                // the last notification stays posted.
                stopForegroundNotification(false);
            }
        }
    }

    /**
     * Runs before the base class passes the intent on to handleIntent, so the WorkInfo attached
     * here is what handleIntent reads, and cancel commands act here at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && StringUtils.isNotNull(intent.getAction())) {
            WorkInfo workInfo = null;
            String action = intent.getAction();
            Command command = Command.fromAction(action);

            if (command != null) {
                LogUtil.d(TAG, "command=" + command.value);

                switch (command) {
                    case FILE_SEARCH:
                    case TEXT_SEARCH:
                        // Any earlier search is flagged first, so once the new WorkInfo replaces
                        // it, getActiveWork reports only the new one.
                        synchronized (FullSearchService.class) {
                            if (currentWork != null) currentWork.cancelRequested = true;
                        }

                        if (command == Command.FILE_SEARCH) {
                            String searchWord = intent.getStringExtra(ExtraKey.SEARCH_WORD.key);
                            String targetFolder = intent.getStringExtra(ExtraKey.TARGET_FOLDER.key);
                            // Missing flags default to true and missing size limits default to 0.
                            boolean includeSubfolder = intent.getBooleanExtra(ExtraKey.INCLUDE_SUBFOLDER.key, true);
                            boolean ignoreCase = intent.getBooleanExtra(ExtraKey.IGNORE_CASE.key, true);
                            boolean includeFile = intent.getBooleanExtra(ExtraKey.INCLUDE_FILE.key, true);
                            boolean includeFolder = intent.getBooleanExtra(ExtraKey.INCLUDE_FOLDER.key, true);
                            boolean allStorage = intent.getBooleanExtra(ExtraKey.ALL_STORAGE_SEARCH.key, true);
                            long minSize = intent.getLongExtra(ExtraKey.MIN_FILE_SIZE.key, 0);
                            long maxSize = intent.getLongExtra(ExtraKey.MAX_FILE_SIZE.key, 0);
                            // The match mode arrives as an ordinal; without the extra it is
                            // CONTAINS.
                            MatchMode textPartToBeUsed = MatchMode.fromOrdinal(intent.getIntExtra(ExtraKey.SEARCH_TEXT_PART.key, MatchMode.CONTAINS.ordinal()));

                            // With a null or empty search word, no notification is shown and no
                            // WorkInfo is made, and currentWork keeps pointing at the earlier, now
                            // cancel-requested work.
                            if (StringUtils.isNotNull(searchWord)) {
                                // Posting here also calls startForeground, so the service is in
                                // the foreground before handleIntent starts the search.
                                showNotification(Command.FILE_SEARCH, String.format(getString(R.string.file_searching), searchWord), "");
                                workInfo = WorkInfo.createFileSearch(command, searchWord, targetFolder,
                                        includeSubfolder,  allStorage,
                                        ignoreCase, includeFile, includeFolder,
                                        textPartToBeUsed, minSize, maxSize);

                                // The assignment stores the new work in currentWork and attaches
                                // the same reference to the intent in one step.
                                intent.putExtra("work_info", currentWork = workInfo);
                            }
                        } else {
                            // Reads the shared keys through getKey, as the file branch does, plus
                            // the text-only options.
                            String searchWord = intent.getStringExtra(ExtraKey.SEARCH_WORD.getKey());
                            String targetFolder = intent.getStringExtra(ExtraKey.TARGET_FOLDER.getKey());
                            boolean includeSubfolder = intent.getBooleanExtra(ExtraKey.INCLUDE_SUBFOLDER.getKey(), true);
                            boolean allStorage = intent.getBooleanExtra(ExtraKey.ALL_STORAGE_SEARCH.getKey(), true);
                            boolean regularExp = intent.getBooleanExtra(ExtraKey.USE_REGULAR_EXP.getKey(), false);
                            boolean ignoreCase = intent.getBooleanExtra(ExtraKey.IGNORE_CASE.getKey(), true);
                            boolean allFileExt = intent.getBooleanExtra(ExtraKey.ALL_FILE_EXT.getKey(), false);
                            ArrayList fileExts = intent.getStringArrayListExtra(ExtraKey.FILE_EXTS.getKey());
                            String charset = intent.getStringExtra(ExtraKey.CHARSET_TEXTOPEN.getKey());

                            if (StringUtils.isNotNull(searchWord)) {
                                showNotification(Command.TEXT_SEARCH, String.format(getString(R.string.text_searching), searchWord), "");
                                // Extensions are lower-cased into a new list, so TXT and Pdf
                                // become txt and pdf; a null or empty list is passed on unchanged.
                                if (fileExts != null && fileExts.size() > 0) {
                                    ArrayList al = new ArrayList();
                                    for (int i = 0; i < fileExts.size(); i++) {
                                        String str = (String) fileExts.get(i);
                                        al.add(str.toLowerCase());
                                    }
                                    fileExts = al;
                                }

                                workInfo = WorkInfo.createTextSearch(Command.TEXT_SEARCH,
                                        searchWord, targetFolder,
                                        includeSubfolder, allStorage,
                                        regularExp, ignoreCase, allFileExt,
                                        fileExts, charset);

                                intent.putExtra("work_info", currentWork = workInfo);
                            }
                        }
                        break;
                    // Flags the running work, then clears the notification, which also stops the
                    // foreground state.
                    case CANCEL: {
                        synchronized (FullSearchService.class) {
                            if (currentWork != null) currentWork.cancelRequested = true;
                        }
                        dismissNotification(true);
                    }
                        break;
                    // Handled the same way as CANCEL.
                    case CANCEL_ALL: {
                        synchronized (FullSearchService.class) {
                            if (currentWork != null) currentWork.cancelRequested = true;
                        }
                        dismissNotification(true);
                        break;
                    }
                }
            }
        }

        // The base class receives every intent with an action, including cancels and empty
        // searches.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called when the foreground time limit runs out on API 35 and later. The compareAndSet makes
     * the cancel, the timeout notice and stopSelf happen only once, even if this is called again.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            LogUtil.w(TAG, "onTimeout() - 포그라운드 서비스 시간 제한 도달 (startId=" + startId + ", fgsType=" + fgsType + ")");
            if (timedOut.compareAndSet(false, true)) {
                synchronized (FullSearchService.class) {
                    if (currentWork != null) currentWork.cancelRequested = true;
                }
                dismissNotification(true);
                FgsTimeoutApi35.notifyTimeout(this);
                stopSelf();
            }
        }
    }

    private void dismissNotification(boolean stopForeground) {
        // Falls back to a fresh system lookup when nothing has been posted yet, so a cancel before
        // the first post still reaches the manager.
        NotificationManager manager = notificationManager;
        if (manager == null) {
            manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // The manager is not cached here, since no channel is created on this path.
        manager.cancel(NOTI_ID);

        if (stopForeground) stopForegroundNotification(true);
    }

    /**
     * Does nothing after a timeout or while already in the foreground. On API 34 and later the
     * data-sync service type is passed; earlier versions use the two-argument call.
     */
    private void startForegroundNotification(Notification notification) {
        int sdkVer = Build.VERSION.SDK_INT;
        if (!timedOut.get() && !foregroundActive.get()) {
            // The flag is set before the call, so later posts in this state only update the
            // notification.
            foregroundActive.set(true);

            if (sdkVer <= Build.VERSION_CODES.TIRAMISU) {
                startForeground(NOTI_ID, notification);
            } else {
                startForeground(NOTI_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            }
        }
    }

    private void stopForegroundNotification(boolean removeNotification) {
        // true also removes the notification tied to the foreground state; false detaches it, so
        // it stays posted after the service ends.
        ServiceCompat.stopForeground(this, removeNotification ? ServiceCompat.STOP_FOREGROUND_REMOVE : ServiceCompat.STOP_FOREGROUND_DETACH);
        // Cleared after stopping, so the next posted notification calls startForeground again.
        foregroundActive.set(false);
    }

    /**
     * A null WorkInfo, which comes from an empty search word, skips the search entirely.
     */
    private void runFileSearch(WorkInfo head, Vector results) {
        if (head != null) {
            FileSearcher fs = new FileSearcher(this, head);
            fs.search(results);
        }
    }

    private void runTextSearch(WorkInfo head, Vector results) {
        if (head != null) {
            TextSearcher fs = new TextSearcher(this, head);
            fs.search(results);
        }
    }

    private void showNotification(Command command, String title, String content) {
        postNotification(command, title, content, false);
    }

    private void postNotification(Command command, String title, String content, boolean onCancelable) {
        // The channel is created only on the first post, because the manager is cached afterwards;
        // the lookup in dismissNotification never creates it.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("7zipper_channel_id", "7Zipper Channel", NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
            }
        }

        Intent notIntent = null;
        // Tapping the notification opens the search screen for the command's kind; any other
        // command returns without posting anything.
        switch (command) {
            case FILE_SEARCH:
                notIntent = new Intent(this, MediaFileListActivity.class);
                notIntent.putExtra("go_search_page", true);
                notIntent.putExtra("exec_from_srv", true);
                break;
            case TEXT_SEARCH:
                notIntent = new Intent(this, TextSearchOnLocalFileActivity2.class);
                notIntent.putExtra("exec_from_srv", true);
                break;
            default:
                return;
        }

        PendingIntent contentIntent = null;
        // API 31 and later require a mutability flag. With request code 0 and FLAG_UPDATE_CURRENT,
        // each post reuses one PendingIntent per target activity and refreshes its extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(this, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        long when = System.currentTimeMillis();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "7zipper_channel_id")
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_database_search_white_48)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setWhen(when);

        builder.setColor(32768);

        Notification notification = builder.build();

        DeprecationApiUtil.setLatestEventInfo(notification, getApplicationContext(), title, content, contentIntent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // notify shows every update, while startForegroundNotification uses the same notification
        // only when the service is not already in the foreground.
        notificationManager.notify(NOTI_ID, notification);
        startForegroundNotification(notification);
    }

    /**
     * Removes the notification by id from any context without changing the service's foreground
     * state.
     */
    public static void cancelSearchNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTI_ID);
    }

    /**
     * Each value string is the intent action a caller starts the service with.
     */
    public enum Command {
        FILE_SEARCH("file_search"),
        TEXT_SEARCH("text_search"),
        CANCEL("cancel"),
        CANCEL_ALL("cancel_all");

        private String value;
        Command(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches the action string exactly and case-sensitively. For example, cancel gives
         * CANCEL, while Cancel or an empty action gives null, which both callers treat as nothing
         * to do.
         */
        public static Command fromAction(String action) {
            Command command = null;

            if (StringUtils.isNotNull(action)) {
                for (Command item : values()) {
                    if (item.value.equals(action)) {
                        command = item;
                        break;
                    }
                }
            }

            return command;
        }

    }

    /**
     * Holds one search request plus two status flags, shared by the start path, the cancel paths
     * and handleIntent; being Serializable lets it travel in the intent.
     */
    public static class WorkInfo implements Serializable {
        // WORK INFO
        public Command type;
        public String searchWord;
        public String targetFolder;
        public boolean includeSubfolder;
        public boolean allStorage;
        public boolean ignoreCase;
        /**
         * createTextSearch replaces this default with the caller's list, which can be null.
         */
        public ArrayList<String> fileExts = new ArrayList<String>();
        public boolean useRegex = false;
        public boolean allFileExt;
        public String charset = "";
        public boolean includeFile;
        public boolean includeFolder;
        public long minFileSize;
        public long maxFileSize;
        public MatchMode textPartMatch;

        // status info
        public boolean finished;
        /**
         * Set by every cancel path and when a newer search starts; finished is set by handleIntent
         * after the searcher returns.
         */
        public boolean cancelRequested;

        /**
         * Text-only fields keep their defaults: an empty extension list, regex off and an empty
         * charset.
         */
        public static WorkInfo createFileSearch(Command type, String searchWord, String targetFolder,
                                            boolean includeSubfolder, boolean allStorage,
                                            boolean ignoreCase,
                                            boolean includeFile, boolean includeFolder,
                                            MatchMode textPartMatch,
                                            long minFileSize, long maxFileSize) {
            WorkInfo workInfo = new WorkInfo();
            workInfo.type = type;
            workInfo.searchWord = searchWord;
            workInfo.targetFolder = targetFolder;
            workInfo.includeSubfolder = includeSubfolder;
            workInfo.allStorage = allStorage;
            workInfo.ignoreCase = ignoreCase;
            workInfo.includeFile = includeFile;
            workInfo.includeFolder = includeFolder;
            workInfo.textPartMatch = textPartMatch;
            workInfo.minFileSize = minFileSize;
            workInfo.maxFileSize = maxFileSize;
            return workInfo;
        }

        /**
         * File-only fields keep their defaults: include flags false, size limits 0 and
         * textPartMatch null.
         */
        public static WorkInfo createTextSearch(Command type, String searchWord, String targetFolder,
                                            boolean includeSubfolder, boolean allStorage,
                                            boolean useRegex, boolean ignoreCase, boolean allFileExt,
                                            ArrayList fileExts,
                                            String charset) {
            WorkInfo workInfo = new WorkInfo();
            workInfo.type = type;
            workInfo.searchWord = searchWord;
            workInfo.targetFolder = targetFolder;
            workInfo.includeSubfolder = includeSubfolder;
            workInfo.allStorage = allStorage;
            workInfo.useRegex = useRegex;
            workInfo.ignoreCase = ignoreCase;
            workInfo.allFileExt = allFileExt;
            workInfo.fileExts = fileExts;
            workInfo.charset = charset;
            return workInfo;
        }

    }

    /**
     * Intent extra names shared with callers. Some keys differ from the constant names, such as
     * select_text_part for SEARCH_TEXT_PART, so callers should use getKey rather than spelling
     * keys themselves.
     */
    public enum ExtraKey {
        SEARCH_WORD("search_word"),
        TARGET_FOLDER("target_folder"),
        IGNORE_CASE("ignore_case"),
        INCLUDE_SUBFOLDER("include_subfolder"),
        INCLUDE_FILE("include_file"),
        INCLUDE_FOLDER("include_folder"),
        ALL_STORAGE_SEARCH("all_storage_search"),
        SEARCH_TEXT_PART("select_text_part"),
        MIN_FILE_SIZE("min_file_size"),
        MAX_FILE_SIZE("max_file_size"),
        FILE_EXTS("file_exts"),
        ALL_FILE_EXT("all_file_ext"),
        USE_REGULAR_EXP("regular_exp"),
        CHARSET_TEXTOPEN("charset_texopen"),
        CANCEL_COMMAND("cancel_command");

        private String key;
        ExtraKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Runs on the main thread for events posted while this instance is registered; events already
     * consumed are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusProvider.MessageEvent event) {
        if (event == null || event.isConsumed()) return;

        BusProvider.Purpose tag = event.mTag;
        switch (tag) {
            case StopFullSearchService:
                try {
                    synchronized (FullSearchService.class) {
                        if (currentWork != null) currentWork.cancelRequested = true;
                    }
                    dismissNotification(true);
                } catch (Exception ex) {
                    LogUtil.e(ex);
                }

                // Kept in its own try so the service still stops even if removing the notification
                // throws.
                try {
                    stopSelf();
                } catch (Exception ex) {
                    LogUtil.e(ex);
                }
                break;
            default:
                break;
        }
    }

    // 검색 진행 상황에 따라 알림을 갱신한다.
    public void handleSearchProgress(BusProvider.Purpose purpose, Object data) {
        // Maps each progress phase to a notification. Start shows the search word, Update adds the
        // found count, OverFound shows the result-limit message built with 1000, and End posts a
        // completed title.
        switch (purpose) {
            case FullLocalFileSearch:
                if (data != null) {
                    if (data instanceof FileSearcher.FileSearchProgress) {
                        FileSearcher.FileSearchProgress prog = (FileSearcher.FileSearchProgress) data;
                        switch (prog.phase) {
                            case Start:
                                showNotification(Command.FILE_SEARCH, String.format(getString(R.string.file_searching), prog.searchWord), "");
                                break;
                            case Update:
                                // This content variable is reused by the later cases, which share
                                // the switch's scope.
                                String content = String.format(getString(R.string.file_searching_found), prog.foundCount);
                                showNotification(Command.FILE_SEARCH, String.format(getString(R.string.file_searching), prog.searchWord), content);
                                break;
                            case OverFound: {
                                content = String.format(getString(R.string.msg_search_result_is_limited_to_maxcount), 1000);
                                showNotification(Command.FILE_SEARCH, String.format(getString(R.string.file_searching), prog.searchWord), content);
                            }
                                break;
                            case End:
                                // For file searches, the completion notification is posted first
                                // and then removed if the search was cancelled and no newer search
                                // is active.
                                if (prog.overFound) {
                                    content = String.format(getString(R.string.msg_search_result_is_limited_to_maxcount), 1000);
                                    postNotification(Command.FILE_SEARCH, String.format(getString(R.string.file_searching_completed), prog.searchWord), content, true);
                                } else {
                                    content = String.format(getString(R.string.file_searching_found), prog.foundCount);
                                    postNotification(Command.FILE_SEARCH, String.format(getString(R.string.file_searching_completed), prog.searchWord), content, true);
                                }
                                // A newer search keeps getActiveWork non-null, so the notification
                                // is kept for that search.
                                if (prog.canceled && getActiveWork() == null) {
                                    dismissNotification(true);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case TextSearch: {
                if (data != null) {
                    if (data instanceof TextSearcher.TextSearchProgress) {
                        TextSearcher.TextSearchProgress prog = (TextSearcher.TextSearchProgress) data;
                        switch (prog.phase) {
                            case Start:
                                showNotification(Command.TEXT_SEARCH, String.format(getString(R.string.text_searching), prog.searchWord), "");
                                break;
                            case Update:
                                String content = String.format(getString(R.string.file_searching_found), prog.foundCount);
                                showNotification(Command.TEXT_SEARCH, String.format(getString(R.string.text_searching), prog.searchWord), content);
                                break;
                            case OverFound: {
                                content = String.format(getString(R.string.msg_search_result_is_limited_to_maxcount), 1000);
                                showNotification(Command.TEXT_SEARCH, String.format(getString(R.string.text_searching), prog.searchWord), content);
                            }
                                break;
                            case End:
                                // A cancelled text search posts no completion notification, unlike
                                // the file branch above, and removes it only when no newer search
                                // is active.
                                if (prog.canceled) {
                                    if (getActiveWork() == null) dismissNotification(true);
                                } else if (prog.overFound) {
                                    content = String.format(getString(R.string.msg_search_result_is_limited_to_maxcount), 1000);
                                    postNotification(Command.TEXT_SEARCH, String.format(getString(R.string.file_searching_completed), prog.searchWord), content, true);
                                } else {
                                    content = String.format(getString(R.string.file_searching_found), prog.foundCount);
                                    postNotification(Command.TEXT_SEARCH, String.format(getString(R.string.file_searching_completed), prog.searchWord), content, true);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * 마지막으로 등록된 작업 정보를 반환한다. (완료되었거나 취소된 작업일 수도 있다)
     */
    public static WorkInfo getCurrentWork() {
        return currentWork;
    }

    // 진행 중인 작업이 있으면 그 작업 정보를, 없으면 null을 반환한다.
    public static WorkInfo getActiveWork() {
        // The local copy keeps the null check and both flag reads on one object even if
        // currentWork is replaced meanwhile.
        WorkInfo workInfo = currentWork;
        return workInfo == null || workInfo.finished || workInfo.cancelRequested ? null : workInfo;
    }

    // 검색 작업이 진행 중인지 여부를 반환한다.
    public static boolean isSearchRunning() {
        // Same test as getActiveWork, returned as a boolean.
        WorkInfo workInfo = currentWork;
        return workInfo != null && !workInfo.finished && !workInfo.cancelRequested;
    }

    // 버스를 통해 서비스 중지를 요청한다.
    public static void requestStop(Context context) {
        // Stops the service only through onMessageEvent, so it has an effect only while an
        // instance is registered on the bus.
        BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.StopFullSearchService));
    }
}
