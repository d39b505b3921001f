package com.zalletix.nom.utils

/**
 * 发布前的内容检查：内置敏感词表（不区分大小写）和评论长度上限。
 */
object SensitiveWordFilter {

    data class ValidationResult(val isValid: Boolean, val message: String)

    private const val MAX_COMMENT_LENGTH = 500

    private val SENSITIVE_WORDS = listOf(
        "傻逼", "操你", "赌博", "色情", "代开发票", "加微信", "fuck", "shit"
    )

    /**
     * type 为 "comment" 时另有500字上限；通过时 message 为空。
     */
    fun validateContent(content: String, type: String): ValidationResult {
        val text = content.trim()
        if (text.isEmpty()) {
            return ValidationResult(false, "内容不能为空")
        }
        if (type == "comment" && text.length > MAX_COMMENT_LENGTH) {
            return ValidationResult(false, "评论内容不能超过${MAX_COMMENT_LENGTH}字")
        }
        val word = SENSITIVE_WORDS.firstOrNull { text.contains(it, ignoreCase = true) }
        if (word != null) {
            return ValidationResult(false, "内容包含敏感词：$word，请修改后再发布")
        }
        return ValidationResult(true, "")
    }
}
