/*
 * Runs the SDK's login flows end to end. Each test starts the game through the shared JobTest
 * helpers. It then walks the dialogs by view-id name: typing, clicking, and awaiting the next
 * dialog. Finally it checks three things: what the server recorded, what the game handle received
 * in super_user_id and super_token, and which accounts the local database saved. Server setup such
 * as init flags, notices, a login notice or a seeded account is done before startAndAgree or
 * loginNewPlayer, and database rows are seeded before the start too.
 */
package com.belnotra.sysdk

import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import com.belnotra.sysdk.common.constant.Constant
import com.belnotra.sysdk.common.java.ContextProvider
import com.belnotra.sysdk.database.UserInfoDao
import com.belnotra.sysdk.entity.InitEntity
import com.belnotra.sysdk.entity.NoticeEntity
import com.belnotra.sysdk.entity.UserInfoDaoEntity
import com.belnotra.sysdk.manager.FloatViewManager
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.ui.login.*
import com.belnotra.sysdk.ui.real_name.RealNameDialog
import com.belnotra.sysdk.ui.user.NoticeDialog
import com.belnotra.sysdk.utils.ResourceUtils
import com.belnotra.sysdk.widget.CommonDialog
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class LoginJobTest : JobTest() {

    /**
     * Opens a new UserInfoDao on the activity, reads its rows and closes the database again before
     * returning, so each call sees the current rows.
     */
    private fun savedAccounts() = UserInfoDao(activity).run { userInfoList.also { closeDataBase() } }

    /**
     * Needs the login dialog to be showing, and returns the username register dialog that its
     * register link opens.
     */
    private fun toRegister(): UsernameRegisterDialog {
        click(await<LoginDialog>(), "mw_tv_to_register")
        return await()
    }

    /** Asks the stand-in for a code for the mobile typed in the dialog and returns it. */
    private fun sendCode(dialog: BaseDialog, mobile: String): String {
        type(dialog, "mw_et_mobile", mobile)
        click(dialog, "mw_tv_get_code")
        // The code is read only after waitFor has seen it, so the return below gets a non-null
        // value.
        waitFor("the SMS code") { server.lastSmsCode(mobile) != null }
        return server.lastSmsCode(mobile)
    }

    /**
     * Clicks, waits until the latest toast equals the given text, and then requires the dialog to
     * still be added, so the click was refused without closing it. An equal toast already on
     * screen would satisfy the wait at once, so consecutive calls here use different texts.
     */
    private fun refused(dialog: BaseDialog, button: String, toast: String) {
        click(dialog, button)
        waitFor("the toast $toast") { lastToast() == toast }
        assertTrue(dialog.isAdded)
    }

    @Test
    fun registerByUsernameLogsInWithANewSmallAccountAndSavesTheAccount() {
        startAndAgree()
        val reg = toRegister()
        type(reg, "mw_et_username", "1player")
        type(reg, "mw_et_pwd", "abc123")
        // The password is valid here, so only the username rule can refuse: 1player starts with a
        // digit.
        refused(reg, "mw_tv_register", "账号需为6-20位字母开头的字母、数字或下划线")
        type(reg, "mw_et_username", "player01")
        type(reg, "mw_et_pwd", "abc")
        // The username now passes, and abc has 3 characters, below the 6 that the toast names.
        refused(reg, "mw_tv_register", "密码需为6-20位字母或数字")
        type(reg, "mw_et_pwd", "abc123")
        // Both fields pass, so the unticked agreement checkbox is what stops this click.
        refused(reg, "mw_tv_register", "请先同意用户注册协议和隐私政策")
        (reg.findView("mw_checkbox") as CheckBox).isChecked = true
        click(reg, "mw_tv_register")
        assertEquals("player01", text(await<LoginSuccessDialog>(), "mw_tv_username"))
        // After the success dialog comes the small-account dialog. Adding a small account with an
        // empty name is refused; the add dialog is then closed and a new small account is picked
        // to finish the login.
        click(await<SmallUsernameDialog>(), "mw_tv_add")
        refused(await<AddSmallUsernameDialog>(), "mw_tv_confirm", "请输入小号名称")
        click(await<AddSmallUsernameDialog>(), "mw_iv_close")
        pickNewSmallAccount()

        // The game handle must carry the server account's uid and its newest token, the float view
        // must exist, and the password is saved as typed.
        val account = server.account("player01")
        assertEquals(account.uid, game.super_user_id)
        assertEquals(account.lastToken(), game.super_token)
        assertNotNull(FloatViewManager.getInstance().floatView)
        assertEquals("abc123", savedAccounts().single { it.username == "player01" }.pwd)
    }

    @Test
    fun wrongPasswordIsRefusedAndTheSavedListDeletesOnConfirm() {
        server.createAccount("player01", "abc123")
        ContextProvider.context = RuntimeEnvironment.getApplication()
        UserInfoDao(ContextProvider.context).apply {
            // lastLoginTime is in epoch milliseconds; player01 is 100000 ms (100 s) later than
            // player02, so it is the newest row.
            for ((name, time) in listOf("player02" to "1700000000000", "player01" to "1700000100000")) {
                insert(UserInfoDaoEntity().also { it.username = name; it.pwd = "abc123"; it.lastLoginTime = time })
            }
            closeDataBase()
        }
        // With auto login off, the test types the login itself on the login dialog.
        Constant.IS_AUTO_LOGIN = false
        startAndAgree()
        login("player01", "wrong1")
        val dialog = await<LoginDialog>()
        waitFor("the refusal") { lastToast() == "账号或密码错误" }
        // A refused login leaves the game without a user id.
        assertNull(game.super_user_id)

        val list = dialog.findView("mw_lv_username") as ListView
        assertEquals(2, listCount(dialog, "mw_lv_username"))
        // Rows are newest first, so position 1 is player02 and its view is built fresh from the
        // adapter.
        val row = list.adapter.getView(1, null, list)
        fun view(id: String) = row.findViewById<View>(ResourceUtils.getViewId(activity, id))
        assertEquals("player02", (view("mw_tv_username") as TextView).text.toString())
        // Only a prefix of the formatted time is compared, so the check holds in time zones that
        // put this instant on different days.
        assertTrue((view("mw_tv_time") as TextView).text.startsWith("最后登录时间：2023-11-1"))
        // The clear icon asks for confirmation in a CommonDialog. Confirming closes that dialog,
        // removes player02 from the database, and shrinks the list from 2 rows to 1.
        view("mw_iv_username_clear").performClick()
        idle()
        click(await<CommonDialog>(), "mw_tv_confirm")
        assertNull(showing<CommonDialog>())
        assertEquals(listOf("player01"), savedAccounts().map { it.username })
        assertEquals(1, listCount(dialog, "mw_lv_username"))
    }

    @Test
    fun oneKeyRegisterShowsTheMadeAccountThenTheSmallAccounts() {
        startAndAgree()
        val reg = toRegister()
        // The one-key register is refused too until the agreement is ticked.
        refused(reg, "mw_tv_to_one_key_register", "请先同意用户注册协议和隐私政策")
        (reg.findView("mw_checkbox") as CheckBox).isChecked = true
        click(reg, "mw_tv_to_one_key_register")
        val made = await<OneKeyRegDialog>()
        // The dialog's username must name an account the server made, and its shown password must
        // be that account's password.
        val account = server.account(text(made, "mw_tv_username"))
        assertEquals(account.password, text(made, "mw_tv_pwd"))
        click(made, "mw_tv_enter_game")
        pickNewSmallAccount()
        assertEquals(account.uid, game.super_user_id)
    }

    @Test
    fun mobileRegisterNeedsTheSentCode() {
        startAndAgree()
        click(toRegister(), "mw_tv_to_mobile_register")
        val reg = await<MobileRegDialog>()
        val code = sendCode(reg, "13800000001")
        type(reg, "mw_et_pwd", "abc123")
        (reg.findView("mw_checkbox") as CheckBox).isChecked = true
        // The code 1 differs from the code that was sent, so it is refused with the dialog kept
        // open; only the sent code registers.
        type(reg, "mw_et_code", "1")
        refused(reg, "mw_tv_register", "验证码错误")
        type(reg, "mw_et_code", code)
        click(reg, "mw_tv_register")
        pickNewSmallAccount()
        // The account is found on the server under the mobile number as its name.
        assertEquals(server.account("13800000001").uid, game.super_user_id)
    }

    @Test
    fun forgottenPasswordIsResetWithTheCodeAndThenLogsIn() {
        // The mobile is bound to the account so that the reset by that number finds it.
        server.createAccount("player01", "abc123").mobile = "13800000002"
        startAndAgree()
        click(await<LoginDialog>(), "mw_tv_forget_pwd")
        val forget = await<ForgetPwdDialog>()
        val code = sendCode(forget, "13800000002")
        type(forget, "mw_et_pwd", "new456")
        type(forget, "mw_et_code", "1")
        refused(forget, "mw_tv_ok", "验证码错误")
        type(forget, "mw_et_code", code)
        click(forget, "mw_tv_ok")
        // Waits for both the success toast and the reset dialog closing before the new password is
        // typed on the login dialog.
        waitFor("the login dialog again") { lastToast() == "密码找回成功" && showing<ForgetPwdDialog>() == null }
        login("player01", "new456")
        pickNewSmallAccount()
        assertEquals(server.account("player01").uid, game.super_user_id)
    }

    @Test
    fun secondLoginGoesThroughAutoLoginWithTheSavedToken() {
        loginNewPlayer()
        // Clearing the token lets the wait below see the token of the second login rather than the
        // old one.
        game.super_token = null
        game.login()
        assertEquals("player01", text(await<AutoLoginDialog>(), "mw_tv_username"))
        waitFor("the small accounts") { listCount(await<SmallUsernameDialog>(), "mw_lv_small_username") > 0 }
        clickRow(await<SmallUsernameDialog>(), "mw_lv_small_username", 0)
        waitFor("the second login") { game.super_token != null }
        val account = server.account("player01")
        // One token is issued per login, so two logins give 2.
        assertEquals(2, account.tokens.size)
        assertEquals(account.lastToken(), game.super_token)
        // Keeps only the two login paths in request order. The first login goes by password
        // (login) and the second by the saved token (authLogin).
        assertEquals(listOf("login", "authLogin"), server.requests().map { it.path }.filter { it in setOf("login", "authLogin") })
        // the token login keeps the saved password, for a later login by the saved account
        assertEquals("abc123", savedAccounts().single().pwd)
    }

    @Test
    fun afterThePickTheNoticeAndTheForcedRealNameShow() {
        server.init = InitEntity(isForceRealName = true)
        server.notices2.add(NoticeEntity("n1", "新区开服", "<p>今日开服</p>"))
        loginNewPlayer()
        // With one notice in notices2 and forced real name on, the notice dialog shows the
        // notice's title and the real-name dialog also appears.
        assertEquals("新区开服", text(await<NoticeDialog>(), "mw_tv_notice_title"))
        await<RealNameDialog>()
    }

    @Test
    fun loginNoticeIsShownAndItsDismissReportsCancel() {
        server.loginNotice = "<p>服务器维护中</p>"
        server.createAccount("player01", "abc123")
        startAndAgree()
        login("player01", "abc123")
        val notice = await<CustomNoticeDialog>()
        // trim drops the whitespace around the text shown from the HTML paragraph.
        assertEquals("服务器维护中", text(notice, "mw_tv_content").trim())
        click(notice, "mw_tv_dismiss")
        // Dismissing the login notice reports a login cancel to the game, and no user id is set.
        assertTrue("魔玩onLoginCancel" in gameLog())
        assertNull(game.super_user_id)
    }
}
