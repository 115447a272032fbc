/*
 * Reads the device's ANDROID_ID from secure settings as its machine code, on every call.
 */
package com.belnotra.sysdk.utils;

import android.content.Context;
import android.provider.Settings;

public class AppTool {

    /**
     * 获取设备机器码：ANDROID_ID
     */
    public static String getMachineCode(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
