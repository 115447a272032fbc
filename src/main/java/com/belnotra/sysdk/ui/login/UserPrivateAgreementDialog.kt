package com.belnotra.sysdk.ui.login

import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.PreferencesHelper

/**
 * Asked on the first run: the game goes on only once the player agrees, and the answer is kept.
 */
class UserPrivateAgreementDialog : BaseDialog() {

    private var mOKClickListener: (() -> Unit)? = null

    override fun getLayoutName(): String = "mw_user_private_agreement"

    /**
     * Back is ignored, so the player has to pick agree or disagree.
     */
    override fun getCancelAble(): Boolean = false

    override fun initView() {
    }

    override fun initData() {
    }

    override fun initListener() {
        setClickListener("mw_tv_user_agreement") { DialogUtils.showUserAgreementDialog(mActivity, 1) }
        setClickListener("mw_tv_private_agreement") { DialogUtils.showUserAgreementDialog(mActivity, 2) }
        setClickListener("mw_tv_agree") {
            // Saved before the callback runs, so code in the callback finds the agreement already
            // recorded.
            PreferencesHelper.setAgreePrivate()
            dismissAllowingStateLoss()
            // Runs after the dismiss. With no listener set, agreeing only saves the answer.
            mOKClickListener?.invoke()
        }
        // without agreement the SDK stays uninitialised
        setClickListener("mw_tv_disagree") { dismissAllowingStateLoss() }
    }

    fun setOKClickListener(listener: () -> Unit) {
        mOKClickListener = listener
    }
}
