package com.belnotra.sysdk

import android.app.DialogFragment
import android.os.Looper
import android.provider.Settings
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import com.belnotra.example.GameActivity
import com.belnotra.server.SdkServer
import com.belnotra.sysdk.common.Config
import com.belnotra.sysdk.common.constant.Constant
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.http.Network
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.ui.login.LoginDialog
import com.belnotra.sysdk.ui.login.SmallUsernameDialog
import com.belnotra.sysdk.ui.login.UserPrivateAgreementDialog
import com.mellerel.presenter.BelnotraDo
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import okhttp3.OkHttpClient
import java.security.Permission
import java.time.Duration

/**
 * Runs the example game against the server stand-in, as a player would, and reads what the
 * SDK shows and what the game (BelnotraDo and its host) receives.
 */
@RunWith(RobolectricTestRunner::class)
abstract class JobTest {

    companion object {
        /**
         * Made lazily, once per JVM and shared by every test; port 0 lets the system pick a free
         * port. resetSdk touches it before any SDK call, so the property is set before
         * RetrofitClient reads it.
         */
        val server: SdkServer by lazy {
            SdkServer().also {
                it.start(0)
                // RetrofitClient reads it once, when first used
                System.setProperty("belnotra.server", it.baseUrl())
            }
        }
    }

    private var controller: ActivityController<GameActivity>? = null
    /**
     * Throws if no game has been started in this test.
     */
    val activity: GameActivity get() = controller!!.get()
    /**
     * The game object lives in a static of GameActivity, not in the activity instance.
     */
    val game: BelnotraDo get() = GameActivity.belnotraDo

    @Before
    fun resetSdk() {
        server.reset()
        // a device has an ANDROID_ID, the machine code; Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // the SDK keeps its state in statics, which outlive a test's activity
        UserHelper.userInfo = null
        UserHelper.smallUserInfo = null
        Constant.IS_AUTO_LOGIN = true
        // Init data and the mode flags are cleared so each test starts with what its own init
        // sets.
        Config.initEntity = null
        Config.PAY_MODE_H5 = false
        Config.UNDER_AGE_MODEL = false
        Config.VISITOR_MODEL = false
        Config.FORCE_REAL_NAME = false
        SdkConstants.PAY_CENTER_URL = ""
        SdkConstants.PAY_QUERY_URL = ""
    }

    @After
    fun closeGame() {
        Network.dismissDialog()
        // Destroys only a live activity, since a test may already have called this itself.
        controller?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        idle()
    }

    /** Starts the game: its activity makes BelnotraDo (init) and asks for the login. */
    fun startGame(): GameActivity {
        // setup() runs create, start and resume, which starts init.
        controller = Robolectric.buildActivity(GameActivity::class.java).setup()
        return activity
    }

    /** Starts the game and accepts the privacy agreement, so init ends in success. */
    fun startAndAgree(): GameActivity {
        startGame()
        click(await<UserPrivateAgreementDialog>(), "mw_tv_agree")
        return activity
    }

    /** Logs a new player in through the login dialog and picks a new small account. */
    fun loginNewPlayer(username: String = "player01", pwd: String = "abc123"): BelnotraDo {
        // The account must exist on the server before the login is typed.
        server.createAccount(username, pwd)
        startAndAgree()
        login(username, pwd)
        pickNewSmallAccount()
        return game
    }

    fun login(username: String, pwd: String) {
        val dialog = await<LoginDialog>()
        type(dialog, "mw_et_username", username)
        type(dialog, "mw_et_pwd", pwd)
        click(dialog, "mw_tv_login")
    }

    fun pickNewSmallAccount(name: String = "小号1") {
        click(await<SmallUsernameDialog>(), "mw_tv_add")
        val add = await<com.belnotra.sysdk.ui.login.AddSmallUsernameDialog>()
        type(add, "mw_et_small_username", name)
        click(add, "mw_tv_confirm")
        waitFor("the small account listed") { listCount(await<SmallUsernameDialog>(), "mw_lv_small_username") > 0 }
        clickRow(await<SmallUsernameDialog>(), "mw_lv_small_username", 0)
        // The login is done only once the host holds a user id.
        waitFor("the game told of the login") { game.super_user_id != null }
    }

    /** Runs the main looper, letting the fake clock go on by the given time. */
    fun idle(ms: Long = 0) {
        // Advances the paused looper's clock, so posted and delayed work runs without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Runs the main looper in small steps (server replies come in on other threads) until the condition holds. */
    fun waitFor(what: String, seconds: Int = 10, condition: () -> Boolean) {
        // Timed by the wall clock. Each round runs 100 ms of looper time, then sleeps 20 ms so
        // network threads can deliver.
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < deadline) {
            idle(100)
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** Waits until the server has had [count] calls of [path] in all and the SDK has taken every reply. */
    fun waitForReplies(path: String, count: Int) {
        // No running calls in the dispatcher means every reply has been handed over; the final
        // idle runs the callbacks they posted.
        val calls = (RetrofitClient.retrofit.callFactory() as OkHttpClient).dispatcher()
        waitFor("$count calls of $path answered") { server.requests().count { it.path == path } >= count && calls.runningCallsCount() == 0 }
        idle()
    }

    private class ExitRefused(val status: Int) : SecurityException()

    /** Runs the action with exits refused, waits for the exit it leads to, and gives its status. */
    fun exitCode(action: () -> Unit): Int {
        /**
         * Exit throws instead of ending the test JVM. checkPermission allows everything else,
         * including removing this manager afterwards.
         */
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw ExitRefused(status)
        })
        try {
            action()
            // The condition never holds, so the loop ends only by the exit or by the time-out
            // failure.
            waitFor("the exit") { false }
        } catch (e: ExitRefused) {
            return e.status
        } finally {
            // Removed in every case so later tests run without it.
            System.setSecurityManager(null)
        }
        error("no exit")
    }

    inline fun <reified T : BaseDialog> showing(): T? {
        // Dialogs are found by a fragment tag equal to their class's simple name.
        val fragment = activity.fragmentManager.findFragmentByTag(T::class.java.simpleName) as? T
        // A fragment that is still added but whose dialog is dismissed counts as not showing.
        return fragment?.takeIf { it.isAdded && (it as DialogFragment).dialog?.isShowing == true }
    }

    inline fun <reified T : BaseDialog> await(): T {
        waitFor(T::class.java.simpleName) { showing<T>() != null }
        return showing<T>()!!
    }

    fun click(dialog: BaseDialog, id: String) {
        dialog.findView(id).performClick()
        // Runs what the click posted before returning.
        idle()
    }

    fun type(dialog: BaseDialog, id: String, text: String) {
        (dialog.findView(id) as EditText).setText(text)
    }

    fun text(dialog: BaseDialog, id: String): String = (dialog.findView(id) as TextView).text.toString()

    /**
     * Gives 0 before the list has an adapter.
     */
    fun listCount(dialog: BaseDialog, id: String): Int = (dialog.findView(id) as AdapterView<*>).adapter?.count ?: 0

    fun clickRow(dialog: BaseDialog, id: String, position: Int) {
        val list = dialog.findView(id) as AdapterView<*>
        // Hands performItemClick a freshly built row view, so the row need not be on screen.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        idle()
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * The game writes its init results under the "Mellerel" tag.
     */
    fun gameLog(): List<String> = ShadowLog.getLogsForTag("Mellerel").map { it.msg }
}
