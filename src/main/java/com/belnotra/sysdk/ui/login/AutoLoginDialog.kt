/*
 * Signs the player back in without input, then hands over to the login-success dialog. initData
 * picks one of two routes. If a stored auth token and user id exist, they go to the token
 * endpoint. Otherwise the last account saved in the local database logs in with its stored
 * username and password. With no saved account, it goes straight to the normal login dialog. A
 * countdown label and a minimum three-second display run alongside the request, and any failure
 * shows the server message and falls back to the login dialog.
 */
package com.belnotra.sysdk.ui.login

import android.os.CountDownTimer
import android.os.Handler
import android.widget.TextView
import com.belnotra.sysdk.common.Config
import com.belnotra.sysdk.common.constant.Constant
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.database.UserInfoDao
import com.belnotra.sysdk.entity.UserInfo
import com.belnotra.sysdk.entity.UserInfoDaoEntity
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.DeviceConstant
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.LogUtils
import com.belnotra.sysdk.utils.MD5Util
import com.belnotra.sysdk.utils.PreferencesHelper

class AutoLoginDialog : BaseDialog() {

    private val mTvSwitchAccount by lazy { findView<TextView>("mw_tv_switch_account") }
    private var mLoginStartTimestamp: Long = 0
    /**
     * Counts 3500 ms in 1000 ms steps. Integer division shows 3, 2, 1, 0 as the remaining time
     * drops; for example, 2499 ms shows 2.
     */
    private val mCountDownTimer = object : CountDownTimer(3500, 1000) {
        override fun onFinish() {
            mTvSwitchAccount.text = "切换账号(0)"
        }

        override fun onTick(ms: Long) {
            mTvSwitchAccount.text = "切换账号(${ms / 1000})"
        }
    }

    /**
     * Holds the delayed handoff posted by processLoginSuccess. It is cleared on switch and on
     * destroy, so the handoff cannot run after either.
     */
    private val mHandler = Handler()

    override fun getLayoutName(): String {
        return "mw_auto_login"
    }

    override fun getDialogWidth(): Int {
        return (SdkConstants.getScreenWidth() * 0.85f).toInt()
    }

    override fun getCancelAble(): Boolean {
        return false
    }

    override fun initView() {

    }

    override fun initListener() {
        setClickListener("mw_tv_switch_account") {
            // Drops any pending delayed success, so a login finishing in the background cannot
            // open the success dialog after the user chose to switch accounts.
            mHandler.removeCallbacksAndMessages(null)
            DialogUtils.showLoginDialog(mActivity)
            dismiss()
        }
    }

    override fun initData() {
        val loginToken = PreferencesHelper.getAuthLoginToken()
        val loginUserId = PreferencesHelper.getAuthLoginUserId()
        if (loginToken.isNotEmpty() && loginUserId.isNotEmpty()) {
            mCountDownTimer.start()
            // Start time used by processLoginSuccess to enforce the minimum display time.
            mLoginStartTimestamp = System.currentTimeMillis()
            val userInfoDao = UserInfoDao(mActivity)
            val lastUserInfo = userInfoDao.lastLoginUserInfo
            if (null != lastUserInfo) {
                val tvUserName = findView<TextView>("mw_tv_username")
                tvUserName.text = lastUserInfo.username
                val signature =
                    "appid=${SdkConstants.APP_ID}&uid=${loginUserId}&token=${loginToken}&machine_code=${DeviceConstant.getMachine_code()}${SdkConstants.CLIENT_KEY}"
                request(
                    RetrofitClient.api.authLogin(
                        loginUserId, loginToken, MD5Util.md5(signature)
                    ), { processLoginError(it.msg) }, false,
                    success = {
                        processLoginSuccess(it, it.username, lastUserInfo.pwd)
                    }
                )
            } else {
                toLoginDialog()
            }
            // This close runs before the response arrives, so the success path opens its own DAO
            // instead of reusing this one.
            userInfoDao.closeDataBase()
        } else {
            val userInfoDao = UserInfoDao(mActivity)
            val dbUserInfo = userInfoDao.lastLoginUserInfo
            LogUtils.i("lastLoginUserInfo:" + dbUserInfo?.username)
            if (null != dbUserInfo) {
                mCountDownTimer.start()
                mLoginStartTimestamp = System.currentTimeMillis()
                val tvUserName = findView<TextView>("mw_tv_username")
                tvUserName.text = dbUserInfo.username
                val loginSign = MD5Util.getMD5(
                    "username=${dbUserInfo.username}&password=${dbUserInfo.pwd}&appid=${SdkConstants.APP_ID}&channel=${SdkConstants.getChannelId()}&system=1&machine_code=${DeviceConstant.getMachine_code()}${SdkConstants.CLIENT_KEY}"
                )
                request(
                    RetrofitClient.api.login(
                        dbUserInfo.username, dbUserInfo.pwd, loginSign
                    ), { processLoginError(it.msg) }, false,
                    success = {
                        processLoginSuccess(it, dbUserInfo.username, dbUserInfo.pwd)
                    }
                )
            } else {
                toLoginDialog()
            }
            userInfoDao.closeDataBase()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mHandler.removeCallbacksAndMessages(null)
        mCountDownTimer.cancel()
    }

    // Keeps the auto-login dialog on screen for at least 3 seconds before moving on
    internal fun processLoginSuccess(userInfo: UserInfo, dbUserName: String, pwd: String) {
        // For example, a response after 1200 ms posts the handoff with a 1800 ms delay; at 3000 ms
        // or more it runs at once.
        val loadingTime = System.currentTimeMillis() - mLoginStartTimestamp
        if (loadingTime < 3000) {
            mHandler.postDelayed({
                loginSuccessToNextDialog(userInfo, dbUserName, pwd)
            }, 3000 - loadingTime)
        } else {
            loginSuccessToNextDialog(userInfo, dbUserName, pwd)
        }
    }

    private fun loginSuccessToNextDialog(userInfo: UserInfo, dbUserName: String, pwd: String) {
        UserHelper.loginSuccess(userInfo)
        val userInfoDao = UserInfoDao(mActivity)
        val entity = UserInfoDaoEntity(userInfo)
        // Overwrites the entity's name and password with the credentials just used, so the next
        // auto login reads them back from the database.
        entity.username = dbUserName
        entity.pwd = pwd
        userInfoDao.insert(entity)
        userInfoDao.closeDataBase()
        dismissAllowingStateLoss()
        // Falls back to 1 when no init entity exists. The logged figure is this value times 3600,
        // so 1 logs 3600.
        val tryPlayDuration = Config.getInitEntity()?.try_play_duration ?: 1f
        LogUtils.i("tryPlayDuration:" + tryPlayDuration * 60f * 60f)
        DialogUtils.showLoginSuccessDialog(mActivity)
        // The auto-login flag is cleared only after a successful handoff; the error path leaves it
        // unchanged.
        Constant.IS_AUTO_LOGIN = false
    }

    private fun processLoginError(msg: String) {
        showToast(msg)
        toLoginDialog()
    }

    private fun toLoginDialog() {
        DialogUtils.showLoginDialog(mActivity)
        dismissAllowingStateLoss()
    }
}
