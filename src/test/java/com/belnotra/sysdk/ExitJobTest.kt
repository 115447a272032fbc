/*
 * Checks role reports and the ways a game session ends. It covers the signed role report and the
 * mapping from role types to report types, and the exit dialog with a player, without one and with
 * the server down. It also covers switching account from the floating menu, logout called by the
 * game, and closing the game with the menu open. Tests log a player in or only start the SDK, act
 * through the game object or its dialogs, and check server calls, exit codes and cleared state.
 */
package com.belnotra.sysdk

import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.entity.RoleInfo
import com.belnotra.sysdk.main.BelnoTraGame
import com.belnotra.sysdk.manager.FloatViewManager
import com.belnotra.sysdk.ui.login.AutoLoginDialog
import com.belnotra.sysdk.ui.login.ExitGameDialog
import com.belnotra.sysdk.ui.login.LoginDialog
import com.belnotra.sysdk.ui.user.FloatHomeDialog
import com.belnotra.sysdk.utils.MD5Util
import com.mellerel.common.bean.GameInfor
import com.mellerel.presenter.WarnDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ExitJobTest : JobTest() {

    /**
     * Extra values must come six at a time, in the order name, level, server id, server name,
     * money, vip; fewer throws an index error, and none leaves those fields unset.
     */
    private fun role(type: String?, id: String, vararg more: String?) = GameInfor().apply {
        role_type = type
        role_id = id
        if (more.isNotEmpty()) {
            role_name = more[0]; role_level = more[1]; service_id = more[2]; service_name = more[3]; money = more[4]; vip = more[5]
        }
    }

    /** The sign over a report's recorded fields, made the way the SDK signs. */
    private fun sign(r: Map<String, String>) = MD5Util.getMD5(listOf("type", "channel", "appid", "deviceID", "userID", "serverID",
        "serverName", "roleID", "roleName", "roleLevel", "money", "vip").joinToString("&") { "$it=${r[it]}" } + "belnotra_example_client_key").lowercase()

    @Test
    fun roleReportReachesTheServerSigned() {
        loginNewPlayer()
        // A createrole report is expected to arrive with type 2 and its fields passed through
        // unchanged.
        game.game_info(role("createrole", "r1", "剑客", "12", "s3", "三区", "500", "2"))
        waitFor("the role report") { server.roleReports().size == 1 }
        val r = server.roleReports()[0]
        val expected = mapOf("type" to "2", "appid" to "1001", "userID" to server.account("player01").uid,
            "app_uid" to UserHelper.getSmallUserInfo().app_uid, "roleID" to "r1", "roleName" to "剑客", "roleLevel" to "12",
            "serverID" to "s3", "serverName" to "三区", "money" to "500", "vip" to "2")
        // Only the expected keys are compared, so other fields in the report cannot fail the test;
        // the sign is checked on its own against sign().
        assertEquals(expected, r.filterKeys { it in expected })
        assertEquals(sign(r), r["sign"])
        assertEquals(server.baseUrl() + "h5pay", SdkConstants.PAY_CENTER_URL)
        assertEquals(server.baseUrl() + "payQuery", SdkConstants.PAY_QUERY_URL)
    }

    @Test
    fun roleTypesMapToReportTypesAndMissingFieldsAreSentEmptyAndSignedAsSent() {
        // No player logs in here, yet all three role reports still reach the server.
        startAndAgree()
        game.game_info(role("levelup", "a"))
        game.game_info(role(null, "b"))
        // a game that calls the SDK itself may leave the type out
        BelnoTraGame.submitRoleInfo(activity, RoleInfo().apply { roleID = "c" })
        waitFor("three role reports") { server.roleReports().size == 3 }
        val reports = server.roleReports().associateBy { it["roleID"] }
        // levelup maps to 4 and a null type to 1; a direct submitRoleInfo call with no type sends
        // an empty type.
        assertEquals(mapOf("a" to "4", "b" to "1", "c" to ""), reports.mapValues { it.value["type"] })
        assertEquals(sign(reports["c"]!!), reports["c"]!!["sign"])
        val b = reports["b"]!!
        for (field in listOf("roleName", "roleLevel", "serverID", "serverName", "money", "vip")) {
            // Unset fields are sent as empty strings, and the sign is computed over those empty
            // values.
            assertEquals(field, "", b[field])
        }
        assertEquals(sign(b), b["sign"])
    }

    @Test
    fun exitReportsThePlayerOfflineThenEndsTheGame() {
        loginNewPlayer()
        game.logout_game(null)
        // Cancel only closes the dialog: no offline report is sent and the activity keeps running.
        click(await<ExitGameDialog>(), "mw_tv_cancel")
        assertNull(showing<ExitGameDialog>())
        assertEquals(0, server.calls("player01", "reportOffline"))
        assertFalse(activity.isFinishing)

        game.logout_game(null)
        val dialog = await<ExitGameDialog>()
        assertEquals(0, exitCode { click(dialog, "mw_tv_exit_game") })
        assertEquals(1, server.calls("player01", "reportOffline"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun exitEndsTheGameEvenWhenTheOfflineReportFails() {
        loginNewPlayer()
        game.logout_game(null)
        val dialog = await<ExitGameDialog>()
        // With the server stopped the offline report fails, yet the exit still returns 0; finally
        // restarts the server even when the assertion fails.
        server.stop()
        try {
            assertEquals(0, exitCode { click(dialog, "mw_tv_exit_game") })
        } finally {
            server.restart()
        }
    }

    @Test
    fun exitWithNoPlayerEndsTheGameAtOnce() {
        startAndAgree()
        await<LoginDialog>()
        game.logout_game(null)
        val dialog = await<ExitGameDialog>()
        // With no player in, exiting sends nothing. The request count is taken before the click
        // and checked again after a second of idling, to catch any late request.
        val before = server.requests().size
        assertEquals(0, exitCode { click(dialog, "mw_tv_exit_game") })
        assertTrue(activity.isFinishing)
        idle(1000)
        assertEquals(before, server.requests().size)
    }

    @Test
    fun switchAccountFromTheFloatMenuLetsAnotherPlayerIn() {
        loginNewPlayer()
        val uid = game.super_user_id
        FloatViewManager.getInstance().floatView.performClick()
        idle()
        click(await<FloatHomeDialog>(), "mw_ll_switch_account")
        // Switching clears the stored user, the float view and the game's user id. It sends the
        // game one logout report holding the old uid and shows a warn dialog whose message begins
        // "注销成功".
        assertNull(UserHelper.getUserInfo())
        assertNull(FloatViewManager.getInstance().floatView)
        assertNull(game.super_user_id)
        assertTrue(game.logoutReports.single().contains(uid!!))
        val warn = activity.fragmentManager.findFragmentByTag("warnDialog") as WarnDialog
        assertTrue(warn.message.startsWith("注销成功"))

        server.createAccount("player02", "abc123")
        game.login()
        login("player02", "abc123")
        // The new player gets no auto-login dialog, so the switched-out session is not offered
        // again; picking a small account then hands the game player02's uid.
        assertNull(showing<AutoLoginDialog>())
        pickNewSmallAccount()
        assertEquals(server.account("player02").uid, game.super_user_id)
    }

    @Test
    fun logoutFromTheGameClearsTheHostSession() {
        loginNewPlayer()
        val uid = game.super_user_id!!
        game.logout()
        idle()
        assertNull(game.super_user_id)
        // A logout started by the game clears both the user id and joData.
        assertNull(game.joData)
        assertTrue(game.logoutReports.single().contains(uid))
        assertTrue((activity.fragmentManager.findFragmentByTag("warnDialog") as WarnDialog).message.startsWith("注销成功"))
    }

    @Test
    fun destroyWithTheMenuOpenReleasesTheFloatView() {
        loginNewPlayer()
        FloatViewManager.getInstance().floatView.performClick()
        await<FloatHomeDialog>()
        // Closing the game while the menu is open still leaves no float view.
        closeGame()
        assertNull(FloatViewManager.getInstance().floatView)
    }
}
