/*
 * Seeds video 9 with two comments. zhang's comment comes first, with a reply from wang, li's reply
 * nested under wang's, and a direct reply from li. li's comment comes second, with no replies. A
 * bare AppCompat activity hosts the comment tab's layout and a CommentAdapter fed with a notice
 * and the server's first page of comments. The listener turns preview and expand requests into
 * asynchronous server calls whose results go back to the same position, and it records clicks in
 * events. Tests therefore wait with idleUntil before checking rows.
 */
package com.zalletix.nom.adapter

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalletix.nom.R
import com.zalletix.nom.api.RetrofitClient
import com.zalletix.nom.databinding.FragmentVideoCommentBinding
import com.zalletix.nom.model.Comment
import com.zalletix.nom.model.CommentResponse
import com.zalletix.nom.model.OfficialNotice
import com.zalletix.nom.testutil.TestServer
import com.zalletix.nom.testutil.idleUntil
import com.zalletix.nom.testutil.visibleTexts
import com.zalletix.nom.utils.VipUtils
import nomserver.NomServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Drives CommentAdapter the way a video's comment tab does, with the replies coming from the server. */
@RunWith(RobolectricTestRunner::class)
class CommentAdapterTest {
    @get:Rule
    val env = TestServer()
    private lateinit var zhang: NomServer.User
    private lateinit var li: NomServer.User
    /**
     * Server ids of the two top comments and of the nested reply, used in the expected listener
     * events.
     */
    private var first = 0
    private var second = 0
    private var r2 = 0
    private lateinit var list: RecyclerView
    private lateinit var adapter: CommentAdapter
    private val events = mutableListOf<String>()

    @Before
    fun tab() {
        // The VIP group cache is cleared so each test starts with it empty.
        VipUtils.clearVipGroupCache()
        zhang = env.server.addUser("zhang", "张三", 0)
        val wang = env.server.addUser("wang", "王五", 0)
        li = env.server.addUser("li", "李四", 0)
        first = env.server.addComment(VIDEO, zhang, "第一条")
        val r1 = env.server.addReply(first, wang, "楼上说得好")
        r2 = env.server.addReply(r1, li, "同意 @wang")
        env.server.addReply(first, li, "路过")
        second = env.server.addComment(VIDEO, li, "第二条")

        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup() so it is in place when the activity is created and the
        // layout is inflated.
        controller.get().setTheme(R.style.Theme_Nom)
        val activity = controller.setup().get()
        val binding = FragmentVideoCommentBinding.inflate(activity.layoutInflater)
        activity.setContentView(binding.root)
        adapter = CommentAdapter(activity)
        list = binding.rvComments
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        adapter.setOnCommentActionListener(object : CommentAdapter.OnCommentActionListener {
            override fun onLoadReplyPreview(comment: Comment, position: Int) =
                replies(comment, comment.previewReplyCount) { adapter.loadReplyPreview(position, it) }

            override fun onReplyCountClick(comment: Comment, position: Int) =
                replies(comment, 50) { adapter.expandReplies(position, it) }

            override fun onReplyClick(comment: Comment, position: Int) { events += "reply ${comment.id}@$position" }
            override fun onReportClick(comment: Comment, position: Int) { events += "report ${comment.id}@$position" }
            override fun onReplyToReply(parentComment: Comment, replyToComment: Comment, position: Int) {
                events += "replyTo ${parentComment.id}/${replyToComment.id}@$position"
            }
        })
        adapter.setOfficialNotice(OfficialNotice(1, "官方", "", "文明发言", "2020-01-02 03:04:05", 1))
        // execute() is synchronous, so the comments are in the adapter before any test starts;
        // only the reply calls are asynchronous.
        adapter.setComments(RetrofitClient.apiService.getComments(null, "$VIDEO", 1, 20).execute().body()!!.data)
    }

    private fun replies(comment: Comment, limit: Int, then: (List<Comment>) -> Unit) {
        RetrofitClient.apiService.getNestedReplies(null, comment.id, 1, limit).enqueue(object : Callback<CommentResponse> {
            override fun onResponse(call: Call<CommentResponse>, response: Response<CommentResponse>) = then(response.body()!!.data)
            // A failed call throws, ending the test with its cause.
            override fun onFailure(call: Call<CommentResponse>, t: Throwable) = throw AssertionError(t)
        })
    }

