package app.storage;

/**
 * openAssetStream calls onCompressed, then returns null for that asset.
 */
public interface LoadCallback {
    void onCompressed();         // asset is compressed in APK
    void onResult(int status, Object result);
}
