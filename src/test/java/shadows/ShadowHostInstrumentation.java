package shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Instrumentation.ActivityResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.mediascan.FileWalker2;
import org.test.flashtest.mediascan.MediaScanThread;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.serviceback.UnZipWorkThread;
import org.test.flashtest.util.lollipop.LollipopFileMgr;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.util.otg.OTGFileUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import app.image.ImageLoader;
import archive2.ArchiveBase;
import settings.AppSettings;

/**
 * What the host lacks, filled where the platform creates the application and each activity:
 * <ul>
 * <li>a new process's statics and threads: the last application's task queue work under way ends first and its worker stops, the archive service's manager of the last application is let go, the storage
 * trees the app had granted or found and the root check are forgotten, and the settings and the image loader are made afresh;</li>
 * <li>the device's media provider: before the application's onCreate, {@link MediaStoreProvider} is registered for
 * the authority "media";</li>
 * <li>a USB drive that needs the storage access framework: {@link ExternalStorageProvider} is registered for the
 * authority com.android.externalstorage.documents and listed by the package manager as a documents provider
 * (DocumentsContract asks it whether a URI names a document), and the StorageManager lists its volume as mounted
 * and removable at /storage/VOLUME, where java.io.File finds nothing;</li>
 * <li>the parent of an embedded activity: Robolectric's ShadowActivity answers getParent() only with what setParent()
 * was given, so an activity that a LocalActivityManager starts (the page of a tab host or an activity group) saw no
 * parent, though Activity.attach was handed the real one. Before each activity's onCreate, its shadow gets the
 * parent that attach set. And an activity it starts for a result is recorded for that page (its embedded id, as the
 * device records it), so the result comes back through the parent to the page that asked, not to the parent.</li>
 * <li>the device's accounts: Robolectric gives each context an AccountManager of its own, so before each activity's
 * onCreate its AccountManager gets the accounts the application's lists, as the device's one account service gives
 * every screen.</li>
 * </ul>
 */
@Implements(Instrumentation.class)
public class ShadowHostInstrumentation extends ShadowInstrumentation {
    /** The activities created since the application was, in order. */
    private static final List<Activity> screens = new ArrayList<>();
    @RealObject
    private Instrumentation realInstrumentation;

