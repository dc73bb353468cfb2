/*
 * Runs a text script of steps against the app, reading the file named by the page.script system
 * property. play starts the app and prints its first screen, then for each step calls step, which
 * dispatches on the first word, and afterStep, which idles the main looper and prints what has
 * happened since. The fields carry state between steps. permissionRequest and captureOutput are
 * picked up in afterStep and used by the permissions and camera steps. printed, requestsSeen and
 * lastResumed mark how much has already been shown. A failing step ends the run with an
 * AssertionError naming the script line.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.LocalServer;

/**
 * Plays a script against the app, behind the launch gate (ShadowStartCheck), with the local server
 * up, one step a line: mvn -q test -Dtest=PageDriver -Dpage.script=FILE. The steps are listed in the
 * README (Start); '#' starts a comment. After each step it prints what the app sent the page
 * (page<-), the system's apps and services it started and the activity that is resumed. The page
 * answers the health probe as a live page does; other scripts wait for an answer step. Its name
 * keeps it out of the normal test run.
 */
@Config(shadows = ShadowUpdateManifest.class)
public class PageDriver extends AppTest {
    /** How Android asks the permission controller (PackageManager's hidden names). */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    /**
     * Extras of the request intent: the permission names asked for, and the int[] of per-name
     * results sent back to the activity.
     */
    private static final String REQUEST_PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String REQUEST_PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /**
     * The latest permission request seen by afterStep. It is cleared once answered, so each
     * request can be answered only once.
     */
    private Intent permissionRequest;
    /**
     * EXTRA_OUTPUT of the latest started intent that carried one. It is kept after a camera step,
     * so a second camera step overwrites the same URI.
     */
    private Uri captureOutput;
    private Activity lastResumed;
    /**
     * Counter for the message ids of push and opened steps, giving driver-1, driver-2 and so on
     * across both kinds.
     */
    private int pushes;
    /**
     * Index into sent of the first message not yet printed.
     */
    private int printed;
    /**
     * How many of the server's received requests earlier server steps have already printed.
     */
    private int requestsSeen;

