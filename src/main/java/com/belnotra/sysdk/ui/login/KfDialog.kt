package com.belnotra.sysdk.ui.login

import android.os.Bundle
import android.widget.TextView
import com.belnotra.sysdk.common.Config
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.AppUtils

/**
 * 联系客服: the customer-service QQ and phone. It opens over whichever dialog asked for it and
 * closing it leaves that dialog as it was.
 */
class KfDialog : BaseDialog() {

    companion object {
        private const val KEY_FROM_FLOAT = "key_from_float"

        /**
         * fromFloat: opened from the floating menu or a game screen rather than from the login
         * dialogs
         */
        fun newInstance(fromFloat: Boolean): KfDialog {
            val args = Bundle()
            args.putBoolean(KEY_FROM_FLOAT, fromFloat)
            val dialog = KfDialog()
            dialog.arguments = args
            return dialog
        }
    }

    override fun getLayoutName(): String = "mw_kf"

    override fun initView() {
        val qq = Config.initEntity?.kf_qq
        val phone = Config.initEntity?.kf_phone
        // "暂无" is shown when the server sent no value or init has not returned.
        findView<TextView>("mw_tv_qq").text = if (qq.isNullOrEmpty()) "暂无" else qq
        findView<TextView>("mw_tv_phone").text = if (phone.isNullOrEmpty()) "暂无" else phone
    }

    override fun initData() {
    }

    override fun initListener() {
        // The default onBackPressed only dismisses this dialog, so the dialog beneath is left
        // alone.
        setClickListener("mw_iv_close") { onBackPressed() }
        setClickListener("mw_ll_qq") {
            // Read again at each click, so data from an init that returned later is used.
            val qq = Config.initEntity?.kf_qq
            if (qq.isNullOrEmpty()) {
                showToast("暂无客服QQ")
            } else {
                AppUtils.toQQChat(mActivity, qq)
            }
        }
    }
}
