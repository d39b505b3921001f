package com.zalletix.nom.utils

import com.zalletix.nom.model.UserModel
import com.zalletix.nom.utils.VipUtils.PlayPermissionResult.ALLOWED
import com.zalletix.nom.utils.VipUtils.PlayPermissionResult.LOGIN_REQUIRED
import com.zalletix.nom.utils.VipUtils.PlayPermissionResult.VIP_REQUIRED
import com.zalletix.nom.utils.VipUtils.PlayPermissionResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class VipUtilsTest {
    private val day = 24 * 60 * 60L
    private val now get() = System.currentTimeMillis() / 1000

    private fun user(group: Int, end: Long = now + 30 * day) =
        UserModel(1, "tom", null, null, 0, end, group, null, null, null, "t")

    @After
    fun reset() = VipUtils.clearVipGroupCache()

    @Test
    fun vipGroupUnlocksVipPlayback() {
        assertEquals(ALLOWED, VipUtils.checkPlayPermission(user(3), true))
        assertEquals(VIP_REQUIRED, VipUtils.checkPlayPermission(user(1), true))
    }

    @Test
    fun groupListDecidesWhoIsVip() {
        assertEquals(listOf(3), VipUtils.getCurrentVipGroupIds())
        assertTrue(VipUtils.isVipUser(user(3)))
        assertTrue(VipUtils.isVipUser(user(3, end = now - day))) // the group alone decides
        assertFalse(VipUtils.isVipUser(user(5)))
        assertFalse(VipUtils.isVipUser(null))
        assertTrue(VipUtils.isNormalUser(null))
        assertEquals(listOf("未登录用户", "VIP会员", "普通用户"),
            listOf(null, user(3), user(5)).map { VipUtils.getUserTypeDescription(it) })

        VipUtils.setVipGroupIds(listOf(5, 6))
        assertEquals(listOf(5, 6), VipUtils.getCurrentVipGroupIds())
        assertTrue(VipUtils.isVipUser(user(5)))
        assertFalse(VipUtils.isNormalUser(user(6)))
        assertFalse(VipUtils.isVipUser(user(3)))
        assertTrue(VipUtils.isNormalUser(user(3)))

        VipUtils.setVipGroupIds(emptyList())
        assertFalse(VipUtils.isVipUser(user(3)))
        assertTrue(VipUtils.isNormalUser(user(3)))
        assertEquals(VIP_REQUIRED, VipUtils.checkPlayPermission(user(3), true))

        VipUtils.clearVipGroupCache()
        assertEquals(listOf(3), VipUtils.getCurrentVipGroupIds())
        assertTrue(VipUtils.isVipUser(user(3)))
    }

    @Test
    fun permissionsAreCheckedInOrder() {
        val checks = listOf<(UserModel?, Boolean) -> PlayPermissionResult>(
            VipUtils::checkPlayPermission, VipUtils::checkCreateRoomPermission)
        for (check in checks) {
            assertEquals(ALLOWED, check(null, false))
            assertEquals(ALLOWED, check(user(1), false))
            assertEquals(LOGIN_REQUIRED, check(null, true))
            assertEquals(ALLOWED, check(user(3), true))
            assertEquals(VIP_REQUIRED, check(user(1), true))
        }
        // creating a room needs VIP unless told otherwise
        assertEquals(LOGIN_REQUIRED, VipUtils.checkCreateRoomPermission(null))
        assertEquals(VIP_REQUIRED, VipUtils.checkCreateRoomPermission(user(1)))
    }

    @Test
    fun expiryStringRemainingDaysAndExpiringSoon() {
        val tz = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            assertEquals("2030-03-17", VipUtils.getVipExpireTimeString(user(3, 1_900_000_000L)))
        } finally {
            TimeZone.setDefault(tz)
        }
        assertEquals("", VipUtils.getVipExpireTimeString(user(1, 1_900_000_000L)))
        assertEquals("", VipUtils.getVipExpireTimeString(null))

        assertEquals(10, VipUtils.getVipRemainingDays(user(3, now + 10 * day + 3600)))
        assertEquals(-1, VipUtils.getVipRemainingDays(user(3, now - day - day / 2)))
        assertEquals(0, VipUtils.getVipRemainingDays(user(1, now + 10 * day)))
        assertEquals(0, VipUtils.getVipRemainingDays(null))

        assertTrue(VipUtils.isVipExpiringSoon(user(3, now + 3 * day)))
        assertTrue(VipUtils.isVipExpiringSoon(user(3, now + 7 * day - 60)))
        assertTrue(VipUtils.isVipExpiringSoon(user(3, now - day)))
        assertFalse(VipUtils.isVipExpiringSoon(user(3, now + 8 * day)))
        assertFalse(VipUtils.isVipExpiringSoon(user(1, now + day)))
        assertFalse(VipUtils.isVipExpiringSoon(null))
    }
}
