/*
 * Runs a payment dialog. initData shows the product and price and calls payInit, and handlePayInit
 * then fills in the payment options, the voucher list and the platform-coin balance. The user
 * picks a pay type with selectPayType and may apply a voucher with useVoucher, and both change the
 * shared mRealPayMoney and mPlatCoinEnoughToPay. doPay then posts a signed order. A returned
 * redirect URL goes to SdkRepositoryInterface or into the embedded WebView, which
 * CustomerWebClient steers. mPayInitEntity and mVoucherAdapter exist only after payInit succeeds,
 * so most click handlers need that response first.
 */
package com.belnotra.sysdk.ui.pay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.belnotra.sysdk.callback.CallbackManager
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.entity.PayInitEntity
import com.belnotra.sysdk.entity.PayParams
import com.belnotra.sysdk.entity.PayResultEntity
import com.belnotra.sysdk.ext.clickListener
import com.belnotra.sysdk.ext.gone
import com.belnotra.sysdk.ext.invisible
import com.belnotra.sysdk.ext.setVisibleOrGone
import com.belnotra.sysdk.ext.visible
import com.belnotra.sysdk.http.Network
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.manager.ActivityManager
import com.belnotra.sysdk.utils.AppUtils
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.MD5Util
import com.belnotra.sysdk.utils.ResourceUtils
import com.belnotra.sysdk.utils.ScreenUtils
import com.belnotra.sysdk.utils.ToastUtils

class PayDialogActivity : Activity() {


    /**
     * Filled only by start(). If the activity is launched without the extra, the cast to non-null
     * PayParams fails on first access, which is initView in onCreate.
     */
    private val mPayParams by lazy { intent.getSerializableExtra(KEY_PAY_PARAMS) as PayParams }

    /**
     * Assigned only in handlePayInit. Reading it before payInit has succeeded throws
     * UninitializedPropertyAccessException, and several click handlers read it.
     */
    private lateinit var mPayInitEntity: PayInitEntity
    /**
     * Lets onResume tell the resume right after onCreate from later returns, such as coming back
     * from an external payment app.
     */
    private var mIsFirst = true
    /**
     * Sent as payType both in the signed string and in the gameToPay call. After this starting
     * value, it changes only through selectPayType.
     */
    private var mCurrentPayType = PAY_TYPE_WECHAT
    /**
     * Each view is looked up by resource name through findView, and lazily, so no lookup runs
     * before setContentView in onCreate.
     */
    private val mIvWechatChecked by lazy { findView<ImageView>("mw_iv_wechat_checked") }
    private val mIvWechatQrChecked by lazy { findView<ImageView>("mw_iv_wechat_qr_checked") }
    private val mIvAliChecked by lazy { findView<ImageView>("mw_iv_ali_checked") }
    private val mIvAliQrChecked by lazy { findView<ImageView>("mw_iv_ali_qr_checked") }
    private val mIvPlatCoinChecked by lazy { findView<ImageView>("mw_iv_plat_coin_checked") }
    private val mTvState by lazy { findView<TextView>("mw_tv_state") }
    private val mTvPlatCoinNum by lazy { findView<TextView>("mw_tv_plat_coin_num") }
    private val mTvNeedPayAmount by lazy { findView<TextView>("mw_tv_need_pay_amount") }
    private val mTvVoucherNum by lazy { findView<TextView>("mw_tv_voucher_num") }
    private val mLlPayContent by lazy { findView<LinearLayout>("mw_ll_pay_content") }
    private val mWebView by lazy { findView<WebView>("mw_webView") }
    private val mLlWebContent by lazy { findView<LinearLayout>("mw_fl_webview_content") }
    private val mLlPlatCoin by lazy { findView<LinearLayout>("mw_ll_plat_coin") }
    private val mLlWechat by lazy { findView<LinearLayout>("mw_ll_wechat") }
    private val mLlWechatQr by lazy { findView<LinearLayout>("mw_ll_wechat_qr") }
    private val mLlAli by lazy { findView<LinearLayout>("mw_ll_ali") }
    private val mLlAliQr by lazy { findView<LinearLayout>("mw_ll_ali_qr") }
    private val mListVoucher by lazy { findView<ListView>("mw_listView") }
    private val mLlVoucher by lazy { findView<LinearLayout>("mw_fl_voucher") }
    private val mLlVoucherEmpty by lazy { findView<LinearLayout>("mw_ll_voucher_empty") }
    private val mFlVoucherContent by lazy { findView<LinearLayout>("mw_ll_voucher_content") }
    private val mSelectVoucherTips by lazy { findView<TextView>("mw_tv_select_voucher_tips") }
    private val mTvVoucherMoney by lazy { findView<TextView>("mw_tv_voucher_money") }
    /**
     * Its selectPosition is the single record of which voucher is chosen.
     * VoucherAdapter.NO_SELECT_VOUCHER_POSITION means none is chosen.
     */
    private lateinit var mVoucherAdapter: VoucherAdapter
    /**
     * Holds the orderid from the gameToPay response, or null if the response had none.
     */
    private var mOrderId: String? = null
    /**
     * 代金卷金额
     */
    private var mCouponMoney: Int = 0
    /**
     * 代金卷id
     */
    private var mCouponId: String = "0"
    /**
     * Becomes true once handlePayInit has applied the payInit response.
     */
    private var mLoadSuccess: Boolean = false
    /**
     * 平台币是否足够支付
     */
    private var mPlatCoinEnoughToPay: Boolean = false
    /**
     * The amount after any voucher. It starts as origPrice in initData; for example, origPrice 30
     * with a 10 voucher gives 20, and a 50 voucher gives 0.
     */
    private var mRealPayMoney: Float = 0f
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A SCREEN_TYPE of 1 picks the landscape layout; any other value picks portrait. initView
        // sizes the content box to match.
        setContentView(ResourceUtils.getLayoutId(this, if (SdkConstants.SCREEN_TYPE == 1) "mw_pay_horizontal" else "mw_pay_portrait"))
        // Order matters: initView and initListener wire up the views, and only then does initData
        // start the payInit request whose callback fills them.
        initView()
        initListener()
        initData()
        ActivityManager.addActivity(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
        // The WebView is torn down here, after super.onDestroy, so getPayStatus calls made right
        // after finish() still find it alive.
        destroyWebView()
    }

