/*
 * Produces lowercase 32-character hex MD5 digests of strings. md5 hashes the bytes in the platform
 * default charset and returns an empty string for null input or any exception. getMD5 hashes the
 * UTF-8 bytes and pads each byte to two hex digits.
 */
package com.belnotra.sysdk.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class MD5Util {

    /**
     * 计算字符串的MD5值（小写十六进制）
     */
    public static String md5(String txt) {
        if(txt == null) {
            return "";
        }
        java.security.MessageDigest md5;
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            byte[] btInput = txt.getBytes();
            // 获得MD5摘要算法的 MessageDigest 对象
            md5 = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            md5.update(btInput);
            // MD5 的计算结果是一个 128 位的长整数，
            // 用字节表示就是 16 个字节
            byte[] md = md5.digest();
            // 把密文转换成十六进制的字符串形式
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            // 每个字节转换为两个十六进制字符
            for (byte byte0 : md) {
                // byte0 is sign-extended to int before the shift, so the mask keeps only the high
                // nibble: byte -1 (0xff) gives 0x0fffffff & 0xf = 15, which is 'f', and the next
                // line gives the low 'f'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * 以UTF-8编码计算org的MD5值（小写十六进制）
     */

    public static String getMD5(String org) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        byte[] bytes = new byte[org.toCharArray().length];
        try {
            bytes = org.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] results = messageDigest.digest(bytes);
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < results.length; i++) {
            // Masking with 0xff turns a negative byte such as -6 into 250 (fa). Values below 16,
            // such as 10, get a leading 0 and become 0a, so every byte takes two digits.
            int x = results[i] & 0xff;
            if (x < 16)
                hexString.append("0");
            hexString.append(Integer.toHexString(x));
        }
        return hexString.toString().toLowerCase();
    }

}
