/*
 * Runs a one-shot trial-play timer. When the allowed trial time runs out, it shows a dialog that
 * lets the player either exit the game or open real-name verification. The timer length is the
 * configured trial duration minus the seconds already played. The timer reference is shared with
 * release(), which cancels it. Exiting first sends a signed offline report, and the dialog closes
 * and the game exits only after a success code comes back.
 */
package com.belnotra.sysdk.manager

import android.os.CountDownTimer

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

import kotlin.jvm.JvmStatic

object TryPlayManager {


    /**
     * Kept so release() can cancel the countdown that is running.
     */
    private var mCountDownTimer: CountDownTimer? = null


    fun startTryPlayCountdown(second: Int) {
        // try_play_duration is in hours; remaining seconds are truncated before converting to milliseconds
        val count = (Config.initEntity?.try_play_duration ?: 1f) * 60 * 60 - second
        // With a null initEntity the duration falls back to 1 hour. For example, 600 seconds
        // played gives (3600 - 600) * 1000 = 3,000,000 ms.
        val delay = count.toLong() * 1000
        LogUtils.i("startTryPlayCountdown:玩了多久->${second}")
        LogUtils.i("startTryPlayCountdown:倒计时${delay}毫秒")
        mCountDownTimer = object : CountDownTimer(delay, 1000) {
            // Ticks arrive every second but are ignored; only onFinish acts.
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                DialogUtils.showCommonDialog2(
                    ContextProvider.context, "试玩模式结束",
                    "你已经试玩超过${Config.initEntity?.try_play_duration}小时，根据国家规定，需要进行实名登记才能继续玩游戏，请进行实名登记。",
                    "退出游戏", "去认证",
                    { _, dialog ->
                        exitGame(dialog)
                    },
                    { _, dialog ->
                        dialog.dismissAllowingStateLoss()
                        // The trial-end dialog is dismissed first, then the real-name dialog opens
                        // with cancelable false.
                        DialogUtils.showRealNameDialog(ContextProvider.context, type = 2, cancelable = false)
                    }
                )
            }

        }
        mCountDownTimer?.start()
    }


    private fun exitGame(dialog: BaseDialog) {
        // The sign is the MD5 of the joined fields with CLIENT_KEY appended directly, with no
        // separator; a null field is concatenated as the text "null".
        val localSign = MD5Util.getMD5(
            "uid=" + UserHelper.userInfo?.uid + "&app_uid=" + UserHelper.smallUserInfo?.app_uid +
                    "&token=" + UserHelper.userInfo?.token + "&appid=" + SdkConstants.APP_ID +
                    "&system=1" + "&machine_code=" + DeviceConstant.machine_code + SdkConstants.CLIENT_KEY
        )
        Network.request {
            onCodeSuccess {
                dialog.dismissAllowingStateLoss()
                val callback = CallbackManager.instance.exitGameCallback
                // An exit callback registered by the host app is used in place of the SDK's own
                // exit.
                if (callback != null) {
                    callback.onExitGame()
                } else {
                    AppUtils.exitGame()
                }
            }
            request(
                ContextProvider.context,
                RetrofitClient.getApi()
                    .reportOffline(sign = localSign)
            )
        }
    }

    @JvmStatic
    fun release() {
        // Cancelling stops any pending onFinish from showing the dialog after release.
        mCountDownTimer?.cancel()
        mCountDownTimer = null
    }

}
