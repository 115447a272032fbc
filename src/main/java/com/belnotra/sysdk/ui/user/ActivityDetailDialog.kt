/*
 * Shows one activity or announcement in a dialog, built from an ActivityEntity that newInstance
 * stores in the fragment arguments. initData first marks the entry as read, both locally and on
 * the server. It then either renders the entity's own content, for level 0, or fetches the detail
 * from the server and shows the title, formatted time, a coloured tag and the HTML body. Each HTML
 * body gets WEB_STYLE in front, is rewritten by adaptation and goes into a new WebView that
 * replaces whatever flWebView held. Going back calls DialogUtils.showActivityDialog before the
 * dialog closes.
 */
package com.belnotra.sysdk.ui.user

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.view.ViewGroup
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.entity.ActivityEntity
import com.belnotra.sysdk.ext.initSetting
import com.belnotra.sysdk.ext.visible
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.manager.FloatViewManager
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.DateFormatUtils
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.MD5Util
import com.belnotra.sysdk.utils.ScreenUtils

/**
 * 点击公告页面
 *
 */
class ActivityDetailDialog : BaseDialog() {

    private val tvActivityTitle: TextView by lazy { findView("mw_tv_activity_title") as TextView }
    private val tvTime: TextView by lazy { findView("mw_tv_time") as TextView }
    private val flWebView: FrameLayout by lazy { findView("fl_webView") as FrameLayout }
    /**
     * Replaced by a new WebView on each render; flWebView is emptied first, so it holds only the
     * newest one.
     */
    private var mWebView: WebView? = null

    /**
     * Keys are activity levels 1 to 5. Any other level looks up null, and getShape then uses its
     * fallback colour.
     */
    private val levelColorMap = mapOf(
        1 to "#cdFF7A00",
        2 to "#cd00DABF",
        3 to "#cdA870FF",
        4 to "#cd0092FF",
        5 to "#cdF7B500"
    )
    /**
     * Only valid when the dialog was built by newInstance, which stores the entity under this same
     * key.
     */
    private val activityEntity: ActivityEntity by lazy {
        arguments?.getSerializable("activityEntity") as ActivityEntity
    }

    /**
     * In landscape (SCREEN_TYPE 1) the height is 85% of the screen's short side, in portrait 55%
     * of its long side.
     */
    override fun getDialogHeight(): Int {
        return if (SdkConstants.SCREEN_TYPE == 1) {
            (SdkConstants.getScreenWidth() * 0.85F).toInt()
        } else {
            (SdkConstants.getScreenHeight() * 0.55F).toInt()
        }
    }

    override fun getLayoutName(): String {
        return "mw_activity_detail"
    }

    override fun initView() {
        setClickListener("mw_tv_kf") {
            DialogUtils.showKfDialog(mActivity, true)
        }
    }

