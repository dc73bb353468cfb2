package app.webview2;

import com.solmerel.isle.MainActivity;

import app.crash3.CrashUtils;
import app.rtc.MediaMode;

public final class UiThreadRunner extends x2.g_2 implements w2.p_2 {
    @Override
    public final Object d(Object mediaMode, Object callback) {
        MediaMode mediaMode2 = (MediaMode) mediaMode;
        w2.l_2 function1 = (w2.l_2) callback;
        CrashUtils.checkParameterNotNull(mediaMode2, "p0");
        CrashUtils.checkParameterNotNull(function1, "p1");
        MainActivity mainActivity = (MainActivity) this.b;
        boolean z = MainActivity.isResumed;
        mainActivity.getClass();
        mainActivity.runOnUiThread(new androidx.emoji2.text.m_2(mainActivity, function1, mediaMode2, 3));
        return k2.g_2.a;
    }

    public UiThreadRunner(int i, Object obj, Class cls, String str, String str2) {
        super(i, obj, cls, str, str2);
    }
}
