package app.integrity;

import java.util.Map;

/**
 * Produces the integrity header map for one request: signHeaders from its method, body bytes and
 * path with query; signHeadersFor for a GET, from its path with query, body bytes and the
 * native-RTC-capable flag ("1" or "").
 */
public interface RequestSigner {

    Map<String, String> signHeaders(String method, byte[] body, String pathWithQuery);

    Map<String, String> signHeadersFor(String pathWithQuery, byte[] body, String nativeRtcCapable);
}
