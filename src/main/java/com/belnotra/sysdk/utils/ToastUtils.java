/*
 * Shows a short toast at the default position or centred, from any thread.
 */
package com.belnotra.sysdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, String msg) {
        show(context, msg, false);
    }

    /**
     * 屏幕居中显示
     */
    public static void showCenterToast(Context context, String msg) {
        show(context, msg, true);
    }

    /**
     * Shows on the main thread; calls from other threads (timers) are posted to it.
     */
    private static void show(Context context, final String msg, final boolean center) {
        // A null context, or a null or empty message, shows nothing.
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        // The toast uses the application context, so a posted task does not hold on to an
        // activity; the given context is used only when it has no application context.
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        Runnable task = () -> {
            Toast toast = Toast.makeText(appContext, msg, Toast.LENGTH_SHORT);
            if (center) {
                toast.setGravity(Gravity.CENTER, 0, 0);
            }
            toast.show();
        };
        // On the main thread the toast shows at once; on any other thread the task is posted to
        // the main looper and shows later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
