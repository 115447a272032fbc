/*
 * Counts the seconds played since start() and, once that count plus the day's stored duration
 * reaches the under-age limit, shows an anti-addiction dialog whose action reports the player
 * offline and then exits the game. start() schedules a one-second task on a daemon Timer. mTimer
 * and mTimerTask are shared state that stop a second start() until release() clears them. The
 * limit is read from Config.initEntity in hours and compared in seconds.
 */
package com.belnotra.sysdk.manager

import com.belnotra.sysdk.callback.CallbackManager
import com.belnotra.sysdk.common.Config
import com.belnotra.sysdk.common.java.ContextProvider
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.http.Network
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.AppUtils
import com.belnotra.sysdk.utils.DeviceConstant
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.LogUtils
import com.belnotra.sysdk.utils.MD5Util
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.timerTask
import kotlin.jvm.JvmStatic

object PlayGameTimingManager {
    /**
     * Seconds added by the timer task. release() does not reset it, so a later start() keeps
     * counting from this value.
     */
    private var mPlayGameTime = 0L//开始游戏后累计的时长

    //每秒累计游戏时长，超过未成年限额时弹出防沉迷提示
    fun start() {
        // Either field set means a task is already scheduled, or the timer stopped itself at the
        // limit without release().
        if (mTimer != null || mTimerTask != null)
            return
        mTimer = Timer(true)
        val task = timerTask {
            // CYCLE_TIME / 1000 uses integer division, so each tick adds exactly 1 second.
            mPlayGameTime += CYCLE_TIME / 1000
            // Example: a stored everyday_duration of 3000 plus 600 counted seconds gives 3600,
            // which meets a 1-hour limit of 3600f.
            val todayPlayGame = mPlayGameTime + (UserHelper.getSmallUserInfo()?.everyday_duration ?: 0)
            LogUtils.i("todayPlayGame:$todayPlayGame->timeLimit:${getTimeLimit()}")
            // With no initEntity the limit is 0, so the first tick, which runs at once, shows the
            // dialog.
            if (todayPlayGame >= getTimeLimit()) {
                DialogUtils.showAntiAddictionDialog(
                    ContextProvider.context,
                    "防沉迷限制",
                    "尊敬的游戏玩家：<br>您好，您今日的游戏时长已超过限额，进入<font color='#FA6400'>未成年保护模式</font>，可在<font color='#FA6400'>明日${Config.initEntity?.duration_limit_pram?.game_end}</font>之后重新获得游戏服务。"
                ) { _, dialog ->
                    exitGame(dialog)
                }
                // Stops further ticks so the dialog is shown once; mTimer stays non-null, so
                // start() returns early until release().
                mTimer?.cancel()
            }
        }
        mTimerTask = task
        mTimer?.schedule(task, 0, CYCLE_TIME)
    }

    internal fun exitGame(dialog: BaseDialog) {
        // Builds the sign input: query fields followed directly by CLIENT_KEY. A missing user
        // yields the text "null" in the string.
        val dto = "uid=${UserHelper.getUserInfo()?.uid}" +
                "&app_uid=${UserHelper.getSmallUserInfo()?.app_uid}" +
                "&token=${UserHelper.getUserInfo()?.token}" +
                "&appid=${SdkConstants.APP_ID}" +
                "&system=1" +
                "&machine_code=${DeviceConstant.getMachine_code()}" +
                SdkConstants.CLIENT_KEY
        val md5 = MD5Util.getMD5(dto)
        Network.request {
            onCodeSuccess {
                dialog.dismissAllowingStateLoss()
                // A host-registered exit callback takes over exiting; without one the SDK exits
                // the app itself.
                CallbackManager.getInstance().exitGameCallback?.let {
                    it.onExitGame()
                } ?: let {
                    AppUtils.exitGame()
                }
            }
            request(
                ContextProvider.context,
                RetrofitClient.api.reportOffline(


                    sign = md5
                )
            )
        }
    }

    internal fun getTimeLimit(): Float {
        // Converts hours to seconds, e.g. 1.5 hours gives 5400f.
        return (Config.initEntity?.under_age_game_duration ?: 0f) * 60 * 60

    }

    private const val CYCLE_TIME = 1*1000L

    private var mTimer: Timer? = null
    private var mTimerTask: TimerTask? = null

    @JvmStatic
    fun release() {
        mTimer?.cancel()
        mTimer = null
        mTimerTask = null
    }
}
