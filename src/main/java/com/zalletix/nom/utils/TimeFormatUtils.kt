package com.zalletix.nom.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 服务器时间（"yyyy-MM-dd HH:mm:ss"，本地时区）转为评论区显示的时间文字。
 */
object TimeFormatUtils {

    private const val SERVER_PATTERN = "yyyy-MM-dd HH:mm:ss"
    private const val MINUTE_MS = 60_000L
    private const val HOUR_MS = 60 * MINUTE_MS
    private const val DAY_MS = 24 * HOUR_MS

    /**
     * 不足1分钟（含时钟偏差导致的未来时间）为"刚刚"，随后依次为"N分钟前"、"N小时前"、
     * 7天内"N天前"，更早显示日期"yyyy-MM-dd"。无法解析的文字原样返回。
     */
    fun formatRelativeTime(time: String): String {
        val date = parse(time) ?: return time
        val diff = System.currentTimeMillis() - date.time
        return when {
            diff < MINUTE_MS -> "刚刚"
            diff < HOUR_MS -> "${diff / MINUTE_MS}分钟前"
            diff < DAY_MS -> "${diff / HOUR_MS}小时前"
            diff < 7 * DAY_MS -> "${diff / DAY_MS}天前"
            else -> SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date)
        }
    }

    /**
     * 完整时间加相对时间，例如"2024-05-01 12:30:00（3小时前）"。无法解析的文字原样返回。
     */
    fun getDetailedTimeInfo(time: String): String {
        val date = parse(time) ?: return time
        val full = SimpleDateFormat(SERVER_PATTERN, Locale.getDefault()).format(date)
        return "$full（${formatRelativeTime(time)}）"
    }

    private fun parse(time: String): Date? {
        val format = SimpleDateFormat(SERVER_PATTERN, Locale.getDefault()).apply { isLenient = false }
        return try {
            format.parse(time.trim())
        } catch (e: ParseException) {
            null
        }
    }
}
