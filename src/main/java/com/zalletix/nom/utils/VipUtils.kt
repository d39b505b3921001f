/*
 * Decides VIP status and access rights from one test: whether UserModel.groupId is in a list of
 * VIP group ids held in a single shared mutable field. setVipGroupIds fills that field and
 * clearVipGroupCache empties it. Until it is set, or after it is cleared, only group 3 counts.
 * Every status, expiry and permission helper relies on that membership test, so the list must be
 * set before the first check or early results will use the default. The expiry helpers read
 * endTime as epoch seconds, and only for users who already pass the group test.
 */
package com.zalletix.nom.utils

import com.zalletix.nom.model.UserModel

/**
 * VIP会员工具类
 */
object VipUtils {

    /**
     * VIP分组ID配置缓存
     */
    private var cachedVipGroupIds: List<Int>? = null

    /**
     * 默认VIP分组ID（未设置配置时使用）
     */
    private const val DEFAULT_VIP_GROUP_ID = 3

    /**
     * 设置VIP分组ID配置
     */
    fun setVipGroupIds(vipGroupIds: List<Int>) {
        // The list is stored as given. An empty list means no group counts as VIP; it is not
        // treated like null.
        cachedVipGroupIds = vipGroupIds
        android.util.Log.d("VipUtils", "更新VIP分组配置: $vipGroupIds")
    }

    /**
     * 获取当前VIP分组ID配置
     */
    private fun getVipGroupIds(): List<Int> {
        // Only null falls back to the default single-group list, which is built again on each
        // call.
        return cachedVipGroupIds ?: listOf(DEFAULT_VIP_GROUP_ID)
    }

    /**
     * 获取当前VIP分组ID配置（公开方法）
     */
    fun getCurrentVipGroupIds(): List<Int> {
        return getVipGroupIds()
    }

    /**
     * 清除VIP分组ID配置缓存
     */
    fun clearVipGroupCache() {
        // After clearing, checks go back to the default group until setVipGroupIds is called
        // again.
        cachedVipGroupIds = null
        android.util.Log.d("VipUtils", "VIP分组配置缓存已清除")
    }
    
    /**
     * 检查用户是否为VIP会员
     * @param userModel 用户信息
     * @return true表示用户的groupId在VIP分组列表中
     */
    fun isVipUser(userModel: UserModel?): Boolean {
        if (userModel == null) {
            android.util.Log.d("VipUtils", "isVipUser: 用户信息为空")
            return false
        }

        // currentTime and endTime are only logged. The result depends on group membership alone,
        // so a past endTime does not by itself end VIP status.
        val currentTime = System.currentTimeMillis() / 1000

        // 检查groupId是否在VIP分组列表中
        val vipGroupIds = getVipGroupIds()
        val isInVipGroup = vipGroupIds.contains(userModel.groupId)

        android.util.Log.d("VipUtils", "isVipUser: 用户组ID=${userModel.groupId}, VIP分组配置=$vipGroupIds, VIP到期时间=${userModel.endTime}, 当前时间=$currentTime, 是否VIP=$isInVipGroup")

        return isInVipGroup
    }
    
    /**
     * 检查用户是否为普通用户（非VIP会员）
     * @param userModel 用户信息
     * @return true表示用户是普通用户
     */
    fun isNormalUser(userModel: UserModel?): Boolean {
        return if (userModel == null) {
            true // 未登录用户视为普通用户
        } else {
            // This repeats isVipUser's membership test, so for a non-null user it is the exact
            // negation. A null user counts as normal here and as not-VIP in isVipUser.
            val vipGroupIds = getVipGroupIds()
            !vipGroupIds.contains(userModel.groupId)
        }
    }
    
    /**
     * 获取用户类型描述
     * @param userModel 用户信息
     * @return 用户类型字符串
     */
    fun getUserTypeDescription(userModel: UserModel?): String {
        // The null check comes first, so a logged-out user gets its own label rather than the
        // non-VIP one.
        return when {
            userModel == null -> "未登录用户"
            isVipUser(userModel) -> "VIP会员"
            else -> "普通用户"
        }
    }
    
