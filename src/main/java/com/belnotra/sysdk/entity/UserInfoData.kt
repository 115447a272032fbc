package com.belnotra.sysdk.entity

/**
 * The logged-in user as UserInfoManager keeps it.
 */
class UserInfoData(val user: UserInfo?)
