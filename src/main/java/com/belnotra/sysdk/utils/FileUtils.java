/*
 * Checks whether external storage is mounted, creates a directory and a file on demand, and
 * compares two timestamps given in seconds by calendar day in the default time zone; the methods
 * share no state.
 */
package com.belnotra.sysdk.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class FileUtils {

    /**
     * 外部存储是否可用
     */
    public static boolean hasSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 创建目录和文件（已存在则直接返回）
     */
    public static File createFile(String dir, String name) throws IOException {
        File directory = new File(dir);
        if (!directory.exists()) {
            // The result of mkdirs is not checked; if the directory still does not exist,
            // createNewFile throws IOException.
            directory.mkdirs();
        }
        File file = new File(directory, name);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    /**
     * 两个时间（秒）是否为同一天（默认时区）
     */
    public static boolean isSameDay(long secondsA, long secondsB) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(secondsA * 1000L);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(secondsB * 1000L);
        // Both YEAR and DAY_OF_YEAR must match: 23:59:59 and 00:00:00 one second later differ by
        // DAY_OF_YEAR, and 31 December against 1 January differ by YEAR.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
