/*
 * Stateless formatters that turn server statistics into short Chinese display strings.
 */
package cn.drarozo.paopao.ui.util

import kotlin.math.max
import kotlin.math.roundToInt

/** 正确率（服务端给百分数，如 66.6）→ "67%"。 */
fun formatAccuracy(percent: Double): String = "${percent.roundToInt()}%"

/**
 * 学习时长（秒）→ "1小时2分" / "1小时" / "2分" / "45秒"；负数按 0。
 */
fun formatStudyDuration(seconds: Int): String {
    val s = max(seconds, 0)
    if (s >= 3600) {
        val h = s / 3600
        // Leftover seconds are dropped: 3725 gives 1小时2分, and 3605 gives 1小时.
        val m = (s % 3600) / 60
        return if (m > 0) "${h}小时${m}分" else "${h}小时"
    }
    if (s >= 60) return "${s / 60}分"
    return "${s}秒"
}
