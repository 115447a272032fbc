/*
 * Verifies the player's real name with a name and an ID number. The type, the cancelable flag and
 * an optional small account all come from the arguments and are read lazily. The type picks the
 * tip text, and the cancelable flag hides the close icon. On confirm, both fields are checked and
 * realName is sent. On success the local status is updated, try-play is released, and the dialog
 * closes.
 */
package com.belnotra.sysdk.ui.real_name

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.entity.SmallUsername
import com.belnotra.sysdk.ext.gone
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.manager.TryPlayManager
import com.belnotra.sysdk.ui.base.BaseDialog

/**
 * 实名认证: name and ID number. type 1 from the account centre or the small-account choice, 2 at
 * the end of try-play, 3 before a platform-coin pay. A dialog that is not cancelable has no close control and ignores back.
 */
class RealNameDialog : BaseDialog() {

    private val mEtName by lazy { findView<EditText>("mw_et_name") }
    private val mEtIdCard by lazy { findView<EditText>("mw_et_id_card") }

    /**
     * May be null; realName then falls back to the current small account.
     */
    private val mSmallUsername by lazy {
        @Suppress("DEPRECATION")
        arguments?.getSerializable(KEY_SMALL_USERNAME) as? SmallUsername
    }
    private val mType by lazy { arguments?.getInt(KEY_TYPE, 1) ?: 1 }
    /**
     * A missing flag means cancelable; getCancelAble returns this same value.
     */
    private val mCancelable by lazy { arguments?.getBoolean(KEY_CANCELABLE, true) ?: true }

    companion object {
        private const val KEY_SMALL_USERNAME = "key_small_username"
        private const val KEY_TYPE = "key_type"
        private const val KEY_CANCELABLE = "key_cancelable"

        fun newInstance(smallUsername: SmallUsername?, type: Int, cancelable: Boolean): RealNameDialog {
            val args = Bundle()
            args.putSerializable(KEY_SMALL_USERNAME, smallUsername)
            args.putInt(KEY_TYPE, type)
            args.putBoolean(KEY_CANCELABLE, cancelable)
            val dialog = RealNameDialog()
            dialog.arguments = args
            return dialog
        }
    }

    override fun getLayoutName(): String = "mw_real_name"

    override fun getCancelAble(): Boolean = mCancelable

    override fun initView() {
        // Types 2 and 3 have their own tip; 1 and any other value get the general one.
        findView<TextView>("mw_tv_tips").text = when (mType) {
            2 -> "试玩时间已结束，根据国家规定，需要完成实名认证才能继续游戏。"
            3 -> "根据国家规定，充值前需要完成实名认证。"
            else -> "根据国家规定，游戏用户需要进行实名认证。"
        }
        if (!mCancelable) {
            // Hiding the close icon means an uncancelable dialog can only be left by a successful
            // check.
            findView("mw_iv_close").gone()
        }
    }

    override fun initData() {
    }

    override fun initListener() {
        setClickListener("mw_iv_close") { onBackPressed() }
        setClickListener("mw_tv_confirm") { realName() }
    }

    private fun realName() {
        val name = mEtName.text.toString().trim()
        if (name.isEmpty()) {
            showToast("请输入真实姓名")
            return
        }
        val idCard = mEtIdCard.text.toString().trim()
        if (idCard.isEmpty()) {
            showToast("请输入身份证号")
            return
        }
        // Uses the passed small account, then the one stored in UserHelper, then an empty string.
        val appUid = mSmallUsername?.app_uid ?: UserHelper.getSmallUserInfo()?.app_uid ?: ""
        request(RetrofitClient.api.realName(appUid, name, idCard)) {
            // The cached user info is updated locally, so nothing has to be fetched again.
            UserHelper.getUserInfo()?.real_name_status = 0
            // verified: the try-play countdown ends here
            TryPlayManager.release()
            showToast("实名认证成功")
            dismissAllowingStateLoss()
        }
    }
}
