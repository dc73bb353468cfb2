/*
 * Pairs a connection manager with the generation the event listener checks before handling session
 * callbacks.
 */
package app.realtime;

public final class SessionBinding {

    public final RealtimeConnectionManager connection;

    public final long generation;

    public SessionBinding(RealtimeConnectionManager connection, long generation) {
        this.connection = connection;
        this.generation = generation;
    }
}
