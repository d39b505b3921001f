/*
 * Decorates user-name views with a membership badge, choosing among a remote group icon, the
 * bundled vip drawable and a plain "[VIP]" text suffix. addVipBadgeToText is the entry point. It
 * asks VipUtils whether the user's group counts as VIP, then writes the bare name, starts an
 * asynchronous Glide bitmap load in addCustomGroupIcon, or draws the local badge through
 * addDefaultVipBadge. addDefaultVipBadge is also the fallback whenever the remote path fails. Each
 * text path replaces the whole text, so the name and badge are rebuilt on every call. The other
 * helpers apply the same VIP decision to an ImageView, a display label, a badge-visibility test
 * and a gradient background.
 */
package com.zalletix.nom.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.zalletix.nom.R
import com.zalletix.nom.model.UserModel

/**
 * VIP会员标识工具类
 * 用于统一处理VIP会员标识的显示
 */
object VipBadgeUtils {
    
    /**
     * 为用户名添加VIP标识
     * @param context 上下文
     * @param textView 用户名TextView
     * @param userInfo 用户信息
     * @param originalText 原始用户名文本
     */
    fun addVipBadgeToText(context: Context, textView: TextView, userInfo: UserModel?, originalText: String) {
        Log.d("VipBadgeUtils", "=== VipBadgeUtils被调用了！用户: $originalText ===")
        // A reused row may still be loading an earlier user's icon; cancelling it keeps that
        // request from overwriting this name later.
        Glide.with(context).clear(textView)
        
        // With no user the name is shown without a badge. The clear above has already run, so any
        // icon still loading for this view cannot replace this text.
        if (userInfo == null) {
            textView.text = originalText
            return
        }
        
        // 详细的会员状态检查日志
        Log.d("VipBadgeUtils", "用户: $originalText, GroupId: ${userInfo.groupId}, EndTime: ${userInfo.endTime}, CurrentTime: ${System.currentTimeMillis() / 1000}, GroupIcon: ${userInfo.groupIcon}")
        
        // Only group membership decides the badge here. A non-VIP user who has a groupIcon still
        // gets the bare name, which is narrower than shouldShowMemberBadge.
        val isVipUser = VipUtils.isVipUser(userInfo)
        Log.d("VipBadgeUtils", "VIP状态检查结果: $isVipUser")
        
        if (isVipUser) {
            if (!userInfo.groupIcon.isNullOrEmpty()) {
                // 使用自定义groupIcon作为VIP标识
                Log.d("VipBadgeUtils", "有效VIP用户，使用会员组图标: ${userInfo.groupIcon}")
                Log.d("VipBadgeUtils", "准备调用addCustomGroupIcon")
                // This catch only sees exceptions thrown while the request is being built and
                // submitted. Failures inside the later Glide callbacks are handled in those
                // callbacks.
                try {
                    addCustomGroupIcon(context, textView, userInfo, originalText)
                    Log.d("VipBadgeUtils", "addCustomGroupIcon调用完成")
                } catch (e: Exception) {
                    Log.e("VipBadgeUtils", "调用addCustomGroupIcon失败: ${e.message}", e)
                    textView.text = originalText
                }
            } else {
                // 使用默认VIP标识
                Log.d("VipBadgeUtils", "有效VIP用户，使用默认VIP标识")
                addDefaultVipBadge(context, textView, originalText)
            }
        } else {
            // 不是VIP用户：groupId不在VIP分组中
            Log.d("VipBadgeUtils", "不是VIP用户或VIP已过期，只显示用户名")
            textView.text = originalText
        }
    }

