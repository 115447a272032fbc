/*
 * Binds a list of card purchase entries to list rows and highlights one row as the current choice.
 * The constructor scans the list once to preselect a week-type entry. getView then draws every row
 * against that single selectPosition, swapping the background and check icon for the selected row.
 * Layouts, view ids and drawables are all resolved by name through ResourceUtils at run time.
 */
package com.belnotra.sysdk.ui.adapter

import android.app.Activity
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.belnotra.sysdk.entity.SMCEntity
import com.belnotra.sysdk.ext.setVisibleOrInvisible
import com.belnotra.sysdk.utils.ResourceUtils

class SmcAdapter(private val mActivity: Activity,
                 private val cardList: MutableList<SMCEntity>) : BaseAdapter() {

    /**
     * Index of the highlighted row, or -1 when none. getView only reads it, so a caller that
     * changes it must refresh the list before the highlight moves.
     */
    var selectPosition = -1

    /**
     * Later matches overwrite earlier ones, so the last week-type entry wins. For [month, week,
     * week], selectPosition ends as 2; with no week entry it stays -1.
     */
    init {
        cardList.forEachIndexed { index, smcEntity ->
            if(smcEntity.isWeekType){
                selectPosition = index
            }
        }
    }

    /**
     * True once any row is chosen, including the preselected week entry.
     */
    fun isSelect() = selectPosition !=-1


    inner class VHolder {
        var tvValue: TextView? = null
        var tvName: TextView? = null
        var tvSubTitle1: TextView? = null
        var tvSubTitle2: TextView? = null
        var tvMoney: TextView? = null
        var flContent: LinearLayout? = null
        var ivRecommend: ImageView? = null
        var ivChecked: ImageView? = null
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {


        var holder: VHolder
        var view: View
        // A null convertView means a fresh row: inflate it, look up its child views once and keep
        // them in the tag, so recycled rows skip the name-based lookups.
        if (convertView == null) {
            holder = VHolder()
            view = LayoutInflater.from(mActivity)
                    .inflate(ResourceUtils.getLayoutId(mActivity, "mw_item_smc")
                            ,parent
                            ,false)
            holder.tvValue = view.findViewById(ResourceUtils.getViewId(mActivity, "mw_tv_value"))
            holder.tvName = view.findViewById(ResourceUtils.getViewId(mActivity, "mw_tv_name"))
            holder.tvSubTitle1 = view.findViewById(ResourceUtils.getViewId(mActivity, "mw_tv_sub_title1"))
            holder.tvSubTitle2 = view.findViewById(ResourceUtils.getViewId(mActivity, "mw_tv_sub_title2"))
            holder.tvMoney = view.findViewById(ResourceUtils.getViewId(mActivity, "mw_tv_money"))
            holder.flContent = view.findViewById(ResourceUtils.getViewId(mActivity, "mw_ll_content"))
            holder.ivRecommend = view.findViewById(ResourceUtils.getViewId(mActivity, "mw_iv_label_recommend"))
            holder.ivChecked = view.findViewById(ResourceUtils.getViewId(mActivity, "mw_iv_check"))
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as VHolder
        }
        val item = cardList[position]
        holder.tvValue?.text = item.goods_name
        // Week is tested first, so an entry flagged as both shows the week label, and an entry
        // flagged as neither also falls back to it.
        holder.tvName?.text = when{
            item.isWeekType -> "周卡"
            item.isMonthType -> "月卡"
            else -> "周卡"
        }
        holder.tvMoney?.text = "¥${item.price}"
        holder.tvSubTitle1?.text = "开通即返${item.first_send_currency}平台币"
        // This is set on every bind because a recycled row keeps whatever state it had for its
        // previous entry.
        holder.tvSubTitle1?.setVisibleOrInvisible(item.first_send_currency != 0)
        holder.ivRecommend?.setVisibleOrInvisible(item.isMonthType)
        holder.tvSubTitle2?.text = "每天额外领${item.day_send_currency}平台币"
        // Both branches are always applied, so a recycled row that was selected before is reset to
        // the normal look.
        holder.flContent?.background = ContextCompat.getDrawable(mActivity
                ,ResourceUtils.getDrawableId(
                mActivity
                ,if(selectPosition == position) "mw_bg_smc_sel"
                else "mw_bg_smc_nor"))
        holder.ivChecked?.setImageResource(
                ResourceUtils.getDrawableId(
                        mActivity
                        ,if(selectPosition == position) "mw_ic_pay_selected"
                        else "mw_ic_pay_select_nor"))

        return view
    }

    override fun getItem(position: Int): SMCEntity? {
        return cardList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return cardList.size
    }
}
