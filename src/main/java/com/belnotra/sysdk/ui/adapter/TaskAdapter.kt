/*
 * Shows daily reward tasks, each row with an icon, reward amount, today's progress and an action
 * button. getView takes the button's look, label and click behaviour from two flags on the entry:
 * finished or pay-type tasks get a grey button that does nothing, and every other task's button
 * calls toMWTaskPage. That method hands off to a separate helper app through an explicit intent
 * carrying the host package and account details. If that app is not installed, it offers a dialog
 * that opens a download page instead.
 */
package com.belnotra.sysdk.ui.adapter

import android.app.Activity
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.belnotra.sysdk.database.UserHelper
import com.belnotra.sysdk.database.UserInfoDao
import com.belnotra.sysdk.entity.TaskItemEntity
import com.belnotra.sysdk.ui.pay.SdkRepositoryInterface
import com.belnotra.sysdk.utils.AppUtils
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.PermissionUtils
import com.belnotra.sysdk.utils.ResourceUtils
import com.belnotra.sysdk.widget.CommonDialog
import com.squareup.picasso.Picasso

class TaskAdapter(private val mActivity: Activity,
                  private val taskList: List<TaskItemEntity>): BaseAdapter(){

    inner class VHolder {
        var tvName: TextView? = null
        var tvIntegral: TextView? = null
        var tvTimes: TextView? = null
        var tvTask: TextView? = null
        var ivTask: ImageView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var holder: VHolder
        var view: View
        if (convertView == null) {
            holder = VHolder()
            view = LayoutInflater.from(mActivity)
                    .inflate(ResourceUtils.getLayoutId(mActivity, "mw_item_task")
                            ,parent,false)
            holder.tvIntegral = view.findViewById(ResourceUtils.getViewId(mActivity, "mw_tv_integral"))
            holder.tvName = view.findViewById(ResourceUtils.getViewId(mActivity, "mw_tv_name"))
            holder.tvTask = view.findViewById(ResourceUtils.getViewId(mActivity, "mw_tv_task"))
            holder.tvTimes = view.findViewById(ResourceUtils.getViewId(mActivity, "mw_tv_times"))
            holder.ivTask = view.findViewById(ResourceUtils.getViewId(mActivity, "mw_iv_task"))
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as VHolder
        }
        val taskItemEntity = taskList[position]
        holder.tvIntegral?.text = "+${taskItemEntity.amounts}魔豆"
        holder.tvName?.text = taskItemEntity.task_name
        // Renders progress as the completed count over the daily limit: complete_num 2 and
        // daily_reward_nums 5 give "今日完成2/5".
        holder.tvTimes?.text = "今日完成${taskItemEntity.complete_num}/${taskItemEntity.daily_reward_nums}"
        // The same condition drives both background and text colour, so the grey and the active
        // styles never mix on one button.
        holder.tvTask?.background = ContextCompat.getDrawable(mActivity
                ,ResourceUtils.getDrawableId(mActivity
                ,if(taskItemEntity.isCompleteTask
                        || taskItemEntity.isPayType){"mw_shape_task_no_complete"}else{"mw_common_btn_blue_bg"}))
        holder.tvTask?.setTextColor(ContextCompat.getColor(mActivity,
                ResourceUtils.getColorId(mActivity,
                        if(taskItemEntity.isCompleteTask||taskItemEntity.isPayType) "mw_BDBDBD" else "mw_white")))

        // Completion is checked first, so a finished pay-type task reads "已完成", an unfinished
        // pay-type task reads "未完成", and only the rest get the claim label.
        holder.tvTask?.text = when{
            taskItemEntity.isCompleteTask->"已完成"
            taskItemEntity.isPayType->"未完成"
            else->"去领取"
        }
        // The listener is replaced on every bind, so a recycled row acts on its current entry; for
        // grey buttons the click is ignored.
        holder.tvTask?.setOnClickListener {
            if(taskItemEntity.isCompleteTask || taskItemEntity.isPayType){}else{
                toMWTaskPage()
            }
        }

        // A colour resource serves as the placeholder until the icon loads into this row's
        // ImageView.
        Picasso.with(mActivity)
                .load(taskItemEntity.img_url)
                .placeholder(ResourceUtils.getColorId(mActivity, "mw_placeholder"))
                .into(holder.ivTask)

        return view
    }


    /**
     * 去任务页面
     */
    internal fun toMWTaskPage() {
        // The activity is addressed by class name and started in a new task; if starting it
        // throws, the catch falls back to AppUtils.launchApp for the same package.
        if (AppUtils.checkAppInstalled(mActivity, "com.shanling.mwzs")) {
            try {
                val intent = Intent()
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.setClassName("com.shanling.mwzs", "com.shanling.mwzs.ui.mine.integral.IntegralTodayTaskActivity")
                intent.putExtra("game_package_name", mActivity.packageName)
                // The stored password is read and attached only when read-storage permission is
                // granted. The username and mobile are attached either way and are null when
                // UserHelper has no user.
                if (PermissionUtils.hasReadStoragePermission(mActivity)) {
                    val userInfoDao = UserInfoDao(mActivity)
                    val userInfo = userInfoDao.lastLoginUserInfo
                    intent.putExtra("sdk_pwd", userInfo.pwd)
                    userInfoDao.closeDataBase()
                }
                intent.putExtra("sdk_user_name", UserHelper.getUserInfo()?.username)
                intent.putExtra("sdk_mobile", UserHelper.getUserInfo()?.mobile)
                mActivity.startActivity(intent)
            } catch (e: Exception) {
                AppUtils.launchApp(mActivity, "com.shanling.mwzs")
            }

        } else {
            // On confirm, the dialog is dismissed and box_url from SdkRepositoryInterface is
            // opened through AppUtils.toWeb.
            showDownloadMwzsDialog { _, dialog ->
                dialog.dismissAllowingStateLoss()
                AppUtils.toWeb(mActivity, SdkRepositoryInterface.getInstance().box_url)
            }
        }
    }

    private fun showDownloadMwzsDialog(confirmListener: (TextView, CommonDialog) -> Unit) {
        DialogUtils.showCommonDialog(mActivity, "温馨提示", "确认下载魔玩助手？", confirmText = "下载APP", confirmListener = confirmListener)
    }

    override fun getItem(position: Int): TaskItemEntity? {
        return taskList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return taskList.size
    }
}
