/*
 * Binds a mutable list of vouchers to list rows in a pay screen, showing the amount, name,
 * validity, game and an expandable description for each. getView inflates a row layout looked up
 * by name, caches its views in a VHolder kept in the row's tag, and then styles the row from
 * selectPosition and each voucher's isUse, isClick and isFirstPayVoucher flags. selectPosition is
 * shared row state set from outside. Tapping a row's arrow flips that voucher's isClick and
 * redraws the list.
 */
package com.belnotra.sysdk.ui.pay

import android.app.Activity
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.belnotra.sysdk.entity.Voucher
import com.belnotra.sysdk.utils.DateFormatUtils
import com.belnotra.sysdk.utils.ResourceUtils

/**
 * 代金券Adapter
 */
class VoucherAdapter(private val activity: Activity, private val voucherList: MutableList<Voucher>) : BaseAdapter() {
    /**
     * 选中哪一个代金券下标
     */
    var selectPosition = NO_SELECT_VOUCHER_POSITION
    /**
     * The row count follows the backing list, so changes to voucherList only show after
     * notifyDataSetChanged.
     */
    override fun getCount(): Int {
        return voucherList.size
    }

    /**
     * Indexes straight into the list, so an out-of-range position throws rather than returning
     * null.
     */
    override fun getItem(position: Int): Voucher {
        return voucherList[position]
    }

    override fun getItemId(position: Int): Long {
        // The position serves as the ID, so IDs change whenever the list is reordered.
        return position.toLong()
    }

