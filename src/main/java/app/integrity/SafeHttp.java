/*
 * Guards outgoing HTTP in two parts. configureConnection sets fixed timeouts and turns off
 * automatic redirects. allowedUrl builds a request URL only when the base is a bare https origin
 * whose host is on a built-in list and the relative path stays on that origin. Each failed check
 * in allowedUrl returns null rather than throwing; the one exception is a MalformedURLException
 * from the final conversion.
 */
package app.integrity;

import app.crash3.CrashUtils;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public abstract class SafeHttp {

    public static final int NONE;

    static {
        NONE = 0;
        CrashUtils.toSetOf(new String[] {"127.0.0.1", "localhost", "::1"});
    }

    public static void configureConnection(HttpURLConnection connection) {
        // With redirects off, a 3xx response comes back to the caller, so a redirect cannot carry
        // a request to another host. Both timeouts are 10000 milliseconds.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
    }

    // Resolves the path against the base only for a bare https origin on the allowed host list.
    public static URL allowedUrl(String baseUrl, String pathWithQuery) {
        CrashUtils.checkParameterNotNull(baseUrl, "baseUrl");
        CrashUtils.checkParameterNotNull(pathWithQuery, "pathWithQuery");
        try {
            // The base is trimmed first. A string that java.net.URI cannot parse ends in the
            // URISyntaxException handler, which returns null.
            URI uri = new URI(StringsKt.trim((CharSequence) baseUrl).toString());
            String scheme = uri.getScheme();
            if (scheme != null) {
                String scheme2 = scheme.toLowerCase(Locale.ROOT);
                CrashUtils.checkExpressionValueIsNotNull(scheme2, "toLowerCase(...)");
                String host = uri.getHost();
                if (host != null) {
                    String host2 = host.toLowerCase(Locale.ROOT);
                    CrashUtils.checkExpressionValueIsNotNull(host2, "toLowerCase(...)");
                    if (!uri.isOpaque() && uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null) {
                        if (!CrashUtils.toSetOf(new String[] {"", "/"}).contains(uri.getPath())) {
                            return null;
                        }
                        if (!CrashUtils.equalsNullSafe(scheme2, "https")) {
                            return null;
                        }
                        // The allowed hosts come from a comma-separated list whose entries are
                        // trimmed and lowercased, with empty entries dropped. The base host is
                        // lowercased too, so "Backend.Example" matches.
                        Iterable split = (Iterable) StringsKt.split("backend.example,site.example", new char[] {','}, false, 0);
                        ArrayList destination = new ArrayList(CollectionsKt.collectionSizeOrDefault(split, 10));
                        for (Object item : split) {
                            String lowercase = StringsKt.trim((CharSequence) item).toString().toLowerCase(Locale.ROOT);
                            CrashUtils.checkExpressionValueIsNotNull(lowercase, "toLowerCase(...)");
                            destination.add(lowercase);
                        }
                        ArrayList destination2 = new ArrayList();
                        for (Object element : destination) {
                            if (((String) element).length() > 0) {
                                destination2.add(element);
                            }
                        }
                        if (!CollectionsKt.toSet(destination2).contains(host2)) {
                            return null;
                        }
                        // A path starting with "//" would resolve to a new authority, so it is
                        // refused before resolving.
                        if (StringsKt.isBlank(pathWithQuery) || StringsKt.startsWith(pathWithQuery, "//", false)) {
                            return null;
                        }
                        try {
                            URI resolved = uri.resolve(pathWithQuery);
                            if (!CrashUtils.equalsNullSafe(resolved.getScheme(), uri.getScheme())
                                    || !CrashUtils.equalsNullSafe(resolved.getRawAuthority(), uri.getRawAuthority())) {
                                return null;
                            }
                            return resolved.toURL();
                        } catch (IllegalArgumentException ignored) {
                            return null;
                        } catch (MalformedURLException e) {
                            // rethrowUnchecked throws the original exception unchanged. Its
                            // RuntimeException return type lets this line be written as a throw
                            // statement.
                            throw SafeHttp.<RuntimeException>rethrowUnchecked(e);
                        }
                    }
                }
            }
            return null;
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    // Passes a checked exception on without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
