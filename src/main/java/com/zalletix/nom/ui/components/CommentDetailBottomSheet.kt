/*
 * Shows one comment of a video together with its whole reply thread in a bottom sheet of fixed
 * height, and lets the user reply to it or report it. newInstance puts the comment and video ids
 * in the arguments, and onCreate reads them back. onCreateDialog sizes the sheet to the space left
 * below the player and tab bar. onViewCreated binds the views and the adapter, then chains two
 * requests: loadCommentDetails finds the main comment, and only then does loadNestedReplies fetch,
 * flatten and show the replies. A successful reply runs loadNestedReplies again, so the list is
 * rebuilt from the server.
 */
package com.zalletix.nom.ui.components

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zalletix.nom.R
import com.zalletix.nom.adapter.CommentAdapter
import com.zalletix.nom.api.ApiClient
import com.zalletix.nom.api.RetrofitClient
import com.zalletix.nom.model.Comment
import com.zalletix.nom.model.CommentResponse
import com.zalletix.nom.model.CommentSubmitResponse
import com.zalletix.nom.model.SingleCommentResponse
import com.zalletix.nom.utils.CommentReplyManager
import com.zalletix.nom.utils.SensitiveWordFilter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import de.hdodenhof.circleimageview.CircleImageView
import kotlin.math.max
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 评论详情底部弹窗
 * 显示主评论和所有回复
 */
class CommentDetailBottomSheet : BottomSheetDialogFragment() {