    override fun initData() {
        // Runs before rendering on both branches, so the read report goes out whether or not the
        // detail request succeeds.
        readActivity()
        // A non-zero level fetches the server detail; level 0 renders the passed entity, with
        // add_time shown as it is.
        if (activityEntity.level != 0) {
            getDetailInfo(activityEntity)
        } else {
            tvActivityTitle.text = activityEntity.title
            tvTime.text = "发布时间：" + activityEntity.add_time
            flWebView.removeAllViews()
            mWebView = WebView(mActivity)
            mWebView?.isVerticalScrollBarEnabled = false
            mWebView?.initSetting()
            mWebView?.loadDataWithBaseURL(null, WEB_STYLE + adaptation(activityEntity.content), "text/html", "utf-8", null)
            flWebView.addView(mWebView, 0, LinearLayout.LayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)))
        }
    }

    private fun readActivity() {
        // For example, level 3 gives type 2 and level 0 gives type 1. The same type is used in the
        // signed string and in the request, so the two match.
        val type = if (activityEntity.level != 0) 2 else 1
        // The signed string is the query parameters followed by CLIENT_KEY, hashed with MD5.
        val sign = MD5Util.getMD5(
            "appid=${SdkConstants.APP_ID}&target_id=${activityEntity.id}&type=${type}&uid=${UserHelper.getUserInfo()?.uid}" + SdkConstants.CLIENT_KEY
        )
        // The read state is updated locally before the request, so the red point of the newest
        // activity clears even when the call fails, since onComplete is used here rather than a
        // success callback.
        activityEntity.set_read(1)
        val floatView = FloatViewManager.getInstance().getFloatView()
        if (floatView.redPointEntity?.new_activity_id == activityEntity.id) {
            floatView.redPointEntity?.readActivity()
        }

        request(
            RetrofitClient.api.readActivity(targetId = activityEntity.id, type = type, sign = sign),
            showLoading = false,
            showToast = false,
            onComplete = {
                val float = FloatViewManager.getInstance().getFloatView()
                if (float != null && activityEntity.id == float.redPointEntity.new_activity_id.toString()) {
                    float.redPointEntity.readActivity()
                    FloatViewManager.getInstance().getFloatView()?.handleNewInfoUI()
                }
            }
        )
    }

    /**
     * 获取公告详情信息
     */
    private fun getDetailInfo(entity: ActivityEntity) {
        // Signs only appid and activity_id, which must match the parameters sent to
        // getActivityDetail.
        val sign = MD5Util.md5("appid=${SdkConstants.APP_ID}&activity_id=${entity.id}" + SdkConstants.CLIENT_KEY)

        // The lambda runs only with the response entity, so on failure the title and time views
        // are not made visible.
        request(RetrofitClient.api.getActivityDetail(entity.id, sign)) { detailEntity ->
            tvActivityTitle.visible()
            tvTime.visible()
            tvActivityTitle.text = detailEntity.title
            // A non-zero level treats add_time as seconds: for example, "60" becomes 60000 ms
            // before formatting.
            tvTime.text = if (detailEntity.level != 0) {
                "发布时间：" + DateFormatUtils.formatTimeStamp(
                    (detailEntity.add_time.toLong() * 1000),
                    DateFormatUtils.YYYY_MM_DD_HH_MM_SS
                )
            } else {
                "发布时间：" + detailEntity.add_time
            }
            // Looked up on each response rather than cached lazily like the other views.
            val tagText = findView("mw_tv_detail_tag") as TextView
            tagText.background = getShape(levelColorMap[detailEntity.level])
            // Level 9 has a label but no colour entry, so its tag falls back to the default
            // colour.
            tagText.text = when (detailEntity.level) {
                1 -> "节日活动"
                2 -> "开服活动"
                3 -> "其它活动"
                4 -> "转游活动"
                5 -> "充值活动"
                9 -> "游戏攻略"
                else -> "公告"
            }
            flWebView.removeAllViews()
            mWebView = WebView(mActivity)
            mWebView?.isVerticalScrollBarEnabled = false
            mWebView?.initSetting()
            mWebView?.loadDataWithBaseURL(null, WEB_STYLE + adaptation(detailEntity.content), "text/html", "utf-8", null)
            flWebView.addView(mWebView, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)))
        }
    }

    /**
     * Plain text replacement: every "<img" and "<p" prefix is rewritten, so any tag name starting
     * with p also gets the margin style.
     */
    private fun adaptation(html: String): String {
        return html.replace("<img", "<img style=\"display:        ;max-width:100%;\"").replace("<p", "<p style=\"margin:0 auto;\"")
    }

    private fun getShape(colorString: String?): GradientDrawable {
        val gd = GradientDrawable()
        // A null colour, meaning a level missing from levelColorMap, uses this fallback.
        gd.setColor(Color.parseColor(colorString ?: "#2D9E98"))
        // A 2 dp radius, converted to pixels for this screen.
        gd.cornerRadius = ScreenUtils.dp2px(mActivity, 2F).toFloat()
        return gd
    }

    override fun initListener() {
        setClickListener("mw_iv_back") {
            // Going through onBackPressed shows the activity dialog again, while mw_tv_dismiss
            // only closes this one.
            onBackPressed()
        }
        setClickListener("mw_tv_dismiss") {
            dismissAllowingStateLoss()
        }
    }

    override fun onBackPressed() {
        // Called before super, so the other dialog is requested while this one is still open.
        DialogUtils.showActivityDialog(mActivity)
        super.onBackPressed()
    }

    companion object {
        fun newInstance(activityEntity: ActivityEntity): ActivityDetailDialog {
            val fragment = ActivityDetailDialog()
            val bundle = Bundle()
            bundle.putSerializable("activityEntity", activityEntity)
            fragment.arguments = bundle
            return fragment
        }
        /**
         * Put in front of every HTML body before loading, to set the paragraph text colour.
         */
        private val WEB_STYLE = "<style>p {color:#666666;} </style>"
    }
}
