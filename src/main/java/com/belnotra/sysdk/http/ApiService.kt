/*
 * Declares the SDK's server endpoints as Retrofit calls, each returning a Call of BaseResp that
 * carries the endpoint's data type, ready for CallExt's asyncCall. Relative paths resolve against
 * the client's base URL; submitRoleInfo and wxPayQuery take a full URL as an argument instead.
 * Many fields default to the logged-in account through currentUid, currentToken and currentAppUid.
 * These defaults are evaluated on each Kotlin call, so a call made before login or after logout
 * sends empty strings. Java callers pass every argument, because Kotlin defaults in an interface
 * are not visible to Java.
 */
package com.belnotra.sysdk.http

import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.entity.ActivityEntity
import com.belnotra.sysdk.entity.ActivityListEntity
import com.belnotra.sysdk.entity.BaseResp
import com.belnotra.sysdk.entity.InitEntity
import com.belnotra.sysdk.entity.MapEntity
import com.belnotra.sysdk.entity.PayInitEntity
import com.belnotra.sysdk.entity.PayRecordEntity
import com.belnotra.sysdk.entity.PayResultEntity
import com.belnotra.sysdk.entity.RedPointNewEntity
import com.belnotra.sysdk.entity.SmallUserInfoEntity
import com.belnotra.sysdk.entity.SmallUsername
import com.belnotra.sysdk.entity.TaskListEntity
import com.belnotra.sysdk.entity.UserInfo
import com.belnotra.sysdk.entity.Voucher
import com.belnotra.sysdk.entity.WXPayQueryEntity
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * The SDK's server calls. Every call is a form POST, so ParamInterceptor adds the common fields and,
 * where the caller sends no sign, signs the form.
 */
interface ApiService {

    /**
     * The caller supplies ext and sign. version defaults to SdkConstants.SDK_VERSION, and the
     * reply's data becomes an InitEntity.
     */
    @FormUrlEncoded
    @POST("doInit")
    fun doInit(@Field("ext") ext: String, @Field("sign") sign: String, @Field("version") version: String = SdkConstants.SDK_VERSION): Call<BaseResp<InitEntity>>

    /**
     * sign comes first and has no default, so getNewRedPoint(sign) is enough and uid takes the
     * current account.
     */
    @FormUrlEncoded
    @POST("getNewRedPoint")
    fun getNewRedPoint(@Field("sign") sign: String, @Field("uid") uid: String = currentUid()): Call<BaseResp<RedPointNewEntity>>

    /**
     * Its only field has a default, so aMap() needs no arguments.
     */
    @FormUrlEncoded
    @POST("aMap")
    fun aMap(@Field("uid") uid: String = currentUid()): Call<BaseResp<MapEntity>>

    @FormUrlEncoded
    @POST
    fun submitRoleInfo(@Url url: String, @FieldMap map: Map<String, @JvmSuppressWildcards Any>): Call<BaseResp<Any>>

    /**
     * Posts to a caller-given URL, like submitRoleInfo, with the order id and a sign.
     */
    @FormUrlEncoded
    @POST
    fun wxPayQuery(@Url url: String, @Field("orderID") orderID: String, @Field("sign") sign: String): Call<BaseResp<WXPayQueryEntity>>

    /**
     * Has no defaults: uid, nick_name and sign must all be passed. It replies with a list of
     * SmallUsername.
     */
    @FormUrlEncoded
    @POST("addSmallUsername")
    fun addSmallUsername(@Field("uid") uid: String, @Field("nick_name") nick_name: String, @Field("sign") sign: String): Call<BaseResp<MutableList<SmallUsername>>>

    /**
     * Both fields default to the current account, so getSmallUsernameList() needs no arguments.
     */
    @FormUrlEncoded
    @POST("getSmallUsernameList")
    fun getSmallUsernameList(@Field("uid") uid: String = currentUid(), @Field("token") token: String = currentToken()): Call<BaseResp<MutableList<SmallUsername>>>

