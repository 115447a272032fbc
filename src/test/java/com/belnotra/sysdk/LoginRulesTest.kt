/*
 * Tests the login rules directly, without dialogs. The string checks return false and show a
 * toast; isShowNoticeDialog weighs the notices against ids stored through PreferencesHelper;
 * UserInfoDao orders rows by last login and keeps one row per username. ContextProvider.context is
 * set as the test class is built, before any test body runs.
 */
package com.belnotra.sysdk

import com.belnotra.sysdk.common.java.ContextProvider
import com.belnotra.sysdk.database.UserInfoDao
import com.belnotra.sysdk.entity.NoticeEntity
import com.belnotra.sysdk.entity.SmallUserInfoEntity
import com.belnotra.sysdk.entity.UserInfoDaoEntity
import com.belnotra.sysdk.ext.checkPhoneNumLegal
import com.belnotra.sysdk.ext.checkPwdLegal
import com.belnotra.sysdk.ext.checkUsernameLegal
import com.belnotra.sysdk.utils.PreferencesHelper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The rules the login jobs rest on: the input checks, when the notice dialog is due, the saved accounts. */
@RunWith(RobolectricTestRunner::class)
class LoginRulesTest {

    private val context = RuntimeEnvironment.getApplication().also { ContextProvider.context = it }

    @Test
    fun usernamePasswordAndPhoneChecksRefuseWithTheirToast() {
        // The good value must pass and the bad one fail; the latest toast must then be the rule's
        // own text.
        fun check(rule: String.() -> Boolean, good: String, bad: String, toast: String) {
            assertTrue(good, good.rule())
            assertFalse(bad, bad.rule())
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        // a_2345 has 6 characters and starts with a letter; the bad name has 21, one over 20.
        check({ checkUsernameLegal(context) }, "a_2345", "a" + "1".repeat(20), "账号需为6-20位字母开头的字母、数字或下划线")
        // The good password has 20 characters (3 × 6 + 2) and mixes cases; abc12! fails only on
        // the !.
        check({ checkPwdLegal(context) }, "aB3".repeat(6) + "cd", "abc12!", "密码需为6-20位字母或数字")
        // The bad number starts with 2 instead of 1, while an empty string gets a different toast.
        check({ checkPhoneNumLegal(context) }, "13800000000", "23800000000", "请输入正确的手机号")
        check({ checkPhoneNumLegal(context) }, "13800000000", "", "请输入手机号")
    }

    /**
     * Only the three notice slots vary; every other constructor argument is fixed.
     */
    private fun small(n1: NoticeEntity? = null, n2: List<NoticeEntity>? = null, n3: List<NoticeEntity>? = null) =
        SmallUserInfoEntity("1", "u", "2", "", "t", 0, "0", 0, 0, "s", "0", n1, n2, n3, 0)

    @Test
    fun noticeIsDueForNotice1UntilTurnedOffAndForNotices2And3NotYetShown() {
        assertFalse(small().isShowNoticeDialog())
        // Empty notice lists count the same as none.
        assertFalse(small(n2 = emptyList(), n3 = emptyList()).isShowNoticeDialog())
        val one = small(n1 = NoticeEntity("1"))
        assertTrue(one.isShowNoticeDialog())
        PreferencesHelper.setShowNotice1(false)
        assertFalse(one.isShowNoticeDialog())

        val two = listOf(NoticeEntity("a"), NoticeEntity("b"))
        PreferencesHelper.setNotice2Ids("a")
        // With only a stored, b in the list is still unseen, so the dialog is due.
        assertTrue(small(n2 = two).isShowNoticeDialog())
        PreferencesHelper.setNotice2Ids("b")
        // With b stored as well, the test expects neither listed notice2 id to be due.
        assertFalse(small(n2 = two).isShowNoticeDialog())
        PreferencesHelper.setNotice3Ids("b")
        assertTrue(small(n3 = two).isShowNoticeDialog())
        PreferencesHelper.setNotice3Ids("a")
        // Both lists are now expected to be fully seen, so neither makes the dialog due.
        assertFalse(small(n2 = two, n3 = two).isShowNoticeDialog())
    }

    @Test
    fun savedAccountsComeNewestLoginFirstOnceEachAndDelete() {
        val dao = UserInfoDao(context)
        fun save(name: String, time: Long) =
            dao.insert(UserInfoDaoEntity().apply { username = name; pwd = "p$time"; lastLoginTime = time.toString() })
        fun names() = dao.userInfoList.map { it.username }
        save("alice1", 1_700_000_000_000)
        save("bobby1", 1_700_000_200_000)
        save("carol1", 1_700_000_100_000)
        // The order follows lastLoginTime descending, not insertion: bobby1 at +200000, carol1 at
        // +100000, alice1 at +0.
        assertEquals(listOf("bobby1", "carol1", "alice1"), names())
        save("alice1", 1_700_000_300_000)
        // Saving alice1 again with a later time moves it to the front and still leaves three
        // names, not four.
        assertEquals(listOf("alice1", "bobby1", "carol1"), names())
        assertEquals("p1700000300000", dao.lastLoginUserInfo.pwd)
        dao.deleteByName("bobby1")
        assertEquals(listOf("alice1", "carol1"), names())
        // Updating by username changes the nickname of carol1's row.
        dao.update(UserInfoDaoEntity().apply { username = "carol1"; nickname = "小卡" })
        assertEquals("小卡", dao.userInfoList.single { it.username == "carol1" }.nickname)
        dao.closeDataBase()
    }
}