    /**
     * 使用自定义groupIcon作为VIP标识
     */
    private fun addCustomGroupIcon(context: Context, textView: TextView, userInfo: UserModel, originalText: String) {
        Log.d("VipBadgeUtils", "进入addCustomGroupIcon方法")
        try {
            // 使用临时占位符，然后异步加载图标
            Log.d("VipBadgeUtils", "开始加载自定义图标: ${userInfo.groupIcon}")
            // The text marker stays visible while the bitmap loads. It is replaced wholesale once
            // onResourceReady or a fallback runs.
            val vipText = "$originalText [VIP]"
            val spannableString = SpannableString(vipText)
            textView.text = spannableString
            Log.d("VipBadgeUtils", "临时设置VIP文字标识成功")
            
            // textSize is in pixels, so a 42px font asks Glide for a 42x42 bitmap. The same value
            // sets the drawable bounds below, so decode size and drawn size match.
            val iconSize = (textView.textSize * 1.0f).toInt() // 图标大小与文字相同
            Log.d("VipBadgeUtils", "计算图标大小: $iconSize")
            
            // 异步加载自定义图标并替换
            Log.d("VipBadgeUtils", "开始Glide加载")
            // Glide.with(context) ties the request to the lifecycle of this context. The callbacks
            // below can run after this method has returned. The target is tied to the text view,
            // so a later request for the same view cancels this one.
            Glide.with(context)
                .asBitmap()
                .load(userInfo.groupIcon)
                .override(iconSize, iconSize)
                .into(object : CustomViewTarget<TextView, Bitmap>(textView) {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        try {
                            // 加载成功立即替换图标，使用空格分隔
                            Log.d("VipBadgeUtils", "图标加载成功，设置到TextView")
                            // Two trailing spaces: the first is a visible gap and the second is
                            // covered by the image span. For "Ann" the text is "Ann  " (length 5),
                            // and the span runs from index 4 to 5.
                            val newText = "$originalText  "
                            val newSpannableString = SpannableString(newText)
                            val drawable = BitmapDrawable(context.resources, resource)
                            drawable.setBounds(0, 0, iconSize, iconSize)
                            val imageSpan = ImageSpan(drawable, ImageSpan.ALIGN_CENTER)
                            // 设置图标位置（空格后面）
                            newSpannableString.setSpan(imageSpan, originalText.length + 1, newSpannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            
                            // 回到主线程设置文字
                            textView.post {
                                textView.text = newSpannableString
                                Log.d("VipBadgeUtils", "图标设置到TextView完成")
                            }
                        } catch (e: Exception) {
                            // Any failure while building the span falls back to the bundled badge.
                            // It is posted so it runs on the view's thread like the success path.
                            Log.e("VipBadgeUtils", "设置图标失败: ${e.message}")
                            textView.post {
                                addDefaultVipBadge(context, textView, originalText)
                            }
                        }
                    }
                    
                    // This only logs, so whatever text was last set stays on the view, either the
                    // "[VIP]" marker or the finished icon.
                    override fun onResourceCleared(placeholder: Drawable?) {
                        Log.d("VipBadgeUtils", "图标加载被清除")
                    }
                    
                    // Reached when the icon URL cannot be loaded. The name then gets the bundled
                    // badge, so a broken remote icon still shows a VIP mark.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        Log.e("VipBadgeUtils", "图标加载失败，使用默认标识")
                        // 加载失败时使用默认VIP标识
                        textView.post {
                            addDefaultVipBadge(context, textView, originalText)
                        }
                    }
                })
            Log.d("VipBadgeUtils", "Glide加载请求已提交")
        } catch (e: Exception) {
            // A synchronous failure while setting up the request falls back at once, on the
            // caller's thread, without posting.
            Log.e("VipBadgeUtils", "加载自定义图标异常: ${e.message}", e)
            // 异常时使用默认VIP标识
            addDefaultVipBadge(context, textView, originalText)
        }
    }

    /**
     * 添加默认VIP标识
     */
    fun addDefaultVipBadge(context: Context, textView: TextView, originalText: String) {
        // This is public so callers can show the bundled badge directly, and it is the fallback
        // for every failure in addCustomGroupIcon. It uses the same two-space layout, with the
        // image span on the second space.
        Log.d("VipBadgeUtils", "进入addDefaultVipBadge方法，用户名: $originalText")
        try {
            val newText = "$originalText  "
            val spannableString = SpannableString(newText)
            val drawable = context.getDrawable(R.drawable.vip)
            Log.d("VipBadgeUtils", "获取VIP图标: ${drawable != null}")
            
            if (drawable != null) {
                // 适中的图标大小
                val textSize = textView.textSize
                // The badge is 1.2 times the text size, so 40px text gives a 48px square. Unlike
                // the remote icon, the drawable is not decoded at this size; it is only scaled by
                // its bounds.
                val iconSize = (textSize * 1.2f).toInt() // 图标稍大一些更醒目
                Log.d("VipBadgeUtils", "计算图标大小: $iconSize, 文字大小: $textSize")
                
                drawable.setBounds(0, 0, iconSize, iconSize)
                val imageSpan = ImageSpan(drawable, ImageSpan.ALIGN_CENTER)
                // 将图标设置在空格位置
                spannableString.setSpan(imageSpan, originalText.length + 1, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                textView.text = spannableString
                Log.d("VipBadgeUtils", "默认VIP标识设置成功")
            } else {
                // 如果获取不到drawable，使用文字标识
                Log.d("VipBadgeUtils", "VIP图标为空，使用文字标识")
                // Without the drawable, the name gets the same "[VIP]" suffix that the custom-icon
                // path shows while loading.
                val vipText = "$originalText [VIP]"
                textView.text = vipText
            }
        } catch (e: Exception) {
            // 异常时使用最基本的文字标识
            Log.e("VipBadgeUtils", "addDefaultVipBadge异常", e)
            val vipText = "$originalText [VIP]"
            textView.text = vipText
        }
    }

    /**
     * 设置groupIcon到指定的ImageView
     * @param context 上下文
     * @param imageView 用于显示会员组图标的ImageView
     * @param userInfo 用户信息
     */
    fun setGroupIconToImageView(context: Context, imageView: ImageView, userInfo: UserModel?) {
        // A missing user hides the icon view entirely instead of leaving an old image in place.
        if (userInfo == null) {
            imageView.visibility = View.GONE
            return
        }
        
        val isVipUser = VipUtils.isVipUser(userInfo)
        
        if (isVipUser && !userInfo.groupIcon.isNullOrEmpty()) {
            // 有效VIP用户，使用groupIcon
            imageView.visibility = View.VISIBLE
            // Placeholder and error both use the bundled drawable, so a VIP mark shows while the
            // URL loads and stays if the load fails.
            Glide.with(context)
                .load(userInfo.groupIcon)
                .placeholder(R.drawable.vip) // 加载中显示默认vip图标
                .error(R.drawable.vip) // 加载失败显示默认vip图标
                .into(imageView)
        } else if (isVipUser) {
            // 有效VIP用户但没有groupIcon，显示默认VIP图标
            imageView.visibility = View.VISIBLE
            // A VIP user with no groupIcon gets the local drawable, set directly without a network
            // load.
            imageView.setImageResource(R.drawable.vip)
        } else {
            // 非VIP用户，隐藏图标
            imageView.visibility = View.GONE
        }
    }

    /**
     * 获取会员组显示名称
     * @param userInfo 用户信息
     * @return 显示名称，如果没有则返回null
     */
    fun getGroupDisplayName(userInfo: UserModel?): String? {
        if (userInfo == null) return null
        
        // Order of preference: groupDisplayName, then groupName, then a generic label. A user with
        // both names gets groupDisplayName, whether VIP or not.
        return when {
            !userInfo.groupDisplayName.isNullOrEmpty() -> userInfo.groupDisplayName
            !userInfo.groupName.isNullOrEmpty() -> userInfo.groupName
            // The generic label is given only to VIP users. A non-VIP user with neither name gets
            // null.
            VipUtils.isVipUser(userInfo) -> "VIP会员" // VIP用户的默认显示名称
            else -> null
        }
    }

    /**
     * 检查用户是否应该显示会员标识
     * @param userInfo 用户信息
     * @return 是否显示会员标识
     */
    fun shouldShowMemberBadge(userInfo: UserModel?): Boolean {
        // A null user shows no badge. Otherwise VIP status, a groupIcon or a groupDisplayName
        // alone is enough to return true.
        if (userInfo == null) return false
        
        // VIP用户或者有groupIcon/groupDisplayName的用户都显示标识
        return VipUtils.isVipUser(userInfo) || 
               !userInfo.groupIcon.isNullOrEmpty() || 
               !userInfo.groupDisplayName.isNullOrEmpty()
    }

    /**
     * 根据会员类型创建标识背景
     * @param context 上下文
     * @param isVip 是否为VIP会员
     * @return 背景drawable
     */
    fun createMemberBadgeBackground(context: Context, isVip: Boolean): GradientDrawable {
        // cornerRadius is in pixels, so the rounding looks smaller on denser screens. Two colors
        // with the default orientation give a top-to-bottom linear gradient.
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 12f
            
            if (isVip) {
                // VIP会员：金色渐变
                colors = intArrayOf(
                    android.graphics.Color.parseColor("#FFD700"),
                    android.graphics.Color.parseColor("#FFA500")
                )
            } else {
                // 其他会员：绿蓝渐变
                colors = intArrayOf(
                    android.graphics.Color.parseColor("#4CAF50"),
                    android.graphics.Color.parseColor("#2196F3")
                )
            }
        }
    }
}
