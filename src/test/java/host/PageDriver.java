package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import cn.jpush.android.api.JPushInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays a script against the app, behind the launch gate (ShadowStartCheck), one step a line:
 * mvn -q test -Dtest=PageDriver -Dpage.script=FILE. Steps: page URL, call JSON, js NAME [ARG],
 * wait MS, intent JSON, back, push JSON, opened JSON, broadcast ACTION [JSON],
 * permissions grant|deny, click TEXT, result CODE [URI], screen; '#' starts a comment. After each
 * step it prints what the app sent the page (page<-) and the activities and services it started.
 * Its name keeps it out of the normal test run.
 */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowStartCheck.class, RecordingWebView.class})
public class PageDriver {
    /** How Android asks the permission controller (PackageManager's hidden names). */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String REQUEST_PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String REQUEST_PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private boolean destroyed;
    private Intent permissionRequest;
    private int pushes;

    @Test
    public void play() throws Exception {
        String file = System.getProperty("page.script");
        if (file == null || file.isEmpty()) {
            throw new AssertionError("name the script: -Dpage.script=FILE");
        }
        List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        RecordingWebView.drain();
        controller = AppHost.start();
        activity = controller.get();
        destroyed = activity.isDestroyed();
        for (String line : AppHost.screen(activity)) {
            out("start: " + line);
        }
        afterStep();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out("> " + line);
            try {
                step(line);
            } catch (AssertionError e) {
                throw new AssertionError("line " + (i + 1) + ": " + e.getMessage(), e);
            } catch (Throwable t) {
                throw new AssertionError("line " + (i + 1) + ": " + line + ": " + t, t);
            }
            afterStep();
        }
    }

    private void step(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1].trim() : "";
        switch (parts[0]) {
            case "page":
                page(rest);
                break;
            case "call":
                out("reply: " + js("call", rest));
                break;
            case "js": {
                String[] nameArg = rest.split("\\s+", 2);
                Object result = nameArg.length > 1 ? js(nameArg[0], nameArg[1]) : js(nameArg[0]);
                out("js " + nameArg[0] + ": " + result);
                break;
            }
            case "wait":
                idleFor(Long.parseLong(rest));
                break;
            case "intent": {
                Intent intent = new Intent(activity, activity.getClass());
                putExtras(intent, rest);
                controller.newIntent(intent);
                break;
            }
            case "back":
                if (activity instanceof ComponentActivity) {
                    ((ComponentActivity) activity).getOnBackPressedDispatcher().onBackPressed();
                } else {
                    activity.onBackPressed();
                }
                break;
            case "push":
                // As the JPush stand-in dispatches a custom message: the JSON is its body.
                deliver(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                        .putExtra(JPushInterface.EXTRA_MSG_ID, "driver-" + (++pushes))
                        .putExtra(JPushInterface.EXTRA_MESSAGE, rest));
                break;
            case "opened":
                // A notification-opened event: the JSON is the notification's extras.
                deliver(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                        .putExtra(JPushInterface.EXTRA_MSG_ID, "driver-" + (++pushes))
                        .putExtra(JPushInterface.EXTRA_EXTRA, rest));
                break;
            case "broadcast": {
                String[] actionJson = rest.split("\\s+", 2);
                Intent intent = new Intent(actionJson[0]);
                putExtras(intent, actionJson.length > 1 ? actionJson[1] : "");
                deliver(intent);
                break;
            }
            case "permissions":
                permissions(rest);
                break;
            case "click":
                click(rest);
                break;
            case "result":
                result(rest);
                break;
            case "screen":
                for (String shown : AppHost.screen(activity)) {
                    out(shown);
                }
                break;
            default:
                throw new AssertionError("unknown step: " + line);
        }
    }

    // ---- The page ----

    private WebView webView() {
        WebView webView = AppHost.findWebView(activity.getWindow().getDecorView());
        if (webView == null) {
            throw new AssertionError("the app shows no WebView");
        }
        return webView;
    }

    /** The page goes to URL: the client may keep it; else it loads there and reports its URL. */
    private void page(String url) throws Exception {
        WebView webView = webView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        if (client != null && client.shouldOverrideUrlLoading(webView, AppHost.request(url, true, null))) {
            out("page: the app kept the WebView from " + url);
            return;
        }
        shadowOf(webView).pushEntryToHistory(url);
        if (client != null) {
            client.onPageStarted(webView, url, null);
            client.doUpdateVisitedHistory(webView, url, false);
            client.onPageFinished(webView, url);
        }
        ShadowLooper.idleMainLooper();
        Object reported = js("reportUrl", url);
        if (!"(void)".equals(reported)) {
            out("reportUrl: " + reported);
        }
        out("page: at " + webView.getUrl());
    }

    /** Calls a @JavascriptInterface method of NativeBridge from a bridge thread, as the page does. */
    private Object js(String name, String... args) throws Exception {
        Object bridge = shadowOf(webView()).getJavascriptInterface("NativeBridge");
        if (bridge == null) {
            throw new AssertionError("no NativeBridge on the WebView");
        }
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)
                    && method.getParameterCount() == args.length) {
                try {
                    Object result = AppHost.onBridgeThread(() -> method.invoke(bridge, (Object[]) args));
                    return method.getReturnType() == void.class ? "(void)" : result;
                } catch (InvocationTargetException e) {
                    // A real WebView hands the page a JavaScript error.
                    return "threw " + e.getCause();
                }
            }
        }
        throw new AssertionError("NativeBridge has no @JavascriptInterface " + name + " taking " + args.length + " argument(s)");
    }



    // ---- Time, intents, broadcasts ----

    /** The main looper's clock and real time for the background threads advance together. */
    private static void idleFor(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 50) {
            long slice = Math.min(50, ms - done);
            Thread.sleep(slice);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(slice));
        }
        ShadowLooper.idleMainLooper();
    }

    private static void putExtras(Intent intent, String json) throws Exception {
        if (json.isEmpty()) {
            return;
        }
        JSONObject extras = new JSONObject(json);
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else if (value instanceof Double) {
                intent.putExtra(key, (Double) value);
            } else if (value == JSONObject.NULL) {
                intent.putExtra(key, (String) null);
            } else {
                // Strings; nested objects and arrays as their JSON text.
                intent.putExtra(key, value instanceof JSONObject || value instanceof JSONArray ? value.toString() : (String) value);
            }
        }
    }

    /** Sends the broadcast to the app's own receivers (the manifest's and the registered ones). */
    private static void deliver(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        intent.setPackage(app.getPackageName());
        List<String> receivers = new ArrayList<>();
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            if (registered.intentFilter.match(app.getContentResolver(), intent, false, "PageDriver") >= 0) {
                receivers.add(registered.broadcastReceiver.getClass().getName());
            }
        }
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        out("broadcast: " + intent.getAction() + " to " + (receivers.isEmpty() ? "no receiver" : String.join(", ", receivers)));
    }

    // ---- The user's answers ----

    private Activity foreground() {
        Activity resumed = AppHost.resumedActivity();
        return resumed != null ? resumed : activity;
    }

    /** Answers the latest permission request as the permission controller does, with a result. */
    private void permissions(String answer) {
        boolean grant;
        if (answer.equals("grant")) {
            grant = true;
        } else if (answer.equals("deny")) {
            grant = false;
        } else {
            throw new AssertionError("permissions grant|deny, not: " + answer);
        }
        Intent request = permissionRequest;
        if (request == null) {
            throw new AssertionError("no permission request to answer");
        }
        permissionRequest = null;
        Activity target = foreground();
        String[] names = request.getStringArrayExtra(REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(target.getApplication()).grantPermissions(names);
        } else {
            shadowOf(target.getApplication()).denyPermissions(names);
        }
        Intent data = new Intent().putExtra(REQUEST_PERMISSIONS_NAMES, names).putExtra(REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(target).receiveResult(request, Activity.RESULT_OK, data);
        out("permissions: " + (grant ? "granted " : "denied ") + Arrays.toString(names));
    }

    private void click(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no dialog is showing");
        }
        if (!clickText(dialog.getWindow().getDecorView(), text)) {
            throw new AssertionError("no '" + text + "' in the dialog: " + AppHost.dialogTexts(dialog));
        }
    }

    private static boolean clickText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (text.equals(String.valueOf(adapter.getItem(i)))) {
                    return list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, adapter.getItemId(i));
                }
            }
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            return target.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** result ok|canceled|N [URI]: the last activity started for a result answers. */
    private void result(String args) {
        String[] codeUri = args.split("\\s+", 2);
        int code;
        switch (codeUri[0].toLowerCase(java.util.Locale.ROOT)) {
            case "ok":
                code = Activity.RESULT_OK;
                break;
            case "canceled":
            case "cancelled":
                code = Activity.RESULT_CANCELED;
                break;
            default:
                code = Integer.parseInt(codeUri[0]);
        }
        Activity target = foreground();
        // Permission requests are answered by "permissions", not here.
        ShadowActivity.IntentForResult started = shadowOf(target).getNextStartedActivityForResult();
        while (started != null && REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
            started = shadowOf(target).getNextStartedActivityForResult();
        }
        if (started == null) {
            throw new AssertionError("no activity was started for a result");
        }
        Intent data = codeUri.length > 1 ? new Intent().setData(Uri.parse(codeUri[1])) : null;
        shadowOf(target).receiveResult(started.intent, code, data);
        out("result: " + code + " for " + started.intent);
    }

    // ---- After each step ----

    private void afterStep() {
        ShadowLooper.idleMainLooper();
        for (String sent : RecordingWebView.drain()) {
            out("page<- " + sent.replace("\n", "\\n"));
        }
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(0, intent);
        }
        for (Intent intent : started) {
            if (REQUEST_PERMISSIONS.equals(intent.getAction())) {
                permissionRequest = intent;
                out("permission request-> " + Arrays.toString(intent.getStringArrayExtra(REQUEST_PERMISSIONS_NAMES)));
            } else {
                out("started-> " + intent + " " + intent.getExtras());
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            out("service-> " + intent + " " + intent.getExtras());
        }
        // A finishing activity goes on to be destroyed, as Android does.
        if (!destroyed && activity.isFinishing()) {
            destroyed = true;
            if (AppHost.resumedActivity() == activity) {
                controller.pause();
            }
            controller.stop().destroy();
            ShadowLooper.idleMainLooper();
            out("finished: " + activity.getClass().getName());
        }
    }

    private static void out(String line) {
        System.out.println(line);
    }
}
