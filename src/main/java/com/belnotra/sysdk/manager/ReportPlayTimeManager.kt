/*
 * Reports online time to the server every five minutes while started. start() schedules
 * onlineDuration() on a daemon Timer with no initial delay, and repeat calls do nothing while a
 * timer is held. release() cancels and clears both fields so start() can schedule again. Results
 * of each report are ignored.
 */
package com.belnotra.sysdk.manager

import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.entity.BaseResp
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.utils.DeviceConstant
import com.belnotra.sysdk.utils.MD5Util
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.timerTask
import kotlin.jvm.JvmStatic
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ReportPlayTimeManager {
    fun start() {
        if (mTimer != null || mTimerTask != null)
            return
        mTimer = Timer(true)
        val task = timerTask {
            onlineDuration()
        }
        mTimerTask = task
        mTimer?.schedule(task, 0, CYCLE_TIME)
    }

    internal fun onlineDuration() {
        // Same signing scheme as the offline report: the joined fields plus CLIENT_KEY, hashed
        // with MD5.
        val dto = "uid=${UserHelper.getUserInfo()?.uid}" +
                "&app_uid=${UserHelper.getSmallUserInfo()?.app_uid}" +
                "&token=${UserHelper.getUserInfo()?.token}" +
                "&appid=${SdkConstants.APP_ID}" +
                "&system=1" +
                "&machine_code=${DeviceConstant.getMachine_code() }" +
                SdkConstants.CLIENT_KEY
        val md5 = MD5Util.getMD5(dto)
        RetrofitClient.api.onlineDuration(


            sign = md5
        ).enqueue(object :Callback<BaseResp<Any>>{
            // Failures are dropped; the next tick simply sends again.
            override fun onFailure(call: Call<BaseResp<Any>>, t: Throwable) {
            }

            override fun onResponse(call: Call<BaseResp<Any>>, response: Response<BaseResp<Any>>) {
            }
        })
    }

    /**
     * 5 × 60 × 1000 = 300000 ms between reports.
     */
    private const val CYCLE_TIME = 5 * 60 * 1000L
    private var mTimer: Timer? = null
    private var mTimerTask: TimerTask? = null

    @JvmStatic
    fun release() {
        mTimer?.cancel()
        mTimer = null
        mTimerTask = null
    }
}
