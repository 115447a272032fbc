/*
 * Keeps a process-wide list of registered dialogs, in registration order, so other code can
 * dismiss all of them, dismiss those of one class, or get the newest. Callers must add and remove
 * dialogs themselves.
 */
package com.belnotra.sysdk.manager;

import android.text.TextUtils;

import com.belnotra.sysdk.ui.base.BaseDialog;

import java.util.LinkedList;

public class DialogManager {

    private static LinkedList<BaseDialog> dialogs = new LinkedList<>();

    /**
     * 关闭所有的Dialog
     */
    public static void dismissAllDialog() {
        for (BaseDialog dialog : dialogs) {
            dialog.dismissAllowingStateLoss();
        }
    }

    public static void addBaseDialog(BaseDialog dialog) {
        dialogs.add(dialog);
    }

    public static void removeBaseDialog(BaseDialog dialog) {
        dialogs.remove(dialog);
    }

    public static void finishBaseDialog(String className) {
        for (BaseDialog dialog : dialogs) {
            // Matches the exact runtime class name, so instances of subclasses are not dismissed.
            if (TextUtils.equals(dialog.getClass().getName(), className)) {
                dialog.dismissAllowingStateLoss();
            }
        }
    }

    public static BaseDialog currentBaseDialog() {
        // Returns the last registered dialog. On an empty list this is get(-1), which throws
        // IndexOutOfBoundsException.
        return dialogs.get(dialogs.size() - 1);
    }

}
