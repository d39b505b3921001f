package com.zalletix.nom.model;

/**
 * 本地登录用户信息，由UserSession以JSON形式保存。endTime为VIP到期时间（秒）。
 */
public class UserModel {
    private int userId;
    private String username;
    private String nickname;
    private String portrait;
    private int points;
    private long endTime;
    private int groupId;
    private String groupName;
    private String groupDisplayName;
    private String groupIcon;
    private String token;

    public UserModel(int userId, String username, String nickname, String portrait, int points,
                     long endTime, int groupId, String groupName, String groupDisplayName,
                     String groupIcon, String token) {
        this.userId = userId;
        this.username = username;
        this.nickname = nickname;
        this.portrait = portrait;
        this.points = points;
        this.endTime = endTime;
        this.groupId = groupId;
        this.groupName = groupName;
        this.groupDisplayName = groupDisplayName;
        this.groupIcon = groupIcon;
        this.token = token;
    }

    public int getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPortrait() {
        return portrait;
    }

    public int getPoints() {
        return points;
    }

    public long getEndTime() {
        return endTime;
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

    public String getToken() {
        return token;
    }
}