    /**
     * Rebinds every field on each call, because recycled rows still carry the values of whichever
     * voucher they showed before.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        val holder: VHolder
        // A new row is inflated and its views are looked up by resource name only once; recycled
        // rows reuse the holder stored in their tag.
        if (convertView == null) {
            holder = VHolder()
            convertView = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(activity, "mw_item_voucher"), parent, false)
            holder.tvVoucherMoney = findView(convertView!!, "mw_tv_voucher_money")
            holder.tvVoucherOrderMoney = findView(convertView, "mw_tv_voucher_order_money")
            holder.tvName = findView(convertView, "mw_tv_name")
            holder.tvValidity = findView(convertView, "mw_tv_validity")
            holder.tvGameName = findView(convertView, "mw_tv_game_name")
            holder.tvDesc = findView(convertView, "mw_tv_desc")
            holder.llLeft = findView(convertView, "mw_ll_left")
            holder.llRight = findView(convertView, "mw_ll_right")
            holder.mwSpace = findView(convertView, "mw_space")
            holder.mwSelect = findView(convertView, "mw_iv_select")
            holder.mwIvArrow = findView(convertView, "mw_iv_arrow")
            holder.viewDescBg = findView(convertView, "mw_view_desc_bg")
            holder.tvFirstPayVoucher = findView(convertView, "mw_tv_first_pay_voucher")
            // Storing the holder in the tag lets the else branch skip the name lookups when a row
            // is recycled.
            convertView!!.tag = holder
        } else {
            holder = convertView.tag as VHolder
        }
        val voucher = voucherList[position]
        holder.tvVoucherMoney?.text = voucher.money.toString()
        holder.tvVoucherOrderMoney?.text = voucher.order_text
        holder.tvName?.text = voucher.type_text
        holder.tvValidity?.text = voucher.validity
        holder.tvGameName?.text = "仅限《" + voucher.game_name + "》使用"
        holder.tvDesc?.text = StringBuilder().run {
            // receive_time is multiplied by 1000 before formatting, so a stored value of 1 is
            // formatted as 1000.
            this.append("·领取时间：" + DateFormatUtils.formatTimeStamp(voucher.receive_time * 1000, DateFormatUtils.YYYY_MM_DD_HH_MM_SS) + "\n")
            this.append("·适用范围：仅限《" + voucher.game_name + "》使用\n")
            this.append("·使用条件：" + voucher.remark_text + "\n")
            this.append("使用方法：\n")
            // Line-break tags in the remark text are turned into newlines so the TextView shows
            // separate lines.
            this.append(voucher.remark.replace("</br>", "\n"))
        }

        // A usable voucher keeps the yellow/white style when nothing is selected or when it is the
        // selected row; any other row, and every unusable voucher, is grayed out. The three lines
        // below and the arrow icon repeat this same rule, so change them together.
        holder.llLeft?.background = ContextCompat.getDrawable(activity, ResourceUtils.getDrawableId(activity, if (voucher.isUse) if (selectPosition == NO_SELECT_VOUCHER_POSITION || selectPosition == position) "mw_bg_item_coupon_left_yellow" else "mw_bg_item_coupon_left_gray" else "mw_bg_item_coupon_left_gray"))
        holder.llRight?.background = ContextCompat.getDrawable(activity, ResourceUtils.getDrawableId(activity, if (voucher.isUse) if (selectPosition == NO_SELECT_VOUCHER_POSITION || selectPosition == position) "mw_bg_item_coupon_right_white" else "mw_bg_item_coupon_right_gray" else "mw_bg_item_coupon_right_gray"))
        // INVISIBLE rather than GONE keeps the icon's space, so grayed rows stay aligned with
        // selectable ones.
        holder.mwSelect?.visibility = if (voucher.isUse) if (selectPosition == NO_SELECT_VOUCHER_POSITION || selectPosition == position) View.VISIBLE else View.INVISIBLE else View.INVISIBLE
        // Only the row equal to selectPosition gets the selected icon; with -1 every visible icon
        // shows the unselected one.
        holder.mwSelect?.setImageResource(ResourceUtils.getDrawableId(activity, if (selectPosition == position) "mw_ic_voucher_select" else "mw_ic_voucher_un_select"))
        // Orange arrows follow the same usable-and-not-excluded rule as the backgrounds, and up
        // versus down follows isClick, giving six possible cases that collapse to four images.
        holder.mwIvArrow?.setImageResource(ResourceUtils.getDrawableId(activity, if (voucher.isUse) if (selectPosition == NO_SELECT_VOUCHER_POSITION || selectPosition == position) if (voucher.isClick) "mw_ic_arrow_coupon_orange_up" else "mw_ic_arrow_coupon_orange_down" else if (voucher.isClick) "mw_ic_arrow_coupon_gray_up" else "mw_ic_arrow_coupon_gray_down" else if (voucher.isClick) "mw_ic_arrow_coupon_gray_up" else "mw_ic_arrow_coupon_gray_down"))
        // The description and its background expand only while isClick is true, and they collapse
        // together.
        holder.tvDesc?.visibility = if (voucher.isClick) View.VISIBLE else View.GONE
        holder.viewDescBg?.visibility = if (voucher.isClick) View.VISIBLE else View.GONE
        holder.tvFirstPayVoucher?.visibility = if (voucher.isFirstPayVoucher) View.VISIBLE else View.GONE
        // The lambda captures this call's position, so a recycled row gets a new listener and
        // toggles the voucher it now shows.
        holder.mwIvArrow?.setOnClickListener {
            voucherList[position].isClick = !voucherList[position].isClick
            notifyDataSetChanged()
        }
        // Only the last row, for example position 4 of 5, shows the bottom spacer.
        holder.mwSpace?.visibility = if (position != voucherList.size - 1) View.GONE else View.VISIBLE
        return convertView
    }

    /**
     * 查找控件
     *
     * @param view       view
     * @param viewIdName 控件名
     * @param <T>        泛型
     * @return 对应的控件，找不到会崩溃
     */
    private fun <T : View> findView(view: View, viewIdName: String): T {
        // The view id is resolved at run time from the given name within this activity's
        // resources.
        return view.findViewById<T>(ResourceUtils.getViewId(activity, viewIdName))
    }

    /**
     * Holds one row's views so that binding does not repeat the name lookups; every field stays
     * null until the first inflate fills it.
     */
    inner class VHolder {
        // 代金券金额
        var tvVoucherMoney: TextView? = null

        // 代金券订单金额文本
        var tvVoucherOrderMoney: TextView? = null

        // 代金券名称
        var tvName: TextView? = null

        // 有效期
        var tvValidity: TextView? = null

        // 仅限xx游戏使用
        var tvGameName: TextView? = null

        // 描述
        var tvDesc: TextView? = null

        // 背景左边部分
        var llLeft: LinearLayout? = null

        // 背景右边部分
        var llRight: LinearLayout? = null

        // 最后一项底部的间隔
        var mwSpace: View? = null

        // 代金券是否选中图标
        var mwSelect: ImageView? = null

        // 代金券详情收缩图标
        var mwIvArrow: ImageView? = null

        // 代金券描述背景
        var viewDescBg: View? = null

        // 首充代金券标签
        var tvFirstPayVoucher: TextView? = null
    }

    companion object {
        /**
         * -1 is never a valid list index, so no row matches it and every usable voucher keeps its
         * normal style.
         */
        const val NO_SELECT_VOUCHER_POSITION = -1 //没有选中代金券
    }
}
