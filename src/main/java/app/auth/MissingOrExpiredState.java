package app.auth;

/**
 * Stateless singleton token status for a token that is absent or past expiry; every instance
 * equals every other, hashCode returns a fixed constant and toString gives MissingOrExpired.
 */
public final class MissingOrExpiredState implements TokenStatus {
    public static final MissingOrExpiredState INSTANCE = new MissingOrExpiredState();
    
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MissingOrExpiredState)) {
            return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        return 1515328322;
    }
    
    @Override
    public String toString() {
        return "MissingOrExpired";
    }
}
