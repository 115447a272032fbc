package com.belnotra.sysdk.utils;

import android.util.Log;

import com.belnotra.sysdk.common.Config;

public class Logger {

    /**
     * Output only when Config.LOG_ENABLE is true; a null message is logged as "null".
     */
    public static void i(String tag, String msg) {
        if (Config.LOG_ENABLE) {
            // A null tag falls back to LogUtils.TAG.
            Log.i(tag == null ? LogUtils.TAG : tag, String.valueOf(msg));
        }
    }

    /**
     * Always logs under LogUtils.TAG and, like i, logs nothing while Config.LOG_ENABLE is false.
     */
    public static void d(String msg) {
        if (Config.LOG_ENABLE) {
            Log.d(LogUtils.TAG, String.valueOf(msg));
        }
    }
}