    /**
     * After UserHelper.setSmallUserInfo keeps the returned entity, currentAppUid returns its
     * app_uid for later calls.
     */
    @FormUrlEncoded
    @POST("smallUsernameLogin")
    fun smallUsernameLogin(@Field("app_uid") app_uid: String, @Field("uid") uid: String = currentUid(), @Field("token") token: String = currentToken()): Call<BaseResp<SmallUserInfoEntity>>

    /**
     * uid and token are arguments, not defaults, so a saved pair can be sent while UserHelper
     * holds no account. One such pair is what UserHelper.loginSuccess stores through
     * PreferencesHelper.
     */
    @FormUrlEncoded
    @POST("authLogin")
    fun authLogin(@Field("uid") uid: String, @Field("token") token: String, @Field("sign") sign: String): Call<BaseResp<UserInfo>>

    /**
     * The reply's UserInfo is the kind UserHelper.loginSuccess takes.
     */
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("username") username: String, @Field("password") password: String, @Field("sign") sign: String): Call<BaseResp<UserInfo>>

    /**
     * sign is last and has no default, so a Kotlin caller names it, as in reportOffline(sign = s),
     * to keep the three account defaults. app_uid is empty until a small account is set.
     */
    @FormUrlEncoded
    @POST("reportOffline")
    fun reportOffline(
        @Field("uid") uid: String = currentUid(),
        @Field("app_uid") app_uid: String = currentAppUid(),
        @Field("token") token: String = currentToken(),
        @Field("sign") sign: String
    ): Call<BaseResp<Any>>

    /**
     * Has the same fields and defaults as reportOffline, so sign is again passed by name.
     */
    @FormUrlEncoded
    @POST("onlineDuration")
    fun onlineDuration(
        @Field("uid") uid: String = currentUid(),
        @Field("app_uid") app_uid: String = currentAppUid(),
        @Field("token") token: String = currentToken(),
        @Field("sign") sign: String
    ): Call<BaseResp<Any>>

    /**
     * duration is the only required field and comes first, so reportPlayTask(n) sends it along
     * with the current uid, app_uid and token. No sign field is declared.
     */
    @FormUrlEncoded
    @POST("reportPlayTask")
    fun reportPlayTask(
        @Field("duration") duration: Int,
        @Field("uid") uid: String = currentUid(),
        @Field("app_uid") app_uid: String = currentAppUid(),
        @Field("token") token: String = currentToken()
    ): Call<BaseResp<Any>>

    /**
     * Needs no logged-in account: it takes the mobile, the SMS code, the new password and a sign.
     */
    @FormUrlEncoded
    @POST("recoverPwd")
    fun recoverPwd(@Field("mobile") mobile: String, @Field("code") code: String, @Field("password") password: String, @Field("sign") sign: String): Call<BaseResp<Any>>

    /**
     * type: 1 register, 2 bind mobile, 3 check the bound mobile, 4 recover password, 5 set password
     */
    @FormUrlEncoded
    @POST("sendSms")
    fun sendSms(@Field("mobile") mobile: String, @Field("type") type: Int, @Field("sign") sign: String): Call<BaseResp<Any>>

    /**
     * Sends only a password and declares no sign. The reply is a UserInfo, like login's.
     */
    @FormUrlEncoded
    @POST("oneKeyRegister")
    fun oneKeyRegister(@Field("password") password: String): Call<BaseResp<UserInfo>>

    /**
     * StringExt's checkUsernameLegal and checkPwdLegal describe the forms a username and password
     * can take.
     */
    @FormUrlEncoded
    @POST("usernameRegister")
    fun usernameRegister(@Field("username") username: String, @Field("password") password: String): Call<BaseResp<UserInfo>>

    /**
     * The code is the one an SMS of sendSms type 1 delivers.
     */
    @FormUrlEncoded
    @POST("mobileRegister")
    fun mobileRegister(@Field("mobile") mobile: String, @Field("code") code: String, @Field("password") password: String): Call<BaseResp<UserInfo>>

    /**
     * uid and token default to the current account, so bindMobile(mobile, code) is enough.
     */
    @FormUrlEncoded
    @POST("bindMobile")
    fun bindMobile(@Field("mobile") mobile: String, @Field("code") code: String, @Field("uid") uid: String = currentUid(), @Field("token") token: String = currentToken()): Call<BaseResp<Any>>

    /**
     * Takes the same fields as bindMobile.
     */
    @FormUrlEncoded
    @POST("verifyMobile")
    fun verifyMobile(@Field("mobile") mobile: String, @Field("code") code: String, @Field("uid") uid: String = currentUid(), @Field("token") token: String = currentToken()): Call<BaseResp<Any>>

    /**
     * Needs the old password as well as the new one; the account comes from the defaults.
     */
    @FormUrlEncoded
    @POST("modifyPwd")
    fun modifyPwd(@Field("old_password") old_password: String, @Field("password") password: String, @Field("uid") uid: String = currentUid(), @Field("token") token: String = currentToken()): Call<BaseResp<Any>>

    /**
     * Sets a password proven by an SMS code rather than by an old password, as modifyPwd requires.
     */
    @FormUrlEncoded
    @POST("setPwdByMobile")
    fun setPwdByMobile(@Field("mobile") mobile: String, @Field("code") code: String, @Field("password") password: String, @Field("uid") uid: String = currentUid(), @Field("token") token: String = currentToken()): Call<BaseResp<Any>>

    /**
     * app_uid is required here rather than defaulted as in reportOffline. It is followed by the
     * real name and the id number.
     */
    @FormUrlEncoded
    @POST("realName")
    fun realName(@Field("app_uid") app_uid: String, @Field("real_name") real_name: String, @Field("id_card") id_card: String, @Field("uid") uid: String = currentUid(), @Field("token") token: String = currentToken()): Call<BaseResp<Any>>

    /**
     * With both defaults, cancelAccount() acts on whichever account UserHelper holds when it is
     * called.
     */
    @FormUrlEncoded
    @POST("cancelAccount")
    fun cancelAccount(@Field("uid") uid: String = currentUid(), @Field("token") token: String = currentToken()): Call<BaseResp<Any>>

    /**
     * Returns the account's orders as PayRecordEntity items; both fields default to the current
     * account.
     */
    @FormUrlEncoded
    @POST("getPayList")
    fun getPayList(@Field("uid") uid: String = currentUid(), @Field("token") token: String = currentToken()): Call<BaseResp<MutableList<PayRecordEntity>>>

    /**
     * The Voucher items it returns each start with isClick false, because that field is transient.
     */
    @FormUrlEncoded
    @POST("getGameVoucherList")
    fun getGameVoucherList(@Field("uid") uid: String = currentUid(), @Field("token") token: String = currentToken()): Call<BaseResp<MutableList<Voucher>>>

    /**
     * ActivityListEntity ends the paging with an empty list, so a caller asks for increasing pages
     * until list comes back empty.
     */
    @FormUrlEncoded
    @POST("getActivityList")
    fun getActivityList(@Field("page") page: Int, @Field("sign") sign: String, @Field("uid") uid: String = currentUid()): Call<BaseResp<ActivityListEntity>>

    /**
     * Both readActivity overloads send the same form and differ only in parameter order.
     * Positional calls pick an overload by argument types: readActivity(id, 1, sign) calls this
     * one, readActivity(1, id, sign) the other.
     */
    @FormUrlEncoded
    @POST("readActivity")
    fun readActivity(@Field("target_id") targetId: String, @Field("type") type: Int, @Field("sign") sign: String, @Field("uid") uid: String = currentUid()): Call<BaseResp<Any>>

    /** The same call for callers that name the id target_id. */
    @FormUrlEncoded
    @POST("readActivity")
    fun readActivity(@Field("type") type: Int, @Field("target_id") target_id: String, @Field("sign") sign: String, @Field("uid") uid: String = currentUid()): Call<BaseResp<Any>>

    /**
     * Returns one activity by id as an ActivityEntity.
     */
    @FormUrlEncoded
    @POST("getActivityDetail")
    fun getActivityDetail(@Field("activity_id") activity_id: String, @Field("sign") sign: String, @Field("uid") uid: String = currentUid()): Call<BaseResp<ActivityEntity>>

    /**
     * token comes before uid, and sign is last with no default, so Kotlin callers name sign to
     * keep both defaults.
     */
    @FormUrlEncoded
    @POST("getTaskList")
    fun getTaskList(@Field("token") token: String = currentToken(), @Field("uid") uid: String = currentUid(), @Field("sign") sign: String): Call<BaseResp<TaskListEntity>>

    /** The balance alone, as a number. */
    @FormUrlEncoded
    @POST("refreshPlatCoin")
    fun refreshPlatCoin(@Field("sign") sign: String, @Field("uid") uid: String = currentUid()): Call<BaseResp<Int>>

    /** The balance as {"money": n}. */
    @FormUrlEncoded
    @POST("refreshPlatCoinNum")
    fun refreshPlatCoinNum(@Field("sign") sign: String, @Field("uid") uid: String = currentUid()): Call<BaseResp<Any?>>

    /**
     * The data is a list of Int amounts.
     */
    @FormUrlEncoded
    @POST("getDenominationList")
    fun getDenominationList(@Field("uid") uid: String = currentUid()): Call<BaseResp<MutableList<Int>>>

    /** A platform-coin recharge order; card_id is empty when no money-saving card is bought. */
    @FormUrlEncoded
    @POST("platCoinRecharge")
    fun platCoinRecharge(
        @Field("amount") amount: Float,
        @Field("card_id") card_id: String,
        @Field("uid") uid: String = currentUid(),
        @Field("app_uid") app_uid: String = currentAppUid(),
        @Field("token") token: String = currentToken()
    ): Call<BaseResp<PayResultEntity>>

    /**
     * An order for the game's product; coupon_id "0" when no voucher is used.
     */
    @FormUrlEncoded
    @POST("gameToPay")
    fun gameToPay(
        @Field("sign") sign: String,
        @Field("payType") payType: Int,
        @Field("amount") amount: Float,
        @Field("coupon_id") coupon_id: String,
        @Field("productID") productID: String?,
        @Field("productNAME") productNAME: String?,
        @Field("roleID") roleID: String?,
        @Field("roleNAME") roleNAME: String?,
        @Field("serverID") serverID: String?,
        @Field("serverNAME") serverNAME: String?,
        @Field("extend") extend: String?,
        @Field("deviceType") deviceType: Int = 1,
        @Field("payMode") payMode: Int = 1,
        @Field("uid") uid: String = currentUid(),
        @Field("app_uid") app_uid: String = currentAppUid()
    ): Call<BaseResp<PayResultEntity>>

    /**
     * Sends a free-text msg with a sign; the Any data is not used.
     */
    @FormUrlEncoded
    @POST("submitPayErrorMsg")
    fun submitPayErrorMsg(@Field("msg") msg: String, @Field("sign") sign: String, @Field("uid") uid: String = currentUid()): Call<BaseResp<Any>>

    /**
     * sign comes first and token and uid have defaults, so payInit(sign) is enough.
     */
    @FormUrlEncoded
    @POST("payInit")
    fun payInit(@Field("sign") sign: String, @Field("token") token: String = currentToken(), @Field("uid") uid: String = currentUid()): Call<BaseResp<PayInitEntity>>
}

internal fun currentUid(): String = UserHelper.getUserInfo()?.uid ?: ""

/**
 * Like currentUid, this is empty rather than null when no account is held.
 */
internal fun currentToken(): String = UserHelper.getUserInfo()?.token ?: ""

/**
 * UserHelper.loginSuccess and logout both set the small account to null, so this stays empty after
 * a new login until setSmallUserInfo is called again.
 */
internal fun currentAppUid(): String = UserHelper.getSmallUserInfo()?.app_uid ?: ""
