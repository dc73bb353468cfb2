package app.realtime;

import java.io.OutputStreamWriter;
import java.time.Instant;

import org.json.JSONObject;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import app.crash3.CrashUtils;
import kotlin.text.StringsKt;

/**
 * Copies each JSON log line whose "ts" is at or after cutoffMs to writer, with one "\n" after each
 * line. Lines that are blank or have no parsable "ts" are skipped.
 */
public final class LogLineFilter extends Lambda implements Function1 {
    public final RealtimeEvidenceLogger source;
    public final long cutoffMs;
    public final OutputStreamWriter writer;

    public LogLineFilter(RealtimeEvidenceLogger source, long cutoffMs, OutputStreamWriter writer) {
        super(1);
        this.source = source;
        this.cutoffMs = cutoffMs;
        this.writer = writer;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            String line = (String) obj;
            CrashUtils.checkParameterNotNull(line, "line");
            if (!StringsKt.isBlank(line)) {
                Long timestamp = null;
                try {
                    String ts = new JSONObject(line).optString("ts");
                    if (!StringsKt.isBlank(ts)) {
                        // Instant.parse accepts only ISO-8601 instants. Any other format throws,
                        // and the line is dropped.
                        timestamp = Instant.parse(ts).toEpochMilli();
                    }
                } catch (Exception e) {
                    // A line without a readable timestamp is not written.
                }
                // The cutoff is inclusive.
                if (timestamp != null && timestamp.longValue() >= this.cutoffMs) {
                    this.writer.write(line);
                    this.writer.write("\n");
                }
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // Write IOExceptions reach the caller unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked write errors without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
