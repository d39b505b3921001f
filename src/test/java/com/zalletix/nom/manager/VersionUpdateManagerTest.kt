/*
 * Exercises the update check and the APK download against the test server, which reports a release
 * with notes and a 64 KiB file. check() sets the server's version, calls checkForUpdate and waits
 * until its callback has added a Boolean to results. In the download tests the file is held by a
 * gate: each test waits for 50% progress before counting the gate down. waitInstaller then polls
 * the activity's started intents for the install request.
 */
package com.zalletix.nom.manager

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.zalletix.nom.R
import com.zalletix.nom.testutil.TestServer
import com.zalletix.nom.testutil.idleUntil
import com.zalletix.nom.ui.VersionUpdateDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VersionUpdateManagerTest {
    @get:Rule
    val env = TestServer()
    private lateinit var activity: AppCompatActivity
    private lateinit var manager: VersionUpdateManager
    private val results = mutableListOf<Boolean>()
    /**
     * 64 × 1024 = 65,536 bytes in a repeating pattern, so a wrong or truncated copy fails the byte
     * comparison.
     */
    private val apk = ByteArray(64 * 1024) { it.toByte() }
    private val apkPath = "/download/nom-1.1.0.apk"

    @Before
    fun open() {
        // FileProvider caches its roots per process, while each Robolectric test has its own files dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        manager = VersionUpdateManager(activity)
    }

    /**
     * A null version leaves the server as it is, for tests that set it themselves.
     */
    private fun check(latest: String?, toast: Boolean = false) {
        if (latest != null) env.server.setVersion(latest, false, "修复已知问题", apk)
        manager.checkForUpdate(activity, toast) { results += it }
        idleUntil { results.isNotEmpty() }
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as VersionUpdateDialog
    private fun view(id: Int) = dialog().findViewById<View>(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun click(id: Int) = view(id).performClick()
    private fun waitInstaller(): Intent {
        var intent: Intent? = null
        // Each poll takes the next started intent off the activity's queue, so the intent is
        // captured as soon as it appears.
        idleUntil { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    @Test
    fun confirmingDownloadsTheUpdateWithProgressAndHandsItToTheInstaller() {
        val gate = env.server.holdFile(apkPath)
        check("1.1.0")
        assertEquals(listOf(true), results)
        // The app sends its own version, 1.0.0, as the query of the first request.
        assertEquals("version=1.0.0", env.server.requests()[0].query)
        assertEquals("发现新版本 v1.1.0", text(R.id.tv_update_title))
        assertEquals("修复已知问题", text(R.id.tv_update_content))
        click(R.id.btn_update_confirm)
        idleUntil { text(R.id.tv_progress) == "下载中 50%" }
        gate.countDown()
        val intent = waitInstaller()
        assertEquals("下载中 100%", text(R.id.tv_progress))
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The installer receives the saved file as update.apk through the app's FileProvider, with
        // read permission granted.
        assertEquals("content://com.zalletix.nom.provider/files/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, File(activity.getExternalFilesDir(null), "update.apk").readBytes())
    }

    @Test
    fun noUpdateToastsOnlyWhenAsked() {
        // Against the same version the callback gets false, and the toast appears because toast is
        // true.
        check("1.0.0", toast = true)
        assertEquals(listOf(false), results)
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())
        ShadowToast.reset()
        check(null)
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun laterClosesTheDialogWithoutDownloading() {
        check("1.1.0")
        click(R.id.btn_update_cancel)
        assertFalse(dialog().isShowing)
        // Cancelling after the dialog reported true calls the callback again, this time with
        // false.
        assertEquals(listOf(true, false), results)
        assertFalse(env.paths().contains(apkPath))
    }

    @Test
    fun backgroundDownloadClosesTheDialogAndStillInstalls() {
        val gate = env.server.holdFile(apkPath)
        check("1.1.0")
        click(R.id.btn_update_confirm)
        idleUntil { text(R.id.tv_progress) == "下载中 50%" }
        click(R.id.btn_background_download)
        assertFalse(dialog().isShowing)
        assertEquals("开始后台下载", ShadowToast.getTextOfLatestToast())
        // Going to the background reports false and closes the dialog, while the download still
        // reaches the installer and the file is requested only once.
        assertEquals(listOf(true, false), results)
        gate.countDown()
        assertEquals("content://com.zalletix.nom.provider/files/update.apk", waitInstaller().data.toString())
        assertEquals(1, env.paths().count { it == apkPath })
    }

    @Test
    fun cancellingARunningDownloadInstallsNothingAndAllowsARetry() {
        val gate = env.server.holdFile(apkPath)
        check("1.1.0")
        click(R.id.btn_update_confirm)
        idleUntil { text(R.id.tv_progress) == "下载中 50%" }
        click(R.id.btn_cancel_download)
        assertEquals(View.VISIBLE, view(R.id.layout_update_buttons).visibility)
        gate.countDown()
        // Finds the threads whose stack includes downloadApk and waits up to 5 s for each, so the
        // cancelled download has ended before the check that no installer started.
        Thread.getAllStackTraces().filter { (_, trace) -> trace.any { it.methodName == "downloadApk" } }
            .keys.forEach { it.join(5000) }
        // One idle pass runs any main-thread work the ended download posted.
        idleUntil { true }
        assertNull(shadowOf(activity).nextStartedActivity)
        click(R.id.btn_update_confirm)
        waitInstaller()
        assertArrayEquals(apk, File(activity.getExternalFilesDir(null), "update.apk").readBytes())
    }

    @Test
    fun progressStaysRightForAnApkOver21Mb() {
        // Above 21,474,836 bytes, bytes × 100 exceeds Int.MAX_VALUE (2,147,483,647): at half of
        // 46,000,000 bytes, 23,000,000 × 100 = 2,300,000,000, yet the label must still read 50%.
        env.server.setVersion("1.1.0", false, "", ByteArray(46_000_000))
        val gate = env.server.holdFile(apkPath)
        check(null)
        click(R.id.btn_update_confirm)
        idleUntil { text(R.id.tv_progress) == "下载中 50%" }
        gate.countDown()
        waitInstaller()
    }
}
