package com.belnotra.sysdk.utils;

import android.content.Context;
import android.os.Build;

/**
 * Device values sent with every request.
 */
public class DeviceConstant {
    /**
     * Read once when the class loads; a null Build field becomes "", so these getters never return
     * null.
     */
    public static String MAKER = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    public static String MODEL = Build.MODEL == null ? "" : Build.MODEL;
    public static String SDK_VERSION = String.valueOf(Build.VERSION.SDK_INT);
    /** The device's ANDROID_ID, filled from AppTool.getMachineCode by init. */
    public static String machine_code = "";

    /**
     * 用 context 填充机器码，应在发出请求前调用
     */
    public static void init(Context context) {
        // Until this runs, machine_code stays "" and getMachine_code returns "".
        machine_code = AppTool.getMachineCode(context);
    }

    public static String getMAKER() {
        return MAKER;
    }

    public static String getMODEL() {
        return MODEL;
    }

    public static String getMachine_code() {
        return machine_code;
    }
}
