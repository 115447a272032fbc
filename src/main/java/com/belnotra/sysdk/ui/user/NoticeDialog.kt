/*
 * Shows one notice dialog chosen from the cached small user info, trying notice 2, then notice 1,
 * then notice 3, and dismissing itself when none applies. For notices 2 and 3, ids already stored
 * in preferences are filtered out, and the first remaining entry is shown as HTML in the web view
 * and its id is stored. Notice 3 also sends a signed read report to the server. Notice 1 shows
 * HTML text, a contact link and a checkbox that turns off later showings. The OK button is
 * relabelled in initListener and opens the customer-service dialog.
 */
package com.belnotra.sysdk.ui.user

import android.annotation.SuppressLint
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.ext.gone
import com.belnotra.sysdk.ext.initSetting
import com.belnotra.sysdk.ext.visible
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.AppUtils
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.Logger
import com.belnotra.sysdk.utils.MD5Util
import com.belnotra.sysdk.utils.PreferencesHelper
import com.belnotra.sysdk.utils.ScreenUtils
import com.belnotra.sysdk.widget.MaxHeightWebView

/**
 * 公告弹窗
 */
class NoticeDialog : BaseDialog() {
    /**
     * Each view is looked up by resource name the first time it is used, not when the dialog is
     * created.
     */
    private val webView by lazy { findView<MaxHeightWebView>("mw_webView") }
    private val tvTitle by lazy { findView<TextView>("mw_tv_notice_title") }
    private val viewPlaceHolder by lazy { findView<View>("mw_placeholder") }
    private val checkBox by lazy { findView<CheckBox>("mw_cb") }
    private val tvKf by lazy { findView<TextView>("mw_tv_kf") }
    private val tvNoticeContent1 by lazy { findView<TextView>("mw_tv_notice1_content") }
    private val tvOk by lazy { findView<TextView>("mw_tv_ok") }

    /**
     * Nothing in this class sets this to true, so getCancelAble returns false.
     */
    private var cancelAble = false

    companion object {
        private const val WEB_STYLE = "<style>p {color:#929292;} </style>"
        fun newInstance(): NoticeDialog {
            return NoticeDialog()
        }
    }

    override fun getLayoutName(): String {
        return "mw_notice"
    }

    override fun getDialogWidth(): Int {
        // With SCREEN_TYPE 1 a screen height of 1080 gives a width of 572; otherwise a screen
        // width of 720 gives 612.
        return if (SdkConstants.SCREEN_TYPE == 1) {
            (SdkConstants.getScreenHeight() * 0.53f).toInt()
        } else {
            (SdkConstants.getScreenWidth() * 0.85f).toInt()
        }

    }

    override fun getCancelAble(): Boolean {
        return cancelAble
    }

    override fun initData() {

    }

    override fun initView() {
        initWebView()
        val smallUserInfo = UserHelper.getSmallUserInfo()
        // The branch order sets the priority, so notice 1 shows only when notice 2 is not flagged.
        if (smallUserInfo?.isShowNotice2Dialog() == true) { //通知
            Logger.d("notice_isShowNotice2Dialog")
            val noticeInfo2 = smallUserInfo.notice_info2
            if (noticeInfo2 != null) {
                val ids = PreferencesHelper.getNotice2Ids()
                Log.i("notice_info2", ids.toString())
                // With stored ids ["a"] and notices "a", "b", "c", this leaves "b" and "c", and
                // only "b" is shown and stored. If every id was seen, the title and content are
                // not set, but the OK button still shows.
                val noticeEntities = noticeInfo2.filter {
                    !ids.contains(it.id)
                }
                if (noticeEntities.isNotEmpty()) {
                    PreferencesHelper.setNotice2Ids(noticeEntities[0].id)
                    tvTitle.text = noticeEntities[0].title
                    webView.loadDataWithBaseURL(null, WEB_STYLE + imageAdaptation(noticeEntities[0].content), "text/html", "utf-8", null)
                }
            }
            tvOk.visible()
        } else if (smallUserInfo?.notice_info1 != null && PreferencesHelper.isShowNotice1()) {
            Logger.d("notice_showInitNotice1")
            viewPlaceHolder.gone()
            checkBox.visible()
            tvKf.visible()
            tvNoticeContent1.visible()

            // Ticking the box stores false, so later openings skip notice 1, and unticking stores
            // true again.
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                PreferencesHelper.setShowNotice1(!isChecked)
            }
            tvTitle.text = UserHelper.getUserInfo()?.game_name + "返利申请提醒"
            tvNoticeContent1.text = Html.fromHtml((smallUserInfo.notice_info1?.content).toString())
            tvKf.setOnClickListener {
                AppUtils.toQQChat(mActivity, smallUserInfo.notice_info1!!.qq.toString())
            }


        } else if (smallUserInfo?.isShowNotice3Dialog() == true) {
            val noticeInfo3 = smallUserInfo.notice_info3
            if (noticeInfo3 != null) {
                val ids = PreferencesHelper.getNotice3Ids()
                Log.i("notice_info3", ids.toString())
                val noticeEntities = noticeInfo3.filter {
                    !ids.contains(it.id)
                }
                if (noticeEntities.isNotEmpty()) {
                    // The server is told the notice was read before its id is stored locally.
                    readActivity(noticeEntities[0].id)
                    PreferencesHelper.setNotice3Ids(noticeEntities[0].id)
                    tvTitle.text = noticeEntities[0].title
                    webView.loadDataWithBaseURL(null, WEB_STYLE + imageAdaptation(noticeEntities[0].content), "text/html", "utf-8", null)
                }
            }
            tvOk.visible()
        } else {
            dismissAllowingStateLoss()
        }
    }

    private fun readActivity(target_id: String) {
        // The signature covers appid, target_id, type and uid, followed by the client key, and is
        // hashed with MD5. target_id and type must match the values passed to readActivity.
        val sign = "appid=" + SdkConstants.APP_ID + "&target_id=" + target_id + "&type=1&uid=" + UserHelper.getUserInfo()?.uid + SdkConstants.CLIENT_KEY
        request(
            RetrofitClient.getApi().readActivity(target_id = target_id, type = 1, sign = MD5Util.getMD5(sign)),
            showLoading = false,
            showToast = false
        )
    }

    private fun imageAdaptation(content: String): String {
        // For example, "<p class=x>" becomes "<p style=\"margin:0 auto;\" class=x>". Any tag
        // starting with "<p", such as "<pre", is also changed.
        return content.replace("<p", "<p style=\"margin:0 auto;\"")
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        // Only screen type 2 caps the web view height, at 300 dp.
        if (SdkConstants.SCREEN_TYPE == 2) {
            // 限制网页最大高度
            webView.maxHeight = ScreenUtils.dp2px(mActivity, 300f)
        }
        webView.initSetting()
    }

    override fun initListener() {
        setClickListener("mw_tv_dismiss") {
            dismissAllowingStateLoss()
        }

        // 联系客服
        findView<TextView>("mw_tv_ok").text = "联系客服"
        // This label replaces whatever text the layout gave mw_tv_ok.
        setClickListener("mw_tv_ok") {
            DialogUtils.showKfDialog(mActivity, true)
        }
    }


}
