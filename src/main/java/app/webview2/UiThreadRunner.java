/*
 * Function reference bound to a MainActivity that takes a MediaMode and a result callback. After
 * checking both are non-null, it posts them with the activity to the UI thread and returns Unit
 * before that work runs.
 */
package app.webview2;

import com.solmerel.isle.MainActivity;

import app.crash3.CrashUtils;
import app.rtc.MediaMode;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class UiThreadRunner extends FunctionReferenceImpl implements Function2 {
    @Override
    public final Object invoke(Object mediaMode, Object callback) {
        MediaMode mediaMode2 = (MediaMode) mediaMode;
        Function1 function1 = (Function1) callback;
        CrashUtils.checkParameterNotNull(mediaMode2, "p0");
        CrashUtils.checkParameterNotNull(function1, "p1");
        MainActivity mainActivity = (MainActivity) this.receiver;
        mainActivity.getClass();
        mainActivity.runOnUiThread(new androidx.emoji2.text.m_2(mainActivity, function1, mediaMode2, 3));
        return Unit.INSTANCE;
    }

    public UiThreadRunner(int i, Object obj, Class cls, String str, String str2) {
        super(i, obj, cls, str, str2, 0);
    }
}