    /**
     * Leaves every screen that is still open, the newest first, as a user does: it finishes and is paused, stopped
     * and destroyed (a host with its pages), so the loads and jobs it started are stopped or, where they check
     * isFinishing, drop what they bring back. Then it quits as the app's exit does: the archive service's works, which
     * outlive the screens, are stopped and its worker ended, a media scan is stopped as its notification does, and it
     * waits until the app's background work that ends by itself has ended. A test that starts such work calls it at
     * its end, and before it stops a server or removes a folder that such work uses.
     */
    public static void leaveScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity screen = screens.get(i);
            ActivityController<?> controller = ReflectionHelpers.getField(Shadow.extract(screen), "controller");
            if (screen.getParent() == null && !screen.isDestroyed() && controller != null) {
                screen.finish();
                controller.close();
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // and quits as the app's exit does (CommonUtil.systemExit): the archive service's works stop and its worker
        // ends (a minute at most), its last calls handled, so no extract or compress job runs on into the next test
        UnZipServiceManager archives = UnZipServiceManager.getInstance();
        if (archives != null) {
            archives.stopAndUnbind();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        long end = System.currentTimeMillis() + 60000;
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            if (worker instanceof UnZipWorkThread) {
                try {
                    while (worker.isAlive() && System.currentTimeMillis() < end) {
                        // a job that asks for a password waits for the answer with no deadline, and the exit's stop
                        // that came before the wait began woke nothing: the stop is given again once it waits
                        if (((UnZipWorkThread) worker).isWaiting()) {
                            ((UnZipWorkThread) worker).stopWorker();
                        }
                        worker.join(20);
                    }
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                if (worker.isAlive()) {
                    throw new AssertionError("An archive job still runs a minute after the app's exit");
                }
            }
        }
        // a media scan of extracted files stops as its notification's Stop does (MediaScanStopActivity)
        FileWalker2 walk = FileWalker2.getInstance();
        if (walk != null && walk.isRunning()) {
            walk.stopTask();
        }
        // and the app's threads that end by themselves are waited for, a minute at most: the screens' AsyncTasks, the
        // app's task queue and RxJava io work (the screens' isFinishing checks drop what they bring back, and a screen's
        // end disposes of its Rx loads), the image loader's and the cloud folder trees' loads, a copy, move or delete
        // job's media scanner (it ends within its 10 s poll once the job is done) and the archive progress pollers (they
        // poll ArchiveBase's busy flag every 2 s)
        while (appWorkRuns()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app's background work still runs a minute after the app's exit");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean appWorkRuns() {
        if (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
            return true;
        }
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() instanceof MediaScanThread) {
                return true;
            }
            // the app's task queue and RxJava's io threads while they run a task (between tasks they wait in take)
            String name = thread.getKey().getName();
            if ((name.equals("TaskQueue") || name.startsWith("RxCachedThreadScheduler"))
                    && !Arrays.toString(thread.getValue()).contains(".take(")) {
                return true;
            }
            // the image loader's and the cloud folder trees' loads while they read from the server, and post what they
            // bring back unchecked (a load that waits for a paused image loader's resume waits for no server)
            String stack = Arrays.toString(thread.getValue());
            if (stack.contains("app.image.BaseImageLoader.run(") && !stack.contains(".waitIfPaused(")
                    || stack.contains("DropboxTreeController$LoadThread.loadFolder(")
                    || stack.contains("DriveTreeView$DirLoader.loadDirectory(")
                    || stack.contains("OneDriveTreeView$RequestThread.processRequest(")) {
                return true;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(ArchiveBase.class.getPackage().getName() + ".")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Implementation
    protected void callApplicationOnCreate(Application app) {
        screens.clear();
        // A new process has none of the last one's threads: the last application's onTerminate (the test's end) stops
        // its task queue from taking work but lets the task under way run on, so that task ends first (a minute at
        // most); the start work of both clears and makes the same temp folders. A task that swallowed the stop's
        // interrupt left its worker waiting in take() for the next application's work, which a second worker on the
        // same queue would then run out of order, so the worker is stopped there
        long end = System.currentTimeMillis() + 60000;
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            try {
                while (worker.getName().equals("TaskQueue") && worker.isAlive() && System.currentTimeMillis() < end
                        && !Arrays.toString(worker.getStackTrace()).contains(".take(")) {
                    Thread.sleep(10);
                }
                if (worker.getName().equals("TaskQueue")) {
                    worker.interrupt();
                    worker.join(1000);
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // The archive service's manager is one per process: a new application (a new process on a device) starts
        // without the last one's, which is bound to that application's service. It is only let go, not stopped: its
        // worker, holding its own lock, may be waiting here for this application (RuntimeEnvironment.getApplication
        // in startService), so a stop from here would wait for it forever. Tests end their jobs in leaveScreens.
        ReflectionHelpers.setStaticField(UnZipServiceManager.class, "instance", null);
        // so are the storage trees that the app keeps in statics once granted or found
        OTGFileUtils.gPrefKeyDocTreeUri = "";
        LollipopFileMgr.gSecondExternalSDCard = "";
        LollipopFileUtils.gPrefKeyDocTreeUri = "";
        LollipopFileUtils.gVolumePathMap.clear();
        LollipopFileUtils.gDocumentMap.clear();
        LollipopFileUtils.gCheckEnableManualCreateDocument = false;
        LollipopFileUtils.gUseManualCreateDocument = false;
        // and whether the root explorer's su check has run
        ImageViewerApp.rootChecked.set(false);
        // and the settings, which a new process reads afresh from the preferences, and the image loader, which it sets
        // up afresh
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(ImageLoader.class, "instance", null);
        MediaStoreProvider media = new MediaStoreProvider();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        media.attachInfo(app, info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        ExternalStorageProvider usb = new ExternalStorageProvider();
        ProviderInfo usbInfo = new ProviderInfo();
        usbInfo.authority = ExternalStorageProvider.AUTHORITY;
        usbInfo.exported = usbInfo.grantUriPermissions = true;
        usbInfo.readPermission = usbInfo.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        usb.attachInfo(app, usbInfo);
        ShadowContentResolver.registerProviderInternal(ExternalStorageProvider.AUTHORITY, usb);
        ResolveInfo documents = new ResolveInfo();
        documents.providerInfo = usbInfo;
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        Shadows.shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(ExternalStorageProvider.VOLUME,
                new File("/storage/" + ExternalStorageProvider.VOLUME), "USB drive", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(false).setIsRemovable(true).setFsUuid(ExternalStorageProvider.VOLUME).build());
        reflector(InstrumentationReflector.class, realInstrumentation).callApplicationOnCreate(app);
    }

    @Implementation
    protected void callActivityOnCreate(Activity activity, Bundle icicle) {
        screens.add(activity);
        attachedParent(activity);
        deviceAccounts(activity);
        reflector(InstrumentationReflector.class, realInstrumentation).callActivityOnCreate(activity, icicle);
    }

    @Implementation
    protected void callActivityOnCreate(Activity activity, Bundle icicle, PersistableBundle persistentState) {
        screens.add(activity);
        attachedParent(activity);
        deviceAccounts(activity);
        reflector(InstrumentationReflector.class, realInstrumentation).callActivityOnCreate(activity, icicle, persistentState);
    }

    @Implementation
    protected ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
            Intent intent, int requestCode, Bundle options) {
        String page = target == null ? null : reflector(ActivityReflector.class, target).getEmbeddedID();
        return page != null
                ? super.execStartActivity(who, contextThread, token, page, intent, requestCode, options)
                : super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }

    private static void attachedParent(Activity activity) {
        Activity parent = reflector(ActivityReflector.class, activity).getParent();
        if (parent != null) {
            Shadows.shadowOf(activity).setParent(parent);
        }
    }

    /** The device's accounts, which its one account service gives every screen: those the application's AccountManager lists. */
    private static void deviceAccounts(Activity activity) {
        for (Account account : AccountManager.get(activity.getApplication()).getAccounts()) {
            Shadows.shadowOf(AccountManager.get(activity)).addAccount(account);
        }
    }

    @ForType(Instrumentation.class)
    interface InstrumentationReflector {
        @Direct
        void callApplicationOnCreate(Application app);

        @Direct
        void callActivityOnCreate(Activity activity, Bundle icicle);

        @Direct
        void callActivityOnCreate(Activity activity, Bundle icicle, PersistableBundle persistentState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Accessor("mParent")
        Activity getParent();

        @Accessor("mEmbeddedID")
        String getEmbeddedID();
    }
}
