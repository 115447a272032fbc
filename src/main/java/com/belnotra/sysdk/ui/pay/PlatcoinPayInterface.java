/*
 * Keeps SDK-wide pay settings in a lazily created singleton and exposes them to JavaScript in a
 * WebView through @JavascriptInterface methods, along with device details and the signed-in user.
 * Settings arrive through init, which copies an InitEntity, and through single setters. Web pages
 * then read them back by method name. The cookie and account methods stay inert until setPageUrl
 * stores a host, and the account methods also need setShownUrl to report a page on that same host.
 * Fields are volatile because WebView runs bridge calls on its own background thread while the
 * setters run on other threads.
 */
package com.belnotra.sysdk.ui.pay;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import com.belnotra.sysdk.common.java.ContextProvider;
import com.belnotra.sysdk.common.java.SdkConstants;
import com.belnotra.sysdk.database.UserHelper;
import com.belnotra.sysdk.database.UserInfoDao;
import com.belnotra.sysdk.entity.InitEntity;
import com.belnotra.sysdk.entity.PayParams;
import com.belnotra.sysdk.entity.SmallUserInfoEntity;
import com.belnotra.sysdk.entity.UserInfoDaoEntity;
import com.belnotra.sysdk.utils.DeviceConstant;
import com.belnotra.sysdk.utils.Logger;
import com.belnotra.sysdk.utils.PermissionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatcoinPayInterface {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * half-built object.
     */
    private static volatile PlatcoinPayInterface instance = null;
    private volatile String channel, discount, adLinkUrl,adImageUrl,box_url;
    private volatile PayParams payParams = null;
    /**
     * These defaults hold until init runs. After that, every flag except hasNewActivity reflects
     * the InitEntity.
     */
    private volatile boolean platformMoneyEnabled = true,displayAd = false,registerEnabled  = true,nameAuthEnabled = true,bindMobileEnabled = true,hasNewActivity = false,
    forceRealName=false;
    /**
     * Raw server value. Only 1 means true in isToAppRebate.
     */
    private volatile int rebate;
    /**
     * Returned unchanged by getMachineCode until setMachineCode replaces it.
     */
    private volatile String machineCode = "0000_0000_0000_0000";
    private volatile String lastActivityId = "";

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public boolean hasNewActivity() {
        return hasNewActivity;
    }

    public void setHasNewActivity(boolean hasNewActivity) {
        this.hasNewActivity = hasNewActivity;
    }

    public boolean isForceRealName() {
        return forceRealName;
    }

    public void setMachineCode(String machineCode) {
        this.machineCode = machineCode;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getBox_url() {
        return box_url;
    }

    /**
     * Only an exact 1 counts: a rebate of 0 or 2 both give false.
     */
    public boolean isToAppRebate(){
        return rebate == 1;
    }

    public String getLastActivityId() {
        return lastActivityId;
    }

    public void setLastActivityId(String lastActivityId) {
        this.lastActivityId = lastActivityId;
    }

    /**
     * Each int flag becomes true only when it equals exactly 1, so a register_enabled of 0 or 2
     * both disable registration. A null initEntity throws NullPointerException at the first read,
     * before any field changes.
     */
    public void init(InitEntity initEntity){
        this.discount =     initEntity.getDiscount();
        this.platformMoneyEnabled = initEntity.getPlatform_money_enabled() == 1;
        this.adLinkUrl = initEntity.getAd_url();
        this.adImageUrl = initEntity.getAd_pic();
        this.displayAd = initEntity.getIsdisplay_ad() == 1;
        this.registerEnabled = initEntity.getRegister_enabled() == 1;
        this.nameAuthEnabled = initEntity.getName_auth_enabled() == 1;
        this.bindMobileEnabled = initEntity.getBind_mobile_enabled() == 1;
        this.box_url = initEntity.getBox_url();
        this.rebate = initEntity.getRebate();
        forceRealName = initEntity.isRealName();
        // Missing activity info clears hasNewActivity and keeps the old lastActivityId. Present
        // info records its id but leaves hasNewActivity as it was, so only setHasNewActivity can
        // turn it on.
        if(initEntity.getActivity_info() == null){
            hasNewActivity = false;
        } else {
            this.lastActivityId = initEntity.getActivity_info().getId();
        }
    }

    public void setPayParams(PayParams params){
        this.payParams = params;
    }

    /**
     * The outer check skips the lock once the instance exists. The inner check stops two threads
     * that both saw null from each building an instance.
     */
    public static PlatcoinPayInterface getInstance(){
        if(instance == null){
            synchronized (PlatcoinPayInterface.class){
                if(instance == null){
                    instance = new PlatcoinPayInterface();
                }
            }
        }
        return instance;
    }

    @JavascriptInterface
    public String getAppId() {
        return SdkConstants.APP_ID;
    }

    @JavascriptInterface
    public String getAppKey() {
        return SdkConstants.CLIENT_KEY;
    }

    @JavascriptInterface
    public String getChannel(){
        return channel;
    }

    @JavascriptInterface
    public String getMaker() {
        return DeviceConstant.getMAKER();
    }

    @JavascriptInterface
    public String getMobileModel() {
        return DeviceConstant.getMODEL();
    }

    @JavascriptInterface
    public String getMachineCode() {
        return  machineCode;
    }

    @JavascriptInterface
    public String getAndroidId() {
        return DeviceConstant.getMachine_code();
    }

    @JavascriptInterface
    public String getAdLinkUrl() {
        return adLinkUrl;
    }

    @JavascriptInterface
    public String getAdImageUrl() {
        return adImageUrl;
    }

    @JavascriptInterface
    public boolean isDisplayAd() {
        return displayAd;
    }

    @JavascriptInterface
    public boolean isRegisterEnabled() {
        return registerEnabled;
    }

    @JavascriptInterface
    public boolean isNameAuthEnabled() {
        return nameAuthEnabled;
    }

    @JavascriptInterface
    public boolean isBindMobileEnabled() {
        return bindMobileEnabled;
    }

    @JavascriptInterface

    public boolean isPlatformMoneyEnabled() {
        return platformMoneyEnabled;
    }

    @JavascriptInterface
    public String getDiscount() {
        return discount;
    }

    @JavascriptInterface
    public String getPayParams() {
        Logger.d(this.payParams == null? "":this.payParams.toJson());
        // A missing PayParams yields an empty string rather than null, so page scripts always
        // receive a string.
        return this.payParams != null? this.payParams.toJson():"";
    }

    @JavascriptInterface
    public String getUid(){
        // Returns an empty string when no user is stored, for example before login.
        SmallUserInfoEntity info = UserHelper.getSmallUserInfo();
        return info != null? info.getUid():"";
    }

    @JavascriptInterface
    public String getCUid() {
        SmallUserInfoEntity info = UserHelper.getSmallUserInfo();
        return info != null? info.getApp_uid():"";
    }

    @JavascriptInterface
    public void closePlatformPay(boolean init_status,String err) {
        Logger.d("closePlatformPay");
    }

    /**
     * Both stay null until their setters run. While pageHost is null, isPageUrl answers false for
     * every url.
     */
    private volatile String pageHost, shownUrl;

    /** The page the SDK loads; the bridge serves pages and cookies of its host alone. */
    public void setPageUrl(String url) {
        // Only the host is kept. A url with no host, such as a bare path, stores null and disables
        // every host-gated call.
        pageHost = Uri.parse(url).getHost();
    }

    /** The page the web view shows now, told by its client as each page starts: only the SDK's pages read the account. */
    public void setShownUrl(String url) {
        shownUrl = url;
    }

    public boolean isPageUrl(String url) {
        // Compares hosts only, with exact string equality. Scheme, port and path are ignored, so
        // http and https pages on the stored host both pass. A subdomain of that host fails.
        return url != null && pageHost != null && pageHost.equals(Uri.parse(url).getHost());
    }

    //保存Cookie
    @JavascriptInterface
    public void setCookies(String url,String cookies) {
        // Writes for any other host are dropped without a return value or error for the caller to
        // see.
        if (!isPageUrl(url)) {
            return;
        }
        try{
            CookieManager cookieManager = CookieManager.getInstance();
            // Enables cookie acceptance before writing so the store takes the value. flush then
            // pushes it to persistent storage at once instead of waiting for the periodic sync.
            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie(url, cookies);
            cookieManager.flush();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    //获取Cookie
    @JavascriptInterface
    public String getCookies(String url) {
        if (!isPageUrl(url)) {
            return "";
        }
        try{
            CookieManager cookieManager = CookieManager.getInstance();
            // CookieManager returns null when the url has no cookies, so a page can receive null
            // here as well as an empty string.
            return cookieManager.getCookie(url);
        }catch(Exception e){
            e.printStackTrace();
        }
        // Reached only when CookieManager throws.
        return "";
    }
    //清除Cookie
    @JavascriptInterface
    public void removeCookies() {
        // Has no host check and clears every cookie in the app's WebView store, not only those of
        // the stored host.
        try{
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getAccount(String id) {
        // Gated by the host of the page currently shown, not by any url the script passes. It also
        // requires read-storage permission, and returns an empty string when either check fails.
        if(isPageUrl(shownUrl) && PermissionUtils.hasReadStoragePermission(ContextProvider.context)) {
            UserInfoDao dao = new UserInfoDao(ContextProvider.context);
            // Opens a fresh UserInfoDao on each call and reads the stored password row for the
            // current user's uid.
            UserInfoDaoEntity pwdEntity = dao.queryByUserId(UserHelper.getUserInfo().getUid());
            JSONObject js = new JSONObject();
            // Each put sits in its own try, so a failure on one key still lets the later keys be
            // added.
            try {
                js.put("account", UserHelper.getUserInfo().getUsername());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                js.put("mobile", UserHelper.getUserInfo().getMobile());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                js.put("password", pwdEntity.getPwd());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Closes the per-call database before returning the JSON with keys account, mobile and
            // password.
            dao.closeDataBase();
            return js.toString();
        }
        return "";
    }

    @JavascriptInterface
    public String getAccount() {
        if(isPageUrl(shownUrl) && PermissionUtils.hasReadStoragePermission(ContextProvider.context)) {
            UserInfoDao dao = new UserInfoDao(ContextProvider.context);
            UserInfoDaoEntity pwdEntity = dao.queryByUserId(UserHelper.getUserInfo().getUid());
            JSONObject js = new JSONObject();
            try {
                js.put("account", UserHelper.getUserInfo().getUsername());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                js.put("mobile", UserHelper.getUserInfo().getMobile());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                js.put("password", pwdEntity.getPwd());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            dao.closeDataBase();
            return js.toString();
        }
        return "";
    }

    @JavascriptInterface
    public String getSystem(){
        return SdkConstants.SYSTEM;
    }

    @JavascriptInterface
    public String getVersionName(){
        return SdkConstants.SDK_VERSION;
    }

}
