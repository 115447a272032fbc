/*
 * Reports a game role's data through two chained requests. The first fetches a map entity, stores
 * its pay centre and pay query URLs in SdkConstants, and takes from the same reply the URL the
 * role report is posted to. The second sends the role fields, user ids, channel, app id and device
 * code with an MD5 sign, shows no dialog or error toast, and logs the role on a success code.
 */
package com.belnotra.sysdk.http

import android.app.Activity
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.entity.MapEntity
import com.belnotra.sysdk.entity.RoleInfo
import com.belnotra.sysdk.utils.AppTool
import com.belnotra.sysdk.utils.Logger
import com.belnotra.sysdk.utils.MD5Util
import com.belnotra.sysdk.utils.UIStringBuilder

/**
 * 角色信息提交
 */
class RoleInfoSubmitManager {

    /**
     * 提交角色信息
     */
    fun submitRoleInfo(activity: Activity, roleInfo: RoleInfo) {
        // The role report is sent only from this reply's onSuccess, so it depends on this first
        // request succeeding.
        Network.request<MapEntity> {
            showDialog = false
            onSuccess {
                SdkConstants.PAY_CENTER_URL = it.h5_MOBILE_PAY1
                SdkConstants.PAY_QUERY_URL = it.PAY_QUERY

                val submitUrl = it.REPORT_DATA

                val clientKey = SdkConstants.CLIENT_KEY
                val channelId = SdkConstants.getChannelId()

                // Each id falls back to an empty string when no user info is stored, so the report
                // still goes out for a user who is not logged in.
                val internalUserId = UserHelper.getSmallUserInfo()?.uid ?: ""
                val externalUserId = UserHelper.getSmallUserInfo()?.app_uid ?: ""

                val appId = SdkConstants.APP_ID
                val machineCode = AppTool.getMachineCode(activity)

                // The signed text is the fields in this fixed order as key=value joined by &, with
                // the client key appended straight after vip with no separator, e.g.
                // ...&roleLevel=10&money=0&vip=3 followed by the key; app_uid is sent but is not
                // part of it.
                val sb = UIStringBuilder()
                // Null role fields become empty strings both here and in the map below, so each
                // signed value matches the value that is sent.
                sb.append("type=" + (roleInfo.dataType ?: "") + "&")
                sb.append("channel=" + channelId + "&")
                sb.append("appid=" + appId + "&")
                sb.append("deviceID=" + machineCode + "&")
                sb.append("userID=" + internalUserId + "&")
                sb.append("serverID=" + (roleInfo.serverID ?: "") + "&")
                sb.append("serverName=" + (roleInfo.serverNAME ?: "") + "&")
                sb.append("roleID=" + (roleInfo.roleID ?: "") + "&")
                sb.append("roleName=" + (roleInfo.roleNAME ?: "") + "&")
                sb.append("roleLevel=" + (roleInfo.roleLevel ?: "") + "&")
                sb.append("money=" + (roleInfo.moneyNum ?: "") + "&")
                sb.append("vip=" + (roleInfo.vipLevel ?: ""))
                sb.append(clientKey)

                // The hex digest is lowercased before it goes out as the sign field.
                val sign = MD5Util.getMD5(sb.toString()).toLowerCase()

                val fields = hashMapOf<String, Any>()
                fields["type"] = roleInfo.dataType ?: ""
                fields["channel"] = channelId
                fields["appid"] = appId
                fields["deviceID"] = machineCode
                fields["userID"] = internalUserId
                fields["app_uid"] = externalUserId
                fields["serverID"] = roleInfo.serverID ?: ""
                fields["serverName"] = roleInfo.serverNAME ?: ""
                fields["roleID"] = roleInfo.roleID ?: ""
                fields["roleName"] = roleInfo.roleNAME ?: ""
                fields["roleLevel"] = roleInfo.roleLevel ?: ""
                fields["money"] = roleInfo.moneyNum ?: ""
                fields["vip"] = roleInfo.vipLevel ?: ""
                fields["sign"] = sign

                Network.request<Any> {
                    showErrorToast = false
                    showDialog = false
                    request(activity, RetrofitClient.api.submitRoleInfo(submitUrl, fields))
                    onCodeSuccess {
                        Logger.d("角色信息提交成功：" + roleInfo.toJson())
                    }
                }
            }

            request(activity, RetrofitClient.api.aMap())
        }
    }

}
