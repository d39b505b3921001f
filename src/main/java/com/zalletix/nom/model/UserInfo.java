package com.zalletix.nom.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 服务器返回的用户信息（含会员套餐列表）。
 */
public class UserInfo {
    private int id;
    private String username;
    private String nickname;
    private String avatar;
    private int points;
    @SerializedName("vip_expire")
    private String vipExpire;
    @SerializedName("group_id")
    private int groupId;
    @SerializedName("group_name")
    private String groupName;
    @SerializedName("group_display_name")
    private String groupDisplayName;
    @SerializedName("group_icon")
    private String groupIcon;
    private List<MembershipPackage> packages;

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getPoints() {
        return points;
    }

    public String getVipExpire() {
        return vipExpire == null ? "" : vipExpire;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupDisplayName() {
        return groupDisplayName;
    }

    public String getGroupIcon() {
        return groupIcon;
    }

    public List<MembershipPackage> getPackages() {
        return packages;
    }
}
