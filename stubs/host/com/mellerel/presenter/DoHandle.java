/*
 * Stand-in for the aggregator host's DoHandle, the base of every channel adapter. The host
 * framework is not in this repository and no registry serves it: this keeps what an adapter
 * hands the host (the login, the logout reports) so a run or a test can read it.
 */
package com.mellerel.presenter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.mellerel.common.bean.GameInfor;
import com.mellerel.common.bean.MellerelPay;
import com.mellerel.common.listen.LogoutGameListen;
import com.mellerel.superutil.SuperUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public abstract class DoHandle {
    public String super_user_id;
    public String super_token;
    /** the logged-in player as the host hands it to the game */
    public Object joData;
    public boolean isOpen;
    public GameInfor gameInfor;
    public String order_id;
    /** what send_logout_listen_success reported to the game, in order */
    public final List<String> logoutReports = new ArrayList<>();

    public DoHandle(Activity activity) {
        SuperUtil.init(activity);
    }

    /**
     * The channel's login result, kept for the game.
     */
    public void login(String token, String uid, String third) {
        super_token = token;
        super_user_id = uid;
        JSONObject data = new JSONObject();
        try {
            data.put("user_id", uid);
            data.put("token", token);
            data.put("ext", third);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        joData = data;
    }

    public void send_logout_listen_success(String data) {
        logoutReports.add(data);
    }

    public void setData(GameInfor gameInfor) {
        this.gameInfor = gameInfor;
    }

    public abstract void set_game_id(String game_id);

    public abstract void login();

    public abstract void logout();

    public abstract void child_pay(MellerelPay mellerelPay);

    public abstract void game_info(GameInfor gameInfor);

    public abstract void logout_game(LogoutGameListen logoutGameListen);

    public abstract void set_package_name(String packageName);

    public abstract void activity_creat(Activity activity, Bundle savedInstanceState);

    public abstract void activity_start();

    public abstract void activity_restart();

    public abstract void activity_resume();

    public abstract void activity_pause();

    public abstract void activity_stop();

    public abstract void activity_Result(int requestCode, int resultCode, Intent data);

    public abstract void activity_newIntent(Intent intent);

    public abstract void activity_configurationChanged(Configuration configuration);

    public abstract void activity_RequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    public abstract void activity_destroy();

    public abstract void activity_save_instance_state(Bundle outState);

    public abstract void activity_restore_instance_state(Bundle savedInstanceState);
}
