/*
 * On success the game receives the UserInfo; a cancel carries nothing.
 */
package com.belnotra.sysdk.callback;

import com.belnotra.sysdk.entity.UserInfo;

public interface LoginCallback {
    void onLoginSuccess(UserInfo userInfo);

    void onLoginCancel();
}
