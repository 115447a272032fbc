/*
 * Starts the example game as a player would and checks the SDK's init. Server init data must land
 * in Config and the pay repository, and an accepted agreement must be remembered across restarts.
 * A failed init must offer a retry that works once the server is back, and a closed service must
 * show its dialog without any init callback. The outcome is read from the game's log lines, while
 * dialogs are found through await and showing.
 */
package com.belnotra.sysdk

import com.belnotra.sysdk.common.Config
import com.belnotra.sysdk.entity.InitEntity
import com.belnotra.sysdk.ui.login.CloseServiceDialog
import com.belnotra.sysdk.ui.login.UserPrivateAgreementDialog
import com.belnotra.sysdk.ui.pay.SdkRepositoryInterface
import com.belnotra.sysdk.widget.CommonDialog
import com.belnotra.sysdk.widget.LoadingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class InitJobTest : JobTest() {

    @Test
    fun initThroughBelnotraDoTakesTheServersData() {
        server.init = InitEntity(isH5PayMode = true, isUnderAgeMod = true, isForceRealName = true, box_url = "http://box.example/", discount = "8")
        startGame()
        // The loading dialog is already up right after start, but success is only logged after the
        // agreement is accepted.
        assertTrue(ShadowDialog.getShownDialogs().any { it is LoadingDialog })
        click(await<UserPrivateAgreementDialog>(), "mw_tv_agree")
        waitFor("init success") { "BelnoTraGame 初始化成功" in gameLog() }
        assertTrue(Config.PAY_MODE_H5 && Config.UNDER_AGE_MODEL && Config.FORCE_REAL_NAME)
        assertEquals("http://box.example/", SdkRepositoryInterface.getInstance().box_url)
        assertEquals("8", SdkRepositoryInterface.getInstance().discount)
    }

    @Test
    fun agreementIsRememberedOnTheNextStart() {
        startAndAgree()
        waitFor("init success") { "BelnoTraGame 初始化成功" in gameLog() }
        // The activity is finished and destroyed, then started again without any agree click, yet
        // the log keeps both runs, so two success lines prove the second init ran without the
        // agreement.
        activity.finish()
        closeGame()
        startGame()
        waitFor("the second init success") { gameLog().count { it == "BelnoTraGame 初始化成功" } == 2 }
        assertNull(showing<UserPrivateAgreementDialog>())
    }

    @Test
    fun failedInitOffersRetryThatSucceedsOnceTheServerIsBack() {
        // With the server stopped, init fails and shows a CommonDialog; confirming it after the
        // restart runs init again, and this time the agreement dialog appears.
        server.stop()
        try {
            startGame()
            await<CommonDialog>()
            waitFor("init failure reported") { "BelnoTraGame 初始化失败" in gameLog() }
        } finally {
            server.restart()
        }
        click(await<CommonDialog>(), "mw_tv_confirm")
        click(await<UserPrivateAgreementDialog>(), "mw_tv_agree")
        waitFor("init success after retry") { "BelnoTraGame 初始化成功" in gameLog() }
    }

    @Test
    fun closedServiceShowsItsDialogAndNoCallback() {
        server.init = InitEntity(isCloseService = true)
        startGame()
        await<CloseServiceDialog>()
        // A second of fake clock lets any delayed callback run before checking that no init line
        // was logged.
        idle(1000)
        assertTrue(gameLog().none { it.startsWith("BelnoTraGame 初始化") })
        assertNull(showing<UserPrivateAgreementDialog>())
    }
}
