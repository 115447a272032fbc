/*
 * Drives the floating ball's menu after a login and checks both whole journeys through it and the
 * display rules behind them. The private helpers open the home dialog by clicking the ball, then
 * step from it into the account or activity dialogs. SMS codes are read from what the server
 * recorded for the mobile rather than guessed. Each test shapes the server's data before logging
 * in, acts through the dialogs in the order the UI demands, and checks the screen, the server's
 * account and the SDK's local state together. Load failures are made by stopping the server, and a
 * finally block restarts it so that later steps and tests find it running.
 */
package com.belnotra.sysdk

import android.view.View
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.belnotra.sysdk.common.constant.Constant
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.database.UserInfoDao
import com.belnotra.sysdk.entity.*
import com.belnotra.sysdk.manager.FloatViewManager
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.ui.login.SmallUsernameDialog
import com.belnotra.sysdk.ui.real_name.RealNameDialog
import com.belnotra.sysdk.ui.user.*
import com.belnotra.sysdk.widget.CommonDialog
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

/** The floating menu, from the ball shown after a login in the example game, and the rules it rests on. */
class FloatMenuJobTest : JobTest() {

    /**
     * Clicking the ball opens FloatHomeDialog, and await polls until that dialog is added and
     * showing, so the caller gets a live dialog or the test fails after the wait.
     */
    private fun home(): FloatHomeDialog {
        FloatViewManager.getInstance().floatView.performClick()
        return await()
    }

    /**
     * This goes through home() each time, so every call clicks the ball again and opens a fresh
     * home dialog before the account row.
     */
    private fun account(): AccountDialog {
        click(home(), "mw_ll_account")
        return await()
    }

    private fun activities(): ActivityDialog {
        click(home(), "mw_ll_activity")
        return await()
    }

    /**
     * The code comes from the server's record for this mobile, so the helper waits until one is
     * stored after the click; the non-null assertion holds because waitFor only returns once the
     * value is non-null.
     */
    private fun sms(dialog: BaseDialog, mobile: String) {
        click(dialog, "mw_tv_get_code")
        waitFor("the code sent") { server.lastSmsCode(mobile) != null }
        type(dialog, "mw_et_code", server.lastSmsCode(mobile)!!)
    }

    /**
     * The id name is resolved at runtime, so a misspelt name gives id 0, findViewById returns
     * null, and the caller fails at its cast.
     */
    private fun View.find(id: String): View = findViewById(resources.getIdentifier(id, "id", context.packageName))

    /** The text of a view in a list's row. */
    private fun row(dialog: BaseDialog, list: String, position: Int, id: String): String {
        // getView with a null convertView builds a fresh row from the adapter, so the text comes
        // from the adapter's data even for a row that is off screen.
        val lv = dialog.findView(list) as AdapterView<*>
        return (lv.adapter.getView(position, null, lv).find(id) as TextView).text.toString()
    }

    private fun color(dialog: BaseDialog, id: String) = (dialog.findView(id) as TextView).currentTextColor

    /**
     * The colour is resolved by resource name in the game's package, so both sides of a colour
     * check are plain ARGB ints comparable with currentTextColor.
     */
    private fun color(name: String) = activity.getColor(activity.resources.getIdentifier(name, "color", activity.packageName))

    /**
     * Gives the page field of every activity-list request the server received, in order, so a test
     * can see which pages were asked for and whether any was asked twice.
     */
    private fun pages() = server.requests().filter { it.path == "getActivityList" }.map { it.field("page") }

