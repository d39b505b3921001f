package com.zalletix.nom.testutil

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalletix.nom.api.ApiConfig
import com.zalletix.nom.model.UserModel
import com.zalletix.nom.utils.UserSession
import nomserver.NomServer
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * JUnit rule: a fresh replacement server per test with ApiConfig.BASE_URL pointing at it, and a fresh
 * UserSession (its singleton would otherwise keep the previous test's application context).
 */
class TestServer : ExternalResource() {
    lateinit var server: NomServer
    private val previousBaseUrl = ApiConfig.BASE_URL

    override fun before() {
        resetSession()
        server = NomServer.start()
        ApiConfig.BASE_URL = server.baseUrl()
    }

    override fun after() {
        server.stop()
        ApiConfig.BASE_URL = previousBaseUrl
        resetSession()
    }

    /** Signs the server's user in on this device, as the login screen would (the host's part only). */
    fun signIn(user: NomServer.User) {
        val vip = user.isVip
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(
            UserModel(
                user.id, user.username, user.nickname, user.avatar, user.points, user.endTime,
                if (vip) NomServer.VIP_GROUP_ID else 1, if (vip) "vip" else "user",
                if (vip) "VIP会员" else "普通用户", "", user.token
            )
        )
    }

    /** Paths of the requests the server received so far. */
    fun paths(): List<String> = server.requests().map { it.path }

    private fun resetSession() {
        UserSession::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}

/** Idles the paused main looper until [done] holds (server answers arrive on other threads). */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in ${timeoutMs}ms")
        Thread.sleep(10)
    }
}

/** The texts of the visible TextViews (buttons included) under [view], in layout order. */
fun visibleTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}