    /**
     * The ids travel in the arguments Bundle rather than a constructor, because the framework
     * restores arguments when it re-creates a fragment.
     */
    companion object {
        private const val ARG_COMMENT_ID = "comment_id"
        private const val ARG_VIDEO_ID = "video_id"

        fun newInstance(commentId: Int, videoId: Int): CommentDetailBottomSheet {
            return CommentDetailBottomSheet().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COMMENT_ID, commentId)
                    putInt(ARG_VIDEO_ID, videoId)
                }
            }
        }
    }

    /**
     * These stay 0 if the arguments are missing, and 0 is then sent as-is in both load requests.
     */
    private var commentId: Int = 0
    private var videoId: Int = 0

    private lateinit var tvTitle: TextView
    private lateinit var ivClose: ImageView
    private lateinit var ivMainAvatar: CircleImageView
    private lateinit var tvMainUsername: TextView
    private lateinit var tvMainContent: TextView
    private lateinit var tvMainTime: TextView
    private lateinit var tvMainReply: TextView
    private lateinit var ivMainReport: ImageView
    private lateinit var recyclerView: RecyclerView
    private lateinit var commentAdapter: CommentAdapter

    /**
     * This is set only when the first page of the video's comments contains commentId. While it is
     * null, clicks on the main row and the input trigger do nothing.
     */
    private var mainComment: Comment? = null
    /**
     * Owned by this sheet and refilled on every load of the replies. It is the list handed to the
     * adapter.
     */
    private val replies = mutableListOf<Comment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            commentId = it.getInt(ARG_COMMENT_ID)
            videoId = it.getInt(ARG_VIDEO_ID)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Sizing runs in the show listener rather than here, so it measures the activity's player
        // and tab views as they are when the sheet appears.
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(
                com.google.android.material.R.id.design_bottom_sheet
            )
            
            bottomSheet?.let {
                val behavior = BottomSheetBehavior.from(it)
                
                // 高度 = 屏幕高度 - 播放器高度 - Tab高度 - 状态栏高度
                val displayMetrics = DisplayMetrics()
                requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
                val screenHeight = displayMetrics.heightPixels
                val density = displayMetrics.density
                
                calculateAndSetHeight(density, displayMetrics, screenHeight, behavior, it)
                
                // 播放器容器尚未布局时，待布局完成后重新计算一次
                val activity = requireActivity()
                val playerContainer = activity.findViewById<View>(R.id.player_container)
                // A zero player height means the player has not been laid out yet. The first pass
                // then uses an estimate, and this one-shot listener removes itself on the next
                // layout and recomputes with the real height. Both passes reuse the screen metrics
                // captured above.
                if (playerContainer != null && playerContainer.height == 0) {
                    playerContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            playerContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            Log.d("CommentBottomSheet", "播放器布局完成，重新计算高度")
                            calculateAndSetHeight(density, displayMetrics, screenHeight, behavior, it)
                        }
                    })
                }
            }
        }
        return dialog
    }
    
    /**
     * Sheet height is screen height minus player, tab bar and status bar, floored at 200dp. For a
     * 2400px-tall, 1080px-wide screen at density 3 with no measured views: player max(720, 607) =
     * 720, tab 144, status bar say 72, so the sheet is 2400 - 720 - 144 - 72 = 1464px, above the
     * 600px floor.
     */
    private fun calculateAndSetHeight(
        density: Float,
        displayMetrics: DisplayMetrics,
        screenHeight: Int,
        behavior: BottomSheetBehavior<FrameLayout>,
        bottomSheet: FrameLayout
    ) {
        try {
            val activity = requireActivity()
            val playerContainer = activity.findViewById<View>(R.id.player_container)
            val tabContainer = activity.findViewById<View>(R.id.tab_container)
            
            val playerHeight = if (playerContainer != null && playerContainer.height > 0) {
                val actualPlayerHeight = playerContainer.height
                Log.d("CommentBottomSheet", "使用播放器容器实际高度: ${actualPlayerHeight}px")
                actualPlayerHeight
            } else {
                // The fallback takes the larger of 240dp and a 16:9 frame across the screen width.
                // At 1080px wide and density 3, that is max(720, 1080 * 9 / 16 = 607) = 720px.
                val fixedPlayerHeight = (240 * density).toInt()
                val calculatedPlayerHeight = (displayMetrics.widthPixels * 9 / 16.0).toInt()
                val estimatedPlayerHeight = max(fixedPlayerHeight, calculatedPlayerHeight)
                Log.d("CommentBottomSheet", "使用计算的播放器高度: ${estimatedPlayerHeight}px")
                estimatedPlayerHeight
            }
            
            // An unmeasured or missing tab bar counts as 48dp.
            val tabHeight = if (tabContainer != null && tabContainer.height > 0) {
                tabContainer.height
            } else {
                (48 * density).toInt()
            }
            
            val statusBarHeight = getStatusBarHeight()
            val bottomSheetHeight = screenHeight - playerHeight - tabHeight - statusBarHeight
            Log.d("CommentBottomSheet", "屏幕高度: ${screenHeight}px, 播放器高度: ${playerHeight}px, Tab高度: ${tabHeight}px, 状态栏高度: ${statusBarHeight}px")
            Log.d("CommentBottomSheet", "计算的BottomSheet高度: ${bottomSheetHeight}px")
            
            val minHeight = (200 * density).toInt()
            // This floors the result at 200dp, so a short screen or a tall player never gives a
            // tiny or negative sheet.
            val sheetHeight = max(bottomSheetHeight, minHeight)
            
            // Peek height, layout height, maxHeight and minimumHeight all get sheetHeight, so
            // the sheet opens at exactly this height. Because collapsing is skipped and dragging
            // is off, it cannot be pulled to another size.
            behavior.peekHeight = sheetHeight
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.isHideable = true
            behavior.skipCollapsed = true
            behavior.isDraggable = false
            
            // The cast assumes the sheet sits in a CoordinatorLayout, as in BottomSheetDialog.
            // Assigning the params back makes the view lay out again with the new height.
            val layoutParams = bottomSheet.layoutParams as CoordinatorLayout.LayoutParams
            layoutParams.height = sheetHeight
            bottomSheet.layoutParams = layoutParams
            behavior.maxHeight = sheetHeight
            bottomSheet.minimumHeight = sheetHeight
            
        } catch (e: Exception) {
            // On any error, only the peek height is set, to 60% of the screen (1440px for 2400px),
            // and the layout height is left alone.
            Log.e("CommentBottomSheet", "设置BottomSheet高度异常", e)
            val defaultPeekHeight = (screenHeight * 0.6).toInt()
            behavior.peekHeight = defaultPeekHeight
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.bottom_sheet_comment_detail, container, false)
    }

    /**
     * The order matters: setupRecyclerView needs recyclerView from initViews, and both must finish
     * before loadCommentDetails, whose callbacks write to these views and the adapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        initViews(view)
        setupRecyclerView()
        loadCommentDetails()
    }

    private fun initViews(view: View) {
        tvTitle = view.findViewById(R.id.tv_title)
        ivClose = view.findViewById(R.id.iv_close)
        
        ivMainAvatar = view.findViewById(R.id.iv_main_avatar_inner)
        tvMainUsername = view.findViewById(R.id.tv_main_username_inner)
        tvMainContent = view.findViewById(R.id.tv_main_content_inner)
        tvMainTime = view.findViewById(R.id.tv_main_time_inner)
        tvMainReply = view.findViewById(R.id.tv_main_reply_inner)
        ivMainReport = view.findViewById(R.id.iv_main_report_inner)
        
        recyclerView = view.findViewById(R.id.recycler_view)

        ivClose.setOnClickListener {
            dismiss()
        }

        // mainComment is read at click time, so these listeners can be attached before the data
        // arrives.
        tvMainReply.setOnClickListener {
            mainComment?.let { comment ->
                handleReplyClick(comment)
            }
        }

        ivMainReport.setOnClickListener {
            mainComment?.let { comment ->
                handleReportClick(comment)
            }
        }
        
        // 设置评论输入触发区域点击事件（回复主评论）
        val commentInputTrigger = view.findViewById<FrameLayout>(R.id.comment_input_trigger)
        // The trigger may be absent from the layout. findViewById then returns null and no
        // listener is set.
        commentInputTrigger?.setOnClickListener {
            Log.d("CommentDetailBottomSheet", "评论输入触发区域被点击")
            mainComment?.let { comment ->
                handleReplyClick(comment)
            }
        }
        
        Log.d("CommentDetailBottomSheet", "评论输入触发区域点击事件已设置: ${commentInputTrigger != null}")
    }

    private fun setupRecyclerView() {
        commentAdapter = CommentAdapter(requireContext())
        // Reply, reply-to-reply and report from rows go to the same handlers as the main comment.
        // The two preview callbacks are deliberately empty.
        commentAdapter.setOnCommentActionListener(object : CommentAdapter.OnCommentActionListener {
            override fun onReplyClick(comment: Comment, position: Int) {
                handleReplyClick(comment)
            }
            
            override fun onReplyToReply(parentComment: Comment, replyToComment: Comment, position: Int) {
                handleReplyToReply(parentComment, replyToComment)
            }
            
            override fun onReportClick(comment: Comment, position: Int) {
                handleReportClick(comment)
            }
            
            override fun onLoadReplyPreview(comment: Comment, position: Int) {
                // 详情页不需要加载预览，因为已经展示所有回复
            }
            
            override fun onReplyCountClick(comment: Comment, position: Int) {
                // 详情页不需要额外处理，因为已经展示所有回复
            }
        })
        
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = commentAdapter
    }

    private fun loadCommentDetails() {
        // The video's comments are fetched as page 1 with 50 items, only to find the main comment
        // by id. If it is not among those 50, or the response fails or has no body, nothing is
        // shown and no message appears.
        RetrofitClient.apiService.getComments(null, videoId.toString(), 1, 50).enqueue(
            object : Callback<CommentResponse> {
                override fun onResponse(
                    call: Call<CommentResponse>,
                    response: Response<CommentResponse>
                ) {
                    if (response.isSuccessful) {
                        response.body()?.let { commentResponse ->
                            val comments = commentResponse.data
                            comments.find { it.id == commentId }?.let {
                                mainComment = it
                                // Replies load only after mainComment is set, because their
                                // callback also fills the main row through updateMainComment.
                                loadNestedReplies()
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<CommentResponse>, t: Throwable) {
                    // context is null once the sheet is detached, and the toast is then skipped.
                    context?.let { Toast.makeText(it, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show() }
                }
            }
        )
    }

    private fun loadNestedReplies() {
        // Page 1 with 50 items of the replies under commentId, fetched as a nested tree and
        // flattened for the adapter.
        RetrofitClient.apiService.getNestedReplies(null, commentId, 1, 50).enqueue(
            object : Callback<CommentResponse> {
                override fun onResponse(
                    call: Call<CommentResponse>,
                    response: Response<CommentResponse>
                ) {
                    if (response.isSuccessful) {
                        response.body()?.let { commentResponse ->
                            val comments = commentResponse.data
                            // Clearing first keeps repeated loads, such as the one after each
                            // successful reply, from duplicating rows.
                            replies.clear()
                            flattenReplies(comments, replies)
                            // If the fragment has no activity any more, the UI is not updated, but
                            // replies has already been refilled.
                            activity?.runOnUiThread {
                                updateMainComment()
                                commentAdapter.setComments(replies)
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<CommentResponse>, t: Throwable) {
                    context?.let { Toast.makeText(it, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show() }
                }
            }
        )
    }

    /**
     * This is a depth-first walk that keeps parents before children, so each comment is followed
     * by all its descendants before its next sibling. For example, [A[B[C]], D] becomes A, B, C,
     * D. Each row drops its children, which follow as rows of their own instead of again as a
     * preview under it.
     */
    private fun flattenReplies(comments: List<Comment>, result: MutableList<Comment>) {
        comments.forEach { comment ->
            result.add(comment.copy(children = mutableListOf()))
            if (comment.children.isNotEmpty()) flattenReplies(comment.children, result)
        }
    }

    private fun updateMainComment() {
        // The main row is filled from mainComment. An empty avatar URL sets the default drawable
        // directly, and a non-empty one loads through Glide with that same drawable as placeholder
        // and error image.
        mainComment?.let { comment ->
            tvMainUsername.text = comment.username
            tvMainContent.text = comment.content
            tvMainTime.text = comment.time
            if (comment.avatar.isNotEmpty()) {
                Glide.with(this).load(comment.avatar).placeholder(R.drawable.tx).error(R.drawable.tx).into(ivMainAvatar)
            } else {
                ivMainAvatar.setImageResource(R.drawable.tx)
            }
        }
    }

    private fun handleReplyClick(comment: Comment) {
        // Each click builds a fresh CommentReplyManager whose listener forwards the entered text
        // to submitReplyToServer. Only the comment is passed to the dialog, so this is a direct
        // reply to it.
        context?.let { ctx ->
            val replyManager = CommentReplyManager(ctx)
            replyManager.setOnReplySubmitListener(object : CommentReplyManager.OnReplySubmitListener {
                override fun onReplySubmit(
                    parentComment: Comment,
                    replyToComment: Comment?,
                    content: String
                ) {
                    submitReplyToServer(parentComment, replyToComment, content)
                }
            })
            replyManager.showReplyDialog(comment)
        }
    }

    private fun handleReplyToReply(parentComment: Comment, replyToComment: Comment) {
        // Both comments are passed, so the submit step can address the reply to replyToComment
        // under parentComment.
        context?.let { ctx ->
            val replyManager = CommentReplyManager(ctx)
            replyManager.setOnReplySubmitListener(object : CommentReplyManager.OnReplySubmitListener {
                override fun onReplySubmit(
                    parentComment: Comment,
                    replyToComment: Comment?,
                    content: String
                ) {
                    submitReplyToServer(parentComment, replyToComment, content)
                }
            })
            replyManager.showReplyDialog(parentComment, replyToComment)
        }
    }

    private fun handleReportClick(comment: Comment) {
        // Reporting is sent only after the user confirms in ReportConfirmDialog.
        context?.let {
            ReportConfirmDialog(it) {
                reportComment(comment)
            }.show()
        }
    }

    private fun reportComment(comment: Comment) {
        // The application context outlives the sheet, so the answer still shows if the sheet was
        // closed before the server replied.
        val appContext = context?.applicationContext ?: return
        
        // This request goes through ApiClient with no token. Code 1 is success, 1001 and 1002 have
        // fixed messages, and any other code uses the server's message or a default. A null body
        // has a null code, which reaches the else branch and then the default text.
        ApiClient.apiService.reportComment(comment.id).enqueue(object : Callback<CommentSubmitResponse> {
            override fun onResponse(
                call: Call<CommentSubmitResponse>,
                response: Response<CommentSubmitResponse>
            ) {
                if (response.isSuccessful) {
                    val reportResponse = response.body()
                    if (reportResponse?.code == 1) {
                        Toast.makeText(appContext, "举报已提交，感谢您的反馈", Toast.LENGTH_SHORT).show()
                    } else {
                        val errorMsg = when (reportResponse?.code) {
                            1001 -> "参数错误"
                            1002 -> "您已经举报过该评论"
                            else -> reportResponse?.message ?: "举报失败，请稍后重试"
                        }
                        Toast.makeText(appContext, errorMsg, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(appContext, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show()
                }
            }
            
            override fun onFailure(call: Call<CommentSubmitResponse>, t: Throwable) {
                Toast.makeText(appContext, "网络错误: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun submitReplyToServer(
        parentComment: Comment,
        replyToComment: Comment?,
        content: String
    ) {
        // The checks run in order: blank text, then the sensitive word filter, then a login token,
        // and the first failure shows a toast and stops. The blank test trims, but the text sent
        // is not trimmed.
        if (content.trim().isEmpty()) {
            Toast.makeText(context, "请输入回复内容", Toast.LENGTH_SHORT).show()
            return
        }
        val filterResult = SensitiveWordFilter.validateContent(content, "comment")
        if (!filterResult.isValid) {
            Toast.makeText(context, filterResult.message, Toast.LENGTH_SHORT).show()
            return
        }
        val filteredContent = filterEmailAddresses(content)
        // The token is read from the "user_session" preferences on every submit. It is missing
        // once the sheet is detached, because context is then null.
        val token = context?.getSharedPreferences("user_session", Context.MODE_PRIVATE)?.getString("token", null)
        if (token.isNullOrEmpty()) {
            Toast.makeText(context, "请先登录后再发表回复", Toast.LENGTH_SHORT).show()
            return
        }
        // The target is replyToComment when present, otherwise the parent. Replying to reply 42 by
        // user 7 under comment 10 sends 42 and 7. A direct reply to comment 10 sends 10 and that
        // comment's userId.
        val directParentId = replyToComment?.id ?: parentComment.id
        val replyToUserId = replyToComment?.userId ?: parentComment.userId
        Log.d("CommentDetailBottomSheet", "提交回复: directParentId=$directParentId, replyToUserId=$replyToUserId, content=$filteredContent")
        RetrofitClient.apiService.submitReply("Bearer $token", directParentId, replyToUserId, filteredContent)
            .enqueue(object : Callback<SingleCommentResponse> {
            override fun onResponse(call: Call<SingleCommentResponse>, response: Response<SingleCommentResponse>) {
                activity?.runOnUiThread {
                    if (response.isSuccessful) {
                        response.body()?.let { resp ->
                            if (resp.code == 1) {
                                Toast.makeText(context, "回复成功", Toast.LENGTH_SHORT).show()
                                // 重新加载回复列表
                                loadNestedReplies()
                            } else {
                                Toast.makeText(context, resp.message ?: "回复失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        Toast.makeText(context, "网络错误，回复失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onFailure(call: Call<SingleCommentResponse>, t: Throwable) {
                activity?.runOnUiThread {
                    Toast.makeText(context, "网络错误，回复失败", Toast.LENGTH_SHORT).show()
                    Log.e("CommentDetailBottomSheet", "回复失败: ${t.message}")
                }
            }
        })
    }

    private fun filterEmailAddresses(content: String): String {
        Log.d("CommentDetailBottomSheet", "过滤前内容: $content")
        val emailRegex = "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}".toRegex()
        val filtered = emailRegex.replace(content) { matchResult ->
            val email = matchResult.value
            Log.d("CommentDetailBottomSheet", "发现邮箱地址: $email")
            val atIndex = email.indexOf('@')
            if (atIndex > 0) {
                val localPart = email.substring(0, atIndex)
                val domain = email.substring(atIndex)
                val maskedLocal = when {
                    localPart.length <= 2 -> localPart.take(1) + "***"
                    localPart.length <= 4 -> localPart.take(2) + "***"
                    else -> localPart.take(2) + "***" + localPart.takeLast(1)
                }
                val result = maskedLocal + domain
                Log.d("CommentDetailBottomSheet", "邮箱脱敏: $email -> $result")
                result
            } else {
                "[邮箱地址]"
            }
        }
        Log.d("CommentDetailBottomSheet", "过滤后内容: $filtered")
        return filtered
    }

    /**
     * The Comment object is changed in place and then only that row is redrawn, so position must
     * be the row that shows this comment.
     */
    private fun handleLikeClick(comment: Comment, position: Int) {
        comment.likeCount++
        activity?.runOnUiThread { commentAdapter.notifyItemChanged(position) }
    }

    private fun getStatusBarHeight(): Int {
        // The system "status_bar_height" dimension is looked up by name. If it is not found, 0 is
        // returned, and the sheet grows by the real status bar height.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }
}
