/*
 * Keeps a static, synchronized list of activities, each held at most once, so open activities can
 * be finished by class name. An activity stays referenced until removeActivity or finishActivity
 * drops it.
 */
package com.belnotra.sysdk.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the SDK's own activities so a page can be closed by class name.
 */
public class ActivityManager {
    private static final List<Activity> sActivities = new ArrayList<>();

    public static synchronized void addActivity(Activity activity) {
        if (activity != null && !sActivities.contains(activity)) {
            sActivities.add(activity);
        }
    }

    public static synchronized void removeActivity(Activity activity) {
        sActivities.remove(activity);
    }

    /**
     * 关闭所有类名为 className 的页面
     */
    public static synchronized void finishActivity(String className) {
        // The loop iterates a copy so entries can be removed inside it, and every listed activity
        // of that class is finished, not only the first.
        for (Activity activity : new ArrayList<>(sActivities)) {
            if (activity.getClass().getName().equals(className)) {
                sActivities.remove(activity);
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
    }
}
