/*
 * Shows a paged list of activity announcements inside a dialog. initData loads page 1, and later
 * calls to getActivityList come from the list's load-more callback and from the retry listener.
 * Each call signs the request with an MD5 of the app id, channel, page and client key, then
 * appends the results to the list that the inner adapter renders. currentPage advances only when a
 * page returns items, so a failed or empty load asks for the same page again. Page 1 reads the
 * response's top field and later pages read list; tapping a row opens its detail dialog and closes
 * this one.
 */
package com.belnotra.sysdk.ui.user

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.belnotra.sysdk.common.java.SdkConstants
import com.belnotra.sysdk.entity.ActivityEntity
import com.belnotra.sysdk.http.RetrofitClient
import com.belnotra.sysdk.ui.base.BaseDialog
import com.belnotra.sysdk.ui.pay.SdkRepositoryInterface
import com.belnotra.sysdk.utils.DateFormatUtils
import com.belnotra.sysdk.utils.DialogUtils
import com.belnotra.sysdk.utils.MD5Util
import com.belnotra.sysdk.utils.ResourceUtils
import com.belnotra.sysdk.utils.ScreenUtils
import com.belnotra.sysdk.widget.LoadMoreListView

class ActivityDialog : BaseDialog() {

    private val mwListView: LoadMoreListView by lazy { findView("mw_listView") as LoadMoreListView }
    private val mTvState: TextView by lazy { findView("mw_tv_state") as TextView }
    /**
     * The adapter wraps this same list instance, so addAll followed by notifyDataSetChanged is how
     * new rows appear, and click positions index it directly.
     */
    private val mActivityDataList: ArrayList<ActivityEntity> = ArrayList()
    private val mActivityAdapter: ActivityAdapter by lazy { ActivityAdapter(mActivityDataList) }

    /**
     * Maps an entity level to its tag background as ARGB hex; levels missing here, such as 0 or 9,
     * give null and getShape falls back to its default colour.
     */
    private val levelColorMap = mapOf(
        1 to "#cdFF7A00",
        2 to "#cd00DABF",
        3 to "#cdA870FF",
        4 to "#cd0092FF",
        5 to "#cdF7B500"
    )
    /**
     * Page to request next; it starts at 1 and is raised only after a page returns a non-empty
     * list.
     */
    private var currentPage = 1
    private var newId = ""


    override fun getLayoutName(): String {
        return "mw_activity_list"
    }

    /**
     * Screen type 1 uses 85% of the screen width, any other type uses half the screen height; for
     * example, a 1080 px wide screen in type 1 gives 918 px.
     */
    override fun getDialogHeight(): Int {
        val height: Float = if (SdkConstants.SCREEN_TYPE == 1) {
            SdkConstants.getScreenWidth().toFloat() * 0.85f
        } else {
            SdkConstants.getScreenHeight().toFloat() * 0.5f
        }
        return height.toInt()
    }

    override fun initView() {
        (findView("mw_tv_title") as TextView).text = "活动公告"
        (findView("mw_tv_state") as TextView).text = "暂无活动"
        mwListView.adapter = mActivityAdapter
        mwListView.setOnLoadMoreListener { this.getActivityList() }
        mwListView.setOnItemClickListener { _, _, position, _ ->
            val item = mActivityDataList[position]
            DialogUtils.showActivityDetailDialog(mActivity, item)
            dismissAllowingStateLoss()
        }
    }

    /**
     * Builds a filled rectangle with 2dp rounded corners; a null colour uses the default.
     */
    private fun getShape(colorString: String?): GradientDrawable {
        val gradientDrawable: GradientDrawable = GradientDrawable()
        gradientDrawable.setColor(Color.parseColor(colorString ?: "#2D9E98"))
        gradientDrawable.setCornerRadius(
            ScreenUtils.dp2px(
                mActivity,
                2f
            ).toFloat()
        )
        return gradientDrawable
    }

    override fun initListener() {
        setClickListener(
            "mw_iv_back"
        ) { this.onBackPressed() }
        setClickListener(
            "mw_tv_dismiss"
        ) { this.dismissAllowingStateLoss() }
    }

    override fun initData() {
        getActivityList()
    }

