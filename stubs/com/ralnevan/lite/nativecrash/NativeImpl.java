// Stand-in for the APM-lite ("npth") crash SDK's native dumper (libnpth). Each call writes the
// named process state into the given file: logcat tail, memory maps, open descriptors, memory
// status and thread list, read from the logcat tool and /proc/self.
package com.ralnevan.lite.nativecrash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;

public final class NativeImpl {
    private NativeImpl() {
    }

    /** lines: how many of the last lines; priority: Android log level number (2..7). */
    public static void dumpLogcat(String path, String lines, String priority) {
        String level = "V";
        try {
            int p = Integer.parseInt(priority);
            level = "VVVDIWEF".substring(Math.max(0, Math.min(7, p)), Math.max(0, Math.min(7, p)) + 1);
        } catch (NumberFormatException ignored) {
        }
        try {
            Process process = new ProcessBuilder("logcat", "-d", "-v", "threadtime", "-t", lines, "*:" + level)
                    .redirectErrorStream(true).start();
            try (InputStream in = process.getInputStream(); OutputStream out = new FileOutputStream(path)) {
                in.transferTo(out);
            }
            process.waitFor();
        } catch (Exception ignored) {
        }
    }

    public static void dumpMaps(String path) {
        copy(new File("/proc/self/maps"), path);
    }

    public static void dumpFds(String path) {
        File[] fds = new File("/proc/self/fd").listFiles();
        try (PrintWriter out = new PrintWriter(path, "UTF-8")) {
            if (fds == null) {
                return;
            }
            for (File fd : fds) {
                String target;
                try {
                    target = Files.readSymbolicLink(fd.toPath()).toString();
                } catch (Exception e) {
                    target = "?";
                }
                out.println(fd.getName() + " -> " + target);
            }
        } catch (Exception ignored) {
        }
    }

    public static void dumpMemInfo(String path) {
        copy(new File("/proc/self/status"), path);
    }

    public static void dumpThreads(String path) {
        File[] tasks = new File("/proc/self/task").listFiles();
        try (PrintWriter out = new PrintWriter(path, "UTF-8")) {
            if (tasks == null) {
                return;
            }
            for (File task : tasks) {
                String name;
                try {
                    name = new String(Files.readAllBytes(new File(task, "comm").toPath()), "UTF-8").trim();
                } catch (Exception e) {
                    name = "?";
                }
                out.println(task.getName() + " " + name);
            }
        } catch (Exception ignored) {
        }
    }

    private static void copy(File source, String path) {
        try (InputStream in = Files.newInputStream(source.toPath()); OutputStream out = new FileOutputStream(path)) {
            in.transferTo(out);
        } catch (Exception ignored) {
        }
    }
}
