package com.zalletix.nom.utils

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zalletix.nom.model.UserModel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VipBadgeUtilsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun user(group: Int, icon: String? = null, name: String? = null, display: String? = null) =
        UserModel(1, "tom", null, null, 0, 0L, group, name, display, icon, "t")

    private fun nameView() = TextView(activity).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f)
        activity.setContentView(this)
    }

    private fun assertDefaultBadge(tv: TextView) {
        val text = tv.text as Spanned
        assertEquals("tom  ", text.toString())
        val span = text.getSpans(0, text.length, ImageSpan::class.java).single()
        assertEquals(4, text.getSpanStart(span))
        assertEquals(5, text.getSpanEnd(span))
        assertEquals(48, span.drawable.bounds.width()) // 1.2 x the 40 px text
    }

    @After
    fun reset() = VipUtils.clearVipGroupCache()

    @Test
    fun vipNameGetsTheBadge() {
        val tv = nameView()
        VipBadgeUtils.addVipBadgeToText(activity, tv, user(3), "tom")
        assertDefaultBadge(tv)
    }

    @Test
    fun guestsAndNonVipKeepThePlainName() {
        for (u in listOf(null, user(1), user(1, icon = "file:///none.png"))) {
            val tv = nameView()
            VipBadgeUtils.addVipBadgeToText(activity, tv, u, "tom")
            assertEquals("tom", tv.text.toString())
        }
        VipUtils.setVipGroupIds(emptyList())
        val tv = nameView()
        VipBadgeUtils.addVipBadgeToText(activity, tv, user(3), "tom")
        assertEquals("tom", tv.text.toString())
    }

    @Test
    fun customIconShowsPlaceholderThenFallsBackWhenItFails() {
        val tv = nameView()
        VipBadgeUtils.addVipBadgeToText(activity, tv, user(3, icon = "file:///missing/icon.png"), "tom")
        assertEquals("tom [VIP]", tv.text.toString())
        val end = System.currentTimeMillis() + 10_000
        while (tv.text.toString() == "tom [VIP]" && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertDefaultBadge(tv)
    }

    @Test
    fun aReusedViewKeepsTheNewNameWhenTheEarlierIconLoadEnds() {
        val tv = nameView()
        VipBadgeUtils.addVipBadgeToText(activity, tv, user(3, icon = "file:///missing/icon.png"), "tom")
        VipBadgeUtils.addVipBadgeToText(activity, tv, user(1), "bob")
        val end = System.currentTimeMillis() + 1_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals("bob", tv.text.toString())
    }

    @Test
    fun groupIconViewShowsOnlyForVip() {
        for (u in listOf(user(3), user(3, icon = "file:///missing/icon.png"))) {
            val iv = ImageView(activity).apply { visibility = View.GONE }
            VipBadgeUtils.setGroupIconToImageView(activity, iv, u)
            assertEquals(View.VISIBLE, iv.visibility)
            assertNotNull(iv.drawable)
        }
        for (u in listOf(null, user(1), user(1, icon = "file:///missing/icon.png"))) {
            val iv = ImageView(activity)
            VipBadgeUtils.setGroupIconToImageView(activity, iv, u)
            assertEquals(View.GONE, iv.visibility)
        }
    }

    @Test
    fun displayNameAndMemberBadgeRules() {
        assertNull(VipBadgeUtils.getGroupDisplayName(null))
        assertEquals("黄金", VipBadgeUtils.getGroupDisplayName(user(1, name = "gold", display = "黄金")))
        assertEquals("gold", VipBadgeUtils.getGroupDisplayName(user(1, name = "gold", display = "")))
        assertEquals("VIP会员", VipBadgeUtils.getGroupDisplayName(user(3, name = "", display = "")))
        assertNull(VipBadgeUtils.getGroupDisplayName(user(1)))

        assertFalse(VipBadgeUtils.shouldShowMemberBadge(null))
        assertTrue(VipBadgeUtils.shouldShowMemberBadge(user(3)))
        assertTrue(VipBadgeUtils.shouldShowMemberBadge(user(1, icon = "x")))
        assertTrue(VipBadgeUtils.shouldShowMemberBadge(user(1, display = "x")))
        assertFalse(VipBadgeUtils.shouldShowMemberBadge(user(1, name = "x")))

        for ((vip, colors) in listOf(true to intArrayOf(0xFFFFD700.toInt(), 0xFFFFA500.toInt()),
                false to intArrayOf(0xFF4CAF50.toInt(), 0xFF2196F3.toInt()))) {
            val bg = VipBadgeUtils.createMemberBadgeBackground(activity, vip)
            assertArrayEquals(colors, bg.colors)
            assertEquals(GradientDrawable.RECTANGLE, bg.shape)
            assertEquals(12f, bg.cornerRadius, 0f)
        }
    }
}
