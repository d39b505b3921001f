/*
 * Drives the VIP purchase screen against the test server. Before each test a user with 100 points
 * and two packages (30 points for 30 days, 300 points for 365 days) are added and signed in, the
 * activity is opened, and the test waits until both packages and the username are shown. Purchase
 * tests tap a package first and then press purchase. purchaseAndWait waits for the toast, then for
 * the recorded request and the hidden progress bar, so later checks see the handled response.
 */
package com.zalletix.nom.activity

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalletix.nom.R
import com.zalletix.nom.testutil.TestServer
import com.zalletix.nom.testutil.idleUntil
import com.zalletix.nom.testutil.visibleTexts
import nomserver.NomServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VipPurchaseActivityTest {
    @get:Rule
    val env = TestServer()
    private lateinit var user: NomServer.User
    private lateinit var activity: VipPurchaseActivity

    @Before
    fun open() {
        user = env.server.addUser("alice", "爱丽丝", 100)
        env.server.addPackage("月度会员", 30, 30, "30天会员")
        env.server.addPackage("年度会员", 300, 365, "365天会员")
        env.signIn(user)
        activity = Robolectric.buildActivity(VipPurchaseActivity::class.java).setup().get()
        // Server answers arrive off the main thread, so the main looper is idled until both
        // packages and the username have loaded.
        idleUntil { packages().adapter?.itemCount == 2 && text(R.id.tv_username) == "alice" }
    }

    private fun packages() = activity.findViewById<RecyclerView>(R.id.recycler_view_packages)
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun expire() = activity.findViewById<TextView>(R.id.tv_vip_expire)

    private fun tapPackage(position: Int) {
        // Measuring and laying out the list makes it create view holders; without this,
        // findViewHolderForAdapterPosition returns null.
        packages().apply { measure(0, 0); layout(0, 0, 1080, 2000) }
        packages().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun purchaseAndWait(path: String) {
        activity.findViewById<Button>(R.id.btn_purchase).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        idleUntil { env.paths().count { it == path } >= 1 && activity.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
    }

    @Test
    fun showsTheUserAndTheServersPackages() {
        assertEquals("当前积分:100", text(R.id.tv_current_points))
        assertEquals(View.GONE, expire().visibility)
        packages().apply { measure(0, 0); layout(0, 0, 1080, 2000) }
        val shown = visibleTexts(packages())
        assertTrue(shown.toString(), shown.containsAll(listOf("月度会员", "30积分", "30天", "年度会员", "300积分", "365天")))
        // The token must go out as a Bearer Authorization header on the user-info request.
        assertEquals("Bearer ${user.token}", env.server.requests().first { it.path == "/api/user/info" }.header("Authorization"))
    }

    @Test
    fun buysTheTappedPackageWithEnoughPoints() {
        tapPackage(0)
        purchaseAndWait("/api/vip/purchase")
        assertEquals("购买成功", ShadowToast.getTextOfLatestToast())
        // 100 points minus the 30-point monthly package leaves 70, and the expiry line appears.
        idleUntil { text(R.id.tv_current_points) == "当前积分:70" && expire().visibility == View.VISIBLE }
        assertEquals(70, user.points)
        assertTrue(user.isVip)
        // The screen shows only the first ten characters of the server's vipExpire.
        assertEquals("有效期至：" + user.vipExpire.substring(0, 10), expire().text.toString())
    }

    @Test
    fun tooFewPointsShowsTheRefusalAndChangesNothing() {
        tapPackage(1)
        purchaseAndWait("/api/vip/purchase")
        // 300 points needed against 100 held is refused, and neither the server's user nor the
        // screen changes.
        assertEquals("积分不足，需要300积分，当前100积分", ShadowToast.getTextOfLatestToast())
        assertEquals(100, user.points)
        assertFalse(user.isVip)
        assertEquals("当前积分:100", text(R.id.tv_current_points))
        assertEquals(View.GONE, expire().visibility)
    }

    @Test
    fun purchaseWithoutATappedPackageSendsNothing() {
        activity.findViewById<Button>(R.id.btn_purchase).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("请先选择会员套餐", ShadowToast.getTextOfLatestToast())
        // With no package tapped, the screen toasts a prompt and sends no purchase request.
        assertFalse(env.paths().contains("/api/vip/purchase"))
    }

    private fun redeem(number: String, password: String) {
        // The toast is reset so that the wait below stops on this redemption's toast and not on an
        // earlier one.
        ShadowToast.reset()
        activity.findViewById<TextView>(R.id.btn_recharge).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_card_number).setText(number)
        dialog.findViewById<EditText>(R.id.et_card_password).setText(password)
        dialog.findViewById<Button>(R.id.btn_exchange).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun redeemsAValidCardAndRefusesAWrongOne() {
        env.server.addCard("NOM-0001", "8888", 30)
        // A wrong password leaves the card usable. The right one grants VIP without spending
        // points, and a second use of the same card is refused.
        redeem("NOM-0001", "1234")
        assertEquals("卡密错误", ShadowToast.getTextOfLatestToast())
        assertFalse(user.isVip)
        redeem("NOM-0001", "8888")
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast())
        idleUntil { expire().visibility == View.VISIBLE }
        assertEquals("有效期至：" + user.vipExpire.substring(0, 10), expire().text.toString())
        assertEquals(100, user.points)
        redeem("NOM-0001", "8888")
        assertEquals("卡密已被使用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backClosesTheScreen() {
        activity.findViewById<View>(R.id.btn_back).performClick()
        assertTrue(activity.isFinishing)
    }
}
