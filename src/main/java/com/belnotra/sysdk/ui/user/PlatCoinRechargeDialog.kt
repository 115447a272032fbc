/*
 * Recharges platform coins, optionally buying a money-saving card in the same order, and shows the
 * order's payment page. One layout holds three panels: the coin content, the card content and the
 * web pay panel. showSmcPage, showPayPage and closePayPage switch among them, and onBackPressed
 * walks back through them. newInstance packs the shortfall, the PayInitEntity and the open-on-card
 * flag into the arguments. A preset amount tap sets mDenomination and mNeedPayAmount from
 * mDiscount and mSelectCardEntity. PayAction reads these and ends in showPayPage or
 * refreshPlatCoinNum. Each successful balance refresh, and each dismiss while the activity is not
 * finishing, calls mOnRefresh.
 */
package com.belnotra.sysdk.ui.user

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.belnotra.sysdk.common.Config
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.entity.PayInitEntity
import com.belnotra.sysdk.entity.SMCEntity
import com.belnotra.sysdk.ext.addTextChangedListenerDsl
import com.belnotra.sysdk.ext.gone
import com.belnotra.sysdk.ext.initSetting
import com.belnotra.sysdk.ext.setVisibleOrGone
import com.belnotra.sysdk.ext.visible
import com.belnotra.sysdk.http.Network
import com.belnotra.sysdk.ui.adapter.SmcAdapter
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.ui.pay.PlatcoinPayInterface
import com.belnotra.sysdk.ui.pay.SdkRepositoryInterface
import com.belnotra.sysdk.utils.MD5Util
import com.belnotra.sysdk.utils.ResourceUtils
import com.belnotra.sysdk.utils.ToastUtils
import kotlin.math.ceil

/**
 * Platform-coin recharge, opened from the pay screen when the balance is short. Three pages:
 * the coin page (balance, preset amounts, own amount, amount to pay), the money-saving-card page
 * and the recharge order's pay page in a WebView.
 */
class PlatCoinRechargeDialog : BaseDialog() {

    /**
     * Internal, like the other views below, so the listeners and watcher built with this dialog
     * can change the title and the pages.
     */
    internal val mTvTitle: TextView by lazy { findView<TextView>("mw_tv_title") }
    internal val mLlPayCoinContent: View by lazy { findView<LinearLayout>("mw_ll_pay_coin_content") }
    internal val mLlSmcContent: View by lazy { findView<LinearLayout>("mw_ll_smc_content") }
    /**
     * Its visibility is how onBackPressed tells that the pay page is showing.
     */
    private val mFlPayWeb: View by lazy { findView<View>("mw_fl_pay_web") }
    /**
     * Lazy, so the WebView is first looked up in showPayPage; cleanup touches it only after
     * mWebLoaded is set.
     */
    private val mWebView: WebView by lazy { findView<WebView>("mw_pay_webView") }

    // coin page
    internal val mEtAmount: EditText by lazy { findView<EditText>("mw_et_amount") }
    /**
     * Status line for the preset amounts; it starts with a loading text and disabled.
     */
    internal val mTvState: TextView by lazy { findView<TextView>("mw_tv_state") }
    private val mLlDenomination: LinearLayout by lazy { findView<LinearLayout>("mw_ll_denomination") }
    internal val mTvPlatCoinNeedPayAmount: TextView by lazy { findView<TextView>("mw_tv_plat_coin_need_pay_amount") }
    internal val mwTvPaySmcTips: TextView by lazy { findView<TextView>("mw_tv_pay_smc_tips") }
    internal val mTvToSmc: TextView by lazy { findView<TextView>("mw_tv_to_smc") }
    internal val mTvSaveMoney: TextView by lazy { findView<TextView>("mw_tv_save_money") }

    // money-saving-card page
    private val mLvSmc: ListView by lazy { findView<ListView>("mw_lv_smc") }
    internal val mTvSmcSelectType: TextView by lazy { findView<TextView>("mw_tv_smc_select_type") }
    internal val mTvSmcPayAmount: TextView by lazy { findView<TextView>("mw_tv_smc_pay_amount") }
    internal val mTvSmcPayValue: TextView by lazy { findView<TextView>("mw_tv_smc_pay_value") }