    /**
     * Detaches the WebView from its parent first, then clears its caches, form data and history,
     * blanks the page and destroys it. After destroy() the WebView must not be used again.
     */
    private fun destroyWebView() {
        mWebView.apply {
            val parent = parent
            if (parent != null) {
                (parent as ViewGroup).removeView(this)
            }
            clearCache(true)
            clearFormData()
            clearMatches()
            clearSslPreferences()
            clearDisappearingChildren()
            // Loading about:blank drops the current payment page, so its scripts stop before the
            // view is destroyed.
            loadUrl("about:blank")
            stopLoading()
            settings.javaScriptEnabled = false
            removeAllViewsInLayout()
            removeAllViews()
            clearHistory()
            clearView()
            freeMemory()
            destroy()
        }

    }

    companion object {
        private const val KEY_PAY_PARAMS = "key_pay_params"
        /**
         * These numbers are sent unchanged to the server as payType, in the signature string and
         * in the gameToPay parameters.
         */
        private const val PAY_TYPE_PLAT_COIN = 10
        private const val PAY_TYPE_ALI_QR = 1
        private const val PAY_TYPE_ALI = 2
        private const val PAY_TYPE_WECHAT_QR = 3
        private const val PAY_TYPE_WECHAT = 4
        /**
         * PayParams travels as a Serializable extra and is read back by mPayParams with
         * getSerializableExtra.
         */
        fun start(context: Context, payParams: PayParams) = context.startActivity(Intent(context, PayDialogActivity::class.java).apply {
            putExtra(KEY_PAY_PARAMS, payParams)
        })

    }


    /**
     * On every resume after the first, the PAY_TYPE_WECHAT type swaps the web panel back to the
     * pay content. Every resume, the first included, schedules a status check one second later.
     */
    override fun onResume() {
        super.onResume()
        if (!mIsFirst) {
            if (mCurrentPayType == PAY_TYPE_WECHAT) {
                showPayContent()
            }
        }
        queryPayResult()
        mIsFirst = false
    }

