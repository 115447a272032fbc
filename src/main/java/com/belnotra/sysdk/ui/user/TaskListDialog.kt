/*
 * Shows a dialog with the user's daily tasks, current points balance and a purchase-card entry,
 * all filled from one signed network request. Each onResume calls getTaskList, and its success
 * callback swaps the loading text for the scroll content, refills mTaskDataList behind the adapter
 * and passes the card to handleSmc. The buttons and the card's claim button all go through
 * launchApp. It opens an activity in a companion app with account extras, or, if that app is
 * missing, asks the user to download it.
 */
package com.belnotra.sysdk.ui.user

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.database.UserInfoDao
import com.belnotra.sysdk.entity.PurchaseCard
import com.belnotra.sysdk.entity.TaskItemEntity
import com.belnotra.sysdk.ext.gone
import com.belnotra.sysdk.ext.visible
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.ui.adapter.TaskAdapter
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.ui.pay.SdkRepositoryInterface
import com.belnotra.sysdk.utils.AppUtils
import com.belnotra.sysdk.utils.DateFormatUtils
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.LogUtils
import com.belnotra.sysdk.utils.MD5Util
import com.belnotra.sysdk.utils.PermissionUtils
import com.belnotra.sysdk.utils.ResourceUtils
import com.belnotra.sysdk.utils.ScreenUtils
import com.belnotra.sysdk.widget.CommonDialog
import com.belnotra.sysdk.widget.ListViewForScrollView
import com.squareup.picasso.Picasso

class TaskListDialog : BaseDialog() {
    /**
     * These lazy delegates look up each view by resource name on first access, not when the dialog
     * object is built.
     */
    private val mTvState: TextView by lazy { findView<TextView>("mw_tv_state") }
    private val mSvContent: ScrollView by lazy { findView<ScrollView>("mw_scrollView") }
    private val mwListView: ListViewForScrollView by lazy { findView<ListViewForScrollView>("mw_listView") }
    /**
     * The dialog owns this list and shares the same instance with mTaskAdapter, so getTaskList
     * changes it in place and then calls notifyDataSetChanged.
     */
    private val mTaskDataList = ArrayList<TaskItemEntity>()
    private val mTaskAdapter: TaskAdapter by lazy { TaskAdapter(mActivity, mTaskDataList) }
    private val mTvSmcUpdateTime: TextView by lazy { findView<TextView>("tv_smc_time") }
    private val mTvGetStatus: TextView by lazy { findView<TextView>("mw_tv_get_status") }

    override fun getLayoutName(): String = "mw_task_list"

    override fun getDialogHeight(): Int = ScreenUtils.dp2px(mActivity, 320f)

    override fun initData() {

    }

    /**
     * The loading text shows until a request succeeds, and only then does the scroll content
     * become visible.
     */
    override fun initView() {
        mwListView.adapter = mTaskAdapter
        mTvState.visible()
        mTvState.text = "加载中..."
    }

    override fun onBackPressed() {
        DialogUtils.showFloatHomeDialog(mActivity)
        super.onBackPressed()
    }

    /**
     * The list reloads on every resume, so returning from the companion app refreshes the points
     * and the card status.
     */
    override fun onResume() {
        super.onResume()
        getTaskList()
    }

    override fun initListener() {
        setClickListener("mw_to_app") {
            launchApp(CLASS_NAME_TO_INTEGRAL_TODAY_TASK, DOWNLOAD_MWZS_TIPS_INTEGRAL_TODAY_TASK)
        }
        setClickListener("mw_iv_back") {
            onBackPressed()
        }
        setClickListener("mw_tv_dismiss") {
            dismissAllowingStateLoss()
        }
        setClickListener("mw_tv_to_exchange") {
            launchApp(CLASS_NAME_TO_SHOP, DOWNLOAD_MWZS_TIPS_SHOP)
        }
    }

    /**
     * Starts className in the companion app as an explicit intent in a new task. If building or
     * starting it throws, this falls back to AppUtils.launchApp with only the package. downloadMsg
     * is used only when the app is not installed.
     */
    private fun launchApp(className: String, downloadMsg: String) {
        if (AppUtils.checkAppInstalled(mActivity, "com.shanling.mwzs")) {
            try {
                val intent = Intent()
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.setClassName("com.shanling.mwzs", className)
                // The stored password extra is added only when read-storage permission is held.
                // The user name, mobile and the host game's package are always added, and they may
                // be null when UserHelper has no user info.
                if (PermissionUtils.hasReadStoragePermission(mActivity)) {
                    val dao = UserInfoDao(mActivity)
                    val info = dao.lastLoginUserInfo
                    intent.putExtra("sdk_pwd", info.pwd)
                    dao.closeDataBase()
                }
                intent.putExtra("sdk_user_name", UserHelper.getUserInfo()?.username)
                intent.putExtra("sdk_mobile", UserHelper.getUserInfo()?.mobile)
                intent.putExtra("game_package_name", mActivity.packageName)
                mActivity.startActivity(intent)
            } catch (e: Exception) {
                LogUtils.i("launchApp: e" + e.message)
                AppUtils.launchApp(mActivity, "com.shanling.mwzs")
            }
        } else {
            // The confirm handler dismisses the prompt first, then passes box_url from the
            // repository to AppUtils.toWeb.
            showDownloadMwzsDialog(downloadMsg) { _, dialog ->
                dialog.dismissAllowingStateLoss()
                AppUtils.toWeb(mActivity, SdkRepositoryInterface.getInstance().box_url)
            }
        }
    }

