/*
 * Builds structured log lines of the form "time level [thread] event #seq key=value", masking
 * values whose keys look like phone numbers or secrets, and sends them to logcat and, when a trace
 * directory is set, to daily files. Disk appends run in order on one daemon thread, and flush
 * waits for that queue, which CrashRecorder relies on before the process dies. init sets
 * diskEnabled and traceDir and logs a start event. While disk output is off, debug and info calls
 * are dropped entirely; mark ignores that level filter.
 */
package cn.drarozo.paopao.dev

import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Thin trace entry point: logs to logcat and, when the disk sink is enabled,
 * to rotating files under the app's files directory.
 */
object PaopaoTrace {
    const val TAG = "PaopaoTrace"

    private const val FILE_PREFIX = "trace-"
    private const val KEEP_FILES = 3
    /**
     * Size in bytes (512 KiB) at which the day's file is rotated before the next append.
     */
    private const val MAX_FILE_BYTES = 524288L

    /**
     * Volatile so logging threads see the values that init assigns.
     */
    @Volatile private var diskEnabled: Boolean = false
    @Volatile private var traceDir: File? = null

    /**
     * One worker keeps lines in submission order; as a daemon thread it does not keep the process
     * alive on its own.
     */
    private val diskWriter: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "paopao-trace").apply { isDaemon = true }
    }

    fun init(context: Context) {
        val ctx = context.applicationContext

        diskEnabled = false
        // traceDir follows diskEnabled, and appendToDisk writes only when a directory is set.
        traceDir = if (diskEnabled) {
            File(ctx.filesDir, "traces").apply { mkdirs() }
        } else {
            null
        }

        i(
            "app.start",
            "versionName" to "1.1.4",
            "versionCode" to 260,
            "buildType" to "release",
            "api" to "https://api.service.example/api",
            "model" to BuildInfo.model,
            "android" to BuildInfo.androidRelease,
            "sdk" to BuildInfo.sdkInt,
            "pid" to Process.myPid(),
        )
    }

    fun d(event: String, vararg pairs: Pair<String, Any?>) { write(Log.DEBUG, event, null, pairs) }
    fun i(event: String, vararg pairs: Pair<String, Any?>) { write(Log.INFO, event, null, pairs) }
    fun w(event: String, vararg pairs: Pair<String, Any?>) { write(Log.WARN, event, null, pairs) }

    fun e(event: String, error: Throwable? = null, vararg pairs: Pair<String, Any?>) {
        write(Log.ERROR, event, error, pairs)
    }

    /** Writes a visible separator line, always logged regardless of level. */
    fun mark(name: String, vararg pairs: Pair<String, Any?>) {
        val line = buildLine("========", "MARK $name", null, pairs, isMark = true)
        Log.i(TAG, line)
        appendToDisk(line)
    }

    fun traceDir(): File? = traceDir

    /** Wait for writes already queued by [appendToDisk]. */
    fun flush() {
        // An empty task queued on the single-thread executor finishes only after every earlier
        // task has run, so waiting on it drains the queue; runCatching absorbs interruption or
        // rejection.
        runCatching { diskWriter.submit(Runnable { }).get() }
    }

    private fun write(
        priority: Int,
        event: String,
        error: Throwable?,
        pairs: Array<out Pair<String, Any?>>,
    ) {
        // With disk output off, only WARN and ERROR reach logcat; with it on, every level is
        // logged and also written to disk.
        if (!diskEnabled && priority < Log.WARN) return
        val line = buildLine(levelTag(priority), event, error, pairs, isMark = false)
        Log.println(priority, TAG, line)
        if (diskEnabled) appendToDisk(line)
    }

    private fun levelTag(priority: Int): String = when (priority) {
        Log.DEBUG -> "D"
        Log.INFO -> "I"
        Log.WARN -> "W"
        Log.ERROR -> "E"
        else -> "?"
    }

    private fun buildLine(
        level: String,
        event: String,
        error: Throwable?,
        pairs: Array<out Pair<String, Any?>>,
        isMark: Boolean,
    ): String {
        val sb = StringBuilder(96)
        // The formatter is per thread because SimpleDateFormat instances are not thread-safe.
        sb.append(stamp.get()?.format(Date()) ?: "")
        sb.append(' ').append(level).append(" [")
            .append(Thread.currentThread().name).append("] ")
        sb.append(event)

        // Non-mark lines get a process-wide increasing number, so ordering and gaps can be checked
        // across threads.
        if (!isMark) sb.append(" #").append(seq.incrementAndGet())

        for ((key, value) in pairs) {
            sb.append(' ').append(key).append('=').append(formatValue(key, value))
        }

        if (error != null) {
            sb.append(" err=").append(error.javaClass.simpleName)
                .append(':').append(error.message?.replace('\n', ' ').orEmpty())
            // Only the first 12 frames are scanned, and only the app's own frames among them are
            // appended, keeping the line short.
            error.stackTrace.take(12).forEach { frame ->
                if (frame.className.startsWith("cn.drarozo.paopao")) {
                    sb.append("  at ").append(frame)
                }
            }
        }
        return sb.toString()
    }

    private fun formatValue(key: String, value: Any?): String {
        if (value == null) return "null"
        val text = value.toString().replace('\n', ' ')
        val normalized = normalizeKey(key)
        return when {
            // Phone keys are tested before secret keys, so "phoneToken" normalizes to "phonetoken"
            // and gets phone masking.
            PHONE_KEYS.any { normalized.contains(it) } -> maskPhone(text)
            isSecretKey(normalized) -> maskSecret(text)
            else -> text
        }
    }

    /**
     * Example: "Session-ID" becomes "sessionid", which then matches the contains list.
     */
    private fun normalizeKey(key: String): String =
        key.lowercase(Locale.US).filter { it.isLetterOrDigit() }

    /**
     * Short names must match exactly, so "country_code" (normalized "countrycode") stays unmasked,
     * while longer names match anywhere in the key.
     */
    private fun isSecretKey(normalized: String): Boolean =
        normalized in EXACT_SECRET_KEYS || CONTAINS_SECRET_KEYS.any { it in normalized }

    private fun maskPhone(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        // An input with exactly 11 digits, such as 12345678901, becomes 123****8901; any other
        // digit count falls back to full redaction.
        return if (digits.length == 11) digits.take(3) + "****" + digits.takeLast(4)
        else maskSecret(raw)
    }

    /**
     * Redact secrets without exposing short or stable token portions.
     */
    private fun maskSecret(raw: String): String {
        // Only the length survives, so "abc123" becomes ***(6) and an empty value stays empty.
        return if (raw.isEmpty()) "" else "***(${raw.length})"
    }

    private fun appendToDisk(line: String) {
        val dir = traceDir ?: return
        diskWriter.execute {
            runCatching {
                // The date is recomputed for each line, so writing moves to a new file once the
                // day changes.
                val file = File(dir, "$FILE_PREFIX${today()}.log")
                rotateIfNeeded(file)
                file.appendText(line + "\n")
            }
        }
    }

    private fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    // Shifts name.N.log files up by one, dropping the oldest, then moves the current file to name.0.log.
    private fun rotateIfNeeded(file: File) {
        // Rotation happens only once the existing file has reached MAX_FILE_BYTES; the current
        // line then starts a fresh file.
        if (!file.exists() || file.length() < MAX_FILE_BYTES) return
        // With KEEP_FILES 3: .2 is deleted, .1 moves to .2, .0 moves to .1, and then the live file
        // becomes .0, leaving at most three rotated files per day.
        for (i in KEEP_FILES - 1 downTo 1) {
            val target = File(file.parentFile, "${file.nameWithoutExtension}.$i.log")
            if (i == KEEP_FILES - 1) target.delete()
            val source = File(file.parentFile, "${file.nameWithoutExtension}.${i - 1}.log")
            if (source.exists()) source.renameTo(target)
        }
        file.renameTo(File(file.parentFile, "${file.nameWithoutExtension}.0.log"))
    }

    object BuildInfo {
        /**
         * Read once, when BuildInfo is first accessed.
         */
        val model: String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        val androidRelease: String = Build.VERSION.RELEASE
        val sdkInt: Int = Build.VERSION.SDK_INT
    }

    private val seq = AtomicLong(0)
    private val stamp = ThreadLocal.withInitial {
        SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    }

    private val EXACT_SECRET_KEYS = setOf(
        "code", "key", "state", "sign", "memo", "result", "pwd", "ticket",
    )
    private val CONTAINS_SECRET_KEYS = listOf(
        "token",
        "secret",
        "password",
        "passwd",
        "authorization",
        "openid",
        "unionid",
        "sessionid",
        "deviceid",
        "apikey",
        "privatekey",
    )
    private val PHONE_KEYS = listOf("phone", "mobile", "tel")
}
