package jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

import org.junit.Test;

/** J05: window insets become the page's safe-area CSS variables and the keyboard's bottom padding. */
public class SystemBarsTest extends ShellTestBase {
    @Test
    public void insetsReachThePageAndTheContainer() {
        float density = activity.getResources().getDisplayMetrics().density;
        sent();
        dispatch(96, 126, 0);
        List<String> scripts = sent();
        assertTrue(scripts.toString(), scripts.stream().anyMatch(s -> s.contains("'--safe-area-inset-top','" + (96 / density) + "px'")
                && s.contains("'--safe-area-inset-bottom','" + (126 / density) + "px'")));
        View container = (View) webView.getParent();
        assertEquals(0, container.getPaddingBottom());

        // The keyboard opens: only its part above the navigation bar pads the container; the CSS stays.
        dispatch(96, 126, 726);
        assertEquals(600, container.getPaddingBottom());
        assertTrue(sent().stream().noneMatch(s -> s.contains("--safe-area-inset")));
    }

    private void dispatch(int top, int bottom, int ime) {
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, top, 0, bottom))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime))
                .build();
        ViewCompat.dispatchApplyWindowInsets(webView, insets);
        idleFor(10);
    }
}
