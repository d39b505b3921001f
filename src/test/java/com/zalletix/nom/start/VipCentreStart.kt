/*
 * Adds the user and packages, signs in and resolves the launcher activity from the manifest. It
 * then waits until both packages are listed and the progress bar is hidden, lays the whole window
 * out at display size, collects its texts and draws it into the PNG.
 */
package com.zalletix.nom.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zalletix.nom.R
import com.zalletix.nom.testutil.TestServer
import com.zalletix.nom.testutil.idleUntil
import com.zalletix.nom.testutil.visibleTexts
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the replacement server with a user who has points and two packages, that user
 * signed in, and the launcher activity opened as the manifest starts it. Prints the screen's visible
 * texts and writes target/vip-centre.png. Its name keeps it out of the default test run:
 * `mvn -q test -Dtest=VipCentreStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class VipCentreStart {
    @get:Rule
    val env = TestServer()

    @Test
    fun start() {
        val user = env.server.addUser("alice", "爱丽丝", 500)
        env.server.addPackage("月度会员", 30, 30, "30天VIP会员")
        env.server.addPackage("年度会员", 300, 365, "365天VIP会员")
        env.signIn(user)

        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class comes from the launch intent, so the run follows whichever activity the
        // manifest marks as the launcher.
        val screen = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        idleUntil {
            activity.findViewById<RecyclerView>(R.id.recycler_view_packages).adapter?.itemCount == 2 &&
                activity.findViewById<View>(R.id.progress_bar).visibility == View.GONE
        }

        val root = activity.window.decorView
        // With w360dp-h640dp-xhdpi the density is 2, so the display is 720 × 1280 pixels.
        val size = app.resources.displayMetrics
        // An exact measure and layout at display size give every view its final bounds before
        // texts are collected and drawing starts.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, size.widthPixels, size.heightPixels)
        val texts = visibleTexts(root)
        println("服务器: ${env.server.baseUrl()}")
        texts.forEach { println(it) }

        val png = File("target/vip-centre.png")
        // The native graphics mode makes drawing into this bitmap produce real pixels.
        val bitmap = Bitmap.createBitmap(size.widthPixels, size.heightPixels, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value 100 does not change the output.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("截图: ${png.absolutePath}")
        // The assertion comes after the file is written, so the screenshot exists even when the
        // assertion fails.
        assertTrue(texts.toString(), texts.containsAll(listOf("alice", "当前积分:500", "月度会员", "年度会员")))
    }
}
