/*
 * Shows the username-and-password login dialog on top of BaseDialog, which calls initView,
 * initListener and initData in that order. initView hides the drop-down and its arrow, and
 * initData shows them again when saved accounts exist and storage permission is held. login checks
 * the fields, signs them with MD5 and calls the server through request. On success the account is
 * recorded and saved, and the dialog hands over to the login-success dialog.
 */
package com.belnotra.sysdk.ui.login

import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import com.belnotra.sysdk.callback.CallbackManager
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.database.UserInfoDao
import com.belnotra.sysdk.entity.BaseResp
import com.belnotra.sysdk.entity.UserInfoDaoEntity
import com.belnotra.sysdk.ext.changeVisible
import com.belnotra.sysdk.ext.gone
import com.belnotra.sysdk.ext.visible
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.ui.adapter.UsernameListAdapter
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.DeviceConstant
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.MD5Util
import com.belnotra.sysdk.utils.PermissionUtils
import com.belnotra.sysdk.utils.ResourceUtils

/**
 * 账号登录: username and password, with the accounts saved on this device in a drop-down.
 * Closing it reports the login as cancelled.
 */
class LoginDialog : BaseDialog() {

    /**
     * Views are looked up on first use, after onCreateView has set the root view. Touching one
     * earlier fails, since mRootView is still unset.
     */
    private val mEtUsername by lazy { findView<EditText>("mw_et_username") }
    private val mEtPwd by lazy { findView<EditText>("mw_et_pwd") }
    private val mIvMoreUsername by lazy { findView<ImageView>("mw_iv_more_username") }
    private val mLvUsername by lazy { findView<ListView>("mw_lv_username") }
    /**
     * The same list object is passed to UsernameListAdapter, so a tapped position indexes this
     * list directly.
     */
    private val mUserList = ArrayList<UserInfoDaoEntity>()
    private var mPwdVisibility = false
    /**
     * Tracks whether the drop-down is open, so the arrow button toggles it.
     */
    private var mListShowing = false

    override fun getLayoutName(): String = "mw_login"

    override fun initView() {
        mLvUsername.gone()
        mIvMoreUsername.gone()
    }

    override fun initListener() {
        setClickListener("mw_iv_close") { onBackPressed() }
        setClickListener("mw_tv_kf") { DialogUtils.showKfDialog(mActivity) }
        setClickListener("mw_tv_login") { login() }
        // The next dialog is shown and this one dismissed directly, not through onBackPressed, so
        // moving to register or forgotten password reports no cancel.
        setClickListener("mw_tv_to_register") {
            UsernameRegisterDialog().show(mActivity)
            dismissAllowingStateLoss()
        }
        setClickListener("mw_tv_forget_pwd") {
            ForgetPwdDialog().show(mActivity)
            dismissAllowingStateLoss()
        }
        setClickListener("mw_iv_pwd_visible") {
            // Toggles the password's visibility, swaps the eye icon and puts the cursor back at
            // the end of the text.
            mPwdVisibility = !mPwdVisibility
            mEtPwd.changeVisible(mPwdVisibility)
            (it as ImageView).setImageResource(ResourceUtils.getDrawableId(mActivity, if (mPwdVisibility) "mw_ic_pwd_visible" else "mw_ic_pwd_invisible"))
            mEtPwd.setSelection(mEtPwd.length())
        }
        mIvMoreUsername.setOnClickListener { showUsernameList(!mListShowing) }
        mLvUsername.setOnItemClickListener { _, _, position, _ ->
            fillAccount(mUserList[position])
            showUsernameList(false)
        }
    }

    override fun initData() {
        // Without storage permission no saved accounts are read, so both fields start blank and
        // the arrow stays hidden.
        if (!PermissionUtils.hasReadStoragePermission(mActivity)) {
            return
        }
        val userInfoDao = UserInfoDao(mActivity)
        mUserList.addAll(userInfoDao.userInfoList)
        // The DAO is opened and closed within this call and is not kept for the dialog's life.
        userInfoDao.closeDataBase()
        if (mUserList.isEmpty()) {
            return
        }
        // the list is newest first; the newest account is the one filled in, and the adapter
        // does not offer to delete it
        fillAccount(mUserList[0])
        mIvMoreUsername.visible()
        // When the adapter reports every account deleted, the drop-down closes and its arrow
        // hides. The filled-in fields are left as they are.
        mLvUsername.adapter = UsernameListAdapter(mActivity, mUserList, UsernameListAdapter.OnDeleteAllListener {
            showUsernameList(false)
            mIvMoreUsername.gone()
        })
    }

    /**
     * Fills both fields from a saved account and moves the username cursor to its end.
     */
    private fun fillAccount(entity: UserInfoDaoEntity) {
        mEtUsername.setText(entity.username)
        mEtUsername.setSelection(mEtUsername.length())
        mEtPwd.setText(entity.pwd)
    }

    private fun showUsernameList(show: Boolean) {
        mListShowing = show
        if (show) mLvUsername.visible() else mLvUsername.gone()
        mIvMoreUsername.setImageResource(ResourceUtils.getDrawableId(mActivity, if (show) "mw_ic_arrow_coupon_gray_up" else "mw_ic_arrow_coupon_gray_down"))
    }

    private fun login() {
        val username = mEtUsername.text.toString().trim()
        // Both fields are trimmed, and the trimmed values are the ones signed, sent and saved.
        if (username.isEmpty()) {
            showToast("请输入账号")
            return
        }
        val pwd = mEtPwd.text.toString().trim()
        if (pwd.isEmpty()) {
            showToast("请输入密码")
            return
        }
        // The sign is the MD5 of the fields in this fixed order, with system fixed at 1 and the
        // client key appended with no separator. Any change of order or spelling changes the hash.
        val loginSign = MD5Util.getMD5(
            "username=${username}&password=${pwd}&appid=${SdkConstants.APP_ID}&channel=${SdkConstants.getChannelId()}&system=1&machine_code=${DeviceConstant.getMachine_code()}${SdkConstants.CLIENT_KEY}"
        )
        // showToast is off, so only this error handler reports failures. A LOGIN_NOTICE code
        // closes this dialog and opens a notice with the server's message; any other code shows
        // its message as a toast.
        request(
            RetrofitClient.api.login(username, pwd, loginSign),
            error = {
                if (it.code == BaseResp.LOGIN_NOTICE) {
                    // the server's notice ends this login; the notice reports the cancel
                    dismissAllowingStateLoss()
                    CustomNoticeDialog.newInstance(it.msg).show(mActivity)
                } else {
                    showToast(it.msg)
                }
            },
            showToast = false
        ) {
            // The user is recorded first. The account and its typed password go into the device
            // database only when storage permission is held, so later login dialogs can fill it
            // in.
            UserHelper.loginSuccess(it)
            if (PermissionUtils.hasReadStoragePermission(mActivity)) {
                val userInfoDao = UserInfoDao(mActivity)
                userInfoDao.insert(UserInfoDaoEntity(it).apply {
                    this.username = username
                    this.pwd = pwd
                })
                userInfoDao.closeDataBase()
            }
            // This dismissal bypasses onBackPressed, so a successful login reports no cancel.
            dismissAllowingStateLoss()
            DialogUtils.showLoginSuccessDialog(mActivity)
        }
    }

    /**
     * The close button and the back key of this cancelable dialog both come here, so each reports
     * onLoginCancel to the registered login callback, if there is one.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        CallbackManager.getInstance().loginCallback?.onLoginCancel()
    }
}