    /**
     * 获取活动列表
     */
    fun getActivityList() {
        // The page number is joined straight onto the client key with no separator, so page 2
        // yields "...&page=2" followed by the key; the MD5 of this string is sent as sign.
        val sign =
            "appid=" + SdkConstants.APP_ID + "&channel=" + SdkConstants.getChannelId() + "&page=" + currentPage + SdkConstants.CLIENT_KEY
        val call = RetrofitClient.getApi().getActivityList(
            currentPage,
            sign = MD5Util.md5(sign)
        )
        // The first lambda makes the state text visible and tappable for a retry; the boolean
        // tells request whether this is the first page, and the trailing lambda handles the
        // returned data.
        request(call, {
            mTvState.visibility = View.VISIBLE
            // Tapping the state text retries loading
            mTvState.setOnClickListener(ActivityListRetryListener(this))
        }, currentPage <= 1) { data ->
            mwListView.setLoadCompleted()
            mTvState.visibility = View.GONE
            if (currentPage <= 1) {
                if (data.top != null && data.top.isNotEmpty()) {
                    // Raised before the rows are added, so the next load-more asks for page 2.
                    currentPage++
                    mActivityDataList.addAll(data.top)
                    mActivityAdapter.notifyDataSetChanged()
                    newId = data.is_new_id
                    checkAllRead(data.top, data.is_new_id)
                } else {
                    mTvState.text = "暂无数据"
                    mTvState.visibility = View.VISIBLE
                    // Clearing the listener stops the no-data message from triggering a reload.
                    mTvState.setOnClickListener(null)
                }
            } else {
                if (data.list != null && data.list.isNotEmpty()) {
                    currentPage++
                    mActivityDataList.addAll(data.list)
                    mActivityAdapter.notifyDataSetChanged()
                } else {
                    // An empty later page ends load-more; currentPage is left unchanged.
                    mwListView.loadMoreEnd()
                }
            }
        }
    }

    /**
     * Clears the has-new-activity flag only when every top entry is read; it never sets the flag
     * to true, and the newId argument is not read.
     */
    private fun checkAllRead(top: List<ActivityEntity>, newId: String) {
        var allRead = true
        for (entity in top) {
            if (!entity.isRead) {
                allRead = false
            }
        }
        if (allRead) {
            SdkRepositoryInterface.getInstance().setHasNewActivity(false)
        }
    }

    /**
     * Opens the floating home dialog before the base back handling runs.
     */
    override fun onBackPressed() {
        DialogUtils.showFloatHomeDialog(mActivity)
        super.onBackPressed()
    }


    private inner class ActivityAdapter(private val activityList: MutableList<ActivityEntity>) : BaseAdapter() {

        override fun getCount(): Int {
            return activityList.size
        }

        override fun getItem(position: Int): ActivityEntity {
            return activityList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * A recycled view reuses the holder stored in its tag; otherwise the row is inflated and
         * each child is looked up by resource name. A child that is not found leaves its holder
         * field null, and the matching step below is skipped.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var holder: VHolder
            var v: View? = convertView
            if (convertView == null) {
                holder = VHolder()
                v = LayoutInflater.from(mActivity)
                    .inflate(ResourceUtils.getLayoutId(mActivity, "mw_item_activity"), parent, false)
                holder.tvTitle = v.findViewById(ResourceUtils.getViewId(mActivity, "mw_tv_title"))
                holder.tvTime = v.findViewById(ResourceUtils.getViewId(mActivity, "mw_tv_time"))
                holder.tvTag = v.findViewById(ResourceUtils.getViewId(mActivity, "mw_tv_tag"))
                holder.redPoint = v.findViewById(ResourceUtils.getViewId(mActivity, "mw_red_point"))
                v!!.tag = holder
            } else {
                holder = v!!.tag as VHolder
            }

            val entity = activityList[position]
            if (holder.tvTitle != null) {
                holder.tvTitle!!.text = entity.title
            }
            if (holder.tvTime != null) {
                // Level 0 shows add_time as it is. Level 9 treats add_time as seconds, so
                // "1700000000" becomes 1700000000000 ms before formatting. Every other level shows
                // the start-to-end range.
                when (entity.level) {
                    0 -> {
                        holder.tvTime!!.text = "发布时间：" + entity.add_time
                    }
                    9 -> {
                        holder.tvTime!!.text = ("发布时间：" +
                                DateFormatUtils.formatTimeStamp(
                                    java.lang.Long.parseLong(entity.add_time) * 1000L,
                                    DateFormatUtils.YYYY_MM_DD_HH_MM_SS
                                ))
                    }
                    else -> {
                        holder.tvTime!!.text = ("活动时间：" + entity.start_time + " 至 " + entity.end_time)
                    }
                }
            }
            if (holder.tvTag != null) {
                holder.tvTag!!.background = getShape(levelColorMap[entity.level])
            }
            if (holder.tvTag != null) {
                // Levels 1 to 5 and 9 get named tags; any other level gets the generic
                // announcement tag.
                when (entity.level) {
                    1 -> holder.tvTag!!.text = "节日活动"
                    2 -> holder.tvTag!!.text = "开服活动"
                    3 -> holder.tvTag!!.text = "独家活动"
                    4 -> holder.tvTag!!.text = "转游活动"
                    5 -> holder.tvTag!!.text = "充值活动"
                    9 -> holder.tvTag!!.text = "游戏攻略"
                    else -> holder.tvTag!!.text = "公告"
                }
            }
            if (holder.redPoint != null) {
                // Unread entries show the red dot.
                holder.redPoint!!.visibility = if (entity.isRead) View.GONE else View.VISIBLE
            }
            return v
        }

        inner class VHolder {
            var tvTitle: TextView? = null
            var tvTime: TextView? = null
            var tvTag: TextView? = null
            var redPoint: View? = null
        }
    }
}