    @Test
    fun accountCentreBindsAndChangesMobileVerifiesRealNameListsPaysAndCancels() {
        // Steps run on one account in order: bind, change, real name, pay records, then
        // cancellation, which removes the account the earlier steps used.
        loginNewPlayer()
        var acc = account()
        assertEquals("去绑定", text(acc, "mw_tv_bind_mobile_tips"))
        assertEquals("去认证", text(acc, "mw_tv_real_name_tips"))
        click(acc, "mw_ll_bind_mobile")
        var bind = await<BindMobileDialog>()
        type(bind, "mw_et_mobile", "13812345678")
        sms(bind, "13812345678")
        click(bind, "mw_tv_ok")
        acc = await()
        // The tip masks the middle four digits, so 13812345678 shows as 138****5678.
        assertEquals("138****5678", text(acc, "mw_tv_bind_mobile_tips"))
        // The bind must reach three places: the server's account, the SDK's in-memory user info,
        // and the local database row keyed by the same uid.
        assertEquals("13812345678", server.account("player01").mobile)
        assertEquals("13812345678", UserHelper.getUserInfo().mobile)
        assertEquals("13812345678", UserInfoDao(activity).queryByUserId(UserHelper.getUserInfo().uid).mobile)

        // With a mobile bound, the same row now opens VerifyCodeDialog, and only a code for the
        // old number leads back to the bind dialog with its new-phone title.
        click(acc, "mw_ll_bind_mobile")
        val verify = await<VerifyCodeDialog>()
        assertEquals("138****5678", text(verify, "mw_tv_mobile"))
        sms(verify, "13812345678")
        click(verify, "mw_tv_ok")
        bind = await()
        assertEquals("绑定新手机", text(bind, "mw_tv_title"))
        type(bind, "mw_et_mobile", "13900001111")
        sms(bind, "13900001111")
        click(bind, "mw_tv_ok")
        acc = await()
        assertEquals("139****1111", text(acc, "mw_tv_bind_mobile_tips"))
        assertEquals("13900001111", server.account("player01").mobile)

        click(acc, "mw_ll_real_name")
        val real = await<RealNameDialog>()
        type(real, "mw_et_name", "张三")
        type(real, "mw_et_id_card", "11010119900307123x")
        click(real, "mw_tv_confirm")
        // The server marks acceptance as realNameStatus 0, and the account dialog is opened again
        // so that it shows the new status.
        waitFor("real name accepted") { server.account("player01").realNameStatus == 0 }
        acc = account()
        assertEquals("已认证", text(acc, "mw_tv_real_name_tips"))

        val uid = UserHelper.getUserInfo().uid
        // Two unpaid orders are made directly on the server, 6 and then 30; row 0 shows the second
        // one as 30.00元, and row 1 shows the first one with its unpaid status.
        for (amount in listOf("6", "30")) URL(server.baseUrl() + "gameToPay?uid=$uid&amount=$amount&payType=1&productNAME=gem").openStream().close()
        click(acc, "mw_ll_pay_list")
        val pays = await<PayListDialog>()
        waitFor("the pay records") { listCount(pays, "mw_lv_pay") == 2 }
        assertEquals("30.00元", row(pays, "mw_lv_pay", 0, "mw_tv_amount"))
        assertEquals("未支付", row(pays, "mw_lv_pay", 1, "mw_tv_status"))

        // Cancelling needs two confirmations, first the account-safety dialog and then a common
        // dialog, before the server deletes the account.
        click(pays, "mw_iv_back")
        click(await<AccountDialog>(), "mw_ll_cancel_account")
        click(await<FloatAccountSafeDialog>(), "mw_tv_confirm")
        click(await<CommonDialog>(), "mw_tv_confirm")
        // One logout report reaches the game, the server no longer knows player01, the game's user
        // id is null and the floating ball is removed.
        waitFor("the player logged out") { game.logoutReports.size == 1 }
        assertNull(server.account("player01"))
        assertNull(game.super_user_id)
        assertNull(FloatViewManager.getInstance().floatView)
    }

    @Test
    fun passwordIsSetBySmsThenChangedAndOnlyTheNewOneLogsIn() {
        // The login works with abc123, yet hasPassword 0 makes the SDK treat the account as having
        // no password set, which HAS_SET_PWD reflects after the login.
        server.createAccount("player02", "abc123").apply { mobile = "13700002222"; hasPassword = 0 }
        startAndAgree()
        login("player02", "abc123")
        pickNewSmallAccount()
        assertFalse(Constant.HAS_SET_PWD)
        var acc = account()
        assertEquals("去设置", text(acc, "mw_tv_modify_pwd_tips"))
        // While HAS_SET_PWD is false, this row opens the SMS-based set dialog, prefilled with the
        // bound mobile.
        click(acc, "ll_tv_modify_pwd")
        val set = await<ModifyPwdByMobileDialog>()
        assertEquals("13700002222", text(set, "mw_et_mobile"))
        sms(set, "13700002222")
        type(set, "mw_et_pwd", "set123")
        click(set, "mw_tv_ok")
        acc = await()
        assertTrue(Constant.HAS_SET_PWD)

        // Now that HAS_SET_PWD is true, the same row opens ModifyPwdDialog; abc123 is refused
        // because set123 has replaced it.
        click(acc, "ll_tv_modify_pwd")
        val modify = await<ModifyPwdDialog>()
        type(modify, "mw_et_old_pwd", "abc123")
        type(modify, "mw_et_new_pwd", "new456")
        click(modify, "mw_tv_ok")
        waitFor("the old password refused") { lastToast() == "原密码错误" }
        type(modify, "mw_et_old_pwd", "set123")
        click(modify, "mw_tv_ok")
        await<AccountDialog>()

        // Switching account logs the player out, and game.login() asks for a login again; set123
        // is refused and only new456 reaches the small-account list.
        click(home(), "mw_ll_switch_account")
        waitFor("the player logged out") { game.logoutReports.size == 1 }
        game.login()
        login("player02", "set123")
        waitFor("the old password refused") { lastToast() == "账号或密码错误" }
        login("player02", "new456")
        await<SmallUsernameDialog>()
    }

