/*
 * Calls the page's WebChromeClient file chooser hook directly with hand-built FileChooserParams,
 * then plays the picker's result back through the activity. The first round checks how the accept
 * extensions turn into the chooser's MIME types, and that a picked document reaches the page's
 * callback. The second round checks a multiple-select image picker and that cancelling answers
 * null.
 */
package jobs.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The page's input type=file opens the document picker for its types and gets the picked files back. */
public class FileChooserTest extends BridgeHost {
    @Test
    public void fileInputOpensPickerAndReturnsFiles() throws Exception {
        page(APP + "/app/chats/1");
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> first = answers::add;
        assertTrue(chrome.onShowFileChooser(webView, first, new Params(new String[] {".mp3, .wav"}, WebChromeClient.FileChooserParams.MODE_OPEN)));

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent open = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("audio/*", open.getType());
        assertArrayEquals(new String[] {"audio/mpeg", "audio/mp3", "audio/wav", "audio/x-wav"},
                open.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        Uri picked = Uri.parse("content://com.example.docs/document/7");
        // receiveResult delivers the result to the activity, which must hand the picked uri to the
        // waiting callback; idling the main looper runs anything it posted.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowLooper.idleMainLooper();
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[] {picked}, answers.get(0));

        // A cancelled picker answers null, so the page can open it again.
        chrome.onShowFileChooser(webView, first, new Params(new String[] {"image/png"}, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        started = shadowOf(activity).getNextStartedActivityForResult();
        open = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // A single concrete MIME type is passed through as the intent's type, and
        // MODE_OPEN_MULTIPLE sets EXTRA_ALLOW_MULTIPLE.
        assertEquals("image/png", open.getType());
        assertTrue(open.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals(2, answers.size());
        // There is one answer per chooser round, both to the same callback: the picked array, then
        // null.
        assertEquals(null, answers.get(1));
    }

    /**
     * Fixed FileChooserParams where only the mode and accept types vary. Capture, title, filename
     * hint and createIntent answer false or null, so the app's chooser must work without them.
     */
    static final class Params extends WebChromeClient.FileChooserParams {
        final String[] accept;
        final int mode;

        Params(String[] accept, int mode) {
            this.accept = accept;
            this.mode = mode;
        }

        @Override
        public int getMode() {
            return mode;
        }

        @Override
        public String[] getAcceptTypes() {
            return accept;
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            return null;
        }
    }
}
