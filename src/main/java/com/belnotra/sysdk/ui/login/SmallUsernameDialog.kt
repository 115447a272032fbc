/*
 * Lists the player's small accounts and logs in with the one tapped. initData loads the list from
 * the server, and showList switches between the list and the empty text. The same list object
 * backs the adapter and the click handler. A tap calls smallUsernameLogin, which stores the
 * returned info and notifies the game. It then starts timers and dialogs depending on Config flags
 * and real-name status. Adding an account opens AddSmallUsernameDialog and refreshes the list
 * afterwards.
 */
package com.belnotra.sysdk.ui.login

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.belnotra.sysdk.callback.CallbackManager
import com.belnotra.sysdk.common.Config
import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.entity.SmallUsername
import com.belnotra.sysdk.ext.gone
import com.belnotra.sysdk.ext.visible
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.manager.FloatViewManager
import com.belnotra.sysdk.manager.PlayGameTaskCountdownManager
import com.belnotra.sysdk.manager.PlayGameTimingManager
import com.belnotra.sysdk.manager.ReportPlayTimeManager
import com.belnotra.sysdk.manager.TryPlayManager
import com.belnotra.sysdk.manager.UserInfoManager
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.ui.user.NoticeDialog
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.ResourceUtils

/**
 * 选择小号: the last step of the login. Tapping a small account enters the game with it.
 */
class SmallUsernameDialog : BaseDialog() {

    private val mLvSmallUsername by lazy { findView<ListView>("mw_lv_small_username") }
    private val mTvEmpty by lazy { findView<TextView>("mw_tv_empty") }
    /**
     * Shared by the adapter and the item click, so a click position always indexes this list.
     */
    private val mList = ArrayList<SmallUsername>()
    private val mAdapter = SmallUsernameAdapter()

    override fun getLayoutName(): String = "mw_small_username"

    override fun getCancelAble(): Boolean = false

    override fun initView() {
        mLvSmallUsername.adapter = mAdapter
        // Both the list and the empty text stay hidden until the first load has finished.
        mLvSmallUsername.gone()
        mTvEmpty.gone()
    }

    override fun initListener() {
        mLvSmallUsername.setOnItemClickListener { _, _, position, _ ->
            smallUsernameLogin(mList[position])
        }
        setClickListener("mw_tv_add") { addSmallUsername() }
        mTvEmpty.setOnClickListener { addSmallUsername() }
    }

    override fun initData() {
        loadList()
    }

    private fun loadList() {
        // showList is passed as onComplete, so the list or the empty text appears once the request
        // ends.
        request(RetrofitClient.api.getSmallUsernameList(), onComplete = { showList() }) {
            // The whole list is replaced, not appended to, so reloading never duplicates entries.
            mList.clear()
            mList.addAll(it)
        }
    }

    private fun addSmallUsername() {
        val dialog = AddSmallUsernameDialog()
        dialog.setAddSmallUsernameSuccess { list ->
            if (list == null) {
                loadList()
            } else {
                mList.clear()
                mList.addAll(list)
                showList()
            }
        }
        dialog.show(mActivity)
    }

    private fun showList() {
        mAdapter.notifyDataSetChanged()
        if (mList.isEmpty()) {
            mLvSmallUsername.gone()
            mTvEmpty.visible()
        } else {
            mTvEmpty.gone()
            mLvSmallUsername.visible()
        }
    }

    private fun smallUsernameLogin(smallUsername: SmallUsername) {
        request(RetrofitClient.api.smallUsernameLogin(smallUsername.app_uid)) {
            // The returned info is stored before the game's login callback runs, so the callback's
            // getUserInfo reflects this login.
            UserHelper.setSmallUserInfo(it)
            dismissAllowingStateLoss()
            CallbackManager.getInstance().loginCallback?.onLoginSuccess(UserHelper.getUserInfo())
            FloatViewManager.getInstance().show(mActivity)

            // Read once and used for both the try-play and the forced real-name checks below.
            val isRealName = UserHelper.getUserInfo()?.isRealName == true
            ReportPlayTimeManager.start()
            if (Config.UNDER_AGE_MODEL) {
                PlayGameTimingManager.start()
            }
            // Try-play runs only in visitor mode for unverified accounts, using the game_duration
            // from the server.
            if (Config.VISITOR_MODEL && !isRealName) {
                TryPlayManager.startTryPlayCountdown(it.game_duration)
            }
            if (UserInfoManager.sUserInfoData?.user?.activity_info != null) {
                PlayGameTaskCountdownManager.start()
            }
            if (it.isShowNoticeDialog()) {
                NoticeDialog.newInstance().show(mActivity)
            }
            if (Config.FORCE_REAL_NAME && !isRealName) {
                // Type 1 with cancelable false, and the chosen small account passed in, so the
                // check is made for this account.
                DialogUtils.showRealNameDialog(mActivity, smallUsername, 1, cancelable = false)
            }
        }
    }

    private inner class SmallUsernameAdapter : BaseAdapter() {
        /**
         * Reads mList directly, so notifyDataSetChanged has to follow every change to it.
         */
        override fun getCount(): Int = mList.size

        override fun getItem(position: Int): Any = mList[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses convertView when it is given, and always resets the nickname so recycled rows
            // show the right one.
            val view = convertView ?: LayoutInflater.from(mActivity)
                .inflate(ResourceUtils.getLayoutId(mActivity, "mw_item_small_username"), parent, false)
            view.findViewById<TextView>(ResourceUtils.getViewId(mActivity, "mw_tv_nickname")).text = mList[position].nick_name
            return view
        }
    }
}
