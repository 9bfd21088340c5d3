package shadows;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Robolectric records startService and bindService and runs nothing. Here the app's own services run as on a
 * device, on the main thread after the call returns: a start creates the service once and hands it
 * onStartCommand; a bind (with BIND_AUTO_CREATE, or once the service runs) connects to what onBind gave for that
 * intent; stopService, stopSelf and the last unbind destroy it once nothing keeps it. Starts and stops are still
 * recorded as before; intents of other apps' services are left to Robolectric.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowRunningServices extends ShadowContextImpl {
    private static final Map<ComponentName, Running> running = new HashMap<>();
    private static final Set<ServiceConnection> bound = Collections.synchronizedSet(new HashSet<>());
    private static Application runningIn;

    private static final class Running {
        Service service;
        boolean started;
        int lastStartId;
        final Map<ServiceConnection, Intent> connections = new LinkedHashMap<>();
        final Set<ServiceConnection> autoCreate = new HashSet<>();
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
    }

    @Implementation
    protected ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        final Class<? extends Service> cls = appService(service);
        if (cls != null) {
            final Intent intent = new Intent(service);
            post(() -> {
                Running r = create(cls, intent);
                r.started = true;
                r.service.onStartCommand(intent, 0, ++r.lastStartId);
            });
        }
        return name;
    }

    @Implementation
    protected boolean stopService(Intent service) {
        boolean stopped = super.stopService(service);
        final Class<? extends Service> cls = appService(service);
        if (cls != null) {
            post(() -> stop(cls, -1));
        }
        return stopped;
    }

    @Implementation
    protected boolean bindService(Intent service, final ServiceConnection connection, final int flags) {
        final Class<? extends Service> cls = appService(service);
        if (cls == null) {
            return super.bindService(service, connection, flags);
        }
        bound.add(connection);
        final Intent intent = new Intent(service);
        post(() -> {
            Running r = running(cls);
            r.connections.put(connection, intent);
            if ((flags & Context.BIND_AUTO_CREATE) != 0) {
                r.autoCreate.add(connection);
            }
            if (r.service != null) {
                connect(cls, r, connection, intent);
            } else if ((flags & Context.BIND_AUTO_CREATE) != 0) {
                create(cls, intent);
            }
        });
        return true;
    }

    @Implementation
    protected void unbindService(final ServiceConnection connection) {
        if (!bound.remove(connection)) {
            super.unbindService(connection);
            return;
        }
        post(() -> {
            for (Map.Entry<ComponentName, Running> e : new HashMap<>(running()).entrySet()) {
                Running r = e.getValue();
                Intent intent = r.connections.remove(connection);
                if (intent == null) {
                    continue;
                }
                r.autoCreate.remove(connection);
                if (r.service != null && r.connections.isEmpty()) {
                    r.service.onUnbind(intent);
                }
                if (r.service != null && !r.started && r.autoCreate.isEmpty()) {
                    destroy(e.getKey(), r);
                }
                if (r.service == null && r.connections.isEmpty()) {
                    running().remove(e.getKey());
                }
            }
        });
    }

    /** The app's service of this class while it runs, else null (a device lists it among the running services). */
    public static <T extends Service> T runningService(Class<T> cls) {
        Running r = running().get(name(cls));
        return r == null ? null : cls.cast(r.service);
    }

    /** The app's own service class that the intent names, or null for another app's or an unknown one. */
    private static Class<? extends Service> appService(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
            return null;
        }
        try {
            return Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** The services of this test's application (a new test starts with none). */
    private static Map<ComponentName, Running> running() {
        if (runningIn != RuntimeEnvironment.getApplication()) {
            running.clear();
            bound.clear();
            runningIn = RuntimeEnvironment.getApplication();
        }
        return running;
    }

    private static ComponentName name(Class<? extends Service> cls) {
        return new ComponentName(RuntimeEnvironment.getApplication(), cls);
    }

    private static Running running(Class<? extends Service> cls) {
        Running r = running().get(name(cls));
        if (r == null) {
            r = new Running();
            running().put(name(cls), r);
        }
        return r;
    }

    /** The running service, created (and its waiting connections connected) if it is not. */
    private static Running create(Class<? extends Service> cls, Intent intent) {
        Running r = running(cls);
        if (r.service == null) {
            // created here rather than by ServiceController.create, which runs the main looper's other tasks
            r.service = Robolectric.buildService(cls, intent).get();
            listRunning();
            r.service.onCreate();
            for (Map.Entry<ServiceConnection, Intent> c : new LinkedHashMap<>(r.connections).entrySet()) {
                connect(cls, r, c.getKey(), c.getValue());
            }
        }
        return r;
    }

    private static void connect(Class<? extends Service> cls, Running r, ServiceConnection connection, Intent intent) {
        Intent.FilterComparison key = new Intent.FilterComparison(intent);
        if (!r.binders.containsKey(key)) {
            r.binders.put(key, r.service.onBind(intent));
        }
        IBinder binder = r.binders.get(key);
        if (binder != null) {
            connection.onServiceConnected(name(cls), binder);
        } else {
            connection.onNullBinding(name(cls));
        }
    }

    /** A stop (startId -1: any) ends the started state; the service goes once no auto-create binding holds it. */
    private static void stop(Class<? extends Service> cls, int startId) {
        Running r = running().get(name(cls));
        if (r == null || r.service == null || (startId >= 0 && startId != r.lastStartId)) {
            return;
        }
        r.started = false;
        if (r.autoCreate.isEmpty()) {
            destroy(name(cls), r);
        }
    }

    private static void destroy(ComponentName name, Running r) {
        Service service = r.service;
        r.service = null;
        r.lastStartId = 0;
        r.binders.clear();
        if (r.connections.isEmpty()) {
            running().remove(name);
        }
        listRunning();
        service.onDestroy();
    }

    /** ActivityManager.getRunningServices lists the running ones, as on a device. */
    private static void listRunning() {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Map.Entry<ComponentName, Running> e : running().entrySet()) {
            if (e.getValue().service != null) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = e.getKey();
                info.started = e.getValue().started;
                list.add(info);
            }
        }
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setServices(list);
    }

    /** A service's stopSelf stops it as stopService does (Robolectric's only records it). */
    @Implements(Service.class)
    public static class StoppingService extends ShadowService {
        @RealObject
        private Service service;

        @Implementation
        protected void stopSelf() {
            super.stopSelf();
            stopped(-1);
        }

        @Implementation
        protected void stopSelf(int startId) {
            super.stopSelf(startId);
            stopped(startId);
        }

        @Implementation
        protected boolean stopSelfResult(int startId) {
            boolean result = super.stopSelfResult(startId);
            stopped(startId);
            return result;
        }

        private void stopped(final int startId) {
            final Service self = service;
            post(() -> {
                Running r = running().get(name(self.getClass()));
                if (r != null && r.service != null && r.service == self) {
                    stop(self.getClass(), startId);
                }
            });
        }
    }

    /** The platform's IntentService, on the stopping Service above. */
    @Implements(IntentService.class)
    public static class StoppingIntentService extends StoppingService {
    }
}
