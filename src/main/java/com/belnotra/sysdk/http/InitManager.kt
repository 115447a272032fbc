/*
 * Runs the SDK start-up handshake: it gathers the machine code, channel and ext, then posts a
 * signed init request behind a loading dialog. On a reply it fills Config and
 * SdkRepositoryInterface and may load the speed-up native library. It then either stops at the
 * closed-service dialog or reports success, asking for privacy consent first if none is stored. On
 * a network failure it reports the error and offers a retry dialog that calls init again.
 */
package com.belnotra.sysdk.http

import android.app.Activity
import android.util.Log
import com.belnotra.sysdk.common.Config
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.entity.BaseResp
import com.belnotra.sysdk.entity.InitEntity
import com.belnotra.sysdk.http.callback.InitCallback
import com.belnotra.sysdk.http.exception.ThrowableHandler
import com.belnotra.sysdk.ui.login.CloseServiceDialog
import com.belnotra.sysdk.ui.login.UserPrivateAgreementDialog
import com.belnotra.sysdk.ui.pay.SdkRepositoryInterface
import com.belnotra.sysdk.utils.AppTool
import com.belnotra.sysdk.utils.ChannelUtils
import com.belnotra.sysdk.utils.LogUtils
import com.belnotra.sysdk.utils.MD5Util
import com.belnotra.sysdk.utils.PreferencesHelper
import com.belnotra.sysdk.widget.CommonDialog
import com.belnotra.sysdk.widget.LoadingDialog
import kotlin.jvm.JvmStatic
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object InitManager {

    @JvmStatic
    fun init(activity: Activity, initCallback: InitCallback) {
        LogUtils.d("魔玩初始化InitManager开始")

        LogUtils.d("魔玩初始化machineCode开始")
        val machineCode = AppTool.getMachineCode(activity)
        LogUtils.d("machineCode:$machineCode")
        SdkRepositoryInterface.getInstance().setMachineCode(machineCode)
        LogUtils.d("魔玩初始化machineCode结束")

        LogUtils.d("魔玩初始化Channel开始")
        val channel = SdkConstants.getChannelId()
        LogUtils.d("channel:$channel")
        LogUtils.d("魔玩初始化Channel结束")

        LogUtils.d("魔玩初始化ext开始")
        val ext = ChannelUtils.getExt(activity)
        LogUtils.d("ext:$ext")
        LogUtils.d("魔玩初始化ext结束")

        // Fields are joined in a fixed order and the client key is appended with no separator,
        // e.g. appid=7&channel=2&version=5.0&system=1&machine_code=abc followed by the key; the
        // MD5 of this string is sent as the sign.
        val sign = "appid=${SdkConstants.APP_ID}&channel=$channel&version=5.0&system=1&machine_code=$machineCode${SdkConstants.CLIENT_KEY}"
        val dialog = LoadingDialog(activity)
        dialog.show()
        RetrofitClient.api.doInit(ext, MD5Util.md5(sign)).enqueue(object : Callback<BaseResp<InitEntity>> {
            override fun onResponse(call: Call<BaseResp<InitEntity>>, response: Response<BaseResp<InitEntity>>) {
                dialog.dismiss()
                LogUtils.d("魔玩初始化InitManager onSuccess start")
                // A missing body or null data counts as failure, and the method returns without
                // touching Config.
                val data = response.body()?.data ?: return initCallback.onFailed("初始化失败,请重试!")
                LogUtils.d("魔玩初始化InitManager onSuccess结束")
                Config.PAY_MODE_H5 = data.isH5PayMode
                Config.IS_TO_MWSY = data.isToMwsy
                Config.UNDER_AGE_MODEL = data.isUnderAgeMod
                Config.VISITOR_MODEL = data.isVisitorMod
                Config.FORCE_REAL_NAME = data.isForceRealName
                // Config is filled before any callback runs, so code reached from onSuccess reads
                // the new values.
                Config.initEntity = data
                //加载加速模块
                if (data.isSupportAccelerate) {
                    try {
                        // Caught as Throwable because a missing native library raises an Error,
                        // not an Exception; init carries on either way.
                        System.loadLibrary("speed_up")
                    } catch (e: Throwable) {
                        Log.i("BelnoTraGame", "speed_up.so加载失败，请检查是否集成")
                    }
                }
                SdkRepositoryInterface.getInstance().init(data)
                if (data.isCloseService) {
                    CloseServiceDialog().show(activity)
                    // Neither onSuccess nor onFailed is called here, so the caller's flow stops at
                    // this dialog.
                    return
                }
                if (PreferencesHelper.isAgreePrivate()) {
                    initCallback.onSuccess()
                } else {
                    showPrivateAgreeDialog(activity, initCallback)
                }
            }

            override fun onFailure(call: Call<BaseResp<InitEntity>>, t: Throwable) {
                dialog.dismiss()
                LogUtils.d("魔玩初始化InitManager onFailure start")
                val errorMsg = ThrowableHandler.handleThrowable(t).msg
                val dialog = CommonDialog.newInstance(title = "初始化", msg = "初始化失败,请重试!", cancelVisible = false, cancelAble = false, confirmText = "重试")
                dialog.setConfirmListener { _, mCommonDialog ->
                    mCommonDialog.dismissAllowingStateLoss()
                    // Retrying restarts the whole init, including the machine code lookup and a
                    // new loading dialog.
                    init(activity, initCallback)
                }
                dialog.show(activity)
                // onFailed fires at once while the retry dialog is still up, so the same caller
                // may later get onSuccess from the retried call.
                initCallback.onFailed(errorMsg)
                LogUtils.d("魔玩初始化InitManager onFailure结束")
            }
        })
    }

    fun showPrivateAgreeDialog(activity: Activity, initCallback: InitCallback) {
        val dialog = UserPrivateAgreementDialog()
        dialog.setOKClickListener {
            initCallback.onSuccess()
        }
        dialog.show(activity)
    }
}
