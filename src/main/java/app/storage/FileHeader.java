/*
 * Reads and writes a fixed-size binary header file through DataInputStream and DataOutputStream,
 * and compares headers by value. read and write use the same field order, so a header written with
 * write reads back equal with read. equals and hashCode both cover all four fields.
 */
package app.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

/**
 * FileHeader represents a 24-byte binary header.
 * Fields: major (4), minor (4), timestamp (8), length (8) — big-endian.
 * Constructor stores in order: timestamp, length, major, minor.
 */
public final class FileHeader {
    public final int major;
    public final int minor;
    public final long timestamp;
    public final long length;

    public FileHeader(long timestamp, long length, int major, int minor) {
        this.major = major;
        this.minor = minor;
        this.timestamp = timestamp;
        this.length = length;
    }

    public static FileHeader read(File file) throws IOException {
        // A file shorter than 24 bytes makes readInt or readLong throw EOFException, and bytes
        // after the 24th are ignored.
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            int major = in.readInt();
            int minor = in.readInt();
            long timestamp = in.readLong();
            long length = in.readLong();
            // Values are read in file order and passed in constructor order, so the first two
            // arguments are timestamp and length even though they come later in the file.
            return new FileHeader(timestamp, length, major, minor);
        }
    }

    public final void write(File file) throws IOException {
        // The result of delete is ignored. If deletion fails, FileOutputStream still truncates the
        // existing file before writing.
        file.delete();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // Example: major 1 and minor 2 are written as the bytes 00 00 00 01 00 00 00 02,
            // followed by two 8-byte longs.
            out.writeInt(major);
            out.writeInt(minor);
            out.writeLong(timestamp);
            out.writeLong(length);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof FileHeader)) return false;
        FileHeader header = (FileHeader) o;
        // Every field is compared, which keeps equals consistent with hashCode below, since both
        // use the same four fields.
        return minor == header.minor &&
               timestamp == header.timestamp &&
               major == header.major &&
               length == header.length;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the four values into an array, so the result depends on this argument
        // order.
        return Objects.hash(minor, timestamp, major, length);
    }
}
