/*
 * Buffer helpers: a hex digit table; select, which matches the buffer's leading bytes against an
 * Options trie without consuming them; and readUtf8Line. select walks the circular segment list
 * from head while stepping through trie nodes, returning a matched option index, the last option
 * that ended on the path, -1, or -2 when the data runs out and the flag is set.
 */
package bytes;

import java.io.EOFException;

import okio.Buffer;
import okio.Options;
import okio.Segment;

import app.crash3.CrashUtils;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public abstract class BufferUtilKt {
    public static final byte[] HEX_DIGITS;

    static {
        // Index n holds the ASCII character for nibble n, e.g. 10 gives 'a'.
        byte[] bytes = "0123456789abcdef".getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(
                bytes,
                "this as java.lang.String).getBytes(charset)"
        );
        HEX_DIGITS = bytes;
    }

    // Matches the buffer's bytes against the options trie and returns the selected option index.
    public static final int select(Buffer buffer, Options options, boolean servePrefixShortcut) {
        CrashUtils.checkParameterNotNull(buffer, "<this>");
        CrashUtils.checkParameterNotNull(options, "options");
        Segment head = buffer.head;
        if (head == null) {
            if (servePrefixShortcut) {
                return -2;
            }
            return -1;
        }
        int pos = head.pos;
        int limit = head.limit;
        byte[] data = head.data;
        Segment segment = head;
        // Last option index seen ending on the path so far, returned when matching stops early.
        int prefixIndex = -1;
        int triePos = 0;
        outer:
        while (true) {
            int prefixPos = triePos + 1;
            int[] trie = options.getTrie$okio();
            int scanOrSize = trie[triePos];
            triePos += 2;
            // Every node begins with two ints, a header and the option ending here (-1 if none),
            // which is why triePos advances by 2.
            int possiblePrefixIndex = trie[prefixPos];
            if (possiblePrefixIndex != -1) {
                prefixIndex = possiblePrefixIndex;
            }
            if (segment == null) {
                break;
            }
            int nextStep;
            int nextPos;
            if (scanOrSize < 0) {
                // A negative header marks a scan node whose bytes must all match in order; e.g.
                // header -3 read at 10 compares trie[12..14], with scanEnd 15 holding the step.
                int scanEnd = scanOrSize * -1 + triePos;
                while (true) {
                    nextPos = pos + 1;
                    int value = data[pos] & 0xff;
                    int nextTriePos = triePos + 1;
                    if (value != trie[triePos]) {
                        return prefixIndex;
                    }
                    boolean scanComplete = nextTriePos == scanEnd;
                    // Past the segment end, move to the next segment; coming back to head means
                    // every byte was read.
                    if (nextPos == limit) {
                        CrashUtils.checkNotNull(segment);
                        segment = segment.next;
                        CrashUtils.checkNotNull(segment);
                        nextPos = segment.pos;
                        limit = segment.limit;
                        data = segment.data;
                        if (segment == head) {
                            if (!scanComplete) {
                                break outer;
                            }
                            // A null segment ends matching after the next node's option index is
                            // recorded.
                            segment = null;
                        }
                    }
                    if (scanComplete) {
                        nextStep = trie[nextTriePos];
                        break;
                    }
                    pos = nextPos;
                    triePos = nextTriePos;
                }
            } else {
                // A non-negative header marks a select node: that many byte values, then as many
                // steps; e.g. header 2 read at 10 compares trie[12] and trie[13], with steps at
                // trie[14] and trie[15].
                nextPos = pos + 1;
                int value = data[pos] & 0xff;
                int selectEnd = triePos + scanOrSize;
                while (true) {
                    if (triePos == selectEnd) {
                        return prefixIndex;
                    }
                    if (value == trie[triePos]) {
                        nextStep = trie[triePos + scanOrSize];
                        if (nextPos == limit) {
                            segment = segment.next;
                            CrashUtils.checkNotNull(segment);
                            nextPos = segment.pos;
                            limit = segment.limit;
                            data = segment.data;
                            if (segment == head) {
                                segment = null;
                            }
                        }
                        break;
                    }
                    triePos++;
                }
            }
            if (nextStep >= 0) {
                return nextStep;
            }
            // A negative step is the negated position of the next node, e.g. -40 resumes at
            // trie[40].
            triePos = -nextStep;
            pos = nextPos;
        }
        if (servePrefixShortcut) {
            return -2;
        }
        return prefixIndex;
    }

    public static final String readUtf8Line(Buffer buffer, long newline) throws EOFException {
        CrashUtils.checkParameterNotNull(buffer, "<this>");
        // newline indexes the '\n'; a preceding '\r' (13) is dropped too, e.g. "ab\r\n" with
        // newline 3 reads "ab" and skips 2 bytes, while newline 0 reads "" and skips 1.
        if (newline > 0 && buffer.getByte(newline - 1) == 13) {
            String result = buffer.readString(newline - 1, Charsets.UTF_8);
            buffer.skip(2);
            return result;
        }
        String line = buffer.readString(newline, Charsets.UTF_8);
        buffer.skip(1);
        return line;
    }
}
