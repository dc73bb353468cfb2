package app.auth;

/**
 * Stateless singleton marking an auth value as missing; all instances compare equal, the hash is a
 * fixed constant consistent with that equality, and toString returns Missing.
 */
public final class MissingState implements AuthValueState {
    public static final MissingState INSTANCE = new MissingState();
    
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MissingState)) {
            return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        return -505384370;
    }
    
    @Override
    public String toString() {
        return "Missing";
    }
}
