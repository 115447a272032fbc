/*
 * Stand-in for the aggregator host's utilities: reads the game's manifest meta-data.
 */
package com.mellerel.superutil;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class SuperUtil {
    private static Context context;

    public static void init(Context context) {
        SuperUtil.context = context.getApplicationContext();
    }

    /**
     * The meta-data value as text, or null when the manifest has none.
     */
    public static String getManifest(String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
