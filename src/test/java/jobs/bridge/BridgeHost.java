package jobs.bridge;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import host.AppTest;
import host.RecordingWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The bridge jobs' tests: the app started from its launcher intent behind the gate, the page's calls and style. */
public abstract class BridgeHost extends AppTest {
    static final String APP = "https://webapp.example";
    static final String STYLE_SCRIPT = "--color-bg-card";

    @Before
    public void startTheApp() throws Exception {
        startApp();
    }

    /** The page's call with its params as JSON text. */
    JSONObject call(String module, String method, String params) throws Exception {
        return call(module, method, new JSONObject(params));
    }

    /** Waits (up to 20 s) for the purpose dialog's style script, answers it as the page would, and returns the shown dialog. */
    Dialog answerPurposeDialogStyle() throws Exception {
        await(() -> RecordingWebView.waiting(STYLE_SCRIPT), 20_000, "the purpose dialog's style script");
        JSONObject style = new JSONObject().put("background", "#ffffff").put("textPrimary", "#111111")
                .put("textSecondary", "#555555").put("brand", "#3366ff").put("onBrand", "#ffffff")
                .put("overlay", "rgba(0, 0, 0, 0.6)");
        RecordingWebView.answer(STYLE_SCRIPT, JSONObject.quote(style.toString()));
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no purpose dialog showing", dialog != null && dialog.isShowing());
        return dialog;
    }

    static String code(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("code");
    }
}
