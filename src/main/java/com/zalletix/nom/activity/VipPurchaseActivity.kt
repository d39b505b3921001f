/*
 * Shows the signed-in user's profile and VIP state, and lets them buy a membership package or
 * redeem a card. onCreate first fills the header from the locally stored session. It then fetches
 * user info from the server, and that response also carries the package list shown in the
 * RecyclerView. Tapping a row stores the package in selectedPackage, which the purchase button
 * sends to the purchase call. A successful purchase or card redemption runs the same fetch again
 * to refresh points, expiry and packages, and showLoading swaps the progress bar with the content
 * while a fetch or purchase is in flight.
 */
package com.zalletix.nom.activity

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zalletix.nom.R
import com.zalletix.nom.adapter.VipPackageAdapter
import com.zalletix.nom.api.ApiClient
import com.zalletix.nom.model.MembershipPackage
import com.zalletix.nom.model.UserInfo
import com.zalletix.nom.model.UserInfoResponse
import com.zalletix.nom.model.UserModel
import com.zalletix.nom.model.VipPurchaseResponse
import com.zalletix.nom.ui.components.CardExchangeDialog
import com.zalletix.nom.utils.UserSession
import com.zalletix.nom.utils.VipUtils
import de.hdodenhof.circleimageview.CircleImageView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VipPurchaseActivity : AppCompatActivity() {
    
    /**
     * Created in onCreate before any load method runs; every network call reads its bearer token
     * from here.
     */
    private lateinit var userSession: UserSession
    
    // UI组件
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    
    // 用户信息区域
    private lateinit var ivAvatar: CircleImageView
    private lateinit var tvUsername: TextView
    private lateinit var tvCurrentPoints: TextView
    private lateinit var tvVipStatus: TextView
    private lateinit var tvVipExpire: TextView
    
    // 会员套餐区域
    private lateinit var recyclerViewPackages: RecyclerView
    private lateinit var btnPurchase: Button
    private lateinit var btnRecharge: TextView
    private lateinit var progressBar: ProgressBar

    // 布局容器
    private lateinit var layoutUserInfo: LinearLayout
    
    // RecyclerView相关
    private var packageAdapter: VipPackageAdapter? = null
    /**
     * This same list instance is handed to each VipPackageAdapter, and the fetch clears and
     * refills it in place rather than replacing it.
     */
    private val membershipPackages = mutableListOf<MembershipPackage>()
    /**
     * Set by the adapter's click callback; while it is null the purchase button only shows a toast
     * and sends nothing.
     */
    private var selectedPackage: MembershipPackage? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set first, because setupStatusBar and initViews both look up views by
        // id and would find nothing before this.
        setContentView(R.layout.activity_vip_purchase)
        
        // 设置状态栏
        setupStatusBar()
        
        userSession = UserSession.getInstance(this)
        
        // initViews has to run before loadLocalUserInfo and the fetch, since those write into the
        // lateinit view fields; touching one earlier throws UninitializedPropertyAccessException.
        initViews()
        setupClickListeners()
        
        // 先加载本地用户信息，然后调用接口刷新数据
        loadLocalUserInfo()
        // The local fill gives the header something to show at once; the network fetch then
        // overwrites it with server data when the response arrives.
        loadUserInfoAndPackages()
    }
    
    private fun setupStatusBar() {
        // 设置状态栏颜色为浅灰色
        window.statusBarColor = Color.parseColor("#F5F5F5")
        
        // 设置状态栏图标为深色，确保在浅色背景下可见
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // On API 30 and later the light status bar appearance is set through the insets
            // controller, and older versions fall back to the deprecated system UI flag; both make
            // the status bar icons dark against the light grey bar.
            window.insetsController?.setSystemBarsAppearance(
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        
        // 允许绘制系统栏背景
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        
        // 处理状态栏insets，确保内容不被遮挡
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.title_bar)) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the top padding is replaced with the system bar top inset, so the title bar
            // sits below the status bar; for example a 24 px inset gives 24 px of top padding,
            // while left, right and bottom padding are kept.
            view.setPadding(view.paddingLeft, systemBars.top, view.paddingRight, view.paddingBottom)
            // The insets are returned unconsumed.
            insets
        }
    }
    
    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        tvTitle = findViewById(R.id.tv_title)
        
        ivAvatar = findViewById(R.id.iv_avatar)
        tvUsername = findViewById(R.id.tv_username)
        tvCurrentPoints = findViewById(R.id.tv_current_points)
        tvVipStatus = findViewById(R.id.tv_vip_status)
        tvVipExpire = findViewById(R.id.tv_vip_expire)
        
        recyclerViewPackages = findViewById(R.id.recycler_view_packages)
        btnPurchase = findViewById(R.id.btn_purchase)
        btnRecharge = findViewById(R.id.btn_recharge)
        progressBar = findViewById(R.id.progress_bar)

        layoutUserInfo = findViewById(R.id.layout_user_info)
        
        tvTitle.text = "会员中心"
        
        // 初始化RecyclerView
        recyclerViewPackages.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The callback only records the tapped package; the purchase itself waits for the purchase
        // button.
        packageAdapter = VipPackageAdapter(membershipPackages) { pkg ->
            // 单次点击处理
            selectedPackage = pkg
        }
        recyclerViewPackages.adapter = packageAdapter
        
        // 设置默认选择第一个套餐
        if (membershipPackages.isNotEmpty()) {
            // When packages are already present, the first one becomes the default choice and the
            // adapter is told to highlight row 0, so the highlighted row and selectedPackage
            // agree.
            selectedPackage = membershipPackages[0]
            packageAdapter?.setSelectedPosition(0) // 设置适配器选中状态
            Log.d(TAG, "默认选择第一个套餐: ${selectedPackage?.name}")
        }
        
        Log.d(TAG, "RecyclerView初始化完成，初始套餐数量: ${membershipPackages.size}")
    }
    
    /**
     * 加载本地用户信息
     */
    private fun loadLocalUserInfo() {
        // Reads what the session already holds so the header can fill without waiting for the
        // network; when the session has no user info, nothing on screen is changed.
        val userInfo = userSession.getUserInfo()
        if (userInfo != null) {
            // 加载本地用户信息
            tvUsername.text = userInfo.getUsername()
            tvCurrentPoints.text = "当前积分:${userInfo.getPoints()}"
            
            // 加载头像（本地头像）
            Log.d(TAG, "本地用户头像URL: ${userInfo.getPortrait()}")
            // A null or empty portrait skips Glide and shows the bundled default avatar directly.
            if (!TextUtils.isEmpty(userInfo.getPortrait())) {
                Log.d(TAG, "开始加载用户头像: ${userInfo.getPortrait()}")
                Glide.with(this)
                    .load(userInfo.getPortrait())
                    .placeholder(R.drawable.tx)
                    .error(R.drawable.tx)
                    .listener(object : RequestListener<android.graphics.drawable.Drawable> {
                        override fun onLoadFailed(e: com.bumptech.glide.load.engine.GlideException?, model: Any?, target: Target<android.graphics.drawable.Drawable>?, isFirstResource: Boolean): Boolean {
                            Log.e(TAG, "头像加载失败: ${userInfo.getPortrait()}", e)
                            // Returning false lets Glide go on with its normal handling, so the
                            // error drawable still replaces the image; the listener only logs.
                            return false
                        }
                        
                        override fun onResourceReady(resource: android.graphics.drawable.Drawable?, model: Any?, target: Target<android.graphics.drawable.Drawable>?, dataSource: com.bumptech.glide.load.DataSource?, isFirstResource: Boolean): Boolean {
                            Log.d(TAG, "头像加载成功: ${userInfo.getPortrait()}")
                            return false
                        }
                    })
                    .into(ivAvatar)
            } else {
                Log.d(TAG, "用户头像为空，使用默认头像")
                ivAvatar.setImageResource(R.drawable.tx)
            }
            
            // 检查VIP状态
            if (VipUtils.isVipUser(userInfo)) {
                val expireTime = VipUtils.getVipExpireTimeString(userInfo)
                tvVipExpire.text = "有效期至：$expireTime"
                tvVipExpire.visibility = View.VISIBLE
            } else {
                tvVipExpire.visibility = View.GONE
            }
        }
    }
    
    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }
        
        btnPurchase.setOnClickListener {
            // With no selected package the tap only shows a toast, and no request is sent.
            selectedPackage?.let { pkg ->
                purchaseVip(pkg)
            } ?: run {
                Toast.makeText(this, "请先选择会员套餐", Toast.LENGTH_SHORT).show()
            }
        }
        
        btnRecharge.setOnClickListener { showCardExchangeDialog() }
    }
    
    /**
     * 加载用户信息和会员套餐
     */
    private fun loadUserInfoAndPackages() {
        // The login check comes first: a logged-out user is sent back by finishing the activity
        // before any request is made.
        if (!userSession.isLoggedIn()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        // The loading state hides the user info block and the package list until onResponse or
        // onFailure calls showLoading(false).
        showLoading(true)
        
        val token = userSession.getToken()
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, "登录状态异常，请重新登录", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        // 获取用户信息（包含套餐数据）
        ApiClient.apiService.getUserInfo("Bearer $token").enqueue(object : Callback<UserInfoResponse> {
            // Retrofit delivers this callback on the main thread on Android, which is why it can
            // update views directly.
            override fun onResponse(call: Call<UserInfoResponse>, response: Response<UserInfoResponse>) {
                showLoading(false)
                if (response.isSuccessful) {
                    // A successful HTTP status with an empty body returns silently, after the
                    // loading state has already been cleared.
                    val userInfoResponse = response.body() ?: return
                    // Server success is signalled by code 1 together with non-null data; any other
                    // code shows the server message or a default text.
                    if (userInfoResponse.code == 1 && userInfoResponse.data != null) {
                        // 更新用户信息
                        updateUserInfo(userInfoResponse.data)
                        
                        // 更新套餐数据
                        userInfoResponse.data.packages?.let { packages ->
                            membershipPackages.clear()
                            // Packages are swapped in place in the shared list and a new adapter
                            // is attached, which redraws all rows; when the response has no
                            // packages field, the previous list stays as it was.
                            membershipPackages.addAll(packages)
                            
                            // 重新创建适配器
                            packageAdapter = VipPackageAdapter(membershipPackages) { pkg ->
                                selectedPackage = pkg
                            }
                            recyclerViewPackages.adapter = packageAdapter
                            
                            Log.d(TAG, "套餐数据已更新，共${packages.size}个套餐")
                        }
                    } else {
                        Toast.makeText(this@VipPurchaseActivity, userInfoResponse.message ?: "获取用户信息失败", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@VipPurchaseActivity, "网络请求失败", Toast.LENGTH_SHORT).show()
                }
            }
            
            override fun onFailure(call: Call<UserInfoResponse>, t: Throwable) {
                showLoading(false)
                Log.e(TAG, "获取用户信息失败", t)
                Toast.makeText(this@VipPurchaseActivity, "网络连接失败", Toast.LENGTH_SHORT).show()
            }
        })
    }
    
    /**
     * 更新用户信息显示
     */
    private fun updateUserInfo(userInfo: UserInfo) {
        // Fills the header from server data, which reads getAvatar where the local path read
        // getPortrait.
        tvUsername.text = userInfo.getUsername()
        tvCurrentPoints.text = "当前积分:${userInfo.getPoints()}"
        
        // 加载头像
        Log.d(TAG, "服务器用户头像URL: ${userInfo.getAvatar()}")
        if (!TextUtils.isEmpty(userInfo.getAvatar())) {
            Log.d(TAG, "开始加载服务器用户头像: ${userInfo.getAvatar()}")
            Glide.with(this)
                .load(userInfo.getAvatar())
                .placeholder(R.drawable.tx)
                .error(R.drawable.tx)
                .listener(object : RequestListener<android.graphics.drawable.Drawable> {
                    override fun onLoadFailed(e: com.bumptech.glide.load.engine.GlideException?, model: Any?, target: Target<android.graphics.drawable.Drawable>?, isFirstResource: Boolean): Boolean {
                        Log.e(TAG, "服务器头像加载失败: ${userInfo.getAvatar()}", e)
                        return false
                    }
                    
                    override fun onResourceReady(resource: android.graphics.drawable.Drawable?, model: Any?, target: Target<android.graphics.drawable.Drawable>?, dataSource: com.bumptech.glide.load.DataSource?, isFirstResource: Boolean): Boolean {
                        Log.d(TAG, "服务器头像加载成功: ${userInfo.getAvatar()}")
                        return false
                    }
                })
                .into(ivAvatar)
        } else {
            Log.d(TAG, "服务器用户头像为空，使用默认头像")
            ivAvatar.setImageResource(R.drawable.tx)
        }
        
        // 更新VIP状态
        val tempUserModel = UserModel(
            userInfo.getId(),
            userInfo.getUsername(),
            userInfo.getNickname(),
            userInfo.getAvatar(),
            userInfo.getPoints(),
            parseVipExpireTime(userInfo.getVipExpire()),
            userInfo.getGroupId(),
            userInfo.getGroupName(),
            userInfo.getGroupDisplayName(),
            userInfo.getGroupIcon(),
            ""
        )
        
        // A UserModel is built only so that VipUtils.isVipUser can judge it; its expiry field
        // comes from parseVipExpireTime, so an unparseable expiry string reaches it as 0.
        if (VipUtils.isVipUser(tempUserModel)) {
            // The label shows the first ten characters of the raw expiry string, which is the
            // yyyy-MM-dd part of the pattern that parseVipExpireTime reads.
            val expireTime = userInfo.getVipExpire().substring(0, 10)
            tvVipExpire.text = "有效期至：$expireTime"
            tvVipExpire.visibility = View.VISIBLE
        } else {
            tvVipExpire.visibility = View.GONE
        }
    }
    
    /**
     * 购买VIP
     */
    private fun purchaseVip(membershipPackage: MembershipPackage) {
        // An empty token stops here with a toast before the loading state is shown, so the content
        // is never left hidden.
        val token = userSession.getToken()
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, "登录状态异常，请重新登录", Toast.LENGTH_SHORT).show()
            return
        }
        
        showLoading(true)
        // Sends the token with a Bearer prefix, together with the id of the chosen package.
        ApiClient.apiService.purchaseVip("Bearer $token", membershipPackage.id).enqueue(object : Callback<VipPurchaseResponse> {
            override fun onResponse(call: Call<VipPurchaseResponse>, response: Response<VipPurchaseResponse>) {
                showLoading(false)
                if (response.isSuccessful) {
                    val vipResponse = response.body() ?: return
                    if (vipResponse.code == 1) {
                        // On code 1 the success message is shown and the whole fetch reruns; that
                        // rerun checks login again, shows the loading state again and replaces
                        // points, expiry and the package list.
                        Toast.makeText(this@VipPurchaseActivity, vipResponse.message ?: "购买成功", Toast.LENGTH_SHORT).show()
                        // 重新加载用户信息和套餐
                        loadUserInfoAndPackages()
                    } else {
                        Toast.makeText(this@VipPurchaseActivity, vipResponse.message ?: "购买失败", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@VipPurchaseActivity, "网络请求失败", Toast.LENGTH_SHORT).show()
                }
            }
            
            override fun onFailure(call: Call<VipPurchaseResponse>, t: Throwable) {
                showLoading(false)
                Log.e(TAG, "购买VIP失败", t)
                Toast.makeText(this@VipPurchaseActivity, "网络连接失败", Toast.LENGTH_SHORT).show()
            }
        })
    }
    
    /**
     * 显示卡密兑换对话框
     */
    private fun showCardExchangeDialog() {
        // The dialog hands back the entered card number and password, and redemption runs only
        // through this callback.
        val dialog = CardExchangeDialog(this) { cardNumber, cardPassword ->
            exchangeCard(cardNumber, cardPassword)
        }
        dialog.show()
    }
    
    /**
     * 兑换卡密
     */
    private fun exchangeCard(cardNumber: String, cardPassword: String) {
        Log.d(TAG, "开始卡密兑换: 卡号=$cardNumber")
        val token = userSession.getToken()
        if (!TextUtils.isEmpty(token)) {
            // The two entered values are sent as a map under the keys card_no and card_pwd.
            val requestData = mapOf(
                "card_no" to cardNumber,
                "card_pwd" to cardPassword
            )
            
            // Unlike purchaseVip, this request does not toggle the loading state, so the content
            // stays visible while it runs.
            ApiClient.apiService.exchangeCard("Bearer $token", requestData)
                .enqueue(object : Callback<VipPurchaseResponse> {
                    override fun onResponse(call: Call<VipPurchaseResponse>, response: Response<VipPurchaseResponse>) {
                        if (response.isSuccessful) {
                            val result = response.body() ?: return
                            // As with purchase, code 1 means success and triggers a full reload of
                            // user info and packages.
                            if (result.code == 1) {
                                Toast.makeText(this@VipPurchaseActivity, result.message ?: "兑换成功", Toast.LENGTH_SHORT).show()
                                // 重新加载用户信息和套餐
                                loadUserInfoAndPackages()
                            } else {
                                Toast.makeText(this@VipPurchaseActivity, result.message ?: "兑换失败", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(this@VipPurchaseActivity, "网络请求失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                    
                    override fun onFailure(call: Call<VipPurchaseResponse>, t: Throwable) {
                        Log.e(TAG, "卡密兑换失败", t)
                        Toast.makeText(this@VipPurchaseActivity, "网络连接失败", Toast.LENGTH_SHORT).show()
                    }
                })
        } else {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
        }
    }
    
    private fun showLoading(show: Boolean) {
        // The progress bar and the content are always in opposite states: show=true hides the user
        // info block and the package list, and show=false restores them.
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        layoutUserInfo.visibility = if (show) View.GONE else View.VISIBLE
        recyclerViewPackages.visibility = if (show) View.GONE else View.VISIBLE
    }
    
    /**
     * 解析VIP到期时间字符串
     */
    private fun parseVipExpireTime(vipExpireStr: String): Long {
        // Parses text in the yyyy-MM-dd HH:mm:ss pattern with the device's default locale and
        // returns Unix seconds by dividing the millisecond time by 1000; for instance
        // 1,700,000,000,500 ms becomes 1,700,000,000.
        return try {
            val simpleDateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            val date = simpleDateFormat.parse(vipExpireStr)
            // A null parse result yields 0, and so does any thrown exception, such as a
            // ParseException for text that does not match the pattern.
            date?.time?.div(1000) ?: 0L
        } catch (e: Exception) {
            Log.e(TAG, "解析VIP到期时间失败: $vipExpireStr", e)
            0L
        }
    }

    companion object {
        /**
         * Log tag shared by every Log call in this activity.
         */
        private const val TAG = "VipPurchaseActivity"
    }
}
