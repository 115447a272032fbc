/*
 * Collects a nickname for an additional account under the signed-in user and submits it with an
 * MD5-signed request. The confirm button drives the flow: empty input stops with a toast;
 * otherwise the request runs, and on success the dialog closes and the registered callback
 * receives the returned list.
 */
package com.belnotra.sysdk.ui.login

import android.widget.EditText
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.entity.SmallUsername
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.utils.DeviceConstant
import com.belnotra.sysdk.utils.MD5Util

class AddSmallUsernameDialog : BaseDialog() {

    private val styleName = "mw_style_dialog_custom"

    private val mEtNickname by lazy { findView<EditText>("mw_et_small_username") }

    /**
     * Set through setAddSmallUsernameSuccess. If nobody registers, it stays null and success only
     * closes the dialog and shows the toast.
     */
    private var addSmallUsernameSuccess: ((MutableList<SmallUsername>?) -> Unit)? = null

    override fun getLayoutName(): String {
        return "mw_add_small_username"
    }

    override fun getStyleName(): String {
        return styleName
    }

    override fun initView() {
        setClickListener("mw_iv_close") { dismissAllowingStateLoss() }
        setClickListener("mw_tv_confirm") { addSmallUsername() }
    }

    override fun initData() {

    }

    override fun initListener() {

    }

    private fun addSmallUsername() {
        val nickname = mEtNickname.text.toString().trim()
        if (nickname.isEmpty()) {
            showToast("请输入小号名称")
            return
        }

        val userInfo = UserHelper.getUserInfo()
        // With no stored user the uid becomes empty, but the request is still sent.
        val mainUid = userInfo?.uid ?: ""
        // The digest input is these parameters in this fixed order, followed directly by the
        // client key, so changing the order or any value changes the signature sent.
        val signature =
            "uid=${mainUid}&nick_name=${nickname}&appid=${SdkConstants.APP_ID}&system=1&machine_code=${DeviceConstant.getMachine_code()}${SdkConstants.CLIENT_KEY}"
        request(
            RetrofitClient.api.addSmallUsername(
                mainUid, nickname, MD5Util.md5(signature)
            ), success = {
                dismissAllowingStateLoss()
                showToast("添加成功")
                addSmallUsernameSuccess?.invoke(it)
            }
        )
    }

    fun setAddSmallUsernameSuccess(success: ((MutableList<SmallUsername>?) -> Unit)) {
        this.addSmallUsernameSuccess = success
    }

}
