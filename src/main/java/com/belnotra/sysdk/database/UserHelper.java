package com.belnotra.sysdk.database;

import com.belnotra.sysdk.common.constant.Constant;
import com.belnotra.sysdk.entity.SmallUserInfoEntity;
import com.belnotra.sysdk.entity.UserInfo;
import com.belnotra.sysdk.entity.UserInfoData;
import com.belnotra.sysdk.manager.UserInfoManager;
import com.belnotra.sysdk.utils.PreferencesHelper;

/**
 * The logged-in account and the small account picked for this game.
 */
public class UserHelper {
    /**
     * Both are null when nobody is logged in. currentUid and currentToken in ApiService then send
     * "".
     */
    public static UserInfo userInfo;
    public static SmallUserInfoEntity smallUserInfo;

    public static UserInfo getUserInfo() {
        return userInfo;
    }

    public static SmallUserInfoEntity getSmallUserInfo() {
        return smallUserInfo;
    }

    public static void setSmallUserInfo(SmallUserInfoEntity info) {
        smallUserInfo = info;
    }

    /**
     * Keeps the account and saves its uid and token, which the next auto-login sends.
     */
    public static void loginSuccess(UserInfo info) {
        userInfo = info;
        // A new login drops the small account, so an earlier app_uid is never sent with the new
        // uid.
        smallUserInfo = null;
        UserInfoManager.sUserInfoData = new UserInfoData(info);
        // Only has_password 1 counts as having a password; any other value sets HAS_SET_PWD false.
        Constant.INSTANCE.setHAS_SET_PWD(info.getHas_password() == 1);
        PreferencesHelper.setAuthLogin(info.getUid(), info.getToken());
    }

    /**
     * Forgets the account, and its saved token, so the next login asks again.
     */
    public static void logout() {
        userInfo = null;
        smallUserInfo = null;
        UserInfoManager.sUserInfoData = null;
        PreferencesHelper.setAuthLogin("", "");
    }
}
