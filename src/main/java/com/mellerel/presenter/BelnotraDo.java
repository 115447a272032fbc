/*
 * Bridges the game's generic DoHandle calls to the BelnoTraGame SDK for one Activity. The
 * constructor initialises the SDK and registers the switch-account and exit callbacks before any
 * other method can run. login() runs the SDK login and hands the returned token and uid to the
 * inherited three-argument login. logout() and the switch callback clear the shared super_user_id,
 * super_token, joData and gameInfor state. child_pay and game_info copy fields from the game's
 * beans into SDK parameter objects, and logout_game hands exiting to the SDK.
 */
package com.mellerel.presenter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.belnotra.sysdk.callback.ExitGameCallback;
import com.belnotra.sysdk.callback.LoginCallback;
import com.belnotra.sysdk.callback.PayCallback;
import com.belnotra.sysdk.callback.SwitchAccountCallback;
import com.belnotra.sysdk.entity.PayParams;
import com.belnotra.sysdk.entity.RoleInfo;
import com.belnotra.sysdk.entity.UserInfo;
import com.belnotra.sysdk.http.callback.InitCallback;
import com.belnotra.sysdk.main.BelnoTraConfig;
import com.belnotra.sysdk.main.BelnoTraGame;
import com.mellerel.common.bean.GameInfor;
import com.mellerel.common.bean.MellerelPay;
import com.mellerel.common.listen.LogoutGameListen;
import com.mellerel.superutil.Constant;
import com.mellerel.superutil.LogUtil;
import com.mellerel.superutil.SuperUtil;

/**
 * Adapter that maps the DoHandle entry points onto the BelnoTraGame SDK. Most lifecycle hooks only
 * log, and only the permission result and destroy are forwarded.
 */
public class BelnotraDo extends DoHandle {
    private String token;
    private String uid;
    /**
     * Set once in the constructor and passed to every SDK call, including those made from the
     * callbacks registered there.
     */
    private Activity activity;

    public BelnotraDo(Activity activity) {
        super(activity);
        this.activity = activity;

        // Configuration comes from the manifest keys Belnotra_APP_ID, Belnotra_Client_Key and
        // Belnotra_SCREEN. Integer.parseInt throws NumberFormatException if Belnotra_SCREEN is absent or
        // not numeric, which aborts the constructor. Init failure is only logged, and later calls
        // are still made.
        BelnoTraGame
                .init(
                        this.activity,
                        BelnoTraConfig
                                .create()
                                .setAppId(
                                        SuperUtil
                                                .getManifest("Belnotra_APP_ID"))
                                .setClientKey(
                                        SuperUtil
                                                .getManifest("Belnotra_Client_Key"))
                                .setLogEnable(false)
                                .setScreenType(
                                        Integer.parseInt(SuperUtil
                                                .getManifest("Belnotra_SCREEN")))
                                .build(), new InitCallback() {
                            @Override
                            public void onSuccess() {
                                LogUtil.e(Constant.tagWarn, "BelnoTraGame 初始化成功");
                            }

                            @Override
                            public void onFailed(String message) {
                                // The message argument is not logged, so the log shows only that
                                // init failed, not why.
                                LogUtil.e(Constant.tagWarn, "BelnoTraGame 初始化失败");
                            }
                        });

        // A switch made from inside the Belnotra UI clears the session the same way logout() does.
        // The logout listener and dialog read joData, so they must run before joData is set to
        // null.
        BelnoTraGame.registerSwitchAccountCallback(new SwitchAccountCallback() {
            @Override
            public void onSwitchAccount() {
                // Clears the same inherited identity fields, in the same order, as logout(), so
                // both paths leave the same state.
                super_user_id = null;
                super_token = null;
                send_logout_listen_success(joData + "");
                new WarnDialog(activity, isOpen, "注销成功" + joData).show(activity
                        .getFragmentManager(), "warnDialog");
                joData = null;
                gameInfor = null;
            }
        });
        // This runs when the player confirms the exit dialog that exitGame() shows in logout_game.
        // It finishes the activity and then ends the process.
        BelnoTraGame.registerExitGameCallback(new ExitGameCallback() {
            @Override
            public void onExitGame() {
                activity.finish();
                System.exit(0);
            }
        });
    }

    /**
     * The game id is not stored; the SDK gets its app id from the manifest in the constructor.
     */
    @Override
    public void set_game_id(String game_id) {

    }

    @Override
    public void login() {
        LogUtil.w(Constant.tagWarn, "login");
        // The outcome arrives through LoginCallback. A cancel only logs, so no session state
        // changes on that path.
        BelnoTraGame.login(activity, new LoginCallback() {
            @Override
            public void onLoginSuccess(UserInfo userInfo) {
                LogUtil.w(Constant.tagWarn, "魔玩onLoginSuccess");
                String uid = userInfo.getUid();
                String token = userInfo.getToken();
                // Hands the SDK's token and uid, in that order, to the inherited three-argument
                // login with an empty string as the third argument.
                BelnotraDo.this.login(token, uid, "");
            }

            @Override
            public void onLoginCancel() {
                LogUtil.w(Constant.tagWarn, "魔玩onLoginCancel");
            }
        });
    }

    /**
     * Runs the same steps as the switch-account callback in the constructor, so a change to one
     * path should be matched in the other.
     */
    @Override
    public void logout() {
        LogUtil.w(Constant.tagWarn, "logout");
        super_user_id = null;
        super_token = null;
        // String concatenation turns a null joData into the text "null" rather than throwing, so a
        // logout with no stored data still notifies the listener and the dialog reads "注销成功null".
        send_logout_listen_success(joData + "");
        new WarnDialog(activity, isOpen, "注销成功" + joData).show(activity
                .getFragmentManager(), "warnDialog");
        // Cleared only after the listener and dialog above have read it, together with the last
        // game data.
        joData = null;
        gameInfor = null;
    }

