/*
 * Holds a user's account data and three groups of notices, and decides whether a notice dialog is
 * due by checking notice ids against ids and flags kept in PreferencesHelper. isShowNoticeDialog
 * combines the three group checks. The group 2 and 3 checks can write a flag back to preferences,
 * so calling them changes what later calls return.
 */
package com.belnotra.sysdk.entity

import com.belnotra.sysdk.utils.PreferencesHelper

data class SmallUserInfoEntity(
        val uid: String,
        val username: String,
        val app_uid: String,
        val mobile: String,
        val token: String,
        var platform_money: Int,
        val question_contract_enabled: String,
        val unread_msg: Int,
        val everyday_duration: Int,
        val si: String,
        val ct: String,

        val notice_info1: NoticeEntity?,
        val notice_info2: List<NoticeEntity>?,
        val notice_info3: List<NoticeEntity>?,

        val game_duration: Int

) {

    fun isShowNotice2Dialog(): Boolean {
        val notice2Ids = PreferencesHelper.getNotice2Ids()
        this.notice_info2?.let {
            var hasNotice = false
            // Sets hasNotice when the id of any notice is missing from the stored ids. A null
            // notice_info2 skips the whole block and yields false.
            it.forEach {
                if (!notice2Ids.contains(it.id)) {
                    hasNotice = true
                    return@forEach
                }
            }
            if (PreferencesHelper.isShowNotice2() || hasNotice) {
                if (hasNotice) {
                    val list = it.filter { !notice2Ids.contains(it.id) }
                    if (list.isNotEmpty()) {
                        // For example, with stored ids {1, 2} and notices 1, 2 and 3, the list is
                        // [3], so the flag is set and true is returned. With 3 and 4 both unseen,
                        // true is returned without setting the flag.
                        if (list.size == 1) PreferencesHelper.setShowNotice2()
                        return true
                    }
                } else {
                    // Re-reads the stored ids and returns true only if some notice is still absent
                    // from them.
                    val notice2IdsAll = PreferencesHelper.getNotice2Ids()
                    val list = it.filter { !notice2IdsAll.contains(it.id) }
                    if (list.isNotEmpty()) {
                        if (list.size == 1) PreferencesHelper.setShowNotice2()
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Same steps as the group 2 check, but with the group 3 notices and their own preference id
     * set and flag.
     */
    fun isShowNotice3Dialog(): Boolean {
        val notice3Ids = PreferencesHelper.getNotice3Ids()
        this.notice_info3?.let {
            var hasNotice = false
            it.forEach {
                if (!notice3Ids.contains(it.id)) {
                    hasNotice = true
                    return@forEach
                }
            }
            if (PreferencesHelper.isShowNotice3() || hasNotice) {
                if (hasNotice) {
                    val list = it.filter { !notice3Ids.contains(it.id) }
                    if (list.isNotEmpty()) {
                        if (list.size == 1) PreferencesHelper.setShowNotice3()
                        return true
                    }
                } else {
                    val notice3IdsAll = PreferencesHelper.getNotice3Ids()
                    val list = it.filter { !notice3IdsAll.contains(it.id) }
                    if (list.isNotEmpty()) {
                        if (list.size == 1) PreferencesHelper.setShowNotice3()
                        return true
                    }
                }
            }
        }

        return false
    }

    fun isShowNoticeDialog(): Boolean {

        // Evaluation short-circuits, so once an earlier check is true, the later checks and the
        // flag writes they can make do not run.
        return (this.notice_info1 != null && PreferencesHelper.isShowNotice1()) || isShowNotice3Dialog() || isShowNotice2Dialog()
    }
}
