package com.belnotra.sysdk.manager;

import com.belnotra.sysdk.entity.UserInfoData;

/**
 * The logged-in user, set at login and cleared at logout.
 */
public class UserInfoManager {
    /**
     * A plain static field with no lock; readers see whatever was last stored.
     */
    public static UserInfoData sUserInfoData;
}
