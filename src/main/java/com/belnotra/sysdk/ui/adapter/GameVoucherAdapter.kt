/*
 * Binds a list of Voucher objects to coupon-style rows in an Android list and sends a claim tap to
 * an external app. getView inflates each row once, caches its child views in a VHolder kept as the
 * view tag, and on every call rebinds texts, colors and visibilities from the voucher's isReceive,
 * isClick, isUse and isFirstPayVoucher flags. Tapping the arrow flips isClick on the shared list
 * item and calls notifyDataSetChanged, so the description expands or collapses on the next redraw.
 * Tapping an unclaimed voucher's button calls launchApp, which either offers a download dialog or
 * opens the other app's game detail screen.
 */
package com.belnotra.sysdk.ui.adapter

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.database.UserInfoDao
import com.belnotra.sysdk.entity.Voucher
import com.belnotra.sysdk.ui.pay.SdkRepositoryInterface
import com.belnotra.sysdk.utils.AppUtils
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.PermissionUtils
import com.belnotra.sysdk.utils.ResourceUtils
import com.belnotra.sysdk.widget.CommonDialog

class GameVoucherAdapter(private val activity: Activity,
                         private val voucherList: List<Voucher>): BaseAdapter() {
    // 标记当前选择的代金券位置
    var selectPosition = NO_SELECT_VOUCHER_POSITION
    companion object {
        // 未选择代金券的位置
        const val NO_SELECT_VOUCHER_POSITION = -1
    }
    override fun getCount(): Int {
        return voucherList.size
    }

    override fun getItem(position: Int): Voucher {
        return voucherList[position]
    }

    /**
     * Row ids are just positions, so they do not stay with a voucher if the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: VHolder
        var view = convertView
        // Views are inflated and looked up by resource name only for new rows. Recycled rows reuse
        // the holder from the tag, so every field below must be reset on each bind, or values from
        // another voucher would remain.
        if (view == null) {
            holder = VHolder()
            view = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(activity, "mw_item_game_voucher"), parent, false)!!
            holder.tvGet = view.findView("mw_tv_get")
            holder.tvVoucherMoney = view.findView("mw_tv_voucher_money")
            holder.tvVoucherOrderMoney = view.findView("mw_tv_voucher_order_money")
            holder.tvName = view.findView("mw_tv_name")
            holder.tvValidity = view.findView("mw_tv_validity")
            holder.tvGameName = view.findView("mw_tv_game_name")
            holder.tvDesc = view.findView("mw_tv_desc")
            holder.llLeft = view.findView("mw_ll_left")
            holder.llRight = view.findView("mw_ll_right")
            holder.mwSpace = view.findView("mw_space")
            holder.mwIvArrow = view.findView("mw_iv_arrow")
            holder.mwSelect = view.findView("mw_iv_select")
            holder.viewDescBg = view.findView("mw_view_desc_bg")
            holder.tvFirstPayVoucher = view.findView("mw_tv_first_pay_voucher")
            view.tag = holder
        } else {
            holder = (view.tag as VHolder)
        }
        val voucher = voucherList[position]
        holder.tvVoucherMoney?.text = voucher.money.toString()
        holder.tvVoucherOrderMoney?.text = voucher.order_text
        holder.tvName?.text = voucher.type_text
        holder.tvValidity?.text = voucher.validity
        holder.tvGameName?.text = "仅限《${voucher.game_name}》使用"
        // Builds the expandable description, turning each "</br>" marker in remark into a line
        // break, so "a</br>b" becomes two lines.
        holder.tvDesc?.text = StringBuilder().apply {
            append("·适用范围：仅限《${voucher.game_name}》使用\n")
            append("·使用条件：${voucher.remark_text}\n")
            append("使用方法：\n")
            append(voucher.remark.replace("</br>", "\n"))
        }
        holder.mwSelect?.apply {
            visibility = if (voucher.isUse && (selectPosition == NO_SELECT_VOUCHER_POSITION || selectPosition == position)) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        }
        // The description and its background are shown or hidden together, only while isClick is
        // true.
        holder.tvDesc?.apply {
            visibility = if (voucher.isClick) View.VISIBLE else View.GONE
        }
        holder.viewDescBg?.apply {
            visibility = if (voucher.isClick) View.VISIBLE else View.GONE
        }
        holder.tvFirstPayVoucher?.apply {
            visibility = if (voucher.isFirstPayVoucher) View.VISIBLE else View.GONE
        }
        // The flag is stored on the list's Voucher object, so the expanded state survives row
        // recycling. notifyDataSetChanged rebinds the rows to show or hide the description and
        // swap the arrow icon. The listener is replaced on each bind, so it always targets the
        // current position.
        holder.mwIvArrow?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                voucherList[position].isClick = !voucherList[position].isClick
                notifyDataSetChanged()
            }
        })
        // Claimed vouchers get gray text, border and backgrounds. Unclaimed ones get orange text
        // and yellow or white backgrounds.
        holder.tvGet?.text = if (voucher.isReceive) "已领取" else "领取"
        holder.tvGet?.setBackgroundResource(ResourceUtils.getDrawableId(activity, if (voucher.isReceive) "mw_shape_stroke_gray_6" else "mw_shape_stroke_orange_25"))
        holder.tvGet?.setTextColor(Color.parseColor(if (voucher.isReceive) "#BDBDBD" else "#fc9315"))
        // The tap does nothing for claimed vouchers. The voucher is captured at bind time, and
        // only its position is passed to launchApp.
        holder.tvGet?.setOnClickListener {
            if (!voucher.isReceive) {
                launchApp(position)
            }
        }
        holder.llLeft?.background = ContextCompat.getDrawable(activity, ResourceUtils.getDrawableId(activity, if (voucher.isReceive) "mw_bg_item_coupon_left_gray" else "mw_bg_item_coupon_left_yellow"))
        holder.llRight?.background = ContextCompat.getDrawable(activity, ResourceUtils.getDrawableId(activity, if (voucher.isReceive) "mw_bg_item_coupon_right_gray" else "mw_bg_item_coupon_right_white"))
        // Picks one of four arrow icons: gray or orange by isReceive, up or down by isClick.
        holder.mwIvArrow?.setImageResource(ResourceUtils.getDrawableId(activity, if (voucher.isReceive) {
            if (voucher.isClick) "mw_ic_arrow_coupon_gray_up" else "mw_ic_arrow_coupon_gray_down"
        } else {
            if (voucher.isClick) "mw_ic_arrow_coupon_orange_up" else "mw_ic_arrow_coupon_orange_down"
        }))
        // The extra space shows only under the last row, for example at position 4 of a five-item
        // list.
        holder.mwSpace?.visibility = if (position == voucherList.size - 1) View.VISIBLE else View.GONE
        return view
    }

    /**
     * Caches a row's views so the lookup by name runs once per inflated row. Each use goes through
     * ?., so a view the layout lacks is simply skipped.
     */
    inner class VHolder{
        var tvGet: TextView? = null
        var tvVoucherMoney: TextView? = null
        var tvVoucherOrderMoney: TextView? = null
        var tvName: TextView? = null
        var tvValidity: TextView? = null
        var tvGameName: TextView? = null
        var tvDesc: TextView? = null
        var viewDescBg: View? = null
        var llLeft: LinearLayout? = null
        var llRight: LinearLayout? = null
        var mwSpace: View? = null
        var mwIvArrow: ImageView? = null
        var tvFirstPayVoucher: TextView? = null
        var mwSelect: ImageView? = null
    }

    // 打开魔玩助手的游戏详情页领取代金券，未安装时提示下载
    internal fun launchApp(position: Int) {
        // When the package is not installed, the confirm button of the dialog closes it and passes
        // box_url to AppUtils.toWeb.
        if (!AppUtils.checkAppInstalled(activity, "com.shanling.mwzs")) {
            showDownloadMwzsDialog("领取代金券需安装魔玩助手！<br>是否前去下载？", { _, dialog ->
                dialog.dismissAllowingStateLoss()
                AppUtils.toWeb(activity, SdkRepositoryInterface.getInstance().box_url)
            })
        } else {
            try {
                // Targets one activity class in the other package explicitly, started in a new
                // task.
                val intent = Intent()
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.setClassName("com.shanling.mwzs", "com.shanling.mwzs.ui.game.detail.GameDetailActivity")
                // The password from the last login record is added only when read-storage
                // permission is granted, and the DAO is closed right after it is read. The user
                // name comes from UserHelper and may be null.
                if (PermissionUtils.hasReadStoragePermission(activity)) {
                    val userInfoDao = UserInfoDao(activity)
                    val userInfoDaoEntity = userInfoDao.lastLoginUserInfo
                    intent.putExtra("sdk_pwd", userInfoDaoEntity.pwd)
                    userInfoDao.closeDataBase()
                }
                intent.putExtra("sdk_user_name", UserHelper.getUserInfo()?.username)
                intent.putExtra("key_game_id", voucherList[position].game_id)
                intent.putExtra("key_show_coupon_dialog", true)
                intent.putExtra("game_package_name", activity.packageName)
                activity.startActivity(intent)
            } catch (e: Exception) {
                AppUtils.launchApp(activity, "com.shanling.mwzs")
            }
        }
    }
    /**
     * Wraps the common dialog with a fixed title and confirm text. The listener receives the
     * confirm TextView and the dialog.
     */
    private fun showDownloadMwzsDialog(msg: String, confirmListener: (TextView, CommonDialog) -> Unit) {
        DialogUtils.showCommonDialog(activity, "温馨提示", msg, confirmText = "下载APP", confirmListener = confirmListener)
    }

    /**
     * Resolves the id from its name at runtime through ResourceUtils.getViewId, so layouts are
     * referenced by name rather than by generated R ids.
     */
    private fun <T : View> View.findView(viewIdName: String): T {
        return findViewById<T>(ResourceUtils.getViewId(activity, viewIdName))
    }
}
