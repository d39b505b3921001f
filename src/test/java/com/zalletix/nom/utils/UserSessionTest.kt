/*
 * Checks UserSession's storage in the "user_session" SharedPreferences of Robolectric's
 * application. saveUserInfo writes a login flag, the user JSON and the token. The read methods
 * treat a missing token or missing, unreadable or incomplete JSON as signed out and clear all
 * three keys. The singleton field is reset by reflection before and after each test, and once
 * mid-test, so a fresh instance must rebuild its state from what was saved. The last test compares
 * the two text reports line by line with the zone pinned to UTC.
 */
package com.zalletix.nom.utils

import android.content.Context
import com.zalletix.nom.model.UserModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class UserSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Fetched on each use, so reads see what the session committed.
     */
    private val prefs get() = app.getSharedPreferences("user_session", Context.MODE_PRIVATE)
    private lateinit var session: UserSession

    /**
     * Defaults give a complete signed-in user whose group 3 counts as VIP.
     */
    private fun user(id: Int = 7, name: String = "tom", token: String? = "tk-123", group: Int = 3) =
        UserModel(id, name, "Tommy", "http://h/a.png", 50, 1_900_000_000L, group, "gold", "黄金会员", null, token)

    // The singleton outlives Robolectric's per-test application: bind a fresh one to this test's.
    private fun resetSingleton() =
        UserSession::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    @Before
    fun setUp() {
        resetSingleton()
        session = UserSession.getInstance(app)
    }

    @After
    fun tearDown() = resetSingleton()

    /**
     * The true default makes a missing flag fail as well, so a cleared session needs the flag
     * false or absent, and no JSON or token.
     */
    private fun assertCleared() {
        assertFalse(prefs.getBoolean("is_logged_in", true))
        assertFalse(prefs.contains("user_info"))
        assertFalse(prefs.contains("token"))
    }

    /**
     * Each expected line must equal a whole report line; order and extra lines are not checked.
     */
    private fun assertLines(report: String, vararg lines: String) {
        val have = report.lines()
        lines.forEach { assertTrue("missing \"$it\" in\n$report", it in have) }
    }

    @Test
    fun signInIsSavedReadAndCleared() {
        assertFalse(session.isLoggedIn())
        session.saveUserInfo(user())
        // A fresh instance has to rebuild the session from the saved preferences.
        resetSingleton()
        val again = UserSession.getInstance(app)
        assertTrue(again.isLoggedIn())
        assertTrue(again.refreshLoginStatus())
        assertTrue(again.isVip())
        assertEquals("tk-123", again.getToken())
        val u = again.getUserInfo()!!
        assertEquals(listOf(7, "tom", "Tommy", 50, 1_900_000_000L, 3, "黄金会员"),
            listOf(u.userId, u.username, u.nickname, u.points, u.endTime, u.groupId, u.groupDisplayName))

        again.clearUserInfo()
        assertFalse(again.isLoggedIn())
        assertNull(again.getUserInfo())
        assertNull(again.getToken())
        assertFalse(again.isVip())
        assertCleared()
    }

    @Test
    fun inconsistentSessionIsClearedWhenChecked() {
        // flag and JSON, no token
        session.saveUserInfo(user(token = null))
        // A missing token alone means signed out, and the check wipes all three keys.
        assertFalse(session.isLoggedIn())
        assertCleared()
        // flag and token, no JSON
        session.saveUserInfo(user())
        prefs.edit().remove("user_info").commit()
        assertFalse(session.isLoggedIn())
        assertCleared()
        // incomplete user JSON: no id, or no name
        for (bad in listOf(user(id = 0), user(name = ""))) {
            session.saveUserInfo(bad)
            assertNull(session.getUserInfo())
            assertFalse(session.isLoggedIn())
            assertCleared()
        }
        // unreadable JSON is dropped by the read itself
        session.saveUserInfo(user())
        // A JSON array where an object is expected cannot be read, so the read returns null and
        // clears the session itself.
        prefs.edit().putString("user_info", "[1,2]").commit()
        assertNull(session.getUserInfo())
        assertCleared()
        // the forced refresh applies the same rule
        session.saveUserInfo(user(token = ""))
        assertFalse(session.refreshLoginStatus())
        assertCleared()
        // non-VIP group: signed in, not VIP
        session.saveUserInfo(user(group = 1))
        assertTrue(session.isLoggedIn())
        assertFalse(session.isVip())
    }

    @Test
    fun reportsDescribeTheSession() {
        val tz = TimeZone.getDefault()
        // UTC fixes the formatted expiry line; the finally block restores the zone for later
        // tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            session.saveUserInfo(user())
            val json = prefs.getString("user_info", null)!!
            // The JSON length is taken from the stored string; the default token has 6 characters.
            assertLines(session.getLoginStatusReport(), "登录标志: true", "用户信息JSON: 存在(${json.length}字符)",
                "Token: 存在(6字符)", "用户信息解析: 成功", "用户ID: 7", "用户名: tom", "昵称: Tommy", "用户组ID: 3",
                "VIP到期时间戳: 1900000000", "VIP状态: true", "VIP到期时间: 2030-03-17 17:46:40", "最终登录状态: true")
            assertLines(session.testLoginConsistency(), "登录标志: true", "用户JSON: 存在", "Token: 存在",
                "isLoggedIn()结果: true", "getUserInfo()结果: 存在", "refreshLoginStatus()结果: true")
        } finally {
            TimeZone.setDefault(tz)
        }

        // Raw values are read first; the checks after them clear the broken session.
        session.saveUserInfo(user(token = null))
        assertLines(session.testLoginConsistency(), "登录标志: true", "用户JSON: 存在", "Token: 不存在",
            "isLoggedIn()结果: false", "getUserInfo()结果: 不存在", "refreshLoginStatus()结果: false")
        assertCleared()
        // Saved again because the previous report cleared it; the JSON still parses before the
        // final check clears it.
        session.saveUserInfo(user(token = null))
        assertLines(session.getLoginStatusReport(), "登录标志: true", "Token: 不存在", "用户信息解析: 成功",
            "用户ID: 7", "最终登录状态: false")

        // The previous report cleared the session, so this one finds nothing and leaves out the
        // user lines.
        val out = session.getLoginStatusReport()
        assertLines(out, "登录标志: false", "用户信息JSON: 不存在", "Token: 不存在", "用户信息解析: 失败", "最终登录状态: false")
        assertFalse(out.contains("用户ID"))
    }
}
