/*
 * Drives the anti-addiction and play-task timers through a running game against the test server.
 * It covers under-age daily limits, the end of visitor try-play, release of the timers on an
 * account switch and a restart, and the play-task countdown with its count file. Each test sets
 * the server's init or activity data, logs player01 in through enter, then waits for dialogs or
 * server calls. The count file holds "count|seconds" records joined by "&".
 */
package com.belnotra.sysdk

import android.view.KeyEvent
import com.belnotra.server.SdkServer
import com.belnotra.sysdk.entity.InitEntity
import com.belnotra.sysdk.entity.UserInfo
import com.belnotra.sysdk.manager.FloatViewManager
import com.belnotra.sysdk.manager.PlayGameTaskCountdownManager
import com.belnotra.sysdk.ui.login.SmallUsernameDialog
import com.belnotra.sysdk.ui.real_name.AntiAddictionNoticeDialog
import com.belnotra.sysdk.ui.real_name.CommonAntiAddictionDialog
import com.belnotra.sysdk.ui.real_name.RealNameDialog
import com.belnotra.sysdk.ui.user.FloatHomeDialog
import com.belnotra.sysdk.widget.CommonDialog2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class AntiAddictionJobTest : JobTest() {

    private val u = "player01"

    /** The one activity_info of these tests: PlayGameTaskCountdownManager reads it once per JVM. */
    private val task = UserInfo.ActivityInfo(shouldResetTimeInDifferentDay = true, sample_duration = 3f)

    @Test
    fun underAgeLimitShowsTheEndTimeAndItsNoticeThenExitsAfterReportingOffline() {
        // One hour is allowed and 3600 seconds were already played today, so the dialog shows at
        // login; its text uses the 21:00 from DurationLimitParam.
        server.init = InitEntity(isUnderAgeMod = true, under_age_game_duration = 1f,
            duration_limit_pram = InitEntity.DurationLimitParam("21:00"), duration_limit_note = "每日20时至21时")
        enter { playedTodaySeconds = 3600 }
        val limit = await<CommonAntiAddictionDialog>()
        assertTrue("明日21:00之后" in text(limit, "mw_tv_content"))
        click(limit, "mw_tv_to_anti_addiction_notice")
        assertEquals("每日20时至21时", text(await<AntiAddictionNoticeDialog>(), "mw_tv_play_time_content"))
        click(showing<AntiAddictionNoticeDialog>()!!, "mw_tv_confirm")
        // Confirming ends the game with exit code 0 after exactly one offline report, and the
        // activity is left finishing.
        assertEquals(0, exitCode { click(limit, "mw_tv_confirm") })
        assertEquals(1, server.calls(u, "reportOffline"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun underAgeLimitIsHoursOfSecondsPlayedTodayAndNow() {
        server.init = InitEntity(isUnderAgeMod = true, under_age_game_duration = 1f)
        // 3600 s allowed less 3595 played leaves 5 s. After one real second the dialog is not up
        // yet, and await then sees it once the rest runs out.
        enter { playedTodaySeconds = 3595 }
        Thread.sleep(1000)
        idle()
        assertNull(showing<CommonAntiAddictionDialog>())
        await<CommonAntiAddictionDialog>()
    }

    @Test
    fun tryPlayEndAsksForARealNameThatLetsPlayGoOn() {
        server.init = InitEntity(isVisitorMod = true, try_play_duration = 1f)
        enter { playedTotalSeconds = 3600 }
        click(await<CommonDialog2>(), "mw_tv_confirm")
        val realName = await<RealNameDialog>()
        // A back key does not close the real-name dialog; it is still showing after the looper
        // idles.
        realName.dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
        assertTrue(showing<RealNameDialog>() != null)
        type(realName, "mw_et_name", "张三")
        type(realName, "mw_et_id_card", "11010519491231002X")
        click(realName, "mw_tv_confirm")
        waitFor("the real name") { showing<RealNameDialog>() == null }
        // After submitting, the account's realNameStatus is expected to be 0, and play goes on
        // with no offline report and no finish.
        assertEquals(0, server.account(u).realNameStatus)
        assertEquals(0, server.calls(u, "reportOffline"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun tryPlayEndsAfterItsHoursLessTheSecondsPlayedAndItsExitReportsOffline() {
        server.init = InitEntity(isVisitorMod = true, try_play_duration = 0.5f)
        // 0.5 h is 1800 s, less 1790 played leaves 10 s: nothing is showing at 9.8 s, and the end
        // dialog is up by 10.1 s.
        enter { playedTotalSeconds = 1790 }
        idle(9_800)
        assertNull(showing<CommonDialog2>())
        idle(300)
        val end = showing<CommonDialog2>()
        assertNotNull(end)
        assertEquals(0, exitCode { click(end!!, "mw_tv_cancel") })
        assertEquals(1, server.calls(u, "reportOffline"))
    }

    @Test
    fun switchAccountAndDestroyReleaseTheTimers() {
        server.init = InitEntity(isVisitorMod = true, try_play_duration = 1f)
        // Ten seconds are left when the account is switched, and after 20 s there is still no end
        // dialog, so switching stopped the try-play timer. Each later login, including the one
        // after a restart, brings one more online report.
        enter { playedTotalSeconds = 3590 }
        waitFor("the online report") { server.calls(u, "onlineDuration") == 1 }
        switchAccount()
        idle(20_000)
        assertNull(showing<CommonDialog2>())
        loginAgain()
        waitFor("the next online report") { server.calls(u, "onlineDuration") == 2 }
        activity.finish()
        closeGame()
        startGame()
        loginAgain()
        waitFor("the online report after a restart") { server.calls(u, "onlineDuration") == 3 }
    }

    @Test
    fun taskCountdownReportsTheTaskOnceItsSecondsArePlayed() {
        // Three seconds of play complete the task: the file gets records 1, 2 and 3, each stamped
        // at or after the test's start, and one report is sent with duration 3.
        server.userActivityInfo = task
        val start = System.currentTimeMillis() / 1000
        enter(taskFile = "")
        waitFor("the task report") { server.calls(u, "reportPlayTask") == 1 }
        assertEquals("3", server.requests().last { it.path == "reportPlayTask" }.field("duration"))
        assertEquals(listOf("1", "2", "3"), records().map { it[0] })
        assertTrue(records().all { it[1].toLong() >= start })
    }

    @Test
    fun taskCountStartsAgainOnANewDayAndGoesOnFromTheLastRecordOfToday() {
        server.userActivityInfo = task
        val now = System.currentTimeMillis() / 1000
        // A record from two days ago is dropped, so the count starts again at 1. The file is then
        // rewritten with two records from today, and after the next login the count goes on at 3
        // and reports a second time.
        enter(taskFile = "2|${now - 2 * 86_400}&")
        waitFor("the task report") { server.calls(u, "reportPlayTask") == 1 }
        assertEquals(listOf("1", "2", "3"), records().map { it[0] })
        taskFile().writeText("1|$now&2|$now&")
        switchAccount()
        loginAgain()
        waitFor("the next task report") { server.calls(u, "reportPlayTask") == 2 }
        assertEquals(listOf("3"), records().map { it[0] })
    }

    /** Logs a new player in, the account and the task file set up first. */
    private fun enter(taskFile: String? = null, account: SdkServer.Account.() -> Unit = {}) {
        // The account block runs on the created account, so playedTodaySeconds and
        // playedTotalSeconds are in place before login.
        server.createAccount(u, "abc123").account()
        startAndAgree()
        // The task file is written after start and consent but before login; null leaves the file
        // alone, and "" writes an empty one.
        taskFile?.let { taskFile().apply { parentFile!!.mkdirs() }.writeText(it) }
        login(u, "abc123")
        pickNewSmallAccount()
    }

    /** Switches account from the floating menu; the game asks for a login again. */
    private fun switchAccount() {
        FloatViewManager.getInstance().floatView.performClick()
        click(await<FloatHomeDialog>(), "mw_ll_switch_account")
        game.login()
    }

    /** The same player logs in again with his small account. */
    private fun loginAgain() {
        login(u, "abc123")
        waitFor("the small accounts") { listCount(await<SmallUsernameDialog>(), "mw_lv_small_username") > 0 }
        clickRow(await<SmallUsernameDialog>(), "mw_lv_small_username", 0)
        waitFor("the game told of the login") { game.super_user_id != null }
    }

    /** Where the task countdown keeps its count, fixed when its object was made. */
    private fun taskFile(): File {
        // Both fields are static, so reflection reads them with get(null).
        fun field(name: String) = PlayGameTaskCountdownManager::class.java.getDeclaredField(name)
            .apply { isAccessible = true }.get(null) as String
        return File(field("mSavePath"), field("mSaveName"))
    }

    /**
     * trimEnd drops the final "&" so split yields no empty record: "1|100&2|101&" becomes [1,100]
     * and [2,101].
     */
    private fun records() = taskFile().readText().trimEnd('&').split("&").map { it.split("|") }
}
