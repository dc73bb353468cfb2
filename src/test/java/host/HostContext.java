/*
 * Runs the app's own services through Robolectric's ServiceController, doing the work of Android's
 * service manager. startService and stopService first let the superclass record the call, and so
 * does bindService for services of other packages. All three then post their work to the main
 * looper, so nothing happens until that looper runs; unbindService acts at once. The static
 * running map holds one Running per live service, with its connections, its binders per intent and
 * its started flag. A service is destroyed once it is neither started nor connected. reset clears
 * the map and the start-id counter between tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android's part for the app's own services, which Robolectric only records: a service that the
 * app starts, or binds with BIND_AUTO_CREATE, is created once, started with each intent (on the main
 * thread, after the caller returns), bound with its own binder, and destroyed once it is stopped
 * (stopService, or stopSelf seen at its next start) and no connection is left. Starts are still
 * recorded, so getNextStartedService and getAllStartedServices keep telling what was started.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostContext extends ShadowContextImpl {
    /**
     * Keyed by class name, so there is one instance per service class, whatever intent named it.
     */
    private static final Map<String, Running> running = new HashMap<>();
    /**
     * Start ids count up across all services, beginning at 1 after each reset, and are passed to
     * onStartCommand as startId.
     */
    private static int startIds;

    @Override
    @Implementation
    protected ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        Class<? extends Service> type = ownService(service);
        if (type != null) {
            // Copied so the posted start sees the intent as it was at the call, not as the caller
            // changes it afterwards.
            Intent intent = new Intent(service);
            post(() -> {
                Running r = running.get(type.getName());
                // A service that called stopSelf and has no connections is torn down here, and a
                // fresh instance is created, so this start begins a new lifetime. If it still has
                // connections, the old instance is reused.
                if (r != null && r.connections.isEmpty() && shadowOf(r.controller.get()).isStoppedBySelf()) {
                    r.destroy();
                    r = null;
                }
                r = r != null ? r : Running.create(type, intent);
                r.started = true;
                // withIntent sets the intent that onStartCommand receives; the flags are always 0.
                r.controller.withIntent(intent).startCommand(0, ++startIds);
            });
        }
        return name;
    }

    @Override
    @Implementation
    protected boolean stopService(Intent service) {
        boolean stopped = super.stopService(service);
        Class<? extends Service> type = ownService(service);
        if (type != null) {
            post(() -> {
                Running r = running.get(type.getName());
                if (r != null) {
                    // Clearing started lets a later unbind of the last connection destroy the
                    // service. A service that is still bound keeps running until then.
                    r.started = false;
                    if (r.connections.isEmpty()) {
                        r.destroy();
                    }
                }
            });
        }
        return stopped;
    }

    @Override
    @Implementation
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        Class<? extends Service> type = ownService(service);
        if (type == null) {
            return super.bindService(service, conn, flags);
        }
        Intent intent = new Intent(service);
        post(() -> {
            Running r = running.get(type.getName());
            // Without BIND_AUTO_CREATE, binding a service that is not running does nothing. The
            // connection is never called back, although bindService has already returned true.
            if (r == null && (flags & Context.BIND_AUTO_CREATE) == 0) {
                return;
            }
            r = r != null ? r : Running.create(type, intent);
            // Intents that are filterEquals (extras ignored) share one binder, so onBind runs once
            // for each distinct intent. Later binds with an equal intent get the cached binder.
            Intent.FilterComparison key = new Intent.FilterComparison(intent);
            IBinder binder = r.binders.get(key);
            if (binder == null) {
                binder = r.controller.get().onBind(intent);
                r.binders.put(key, binder);
            }
            r.connections.add(conn);
            // The component comes from the bind intent. A connection bound twice is held once in
            // the set, so a single unbind releases it.
            conn.onServiceConnected(intent.getComponent(), binder);
        });
        return true;
    }

    @Override
    @Implementation
    protected void unbindService(ServiceConnection conn) {
        // Loops over a copy, because destroy removes entries from running during the loop.
        for (Running r : running.values().toArray(new Running[0])) {
            // onUnbind runs only when the last connection goes, with an intent that names just the
            // component. A connection that is not held anywhere does nothing.
            if (r.connections.remove(conn) && r.connections.isEmpty()) {
                r.controller.get().onUnbind(new Intent().setComponent(r.name));
                if (!r.started) {
                    r.destroy();
                }
            }
        }
    }

    /** The running service of that class, or null. */
    public static Service get(Class<? extends Service> type) {
        Running r = running.get(type.getName());
        return r == null ? null : r.controller.get();
    }

    @Resetter
    public static void reset() {
        running.clear();
        startIds = 0;
    }

    /**
     * Only explicit intents for AppHost.PACKAGE whose class can be loaded count. Implicit intents
     * and other apps' services are left to Robolectric's recording alone.
     */
    private static Class<? extends Service> ownService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(AppHost.PACKAGE)) {
            return null;
        }
        try {
            return Class.forName(component.getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static void post(Runnable work) {
        // Every post goes to the main looper, so posted starts, stops and binds run in call order
        // when the test idles it.
        new Handler(Looper.getMainLooper()).post(work);
    }

    private static final class Running {
        final ComponentName name;
        final ServiceController<? extends Service> controller;
        final Set<ServiceConnection> connections = new HashSet<>();
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        boolean started;

        Running(ComponentName name, ServiceController<? extends Service> controller) {
            this.name = name;
            this.controller = controller;
        }

        static Running create(Class<? extends Service> type, Intent intent) {
            // create() runs onCreate at once, before the first start or bind is delivered.
            Running r = new Running(intent.getComponent(), Robolectric.buildService(type, intent).create());
            running.put(type.getName(), r);
            return r;
        }

        void destroy() {
            // Removes the entry by the instance's class name, which is the same key create used.
            running.remove(controller.get().getClass().getName());
            controller.destroy();
        }
    }
}
