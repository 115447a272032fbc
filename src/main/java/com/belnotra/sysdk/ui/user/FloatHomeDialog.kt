/*
 * The float menu, which has two pages in one layout: the menu and a voucher list. showMenuPage and
 * showVoucherPage switch between them, and back on the voucher page returns to the menu. Most menu
 * items open another dialog and close this one. The speed buttons share the last chosen rate
 * through a companion field that outlives the dialog. Vouchers are fetched each time their page
 * opens, with a state text that shows loading, empty or a retry on failure.
 */
package com.belnotra.sysdk.ui.user

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.belnotra.sysdk.common.Config
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.entity.Voucher
import com.belnotra.sysdk.ext.gone
import com.belnotra.sysdk.ext.invisible
import com.belnotra.sysdk.ext.setVisibleOrGone
import com.belnotra.sysdk.ext.visible
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.main.BelnoTraGame
import com.belnotra.sysdk.manager.FloatViewManager
import com.belnotra.sysdk.manager.SpeedUpManager
import com.belnotra.sysdk.ui.adapter.GameVoucherAdapter
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.ui.pay.SdkRepositoryInterface
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.ResourceUtils
import com.belnotra.sysdk.widget.FloatView

/**
 * The float menu: account centre, activities, tasks, the game's vouchers (a page of this dialog),
 * customer service, switch account and, when init allows it, the speed-up rates.
 */
class FloatHomeDialog : BaseDialog() {

    private val mLlMenu: View by lazy { findView("mw_ll_menu") }
    private val mLlVoucherPage: View by lazy { findView("mw_ll_voucher_page") }
    private val mIvBack: View by lazy { findView("mw_iv_back") }
    private val mTvTitle: TextView by lazy { findView("mw_tv_title") as TextView }
    private val mLvVoucher: ListView by lazy { findView("mw_lv_voucher") as ListView }
    private val mTvVoucherState: TextView by lazy { findView("mw_tv_voucher_state") as TextView }
    private val mVoucherList = ArrayList<Voucher>()
    /**
     * Built lazily around mVoucherList, so refilling that list and calling notifyDataSetChanged
     * updates the page.
     */
    private val mVoucherAdapter: GameVoucherAdapter by lazy { GameVoucherAdapter(mActivity, mVoucherList) }

    /** rate button id -> rate */
    private val mSpeedButtons = linkedMapOf(
        "mw_tv_speed_0_5" to 0.5f,
        "mw_tv_speed_1" to 1f,
        "mw_tv_speed_2" to 2f,
        "mw_tv_speed_3" to 3f
    )

    override fun getLayoutName(): String = "mw_float_home"

    override fun initView() {
        (findView("mw_tv_username") as TextView).text = "账号：" + (UserHelper.getUserInfo()?.username ?: "")
        val floatView: FloatView? = FloatViewManager.getInstance().floatView
        // The red point shows if either the repository or a float view that exists reports a new
        // activity.
        val hasNewActivity = SdkRepositoryInterface.getInstance().hasNewActivity() ||
                (floatView != null && floatView.redPointEntity.hasNewActivity())
        findView("mw_view_activity_red_point").setVisibleOrGone(hasNewActivity)

        // A null initEntity or an unsupported flag hides the speed-up row.
        findView("mw_ll_speed_up").setVisibleOrGone(Config.initEntity?.isSupportAccelerate == true)
        updateSpeedButtons()

        // Clears any earlier selection, so no voucher starts selected.
        mVoucherAdapter.selectPosition = GameVoucherAdapter.NO_SELECT_VOUCHER_POSITION
        mLvVoucher.adapter = mVoucherAdapter
        // The dialog always opens on the menu page.
        showMenuPage()
    }

    override fun initListener() {
        setClickListener("mw_iv_back") { onBackPressed() }
        setClickListener("mw_tv_dismiss") { dismissAllowingStateLoss() }
        setClickListener("mw_ll_account") {
            AccountDialog().show(mActivity)
            dismissAllowingStateLoss()
        }
        setClickListener("mw_ll_activity") {
            DialogUtils.showActivityDialog(mActivity)
            dismissAllowingStateLoss()
        }
        setClickListener("mw_ll_task") {
            TaskListDialog().show(mActivity)
            dismissAllowingStateLoss()
        }
        setClickListener("mw_ll_voucher") { showVoucherPage() }
        setClickListener("mw_ll_kf") { DialogUtils.showKfDialog(mActivity, true) }
        setClickListener("mw_ll_switch_account") {
            dismissAllowingStateLoss()
            BelnoTraGame.switchAccount()
        }
        // Each button stores its rate in sSpeedRate, applies it, then repaints every button so
        // only one looks selected.
        for ((id, rate) in mSpeedButtons) {
            setClickListener(id) {
                sSpeedRate = rate
                SpeedUpManager.speedUp(rate)
                updateSpeedButtons()
            }
        }
    }

    override fun initData() {
    }

    private fun updateSpeedButtons() {
        for ((id, rate) in mSpeedButtons) {
            // Exact float match against the map's literals; for example, with sSpeedRate 2f,
            // mw_tv_speed_2 is orange and the other three are gray.
            val selected = rate == sSpeedRate
            val button = findView(id) as TextView
            button.setBackgroundResource(ResourceUtils.getDrawableId(mActivity, if (selected) "mw_bg_btn_orange" else "mw_bg_btn_gray"))
            button.setTextColor(ContextCompat.getColor(mActivity, ResourceUtils.getColorId(mActivity, if (selected) "mw_white" else "mw_text_dark")))
        }
    }

    private fun showMenuPage() {
        mTvTitle.text = "悬浮菜单"
        // INVISIBLE keeps the title row's layout steady while back is hidden on the menu.
        mIvBack.invisible()
        mLlVoucherPage.gone()
        mLlMenu.visible()
    }

    private fun showVoucherPage() {
        mTvTitle.text = "代金券"
        mIvBack.visible()
        mLlMenu.gone()
        mLlVoucherPage.visible()
        // Vouchers are fetched again each time the page opens.
        getGameVoucherList()
    }

    private fun getGameVoucherList() {
        mTvVoucherState.visible()
        mTvVoucherState.text = "加载中..."
        // Clears any retry listener, so taps during loading do nothing.
        mTvVoucherState.setOnClickListener(null)
        // The second argument is the error block, which turns the state text into a tap-to-retry
        // button.
        request(RetrofitClient.api.getGameVoucherList(), {
            mTvVoucherState.visible()
            mTvVoucherState.text = "加载失败，点击重试"
            mTvVoucherState.setOnClickListener { getGameVoucherList() }
        }, false) { list ->
            mVoucherList.clear()
            mVoucherList.addAll(list)
            mVoucherAdapter.notifyDataSetChanged()
            // An empty result keeps the state text visible and shows the no-vouchers message.
            if (mVoucherList.isEmpty()) {
                mTvVoucherState.text = "暂无代金券"
            } else {
                mTvVoucherState.gone()
            }
        }
    }

    /**
     * Back on the voucher page returns to the menu; on the menu it closes the dialog.
     */
    override fun onBackPressed() {
        // The current page is read from the voucher page's visibility.
        if (mLlVoucherPage.visibility == View.VISIBLE) {
            showMenuPage()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Companion state lasts for the whole process, so the rate carries over to the next menu,
     * starting at 1f.
     */
    companion object {
        /** the rate last chosen, shown selected when the menu opens again */
        private var sSpeedRate = 1f
    }
}
