package app.integrity;

import java.util.Map;

/**
 * Produces header maps for one request from its path, body bytes and content type.
 */
public interface RequestSigner {

    Map signHeaders(String path, byte[] body, String contentType);

    Map signHeadersFor(String path, byte[] body, String contentType);
}
