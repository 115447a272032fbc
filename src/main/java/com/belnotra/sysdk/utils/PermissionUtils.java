/*
 * Answers whether the saved-account storage can be read. From Android 11 (API 30) the answer is
 * always true. Below that, a null context gives false, and otherwise the answer is whether this
 * process holds READ_EXTERNAL_STORAGE.
 */
package com.belnotra.sysdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

public class PermissionUtils {

    /**
     * 是否可以读取保存账号的存储。Android 11 起账号库在应用私有目录（见 UserInfoDao），无需权限。
     */
    public static boolean hasReadStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }
        if (context == null) {
            return false;
        }
        // Same answer as checkSelfPermission, and also available before API 23.
        return context.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
