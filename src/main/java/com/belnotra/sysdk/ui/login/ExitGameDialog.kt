/*
 * Offers the player three choices: leave the game, cancel, or tap a promotional image.
 * Config.IS_TO_MWSY picks both the image and the app the tap opens. That app is launched if it is
 * installed, and otherwise box_url is opened. When a user is stored, exiting first sends a signed
 * offline report. The dialog then closes in that request's onComplete, and control passes to the
 * exit callback or to AppUtils.exitGame.
 */
package com.belnotra.sysdk.ui.login

import android.widget.ImageView
import com.belnotra.sysdk.callback.CallbackManager
import com.belnotra.sysdk.common.Config
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.ui.pay.SdkRepositoryInterface
import com.belnotra.sysdk.utils.AppUtils
import com.belnotra.sysdk.utils.DeviceConstant
import com.belnotra.sysdk.utils.MD5Util
import com.belnotra.sysdk.utils.ResourceUtils
import com.belnotra.sysdk.utils.ScreenUtils

class ExitGameDialog : BaseDialog() {
    override fun getLayoutName(): String {
        return "mw_exit_game"
    }
    override fun getDialogWidth(): Int {
        return ScreenUtils.dp2px(mActivity, 340f)
    }

    override fun initView() {
        (findView("mw_iv_content") as ImageView).setImageResource(ResourceUtils.getDrawableId(mActivity,
            if (Config.IS_TO_MWSY) "mw_bg_exit_game_sy" else "mw_bg_exit_game_zs"))
    }

    override fun initData() {
    }

    override fun initListener() {
        setClickListener("mw_iv_content") {
            // The same flag picks both the package that is checked and the one that is launched,
            // and it must stay in step with the drawable chosen in initView.
            if (AppUtils.checkAppInstalled(mActivity, if (Config.IS_TO_MWSY) "com.shanling.mwgame" else "com.shanling.mwzs"))
                AppUtils.launchApp(
                    mActivity,
                    if (Config.IS_TO_MWSY) "com.shanling.mwgame" else "com.shanling.mwzs"
                )
            else {
                AppUtils.toWeb(mActivity, SdkRepositoryInterface.getInstance().box_url)
            }
        }
        setClickListener("mw_tv_exit_game") {
            // With no stored user there is nothing to report, so the else branch closes the dialog
            // and exits at once without a network call.
            if (UserHelper.getUserInfo() != null) {
                // Report the user offline with a signed request before exiting
                request(
                        RetrofitClient.getApi().reportOffline(
                                sign = MD5Util.getMD5(
                                        "uid=${UserHelper.getUserInfo()?.uid}&app_uid=${UserHelper.getSmallUserInfo()?.app_uid}&token=${UserHelper.getUserInfo()?.token}&appid=${SdkConstants.APP_ID}&system=1&machine_code=${DeviceConstant.getMachine_code()}${SdkConstants.CLIENT_KEY}"
                                )
                        ),
                        onComplete = {
                            dismissAllowingStateLoss()
                            CallbackManager.getInstance().exitGameCallback?.onExitGame() ?: AppUtils.exitGame()
                        })
            } else {
                // The Elvis operator calls AppUtils.exitGame only when no exitGameCallback is
                // registered, so a host that sets the callback handles shutdown itself.
                dismissAllowingStateLoss()
                CallbackManager.getInstance().exitGameCallback?.onExitGame() ?: AppUtils.exitGame()
            }
        }
        setClickListener("mw_tv_cancel") {
            // Cancel only closes the dialog and notifies no callback.
            dismissAllowingStateLoss()
        }
    }
}