    /**
     * 获取VIP到期时间的格式化字符串
     * @param userModel 用户信息
     * @return 格式化的到期时间字符串，如果不是VIP则返回空字符串
     */
    fun getVipExpireTimeString(userModel: UserModel?): String {
        return if (userModel != null && isVipUser(userModel)) {
            // endTime is scaled from seconds to milliseconds. The date uses the device locale and
            // default time zone, so the same endTime can print a different day in another zone.
            val date = java.util.Date(userModel.endTime * 1000)
            val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            dateFormat.format(date)
        } else {
            ""
        }
    }
    
    /**
     * 检查用户VIP是否即将到期（7天内）
     * @param userModel 用户信息
     * @return true表示VIP即将到期
     */
    fun isVipExpiringSoon(userModel: UserModel?): Boolean {
        if (userModel == null || !isVipUser(userModel)) {
            return false
        }
        
        val currentTime = System.currentTimeMillis() / 1000
        // This is negative once endTime has passed, so an expired user who still passes the group
        // test also counts as expiring soon. For example, 3 days left gives 259200 <= 604800,
        // which is true.
        val secondsToExpire = userModel.endTime - currentTime
        
        return secondsToExpire <= 7 * 24 * 60 * 60
    }
    
    /**
     * 获取VIP剩余天数
     * @param userModel 用户信息
     * @return VIP剩余天数，如果不是VIP则返回0
     */
    fun getVipRemainingDays(userModel: UserModel?): Int {
        return if (userModel != null && isVipUser(userModel)) {
            // Integer division truncates toward zero. 164160 seconds (1.9 days) gives 1. Anything
            // under a day left, or up to a day past, gives 0, and further past gives negative
            // days.
            val currentTime = System.currentTimeMillis() / 1000
            ((userModel.endTime - currentTime) / (24 * 60 * 60)).toInt()
        } else {
            0
        }
    }
    
    /**
     * 检查播放权限
     * @param userModel 用户信息
     * @param vipRequired 是否需要VIP权限
     * @return PlayPermissionResult 播放权限结果
     */
    fun checkPlayPermission(userModel: UserModel?, vipRequired: Boolean): PlayPermissionResult {
        android.util.Log.d("VipUtils", "checkPlayPermission: vipRequired=$vipRequired, userModel=${userModel != null}")

        // The branches are checked in order, so vipRequired == false allows playback even for a
        // null user, before login is checked.
        val result = when {
            !vipRequired -> {
                // 不需要VIP，直接允许访问
                android.util.Log.d("VipUtils", "checkPlayPermission: 不需要VIP，允许播放")
                PlayPermissionResult.ALLOWED
            }

            userModel == null -> {
                // 需要VIP但未登录
                android.util.Log.d("VipUtils", "checkPlayPermission: 需要VIP但未登录")
                PlayPermissionResult.LOGIN_REQUIRED
            }

            isVipUser(userModel) -> {
                // VIP用户，允许访问
                android.util.Log.d("VipUtils", "checkPlayPermission: 是VIP会员，允许播放")
                PlayPermissionResult.ALLOWED
            }

            else -> {
                // 不是VIP用户
                android.util.Log.d("VipUtils", "checkPlayPermission: 不是VIP会员，需要开通VIP")
                PlayPermissionResult.VIP_REQUIRED
            }
        }

        android.util.Log.d("VipUtils", "checkPlayPermission: 最终结果=$result")
        return result
    }
    
    /**
     * VIP权限结果枚举
     */
    enum class PlayPermissionResult {
        ALLOWED,          // 允许播放
        LOGIN_REQUIRED,   // 需要登录
        VIP_REQUIRED     // 需要开通VIP
    }

    /**
     * 检查创建房间权限
     * @param userModel 用户信息
     * @param vipRequired 是否需要VIP权限
     * @return 权限检查结果
     */
    fun checkCreateRoomPermission(userModel: UserModel?, vipRequired: Boolean = true): PlayPermissionResult {
        // This makes the same decision as checkPlayPermission without logging. Because vipRequired
        // defaults to true, calling it with only a user enforces VIP.
        return if (!vipRequired) {
            PlayPermissionResult.ALLOWED
        } else if (userModel == null) {
            PlayPermissionResult.LOGIN_REQUIRED
        } else if (isVipUser(userModel)) {
            PlayPermissionResult.ALLOWED
        } else {
            PlayPermissionResult.VIP_REQUIRED
        }
    }

}