    private fun row(position: Int): View {
        // The width is exactly 1080 and the height is unbounded, and the 5000-pixel layout gives
        // each row of these tests a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        list.layout(0, 0, 1080, 5000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun content(position: Int) = row(position).findViewById<TextView>(R.id.tv_content).text.toString()

    private fun replyBox(position: Int) = row(position).findViewById<LinearLayout>(R.id.ll_replies_container)

    private fun repliesShown(position: Int) = visibleTexts(replyBox(position))

    @Test
    fun commentTabShowsTheNoticePreviewsAndExpandedReplies() {
        // The notice is at position 0, followed by the server's comments with the later-added one
        // first.
        assertEquals(listOf("文明发言", "第二条", "第一条"), (0..2).map { content(it) })
        assertTrue(visibleTexts(row(0)).contains("官方"))
        // The notice's time 2020-01-02 03:04:05 is shown as its date only.
        assertEquals("2020-01-02", row(0).findViewById<TextView>(R.id.tv_time).text.toString())
        idleUntil { replyBox(2).visibility == View.VISIBLE }
        // The preview lists the first comment's two direct replies, each addressed to zhang, then
        // an expand line counting all three replies, the nested one included.
        assertEquals(listOf("wang: @zhang 楼上说得好", "li: @zhang 路过", "展开3条回复"), repliesShown(2))
        assertEquals(View.GONE, replyBox(1).visibility)

        // Clicking the first preview line leads to the full list, where li's nested reply sits
        // between the two direct ones.
        replyBox(2).getChildAt(0).performClick()
        idleUntil { repliesShown(2).contains("同意 @wang") }
        assertEquals(listOf("楼上说得好", "同意 @wang", "路过"), (0 until replyBox(2).childCount).map {
            replyBox(2).getChildAt(it).findViewById<TextView>(R.id.tv_content).text.toString()
        })
        val nested = replyBox(2).getChildAt(1).layoutParams as LinearLayout.LayoutParams
        assertTrue(nested.marginStart > 0)
    }

    @Test
    fun replyCountsAndANewTopCommentKeepPositionsRight() {
        idleUntil { repliesShown(2).isNotEmpty() }
        env.server.addReply(second, zhang, "沙发")
        // After the server gains a reply, updateReplyCount at position 1 makes that comment's
        // preview load.
        adapter.updateReplyCount(1, 1)
        idleUntil { repliesShown(1) == listOf("zhang: @li 沙发") }
        // Updating a count adds no rows: there are still the notice and two comments.
        assertEquals(3, adapter.itemCount)

        // A new comment is inserted right after the notice, moving the others down by one.
        adapter.addCommentAtTop(Comment(id = 99, userId = li.id, username = "li", content = "新评论", time = "2020-01-01 00:00:00"))
        assertEquals(listOf("文明发言", "新评论", "第二条", "第一条"), (0..3).map { content(it) })
        adapter.expandReplies(0, emptyList())
        // Expand and count updates aimed at the notice's position leave every row unchanged.
        adapter.updateReplyCount(0, 5)
        assertEquals(listOf("文明发言", "新评论", "第二条", "第一条"), (0..3).map { content(it) })
        assertEquals(listOf("wang: @zhang 楼上说得好", "li: @zhang 路过", "展开3条回复"), repliesShown(3))
    }

    @Test
    fun clicksReachTheListenerWithTheirCommentAndPosition() {
        idleUntil { replyBox(2).visibility == View.VISIBLE }
        row(1).findViewById<View>(R.id.tv_reply).performClick()
        row(2).findViewById<View>(R.id.iv_report).performClick()
        replyBox(2).getChildAt(0).performClick()
        idleUntil { replyBox(2).childCount == 3 }
        replyBox(2).getChildAt(1).findViewById<View>(R.id.tv_reply).performClick()
        // A click on a nested reply reports the top comment, the reply and the top comment's row
        // position.
        assertEquals(listOf("reply $second@1", "report $first@2", "replyTo $first/$r2@2"), events)
    }

    companion object {
        private const val VIDEO = 9
    }
}
