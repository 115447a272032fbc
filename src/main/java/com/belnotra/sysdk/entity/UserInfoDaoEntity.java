/*
 * An account row for the local database, with one getter and setter per field. The UserInfo
 * constructor copies uid, username, nick_name, mobile and token, takes the channel from
 * SdkConstants.getChannelId() and stamps lastLoginTime with the current time. UserInfo has no
 * password, so pwd stays null until setPwd is called. The no-argument constructor leaves every
 * field null.
 */
package com.belnotra.sysdk.entity;

import com.belnotra.sysdk.common.java.SdkConstants;

/**
 * An account kept in the local database.
 */
public class UserInfoDaoEntity {
    private String userid;
    private String username;
    private String nickname;
    private String pwd;
    private String mobile;
    private String token;
    private String channelId;
    /** epoch milliseconds as text */
    private String lastLoginTime;

    public UserInfoDaoEntity() {
    }

    public UserInfoDaoEntity(UserInfo userInfo) {
        userid = userInfo.getUid();
        username = userInfo.getUsername();
        nickname = userInfo.getNick_name();
        mobile = userInfo.getMobile();
        token = userInfo.getToken();
        channelId = SdkConstants.getChannelId();
        // The timestamp is stored as a decimal string, such as a 13-digit value like
        // "1700000000000". Comparing two such strings as text orders them by time only while they
        // have the same number of digits.
        lastLoginTime = String.valueOf(System.currentTimeMillis());
    }

    public String getUserid() { return userid; }
    public void setUserid(String userid) { this.userid = userid; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public String getPwd() { return pwd; }
    public void setPwd(String pwd) { this.pwd = pwd; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getChannelId() { return channelId; }
    public void setChannelId(String channelId) { this.channelId = channelId; }
    public String getLastLoginTime() { return lastLoginTime; }
    public void setLastLoginTime(String lastLoginTime) { this.lastLoginTime = lastLoginTime; }
}
