package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as a launcher would and tells what its screen shows. */
public final class AppHost {
    public static final String PACKAGE = "com.solmerel.isle";

    private static final Tracker tracker = new Tracker();

    private AppHost() {
    }

    /** The launcher's intent: the package's MAIN/LAUNCHER activity, as the package manager resolves it. */
    public static Intent launcherIntent(Context context) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new AssertionError("the manifest names no MAIN/LAUNCHER activity for " + PACKAGE);
        }
        ActivityInfo info = found.get(0).activityInfo;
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
        app.unregisterActivityLifecycleCallbacks(tracker);
        app.registerActivityLifecycleCallbacks(tracker);
        tracker.resumed = null;
        Intent launcher = launcherIntent(app);
        // The launcher entry may be an activity-alias; the activity class is then its target.
        ActivityInfo info = app.getPackageManager().resolveActivity(launcher, 0).activityInfo;
        String className = info.targetActivity != null ? info.targetActivity : info.name;
        Class<? extends Activity> type = Class.forName(className).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launcher);
        controller.create();
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        ShadowLooper.idleMainLooper();
        return controller;
    }

    public static Activity resumedActivity() {
        return tracker.resumed;
    }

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
            lines.add("activity: none resumed; " + main.getClass().getName()
                    + (main.isDestroyed() ? " destroyed" : main.isFinishing() ? " finishing" : " not resumed"));
        }
        String toast = ShadowToast.getTextOfLatestToast();
        lines.add("toast: " + (toast == null ? "none" : toast));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            lines.add("dialog: " + String.join(" | ", dialogTexts(dialog)));
        } else {
            lines.add("dialog: none");
        }
        WebView webView = main.getWindow() == null ? null : findWebView(main.getWindow().getDecorView());
        lines.add("webview: " + (webView == null ? "none" : webView.getUrl()));
        NotificationManager manager = main.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            Bundle extras = n.extras;
            lines.add("notification: [" + n.getChannelId() + "] " + extras.getCharSequence(Notification.EXTRA_TITLE)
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
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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

        @Override
        public void onActivityResumed(Activity activity) {
            resumed = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (resumed == activity) {
                resumed = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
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
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task, "JavaBridge").start();
        long waited = 0;
        while (!task.isDone()) {
            if (waited >= 60000) {
                throw new AssertionError("no answer after 60 s");
            }
            Thread.sleep(5);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(5));
            waited += 5;
        }
        ShadowLooper.idleMainLooper();
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
