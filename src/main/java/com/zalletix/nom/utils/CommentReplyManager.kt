package com.zalletix.nom.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.WindowManager
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalletix.nom.databinding.DialogReplyInputBinding
import com.zalletix.nom.model.Comment

/**
 * 评论回复输入框管理：弹出底部输入框，提交时把原始文本交给监听器（校验由调用方负责）
 */
class CommentReplyManager(private val context: Context) {

    interface OnReplySubmitListener {
        fun onReplySubmit(parentComment: Comment, replyToComment: Comment?, content: String)
    }

    private var onReplySubmitListener: OnReplySubmitListener? = null

    fun setOnReplySubmitListener(listener: OnReplySubmitListener) {
        onReplySubmitListener = listener
    }

    fun showReplyDialog(parentComment: Comment, replyToComment: Comment? = null) {
        val dialog = BottomSheetDialog(context)
        val binding = DialogReplyInputBinding.inflate(LayoutInflater.from(context))
        dialog.setContentView(binding.root)
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        )

        val target = replyToComment ?: parentComment
        binding.tvReplyHint.text = "回复 @${target.username}"

        // 按钮只随输入内容改变外观，点击始终提交，空内容由调用方提示
        updateSubmitState(binding, false)
        binding.etReplyContent.doAfterTextChanged { text ->
            updateSubmitState(binding, !text.isNullOrBlank())
        }

        val submit = {
            val content = binding.etReplyContent.text.toString()
            onReplySubmitListener?.onReplySubmit(parentComment, replyToComment, content)
            dialog.dismiss()
        }
        binding.btnSubmit.setOnClickListener { submit() }
        binding.btnSubmitBg.setOnClickListener { submit() }

        dialog.show()
        binding.etReplyContent.requestFocus()
    }

    private fun updateSubmitState(binding: DialogReplyInputBinding, hasText: Boolean) {
        val alpha = if (hasText) 1f else 0.5f
        binding.btnSubmit.alpha = alpha
        binding.btnSubmitBg.alpha = alpha
    }
}
