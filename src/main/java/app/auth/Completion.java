/*
 * Mutable holder for a completion flag, an access-token result and a failure.
 */
package app.auth;

public final class Completion {
    public boolean completed;
    public AccessTokenResult result;
    public Throwable failure;
}
