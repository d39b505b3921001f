/*
 * Stores one logged-in user in private SharedPreferences as a Gson JSON string, a separate token
 * string and a boolean flag, and answers login and VIP questions from those three entries.
 * saveUserInfo writes all three together, and clearUserInfo removes the JSON and token and sets
 * the flag to false. Every check of the user goes through getUserInfo, which parses and validates
 * the JSON. Reads can change stored data: getUserInfo clears the session when the JSON fails to
 * parse. isLoggedIn and refreshLoginStatus clear it when the flag is set but the user or token is
 * missing.
 */
package com.zalletix.nom.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.zalletix.nom.model.UserModel
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 用户会话管理类
 * 管理用户登录状态、VIP状态等
 */
class UserSession private constructor(context: Context) {
    private val prefs: SharedPreferences = 
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    
    companion object {
        private const val PREF_NAME = "user_session"
        private const val KEY_USER_INFO = "user_info"
        private const val KEY_TOKEN = "token"
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
        
        // @Volatile and the synchronized re-check in getInstance together ensure that only one
        // fully built instance is published to all threads.
        @Volatile
        private var instance: UserSession? = null
        
        fun getInstance(context: Context): UserSession {
            return instance ?: synchronized(this) {
                // Only the application context is kept, so a short-lived context such as an
                // Activity is not retained by the singleton. Later calls return the first
                // instance, whatever context they pass.
                instance ?: UserSession(context.applicationContext).also { instance = it }
            }
        }
    }
    
    /**
     * 保存用户信息
     */
    fun saveUserInfo(user: UserModel) {
        // All three keys share one editor and one apply(), so they are committed together. apply()
        // updates the in-memory values at once and writes to disk in the background. The flag is
        // set even when user.token is null or empty; in that case the next isLoggedIn call clears
        // the session again.
        prefs.edit().apply {
            putString(KEY_USER_INFO, gson.toJson(user))
            putString(KEY_TOKEN, user.token)
            putBoolean(KEY_IS_LOGGED_IN, true)
            apply()
        }
        Log.d("UserSession", "saveUserInfo: 用户信息已保存，用户ID=${user.userId}, 用户组=${user.groupId}, VIP到期=${user.endTime}")
    }
    
    /**
     * 获取用户信息
     */
    fun getUserInfo(): UserModel? {
        val userJson = prefs.getString(KEY_USER_INFO, null)
        Log.d("UserSession", "getUserInfo: userJson=${if (userJson != null) "存在(${userJson.length}字符)" else "不存在"}")
        
        // There are three null outcomes: missing or empty JSON, JSON that Gson parses to null, and
        // a parsed user failing the userId > 0 and non-empty username check. Only a parse
        // exception clears stored data here. For example, a stored user with userId 0 yields null
        // but stays saved.
        return if (!userJson.isNullOrEmpty()) {
            try {
                val user = gson.fromJson(userJson, UserModel::class.java)
                if (user != null) {
                    Log.d("UserSession", "getUserInfo: 解析成功，用户ID=${user.userId}, 用户名=${user.username}, 用户组=${user.groupId}, VIP到期=${user.endTime}")
                    
                    // 检查用户信息是否有效（至少要有userId和username）
                    if (user.userId > 0 && !user.username.isNullOrEmpty()) {
                        user
                    } else {
                        Log.w("UserSession", "getUserInfo: 用户信息不完整，userId=${user.userId}, username=${user.username}")
                        null
                    }
                } else {
                    Log.w("UserSession", "getUserInfo: 解析结果为null")
                    null
                }
            } catch (e: Exception) {
                Log.e("UserSession", "getUserInfo: 解析失败", e)
                // 如果解析失败，清除无效的JSON数据
                clearUserInfo()
                null
            }
        } else {
            Log.d("UserSession", "getUserInfo: 用户信息JSON为空")
            null
        }
    }
    
    /**
     * 获取用户令牌
     */
    fun getToken(): String? {
        return prefs.getString(KEY_TOKEN, null)
    }
    
    /**
     * 检查用户是否已登录
     */
    fun isLoggedIn(): Boolean {
        val flagLoggedIn = prefs.getBoolean(KEY_IS_LOGGED_IN, false)
        // getUserInfo applies its validation here, so a stored but incomplete user counts as
        // missing. With the flag set, that leads to the clear below.
        val hasUserInfo = getUserInfo() != null
        val hasToken = !getToken().isNullOrEmpty()
        
        // 严格验证：登录标志位、用户信息和令牌都必须存在
        val isActuallyLoggedIn = flagLoggedIn && hasUserInfo && hasToken
        
        // 如果登录标志位为true但用户信息或令牌缺失，清除登录状态
        if (flagLoggedIn && (!hasUserInfo || !hasToken)) {
            Log.w("UserSession", "登录状态不一致，清除登录信息: hasUserInfo=$hasUserInfo, hasToken=$hasToken")
            clearUserInfo()
            return false
        }
        
        Log.d("UserSession", "登录状态检查: flag=$flagLoggedIn, hasUserInfo=$hasUserInfo, hasToken=$hasToken, result=$isActuallyLoggedIn")
        return isActuallyLoggedIn
    }
    
