package app.bridge

import android.app.Notification
import android.app.Service
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.view.Window
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import app.crash.Stability
import app.crash.TelemetryClient
import app.realtime.LogLineFilter
import app.realtime.RealtimeEvidenceLogger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.concurrent.RejectedExecutionException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONException

/**
 * The app's event tracker and small platform helpers. An event goes to telemetry and, once the
 * evidence logger is installed, as one NDJSON line into the realtime evidence log, which
 * exportEvidence zips for sharing or upload. Also: permission checks, the launcher channel, the
 * call-notification icon, typed foreground start and window preparation for edge-to-edge.
 */
open class EventTracker {
    companion object {
        /** Installed at app start; null until then, and nothing is logged while it is null. */
        @JvmField
        @Volatile
        var evidenceLogger: RealtimeEvidenceLogger? = null

        @JvmStatic
        fun track(event: String, properties: Map<String, Any?>) {
            TelemetryClient.instance?.sendInBackground(Stability.STABILITY, event, properties)
            evidenceLogger?.let { appendEvidence(it, event, properties) }
        }

        @JvmStatic
        fun trackEvent(event: String, properties: Map<String, Any?>) = track(event, properties)

        @JvmStatic
        fun logEvent(event: String, properties: Map<String, Any?>) = track(event, properties)

        @JvmStatic
        fun reportMetric(event: String, properties: Map<String, Any?>) = track(event, properties)

        /**
         * The line is built on the caller's thread, so its ts is the moment of the call, and is
         * written on the logger's single writer thread. When the current file would pass maxBytes,
         * the files move up one index (the last one is dropped) and a new current file starts.
         */
        private fun appendEvidence(logger: RealtimeEvidenceLogger, event: String, properties: Map<String, Any?>) {
            val line = try {
                logger.toJson(event, properties)
            } catch (_: JSONException) {
                return
            }
            try {
                logger.executor.execute {
                    try {
                        logger.evidenceDir.mkdirs()
                        val current = logger.fileForIndex(0)
                        if (current.exists() && current.length() + line.toByteArray(Charsets.UTF_8).size + 1 > logger.maxBytes) {
                            logger.fileForIndex(logger.maxFiles - 1).delete()
                            for (i in logger.maxFiles - 2 downTo 0) {
                                val file = logger.fileForIndex(i)
                                if (file.exists()) file.renameTo(logger.fileForIndex(i + 1))
                            }
                        }
                        RealtimeEvidenceLogger.appendLine(logger.fileForIndex(0), line)
                    } catch (_: IOException) {
                    }
                }
            } catch (_: RejectedExecutionException) {
            }
        }

        /**
         * Zips the evidence lines of the last windowMs into the cache dir (a FileProvider path)
         * and returns the zip's path, or null when there is no logger, no evidence or the write
         * fails.
         */
        @JvmStatic
        fun exportEvidence(context: Context, windowMs: Long): String? {
            val logger = evidenceLogger ?: return null
            val dir = File(context.cacheDir, "realtime_evidence")
            val now = System.currentTimeMillis()
            val merged = logger.exportTo(File(dir, "realtime_evidence_$now.ndjson")) ?: return null
            val zip = File(dir, "realtime_evidence_$now.zip")
            return try {
                ZipOutputStream(FileOutputStream(zip)).use { out ->
                    out.putNextEntry(ZipEntry("realtime.ndjson"))
                    val writer = OutputStreamWriter(out, Charsets.UTF_8)
                    val filter = LogLineFilter(logger, now - windowMs, writer)
                    merged.forEachLine(Charsets.UTF_8) { filter.invoke(it) }
                    writer.flush()
                    out.closeEntry()
                }
                zip.absolutePath
            } catch (_: IOException) {
                zip.delete()
                null
            } finally {
                merged.delete()
            }
        }

        @JvmStatic
        fun exportDiagnostics(context: Context, windowMs: Long): String? = exportEvidence(context, windowMs)

        /** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1). */
        @JvmStatic
        fun checkPermission(context: Context, permission: String): Int =
            ContextCompat.checkSelfPermission(context, permission)

        @JvmStatic
        fun checkSelfPermission(context: Context, permission: String): Int = checkPermission(context, permission)

        @JvmStatic
        fun permissionState(context: Context, permission: String): Int = checkPermission(context, permission)

        /**
         * The launcher channel the user sees: "gongce" or "neice", after the enabled one of the
         * two launcher aliases. An alias left at its default state counts as the manifest says.
         * Null when neither or both are enabled.
         */
        @JvmStatic
        fun getChannel(context: Context): String? = NetworkFailure.currentAliasState(context)

        /** The app icon drawn into a size x size bitmap, or null if it can't be drawn. */
        @JvmStatic
        fun loadBitmap(context: Context, size: Int): Bitmap? = try {
            val icon = context.packageManager.getApplicationIcon(context.applicationInfo)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            icon.setBounds(0, 0, size, size)
            icon.draw(Canvas(bitmap))
            bitmap
        } catch (_: RuntimeException) {
            null
        }

        /** Foreground start with service types from API 29; older releases take no types. */
        @JvmStatic
        fun startForeground(service: Service, id: Int, notification: Notification, foregroundServiceType: Int) {
            if (Build.VERSION.SDK_INT >= 29) {
                service.startForeground(id, notification, foregroundServiceType)
            } else {
                service.startForeground(id, notification)
            }
        }

        /** Lets the content draw behind the system bars. */
        @JvmStatic
        fun prepareWindow(window: Window) = WindowCompat.setDecorFitsSystemWindows(window, false)
    }
}
