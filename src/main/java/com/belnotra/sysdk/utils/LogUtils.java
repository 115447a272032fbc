/*
 * Writes debug, info and error messages to the Android log under one fixed tag, and drops every
 * message while Config.LOG_ENABLE is false.
 */
package com.belnotra.sysdk.utils;

import android.util.Log;

import com.belnotra.sysdk.common.Config;

public class LogUtils {
    public static final String TAG = "BelnoTraGame";


    public static void d(String msg) {
        if (Config.LOG_ENABLE){
            Log.d(LogUtils.TAG, msg);
        }
    }

    public static void i(String msg) {
        if (Config.LOG_ENABLE){
            Log.i(LogUtils.TAG, msg);
        }
    }

    public static void e(String msg) {
        if (Config.LOG_ENABLE){
            Log.e(LogUtils.TAG, msg);
        }
    }
}
