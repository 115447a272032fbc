/*
 * Static helpers that check whether an app is installed, launch an app, open a web page, open a QQ
 * chat and end the process. Every helper that takes a context returns without acting on a null
 * context or an empty argument. The helpers that start activities add FLAG_ACTIVITY_NEW_TASK where
 * needed. They turn a missing handler into a toast or a logged trace.
 */
package com.belnotra.sysdk.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

public class AppUtils {

    /**
     * 判断应用是否已安装
     */
    public static boolean checkAppInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that becomes false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 启动应用；没有启动页时什么也不做
     */
    public static void launchApp(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // No launch intent means the package has no launcher activity or is not installed.
        if (intent == null) {
            return;
        }
        // Always added, since the context need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 用浏览器打开网页；url 为空时忽略
     */
    public static void toWeb(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.showToast(context, "未找到可打开网页的应用");
        }
    }

    /**
     * 打开与指定QQ号的聊天；未安装QQ时提示
     */
    public static void toQQChat(Context context, String qq) {
        if (context == null || TextUtils.isEmpty(qq)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qq));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.showToast(context, "请先安装QQ");
        }
    }

    /**
     * 结束游戏进程
     */
    public static void exitGame() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * 判断是否安装了微信
     */
    public static boolean isWeixinAvailable(Context context) {
        // com.tencent.mm is WeChat's package name.
        return checkAppInstalled(context, "com.tencent.mm");
    }
}