    /**
     * Signs appid, channel and uid followed directly by CLIENT_KEY. On success, it stores the
     * "money" value into mPayInitEntity and the label and recomputes the coin flag; a null data or
     * a missing field counts as 0. For example, money 25 against mRealPayMoney 20 sets the flag to
     * true. The recharge dialog's refresh calls this silently, and the refresh button asks for the
     * loading dialog and the toast.
     */
    private fun refreshPlatCoinNum(showLoadingDialog: Boolean = false, showToast: Boolean = false) {
        val sign = MD5Util.getMD5("appid=${SdkConstants.APP_ID}&channel=${SdkConstants.getChannelId()}&uid=${UserHelper.getUserInfo()?.uid}${SdkConstants.CLIENT_KEY}")
        Network.request<Any?>(
                {
                    showDialog = showLoadingDialog
                    request(this@PayDialogActivity, RetrofitClient.api.refreshPlatCoinNum(sign), onSuccess = {
                        val data = it?.checkedData()
                        val money = data?.optLong("money") ?: 0L
                        mPayInitEntity.platform_money = money.toFloat()
                        mTvPlatCoinNum.text = "(余额${money}元)"
                        mPlatCoinEnoughToPay = money >= mRealPayMoney
                        if (showToast) {
                            ToastUtils.showToast(applicationContext, "平台币已更新")
                        }
                    })
                }
        )
    }

    private fun queryPayResult() {
        // Handler() binds to the calling thread's looper, the main thread here. The script call
        // therefore runs on the UI thread after a 1000 ms delay.
        Handler().postDelayed({ getPayStatus() }, 1000L)
    }


