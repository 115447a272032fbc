/*
 * Lets a player change an existing password by entering the old one and the new one. Each field
 * has its own visibility flag and eye icon, and both go through togglePwd. OK requires a non-empty
 * old password and a new one that passes checkPwdLegal, then calls modifyPwd. On success it copies
 * the new password into the local UserInfoDao store when a uid and read-storage permission exist,
 * then returns to AccountDialog.
 */
package com.belnotra.sysdk.ui.user

import android.widget.EditText
import android.widget.ImageView
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.database.UserInfoDao
import com.belnotra.sysdk.ext.changeVisible
import com.belnotra.sysdk.ext.checkPwdLegal
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.PermissionUtils
import com.belnotra.sysdk.utils.ResourceUtils

/**
 * Changes the password of an account that has one: the old password and the new.
 */
class ModifyPwdDialog : BaseDialog() {

    private val mEtOldPwd by lazy { findView("mw_et_old_pwd") as EditText }
    private val mEtNewPwd by lazy { findView("mw_et_new_pwd") as EditText }
    private var mOldPwdVisibility = false
    /**
     * The flags are separate, so toggling one field leaves the other as it is.
     */
    private var mNewPwdVisibility = false

    override fun getLayoutName(): String = "mw_modify_pwd"

    override fun initView() {
    }

    override fun initListener() {
        setClickListener("mw_iv_back") { onBackPressed() }
        // Closes without reopening AccountDialog.
        setClickListener("mw_tv_dismiss") { dismissAllowingStateLoss() }
        setClickListener("mw_tv_ok") { modifyPwd() }
        setClickListener("mw_iv_old_pwd_visible") {
            mOldPwdVisibility = !mOldPwdVisibility
            togglePwd(mEtOldPwd, it as ImageView, mOldPwdVisibility)
        }
        setClickListener("mw_iv_new_pwd_visible") {
            mNewPwdVisibility = !mNewPwdVisibility
            togglePwd(mEtNewPwd, it as ImageView, mNewPwdVisibility)
        }
    }

    override fun initData() {
    }

    private fun togglePwd(editText: EditText, eye: ImageView, visible: Boolean) {
        editText.changeVisible(visible)
        eye.setImageResource(ResourceUtils.getDrawableId(mActivity, if (visible) "mw_ic_pwd_visible" else "mw_ic_pwd_invisible"))
        // Keeps the cursor at the end after the transformation changes.
        editText.setSelection(editText.length())
    }

    private fun modifyPwd() {
        val oldPwd = mEtOldPwd.text.toString().trim()
        // Only emptiness is checked here; whether the old password is right is left to the server.
        if (oldPwd.isEmpty()) {
            showToast("请输入原密码")
            return
        }
        val newPwd = mEtNewPwd.text.toString().trim()
        if (!newPwd.checkPwdLegal(mActivity)) return

        request(RetrofitClient.api.modifyPwd(oldPwd, newPwd)) {
            val uid = UserHelper.getUserInfo()?.uid
            // Without a uid or read-storage permission, only the server side changes.
            if (uid != null && PermissionUtils.hasReadStoragePermission(mActivity)) {
                val userInfoDao = UserInfoDao(mActivity)
                userInfoDao.updatePwd(uid, newPwd)
                userInfoDao.closeDataBase()
            }
            showToast("密码修改成功")
            onBackPressed()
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
