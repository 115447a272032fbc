/*
 * Shows the logged-in username in a narrow, non-cancelable dialog near the top of the screen. It
 * dismisses itself after 2000 ms, and that dismissal opens the small username dialog. Destroying
 * the dialog first removes the pending dismiss.
 */
package com.belnotra.sysdk.ui.login

import android.os.Handler
import android.view.Gravity
import android.widget.TextView
import com.belnotra.sysdk.common.java.ContextProvider
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.ResourceUtils
import com.belnotra.sysdk.utils.ScreenUtils

class LoginSuccessDialog : BaseDialog() {
    /**
     * A no-argument Handler binds to the Looper of the thread that creates the dialog.
     */
    private val mHandler = Handler()
    private val mAutoDismiss = Runnable { dismissAllowingStateLoss() }

    override fun getLayoutName(): String = "mw_login_success"

    override fun initView() {
        val tvUsername = findView("mw_tv_username") as TextView
        // If there is no stored user, the text is set to null and shows empty.
        tvUsername.text = UserHelper.getUserInfo()?.username
    }

    override fun initData() {
        // Auto-dismisses after 2000 ms, unless the dialog is destroyed first; uses the state-loss
        // variant because the host may already be stopped by then.
        mHandler.postDelayed(mAutoDismiss, 2000)
    }

    override fun onDestroy() {
        mHandler.removeCallbacks(mAutoDismiss)
        super.onDestroy()
    }

    override fun initListener() {

    }

    override fun dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss()
        // The timed dismissal chains to the small username dialog here; a plain dismiss() does not
        // pass through this override.
        DialogUtils.showSmallUsernameDialog(mActivity)
    }

    override fun onStart() {
        super.onStart()
        // With no window, the animation and position are left at their defaults.
        val window = dialog.window ?: return
        window.setWindowAnimations(ResourceUtils.getStyleId(mActivity, "mw_style_login_success"))
        val attr = window.attributes
        attr.gravity = Gravity.TOP
        // Offsets the dialog from the top by 5% of the screen height, e.g. 2000 px gives y = 100.
        attr.y = (ScreenUtils.getScreenHeight(mActivity) * 0.05f).toInt()
        window.attributes = attr
    }

    override fun getDialogWidth(): Int = ScreenUtils.dp2px(ContextProvider.context, 180f)
    override fun getCancelAble(): Boolean = false
}
