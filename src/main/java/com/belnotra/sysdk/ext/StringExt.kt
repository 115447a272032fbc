package com.belnotra.sysdk.ext

import android.content.Context
import com.belnotra.sysdk.utils.ToastUtils

/**
 * Exactly 11 digits starting with 1, e.g. 13800000000. Spaces or a country prefix fail.
 */
private val PHONE_REGEX = Regex("^1\\d{10}$")
private val PWD_REGEX = Regex("^[A-Za-z0-9]{6,20}$")
/**
 * 6-20 characters in all: one letter and then 5-19 more. "a12345" is the shortest that passes.
 */
private val USERNAME_REGEX = Regex("^[A-Za-z][A-Za-z0-9_]{5,19}$")

/**
 * 11 digits starting with 1; otherwise shows a toast and returns false.
 */
fun String.checkPhoneNumLegal(context: Context): Boolean =
    checkLegal(context, PHONE_REGEX, "请输入手机号", "请输入正确的手机号")

/**
 * 6-20 letters or digits; otherwise shows a toast and returns false.
 */
fun String.checkPwdLegal(context: Context): Boolean =
    checkLegal(context, PWD_REGEX, "请输入密码", "密码需为6-20位字母或数字")

/**
 * 6-20 letters, digits or underscores, starting with a letter; otherwise shows a toast and
 * returns false.
 */
fun String.checkUsernameLegal(context: Context): Boolean =
    checkLegal(context, USERNAME_REGEX, "请输入账号", "账号需为6-20位字母开头的字母、数字或下划线")

private fun String.checkLegal(context: Context, regex: Regex, emptyMsg: String, illegalMsg: String): Boolean {
    // Empty input gets its own message before the pattern is tried. Blank input such as "  " is
    // not empty, so it falls to the pattern.
    if (isEmpty()) {
        ToastUtils.showToast(context, emptyMsg)
        return false
    }
    if (!regex.matches(this)) {
        ToastUtils.showToast(context, illegalMsg)
        return false
    }
    return true
}
