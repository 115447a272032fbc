/*
 * Tells the player the game has stopped operating and offers two exits: quitting the game, or
 * moving to a separate app identified by package name. If that app is installed, it is launched
 * with an extra marking the launch as coming from this notice. Otherwise a common dialog offers
 * the download. The dialog reuses a shared notice layout whose widgets are relabeled here.
 */
package com.belnotra.sysdk.ui.login

import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.belnotra.sysdk.ext.visible
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.AppUtils
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.ResourceUtils
import com.belnotra.sysdk.utils.SpannableStringUtils
import com.belnotra.sysdk.widget.CommonDialog

class CloseServiceDialog : BaseDialog() {

    override fun getLayoutName(): String {
        return "mw_custom_notice"
    }

    override fun getCancelAble(): Boolean {
        return false
    }

    override fun initView() {
        // Made visible because it serves as the quit control wired in initListener.
        findView<View>("mw_tv_right_title").visible()
        findView<TextView>("mw_tv_content").gravity = Gravity.CENTER
        findView<TextView>("mw_tv_title").text = "温馨提示"
        findView<TextView>("mw_tv_dismiss").text = "前往星乐盒"
    }

    override fun initListener() {
        setClickListener("mw_tv_right_title") {
            mActivity.finish()
            AppUtils.exitGame()
        }
        setClickListener("mw_tv_dismiss") {
            if (AppUtils.checkAppInstalled(mActivity, "com.shanling.mwzs")) {
                val intent =
                    mActivity.packageManager.getLaunchIntentForPackage("com.shanling.mwzs")
                // The launched app can read this extra to tell that it was opened from the
                // service-closed notice.
                intent.putExtra("is_from_bt_close_service", true)
                mActivity.startActivity(intent)
            } else {
                val msg =
                    "安装星乐盒APP<br>体验海量精品游戏<br>是否前去下载？"

                // The confirm handler passed here only dismisses the common dialog.
                showDownloadMwzsDialog(msg) { _, commonDialog -> commonDialog.dismiss() }

            }
        }

        // Only the bracketed segment gets the colour, which is looked up by resource name at
        // runtime.
        val contentBuilder = SpannableStringUtils.getBuilder("相识的时间总是短暂且美好！\n该游戏已停止运营！\n点击下方")
            .append("【前往星乐盒】").setForegroundColor(
                ContextCompat.getColor(
                    mActivity,
                    ResourceUtils.getColorId(mActivity, "mw_blue")
                )
            )
            .append("体验更多精品游戏！")
            .create()

        findView<TextView>("mw_tv_content").text = contentBuilder

    }

    override fun initData() {
    }

    internal fun showDownloadMwzsDialog(
        msg: String,
        confirmListener: (TextView, CommonDialog) -> Unit
    ) {
        DialogUtils.showCommonDialog(
            mActivity,
            "温馨提示",
            msg,
            confirmText = "下载APP",
            confirmListener = confirmListener
        )
    }
}