    @Test
    public void play() throws Exception {
        String file = System.getProperty("page.script");
        if (file == null || file.isEmpty()) {
            throw new AssertionError("name the script: -Dpage.script=FILE");
        }
        List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        // Set before the app starts, so it is in effect from the first page load.
        RecordingWebView.liveProbes = true;
        startApp();
        for (String line : AppHost.screen(activity)) {
            out("start: " + line);
        }
        // afterStep also runs once before any step, so whatever the app did while starting is
        // printed first.
        afterStep();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            // Lines are trimmed first, so an indented '#' line is also a comment.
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
        // The page knows the access token it signed in with.
        line = accessToken == null ? line : line.replace("$ACCESS_TOKEN", accessToken);
        // Splits on the first run of whitespace only, so "js name a b" gives the word js and rest
        // "name a b".
        String[] parts = line.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1].trim() : "";
        switch (parts[0]) {
            case "page":
                out(page(rest) ? "page: at " + webView.getUrl() : "page: the app kept the WebView from " + rest);
                break;
            case "call":
                out("reply: " + js("call", rest));
                break;
            case "js": {
                String[] nameArg = rest.split("\\s+", 2);
                // Everything after the name goes in as a single string argument, so this step can
                // reach only bridge methods with zero or one parameter.
                Object result = nameArg.length > 1 ? js(nameArg[0], nameArg[1]) : js(nameArg[0]);
                out("js " + nameArg[0] + ": " + result);
                break;
            }
            case "wait":
                idle(Long.parseLong(rest));
                break;
            case "answer": {
                String[] textValue = rest.split("\\s+", 2);
                // The script may still be on its way (a stream event, a posted task).
                for (int waited = 0; waited < 10000 && !RecordingWebView.waiting(textValue[0]); waited += 20) {
                    idle(20);
                }
                // Without a value the answer is the text null.
                out("answered: " + RecordingWebView.answer(textValue[0], textValue.length > 1 ? textValue[1] : "null"));
                break;
            }
            case "signin":
                out("signin: " + signIn(rest));
                break;
            case "publish": {
                // The limit of 3 keeps any spaces inside the JSON. Without JSON the event body is
                // {}.
                String[] userEventJson = rest.split("\\s+", 3);
                // The app opens its stream a moment after it binds; the event waits for it, up to 10 s.
                for (int waited = 0; waited < 10000 && backend.openStreams(userEventJson[0]) == 0; waited += 20) {
                    idle(20);
                }
                out("publish: to " + backend.publish(userEventJson[0], userEventJson[1],
                        new JSONObject(userEventJson.length > 2 ? userEventJson[2] : "{}")) + " stream(s)");
                break;
            }
            case "server": {
                List<LocalServer.Request> received = backend.received();
                // Prints only requests received since the last server step. The min keeps the
                // start index within the list if it has fewer entries than requestsSeen.
                for (LocalServer.Request request : received.subList(Math.min(requestsSeen, received.size()), received.size())) {
                    out("server: " + request.host + " " + request.method + " " + request.path);
                }
                requestsSeen = received.size();
                break;
            }
            case "tap": {
                String[] idFull = rest.split("\\s+");
                // The second word must be exactly full to ask for a full tap; any other word gives
                // false.
                AppHost.tap(Integer.parseInt(idFull[0]), idFull.length > 1 && idFull[1].equals("full"));
                break;
            }
            case "background":
                AppHost.background();
                break;
            case "foreground":
                AppHost.foreground();
                break;
            case "gallery":
                Gallery.serve(new File(rest));
                out("gallery: content://" + Gallery.AUTHORITY + "/ serves " + rest);
                break;
            case "camera":
                camera(rest);
                break;
            case "release": {
                // A small APK; the manifest's signature verdict is given as passed (ShadowUpdateManifest).
                String[] versionForce = rest.split("\\s+");
                // A forced release also passes its version as the fourth argument; a normal
                // release passes null there.
                boolean force = versionForce.length > 1 && versionForce[1].equals("force");
                backend.publishRelease(versionForce[0], ("isle " + versionForce[0] + " apk").getBytes(StandardCharsets.UTF_8),
                        force, force ? versionForce[0] : null, "release " + versionForce[0]);
                out("release: " + versionForce[0] + (force ? " (force)" : "") + " published");
                break;
            }
            case "intent": {
                // An explicit intent for the running activity's own class, delivered through the
                // controller as a new intent.
                Intent intent = new Intent(controller.get(), controller.get().getClass());
                putExtras(intent, rest);
                controller.newIntent(intent);
                break;
            }
            case "back":
                // A ComponentActivity goes through its dispatcher so that registered back
                // callbacks run; other activities get onBackPressed directly.
                if (foreground() instanceof ComponentActivity) {
                    ((ComponentActivity) foreground()).getOnBackPressedDispatcher().onBackPressed();
                } else {
                    foreground().onBackPressed();
                }
                break;
            // push and opened share the pushes counter, so each delivered message has its own id.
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
                // broadcast ACTION [JSON]: the JSON object, if given, becomes the intent's extras.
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
                // Lists the launched activity's screen, not foreground()'s.
                for (String shown : AppHost.screen(controller.get())) {
                    out(shown);
                }
                break;
            default:
                throw new AssertionError("unknown step: " + line);
        }
    }

    // ---- The page ----

    /** Calls a @JavascriptInterface method of NativeBridge from a bridge thread, as the page does. */
    private Object js(String name, String... args) throws Exception {
        findPage();
        if (bridge == null) {
            throw new AssertionError("no NativeBridge on the WebView");
        }
        // getMethods includes inherited public methods. The first one with the name, the
        // annotation and as many parameters as args wins, so overloads are told apart only by
        // count.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)
                    && method.getParameterCount() == args.length) {
                try {
                    // The lambda runs on another thread and captures this local, so it invokes on
                    // the bridge as it was when the call began.
                    Object bridge = this.bridge;
                    Object result = AppHost.onBridgeThread(() -> method.invoke(bridge, (Object[]) args));
                    // invoke returns null for void methods, so those report "(void)" instead.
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

    private static void putExtras(Intent intent, String json) throws Exception {
        // An empty string means no extras.
        if (json.isEmpty()) {
            return;
        }
        JSONObject extras = new JSONObject(json);
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            // Each JSON value maps to the matching typed extra. org.json yields Integer for whole
            // numbers that fit an int, Long for larger ones and Double otherwise, e.g.
            // {"n":5,"big":5000000000,"f":1.5} puts int 5, long 5000000000 and double 1.5.
            if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else if (value instanceof Double) {
                intent.putExtra(key, (Double) value);
            } else if (value == JSONObject.NULL) {
                // JSON null becomes a String extra holding null, so the key is present with no
                // value.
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
        // Setting the package limits the broadcast to this app's receivers.
        intent.setPackage(app.getPackageName());
        List<String> receivers = new ArrayList<>();
        // Receivers are matched against the intent before sending; their names are used only for
        // the printout.
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            if (registered.intentFilter.match(app.getContentResolver(), intent, false, "PageDriver") >= 0) {
                receivers.add(registered.broadcastReceiver.getClass().getName());
            }
        }
        app.sendBroadcast(intent);
        // Idling runs the receivers' onReceive before the printout and the next step.
        ShadowLooper.idleMainLooper();
        out("broadcast: " + intent.getAction() + " to " + (receivers.isEmpty() ? "no receiver" : String.join(", ", receivers)));
    }

    // ---- The user's answers ----

    private Activity foreground() {
        // Falls back to the launched activity when nothing is resumed, e.g. while the app is in
        // the background.
        Activity resumed = AppHost.resumedActivity();
        return resumed != null ? resumed : controller.get();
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
        // Cleared before answering, so a second permissions step with no new request fails.
        permissionRequest = null;
        Activity target = foreground();
        String[] names = request.getStringArrayExtra(REQUEST_PERMISSIONS_NAMES);
        // Every name gets the same result; there is no per-permission answer.
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The application's grant state changes before the result is delivered, so a permission
        // check inside the result callback already agrees with it.
        if (grant) {
            shadowOf(target.getApplication()).grantPermissions(names);
        } else {
            shadowOf(target.getApplication()).denyPermissions(names);
        }
        Intent data = new Intent().putExtra(REQUEST_PERMISSIONS_NAMES, names).putExtra(REQUEST_PERMISSIONS_RESULTS, results);
        // Sent as an activity result to foreground(), keyed by the request intent.
        shadowOf(target).receiveResult(request, Activity.RESULT_OK, data);
        out("permissions: " + (grant ? "granted " : "denied ") + Arrays.toString(names));
    }

    /** Clicks text in the showing dialog, else in the resumed activity. */
    private void click(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is searched only while it is showing. If the text is not there, the activity
        // behind it is searched too.
        if (dialog != null && dialog.isShowing() && clickText(dialog.getWindow().getDecorView(), text)) {
            return;
        }
        if (!clickText(foreground().getWindow().getDecorView(), text)) {
            throw new AssertionError("no '" + text + "' in " + (dialog != null && dialog.isShowing()
                    ? "the dialog " + AppHost.dialogTexts(dialog) + " or " : "") + foreground().getClass().getName());
        }
    }

    /** The camera app saves file as the picture, at the output URI the capture intent gave. */
    private void camera(String file) throws Exception {
        if (captureOutput == null) {
            throw new AssertionError("no capture intent with an output URI was started");
        }
        // Writes through the resolver, so the URI's provider decides where the bytes go. The
        // stream is closed before the step prints.
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(captureOutput)) {
            out.write(Files.readAllBytes(Paths.get(file)));
        }
        out("camera: wrote " + file + " to " + captureOutput);
    }

    private static boolean clickText(View view, String text) {
        // Views that are not VISIBLE, and everything under them, are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Rows match on String.valueOf of the adapter item, not on the shown text. The child index
        // is shifted by the first visible position, e.g. item 7 with first visible 5 clicks child
        // 2.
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
        // contentEquals needs the whole text to match exactly, including case and spaces.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View target = view;
            // Climbs to the nearest clickable ancestor, so text inside a clickable row or button
            // clicks that. If no ancestor is clickable, the topmost view reached is clicked.
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            return target.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first search: the first match in child order wins.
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
        // ok and canceled (or cancelled), in any case, name the standard codes. Anything else must
        // be an integer, e.g. result 2.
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
        // Permission requests at the front of the queue are taken off and skipped, so this step
        // answers the next other activity.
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

    private void afterStep() throws Exception {
        // idle(0) runs the work already due before anything is printed.
        idle(0);
        for (; printed < sent.size(); printed++) {
            // Newlines are escaped so each message stays on one output line.
            out("page<- " + sent.get(printed).replace("\n", "\\n"));
        }
        for (Intent intent : systemStarted) {
            if (REQUEST_PERMISSIONS.equals(intent.getAction())) {
                permissionRequest = intent;
                out("permission request-> " + Arrays.toString(intent.getStringArrayExtra(REQUEST_PERMISSIONS_NAMES)));
            } else {
                // Remembers the output URI so a later camera step can write the picture there.
                if (intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT) != null) {
                    captureOutput = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                }
                out("started-> " + intent + " " + intent.getExtras());
            }
        }
        // Cleared so each start is printed once.
        systemStarted.clear();
        Application app = RuntimeEnvironment.getApplication();
        // Drains the queue of recorded service starts, so each one appears once.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            out("service-> " + intent + " " + intent.getExtras());
        }
        Activity resumed = AppHost.resumedActivity();
        // Printed only on a change, so a step that leaves the same activity resumed prints no
        // resumed line.
        if (resumed != lastResumed) {
            lastResumed = resumed;
            out("resumed: " + (resumed == null ? "none" : resumed.getClass().getName()));
        }
    }

    private static void out(String line) {
        System.out.println(line);
    }
}
