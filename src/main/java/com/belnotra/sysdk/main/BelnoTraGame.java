/*
 * Holds the static entry points the game calls, which share process-wide state through
 * SdkConstants, Config, Constant and CallbackManager. init copies the config into those globals
 * and starts the server init, which may wait until the game forwards the storage permission result
 * to onRequestPermissionsResult. login, pay and the register methods store the game's callbacks in
 * CallbackManager for the SDK's dialogs and screens to call later. switchAccount and onDestroyed
 * share release, which stops the play timers, hides the float view and closes the SDK's dialogs.
 */
package com.belnotra.sysdk.main;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import com.belnotra.sysdk.callback.CallbackManager;
import com.belnotra.sysdk.callback.ExitGameCallback;
import com.belnotra.sysdk.callback.LoginCallback;
import com.belnotra.sysdk.callback.PayCallback;
import com.belnotra.sysdk.callback.SwitchAccountCallback;
import com.belnotra.sysdk.common.Config;
import com.belnotra.sysdk.common.constant.Constant;
import com.belnotra.sysdk.common.java.ContextProvider;
import com.belnotra.sysdk.common.java.SdkConstants;
import com.belnotra.sysdk.database.UserHelper;
import com.belnotra.sysdk.entity.PayParams;
import com.belnotra.sysdk.entity.RoleInfo;
import com.belnotra.sysdk.http.InitManager;
import com.belnotra.sysdk.http.PayUrlManager;
import com.belnotra.sysdk.http.RoleInfoSubmitManager;
import com.belnotra.sysdk.http.callback.InitCallback;
import com.belnotra.sysdk.manager.DialogManager;
import com.belnotra.sysdk.manager.FloatViewManager;
import com.belnotra.sysdk.manager.PlayGameTaskCountdownManager;
import com.belnotra.sysdk.manager.PlayGameTimingManager;
import com.belnotra.sysdk.manager.ReportPlayTimeManager;
import com.belnotra.sysdk.manager.TryPlayManager;
import com.belnotra.sysdk.ui.login.AutoLoginDialog;
import com.belnotra.sysdk.ui.login.ExitGameDialog;
import com.belnotra.sysdk.ui.pay.PayCenterActivity;
import com.belnotra.sysdk.ui.pay.PayDialogActivity;
import com.belnotra.sysdk.ui.pay.SdkRepositoryInterface;
import com.belnotra.sysdk.utils.DeviceConstant;
import com.belnotra.sysdk.utils.DialogUtils;
import com.belnotra.sysdk.utils.PermissionUtils;

/**
 * What the game calls: init, login, pay, role report, exit and the activity's lifecycle.
 */
public class BelnoTraGame {
    private static final int REQUEST_STORAGE = 1001;
    /**
     * Holds the waiting init while the permission request is open. Being static, a second init
     * before the answer replaces it, and only the latest runs.
     */
    private static Runnable sWaitingForPermission;

    /**
     * Sets the SDK up for the game's activity and asks the server for its init data. Where the
     * account database needs the storage permission, init waits for the player's answer.
     */
    public static void init(final Activity activity, BelnoTraConfig config, final InitCallback callback) {
        ContextProvider.context = activity;
        SdkConstants.APP_ID = config.getAppId();
        SdkConstants.CLIENT_KEY = config.getClientKey();
        SdkConstants.SCREEN_TYPE = config.getScreenType();
        Config.LOG_ENABLE = config.isLogEnable();
        DeviceConstant.init(activity);
        Runnable init = () -> InitManager.init(activity, callback);
        // From Android M on, init waits when the storage read permission is missing. The waiting
        // init runs only when the game's activity forwards its permission result to
        // onRequestPermissionsResult with this request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtils.hasReadStoragePermission(activity)) {
            sWaitingForPermission = init;
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        } else {
            init.run();
        }
    }

    public static void registerSwitchAccountCallback(SwitchAccountCallback callback) {
        CallbackManager.getInstance().switchAccountCallback = callback;
    }

    public static void registerExitGameCallback(ExitGameCallback callback) {
        CallbackManager.getInstance().exitGameCallback = callback;
    }

    /**
     * Logs the player in with the saved account where there is one, else through the login dialog.
     */
    public static void login(Activity activity, LoginCallback callback) {
        CallbackManager.getInstance().loginCallback = callback;
        // With the flag set, the auto-login dialog is shown, otherwise the login dialog.
        // switchAccount clears the flag, so after a switch the player gets the full login dialog.
        if (Constant.INSTANCE.getIS_AUTO_LOGIN()) {
            new AutoLoginDialog().show(activity);
        } else {
            DialogUtils.INSTANCE.showLoginDialog(activity);
        }
    }

    /**
     * Pays through the SDK's pay screen, or through the H5 pay centre when init asks for it.
     */
    public static void pay(final Activity activity, final PayParams params, PayCallback callback) {
        CallbackManager.getInstance().payCallback = callback;
        SdkRepositoryInterface.getInstance().setPayParams(params);
        // With H5 mode off, the SDK pay screen opens. In H5 mode the URLs are fetched and cached
        // in SdkConstants only while the cached pay-centre URL is empty, and the pay centre opens
        // once they arrive.
        if (!Config.PAY_MODE_H5) {
            PayDialogActivity.Companion.start(activity, params);
        } else if (SdkConstants.PAY_CENTER_URL.isEmpty()) {
            PayUrlManager.getPayUrl(activity, mapEntity -> {
                SdkConstants.PAY_CENTER_URL = mapEntity.getH5_MOBILE_PAY1();
                SdkConstants.PAY_QUERY_URL = mapEntity.getPAY_QUERY();
                PayCenterActivity.start(activity, params);
            });
        } else {
            PayCenterActivity.start(activity, params);
        }
    }

    public static void submitRoleInfo(Activity activity, RoleInfo roleInfo) {
        new RoleInfoSubmitManager().submitRoleInfo(activity, roleInfo);
    }

    public static void exitGame(Activity activity) {
        new ExitGameDialog().show(activity);
    }

    /**
     * The SDK's switch-account entry: forgets the player, stops the timers and the float view,
     * then tells the game.
     */
    public static void switchAccount() {
        // The user is logged out and the SDK's UI torn down before the game is told. By the time
        // onSwitchAccount runs, the float view and dialogs are gone and auto-login is off. With no
        // callback registered, the switch still happens.
        UserHelper.logout();
        release();
        Constant.INSTANCE.setIS_AUTO_LOGIN(false);
        SwitchAccountCallback callback = CallbackManager.getInstance().switchAccountCallback;
        if (callback != null) {
            callback.onSwitchAccount();
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // The runnable is cleared before it runs, so a repeated result cannot start init twice.
        // grantResults is not read, so init goes on after a denial too.
        if (requestCode == REQUEST_STORAGE && sWaitingForPermission != null) {
            Runnable waiting = sWaitingForPermission;
            sWaitingForPermission = null;
            waiting.run();
        }
    }

    public static void onDestroyed(Activity activity) {
        release();
    }

    /**
     * FloatViewManager.hide returns early when no float view is shown, so the hide step of a
     * second release does nothing.
     */
    private static void release() {
        PlayGameTimingManager.release();
        TryPlayManager.release();
        ReportPlayTimeManager.release();
        PlayGameTaskCountdownManager.release();
        FloatViewManager.getInstance().hide();
        DialogManager.dismissAllDialog();
    }
}
