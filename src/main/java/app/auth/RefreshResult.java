/*
 * Marker for PersistTokensTask outcomes: stored, failed or superseded.
 */
package app.auth;

public interface RefreshResult {
}