    /**
     * A missing or wrongly typed argument falls back to a default PayInitEntity, so the dialog
     * still opens.
     */
    private val mPayInitEntity: PayInitEntity by lazy {
        arguments?.getSerializable(KEY_PAY_INIT_ENTITY) as? PayInitEntity ?: PayInitEntity()
    }
    private val mSmcAdapter: SmcAdapter by lazy { SmcAdapter(mActivity, mPayInitEntity.card) }
    /**
     * One listener serves the card page's back and confirm buttons, and also the back key on that
     * page.
     */
    private val mSmcToggleClickListener: SmcToggleClickListener by lazy {
        SmcToggleClickListener(mSmcAdapter, mPayInitEntity, this)
    }

    /** The coins to recharge: the chosen preset amount or the typed one. */
    internal var mDenomination: Float = 0f

    /** What the player pays: the coins (a preset one at the discount) plus the card's price. */
    internal var mNeedPayAmount: Float = 0f

    /** 10 is no discount; 8 means a preset amount of 100 costs 80. */
    internal val mDiscount: Float =
        SdkRepositoryInterface.getInstance().getDiscount()?.trim()?.toFloatOrNull() ?: 10f

    /** The money-saving card bought with this recharge, or null. */
    internal var mSelectCardEntity: SMCEntity? = null

    /**
     * Index-aligned with mDenominationViews: view i shows value i, which selectDenomination relies
     * on.
     */
    private val mDenominationList = mutableListOf<Int>()
    private val mDenominationViews = mutableListOf<TextView>()
    /**
     * Set once showPayPage has configured the WebView; closePayPage and onDestroyView act on the
     * WebView only when it is true.
     */
    private var mWebLoaded = false
    private var mOnRefresh: (() -> Unit)? = null

