/*
 * Drives the app under Robolectric the way Android's launcher and activity manager would, so tests
 * can start it, send it to the background and back, tap its notifications and read what its screen
 * shows. A private stack of activity controllers, bottom to top, stands for the task, while the
 * Tracker lifecycle callbacks record which activity is resumed and which are stopped. launch,
 * leave and bringToFront read the tracker so each lifecycle step is called only when the activity
 * is in the matching state. start resets the stack and tracker, and settle must run after the app
 * acts so that the activities it started or finished are applied. The foreground flag remembers
 * whether the user left the app, so an activity uncovered while away is not resumed.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** Starts the app as a launcher would and tells what its screen shows. */
public final class AppHost {
    public static final String PACKAGE = "com.solmerel.isle";

    /**
     * Registered with the Application in start; it holds the lifecycle state that the stack
     * operations read before calling pause, stop or resume.
     */
    private static final Tracker tracker = new Tracker();
    /** The app's activities, bottom to top. */
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * False from background until launch or bringToFront runs; settle reads it to decide whether
     * an activity uncovered by a finish should come back.
     */
    private static boolean foreground = true;

    private AppHost() {
    }

    /** The launcher's intent: the package's MAIN/LAUNCHER activity, as the package manager resolves it. */
    public static Intent launcherIntent(Context context) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new AssertionError("the manifest names no MAIN/LAUNCHER activity for " + PACKAGE);
        }
        // When several activities answer MAIN/LAUNCHER, the first one the package manager returns
        // is used.
        ActivityInfo info = found.get(0).activityInfo;
        // The component is pinned from the resolved info, and the flags are the ones a launcher
        // adds to start or resurface the task.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(info.packageName, info.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    /**
     * Creates the launcher activity; if it finishes in onCreate (the signature gate refusing), it
     * is destroyed, as Android does, else it is started and resumed.
     */
    public static ActivityController<? extends Activity> start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Unregistering before registering leaves at most one registration of the tracker, however
        // often start runs in the same Application.
        app.unregisterActivityLifecycleCallbacks(tracker);
        app.registerActivityLifecycleCallbacks(tracker);
        // State from an earlier start is cleared so the new launcher activity begins on an empty
        // stack with the app in front.
        tracker.resumed = null;
        tracker.stopped.clear();
        stack.clear();
        foreground = true;
        Intent launcher = launcherIntent(app);
        // The class comes from resolving the launcher intent again through activityClass, so an
        // activity-alias launches its target class.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(launcher), launcher);
        stack.add(controller);
        controller.create();
        // A finish in onCreate shows here because only create has run; the controller is still
        // returned so the caller can inspect the finished activity.
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            // topActivityResumed(true) also delivers the top-resumed callback after resume.
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        // Idling runs what the activity posted to the main looper during its lifecycle, so the
        // caller sees the settled screen.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The activity class an intent starts; an activity-alias's is its target. Null if not the app's. */
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        // Intents that resolve to nothing or to another package give null; settle treats those as
        // the system's apps.
        if (resolved == null || !PACKAGE.equals(resolved.activityInfo.packageName)) {
            return null;
        }
        ActivityInfo info = resolved.activityInfo;
        // targetActivity is filled only for an activity-alias, so it takes precedence over the
        // alias's own name, which has no class behind it.
        return Class.forName(info.targetActivity != null ? info.targetActivity : info.name).asSubclass(Activity.class);
    }

    /**
     * As Android's activity manager, after the app ran: the app's own activities it started are
     * launched (a singleTop one on top, or under FLAG_ACTIVITY_CLEAR_TOP, gets the intent; else a new
     * one is created and resumed over the last), finishing ones are destroyed and the one below comes
     * back. Returns the other started intents (the system's apps), oldest first.
     */
    public static List<Intent> settle() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> others = new ArrayList<>();
        // Each round applies one batch of starts and finishes; more rounds are needed because a
        // launched or uncovered activity may start or finish others in its own callbacks, and ten
        // rounds bound activities that keep starting each other.
        for (int round = 0; round < 10; round++) {
            ShadowLooper.idleMainLooper();
            List<Intent> started = new ArrayList<>();
            // Robolectric hands back the most recent start first, so inserting each at index 0
            // leaves started oldest first.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(0, intent);
            }
            boolean changed = false;
            for (Intent intent : started) {
                Class<? extends Activity> type = activityClass(intent);
                if (type == null) {
                    others.add(intent);
                } else {
                    launch(type, intent);
                    changed = true;
                }
            }
            // A copy is iterated because finished controllers are removed from stack inside the
            // loop.
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                Activity a = c.get();
                if (a.isFinishing() && !a.isDestroyed()) {
                    // wasTop is taken before removal; afterwards top() is the activity below,
                    // which comes back only if the finished one covered it and the user is still
                    // in the app.
                    boolean wasTop = top() == c;
                    leave(c, true);
                    stack.remove(c);
                    changed = true;
                    if (wasTop && foreground && top() != null) {
                        bringToFront(top());
                    }
                }
            }
            if (!changed) {
                break;
            }
        }
        return others;
    }

    private static void launch(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> found = null;
        for (ActivityController<? extends Activity> c : stack) {
            // The loop keeps the last match, so with several instances of the class the one
            // highest in the stack is reused; finishing ones are skipped.
            if (c.get().getClass() == type && !c.get().isFinishing()) {
                found = c;
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo info;
        try {
            info = app.getPackageManager().getActivityInfo(new ComponentName(app, type), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        // Reuse happens when the match is on top and singleTop applies, or anywhere in the stack
        // under CLEAR_TOP; otherwise a new instance is created even if one exists.
        if (found != null && ((singleTop && found == top()) || clearTop)) {
            // found is in the stack, so this ends; every activity above it is finished and taken
            // down, top first.
            while (top() != found) {
                ActivityController<? extends Activity> above = stack.remove(stack.size() - 1);
                above.get().finish();
                leave(above, true);
            }
            // A resumed activity is paused before onNewIntent, and bringToFront then restarts it
            // if stopped and resumes it.
            if (tracker.resumed == found.get()) {
                found.pause();
            }
            found.newIntent(intent);
            bringToFront(found);
            return;
        }
        // The new activity covers the current top, which is paused before the new one is created
        // and stopped only after the new one is set up, so for a moment both exist.
        ActivityController<? extends Activity> below = top();
        if (below != null && tracker.resumed == below.get()) {
            below.pause();
        }
        ActivityController<? extends Activity> created = Robolectric.buildActivity(type, intent);
        stack.add(created);
        created.setup();
        // The stopped check keeps an activity from being stopped twice, for example when the app
        // was already in the background.
        if (below != null && !tracker.stopped.contains(below.get())) {
            below.stop();
        }
        // setup resumes the new activity, so launching counts as the app being in front.
        foreground = true;
    }

    private static ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private static void bringToFront(ActivityController<? extends Activity> c) {
        // A stopped activity must be restarted before it resumes; a paused one resumes directly,
        // and one already resumed is left alone.
        if (tracker.stopped.contains(c.get())) {
            c.restart();
        }
        if (tracker.resumed != c.get()) {
            c.resume().topActivityResumed(true);
        }
        foreground = true;
    }

    /** The user leaves the app and it is closed: every activity is paused, stopped and destroyed, top first. */
    public static void close() {
        // Walking from the end removes the top each time, so activities go down top first and the
        // stack ends empty.
        for (int i = stack.size() - 1; i >= 0; i--) {
            leave(stack.remove(i), true);
        }
    }

    /** c leaves the screen as Android takes it down: paused if resumed, stopped if not yet, then destroyed if asked. */
    private static void leave(ActivityController<? extends Activity> c, boolean destroy) {
        // An activity destroyed earlier, such as one that finished in onCreate at start, has
        // nothing left to take down.
        if (c.get().isDestroyed()) {
            return;
        }
        // Pause, stop and destroy follow Android's order, and each is skipped when the tracker
        // shows the activity already past it.
        if (tracker.resumed == c.get()) {
            c.pause();
        }
        if (!tracker.stopped.contains(c.get())) {
            c.stop();
        }
        if (destroy) {
            c.destroy();
        }
    }

    /** The user leaves the app (home): its top activity is paused and stopped. */
    public static void background() {
        // The flag is cleared first so a settle that runs while away does not resume an activity
        // uncovered by a finish.
        foreground = false;
        if (top() != null) {
            // Only the top is taken down; the ones below were stopped when launch covered them,
            // and the stack is kept for foreground.
            leave(top(), false);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The user comes back: the top activity is restarted and resumed. */
    public static void foreground() {
        if (top() != null) {
            bringToFront(top());
        }
        ShadowLooper.idleMainLooper();
    }

    /** The user taps posted notification id: its content intent, or with full its full-screen intent. */
    public static void tap(int id, boolean full) throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // A cancelled or never posted id gives null here.
        Notification n = shadowOf(manager).getNotification(id);
        if (n == null) {
            throw new AssertionError("no notification " + id + " is posted");
        }
        PendingIntent intent = full ? n.fullScreenIntent : n.contentIntent;
        if (intent == null) {
            throw new AssertionError("notification " + id + " has no " + (full ? "full-screen" : "content") + " intent");
        }
        // Activities the PendingIntent starts are only recorded; a later settle applies them to
        // the stack.
        intent.send();
        // Auto-cancel is copied only for a content tap, as the system cancels a FLAG_AUTO_CANCEL
        // notification when its content is tapped.
        if (!full && (n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            manager.cancel(id);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The phone the host plays: a back and a front camera (Camera2) and a phone's memory. */
    public static void device() {
        Application app = RuntimeEnvironment.getApplication();
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Both cameras share one set of PRIVATE-format output sizes: 1920x1080, 1280x720 and
        // 640x480.
        StreamConfigurationMap sizes = StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(1920, 1080))
                .addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720))
                .addOutputSize(ImageFormat.PRIVATE, new Size(640, 480)).build();
        int[] facings = {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT};
        // Camera ids are the array index as a string, so the back camera is "0" and the front
        // camera "1".
        for (int i = 0; i < facings.length; i++) {
            CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facings[i]);
            shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes);
            shadowOf(cameras).addCamera(String.valueOf(i), camera);
        }
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // The shifts give bytes: 8L << 30 is 8 GiB total, 3L << 30 is 3 GiB available and 256L <<
        // 20 is a 256 MiB low-memory threshold.
        memory.totalMem = 8L << 30;
        memory.availMem = 3L << 30;
        memory.threshold = 256L << 20;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    }

    public static Activity resumedActivity() {
        return tracker.resumed;
    }

    /**
     * Depth-first search of the view tree; the first WebView met in child order is returned, or
     * null if none.
     */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The resumed activity, the latest toast, the showing dialog, the WebView's URL, the notifications. */
    public static List<String> screen(Activity main) {
        List<String> lines = new ArrayList<>();
        Activity resumed = tracker.resumed;
        if (resumed != null) {
            lines.add("activity: " + resumed.getClass().getName() + " (resumed)");
        } else {
            // With nothing resumed, the line tells whether main is destroyed, finishing or only
            // not resumed, checked in that order.
            lines.add("activity: none resumed; " + main.getClass().getName()
                    + (main.isDestroyed() ? " destroyed" : main.isFinishing() ? " finishing" : " not resumed"));
        }
        String toast = ShadowToast.getTextOfLatestToast();
        lines.add("toast: " + (toast == null ? "none" : toast));
        // Only the most recent dialog is looked at, and a dismissed one reads as none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            lines.add("dialog: " + String.join(" | ", dialogTexts(dialog)));
        } else {
            lines.add("dialog: none");
        }
        // With no window there is no view tree to search, and the line reads none.
        WebView webView = main.getWindow() == null ? null : findWebView(main.getWindow().getDecorView());
        lines.add("webview: " + (webView == null ? "none" : webView.getUrl()));
        NotificationManager manager = main.getApplication().getSystemService(NotificationManager.class);
        // One line per active notification with its id, channel, title and text; a missing title
        // or text extra prints as null.
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            Bundle extras = n.extras;
            lines.add("notification: " + posted.getId() + " [" + n.getChannelId() + "] " + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return lines;
    }

    /** The texts a user sees in the dialog, buttons in brackets, list items in braces. */
    public static List<String> dialogTexts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collectTexts(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Views that are invisible or gone are skipped with everything under them, since a user
        // cannot see them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A ListView's rows are read from its adapter, each item's toString in braces, instead of
        // from child views; returning here keeps them from being listed twice.
        if (view instanceof ListView) {
            Adapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                texts.add("{" + adapter.getItem(i) + "}");
            }
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                // Button extends TextView, so this check brackets buttons while plain texts stay
                // bare; empty texts are left out.
                texts.add(view instanceof Button ? "[" + text + "]" : text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Follows which activity is resumed. */
    private static final class Tracker implements Application.ActivityLifecycleCallbacks {
        volatile Activity resumed;
        /**
         * Weak keys keep destroyed activities from staying reachable through this static tracker.
         */
        final Set<Activity> stopped = Collections.newSetFromMap(new WeakHashMap<>());

        @Override
        public void onActivityResumed(Activity activity) {
            resumed = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Only the paused activity itself clears the field, so a late pause of another
            // activity cannot wipe the current one.
            if (resumed == activity) {
                resumed = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Start removes and stop adds, so membership means the activity is between onStop and
            // its next onStart.
            stopped.remove(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            stopped.add(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /** A GET request as the WebView hands it to the client; accept null sends no headers. */
    public static WebResourceRequest request(String url, boolean mainFrame, String accept) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                // isRedirect false and hasGesture true make the request look like a navigation the
                // user started.
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return accept == null ? Collections.<String, String>emptyMap() : Collections.singletonMap("Accept", accept);
            }
        };
    }

    /**
     * Runs work on a bridge thread while the main looper keeps running what it posts, as a
     * JavascriptInterface call does; its answer, or what it threw.
     */
    public static <T> T onBridgeThread(Callable<T> work) throws Exception {
        // The work runs on its own thread named JavaBridge while this thread keeps the main looper
        // moving, so work that posts to the main thread and waits on it can finish.
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task, "JavaBridge").start();
        long waited = 0;
        while (!task.isDone()) {
            // waited counts 5 ms slices, so the wait gives up after 12000 of them; each slice both
            // sleeps and advances the main looper's clock.
            if (waited >= 60000) {
                throw new AssertionError("no answer after 60 s");
            }
            Thread.sleep(5);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(5));
            waited += 5;
        }
        // A final idle runs what the work posted just before it finished.
        ShadowLooper.idleMainLooper();
        try {
            return task.get();
        } catch (ExecutionException e) {
            // An exception thrown by the work is rethrown as itself; an Error stays wrapped in the
            // ExecutionException.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