    /**
     * Each MellerelPay field is copied one to one into PayParams. The extension is the inherited
     * order_id, not a field of mellerelPay, so it must already hold this order's id when this
     * runs.
     */
    @Override
    public void child_pay(MellerelPay mellerelPay) {
        LogUtil.w(Constant.tagWarn, "pay");
        PayParams params = new PayParams();
        params.setOrigPrice(mellerelPay.getMoney());
        params.setExtension(order_id);
        params.setProductID(mellerelPay.getGood_id());
        params.setProductNAME(mellerelPay.getGood_name());
        params.setRoleID(mellerelPay.getRole_id());
        params.setRoleNAME(mellerelPay.getRole_name());
        params.setServerID(mellerelPay.getService_id());
        params.setServerNAME(mellerelPay.getService_name());
        // Both outcomes only log, and the failure message is dropped, so the game receives no
        // payment result from this method.
        BelnoTraGame.pay(activity, params, new PayCallback() {
                    @Override
                    public void onPaySuccess() {
                        LogUtil.e(Constant.tagWarn, "支付成功");
                    }

                    @Override
                    public void onPayFail(String message) {
                        LogUtil.e(Constant.tagWarn, "支付失败");
                    }
                }
        );
    }

    @Override
    public void game_info(GameInfor gameInfor) {
        // Passes the whole bean to setData before the role record is built.
        setData(gameInfor);
        RoleInfo roleInfo = new RoleInfo();
        // Maps role_type to the SDK data type: "createrole" gives "2", "levelup" gives "4", and
        // any other value gives "1". equals is called on the literal, so a null role type also
        // falls to "1" instead of throwing.
        if ("createrole".equals(gameInfor.getRole_type())) {
            roleInfo.setDataType("2");
        } else if ("levelup".equals(gameInfor.getRole_type())) {
            roleInfo.setDataType("4");
        } else {
            roleInfo.setDataType("1");
        }
        roleInfo.setMoneyNum(gameInfor.getMoney());
        roleInfo.setRoleID(gameInfor.getRole_id());
        roleInfo.setRoleNAME(gameInfor.getRole_name());
        roleInfo.setRoleLevel(gameInfor.getRole_level());
        roleInfo.setServerID(gameInfor.getService_id());
        roleInfo.setServerNAME(gameInfor.getService_name());
        roleInfo.setVipLevel(gameInfor.getVip());
        // Creation and level-up times are sent as empty strings for every data type, including "2"
        // and "4".
        roleInfo.setRoleCreateTime("");
        roleInfo.setRoleLevelUpTime("");
        BelnoTraGame.submitRoleInfo(activity, roleInfo);
    }

    @Override
    public void logout_game(LogoutGameListen logoutGameListen) {
        LogUtil.w(Constant.tagWarn, "GameOut");
        // logoutGameListen is not invoked. The caller learns of the exit only when the exit
        // callback finishes the activity and ends the process.
        BelnoTraGame.exitGame(activity);
    }

    @Override
    public void set_package_name(String packageName) {
        // The package name is only logged, not kept.
        LogUtil.w(Constant.tagWarn, "set_package_name");
    }

    @Override
    public void activity_creat(Activity activity, Bundle savedInstanceState) {
        // The activity and bundle given here are not used; SDK calls use the activity stored in
        // the constructor.
        LogUtil.w(Constant.tagWarn, "OnCreat");
    }

    @Override
    public void activity_start() {
        LogUtil.w(Constant.tagWarn, "onStart");
    }

    @Override
    public void activity_restart() {
        LogUtil.w(Constant.tagWarn, "onRestart");
    }

    @Override
    public void activity_resume() {
        LogUtil.w(Constant.tagWarn, "onResume");
    }

    @Override
    public void activity_pause() {
        LogUtil.w(Constant.tagWarn, "onPause");
    }

    @Override
    public void activity_stop() {
        LogUtil.w(Constant.tagWarn, "onStop");
    }

    @Override
    public void activity_Result(int requestCode, int resultCode, Intent data) {
        LogUtil.w(Constant.tagWarn, "onActivityResult");
    }

    @Override
    public void activity_newIntent(Intent intent) {
        LogUtil.w(Constant.tagWarn, "onNewIntent");
    }

    @Override
    public void activity_configurationChanged(Configuration configuration) {
        LogUtil.w(Constant.tagWarn, "onConfigurationChanged");
    }

    @Override
    public void activity_RequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults) {
        LogUtil.w(Constant.tagWarn, "onRequestPermissionsResult");
        // Forwards the unchanged request code and arrays with the stored activity rather than any
        // activity from the caller.
        BelnoTraGame.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    @Override
    public void activity_destroy() {
        LogUtil.w(Constant.tagWarn, "onDestroy");
        // Uses the same activity that was passed to init, so the SDK is told about the instance it
        // was set up with.
        BelnoTraGame.onDestroyed(activity);
    }

    @Override
    public void activity_save_instance_state(Bundle outState) {
        LogUtil.w(Constant.tagWarn, "onSaveInstanceState");
    }

    @Override
    public void activity_restore_instance_state(Bundle savedInstanceState) {
        LogUtil.w(Constant.tagWarn, "onRestoreInstanceState");
    }
}