    companion object {
        private const val KEY_DIFF_MONEY = "key_diff_money"
        private const val KEY_PAY_INIT_ENTITY = "key_pay_init_entity"
        private const val KEY_SHOW_SMC = "key_show_smc"
        /**
         * Preset amounts per row.
         */
        private const val COLUMNS = 3

        /**
         * All inputs go into the arguments bundle, which a fragment keeps across recreation.
         */
        fun newInstance(diffMoney: Float, payInitEntity: PayInitEntity, showSmc: Boolean): PlatCoinRechargeDialog {
            val fragment = PlatCoinRechargeDialog()
            val bundle = Bundle()
            bundle.putFloat(KEY_DIFF_MONEY, diffMoney)
            bundle.putSerializable(KEY_PAY_INIT_ENTITY, payInitEntity)
            bundle.putBoolean(KEY_SHOW_SMC, showSmc)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Runs each time the balance was refreshed and when the dialog closes, so the opener can
     * read the balance again.
     */
    fun setOnRefresh(onRefresh: () -> Unit) {
        mOnRefresh = onRefresh
    }

    override fun getLayoutName(): String = "mw_plat_coin_recharge"

    override fun initView() {
        mTvTitle.text = "充值平台币"
        mTvState.text = "加载中,请稍候..."
        // Disabled while the loading text shows, so tapping it does nothing yet.
        mTvState.isEnabled = false
        mTvPlatCoinNeedPayAmount.text = "¥0元"
        // formatMoney drops a zero fraction, so a balance of 100.0 shows as 100.
        findView<TextView>("mw_tv_plat_coin_num").text = formatMoney(mPayInitEntity.platform_money)
        // The card entry appears only for a player without a card (is_card false), and only when
        // cards are offered.
        mTvToSmc.setVisibleOrGone(!mPayInitEntity.is_card && mPayInitEntity.card.isNotEmpty())
        if (mPayInitEntity.card.isNotEmpty()) {
            // Advertises the first card's daily coins.
            mTvToSmc.text = "开通省钱卡，每天领" + mPayInitEntity.card[0].day_send_currency + "平台币"
        }
        mTvSaveMoney.gone()
        mwTvPaySmcTips.gone()

        mLvSmc.adapter = mSmcAdapter
        val smcItemClickListener = SmcItemClickListener(mSmcAdapter, mPayInitEntity, this)
        mLvSmc.onItemClickListener = smcItemClickListener
        mTvSmcSelectType.text = "应付金额："
        mTvSmcPayAmount.text = "¥0元"
        mTvSmcPayValue.gone()
        // The adapter starts with the week card chosen; show its price as a click would.
        val preselected = mSmcAdapter.selectPosition
        if (preselected != -1) {
            // Cleared before the simulated click, so the click starts from the same no-selection
            // state as a real first tap.
            mSmcAdapter.selectPosition = -1
            // No row view is passed, only the list, the position and the id.
            smcItemClickListener.onItemClick(mLvSmc, null, preselected, preselected.toLong())
        }

        // Opens straight on the card page when the opener asked for it.
        if (arguments?.getBoolean(KEY_SHOW_SMC) == true) {
            showSmcPage()
        }
    }

    override fun initListener() {
        mEtAmount.addTextChangedListenerDsl(AmountTextWatch(this))
        mTvToSmc.setOnClickListener { showSmcPage() }
        mTvSaveMoney.setOnClickListener { showSmcPage() }
        findView<View>("mw_tv_smc_back").setOnClickListener(mSmcToggleClickListener)
        findView<View>("mw_tv_smc_confirm").setOnClickListener(mSmcToggleClickListener)
        setClickListener("mw_tv_refresh") { refreshPlatCoinNum() }
        // PayAction checks the amount and the real-name status before placing the order.
        setClickListener("mw_tv_pay", PayAction(this))
        setClickListener("mw_tv_web_back") { closePayPage() }
        setClickListener("mw_iv_close") { dismissAllowingStateLoss() }
    }

    override fun initData() {
        // The shortfall is rounded up to whole coins, e.g. 12.3 becomes 13; zero or a missing
        // value leaves the field empty.
        val diffMoney = arguments?.getFloat(KEY_DIFF_MONEY) ?: 0f
        if (diffMoney > 0f) {
            mEtAmount.setText(ceil(diffMoney).toInt().toString())
            mEtAmount.setSelection(mEtAmount.text.length)
        }
        // The balance and the preset amounts are requested independently; neither waits for the
        // other.
        refreshPlatCoinNum()
        getDenominationList()
    }

    /**
     * Back leaves the pay page or the card page first; on the coin page it closes the dialog.
     */
    override fun onBackPressed() {
        when {
            mFlPayWeb.visibility == View.VISIBLE -> closePayPage()
            // Hands the back key to the card page's toggle listener, with no view.
            mLlSmcContent.visibility == View.VISIBLE -> mSmcToggleClickListener.onClick(null)
            else -> super.onBackPressed()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // While the activity is finishing, the opener is not told to refresh.
        if (!mActivity.isFinishing) {
            mOnRefresh?.invoke()
        }
    }

    override fun onDestroyView() {
        if (mWebLoaded) {
            mWebView.stopLoading()
            // The JavaScript bridge is removed before the WebView is destroyed.
            mWebView.removeJavascriptInterface("Android")
            mWebView.destroy()
            // Reset so a later destroy does not touch the WebView again.
            mWebLoaded = false
        }
        super.onDestroyView()
    }

    /**
     * Loads the preset amounts; a failure leaves a retry text in mTvState.
     */
    fun getDenominationList() {
        Network.request(GetDenominationListAction(this))
    }

    /**
     * Reads the balance again into mw_tv_plat_coin_num, then lets the opener refresh.
     */
    internal fun refreshPlatCoinNum() {
        // Signs the balance request: the MD5 of the appid, channel and uid query text, with
        // CLIENT_KEY appended straight after the uid value and no separator.
        val sign = MD5Util.getMD5("appid=${SdkConstants.APP_ID}&channel=${SdkConstants.getChannelId()}&uid=${UserHelper.getUserInfo()?.uid}${SdkConstants.CLIENT_KEY}")
        Network.request<Int> {
            RefreshPlatCoinNumAction(this@PlatCoinRechargeDialog, sign).invoke(this)
            // the action sets only onSuccess; this runs on the same successful reply
            onCodeSuccess {
                // Skips the callback when the reply arrives after the dialog has left its
                // activity.
                if (isAdded) {
                    mOnRefresh?.invoke()
                }
            }
        }
    }

    /**
     * Shows the preset amounts, COLUMNS to a row.
     */
    internal fun showDenominationList(list: List<Int>) {
        mDenominationList.clear()
        mDenominationList.addAll(list)
        mDenominationViews.clear()
        // Everything is rebuilt on each call, so a reload does not duplicate rows or keep stale
        // views.
        mLlDenomination.removeAllViews()
        val inflater = LayoutInflater.from(mActivity)
        var row: LinearLayout? = null
        list.forEachIndexed { index, value ->
            if (index % COLUMNS == 0) {
                row = LinearLayout(mActivity).apply { orientation = LinearLayout.HORIZONTAL }
                mLlDenomination.addView(
                    row,
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                )
            }
            // Inflated against the row without attaching, so the item gets
            // LinearLayout.LayoutParams with its XML margins, which the cast below needs.
            val item = inflater.inflate(ResourceUtils.getLayoutId(mActivity, "mw_item_denomination"), row, false) as TextView
            item.text = value.toString() + "平台币"
            item.setOnClickListener { selectDenomination(index) }
            // keep the item's margins, share the row's width
            val params = item.layoutParams as LinearLayout.LayoutParams
            // Zero width with weight 1 makes the items of a row share its width equally.
            params.width = 0
            params.weight = 1f
            // row is non-null here, since index 0 always creates one.
            row?.addView(item, params)
            mDenominationViews.add(item)
        }
        // the last row keeps the item width of the full rows
        val rest = list.size % COLUMNS
        if (rest != 0) {
            val itemParams = mDenominationViews.last().layoutParams as LinearLayout.LayoutParams
            repeat(COLUMNS - rest) {
                val fillerParams = LinearLayout.LayoutParams(0, 0, 1f)
                // Fillers copy the item's side margins, so the widths line up with the rows above.
                fillerParams.setMargins(itemParams.leftMargin, 0, itemParams.rightMargin, 0)
                row?.addView(View(mActivity), fillerParams)
            }
        }
        // A fresh list starts with no preset amount highlighted.
        resetAllSelectAmountView()
    }

    /**
     * Clears the look of the chosen preset amount.
     */
    fun resetAllSelectAmountView() {
        mDenominationViews.forEach { setItemSelected(it, false) }
    }

    private fun selectDenomination(index: Int) {
        if (mEtAmount.text.isNotEmpty()) {
            // the watcher clears the typed amount's totals
            mEtAmount.setText("")
        }
        resetAllSelectAmountView()
        setItemSelected(mDenominationViews[index], true)
        mDenomination = mDenominationList[index].toFloat()
        val card = mSelectCardEntity
        // mDiscount is in tenths, and 0 or less counts as no discount. With mDiscount 9, a preset
        // 50 costs 45; with a card priced 15, mNeedPayAmount is 60.
        val coinPay = if (mDiscount > 0) mDenomination * (mDiscount / 10) else mDenomination
        mNeedPayAmount = if (card != null) coinPay + card.price.toFloat() else coinPay
        // Float's own text form is shown, e.g. 60.0 gives ¥60.0元.
        mTvPlatCoinNeedPayAmount.text = "¥" + mNeedPayAmount + "元"
        if (card != null) {
            // The tip says the card fee is paid in the same order.
            mwTvPaySmcTips.visible()
            mwTvPaySmcTips.text = "省钱卡费用￥" + card.price + "同订单支付"
        }
    }

    private fun setItemSelected(item: TextView, selected: Boolean) {
        item.background = ContextCompat.getDrawable(
            mActivity,
            ResourceUtils.getDrawableId(mActivity, if (selected) "mw_bg_smc_sel" else "mw_bg_smc_nor")
        )
        item.setTextColor(
            ContextCompat.getColor(
                mActivity,
                ResourceUtils.getColorId(mActivity, if (selected) "mw_orange" else "mw_text_dark")
            )
        )
    }

    /**
     * Hides both other panels and retitles the dialog for the card page.
     */
    private fun showSmcPage() {
        mLlPayCoinContent.gone()
        mFlPayWeb.gone()
        mLlSmcContent.visible()
        mTvTitle.text = "省钱卡"
    }

    /**
     * Opens the recharge order's pay page; a WeChat link goes to WeChat.
     */
    internal fun showPayPage(url: String) {
        // When tryWxRequest takes the link, the dialog stays on the coin page.
        if (SdkRepositoryInterface.getInstance().tryWxRequest(mActivity, url)) {
            return
        }
        mLlPayCoinContent.gone()
        mLlSmcContent.gone()
        mFlPayWeb.visible()
        mTvTitle.text = "支付"
        // The shared bridge gets its init data, channel, machine code and discount before the page
        // can call it.
        val payInterface = PlatcoinPayInterface.getInstance()
        Config.getInitEntity()?.let { payInterface.init(it) }
        payInterface.setChannel(SdkConstants.getChannelId())
        payInterface.setMachineCode(SdkRepositoryInterface.getInstance().getMachineCode())
        payInterface.setDiscount(SdkRepositoryInterface.getInstance().getDiscount())
        mWebView.initSetting()
        mWebView.webViewClient = PayWebClient()
        // Exposed to the page's JavaScript under the name Android.
        mWebView.addJavascriptInterface(payInterface, "Android")
        // Set before loading, so cleanup runs even if the page never finishes.
        mWebLoaded = true
        // The bridge records the page URL before loading; PayWebClient later asks it whether a
        // link is one of its pages.
        payInterface.setPageUrl(url)
        mWebView.loadUrl(url)
    }

    /**
     * Leaves the pay page for the coin page and reads the balance again.
     */
    internal fun closePayPage() {
        if (mWebLoaded) {
            mWebView.stopLoading()
            // about:blank clears the old pay page while keeping the WebView for the next
            // showPayPage.
            mWebView.loadUrl("about:blank")
        }
        mFlPayWeb.gone()
        mLlSmcContent.gone()
        mLlPayCoinContent.visible()
        mTvTitle.text = "充值平台币"
        // The balance is read again, since the payment may have gone through on the page.
        refreshPlatCoinNum()
    }

    /**
     * For example, 100.0 becomes 100 and 12.5 stays 12.5.
     */
    private fun formatMoney(money: Float): String =
        if (money % 1f == 0f) money.toLong().toString() else money.toString()

    /**
     * Web links stay in the page; app links (alipays://, weixin://...) open their app.
     */
    private inner class PayWebClient : WebViewClient() {
        @Suppress("OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith("http:") || url.startsWith("https:")) {
                // another site's page gets no bridge; the SDK's own pages get it back
                val bridge = PlatcoinPayInterface.getInstance()
                if (bridge.isPageUrl(url)) view.addJavascriptInterface(bridge, "Android") else view.removeJavascriptInterface("Android")
                // false lets the WebView load the link itself.
                return false
            }
            try {
                // Any other scheme goes to whatever app handles it; if none does, the exception
                // ends in a toast asking the player to install the payment app.
                mActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                e.printStackTrace()
                ToastUtils.showToast(mActivity, "请先安装对应的支付应用")
            }
            // true stops the WebView from trying to load the scheme itself.
            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // Every page start is reported to the bridge.
            PlatcoinPayInterface.getInstance().setShownUrl(url)
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // Cancelling makes a page with a certificate error fail to load rather than proceed.
            handler?.cancel()
        }
    }
}
