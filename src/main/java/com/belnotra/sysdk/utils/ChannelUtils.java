/*
 * Derives channel identifiers for the running app from its installed package file at
 * ApplicationInfo.sourceDir. Both public lookups first use ChannelUtils2.getChannel on that path
 * when it gives a non-empty value. Otherwise they scan the archive with getFileName2 for an entry
 * named with META-INF/gpextension_ and cut a field out of that entry name. getChannel also reads
 * and writes the value held by the SdkRepositoryInterface singleton, so later calls skip the file
 * work, while getExt reads and stores nothing. Every failure path falls back to "1".
 */
package com.belnotra.sysdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.belnotra.sysdk.ui.pay.SdkRepositoryInterface;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ChannelUtils {

    /**
     * 获取渠道类型，默认返回"1"
     */
    public static String getExt(Context context) {
        if (context == null) {
            return "1";
        }
        String sourceDir = context.getApplicationInfo().sourceDir;
        String channel = ChannelUtils2.getChannel(sourceDir);
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }
        try {
            String name = getFileName2(sourceDir);
            LogUtils.e("getExt:name:" + name);
            String[] strs = name.split("/");
            String text = strs[strs.length - 1];
            LogUtils.e("getExt:text:" + text);
            // The second underscore field is the ext: for META-INF/gpextension_7_1002-x the last
            // path segment gpextension_7_1002-x splits into gpextension, 7 and 1002-x, so 7 is
            // returned.
            String[] arrs = text.split("_");
            // The "1" fallback from getFileName2 has no underscore, so it lands in the else branch
            // and "1" is returned.
            if (arrs.length >= 2) {
                String part = arrs[1];
                LogUtils.e("getExt:b:" + part);
                return part;
            } else {
                return "1";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "1";
        }
    }

    /**
     * 获取渠道号并缓存，默认返回"1"
     */
    public static String getChannel(Context context) {
        if (context == null) {
            return "1";
        }
        // A stored value wins over reading the package file; getExt has no such step.
        String channel = SdkRepositoryInterface.getInstance().getChannel();
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }
        String sourceDir = context.getApplicationInfo().sourceDir;
        channel = ChannelUtils2.getChannel(sourceDir);
        if (!TextUtils.isEmpty(channel)) {
            SdkRepositoryInterface.getInstance().setChannel(channel);
            return channel;
        }
        try {
            String name = getFileName2(sourceDir);
            LogUtils.e("name:" + name);
            String[] strs = name.split("/");
            String text = strs[strs.length - 1];
            LogUtils.e("text:" + text);
            String[] arrs = text.split("_");
            // Takes the last underscore field, then cuts it at the first hyphen:
            // gpextension_7_1002-x gives 1002-x, then 1002. If no entry matched, the name is "1",
            // and "1" is both returned and stored.
            String lastPart = arrs[arrs.length - 1];
            LogUtils.e("b:" + lastPart);
            String[] ndarr = lastPart.split("-");
            String result = ndarr[0];
            SdkRepositoryInterface.getInstance().setChannel(result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return "1";
        }
    }

    /**
     * Returns the full name of the first matching archive entry, or "1" if nothing matches, the
     * scan stops early or the file cannot be opened.
     */
    public static String getFileName2(String filePath) {
        String result = "1";
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(filePath);
            Enumeration<?> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
                String name = zipEntry.getName();
                // 遇到路径穿越的条目则停止查找
                if (name.contains("../")) {
                    break;
                }
                if (name.contains("META-INF/gpextension_")) {
                    result = name;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static String getFileName(String filePath) throws IOException {
        InputStream inputStream = new BufferedInputStream(new FileInputStream(filePath));
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        String result = "1";
        while (true) {
            ZipEntry entry = zipInputStream.getNextEntry();
            if (entry == null) {
                break;
            }
            String name = entry.getName();
            if (name.contains("META-INF/gpextension_")) {
                result = name;
                break;
            }
        }
        inputStream.close();
        zipInputStream.closeEntry();
        return result;
    }

}
