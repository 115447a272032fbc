/*
 * Lists the player's pay records fetched from getPayList. mTvState serves as the loading text, the
 * tap-to-retry error text and the empty-list text, and it is hidden once records arrive. The
 * dialog owns mPayList and hands the same list to PayRecordAdapter. A reload therefore clears and
 * refills that list in place, then notifies the adapter.
 */
package com.belnotra.sysdk.ui.user

import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.belnotra.sysdk.entity.PayRecordEntity
import com.belnotra.sysdk.ext.gone
import com.belnotra.sysdk.ext.visible
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.DateFormatUtils
import com.belnotra.sysdk.utils.ResourceUtils
import java.util.Locale

/**
 * The player's pay records, opened from the account centre.
 */
class PayListDialog : BaseDialog() {

    private val mLvPay: ListView by lazy { findView("mw_lv_pay") as ListView }
    private val mTvState: TextView by lazy { findView("mw_tv_state") as TextView }
    /**
     * Shared by reference with the adapter; it is only cleared and refilled, never replaced.
     */
    private val mPayList = ArrayList<PayRecordEntity>()
    private val mPayAdapter: PayRecordAdapter by lazy { PayRecordAdapter(mPayList) }

    override fun getLayoutName(): String = "mw_pay_list"

    override fun initView() {
        mLvPay.adapter = mPayAdapter
    }

    override fun initListener() {
        setClickListener("mw_iv_back") { onBackPressed() }
        setClickListener("mw_tv_dismiss") { dismissAllowingStateLoss() }
    }

    override fun initData() {
        getPayList()
    }

    private fun getPayList() {
        mTvState.visible()
        mTvState.text = "加载中..."
        // Drops any retry listener, so a tap while loading does not start a second request.
        mTvState.setOnClickListener(null)
        request(RetrofitClient.api.getPayList(), {
            mTvState.visible()
            mTvState.text = "加载失败，点击重试"
            // The retry tap calls getPayList again, which resets the state text to loading.
            mTvState.setOnClickListener { getPayList() }
        }, false) { list ->
            mPayList.clear()
            mPayList.addAll(list)
            mPayAdapter.notifyDataSetChanged()
            if (mPayList.isEmpty()) {
                // An empty reply leaves mTvState visible with the no-records text.
                mTvState.text = "暂无记录"
            } else {
                mTvState.gone()
            }
        }
    }

    /**
     * Back returns to the account centre, which opened this list.
     */
    override fun onBackPressed() {
        AccountDialog().show(mActivity)
        super.onBackPressed()
    }

    private inner class PayRecordAdapter(private val records: List<PayRecordEntity>) : BaseAdapter() {

        override fun getCount(): Int = records.size

        override fun getItem(position: Int): PayRecordEntity = records[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses a recycled row when the ListView offers one, so every field is set again
            // below to avoid stale values.
            val view = convertView ?: LayoutInflater.from(mActivity)
                .inflate(ResourceUtils.getLayoutId(mActivity, "mw_item_pay_record"), parent, false)
            val record = records[position]
            view.text("mw_tv_order_id").text = "订单号：" + record.order_id
            view.text("mw_tv_product").text = record.product_name ?: ""
            // Shows two decimals with the 元 suffix, e.g. 6.5 becomes 6.50元; the default locale
            // picks the decimal separator.
            view.text("mw_tv_amount").text = String.format(Locale.getDefault(), "%.2f元", record.amount)
            // add_time is multiplied by 1000 for formatTimeStamp, e.g. 1600000000 becomes
            // 1600000000000.
            view.text("mw_tv_time").text = DateFormatUtils.formatTimeStamp(record.add_time * 1000, DateFormatUtils.YYYY_MM_DD_HH_MM_SS)
            view.text("mw_tv_status").apply {
                text = if (record.isPaid) "已支付" else "未支付"
                // Paid rows use mw_blue and unpaid ones mw_orange, both resolved by name at run
                // time.
                setTextColor(ContextCompat.getColor(mActivity, ResourceUtils.getColorId(mActivity, if (record.isPaid) "mw_blue" else "mw_orange")))
            }
            return view
        }

        /**
         * Resolves the view id from its resource name and looks it up inside this row.
         */
        private fun View.text(viewIdName: String): TextView =
            findViewById(ResourceUtils.getViewId(mActivity, viewIdName))
    }
}
