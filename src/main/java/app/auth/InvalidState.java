package app.auth;

/**
 * Stateless singleton marking an auth value as invalid; any two instances are equal, the hash is a
 * fixed constant, and the text form is Invalid.
 */
public final class InvalidState implements AuthValueState {
    public static final InvalidState INSTANCE = new InvalidState();
    
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InvalidState)) {
            return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        return 384951007;
    }
    
    @Override
    public String toString() {
        return "Invalid";
    }
}
