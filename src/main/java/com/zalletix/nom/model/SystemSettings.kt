/*
 * Holds the app's remote display, feature and ad settings as one immutable record that Gson fills
 * from a JSON object, with one constructor parameter per key. Each annotated parameter reads the
 * snake_case key named in its @SerializedName. The Pangle app ID and the ad unit IDs carry no
 * annotation, so under Gson's default naming they are read from keys spelled exactly as their
 * camelCase property names. Because every parameter has a default, Kotlin emits a no-argument
 * constructor, which Gson can use so that keys missing from the JSON keep the defaults written
 * here.
 */
package com.zalletix.nom.model

import com.google.gson.annotations.SerializedName

/**
 * As a data class, two settings objects compare equal field by field, and copy() can replace
 * single values while keeping the rest. A key sent with an explicit JSON null is written by Gson
 * through reflection, so a String or List property declared non-null here can then hold null at
 * runtime. The Boolean and Int properties are primitive fields, which Gson leaves at their
 * defaults when the value is null. Only userAgreement and privacyPolicy are declared nullable.
 * Colors stay as hex strings and are not parsed here. vipRewardVideoMessage and
 * vipRewardDialogSubtitle keep a literal {duration} token that this class does not replace.
 */
data class SystemSettings(
    @SerializedName("discover_url") val discoverUrl: String = "",
    @SerializedName("show_ranking") val showRanking: Boolean = true,
    @SerializedName("show_schedule") val showSchedule: Boolean = true,
    @SerializedName("show_short_drama") val showShortDrama: Boolean = true,
    @SerializedName("show_discover") val showDiscover: Boolean = true,
    @SerializedName("vip_required") val vipRequired: Boolean = false,
    
    // 界面色彩配置 (Dynamic Colors)
    @SerializedName("tab_selected_color") val tabSelectedColor: String = "#FF9800",
    @SerializedName("schedule_selected_color") val scheduleSelectedColor: String = "#FF5252",
    @SerializedName("filter_btn_color") val filterBtnColor: String = "#2196F3",
    @SerializedName("icon_color") val iconColor: String = "#FF9800",
    @SerializedName("nav_selected_color") val navSelectedColor: String = "#FF9800",
    @SerializedName("profile_icon_color") val profileIconColor: String = "#000000",
    @SerializedName("player_color") val playerColor: String = "#FF9800",
    @SerializedName("detail_icon_color") val detailIconColor: String = "#FF9800",
    
    // 合规与声明 (Policies & Disclaimers)
    @SerializedName("user_agreement") val userAgreement: String? = null,
    @SerializedName("privacy_policy") val privacyPolicy: String? = null,

    // --- Profile Tab 视觉与功能配置 ---
    @SerializedName("show_my_favorites") val showMyFavorites: Boolean = true,
    @SerializedName("show_my_downloads") val showMyDownloads: Boolean = true,
    @SerializedName("show_request_video") val showRequestVideo: Boolean = true,
    @SerializedName("show_message_center") val showMessageCenter: Boolean = true,
    @SerializedName("show_share_promotion") val showSharePromotion: Boolean = true,
    
    @SerializedName("my_favorites_icon_url") val myFavoritesIconUrl: String = "",
    @SerializedName("my_downloads_icon_url") val myDownloadsIconUrl: String = "",
    @SerializedName("request_video_icon_url") val requestVideoIconUrl: String = "",
    @SerializedName("message_center_icon_url") val messageCenterIconUrl: String = "",
    @SerializedName("share_promotion_icon_url") val sharePromotionIconUrl: String = "",

    // --- Home Tab 图标配置 ---
    @SerializedName("home_icon_url") val homeIconUrl: String = "",
    @SerializedName("rank_icon_url") val rankIconUrl: String = "",
    @SerializedName("schedule_icon_url") val scheduleIconUrl: String = "",
    @SerializedName("mine_icon_url") val mineIconUrl: String = "",

    // --- 短剧和发现 Tab 图标配置 ---
    @SerializedName("short_drama_icon_url") val shortDramaIconUrl: String = "",
    @SerializedName("discover_icon_url") val discoverIconUrl: String = "",

    // --- 首页搜索和下载图标配置 ---
    @SerializedName("home_search_icon_url") val homeSearchIconUrl: String = "",
    @SerializedName("home_download_icon_url") val homeDownloadIconUrl: String = "",
    @SerializedName("home_history_icon_url") val homeHistoryIconUrl: String = "",

    // --- 排行页头部背景图配置 ---
    @SerializedName("rank_header_bg_url") val rankHeaderBgUrl: String = "",

    // --- 广告配置（穿山甲广告）---
    // 总开关
    @SerializedName("ad_enabled") val adEnabled: Boolean = true,
    // 穿山甲 App ID
    val pangleAppId: String = "YOUR_PANGLE_APP_ID",
    // 横幅广告（Native Banner）
    @SerializedName("banner_ad_enabled") val bannerAdEnabled: Boolean = true,
    val bannerAdId: String = "YOUR_BANNER_AD_ID",
    // Feed 广告
    @SerializedName("feed_ad_enabled") val feedAdEnabled: Boolean = true,
    val feedAdId: String = "YOUR_FEED_AD_ID",
    // 模板 Feed 广告 ID
    val templateFeedAdId: String = "YOUR_FEED_AD_ID",
    // 插屏广告（Native Interstitial）
    @SerializedName("interstitial_ad_enabled") val interstitialAdEnabled: Boolean = true,
    val interstitialAdId: String = "YOUR_INTERSTITIAL_AD_ID",
    // 激励视频广告（Native Rewarded Video）
    @SerializedName("reward_video_ad_enabled") val rewardVideoAdEnabled: Boolean = true,
    val rewardVideoAdId: String = "YOUR_REWARD_VIDEO_AD_ID",
    // 广告奖励免 VIP 时长
    @SerializedName("reward_video_ad_free_duration") val rewardVideoAdFreeDuration: Int = 0,
    // 开屏广告（Splash）
    @SerializedName("splash_ad_enabled") val splashAdEnabled: Boolean = true,
    val splashAdId: String = "YOUR_SPLASH_AD_ID",
    // 广告频控开关
    @SerializedName("ad_frequency_control") val adFrequencyControl: Boolean = true,
    // 插屏广告最小展示间隔
    @SerializedName("interstitial_min_interval") val interstitialMinInterval: Int = 3,
    // 插屏广告每日最大展示次数
    @SerializedName("interstitial_daily_limit") val interstitialDailyLimit: Int = 8,
    // VIP 用户是否跳过所有广告展示
    @SerializedName("vip_skip_ads") val vipSkipAds: Boolean = true,
    // --- 首页推荐显示配置 ---
    // 推荐列数（默认6）
    @SerializedName("recommend_columns") val recommendColumns: Int = 6,
    // 海报热标文字
    @SerializedName("hot_label_text") val hotLabelText: String = "热门",
    // 是否启用邮箱注册
    @SerializedName("email_register_enabled") val emailRegisterEnabled: Boolean = false,
    // 详情页操作按钮显示控制
    @SerializedName("show_watch_together") val showWatchTogether: Boolean = true,
    @SerializedName("show_favorite_button") val showFavoriteButton: Boolean = true,
    @SerializedName("show_download_button") val showDownloadButton: Boolean = true,
    @SerializedName("show_share_button") val showShareButton: Boolean = true,
    @SerializedName("show_report_button") val showReportButton: Boolean = true,
    // 详情页按钮图标 URL
    @SerializedName("favorite_button_icon_url") val favoriteButtonIconUrl: String = "",
    @SerializedName("favorited_button_icon_url") val favoritedButtonIconUrl: String = "",
    @SerializedName("download_button_icon_url") val downloadButtonIconUrl: String = "",
    @SerializedName("share_button_icon_url") val shareButtonIconUrl: String = "",
    @SerializedName("report_button_icon_url") val reportButtonIconUrl: String = "",
    // ============================================================
    // VIP 与登录提示文字配置
    // ============================================================
    // 未登录提示
    @SerializedName("vip_login_message") val vipLoginMessage: String = "同学请注册登录追番吧",
    @SerializedName("vip_login_button_text") val vipLoginButtonText: String = "立即登录",
    // VIP 购买提示
    @SerializedName("vip_required_message") val vipRequiredMessage: String = "观看此视频需要开通VIP会员",
    @SerializedName("vip_purchase_button_text") val vipPurchaseButtonText: String = "开通VIP",
    // 广告奖励提示
    @SerializedName("vip_reward_video_message") val vipRewardVideoMessage: String = "观看广告免费获得{duration}VIP权限\n或直接购买VIP享受更多特权",
    @SerializedName("vip_free_get_button_text") val vipFreeGetButtonText: String = "免费获取VIP",
    @SerializedName("vip_purchase_button_text_secondary") val vipPurchaseButtonTextSecondary: String = "购买VIP",
    // 广告解锁弹窗标题与副标题
    @SerializedName("vip_reward_dialog_title") val vipRewardDialogTitle: String = "您需要观看一条广告后才能观影",
    @SerializedName("vip_reward_dialog_subtitle") val vipRewardDialogSubtitle: String = "观看30秒广告支持我们，{duration}内免除所有广告",
    // VIP 会员组 ID 列表
    @SerializedName("vip_group_ids") val vipGroupIds: List<Int> = listOf(3)
)