    /**
     * In landscape, the box is 300dp high and 1.5 times as wide: at density 2 that is 600px by
     * 900px. In portrait, the width is 92% of the screen, so 1080px gives 993px.
     */
    private fun initView() {
        val llContent = findView<LinearLayout>("ll_content")
        val layoutParams = llContent.layoutParams
        if (SdkConstants.SCREEN_TYPE == 1) {
            layoutParams.height = ScreenUtils.dp2px(this, 300f)
            layoutParams.width = (1.5f * layoutParams.height).toInt()
        } else {
            layoutParams.width = (0.92f * ScreenUtils.getScreenWidth(this)).toInt()
        }
        // Posted so that it runs after layout, when llContent.height is known. The list gets the
        // content height minus 94dp: 600px minus 188px gives 412px at density 2.
        llContent.post {
            mListVoucher.layoutParams = mListVoucher.layoutParams.apply {
                height = llContent.height - ScreenUtils.dp2px(this@PayDialogActivity, 94f)
            }
        }
        mTvVoucherNum.setBackground(getShape())
        mTvNeedPayAmount.text = "¥${mPayParams.origPrice}"
        mLlPayContent.invisible()
        mTvState.visible()
        // Taps on vouchers whose isUse is false are ignored. Tapping the selected voucher again
        // clears the choice, and tapping another moves the selection to it; only the tips line
        // changes here, and the price changes in useVoucher.
        mListVoucher.setOnItemClickListener { parent, view, position, id ->
            if (!mPayInitEntity.voucher_list[position].isUse) {
                return@setOnItemClickListener
            }
            val tips: String
            if (mVoucherAdapter.selectPosition != position) {
                tips = "已选择<font color ='#FA6400'>1</font>张，可抵扣<font color ='#FA6400'>¥${mPayInitEntity.voucher_list[position].money}</font>"
                mVoucherAdapter.selectPosition = position
            } else {
                tips = "已选择<font color ='#FA6400'>0</font>张，可抵扣<font color ='#FA6400'>¥0</font>"
                mVoucherAdapter.selectPosition = VoucherAdapter.NO_SELECT_VOUCHER_POSITION
            }
            mVoucherAdapter.notifyDataSetChanged()
            // FROM_HTML_MODE_LEGACY exists only from API 24; older devices use the one-argument
            // fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mSelectVoucherTips.text = Html.fromHtml(tips, Html.FROM_HTML_MODE_LEGACY)
            } else {
                mSelectVoucherTips.text = Html.fromHtml(tips)
            }
        }
        // Shows the zero-voucher tip before any selection is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mSelectVoucherTips.text = Html.fromHtml("已选择<font color ='#FA6400'>0</font>张，可抵扣<font color ='#FA6400'>¥0</font>", Html.FROM_HTML_MODE_LEGACY)
        } else {
            mSelectVoucherTips.text = Html.fromHtml("已选择<font color ='#FA6400'>0</font>张，可抵扣<font color ='#FA6400'>¥0</font>")
        }

    }

    /**
     * Builds the orange background with 2dp corners used behind the available-voucher count.
     */
    private fun getShape(): GradientDrawable {
        return GradientDrawable().apply {
            setColor(Color.parseColor("#FA6400"))
            setCornerRadius(ScreenUtils.dp2px(this@PayDialogActivity, 2f).toFloat())
        }
    }

    override fun onBackPressed() {
        // super finishes the activity. The payment callback, if one is registered, is then told
        // the payment failed with "cancel pay".
        super.onBackPressed()
        CallbackManager.getInstance().payCallback?.onPayFail("cancel pay")
    }

    private fun initListener() {
        // Every view is looked up by resource name, so a renamed layout id fails at lookup rather
        // than at compile time.
        setClickListener("mw_tv_pay", { doPay() })
        setClickListener("mw_ll_wechat", {
            selectPayType(PAY_TYPE_WECHAT)
        })
        setClickListener("mw_ll_wechat_qr", {
            selectPayType(PAY_TYPE_WECHAT_QR)
        })
        setClickListener("mw_ll_ali", {
            selectPayType(PAY_TYPE_ALI)
        })
        setClickListener("mw_ll_ali_qr", {
            selectPayType(PAY_TYPE_ALI_QR)
        })
        setClickListener("mw_ll_plat_coin", {
            selectPayType(PAY_TYPE_PLAT_COIN)
        })
        setClickListener("mw_ll_voucher", { showVoucher() })
        setClickListener("mw_iv_voucher_back", { clickVoucherBack() })
        setClickListener("mw_iv_voucher_close", {
            finish()
            // finish() only schedules destruction, so the WebView still exists when getPayStatus
            // runs just after it. The four close and back buttons all follow this pattern.
            getPayStatus()
        })
        setClickListener("mw_iv_pay_back", {
            finish()
            getPayStatus()
        })
        setClickListener("mw_iv_pay_close", {
            finish()
            getPayStatus()
        })
        setClickListener("mw_pay_iv_close", {
            finish()
            getPayStatus()
        })
        setClickListener("mw_pay_iv_back", { showPayContent() })
        setClickListener("mw_tv_use_voucher", { useVoucher() })
        setClickListener("mw_tv_kf", {
            DialogUtils.showKfDialog(this, true)
        })
        setClickListener("mw_tv_refresh", {
            refreshPlatCoinNum(true, true)
        })
        setClickListener("tv_to_smc", {
            // Reads mPayInitEntity, so it works only after payInit has succeeded.
            DialogUtils.showSmcDialog(this, mPayInitEntity)
        })
    }

    /**
     * Always returns to the pay panel. When no voucher is selected, it undoes a voucher that was
     * applied earlier: it restores the original price and the count label, clears the coupon,
     * recomputes the coin flag and unmarks the coin icon. When a voucher is still selected, the
     * values set by useVoucher stay.
     */
    private fun clickVoucherBack() {
        showPayContent()
        if (mVoucherAdapter.selectPosition == VoucherAdapter.NO_SELECT_VOUCHER_POSITION) {
            mTvVoucherMoney.gone()
            mTvVoucherNum.visible()
            mCouponId = "0"
            mCouponMoney = 0
            mTvNeedPayAmount.text = "¥${mPayParams.origPrice}"
            mRealPayMoney = mPayParams.origPrice
            mPlatCoinEnoughToPay = mPayInitEntity.platform_money >= mRealPayMoney
            mIvPlatCoinChecked.setImageResource(ResourceUtils.getDrawableId(this, "mw_ic_pay_select_nor"))
            // Leaves the platform-coin type when nothing is selected. selectPayType redraws all
            // five icons and returns early when the type is unchanged.
            if (mCurrentPayType == PAY_TYPE_PLAT_COIN) {
                selectPayType(PAY_TYPE_WECHAT)
            }
        }
    }

    /**
     * Without a selection, it only shows a toast. Otherwise, the price is origPrice minus the
     * voucher, floored at zero. For example, 30 minus 10 shows "¥20.0" because the result is a
     * Float, and a 50 voucher shows "¥0" and sets the amount to 0f.
     */
    private fun useVoucher() {
        if (mVoucherAdapter.selectPosition == VoucherAdapter.NO_SELECT_VOUCHER_POSITION) {
            ToastUtils.showToast(this, "请选择要使用的代金券")
        } else {
            showPayContent()
            val origPrice = mPayParams.origPrice
            val money = mPayInitEntity.voucher_list[mVoucherAdapter.selectPosition].money.toFloat()
            if (money >= origPrice) {
                mTvNeedPayAmount.text = "¥0"
                mRealPayMoney = 0f
            } else {
                mTvNeedPayAmount.text = "¥${origPrice - money}"
                mRealPayMoney = origPrice - money
            }

            mTvVoucherNum.gone()
            mTvVoucherMoney.visible()
            mTvVoucherMoney.text = "¥${mPayInitEntity.voucher_list[mVoucherAdapter.selectPosition].money}"

            // The new price can change whether the coin balance covers it, so payPrepare and
            // selectPayType see the updated flag.
            mPlatCoinEnoughToPay = mPayInitEntity.platform_money >= mRealPayMoney
        }
    }

    /**
     * Switches to the voucher panel, showing either the list or the empty state. The pay panel is
     * made invisible rather than gone, so it keeps its space.
     */
    private fun showVoucher() {
        mLlVoucher.visible()
        if (mPayInitEntity.voucher_list.isNotEmpty()) {
            mFlVoucherContent.visible()
            mLlVoucherEmpty.gone()
        } else {
            mFlVoucherContent.gone()
            mLlVoucherEmpty.visible()
        }
        mLlPayContent.invisible()
    }

    /**
     * The single way back to the pay panel; it hides both the voucher panel and the web panel.
     */
    private fun showPayContent() {
        mLlVoucher.gone()
        mLlPayContent.visible()
        mLlWebContent.gone()
    }

    /**
     * Does nothing for the current type. Otherwise, exactly one of the five icons shows as
     * selected. Choosing platform coin without enough balance still selects it but opens the
     * recharge dialog with the shortfall: price 20 against balance 15 gives 5.0. payPrepare blocks
     * the payment later.
     */
    private fun selectPayType(payType: Int) {
        if (mCurrentPayType == payType) return
        mCurrentPayType = payType
        mIvWechatChecked.setImageResource(ResourceUtils.getDrawableId(this, if (payType == PAY_TYPE_WECHAT) "mw_ic_pay_selected" else "mw_ic_pay_select_nor"))
        mIvWechatQrChecked.setImageResource(ResourceUtils.getDrawableId(this, if (payType == PAY_TYPE_WECHAT_QR) "mw_ic_pay_selected" else "mw_ic_pay_select_nor"))
        mIvAliChecked.setImageResource(ResourceUtils.getDrawableId(this, if (payType == PAY_TYPE_ALI) "mw_ic_pay_selected" else "mw_ic_pay_select_nor"))
        mIvAliQrChecked.setImageResource(ResourceUtils.getDrawableId(this, if (payType == PAY_TYPE_ALI_QR) "mw_ic_pay_selected" else "mw_ic_pay_select_nor"))
        mIvPlatCoinChecked.setImageResource(ResourceUtils.getDrawableId(this, if (payType == PAY_TYPE_PLAT_COIN) "mw_ic_pay_selected" else "mw_ic_pay_select_nor"))
        if (mCurrentPayType == PAY_TYPE_PLAT_COIN && !mPlatCoinEnoughToPay) {
            ToastUtils.showCenterToast(this, "平台币不足，请充值")
            val diffMoney = mRealPayMoney - mPayInitEntity.platform_money
            DialogUtils.showPlatCoinRechargeDialog(this, diffMoney, payInitEntity = mPayInitEntity, onRefresh = {
                refreshPlatCoinNum()
            })
        }
    }

    /**
     * Wraps the project's clickListener extension around a view found by name.
     */
    private fun setClickListener(viewName: String, block: (View) -> Unit) {
        findView<View>(viewName).clickListener(block = block)
    }

    /**
     * Sets the product labels and the starting mRealPayMoney before payInit, because handlePayInit
     * compares the balance against that amount.
     */
    private fun initData() {
        val payParams = mPayParams
        findView<TextView>("mw_tv_product_name").text = "商品名称：${payParams.productNAME}"
        findView<TextView>("mw_tv_amount").text = "¥${payParams.origPrice}"
        mRealPayMoney = payParams.origPrice
        payInit()
    }

    /**
     * The gate before any order: PAY_TYPE_WECHAT needs AppUtils.isWeixinAvailable, and platform
     * coin needs enough balance, or it opens the same recharge dialog as selectPayType. The other
     * types always pass.
     */
    private fun payPrepare(): Boolean {
        if (mCurrentPayType == PAY_TYPE_WECHAT) {
            if (!AppUtils.isWeixinAvailable(this)) {
                ToastUtils.showToast(this, "请安装最新版微信")
                return false
            }
        }
        if (mCurrentPayType == PAY_TYPE_PLAT_COIN && !mPlatCoinEnoughToPay) {
            ToastUtils.showCenterToast(this, "平台币不足，请充值")
            val diffMoney = mRealPayMoney - mPayInitEntity.platform_money
            DialogUtils.showPlatCoinRechargeDialog(this, diffMoney, payInitEntity = mPayInitEntity, onRefresh = {
                refreshPlatCoinNum()
            })

            return false
        }
        return true
    }

    /**
     * Builds the signature input as key=value pairs joined by &, in a fixed order, with CLIENT_KEY
     * appended right after the extend value and no separator. The MD5 of that text is sent
     * alongside the same values as separate parameters, so any change in order or formatting
     * changes the signature. amount prints as Float text such as "20.0", and a missing user makes
     * the templates write "null".
     */
    private fun doPay() {
        if (!payPrepare()) {
            return
        }
        val sb = StringBuilder().apply {
            append("deviceType=1")
            append("&")
            append("appid=${SdkConstants.APP_ID}")
            append("&")
            append("channel=${SdkConstants.getChannelId()}")
            append("&")
            append("uid=${UserHelper.getUserInfo()?.uid}")
            append("&")
            append("app_uid=${UserHelper.getSmallUserInfo()?.app_uid}")
            append("&")
            append("serverID=${mPayParams.serverID}")
            append("&")
            append("serverNAME=${mPayParams.serverNAME}")
            append("&")
            append("roleID=${mPayParams.roleID}")
            append("&")
            append("roleNAME=${mPayParams.roleNAME}")
            append("&")
            append("productID=${mPayParams.productID}")
            append("&")
            append("productNAME=${mPayParams.productNAME}")
            append("&")
            append("payType=${mCurrentPayType}")
            append("&")
            append("payMode=" + 1)
            append("&")
            append("amount=${mRealPayMoney}")
            append("&")
            append("extend=${mPayParams.extension}")
            append("${SdkConstants.CLIENT_KEY}")
        }

        // Copies the selected voucher's id and money only when something is selected. Otherwise,
        // mCouponId keeps its last value, which starts as "0".
        if (mVoucherAdapter.selectPosition != VoucherAdapter.NO_SELECT_VOUCHER_POSITION) {
            mCouponId = mPayInitEntity.voucher_list[mVoucherAdapter.selectPosition].id
            mCouponMoney = mPayInitEntity.voucher_list[mVoucherAdapter.selectPosition].money
        }
        Network.request<PayResultEntity>(
                {
                    request(this@PayDialogActivity, RetrofitClient.api.gameToPay(
                            MD5Util.getMD5(sb.toString()), mCurrentPayType, mRealPayMoney, mCouponId,
                            mPayParams.productID, mPayParams.productNAME, mPayParams.roleID, mPayParams.roleNAME,
                            mPayParams.serverID, mPayParams.serverNAME, mPayParams.extension
                    ),
                            onSuccess = {
                                mOrderId = it?.data?.orderid
                                if (!TextUtils.isEmpty(it?.data?.httpRedirectUrl)) {
                                    // A non-empty redirect goes first to tryWxRequest. Only when
                                    // that returns false is the URL loaded in the WebView, with
                                    // cookies accepted. An empty or missing redirect is passed
                                    // straight to dispatchPayResult as success.
                                    val purl = it?.data?.httpRedirectUrl
                                    if (!SdkRepositoryInterface.getInstance().tryWxRequest(this@PayDialogActivity, purl)) {
                                        loadPayUrl(purl!!)
                                        // From Lollipop, CookieManager is enough. Older versions
                                        // need CookieSyncManager.createInstance before
                                        // CookieManager is used.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            CookieManager.getInstance().setAcceptCookie(true)
                                        } else {
                                            CookieSyncManager.createInstance(this@PayDialogActivity)
                                            CookieManager.getInstance().setAcceptCookie(true)
                                        }
                                    }
                                } else {
                                    SdkRepositoryInterface.getInstance().dispatchPayResult("支付成功")
                                }
                            },
                            onFail = {
                                var errorMsg = "支付错误(callbackmsg null)"
                                if (!TextUtils.isEmpty(it?.callbackmsg)) {
                                    // Falls back to a fixed message when the server's callbackmsg
                                    // is empty. The same text is reported through submitPayError
                                    // and shown as a toast.
                                    errorMsg = it?.callbackmsg!!
                                }
                                submitPayError(errorMsg)
                                ToastUtils.showToast(this@PayDialogActivity, errorMsg)
                            }
                    )}
        )
    }

    /**
     * Signs uid, or an empty string when there is no user, with appid and CLIENT_KEY. The report
     * runs with no loading dialog and no error toast, so a failure here stays invisible to the
     * user.
     */
    private fun submitPayError(msg: String) {
        val md5 = MD5Util.getMD5("uid=${UserHelper.getUserInfo()?.uid ?: ""}&appid=${SdkConstants.APP_ID}${SdkConstants.CLIENT_KEY}")
        Network.request<Any>({
            showErrorToast = false
            showDialog = false
            request(this@PayDialogActivity, RetrofitClient.api.submitPayErrorMsg(msg, md5))
        })
    }

    /**
     * Shows the web title bar only for PAY_TYPE_ALI and swaps the pay panel for the web panel. It
     * reconfigures the WebView on every call. setPageUrl records the URL before loading, and
     * keepBridgeOnSdkPages later checks navigations against it with isPageUrl.
     */
    private fun loadPayUrl(url: String) {
        if (mCurrentPayType == PAY_TYPE_ALI) {
            findView<View>("mw_rl_webview_title").visible()
        } else {
            findView<View>("mw_rl_webview_title").gone()
        }
        mLlPayContent.invisible()
        mLlWebContent.visible()
        initWebView()
        SdkRepositoryInterface.getInstance().setPageUrl(url)
        mWebView.loadUrl(url)
    }

    private fun <T : View> findView(viewIdName: String): T {
        // Resolves the id from the name through ResourceUtils and casts unchecked. A wrong type
        // parameter only fails with a ClassCastException where the result is used.
        return findViewById<View>(ResourceUtils.getViewId(this, viewIdName)) as T
    }

    private fun payInit() {
        // Signs appid, amount, token and uid plus CLIENT_KEY. amount is origPrice as Float text,
        // and missing user info writes "null".
        val sign = MD5Util.getMD5("appid=${SdkConstants.APP_ID}&amount=${mPayParams.origPrice}&token=${UserHelper.getUserInfo()?.token}&uid=${UserHelper.getUserInfo()?.uid}${SdkConstants.CLIENT_KEY}")
        Network.request<PayInitEntity>({
            request(this@PayDialogActivity, RetrofitClient.api.payInit(sign),
                    onSuccess = {
                        it?.data?.let { payInitEntity ->
                            handlePayInit(payInitEntity)
                        }
                    })
        })
    }

    /**
     * Fills the coin balance, the voucher count and the visibility of each payment row, then picks
     * a visible type in a fallback chain. With the first two types hidden and ALI visible, the
     * chain calls selectPayType for WECHAT_QR and then ALI, and ends on ALI. When PAY_TYPE_WECHAT
     * is visible, the default type stays, and platform coin is never chosen automatically.
     */
    private fun handlePayInit(payInitEntity: PayInitEntity) {
        mLoadSuccess = true
        mPayInitEntity = payInitEntity
        mPlatCoinEnoughToPay = payInitEntity.platform_money >= mRealPayMoney
        mTvState.gone()
        mLlPayContent.visible()
        mTvVoucherNum.text = payInitEntity.voucher_num.toString() + "张可用"
        mTvPlatCoinNum.text = "(余额${payInitEntity.platform_money}元)"
        mLlPlatCoin.visibility = if (payInitEntity.platCoinVisible) View.VISIBLE else View.GONE
        mLlWechat.visibility = if (payInitEntity.wechatVisible) View.VISIBLE else View.GONE
        mLlWechatQr.visibility = if (payInitEntity.wechatQrVisible) View.VISIBLE else View.GONE
        mLlAli.visibility = if (payInitEntity.aliVisible) View.VISIBLE else View.GONE
        mLlAliQr.visibility = if (payInitEntity.aliQrVisible) View.VISIBLE else View.GONE
        if (!payInitEntity.wechatVisible) {
            selectPayType(PAY_TYPE_WECHAT_QR)
        }
        if (!payInitEntity.wechatVisible && !payInitEntity.wechatQrVisible) {
            selectPayType(PAY_TYPE_ALI)
        }
        if (!payInitEntity.wechatVisible && !payInitEntity.wechatQrVisible && !payInitEntity.aliVisible) {
            selectPayType(PAY_TYPE_ALI_QR)
        }
        // The adapter exists only from here, so voucher taps, useVoucher, clickVoucherBack and
        // doPay all depend on this response.
        mVoucherAdapter = VoucherAdapter(this, payInitEntity.voucher_list)
        mListVoucher.adapter = mVoucherAdapter
        // Hidden whenever the coin row is hidden. Otherwise, it shows only when is_card is false
        // and the card list is non-empty. Its text uses the first card whenever cards exist, even
        // while the view is hidden.
        findView<TextView>("tv_to_smc").run {
            if (!payInitEntity.platCoinVisible) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                setVisibleOrGone(!payInitEntity.is_card && payInitEntity.card.isNotEmpty())
            }
            if (payInitEntity.card.isNotEmpty()) {
                text = "每天领" + payInitEntity.card[0].day_send_currency + "平台币"
            }
        }

    }


    /**
     * Clears the previous page state and enables JavaScript, DOM storage and popups. It turns off
     * file access and mixed content and loads without cache. Settings applied twice, like
     * setAppCacheEnabled, end with the later value, which is false.
     */
    private fun initWebView() {
        mWebView.apply {
            clearCache(true)
            clearHistory()
            val webSettings = settings
            webSettings.javaScriptEnabled = true
            webSettings.javaScriptCanOpenWindowsAutomatically = true
            webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
            webSettings.setBuiltInZoomControls(false)
            webSettings.setDisplayZoomControls(false)//去掉缩放按钮
            webSettings.loadWithOverviewMode = true
            webSettings.useWideViewPort = true
            webSettings.allowFileAccess = false
            isDrawingCacheEnabled = false
            webSettings.domStorageEnabled = true
            webSettings.databaseEnabled = true
            webSettings.setAppCacheEnabled(true)
            webSettings.savePassword = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                webSettings.safeBrowsingEnabled = false
            }
            webSettings.textZoom = 100
            webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            webSettings.allowFileAccessFromFileURLs = false
            webSettings.allowUniversalAccessFromFileURLs = false
            webSettings.allowContentAccess = true
            webSettings.setAppCacheEnabled(false)
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Exposes SdkRepositoryInterface to page scripts as window.Android. CustomerWebClient
            // then adds or removes it on each navigation.
            mWebView.addJavascriptInterface(SdkRepositoryInterface.getInstance(), "Android")
            webViewClient = CustomerWebClient()
        }
    }

    private fun getPayStatus() {
        // the script's return value is not used
        mWebView.evaluateJavascript("javascript:getPayStatus()") { }
    }

    /**
     * Keeps every navigation under its own control: both overrides return true, so the WebView
     * never follows a link by itself. The request-based override serves newer Android versions and
     * the String one serves older ones, so the two must stay in step.
     */
    private inner class CustomerWebClient : WebViewClient() {
        /** Another site's page gets no bridge; the SDK's own pages get it back. */
        private fun keepBridgeOnSdkPages(view: WebView, url: String) {
            val bridge = SdkRepositoryInterface.getInstance()
            // An added or removed JavaScript interface takes effect only on the next page load,
            // which is why this runs before view.loadUrl.
            if (bridge.isPageUrl(url)) view.addJavascriptInterface(bridge, "Android") else view.removeJavascriptInterface("Android")
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            // An http or https URL not ending in ".apk" reloads in this WebView. Any other scheme,
            // or an .apk link, goes to ACTION_VIEW, and when no app can open it, a toast asks the
            // user to install the payment app.
            if ((url.startsWith("http:") || url.startsWith("https:")) && !url.endsWith(".apk")) {
                keepBridgeOnSdkPages(view, url)
                view.loadUrl(url)
                return true
            } else {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, request.url)
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtils.showToast(this@PayDialogActivity, "请先安装对应的支付应用")
                }

            }

            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // Records each page as it starts, without calling super.
            SdkRepositoryInterface.getInstance().setShownUrl(url)
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // Every certificate error cancels the load rather than proceeding, so the page fails
            // to open.
            handler?.cancel()
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Same rule as the request-based override: web URLs stay inside after the bridge
            // check, and other schemes go to an external app.
            if ((url.startsWith("http:") || url.startsWith("https:")) && !url.endsWith(".apk")) {
                keepBridgeOnSdkPages(view, url)
                view.loadUrl(url)
                return true
            } else {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtils.showToast(this@PayDialogActivity, "请先安装对应的支付应用")
                }

            }

            return true
        }
    }


}
