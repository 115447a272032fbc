package com.belnotra.sysdk.ui.user

import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.database.UserInfoDao
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.main.BelnoTraGame
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.PermissionUtils

/**
 * Account cancellation, opened from the account centre: the layout explains that it is final;
 * once confirmed and accepted by the server the account leaves this device and the player is
 * logged out.
 */
class FloatAccountSafeDialog : BaseDialog() {

    override fun getLayoutName(): String = "mw_float_account_safe"

    override fun initView() {
    }

    override fun initListener() {
        setClickListener("mw_iv_back") { onBackPressed() }
        // Closes without reopening the account centre; back reopens it.
        setClickListener("mw_tv_dismiss") { dismissAllowingStateLoss() }
        setClickListener("mw_tv_confirm") {
            // A second confirmation is required. Its dialog closes before the request starts.
            DialogUtils.showCommonDialog(
                mActivity, "注销账号", "注销后账号及其小号、游戏数据将无法恢复，确认注销?",
                confirmListener = { _, dialog ->
                    dialog.dismissAllowingStateLoss()
                    cancelAccount()
                })
        }
    }

    override fun initData() {
    }

    private fun cancelAccount() {
        // Read before the request. An empty name skips the local delete.
        val username = UserHelper.getUserInfo()?.username ?: ""
        request(RetrofitClient.api.cancelAccount()) {
            if (username.isNotEmpty() && PermissionUtils.hasReadStoragePermission(mActivity)) {
                val userInfoDao = UserInfoDao(mActivity)
                userInfoDao.deleteByName(username)
                userInfoDao.closeDataBase()
            }
            showToast("账号已注销")
            // Dismissed before switchAccount runs.
            dismissAllowingStateLoss()
            // forgets the player, closes the float view and dialogs, and tells the game
            BelnoTraGame.switchAccount()
        }
    }

    /**
     * Back returns to the account centre.
     */
    override fun onBackPressed() {
        AccountDialog().show(mActivity)
        super.onBackPressed()
    }
}
