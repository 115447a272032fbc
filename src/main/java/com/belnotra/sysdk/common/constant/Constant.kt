package com.belnotra.sysdk.common.constant

/**
 * A Kotlin object. Java reaches these through Constant.INSTANCE, as UserHelper does with
 * setHAS_SET_PWD.
 */
object Constant {
    /** whether the logged-in account has a password */
    var HAS_SET_PWD = true

    /** whether the next login tries the saved account first */
    var IS_AUTO_LOGIN = true
}
