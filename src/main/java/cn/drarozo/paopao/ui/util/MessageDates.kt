/*
 * Turns server time strings into display text in the device's time zone. The private parse tries
 * an offset form, a local form, a space-separated form and a date-only form, in that order. Both
 * public formatters return null when none of these fits. formatListDate shortens its output the
 * closer the moment is to today, while formatDetailDateTime always gives the date down to minutes.
 */
package cn.drarozo.paopao.ui.util

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 服务器 ISO 时间串 → 界面展示文案（按设备时区）。空串或无法解析时返回 null。
 */
object MessageDates {
    private val TIME = DateTimeFormatter.ofPattern("HH:mm")
    private val MONTH_DAY = DateTimeFormatter.ofPattern("MM-dd")
    private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /** 列表用短日期：今天 "HH:mm"，今年 "MM-dd"，更早 "yyyy-MM-dd"。 */
    fun formatListDate(iso: String?): String? {
        // A null from parse ends here, so callers get null rather than an empty string.
        val t = parse(iso) ?: return null
        val today = LocalDate.now()
        return when {
            // Compared with the device's current date: a moment from yesterday shows as MM-dd,
            // unless the year changed in between, in which case it shows the full date.
            t.toLocalDate() == today -> t.format(TIME)
            t.year == today.year -> t.format(MONTH_DAY)
            else -> t.format(DATE)
        }
    }

    /** 详情用完整时间 "yyyy-MM-dd HH:mm"。 */
    fun formatDetailDateTime(iso: String?): String? = parse(iso)?.format(DATE_TIME)

    /** 带时区/偏移的时间换算到本地；不带偏移的按本地时间；纯日期取当天 0 点。 */
    private fun parse(iso: String?): LocalDateTime? {
        // Null and whitespace-only input both become empty and return null before any parsing is
        // tried.
        val s = iso?.trim().orEmpty()
        if (s.isEmpty()) return null
        val zone = ZoneId.systemDefault()
        // Offset strings are converted to this zone first. A space-separated value such as
        // "yyyy-MM-dd HH:mm:ss" is retried with 'T'. As a last resort, the first ten characters
        // alone are read as a date, giving midnight even when the time part is unreadable.
        return runCatching { OffsetDateTime.parse(s).atZoneSameInstant(zone).toLocalDateTime() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(s) }.getOrNull()
            ?: runCatching { LocalDateTime.parse(s.replace(' ', 'T')) }.getOrNull()
            ?: runCatching { LocalDate.parse(s.take(10)).atStartOfDay() }.getOrNull()
    }
}