    /**
     * 检查用户是否为VIP
     */
    fun isVip(): Boolean {
        // Returns false for a missing or invalid user; otherwise VipUtils decides.
        val user = getUserInfo()
        return if (user != null) {
            VipUtils.isVipUser(user)
        } else {
            false
        }
    }
    
    /**
     * 清除用户信息（退出登录）
     */
    fun clearUserInfo() {
        prefs.edit().apply {
            remove(KEY_USER_INFO)
            remove(KEY_TOKEN)
            putBoolean(KEY_IS_LOGGED_IN, false)
            apply()
        }
        Log.d("UserSession", "用户登录信息已清除")
    }
    
    /**
     * 强制刷新登录状态验证
     * @return 当前是否处于登录状态
     */
    fun refreshLoginStatus(): Boolean {
        Log.d("UserSession", "开始强制刷新登录状态验证")
        
        // Uses the same rule as isLoggedIn, but reads the user and token once each and logs the
        // parsed fields before deciding.
        val flagLoggedIn = prefs.getBoolean(KEY_IS_LOGGED_IN, false)
        val userInfo = getUserInfo()
        val token = getToken()
        
        Log.d("UserSession", "登录状态详情: flag=$flagLoggedIn, userInfo=${userInfo != null}, token=${!token.isNullOrEmpty()}")
        
        if (userInfo != null) {
            Log.d("UserSession", "用户信息: ID=${userInfo.userId}, 用户名=${userInfo.username}, VIP组=${userInfo.groupId}, VIP到期=${userInfo.endTime}")
        }
        
        // 如果登录状态不一致，清除所有信息
        if (flagLoggedIn && (userInfo == null || token.isNullOrEmpty())) {
            Log.w("UserSession", "登录状态不完整，自动清除")
            clearUserInfo()
            return false
        }
        
        val isLoggedIn = flagLoggedIn && userInfo != null && !token.isNullOrEmpty()
        Log.d("UserSession", "最终登录状态: $isLoggedIn")
        
        return isLoggedIn
    }
    
    /**
     * 测试登录状态一致性
     */
    fun testLoginConsistency(): String {
        // The raw values are read before isLoggedIn and refreshLoginStatus run, so these lines
        // show the state before either call may clear it. The later results in the same report can
        // therefore disagree with them.
        val flagLoggedIn = prefs.getBoolean(KEY_IS_LOGGED_IN, false)
        val userJson = prefs.getString(KEY_USER_INFO, null)
        val token = prefs.getString(KEY_TOKEN, null)
        
        val result = StringBuilder()
        result.appendLine("=== 登录状态一致性测试 ===")
        result.appendLine("登录标志: $flagLoggedIn")
        result.appendLine("用户JSON: ${if (userJson != null) "存在" else "不存在"}")
        result.appendLine("Token: ${if (token != null) "存在" else "不存在"}")
        result.appendLine("isLoggedIn()结果: ${isLoggedIn()}")
        result.appendLine("getUserInfo()结果: ${if (getUserInfo() != null) "存在" else "不存在"}")
        result.appendLine("refreshLoginStatus()结果: ${refreshLoginStatus()}")
        result.appendLine("========================")
        
        return result.toString()
    }
    
    /**
     * 获取详细的登录状态报告
     */
    fun getLoginStatusReport(): String {
        val flagLoggedIn = prefs.getBoolean(KEY_IS_LOGGED_IN, false)
        val userJson = prefs.getString(KEY_USER_INFO, null)
        val token = prefs.getString(KEY_TOKEN, null)
        val userInfo = getUserInfo()
        
        val result = StringBuilder()
        result.appendLine("=== 用户登录状态详细报告 ===")
        result.appendLine("登录标志: $flagLoggedIn")
        result.appendLine("用户信息JSON: ${if (userJson != null) "存在(${userJson.length}字符)" else "不存在"}")
        result.appendLine("Token: ${if (token != null) "存在(${token.length}字符)" else "不存在"}")
        result.appendLine("用户信息解析: ${if (userInfo != null) "成功" else "失败"}")
        
        if (userInfo != null) {
            result.appendLine("用户ID: ${userInfo.userId}")
            result.appendLine("用户名: ${userInfo.username}")
            result.appendLine("昵称: ${userInfo.nickname}")
            result.appendLine("用户组ID: ${userInfo.groupId}")
            result.appendLine("VIP到期时间戳: ${userInfo.endTime}")
            // Gives the current time in seconds, matching endTime, which this code treats as Unix
            // seconds.
            result.appendLine("当前时间戳: ${System.currentTimeMillis() / 1000}")
            result.appendLine("VIP状态: ${VipUtils.isVipUser(userInfo)}")
            
            // 显示VIP到期时间的可读格式
            if (userInfo.endTime > 0) {
                // Converts seconds to milliseconds for Date, so 1700000000 becomes 1700000000000.
                // The output uses the device's default locale and time zone.
                val vipExpireTime = Date(userInfo.endTime * 1000)
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                result.appendLine("VIP到期时间: ${dateFormat.format(vipExpireTime)}")
            }
        }
        
        // Runs after the raw reads above, so it may clear an inconsistent session that the earlier
        // lines reported as present.
        result.appendLine("最终登录状态: ${isLoggedIn()}")
        result.appendLine("========================")
        
        return result.toString()
    }
}
