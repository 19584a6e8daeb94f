/*
 * Runs a repeating heartbeat on an IO coroutine while the app is in the foreground. start
 * registers a process lifecycle observer and launches the loop; ON_START restarts the loop and
 * ON_STOP cancels it. The one shared job field lets restart cancel any earlier loop before
 * launching, so only one loop runs.
 */
package cn.drarozo.paopao

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 心跳调度。
 *
 * 仅在 App 位于前台时运行（见 [observer]）；ON_STOP 时由 [stop] 停止调度。每 10 分钟触发一次。
 */
object HeartbeatScheduler {

    /**
     * 10 × 60 × 1000 = 600,000 ms between beats.
     */
    private const val INTERVAL_MS = 10 * 60 * 1000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    private val observer = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onForeground() = restart()

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onBackground() = stop()
    }

    fun start(context: Context) {
        // If registering throws, the error is dropped and the loop still starts, but it will then
        // not follow foreground or background changes.
        runCatching { ProcessLifecycleOwner.get().lifecycle.addObserver(observer) }
        restart()
    }

    private fun restart() {
        stop()
        job = scope.launch {
            // beat runs before the first delay, so each restart, including every return to the
            // foreground, sends one heartbeat at once.
            while (true) {
                beat()
                delay(INTERVAL_MS)
            }
        }
    }

    private fun stop() {
        job?.cancel()
        job = null
    }

    private suspend fun beat() {
        val app = PaopaoApp.instance
        val token = app.sessionStore.token()
        if (token.isNullOrBlank()) return // 未登录不发
        runCatching { app.telemetry.heartbeat() }
        // 失败静默忽略
    }
}
