/*
 * Installs a process-wide uncaught-exception handler that writes a plain-text crash report into a
 * crashes folder under the app's files directory, keeps only the newest reports, then passes the
 * exception on. install chains to whatever default handler existed when it ran, or kills the
 * process if there was none, so it must be called before the crashes it should capture.
 * PaopaoTrace is flushed between writing the report and delegating so that queued trace lines
 * reach disk before the process ends.
 */
package cn.drarozo.paopao.dev

import android.content.Context
import android.os.Build
import android.os.Process
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records uncaught exceptions to a local file before delegating to the previous handler.
 */
object CrashRecorder {
    private const val KEEP = 10

    fun install(context: Context) {
        val appContext = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { writeCrash(appContext, thread, error) }
            PaopaoTrace.flush()
            previous?.uncaughtException(thread, error) ?: Process.killProcess(Process.myPid())
        }
    }

    fun crashDir(context: Context): File =
        File(context.applicationContext.filesDir, "crashes").apply { mkdirs() }

    private fun writeCrash(context: Context, thread: Thread, error: Throwable) {
        val dir = crashDir(context)
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        // Two crashes within the same second produce the same name, and the later report
        // overwrites the earlier one.
        val file = File(dir, "crash-$stamp.txt")
        val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
        file.writeText(
            buildString {
                appendLine("time=$stamp")
                appendLine("pid=${Process.myPid()}")
                appendLine("thread=${thread.name}")
                appendLine("versionName=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT}")
                appendLine("model=${Build.MANUFACTURER} ${Build.MODEL}")
                appendLine("exception=${error::class.java.name}")
                appendLine("message=${error.message}")
                appendLine("---- stacktrace ----")
                append(trace)
            },
        )
        PaopaoTrace.e("app.crash", error, "file" to file.name)
        prune(dir)
    }

    /**
     * Names carry a yyyyMMdd-HHmmss stamp, so descending name order is newest first; the first
     * KEEP (10) remain and older reports are deleted.
     */
    private fun prune(dir: File) {
        dir.listFiles { file -> file.isFile && file.name.startsWith("crash-") }
            ?.sortedByDescending { it.name }
            ?.drop(KEEP)
            ?.forEach { it.delete() }
    }
}
