/*
 * Binds saved login records to list rows that show the username and last login time. The user can
 * delete any row except the first after confirming in a dialog. A deletion removes the record from
 * the database and from the list passed to the constructor, which the adapter shares with its
 * caller. It then refreshes the rows and notifies the listener if no records remain.
 */
package com.belnotra.sysdk.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnotra.sysdk.database.UserInfoDao;
import com.belnotra.sysdk.entity.UserInfoDaoEntity;
import com.belnotra.sysdk.utils.DateFormatUtils;
import com.belnotra.sysdk.utils.DialogUtils;
import com.belnotra.sysdk.utils.ResourceUtils;
import com.belnotra.sysdk.utils.ToastUtils;

import java.util.List;

public class UsernameListAdapter extends BaseAdapter {
    private Context mContext;
    private List<UserInfoDaoEntity> list;
    private OnDeleteAllListener listener;

    public UsernameListAdapter(Context context, List<UserInfoDaoEntity> list, OnDeleteAllListener listener) {
        this.mContext = context;
        this.list = list;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift after a deletion.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        VHolder vHolder;
        // A row is inflated once and its views are cached in a VHolder on its tag, so recycled
        // rows skip the lookups.
        if (convertView == null) {
            vHolder = new VHolder();

            convertView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(mContext, "mw_item_more_username"), parent, false);
            vHolder.textView = convertView.findViewById(ResourceUtils.getViewId(mContext, "mw_tv_username"));
            vHolder.tvTime = convertView.findViewById(ResourceUtils.getViewId(mContext, "mw_tv_time"));
            vHolder.imageView = convertView.findViewById(ResourceUtils.getViewId(mContext, "mw_iv_username_clear"));
            convertView.setTag(vHolder);
        } else {
            vHolder = (VHolder) convertView.getTag();
        }
        UserInfoDaoEntity userInfo = list.get(position);

        vHolder.textView.setText(userInfo.getUsername());
        // lastLoginTime must hold a numeric timestamp string, or parseLong throws
        // NumberFormatException.
        vHolder.tvTime.setText("最后登录时间：" + DateFormatUtils.formatTimeStamp(Long.parseLong(userInfo.getLastLoginTime()), DateFormatUtils.YYYY_MM_DD_HH_MM_SS));
        vHolder.imageView.setOnClickListener(v -> showConfirmDialog(position));
        // The first row gets no delete icon. INVISIBLE rather than GONE keeps the icon's space, so
        // the rows stay aligned.
        vHolder.imageView.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }

    static class VHolder {
        TextView textView;
        TextView tvTime;
        ImageView imageView;
    }

    private void showConfirmDialog(int pos) {
        // The cast requires the adapter's context to be an Activity. The username is placed inside
        // HTML font markup to colour it in the prompt.
        DialogUtils.showCommonDialog((Activity) mContext, "删除账号记录", "是否确认删除 <font color=\"#FA6400\">" + list.get(pos).getUsername() + "</font>?", true, "确定", (textView, commonDialog) -> {
            commonDialog.dismissAllowingStateLoss();
            UserInfoDao userInfoDao = new UserInfoDao(mContext);
            // The username is read before list.remove, because removing first would make pos point
            // at another entry or past the end.
            userInfoDao.deleteByName(list.get(pos).getUsername());
            userInfoDao.closeDataBase();
            list.remove(pos);
            ToastUtils.showToast(mContext, "已删除！");
            notifyDataSetChanged();
            // The listener fires only when this deletion leaves the list with no records.
            if (list.isEmpty()) {
                listener.onDeleteAll();
            }
            return null;
        });

    }

    public interface OnDeleteAllListener {
        void onDeleteAll();
    }
}
