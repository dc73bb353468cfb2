package app.crash;

/**
 * The source of runtime health data a TelemetryClient is built with. MemorySampler is the one
 * implementation: its samples (memory_sampler/last_snapshot) describe the process state that
 * crash and stability events are read against.
 */
public interface TelemetryPolicy {
}
