/*
 * Three connection states, each carrying a lowercase snake_case label.
 */
package app.realtime;

public enum ConnectionState2 {
    STOPPED("stopped"),
    FOREGROUND_OWNED("foreground_owned"),
    BACKGROUND_PASSIVE("background_passive");
    
    public final String label;

    ConnectionState2(String label) {
        this.label = label;
    }
}
