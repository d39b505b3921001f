/*
 * Shows an optional pinned notice at position 0, followed by one row per comment. Each comment row
 * draws its replies either as a compact preview box or as an indented reply tree. Every method
 * that takes a position first turns it into a list index by subtracting 1 when a notice is set.
 * When a comment row is bound with a reply count but with no loaded replies, it asks the listener
 * for a preview. The host answers by calling loadReplyPreview or expandReplies with the same
 * position. Those calls change the Comment object in place and rebind the row. Clicks are sent to
 * OnCommentActionListener along with the holder's adapter position.
 */
package com.zalletix.nom.adapter

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zalletix.nom.R
import com.zalletix.nom.model.Comment
import com.zalletix.nom.model.OfficialNotice
import com.zalletix.nom.model.UserModel
import com.zalletix.nom.utils.TimeFormatUtils
import com.zalletix.nom.utils.VipBadgeUtils
import de.hdodenhof.circleimageview.CircleImageView

/**
 * The context is used to inflate layouts, start Glide loads, look up colors and densities, and
 * show toasts.
 */
class CommentAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is the backing list for the comment rows. With a notice set and 3 comments, itemCount
     * is 4 and the comment at index 2 sits at position 3.
     */
    private val comments = mutableListOf<Comment>()
    /**
     * When this is non-null it takes position 0, and every position-based method offsets by one
     * because of it.
     */
    private var officialNotice: OfficialNotice? = null

    /**
     * Each callback is made through a safe call. With no listener, clicks do nothing and no reply
     * preview is ever requested.
     */
    private var onCommentActionListener: OnCommentActionListener? = null

    companion object {
        private const val TYPE_OFFICIAL_NOTICE = 0
        private const val TYPE_COMMENT = 1
    }

    /**
     * The positions passed to these callbacks are adapter positions, which include the notice
     * offset. The host should pass them back unchanged to updateReplyCount, expandReplies or
     * loadReplyPreview, which subtract the offset themselves.
     */
    interface OnCommentActionListener {
        fun onReplyClick(comment: Comment, position: Int)
        fun onReportClick(comment: Comment, position: Int)
        /**
         * This fires from inside bind when a comment shows a reply count but has no replies or
         * children loaded yet.
         */
        fun onLoadReplyPreview(comment: Comment, position: Int)  // 加载回复预览
        fun onReplyCountClick(comment: Comment, position: Int)
        fun onReplyToReply(parentComment: Comment, replyToComment: Comment, position: Int)
    }

    fun setOnCommentActionListener(listener: OnCommentActionListener) {
        this.onCommentActionListener = listener
    }

    /**
     * A full refresh is needed because adding or removing the notice moves every comment row by
     * one position.
     */
    fun setOfficialNotice(notice: OfficialNotice?) {
        Log.d("CommentAdapter", "设置官方通知: ${notice?.content}")
        this.officialNotice = notice
        notifyDataSetChanged()
        Log.d("CommentAdapter", "官方通知设置完成，当前itemCount=${itemCount}")
    }

    /**
     * Replaces the whole list and redraws every row, so any expanded or preview state held by the
     * old Comment objects is dropped with them.
     */
    fun setComments(newComments: List<Comment>) {
        comments.clear()
        comments.addAll(newComments)
        notifyDataSetChanged()
    }

    /**
     * The start position is taken before addAll and includes the notice slot. With a notice and 5
     * existing comments, the new rows are inserted from position 6.
     */
    fun addComments(newComments: List<Comment>) {
        val startPosition = comments.size + if (officialNotice != null) 1 else 0
        comments.addAll(newComments)
        notifyItemRangeInserted(startPosition, newComments.size)
    }

    /**
     * The new comment becomes index 0, but its row goes below the notice, so position 1 is
     * reported when a notice exists and 0 when it does not.
     */
    fun addCommentAtTop(comment: Comment) {
        comments.add(0, comment)
        notifyItemInserted(if (officialNotice != null) 1 else 0)
    }

    fun hasOfficialNotice(): Boolean {
        val result = officialNotice != null
        Log.d("CommentAdapter", "检查是否有官方通知: $result")
        return result
    }

    /**
     * The list entry is replaced with a copy that carries the new count, rather than being changed
     * in place. An index outside the list is only logged, and nothing is redrawn.
     */
    fun updateReplyCount(position: Int, replyCount: Int) {
        Log.d("CommentAdapter", "updateReplyCount: position=$position, replyCount=$replyCount")
        val commentIndex = if (officialNotice != null) position - 1 else position
        Log.d("CommentAdapter", "updateReplyCount: commentIndex=$commentIndex, comments.size=${comments.size}")

        if (commentIndex >= 0 && commentIndex < comments.size) {
            val comment = comments[commentIndex]
            Log.d("CommentAdapter", "更新回复数量: comment.id=${comment.id}, 旧数量=${comment.replyCount}, 新数量=$replyCount")
            comments[commentIndex] = comment.copy(replyCount = replyCount)
            notifyItemChanged(position)
        } else {
            Log.e("CommentAdapter", "updateReplyCount: Invalid commentIndex: $commentIndex")
        }
    }

    /**
     * Flips the expanded flag and always clears children. It refills children only when the flag
     * becomes true, so a second call collapses the row and empties the tree.
     */
    @Deprecated("使用新的嵌套回复逻辑，直接在Activity中处理")
    fun toggleReplies(position: Int, replies: List<Comment>) {
        val commentIndex = if (officialNotice != null) position - 1 else position
        if (commentIndex >= 0 && commentIndex < comments.size) {
            val comment = comments[commentIndex]
            comment.isRepliesExpanded = !comment.isRepliesExpanded
            comment.children.clear()
            if (comment.isRepliesExpanded) {
                comment.children.addAll(replies)
            }
            notifyItemChanged(position)
        }
    }

    /**
     * Marks the comment as expanded and fills its replies, so on rebind every reply is drawn as a
     * nested row instead of the preview box.
     */
    fun expandReplies(position: Int, replies: List<Comment>) {
        Log.d("CommentAdapter", "expandReplies: position=$position, replies.size=${replies.size}")
        Log.d("CommentAdapter", "officialNotice != null: ${officialNotice != null}")
        
        val commentIndex = if (officialNotice != null) position - 1 else position
        Log.d("CommentAdapter", "commentIndex=$commentIndex, comments.size=${comments.size}")
        
        if (commentIndex >= 0 && commentIndex < comments.size) {
            val comment = comments[commentIndex]
            Log.d("CommentAdapter", "找到评论: id=${comment.id}, 展开前: isRepliesExpanded=${comment.isRepliesExpanded}, replies.size=${comment.replies.size}")
            
            comment.isRepliesExpanded = true
            // The replies are cleared before adding, so calling this twice with the same list does
            // not duplicate the rows.
            comment.replies.clear()
            comment.replies.addAll(replies)
            
            Log.d("CommentAdapter", "展开后: comment.isRepliesExpanded=${comment.isRepliesExpanded}, comment.replies.size=${comment.replies.size}")
            
            // 验证replies内容
            replies.forEachIndexed { index, reply ->
                Log.d("CommentAdapter", "Reply[$index]: id=${reply.id}, username=${reply.username}, content=${reply.content}")
            }
            
            // On rebind the replies list is no longer empty, so updateReplyCountUI does not ask
            // for a preview again.
            notifyItemChanged(position)
            Log.d("CommentAdapter", "notifyItemChanged called for position=$position")
        } else {
            // In this branch the position is checked against itemCount, the notice row is refused,
            // and the index is worked out again with the same offset.
            Log.e("CommentAdapter", "Invalid commentIndex: $commentIndex, position=$position, officialNotice=${officialNotice != null}")
            
            // 尝试直接使用position
            if (position >= 0 && position < itemCount) {
                Log.d("CommentAdapter", "尝试直接使用position=$position")
                
                // 检查是否点击到了官方通知
                if (officialNotice != null && position == 0) {
                    Log.e("CommentAdapter", "position=0是官方通知位置，无法展开回复")
                    return
                }
                
                // 如果有官方通知，需要减去1得到评论索引
                val correctIndex = if (officialNotice != null && position > 0) position - 1 else position
                if (correctIndex >= 0 && correctIndex < comments.size) {
                    val comment = comments[correctIndex]
                    Log.d("CommentAdapter", "使用修正索引: correctIndex=$correctIndex, comment.id=${comment.id}")
                    comment.isRepliesExpanded = true
                    comment.replies.clear()
                    comment.replies.addAll(replies)
                    notifyItemChanged(position)
                }
            }
        }
    }

    /**
     * Sets the flag back to false, so a row that was expanded returns to the preview box. Its
     * replies are replaced with the given list.
     */
    fun loadReplyPreview(position: Int, replies: List<Comment>) {
        Log.d("CommentAdapter", "loadReplyPreview: position=$position, replies.size=${replies.size}")
        val commentIndex = if (officialNotice != null) position - 1 else position
        if (commentIndex >= 0 && commentIndex < comments.size) {
            val comment = comments[commentIndex]
            Log.d("CommentAdapter", "加载回复预览: id=${comment.id}, replyCount=${comment.replyCount}")
            comment.isRepliesExpanded = false  // 预览模式
            // If the given list is empty, both reply lists stay empty, so the next bind can ask
            // for the preview again whenever shouldShowReplyCount() is true.
            comment.replies.clear()
            comment.replies.addAll(replies)
            Log.d("CommentAdapter", "预览设置完成: isExpanded=${comment.isRepliesExpanded}, repliesSize=${comment.replies.size}, shouldShow=${comment.shouldShowReplyCount()}")
            notifyItemChanged(position)
            Log.d("CommentAdapter", "回复预览加载完成")
        }
    }

    /**
     * Only position 0, and only while a notice is set, uses the notice layout. Every other
     * position is a comment row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (officialNotice != null && position == 0) {
            TYPE_OFFICIAL_NOTICE
        } else {
            TYPE_COMMENT
        }
    }

    override fun getItemCount(): Int {
        return comments.size + if (officialNotice != null) 1 else 0
    }

    /**
     * Any view type other than the notice constant inflates the comment layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_OFFICIAL_NOTICE -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_official_notice, parent, false)
                OfficialNoticeViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false)
                CommentViewHolder(view)
            }
        }
    }

    /**
     * A notice holder is bound only while the notice is still set. A comment holder is bound only
     * when its index is below comments.size.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is OfficialNoticeViewHolder -> {
                officialNotice?.let { notice ->
                    holder.bind(notice)
                }
            }
            is CommentViewHolder -> {
                // With a notice set, position 3 maps to comments[2]. Without one, it maps to
                // comments[3].
                val commentPosition = if (officialNotice != null) position - 1 else position
                if (commentPosition < comments.size) {
                    holder.bind(comments[commentPosition])
                }
            }
        }
    }

    /**
     * This is an inner class so it can use the adapter's context for toasts and Glide.
     */
    inner class OfficialNoticeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAvatar: ImageView = itemView.findViewById(R.id.iv_avatar)
        private val tvUsername: TextView = itemView.findViewById(R.id.tv_username)
        private val tvOfficialTag: TextView = itemView.findViewById(R.id.tv_official_tag)
        private val tvContent: TextView = itemView.findViewById(R.id.tv_content)
        private val tvTime: TextView = itemView.findViewById(R.id.tv_time)

        /**
         * The official tag is shown only when isOfficial equals 1; any other value hides it. The
         * avatar falls back to the same drawable while loading and on error.
         */
        fun bind(notice: OfficialNotice) {
            tvUsername.text = notice.username
            tvContent.text = notice.content
            
            // 使用相对时间格式化
            tvTime.text = TimeFormatUtils.formatRelativeTime(notice.time)
            // The long-press listener is set again on every bind, so the toast always shows the
            // time of the notice that is currently bound.
            tvTime.setOnLongClickListener {
                // 长按显示详细时间信息
                Toast.makeText(context, TimeFormatUtils.getDetailedTimeInfo(notice.time), Toast.LENGTH_SHORT).show()
                true
            }
            
            // 显示官方标识
            tvOfficialTag.visibility = if (notice.isOfficial == 1) View.VISIBLE else View.GONE

            Glide.with(context)
                .load(notice.avatar)
                .placeholder(R.drawable.tx)
                .error(R.drawable.tx)
                .into(ivAvatar)
        }
    }

    /**
     * This holder is reused across comments, so every view it touches is reset in bind, including
     * the reply container and all listeners.
     */
    inner class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAvatar: CircleImageView = itemView.findViewById(R.id.iv_avatar)
        private val tvUsername: TextView = itemView.findViewById(R.id.tv_username)
        private val tvContent: TextView = itemView.findViewById(R.id.tv_content)
        private val tvTime: TextView = itemView.findViewById(R.id.tv_time)
        private val tvReply: TextView = itemView.findViewById(R.id.tv_reply)
        private val tvReplyCount: TextView = itemView.findViewById(R.id.tv_reply_count)
        private val llRepliesContainer: LinearLayout = itemView.findViewById(R.id.ll_replies_container)
        private val ivReport: ImageView = itemView.findViewById(R.id.iv_report)

        /**
         * The reply count is handled before the reply list. That way a needed preview request goes
         * out during the first bind, and its answer causes a later rebind.
         */
        fun bind(comment: Comment) {
            // 使用VIP徽章显示用户名
            val user = UserModel(
                comment.userId,
                comment.username,
                comment.username,
                comment.avatar,
                0,
                comment.userEndTime,
                comment.groupId,
                comment.groupName,
                comment.groupDisplayName,
                comment.groupIcon,
                ""
            )
            VipBadgeUtils.addVipBadgeToText(context, tvUsername, user, comment.username)

            setReplyContentWithBlueAt(tvContent, comment.content)

            // 使用相对时间格式化
            tvTime.text = TimeFormatUtils.formatRelativeTime(comment.time)
            tvTime.setOnLongClickListener {
                // 长按显示详细时间信息
                Toast.makeText(context, TimeFormatUtils.getDetailedTimeInfo(comment.time), Toast.LENGTH_SHORT).show()
                true
            }

            // 更新回复数量显示
            updateReplyCountUI(comment)
            
            // 更新回复列表UI
            updateRepliesUI(comment)

            setupClickListeners(comment)

            Glide.with(context)
                .load(comment.avatar)
                .placeholder(R.drawable.tx)
                .error(R.drawable.tx)
                .into(ivAvatar)
        }
        
        /**
         * 更新回复数量UI
         */
        private fun updateReplyCountUI(comment: Comment) {
            android.util.Log.d("CommentAdapter", "updateReplyCountUI: commentId=${comment.id}, replyCount=${comment.replyCount}, isExpanded=${comment.isRepliesExpanded}, repliesSize=${comment.replies.size}, childrenSize=${comment.children.size}")
            
            tvReplyCount.visibility = View.GONE
            
            // 当评论有回复数量但还没有加载回复预览时，触发自动加载
            if (comment.shouldShowReplyCount() && 
                comment.replies.isEmpty() && 
                comment.children.isEmpty()) {
                android.util.Log.d("CommentAdapter", "触发加载回复预览")
                // The position comes from adapterPosition at bind time. The host is expected to
                // send this same value back to loadReplyPreview.
                onCommentActionListener?.onLoadReplyPreview(comment, adapterPosition)
            }
        }
        
        /**
         * 更新回复列表UI
         */
        private fun updateRepliesUI(comment: Comment) {
			android.util.Log.d("CommentAdapter", "updateRepliesUI: isExpanded=${comment.isRepliesExpanded}, repliesCount=${comment.replies.size}")
            
            // 清除旧的回复视图
            llRepliesContainer.removeAllViews()

			// 优先按树形 children 渲染（用于嵌套回复）
			val repliesToShow = if (comment.children.isNotEmpty()) comment.children else comment.replies

			if (repliesToShow.isNotEmpty()) {
				android.util.Log.d("CommentAdapter", "显示回复列表，回复数量: ${repliesToShow.size}")
                llRepliesContainer.visibility = View.VISIBLE
                
                // With previewReplyCount 2 and 5 replies, a collapsed row shows 2 and an expanded
                // row shows all 5.
                val displayCount = if (comment.isRepliesExpanded) {
					repliesToShow.size  // 展开状态显示全部
                } else {
					minOf(repliesToShow.size, comment.previewReplyCount)  // 预览状态只显示前几条
                }
                
				if (comment.isRepliesExpanded) {
					// 展开状态：逐条使用统一的嵌套渲染，避免重复容器
					repliesToShow.take(displayCount).forEachIndexed { index, reply ->
						android.util.Log.d("CommentAdapter", "添加回复[$index]: ${reply.username} - ${reply.content}")
						// Each top-level reply starts at depth 0, and its descendants are indented
						// one more level per generation.
						addNestedReplyView(reply, comment, llRepliesContainer, depth = 0)
					}
				} else {
					// 预览状态：独立的轻量预览布局（不参与嵌套）
					addPreviewRepliesContainer(repliesToShow.take(displayCount), comment, llRepliesContainer)
				}
				android.util.Log.d("CommentAdapter", "回复容器子视图数量: ${llRepliesContainer.childCount}")
            } else {
                android.util.Log.d("CommentAdapter", "隐藏回复列表")
                llRepliesContainer.visibility = View.GONE
            }
        }
        
        /**
         * 添加预览回复容器（统一的框框包含预览内容）
         */
		private fun addPreviewRepliesContainer(replies: List<Comment>, rootComment: Comment, container: LinearLayout) {
            // 创建预览容器（类似展开后的样式）
            val previewContainer = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                background = ContextCompat.getDrawable(context, R.drawable.bg_reply_preview_container)
				setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    // 点击预览容器触发展开，传递根评论
                    onCommentActionListener?.onReplyCountClick(rootComment, adapterPosition)
                }
            }
            
            // 添加预览回复到容器中（纯单行文本）
            replies.forEachIndexed { index, reply ->
                val tv = TextView(context).apply {
                    // Each line is prefixed with the reply's target name. When that name is null
                    // or empty, the root comment's author is used instead.
                    text = if (!reply.replyToUsername.isNullOrEmpty()) {
                        "${reply.username}: @${reply.replyToUsername} ${reply.content}"
                    } else {
                        "${reply.username}: @${rootComment.username} ${reply.content}"
                    }
                    textSize = 13f
                    setTextColor(Color.parseColor("#9A9A9A"))
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    // Only the lines after the first get a 2dp top gap.
                    if (index > 0) setPadding(0, dpToPx(2), 0, 0)
                }
                previewContainer.addView(tv)
            }

            // 若未填充完全，显示查看更多按钮
            if (rootComment.replyCount > replies.size) {
                val more = TextView(context).apply {
                    text = rootComment.getReplyCountText()
                    textSize = 12f
                    setTextColor(Color.parseColor("#6DB0CF"))
                    setPadding(0, dpToPx(2), 0, 0)
                }
                previewContainer.addView(more)
            }

            container.addView(previewContainer)
        }
        
        /**
         * 添加预览回复视图
         */
		private fun addPreviewReplyView(reply: Comment, rootComment: Comment, container: LinearLayout) {
            val replyView = LayoutInflater.from(context).inflate(R.layout.item_reply_preview, container, false)
            val tvReplyContent = replyView.findViewById<TextView>(R.id.tv_reply_content)
            tvReplyContent.text = if (!reply.replyToUsername.isNullOrEmpty()) {
                "${reply.username}: @${reply.replyToUsername} ${reply.content}"
            } else {
                "${reply.username}: @${rootComment.username} ${reply.content}"
            }
            replyView.setOnClickListener {
                onCommentActionListener?.onReplyToReply(rootComment, reply, adapterPosition)
            }
            container.addView(replyView)
        }
        
        /**
         * 添加回复数量显示
         */
        private fun addReplyCountView(comment: Comment, container: LinearLayout) {
            val tvCount = TextView(context).apply {
                text = comment.getReplyCountText()
                textSize = 12f
                setTextColor(Color.parseColor("#6DB0CF"))
                setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(4))
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    onCommentActionListener?.onReplyCountClick(comment, adapterPosition)
                }
            }
            container.addView(tvCount)
        }
        
        /**
         * 递归添加嵌套回复（支持多层）
         */
        private fun addNestedReplyView(reply: Comment, rootComment: Comment, container: LinearLayout, depth: Int) {
            val replyView = LayoutInflater.from(context).inflate(R.layout.item_reply, container, false)
            // 基于层级缩进
            replyView.updateLayoutParams<LinearLayout.LayoutParams> {
                // The margin is 20dp per level, so a reply at depth 2 is indented by dpToPx(40).
                marginStart = dpToPx(depth * 20)
            }
            bindReplyView(replyView, reply, rootComment)
            container.addView(replyView)
            // 递归添加子回复
            if (reply.children.isNotEmpty()) {
                reply.children.forEach { child ->
                    addNestedReplyView(child, rootComment, container, depth + 1)
                }
            }
        }

        /**
         * The result is truncated, not rounded. At density 2.75, 6dp gives 16.5, which becomes
         * 16px.
         */
        private fun dpToPx(dp: Int): Int {
            val density = context.resources.displayMetrics.density
            return (dp * density).toInt()
        }

        /**
         * The parentComment passed in is always the top-level comment of the row. The reply-to
         * label is hidden for every reply.
         */
        private fun bindReplyView(replyView: View, reply: Comment, parentComment: Comment) {
            // 添加调试日志
            android.util.Log.d("CommentAdapter", "bindReplyView: id=${reply.id}, username=${reply.username}, content=${reply.content}, time=${reply.time}")
            
            val ivAvatar = replyView.findViewById<CircleImageView>(R.id.iv_avatar)
            val tvUsername = replyView.findViewById<TextView>(R.id.tv_username)
            val tvReplyTo = replyView.findViewById<TextView>(R.id.tv_reply_to)
            val tvContent = replyView.findViewById<TextView>(R.id.tv_content)
            val tvTime = replyView.findViewById<TextView>(R.id.tv_time)
            val tvReply = replyView.findViewById<TextView>(R.id.tv_reply)

            Glide.with(context)
                .load(reply.avatar)
                .placeholder(R.drawable.tx)
                .error(R.drawable.tx)
                .into(ivAvatar)

            // 使用VIP徽章显示用户名
            val user = UserModel(
                reply.userId,
                reply.username,
                reply.username,
                reply.avatar,
                0,
                reply.userEndTime,
                reply.groupId,
                reply.groupName,
                reply.groupDisplayName,
                reply.groupIcon,
                ""
            )
            VipBadgeUtils.addVipBadgeToText(context, tvUsername, user, reply.username)

            // 隐藏回复对象标签
            tvReplyTo.visibility = View.GONE

            setReplyContentWithBlueAt(tvContent, reply.content)

            // 使用相对时间格式化
            tvTime.text = TimeFormatUtils.formatRelativeTime(reply.time)
            tvTime.setOnLongClickListener {
                // 长按显示详细时间信息
                Toast.makeText(context, TimeFormatUtils.getDetailedTimeInfo(reply.time), Toast.LENGTH_SHORT).show()
                true
            }

            tvReply.setOnClickListener {
                // This reports the holder's adapter position, which is the position of the whole
                // top-level comment row and not of the nested reply.
                onCommentActionListener?.onReplyToReply(parentComment, reply, adapterPosition)
            }
        }

        /**
         * The listeners are replaced on each bind so they capture the current comment.
         * adapterPosition is read when the click happens, not when the listener is set.
         */
        private fun setupClickListeners(comment: Comment) {
            tvReply.setOnClickListener {
                onCommentActionListener?.onReplyClick(comment, adapterPosition)
            }

            tvReplyCount.setOnClickListener {
                onCommentActionListener?.onReplyCountClick(comment, adapterPosition)
            }

            ivReport.setOnClickListener {
                onCommentActionListener?.onReportClick(comment, adapterPosition)
            }
        }
    }

    /**
     * Text with no "@" is set as plain text and skips building a span. Otherwise each "@" followed
     * by one or more word characters or CJK ideographs is colored blue.
     */
    private fun setReplyContentWithBlueAt(textView: TextView, content: String) {
        if (content.contains("@")) {
            val spannableString = SpannableString(content)
            
            // A bare "@" with no name after it does not match, so it stays uncolored.
            val atPattern = Regex("@[\\w\\u4e00-\\u9fa5]+")
            val matches = atPattern.findAll(content)
            
            for (match in matches) {
                val start = match.range.first
                // The span end is exclusive, so it is last + 1. In "hi @Tom ok" the match covers
                // indices 3 to 6, and the span runs from 3 to 7.
                val end = match.range.last + 1
                
                val blueColor = ContextCompat.getColor(context, android.R.color.holo_blue_dark)
                spannableString.setSpan(
                    ForegroundColorSpan(blueColor),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            
            textView.text = spannableString
        } else {
            textView.text = content
        }
    }
}
