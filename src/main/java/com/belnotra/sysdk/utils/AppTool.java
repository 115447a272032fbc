package com.belnotra.sysdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class AppTool {
    private static final String PREFS_NAME = "mw_device";
    private static final String KEY_MACHINE_CODE = "machine_code";
    /** ANDROID_ID that many old devices share, so it does not identify a device. */
    private static final String BAD_ANDROID_ID = "9774d56d682e549c";

    private static String sMachineCode;
    private static String sFallbackCode;

    /**
     * 获取设备机器码：ANDROID_ID，取不到时用保存在 SharedPreferences 里的 UUID。不会返回 null。
     */
    public static synchronized String getImei(Context context) {
        if (!TextUtils.isEmpty(sMachineCode)) {
            return sMachineCode;
        }
        if (context == null) {
            // No context yet: a code for this process only, not cached, so a later call with a
            // context still gets the stored one.
            if (sFallbackCode == null) {
                sFallbackCode = newCode();
            }
            return sFallbackCode;
        }
        String code = null;
        try {
            code = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(code) || BAD_ANDROID_ID.equals(code)) {
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            code = sp.getString(KEY_MACHINE_CODE, null);
            if (TextUtils.isEmpty(code)) {
                code = newCode();
                sp.edit().putString(KEY_MACHINE_CODE, code).apply();
            }
        }
        sMachineCode = code;
        return code;
    }

    private static String newCode() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