    @Test
    fun activityIsListedOpenedMarkedReadAndItsRedPointCleared() {
        // Level 1 with a publish time of 1700000000 seconds, which the detail later shows after
        // multiplying by 1000 and formatting in local time.
        server.activities.add(ActivityEntity("a1", "春节活动", 1, "1700000000", "02-01", "02-15", "<p>红包</p>"))
        loginNewPlayer()
        // The ball's red point is read before home opens; it turns visible once the unread
        // activity is known.
        val ball = FloatViewManager.getInstance().floatView.find("mw_red_point")
        waitFor("the red point") { ball.visibility == View.VISIBLE }
        val h = home()
        assertEquals(View.VISIBLE, h.findView("mw_view_activity_red_point").visibility)
        click(h, "mw_ll_activity")
        var list = await<ActivityDialog>()
        waitFor("the activities") { listCount(list, "mw_listView") == 1 }
        assertEquals("春节活动", row(list, "mw_listView", 0, "mw_tv_title"))
        val tag = row(list, "mw_listView", 0, "mw_tv_tag")
        // Opening the detail adds the id to the server's readIds and hides the ball's red point;
        // the home dialog's activity point is also gone after going back.
        clickRow(list, "mw_listView", 0)
        val detail = await<ActivityDetailDialog>()
        waitFor("the detail") { text(detail, "mw_tv_activity_title") == "春节活动" }
        assertEquals(tag, text(detail, "mw_tv_detail_tag"))
        assertEquals("发布时间：" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(1700000000000)), text(detail, "mw_tv_time"))
        // The WebView is the first child of fl_webView, and Robolectric's shadow keeps the last
        // HTML given to loadDataWithBaseURL, so its content can be checked.
        val web = (detail.findView("fl_webView") as FrameLayout).getChildAt(0) as WebView
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("红包"))
        assertEquals(setOf("a1"), server.account("player01").readIds)
        waitFor("the red point cleared") { ball.visibility == View.GONE }
        click(detail, "mw_iv_back")
        list = await()
        waitFor("the activities") { listCount(list, "mw_listView") == 1 }
        click(list, "mw_iv_back")
        assertEquals(View.GONE, await<FloatHomeDialog>().findView("mw_view_activity_red_point").visibility)
    }

    @Test
    fun taskListShowsTasksAndCardAfterARetry() {
        server.currentIntegral = 88
        server.tasks.add(TaskItemEntity(10, 1, 1, "签到"))
        server.tasks.add(TaskItemEntity(5, 0, 3, "分享"))
        server.purchaseCard = PurchaseCard(true, "省钱卡", 0)
        loginNewPlayer()
        val h = home()
        // The server stops before the task row is clicked, so the first load fails and the state
        // text stays visible as a retry target.
        server.stop()
        val tasks = try {
            click(h, "mw_ll_task")
            // the failed load sets the retry on the state text
            await<TaskListDialog>().also { t -> waitFor("the failed load") { t.findView("mw_tv_state").hasOnClickListeners() } }
        } finally {
            server.restart()
        }
        assertEquals(View.VISIBLE, tasks.findView("mw_tv_state").visibility)
        // Tapping the state text after the restart reloads, and the rows, points, card status and
        // card time all come from what the server held before the login.
        click(tasks, "mw_tv_state")
        waitFor("the tasks") { listCount(tasks, "mw_listView") == 2 }
        assertEquals("当前魔豆：88", text(tasks, "mw_tv_integral"))
        assertEquals("已完成", row(tasks, "mw_listView", 0, "mw_tv_task"))
        assertEquals("去领取", row(tasks, "mw_listView", 1, "mw_tv_task"))
        assertEquals("已领取", text(tasks, "mw_tv_get_status"))
        assertEquals("未开通", text(tasks, "tv_smc_time"))
    }

    @Test
    fun gameVouchersAreListedWithTheirState() {
        server.vouchers.add(Voucher("v1", 10, game_name = "示例游戏", isReceive = true))
        server.vouchers.add(Voucher("v2", 5, game_name = "示例游戏", isUse = true))
        loginNewPlayer()
        val h = home()
        click(h, "mw_ll_voucher")
        // The vouchers load into a list inside the home dialog itself, and its empty-state text
        // stays GONE once rows exist.
        waitFor("the vouchers") { listCount(h, "mw_lv_voucher") == 2 }
        assertEquals("已领取", row(h, "mw_lv_voucher", 0, "mw_tv_get"))
        assertEquals("领取", row(h, "mw_lv_voucher", 1, "mw_tv_get"))
        val lv = h.findView("mw_lv_voucher") as AdapterView<*>
        // Row 0, the received voucher, hides its select icon, while row 1, the used one, shows it.
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), (0..1).map { lv.adapter.getView(it, null, lv).find("mw_iv_select").visibility })
        assertEquals(View.GONE, h.findView("mw_tv_voucher_state").visibility)
    }

    @Test
    fun speedUpSendsRateAndModeToTheLocalService() {
        server.init = InitEntity(isSupportAccelerate = true, fast_forward_type = "1")
        // The test binds loopback port 3178 before the login so the SDK's datagram has a receiver;
        // the 10-second timeout makes receive fail rather than hang.
        DatagramSocket(3178, InetAddress.getByName("127.0.0.1")).use { socket ->
            socket.soTimeout = 10000
            loginNewPlayer()
            val h = home()
            // isSupportAccelerate true is what makes the speed-up row visible in the home dialog.
            assertEquals(View.VISIBLE, h.findView("mw_ll_speed_up").visibility)
            click(h, "mw_tv_speed_2")
            val packet = DatagramPacket(ByteArray(64), 64)
            socket.receive(packet)
            // The payload is the rate and the mode joined by a comma: the 2× button with
            // fast_forward_type "1" gives 2.0,1.
            assertEquals("2.0,1", String(packet.data, 0, packet.length))
        }
    }

    // ---- the rules

    @Test
    fun accountRowsShowEachRealNameStateAndTheMobileInTheirColours() {
        // Each pass edits the in-memory user info directly and then opens a new account dialog,
        // which reads the state as it is shown.
        loginNewPlayer()
        UserHelper.getUserInfo().mobile = "13812345678"
        for ((status, shown) in listOf(0 to "已认证", 1 to "认证中", 2 to "认证失败")) {
            UserHelper.getUserInfo().real_name_status = status
            val acc = account()
            assertEquals(shown, text(acc, "mw_tv_real_name_tips"))
            // Statuses 0 and 1 are drawn in mw_BDBDBD and status 2 in mw_orange; a bound mobile is
            // also drawn in mw_BDBDBD.
            assertEquals(color(if (status in 0..1) "mw_BDBDBD" else "mw_orange"), color(acc, "mw_tv_real_name_tips"))
            if (status == 0) assertEquals(color("mw_BDBDBD"), color(acc, "mw_tv_bind_mobile_tips"))
            click(acc, "mw_ll_real_name")
            // Status 0 opens nothing and status 1 only toasts; status 2 opens RealNameDialog,
            // which is dismissed so that the next pass starts clean.
            when (status) {
                0 -> assertNull(showing<RealNameDialog>())
                1 -> assertEquals("实名认证中，请耐心等待结果", lastToast())
                else -> await<RealNameDialog>().dismissAllowingStateLoss()
            }
            acc.dismissAllowingStateLoss()
        }
        UserHelper.getUserInfo().mobile = null
        // With the mobile null, the bind tip turns mw_orange.
        assertEquals(color("mw_orange"), color(account(), "mw_tv_bind_mobile_tips"))
    }

    @Test
    fun activitiesPageOnScrollingUntilAnEmptyPageRetryAfterFailureAndSayWhenEmpty() {
        // Adding a25 down to a1 puts 活动25 first; with pages of 10, pages 1 to 3 hold 10, 10 and 5
        // rows and page 4 comes back empty.
        for (i in 25 downTo 1) server.activities.add(ActivityEntity("a$i", "活动$i"))
        loginNewPlayer()
        server.stop()
        val list = try {
            activities().also { waitFor("the failure shown") { it.findView("mw_tv_state").visibility == View.VISIBLE } }
        } finally {
            server.restart()
        }
        click(list, "mw_tv_state")
        waitFor("page 1") { listCount(list, "mw_listView") == 10 }
        val lv = list.findView("mw_listView") as ListView
        // Each poll scrolls to the last row to trigger the next page, and the wait ends once all
        // 25 rows are loaded and four page requests have been made.
        waitFor("the later pages") { lv.setSelection(lv.count - 1); listCount(list, "mw_listView") == 25 && pages().size == 4 }
        // scrolling on past the empty page asks for no more
        repeat(10) { lv.setSelection(0); idle(100); lv.setSelection(24); idle(100); Thread.sleep(50) }
        assertEquals(listOf("1", "2", "3", "4"), pages())
        assertEquals("活动25", row(list, "mw_listView", 0, "mw_tv_title"))
        assertEquals("活动1", row(list, "mw_listView", 24, "mw_tv_title"))

        // With the activities cleared, the reopened list shows the no-data text without a click
        // listener, unlike the failure text that retried on a tap.
        server.activities.clear()
        click(list, "mw_iv_back")
        val empty = activities()
        waitFor("no data") { text(empty, "mw_tv_state") == "暂无数据" && empty.findView("mw_tv_state").visibility == View.VISIBLE }
        assertFalse(empty.findView("mw_tv_state").hasOnClickListeners())
    }

    @Test
    fun activityTagsAndTimesFollowTheLevel() {
        // Levels 0 and 7 share one tag, so any level outside the named ones falls back to it.
        val tags = mapOf(1 to "节日活动", 2 to "开服活动", 3 to "独家活动", 4 to "转游活动", 5 to "充值活动", 9 to "游戏攻略", 0 to "公告", 7 to "公告")
        for (level in tags.keys) server.activities.add(ActivityEntity("a$level", "活动$level", level, if (level == 0) "2024-01-02" else "1700000000", "01-01", "01-07"))
        loginNewPlayer()
        var list = activities()
        waitFor("the activities") { listCount(list, "mw_listView") == tags.size }
        val published = "发布时间：" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(1700000000000))
        tags.entries.forEachIndexed { i, (level, tag) ->
            assertEquals(tag, row(list, "mw_listView", i, "mw_tv_tag"))
            // Level 0 shows its own time string as given, level 9 shows the seconds timestamp
            // formatted, and all other levels show their start-to-end range.
            val time = when (level) { 0 -> "发布时间：2024-01-02"; 9 -> published; else -> "活动时间：01-01 至 01-07" }
            assertEquals(time, row(list, "mw_listView", i, "mw_tv_time"))
        }
        // mapOf keeps insertion order and the activities were added in that order, so row 5 is
        // level 9 and row 6 is level 0.
        clickRow(list, "mw_listView", 5)
        var detail = await<ActivityDetailDialog>()
        waitFor("the detail") { text(detail, "mw_tv_activity_title") == "活动9" }
        assertEquals("游戏攻略", text(detail, "mw_tv_detail_tag"))
        assertEquals(published, text(detail, "mw_tv_time"))
        click(detail, "mw_iv_back")
        list = await()
        waitFor("the activities") { listCount(list, "mw_listView") == tags.size }
        clickRow(list, "mw_listView", 6)
        detail = await()
        assertEquals("活动0", text(detail, "mw_tv_activity_title"))
        assertEquals("发布时间：2024-01-02", text(detail, "mw_tv_time"))
        // Level 0's detail is shown without the server ever being asked for getActivityDetail on
        // a0.
        assertTrue(server.requests().none { it.path == "getActivityDetail" && it.field("activity_id") == "a0" })
    }
}