    private fun showDownloadMwzsDialog(msg: String, confirmListener: (TextView, CommonDialog) -> Unit) {
        DialogUtils.showCommonDialog(mActivity, "温馨提示", msg, false, "下载APP", confirmListener)
    }

    /**
     * 获得今日任务
     */
    private fun getTaskList() {
        // The sign is the MD5 of "appid=…&token=…&uid=…" with CLIENT_KEY appended directly, with
        // no separator. If UserHelper has no user info, token and uid are concatenated as the text
        // "null".
        val sign = MD5Util.getMD5("appid=" + SdkConstants.APP_ID + "&token=" + UserHelper.getUserInfo()?.token + "&uid=" + UserHelper.getUserInfo()?.uid + SdkConstants.CLIENT_KEY)
        // On failure the state text gets a click listener that reruns the whole request, including
        // a freshly built sign.
        request(RetrofitClient.api.getTaskList(sign = sign), {
            // tap the state text to retry
            mTvState.setOnClickListener { getTaskList() }
        }, false, success = {
            mTvState.gone()
            mSvContent.visible()
            findView<TextView>("mw_tv_integral").text = "当前魔豆：${it.current_integral}"
            mTaskDataList.clear()
            mTaskDataList.addAll(it.task_list)
            mTaskAdapter.notifyDataSetChanged()
            handleSmc(it.purchase_card)
        })
    }

    /**
     * 处理省钱卡
     */
    private fun handleSmc(purchaseCard: PurchaseCard) {
        // A received card gets grey styling and its button does nothing. An unreceived card gets
        // the blue button, which launches the card activity.
        mTvGetStatus.text = if (purchaseCard.isReceive) "已领取" else "立即领取"
        findView<TextView>("mw_tv_name").text = purchaseCard.name
        // An expire of zero or below shows the not-opened text. A positive value is multiplied by
        // 1000 before formatting, so 1700000000 becomes 1700000000000.
        if (purchaseCard.expire <= 0) {
            mTvSmcUpdateTime.text = "未开通"
        } else {
            mTvSmcUpdateTime.text = "过期时间：${DateFormatUtils.formatTimeStamp(purchaseCard.expire * 1000, DateFormatUtils.YYYY_MM_DD_HH_MM_SS)}"
        }
        Picasso.with(mActivity)
                .load(purchaseCard.img_url)
                .placeholder(ResourceUtils.getColorId(mActivity, "mw_placeholder"))
                .into(findView<ImageView>("mw_iv_card_logo"))
        mTvGetStatus.background = ContextCompat.getDrawable(mActivity, ResourceUtils.getDrawableId(mActivity, if (purchaseCard.isReceive) "mw_shape_task_no_complete" else "mw_common_btn_blue_bg"))
        mTvGetStatus.setTextColor(ContextCompat.getColor(mActivity, ResourceUtils.getColorId(mActivity, if (purchaseCard.isReceive) "mw_BDBDBD" else "mw_white")))
        // The listener captures this card instance, and the next successful refresh replaces it
        // with a listener for the new card.
        mTvGetStatus.setOnClickListener {
            if (!purchaseCard.isReceive) {
                launchApp(CLASS_NAME_TO_SMC, DOWNLOAD_MWZS_TIPS_SMC)
            }
        }
    }

    /**
     * Each download tip pairs with one class name in the launchApp calls above.
     */
    companion object {
        private const val CLASS_NAME_TO_INTEGRAL_TODAY_TASK = "com.shanling.mwzs.ui.mine.integral.IntegralTodayTaskActivity"
        private const val CLASS_NAME_TO_SHOP = "com.shanling.mwzs.ui.mine.integral.shop.IntegralShopActivity"
        private const val CLASS_NAME_TO_SMC = "com.shanling.mwzs.ui.mine.save_money.SaveMoneyCardActivity"
        private const val DOWNLOAD_MWZS_TIPS_INTEGRAL_TODAY_TASK = "领取魔豆需安装魔玩助手！<br>是否前去下载？"
        private const val DOWNLOAD_MWZS_TIPS_SHOP = "去兑换需安装魔玩助手！<br>是否前去下载？"
        private const val DOWNLOAD_MWZS_TIPS_SMC = "领取平台币需安装魔玩助手！<br>是否前去下载？"
    }
}
