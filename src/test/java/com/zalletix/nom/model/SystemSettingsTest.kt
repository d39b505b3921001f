/*
 * Reads SystemSettings from JSON with Gson and compares whole objects. A full server payload maps
 * each snake_case key onto its field, and missing keys keep the constructor defaults.
 */
package com.zalletix.nom.model

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class SystemSettingsTest {
    private fun read(json: String) = Gson().fromJson(json, SystemSettings::class.java)

    @Test
    fun serverJsonFillsTheSettings() {
        // unknown_key has no matching field and must be ignored.
        val json = """{"discover_url":"https://d.example/","show_ranking":false,"vip_required":true,
            "tab_selected_color":"#123456","user_agreement":"协议","show_my_downloads":false,
            "home_icon_url":"https://i.example/h.png","ad_enabled":false,"reward_video_ad_free_duration":30,
            "interstitial_daily_limit":2,"recommend_columns":3,"hot_label_text":"新",
            "vip_login_message":"请登录","vip_group_ids":[3,5],"unknown_key":1}"""
        assertEquals(SystemSettings(discoverUrl = "https://d.example/", showRanking = false, vipRequired = true,
            tabSelectedColor = "#123456", userAgreement = "协议", showMyDownloads = false,
            homeIconUrl = "https://i.example/h.png", adEnabled = false, rewardVideoAdFreeDuration = 30,
            interstitialDailyLimit = 2, recommendColumns = 3, hotLabelText = "新", vipLoginMessage = "请登录",
            vipGroupIds = listOf(3, 5)), read(json))
    }

    @Test
    fun missingKeysKeepTheirDefaults() {
        // An empty object must equal the no-argument SystemSettings, so parsing keeps each
        // default.
        val none = read("{}")
        assertEquals(SystemSettings(), none)
        // Spot checks of single defaults, including a field whose default is null.
        assertEquals(listOf(true, "#FF9800", null, 6, "热门", listOf(3)),
            listOf(none.showRanking, none.iconColor, none.privacyPolicy, none.recommendColumns, none.hotLabelText,
                none.vipGroupIds))
        // only the snake_case names are read
        assertEquals(SystemSettings(showSchedule = false), read("""{"show_schedule":false,"showRanking":false}"""))
    }
}
