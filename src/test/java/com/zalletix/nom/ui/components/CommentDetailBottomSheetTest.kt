/*
 * Drives CommentDetailBottomSheet under Robolectric against the fake NomServer held by the
 * TestServer rule. tree() seeds three users, one VIP grant and a nested reply thread before every
 * test. open() shows the sheet in a themed AppCompatActivity and waits for its rows, and the
 * helpers then read or click its views. Replies are typed into the newest dialog and submitted.
 * The reply POSTs sent are recovered from the server's request log and decoded from their form
 * bodies. Toasts are read through ShadowToast, usually after idleUntil waits for the asynchronous
 * response.
 */
package com.zalletix.nom.ui.components

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalletix.nom.R
import com.zalletix.nom.testutil.TestServer
import com.zalletix.nom.testutil.idleUntil
import com.zalletix.nom.utils.VipUtils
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
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class CommentDetailBottomSheetTest {
    /**
     * The rule owns the server; env.signIn(user) decides whose bearer token the sheet's requests
     * carry, as the Authorization check in the reply test shows.
     */
    @get:Rule
    val env = TestServer()
    private lateinit var zhang: NomServer.User
    private lateinit var wang: NomServer.User
    private lateinit var li: NomServer.User
    /**
     * Server ids of the main comment and of its first two nested replies; r1 and r2 become parents
     * and appear in the expected parent_id values.
     */
    private var main = 0
    private var r1 = 0
    private var r2 = 0
    /**
     * Assigned only by open(), so every helper that touches the sheet has to run after it.
     */
    private lateinit var sheet: CommentDetailBottomSheet

    @Before
    fun tree() {
        // Clears a VIP group cache that could otherwise carry over from an earlier test and change
        // how the VIP badge is rendered.
        VipUtils.clearVipGroupCache()
        zhang = env.server.addUser("zhang", "张三", 0)
        wang = env.server.addUser("wang", "王五", 0)
        li = env.server.addUser("li", "李四", 0)
        // Only wang gets VIP, so row 0, wang's reply, is the row expected to carry an ImageSpan
        // badge.
        env.server.grantVip(wang, 30)
        // A comment on the same video outside main's thread; it must not show up among the sheet's
        // rows.
        env.server.addComment(VIDEO, li, "别的评论")
        main = env.server.addComment(VIDEO, zhang, "主评论")
        // Thread shape: main has children r1 and a second first-level reply; r1 has child r2, and
        // r2 has a third-level reply. The sheet lists these depth-first, giving the row order
        // asserted in the first test.
        r1 = env.server.addReply(main, wang, "一级回复")
        r2 = env.server.addReply(r1, li, "二级回复 @wang 说得对")
        env.server.addReply(r2, zhang, "三级回复")
        env.server.addReply(main, li, "另一条一级回复")
    }

    private fun open() {
        // The theme is set on the activity before setup() runs onCreate, so the sheet's views
        // inflate under R.style.Theme_Nom.
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.Theme_Nom)
        val activity = controller.setup().get()
        sheet = CommentDetailBottomSheet.newInstance(main, VIDEO)
        sheet.show(activity.supportFragmentManager, "x")
        // Four rows is the whole of main's thread; the extra comment from tree() would make five.
        idleUntil { rows().size == 4 }
    }

    /**
     * An exact 1080 px width and a 5000 px layout height give every row room to bind, so
     * findViewHolderForAdapterPosition finds a holder for each position instead of null for rows
     * off screen.
     */
    private fun list(): RecyclerView = sheet.requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        layout(0, 0, 1080, 5000)
    }

    /**
     * The !! throws when no holder is bound at that position, which the layout in list() prevents.
     */
    private fun row(position: Int): View = list().findViewHolderForAdapterPosition(position)!!.itemView

    private fun rows(): List<String> {
        // Returns an empty list while the sheet has no view or adapter yet, so idleUntil can poll
        // rows() before the sheet is ready.
        val n = sheet.view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.itemCount ?: return emptyList()
        return (0 until n).map { row(it).findViewById<TextView>(R.id.tv_content).text.toString() }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text

    /**
     * Clicks a reply trigger, fills the newest dialog and submits; it does not wait for the
     * response, so callers wait with idleUntil.
     */
    private fun reply(text: String, trigger: View) {
        trigger.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_reply_content).setText(text)
        dialog.findViewById<View>(R.id.btn_submit).performClick()
    }

    /**
     * Turns each recorded reply POST into a map by splitting on &, taking the key before the first
     * = and URL-decoding the value as UTF-8, so a body "content=a%20b" gives content to "a b".
     */
    private fun replyPosts() = env.server.requests().filter { it.path == "/api/comments/reply" }.map { req ->
        req.body.split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
    }

    private fun mainReply() = sheet.requireView().findViewById<View>(R.id.tv_main_reply_inner)

    @Test
    fun opensWithTheMainCommentAndTheFlattenedTree() {
        open()
        // The main comment is rendered in the header views, so the list holds only its replies.
        assertEquals("zhang", text(sheet.requireView(), R.id.tv_main_username_inner).toString())
        assertEquals("主评论", text(sheet.requireView(), R.id.tv_main_content_inner).toString())
        assertEquals(listOf("一级回复", "二级回复 @wang 说得对", "三级回复", "另一条一级回复"), rows())
        // Each reply shows once, as its own row, not again as a preview under its parent.
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.ll_replies_container).visibility)
        val vip = text(row(0), R.id.tv_username) as Spanned
        assertTrue(vip.getSpans(0, vip.length, ImageSpan::class.java).isNotEmpty())
        assertEquals("li", text(row(1), R.id.tv_username).toString())
        // single() requires exactly one colour span, and its range must be the @wang mention
        // alone.
        val mention = text(row(1), R.id.tv_content) as Spanned
        val blue = mention.getSpans(0, mention.length, ForegroundColorSpan::class.java).single()
        assertEquals("@wang", mention.substring(mention.getSpanStart(blue), mention.getSpanEnd(blue)))
        // Replies seeded in tree() are moments old, so their time shows the just-now label.
        assertEquals("刚刚", text(row(2), R.id.tv_time).toString())
    }

    @Test
    fun repliesToTheMainCommentAndToAReplyThenReloads() {
        // Signed in as li, so both reply POSTs must carry li's bearer token.
        env.signIn(li)
        open()
        reply("我也来说两句", mainReply())
        // The reply to main triggers a reload and lands last, after main's existing children.
        idleUntil { rows().size == 5 }
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast())
        assertEquals("我也来说两句", rows()[4])
        // Row 1 is r2; the new reply lands after r2's existing child and before main's second
        // child, which puts it at index 3.
        reply("回复二级", row(1).findViewById(R.id.tv_reply))
        idleUntil { rows().size == 6 }
        assertEquals("回复二级", rows()[3])
        // Destructuring requires at least two recorded POSTs, taken in send order.
        val (first, second) = replyPosts()
        // A reply to the main comment uses main as parent_id and the main comment's author as
        // reply_to_user_id.
        assertEquals(mapOf("parent_id" to "$main", "reply_to_user_id" to "${zhang.id}", "content" to "我也来说两句"), first)
        // A reply from a row uses that row's comment r2 as parent_id and its author li.
        assertEquals(mapOf("parent_id" to "$r2", "reply_to_user_id" to "${li.id}", "content" to "回复二级"), second)
        assertTrue(env.server.requests().filter { it.path == "/api/comments/reply" }.all { it.header("Authorization") == "Bearer ${li.token}" })
    }

    @Test
    fun emptyTextSensitiveWordsAndSignedOutSendNothing() {
        // Nobody is signed in here. The blank and sensitive-word toasts still appear, so those
        // checks run before the sign-in check.
        open()
        reply("   ", mainReply())
        assertEquals("请输入回复内容", ShadowToast.getTextOfLatestToast())
        reply("加微信聊", mainReply())
        assertEquals("内容包含敏感词：加微信，请修改后再发布", ShadowToast.getTextOfLatestToast())
        reply("正常回复", mainReply())
        assertEquals("请先登录后再发表回复", ShadowToast.getTextOfLatestToast())
        // None of the three attempts reaches the server.
        assertTrue(replyPosts().isEmpty())
    }

    @Test
    fun emailAddressesReachTheServerMasked() {
        env.signIn(wang)
        open()
        // Going by the expected text, a six-character local part keeps its first two and last
        // characters, and a two-character one keeps only its first; the rest becomes three
        // asterisks.
        reply("联系 abcdef@example.com 或 ab@qq.com", mainReply())
        idleUntil { rows().size == 5 }
        assertEquals("联系 ab***f@example.com 或 a***@qq.com", replyPosts().single()["content"])
        // The reloaded row shows the masked text that was sent, not the typed text.
        assertEquals("联系 ab***f@example.com 或 a***@qq.com", rows()[4])
    }

    @Test
    fun reportsOnceThenTheServerRefusesARepeat() {
        open()
        // Reporting works without signing in: both report requests below are recorded in this
        // signed-out test.
        sheet.requireView().findViewById<View>(R.id.iv_main_report_inner).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "举报已提交，感谢您的反馈" }
        sheet.requireView().findViewById<View>(R.id.iv_main_report_inner).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        // The second report of the same comment reaches the server and draws a different toast.
        idleUntil { ShadowToast.getTextOfLatestToast() == "您已经举报过该评论" }
        // Cancelling a row's report dialog closes it and sends nothing, so only the two
        // main-comment reports are logged.
        row(0).findViewById<View>(R.id.iv_report).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.btn_cancel).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(listOf("comment_id=$main", "comment_id=$main"), env.server.requests().filter { it.path == "/api/comments/report" }.map { it.body })
    }

    @Test
    fun aReportAnsweredAfterTheSheetClosedIsStillShown() {
        open()
        sheet.requireView().findViewById<View>(R.id.iv_main_report_inner).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        sheet.dismissNow()
        idleUntil { ShadowToast.getTextOfLatestToast() == "举报已提交，感谢您的反馈" }
    }

    companion object {
        /**
         * Video id used for every seeded comment and for opening the sheet.
         */
        private const val VIDEO = 7
    }
}
