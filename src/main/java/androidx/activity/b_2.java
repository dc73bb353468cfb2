/*
 * Static helpers that finish StringBuilder text or forward messages to the imported logging
 * backends, plus a JSON put-and-serialize step used for bridge replies. Most logging helpers
 * append an exception's message to a prefix the caller built and log the result under a tag;
 * sneakyThrow lets f rethrow checked JSON errors without declaring them.
 */
package androidx.activity;

import cn.jpush.android.helper.Logger;

import com.huawei.hms.support.log.HMSLog;
import com.ss.bytertc.engine.utils.LogUtil;
import com.tencent.mm.opensdk.utils.Log;

import app.crash3.CrashUtils;

import java.util.Map;

import org.json.JSONObject;

public abstract class b_2 {
    /**
     * Returns the builder still open, e.g. ("w=", 3, ",h=", 4, "") holds "w=3,h=4".
     */
    public static StringBuilder g(String str, int i, String str2, int i2, String str3) {
        return new StringBuilder(str).append(i).append(str2).append(i2).append(str3);
    }

    public static StringBuilder h(String str, String str2, String str3) {
        return new StringBuilder(str).append(str2).append(str3);
    }

    public static StringBuilder i(String str, String str2, String str3, String str4, String str5) {
        return new StringBuilder(str).append(str2).append(str3).append(str4).append(str5);
    }

    /**
     * Appends an int and a closing char and finishes the text; c_2.toString passes '}' here.
     */
    public static String c(StringBuilder sb, int i, char c) {
        sb.append(i);
        sb.append(c);
        return sb.toString();
    }

    public static String d(StringBuilder sb, long j, String str) {
        sb.append(j);
        sb.append(str);
        return sb.toString();
    }

    public static String e(StringBuilder sb, String str, String str2) {
        sb.append(str);
        sb.append(str2);
        return sb.toString();
    }

    /**
     * Mutates object by putting key=value, then serializes it; message only labels the not-null
     * check. In SseMethodHandler this turns {"ok":true} plus data into {"ok":true,"data":...}.
     */
    public static String f(JSONObject object, String key, Object value, String message) {
        try {
            object.put(key, value);
            String json = object.toString();
            CrashUtils.checkExpressionValueIsNotNull(json, message);
            return json;
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler's flow
            // check, and the original checked JSONException propagates.
            throw sneakyThrow(thrown);
        }
    }

    public static void D(Exception e, StringBuilder sb, String str) {
        // A null message is appended as the text "null".
        sb.append(e.getMessage());
        Log.e(str, sb.toString());
    }

    public static void u(Exception e, StringBuilder sb, String str) {
        sb.append(e.getMessage());
        android.util.Log.e(str, sb.toString());
    }

    public static void x(Exception e, StringBuilder sb, String str) {
        sb.append(e.getMessage());
        HMSLog.e(str, sb.toString());
    }

    /**
     * The tag comes last: n("count=", 5, "T") logs "count=5" under tag T.
     */
    public static void n(String str, int i, String str2) {
        HMSLog.i(str2, new StringBuilder(str).append(i).toString());
    }

    public static void t(Throwable th, StringBuilder sb, String str) {
        sb.append(th.getMessage());
        cn.jiguang.commons.w.a_2.f(str, sb.toString());
    }

    public static void r(Exception e, StringBuilder sb, String str) {
        sb.append(e.getMessage());
        cn.jiguang.commons.w.a_2.c(str, sb.toString());
    }

    public static void k(Exception e, StringBuilder sb, String str) {
        sb.append(e.getMessage());
        cn.jiguang.commons.w.a_2.f(str, sb.toString());
    }

    /**
     * exc goes to the logger alongside the text and need not be the same object as e.
     */
    public static void l(Exception e, StringBuilder sb, String str, Exception exc) {
        sb.append(e.getMessage());
        cn.jiguang.commons.w.a_2.a(str, sb.toString(), exc);
    }

    public static void q(Throwable th, StringBuilder sb, String str) {
        sb.append(th.getMessage());
        cn.jiguang.w.f_2.i(str, sb.toString());
    }

    public static void s(String str, Throwable th, String str2) {
        // This and the other helpers taking (str, th, tag) append the Throwable itself, i.e. its
        // toString with class name and message, rather than getMessage.
        cn.jiguang.w.f_2.i(str2, new StringBuilder(str).append(th).toString());
    }

    public static void p(String str, Throwable th, String str2) {
        cn.jiguang.w.f_2.l(str2, new StringBuilder(str).append(th).toString());
    }

    public static void C(Exception e, StringBuilder sb, String str) {
        sb.append(e.getMessage());
        LogUtil.d(str, sb.toString());
    }

    public static void A(Exception e, StringBuilder sb, String str) {
        sb.append(e.getMessage());
        LogUtil.e(str, sb.toString());
    }

    public static void o(String str, String str2, String str3) {
        Logger.d(str3, new StringBuilder(str).append(str2).toString());
    }

    public static void y(String str, Throwable th, String str2) {
        Logger.d(str2, new StringBuilder(str).append(th).toString());
    }

    public static void v(String str, Throwable th, String str2) {
        Logger.w(str2, new StringBuilder(str).append(th).toString());
    }

    public static void B(String str, Throwable th, String str2) {
        Logger.ww(str2, new StringBuilder(str).append(th).toString());
    }

    public static void w(Throwable th, StringBuilder sb, String str) {
        sb.append(th.getMessage());
        Logger.ww(str, sb.toString());
    }

    public static void j(long j, StringBuilder sb, String str, String str2) {
        // Elapsed time since j in milliseconds; e.g. a j taken 250 ms earlier appends 250 before
        // the suffix.
        sb.append(System.currentTimeMillis() - j);
        sb.append(str);
        com.huawei.secure.android.common.ssl.util.e_2.a(str2, sb.toString());
    }

    /**
     * Appends both strings, then hands back the entry's value so a label and a read fit in one
     * expression.
     */
    public static Object a(StringBuilder sb, String str, String str2, Map.Entry entry) {
        sb.append(str);
        sb.append(str2);
        return entry.getValue();
    }

    /**
     * Ignores obj and throws ClassCastException on every call.
     */
    public static void m(Object obj) {
        throw new ClassCastException();
    }

    public static String b(String str, String str2) {
        return str + str2;
    }

    public static void z(Throwable th, StringBuilder sb, String str) {
        sb.append(th.getMessage());
        Logger.w(str, sb.toString());
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable leaves unchanged, checked or not.
        throw (T) thrown;
    }
}
