/*
 * Drives a game pay request through the SDK's pay screens. child_pay on the game handle makes the
 * SDK start an activity; the test takes it from the shadow activity's queue, builds it with
 * Robolectric, then taps views by id name. It checks the prices, vouchers and platform-coin
 * recharge against the orders and errors the server recorded. It also checks the web pay pages'
 * JavaScript bridges: cookies of another site read as empty, the bridge named Android stays only
 * on the server's pages, and only those pages get the account JSON. Every activity built is kept
 * in opened, so closePay can destroy it after each test.
 */
package com.belnotra.sysdk

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.entity.InitEntity
import com.belnotra.sysdk.entity.SMCEntity
import com.belnotra.sysdk.entity.Voucher
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.ui.pay.PayCenterActivity
import com.belnotra.sysdk.ui.pay.PayDialogActivity
import com.belnotra.sysdk.ui.pay.PlatcoinPayInterface
import com.belnotra.sysdk.ui.pay.SdkRepositoryInterface
import com.belnotra.sysdk.ui.real_name.RealNameDialog
import com.belnotra.sysdk.ui.user.PlatCoinRechargeDialog
import com.belnotra.sysdk.utils.ResourceUtils
import com.belnotra.sysdk.widget.CommonDialog2
import com.mellerel.common.bean.MellerelPay
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class PayJobTest : JobTest() {

    /**
     * Each controller built by gamePays is kept here; closePay runs pause, stop and destroy on any
     * that is not yet destroyed.
     */
    private val opened = mutableListOf<ActivityController<out Activity>>()
    /**
     * An address outside server.baseUrl, used as the foreign page in the bridge and cookie checks.
     */
    private val otherSite = "https://other.example/"

    @After
    fun closePay() {
        opened.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    }

    /** The game asks BelnotraDo to pay; the SDK's pay screen (or pay centre) it starts, set up. */
    private fun <A : Activity> gamePays(type: Class<A>): A {
        // The money of 30 is the price behind ¥30.0 and behind the voucher and recharge arithmetic
        // below.
        game.child_pay(MellerelPay().apply { money = 30f; good_id = "p1"; good_name = "钻石"; role_id = "r1"; service_id = "s1" })
        var intent: Intent? = null
        // nextStartedActivity takes the next started intent off the shadow's queue, so the loop
        // polls until the SDK has started one and keeps it.
        waitFor("${type.simpleName} started") { intent = shadowOf(activity).nextStartedActivity; intent != null }
        assertEquals(type.name, intent!!.component!!.className)
        // Robolectric does not launch a started activity by itself, so the same intent is built
        // and set up here and then recorded for closing.
        return Robolectric.buildActivity(type, intent).setup().also { opened.add(it) }.get()
    }

    private fun openPay(): PayDialogActivity =
        gamePays(PayDialogActivity::class.java).also { p -> waitFor("pay init") { p.view<View>("mw_ll_pay_content").visibility == View.VISIBLE } }

    private fun <V : View> Activity.view(id: String): V = findViewById(ResourceUtils.getViewId(this, id))
    private fun Activity.text(id: String) = view<TextView>(id).text.toString()
    /** Its buttons take one click in 500 ms. */
    private fun Activity.click(id: String) { view<View>(id).performClick(); idle(500) }

    private inline fun <reified T : BaseDialog> Activity.dialog(): T {
        // Dialogs are found by the fragment tag equal to their simple class name, and are awaited
        // until their Dialog is showing.
        waitFor(T::class.java.simpleName) { (fragmentManager.findFragmentByTag(T::class.java.simpleName) as? T)?.dialog?.isShowing == true }
        return fragmentManager.findFragmentByTag(T::class.java.simpleName) as T
    }

    private fun pickVoucher(pay: PayDialogActivity, row: Int) {
        val list = pay.view<ListView>("mw_listView")
        // Clicks with the row's view, and uses the position as both position and id, as a tap on
        // that row would.
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        idle()
    }

    /** Opens the voucher list, picks the row and uses it. */
    private fun useVoucher(pay: PayDialogActivity, row: Int) {
        pay.click("mw_ll_voucher")
        pickVoucher(pay, row)
        pay.click("mw_tv_use_voucher")
    }

    private fun realNamedPlayer() {
        server.createAccount("player01", "abc123").realNameStatus = 0
        startAndAgree()
        login("player01", "abc123")
        pickNewSmallAccount()
    }

    /** What the pay page's script reaches as Android after following each link. */
    @Suppress("DEPRECATION")
    private fun bridgeAfterLinks(web: WebView, vararg urls: String) = urls.map {
        // Links are followed in order on the same web view, so each entry is the Android bridge as
        // left after that link.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, it)
        shadowOf(web).getJavascriptInterface("Android")
    }

    /** The account and password that the bridge hands each page once the web view shows it, a redirect's end included. */
    private fun accountOnPages(web: WebView, read: () -> String, vararg urls: String) = urls.map {
        shadowOf(web).webViewClient.onPageStarted(web, it, null)
        // An empty reply stays empty; otherwise the JSON's account and password are joined by a
        // slash, e.g. player01/abc123.
        read().let { a -> if (a.isEmpty()) a else JSONObject(a).run { getString("account") + "/" + getString("password") } }
    }

    /** The n-th preset amount of the first row, once loaded. */
    private fun denomination(d: PlatCoinRechargeDialog, n: Int): TextView {
        // The preset amounts are read only after the loading state view is gone.
        waitFor("the denominations") { d.findView("mw_tv_state").visibility == View.GONE }
        return ((d.findView("mw_ll_denomination") as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(n) as TextView
    }

    @Test
    fun nativePayWithVoucherOpensThePayPage() {
        // With WeChat and Ali QR turned off on the server, only the Ali row stays visible.
        server.payWechat = false
        server.payAliQr = false
        server.vouchers.add(Voucher(id = "v1", money = 5, isUse = true))
        loginNewPlayer()
        val pay = openPay()
        assertEquals("商品名称：钻石", pay.text("mw_tv_product_name"))
        assertEquals("¥30.0", pay.text("mw_tv_amount"))
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), listOf("mw_ll_wechat", "mw_ll_ali", "mw_ll_ali_qr").map { pay.view<View>(it).visibility })
        assertEquals("(余额0.0元)", pay.text("mw_tv_plat_coin_num"))
        useVoucher(pay, 0)
        // The usable 5 voucher lowers 30 to 25.
        assertEquals("¥25.0", pay.text("mw_tv_need_pay_amount"))
        pay.click("mw_ll_ali")
        pay.click("mw_tv_pay")
        waitFor("the pay page") { pay.view<View>("mw_fl_webview_content").visibility == View.VISIBLE }
        val order = server.orders().single()
        // The single order carries voucher v1 and 25, and is still unpaid.
        assertEquals(listOf(2, "v1", 25, false), listOf(order.payType, order.voucherId, order.amount.toInt(), order.paid))
        assertEquals(server.baseUrl() + "payPage?order=" + order.orderId, shadowOf(pay.view<WebView>("mw_webView")).lastLoadedUrl)
        // the page's bridge serves the SDK's own pages and cookies alone
        CookieManager.getInstance().setCookie(otherSite, "session=s1")
        // The bridge returns no cookies for a site other than the server's.
        assertEquals("", SdkRepositoryInterface.getInstance().getCookies(otherSite))
        assertEquals(listOf(null, SdkRepositoryInterface.getInstance()), bridgeAfterLinks(pay.view("mw_webView"), otherSite, server.baseUrl() + "payPage"))
        assertEquals(listOf("", "player01/abc123"), accountOnPages(pay.view("mw_webView"), { SdkRepositoryInterface.getInstance().getAccount() }, otherSite, server.baseUrl() + "payPage"))
        // Leaving the pay page unpaid reports a pay failure to the game.
        pay.onBackPressed()
        assertTrue("支付失败" in gameLog())
    }

    @Test
    fun shortCoinsAreRechargedWithACardThenPay() {
        server.cards.add(SMCEntity(id = "c1", goods_name = "周卡", price = "12", first_send_currency = 10, day_send_currency = 2))
        realNamedPlayer()
        // A balance of 10 against the price of 30 leaves 20 short, which is the default recharge
        // amount read below.
        server.creditCoins("player01", 10.0)
        val pay = openPay()
        pay.click("mw_ll_plat_coin")
        assertEquals("平台币不足，请充值", lastToast())
        val recharge = pay.dialog<PlatCoinRechargeDialog>()
        assertEquals("20", text(recharge, "mw_et_amount"))
        assertEquals("6平台币", denomination(recharge, 0).text)
        click(recharge, "mw_tv_to_smc")
        assertEquals(1, listCount(recharge, "mw_lv_smc"))
        click(recharge, "mw_tv_smc_confirm")
        // The 20 to recharge plus the card's price of 12 gives 32.
        assertEquals("¥32.0元", text(recharge, "mw_tv_plat_coin_need_pay_amount"))
        click(recharge, "mw_tv_pay")
        waitFor("the recharge pay page") { recharge.findView("mw_fl_pay_web").visibility == View.VISIBLE }
        val order = server.orders().single()
        assertEquals(listOf(20, "c1"), listOf(order.amount.toInt(), order.cardId))
        assertEquals(server.baseUrl() + "payPage?order=" + order.orderId, shadowOf(recharge.findView("mw_pay_webView") as WebView).lastLoadedUrl)
        CookieManager.getInstance().setCookie(otherSite, "session=s1")
        assertEquals("", PlatcoinPayInterface.getInstance().getCookies(otherSite))
        assertEquals(listOf(null), bridgeAfterLinks(recharge.findView("mw_pay_webView") as WebView, otherSite))
        assertEquals(listOf("", "player01/abc123"), accountOnPages(recharge.findView("mw_pay_webView") as WebView, { PlatcoinPayInterface.getInstance().getAccount() }, otherSite, server.baseUrl() + "payPage"))
        // The refresh requests are counted first, so the wait below looks for exactly one more
        // reply after the back.
        val refreshes = server.requests().count { it.path == "refreshPlatCoinNum" }
        click(recharge, "mw_tv_web_back")
        // the dialog reads the balance again (refreshPlatCoin), then, on its reply, the pay screen does
        waitForReplies("refreshPlatCoinNum", refreshes + 1)
        // Nothing has been paid yet, so both screens still show the balance of 10.
        assertEquals(listOf("10", "(余额10元)"), listOf(text(recharge, "mw_tv_plat_coin_num"), pay.text("mw_tv_plat_coin_num")))
        server.markPaid(order.orderId)
        click(recharge, "mw_tv_refresh")
        // After the order is paid the balance is 40: 10 held, plus 20 recharged, plus the card's
        // first_send_currency of 10.
        waitFor("the new balance") { text(recharge, "mw_tv_plat_coin_num") == "40" && pay.text("mw_tv_plat_coin_num") == "(余额40元)" }
        click(recharge, "mw_iv_close")
        pay.click("mw_tv_pay")
        waitFor("the pay success") { "支付成功" in gameLog() }
        // The 40 now covers the 30, so the pay succeeds and the pay screen finishes.
        assertTrue(pay.isFinishing)
    }

    @Test
    fun h5PayLoadsThePayCentreAndItsCloseReportsTheResult() {
        // In H5 pay mode the game's pay request opens the pay centre instead of the native screen.
        server.init = InitEntity(isH5PayMode = true)
        loginNewPlayer()
        val centre = gamePays(PayCenterActivity::class.java)
        val url = shadowOf(centre.view<WebView>("mw_webView")).lastLoadedUrl
        val small = UserHelper.getSmallUserInfo()!!
        assertTrue(url, url.startsWith(server.baseUrl() + "h5pay?uid=${small.uid}&cuid=${small.app_uid}&appId=${SdkConstants.APP_ID}&"))
        // The pay parameters travel as JSON in the query, with productID taken from good_id p1.
        assertTrue(url, url.contains("payParams={") && url.contains("\"productID\":\"p1\""))
        val page = SdkRepositoryInterface.getInstance()
        // The account is handed to the centre's own page and not to the foreign one.
        assertEquals(listOf("player01/abc123", ""), accountOnPages(centre.view("mw_webView"), { page.getAccount() }, url, otherSite))
        // A closePay with false, empty text and 1 finishes the centre and reports success. The two
        // calls after it each report a failure, which gives the count of 2.
        page.closePay(false, "", 1)
        assertTrue(centre.isFinishing && "支付成功" in gameLog())
        page.closePay(false, "", 0)
        page.closePay(true, "用户取消")
        assertEquals(2, gameLog().count { it == "支付失败" })
    }

    @Test
    fun voucherPickingSetsTheAmountToPay() {
        server.vouchers.addAll(listOf(Voucher(id = "v0", money = 9), Voucher(id = "v1", money = 5, isUse = true), Voucher(id = "v2", money = 50, isUse = true)))
        loginNewPlayer()
        val pay = openPay()
        pay.click("mw_ll_voucher")
        assertEquals(3, pay.view<ListView>("mw_listView").count)
        // v0 was made without isUse = true; picking it and pressing use gives the please-choose
        // toast.
        pickVoucher(pay, 0)
        pay.click("mw_tv_use_voucher")
        assertEquals("请选择要使用的代金券", lastToast())
        pickVoucher(pay, 1)
        assertEquals("已选择1张，可抵扣¥5", pay.text("mw_tv_select_voucher_tips"))
        // A second tap on the same row undoes the pick, so the tips go back to 0 chosen and ¥0
        // off.
        pickVoucher(pay, 1)
        assertEquals("已选择0张，可抵扣¥0", pay.text("mw_tv_select_voucher_tips"))
        pickVoucher(pay, 2)
        pay.click("mw_tv_use_voucher")
        // A 50 voucher on a price of 30 leaves ¥0 to pay, and the voucher's full ¥50 is still
        // shown.
        assertEquals(listOf("¥0", "¥50"), listOf(pay.text("mw_tv_need_pay_amount"), pay.text("mw_tv_voucher_money")))
        pay.click("mw_ll_voucher")
        pickVoucher(pay, 2)
        pay.click("mw_iv_voucher_back")
        // v2 is tapped again, which toggles it off as above, and after going back the full ¥30.0
        // is due again.
        assertEquals("¥30.0", pay.text("mw_tv_need_pay_amount"))
    }

    @Test
    fun coinsMustCoverTheAmountAndTheServerHasTheLastWord() {
        server.vouchers.add(Voucher(id = "v1", money = 5, isUse = true))
        loginNewPlayer()
        // The 25 coins exactly cover 30 minus the 5 voucher, so choosing coins opens no recharge
        // dialog.
        server.creditCoins("player01", 25.0)
        val pay = openPay()
        useVoucher(pay, 0)
        pay.click("mw_ll_plat_coin")
        idle(500)
        assertEquals(null, pay.fragmentManager.findFragmentByTag("PlatCoinRechargeDialog"))
        // The server balance is lowered to 20 after the screen has checked it; the server then
        // refuses the pay, and no order is made.
        server.account("player01").coins = 20.toBigDecimal()
        pay.click("mw_tv_pay")
        waitFor("the refusal reported") { server.payErrors() == listOf("平台币不足") }
        assertEquals("平台币不足", lastToast())
        assertTrue(server.orders().isEmpty())
    }

    @Test
    fun coinsSufficeForTheVoucherNowInUse() {
        server.vouchers.addAll(listOf(Voucher(id = "v1", money = 50, isUse = true), Voucher(id = "v2", money = 5, isUse = true)))
        loginNewPlayer()
        server.creditCoins("player01", 20.0)
        val pay = openPay()
        // The 50 voucher makes 0 due, so the 20 coins suffice and no recharge dialog opens.
        useVoucher(pay, 0)
        pay.click("mw_ll_plat_coin")
        assertEquals(null, pay.fragmentManager.findFragmentByTag("PlatCoinRechargeDialog"))
        // The test expects only v2 to count afterwards, which leaves 25 due against 20 coins, so
        // paying asks for a recharge instead.
        useVoucher(pay, 1)
        pay.click("mw_tv_pay")
        assertEquals("平台币不足，请充值", lastToast())
        pay.dialog<PlatCoinRechargeDialog>()
        assertTrue(server.orders().isEmpty())
    }

    @Test
    fun rechargeAmountFollowsDiscountOwnAmountAndCard() {
        server.init = InitEntity(discount = "8")
        server.cards.addAll(listOf(SMCEntity(id = "c1", price = "12", day_send_currency = 2), SMCEntity(id = "c2", price = "30", type = 2)))
        loginNewPlayer()
        val pay = openPay()
        // The offer label is built from the first card's daily 2.
        assertEquals("每天领2平台币", pay.text("tv_to_smc"))
        pay.click("tv_to_smc")
        val smc = pay.dialog<PlatCoinRechargeDialog>()
        assertEquals(View.VISIBLE, smc.findView("mw_ll_smc_content").visibility)
        assertEquals(2, listCount(smc, "mw_lv_smc"))
        click(smc, "mw_tv_smc_confirm")
        assertEquals("¥12.0元", text(smc, "mw_tv_plat_coin_need_pay_amount"))
        denomination(smc, 1).performClick()
        // The card alone costs 12, so the second preset adds 24 (36 − 12).
        assertEquals("¥36.0元", text(smc, "mw_tv_plat_coin_need_pay_amount"))
        type(smc, "mw_et_amount", "50")
        // A typed 50 replaces the preset: 50 + 12 = 62.
        assertEquals("¥62.0元", text(smc, "mw_tv_plat_coin_need_pay_amount"))
        click(smc, "mw_tv_save_money")
        clickRow(smc, "mw_lv_smc", 0)
        click(smc, "mw_tv_smc_confirm")
        // After these steps no card is chosen any more, and only the typed 50 is due.
        assertEquals("¥50元", text(smc, "mw_tv_plat_coin_need_pay_amount"))
        denomination(smc, 1).performClick()
        // The second preset alone costs 24, and it replaces the typed amount.
        assertEquals("¥24.0元", text(smc, "mw_tv_plat_coin_need_pay_amount"))
        click(smc, "mw_tv_pay")
        click(pay.dialog<CommonDialog2>(), "mw_tv_confirm")
        // Confirming the pay leads to the real-name dialog, and no order reaches the server.
        pay.dialog<RealNameDialog>()
        assertTrue(server.orders().isEmpty())
    }
}
