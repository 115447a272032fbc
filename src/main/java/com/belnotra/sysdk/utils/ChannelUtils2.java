/*
 * Reads the zip comment of the APK at the given path and returns it trimmed. It returns "" for an
 * empty path, a file that cannot be opened as a zip, or a missing comment, and closes the opened
 * ZipFile in finally.
 */
package com.belnotra.sysdk.utils;

import android.text.TextUtils;

import java.util.zip.ZipFile;

/**
 * Reads the channel written as the APK's zip comment.
 */
public class ChannelUtils2 {

    /**
     * 读取APK注释中的渠道号，没有或出错时返回 ""
     */
    public static String getChannel(String apkSourceDir) {
        if (TextUtils.isEmpty(apkSourceDir)) {
            return "";
        }
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(apkSourceDir);
            String comment = zipFile.getComment();
            // Trimming keeps stray spaces or newlines around the comment out of the channel value.
            return comment == null ? "" : comment.trim();
        } catch (Exception e) {
            return "";
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
