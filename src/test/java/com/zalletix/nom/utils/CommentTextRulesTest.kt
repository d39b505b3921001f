/*
 * Checks TimeFormatUtils and SensitiveWordFilter with plain JUnit, with no Android runtime.
 * Timestamps are built a given number of milliseconds before the real clock in the "yyyy-MM-dd
 * HH:mm:ss" format, so each expected relative label follows from the offset.
 */
package com.zalletix.nom.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The rules behind the comment texts: TimeFormatUtils' relative times and SensitiveWordFilter's checks. */
class CommentTextRulesTest {
    private val minute = 60_000L

    /**
     * Formats now minus ms in the default time zone; a negative ms gives a time in the future.
     */
    private fun ago(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis() - ms))

    @Test
    fun relativeTimesStepFromJustNowToTheDate() {
        // Offsets under a minute, and future times, give the just-now label. Past that, minutes
        // count up to 59, hours up to 23 and days up to 6.
        val cases = mapOf(
            0L to "刚刚", 30_000L to "刚刚", -60 * minute to "刚刚",
            5 * minute to "5分钟前", 59 * minute to "59分钟前",
            3 * 60 * minute to "3小时前", 23 * 60 * minute to "23小时前",
            2 * 1440 * minute to "2天前", 6 * 1440 * minute to "6天前"
        )
        cases.forEach { (ms, text) -> assertEquals("$ms ms ago", text, TimeFormatUtils.formatRelativeTime(ago(ms))) }
        // Eight days back is past the day labels, so only the first ten characters come back, the
        // date part of the stored string.
        val old = ago(8 * 1440 * minute)
        assertEquals(old.substring(0, 10), TimeFormatUtils.formatRelativeTime(old))
        // Text that is not a timestamp, including the empty string, is returned unchanged.
        assertEquals("昨天", TimeFormatUtils.formatRelativeTime("昨天"))
        assertEquals("", TimeFormatUtils.formatRelativeTime(""))
        val threeHours = ago(3 * 60 * minute)
        // The detailed form appends the relative label in full-width parentheses, while an
        // unparseable date comes back as it is.
        assertEquals("$threeHours（3小时前）", TimeFormatUtils.getDetailedTimeInfo(threeHours))
        assertEquals("2024-13-45", TimeFormatUtils.getDetailedTimeInfo("2024-13-45"))
    }

    @Test
    fun sensitiveWordFilterRules() {
        // Pairs isValid with message; the type defaults to comment.
        fun check(content: String, type: String = "comment") = SensitiveWordFilter.validateContent(content, type).let { it.isValid to it.message }
        assertEquals(true to "", check("说得好"))
        assertEquals(false to "内容不能为空", check("   "))
        assertEquals(false to "内容包含敏感词：加微信，请修改后再发布", check("私聊加微信"))
        // Matching ignores case, and the word is reported in its lowercase list form, not as
        // typed.
        assertEquals(false to "内容包含敏感词：fuck，请修改后再发布", check("What the FUCK"))
        // Length is counted after trimming: 500 characters wrapped in spaces pass, while 501 fail
        // on the next line.
        assertEquals(true to "", check("  " + "好".repeat(500) + " "))
        assertEquals(false to "评论内容不能超过500字", check("好".repeat(501)))
        // The 500-character limit applies to comments; the same text passes as danmaku.
        assertEquals(true to "", check("好".repeat(501), "danmaku"))
    }
}
