package com.belnotra.sysdk.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class AppTool {
    private static String sMachineCode;

    /**
     * 获取设备机器码：ANDROID_ID，取不到时（如在 Robolectric 下）用本进程的 UUID。不会返回 null。
     */
    public static synchronized String getImei(Context context) {
        if (TextUtils.isEmpty(sMachineCode)) {
            sMachineCode = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(sMachineCode)) {
                sMachineCode = UUID.randomUUID().toString().replace("-", "");
            }
        }
        return sMachineCode;
    }
}
