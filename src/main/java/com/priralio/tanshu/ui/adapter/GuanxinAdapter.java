/*
 * Feeds a RecyclerView with followed contacts (FriendRes): each row shows a name, the time of the
 * last update and position text, under a header whose unlock and trial parts depend on VIP status.
 * A tapped row sends an analytics event and then takes one of three routes. It opens
 * TraceActivity, shows a toast for a one-sided relationship, or sends a vip_level 0 user to
 * binding or payment. An adapter position p above 0 maps to mDatas index p - 1. onCreateViewHolder
 * stores the header view in mHeaderView, and the footer is set through setFooterView. MyViewHolder
 * tells them apart by reference to choose which child views to look up.
 */
package com.priralio.tanshu.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.priralio.tanshu.R;
import com.priralio.tanshu.bean.UserActionReq;
import com.priralio.tanshu.bean.response.FriendRes;
import com.priralio.tanshu.datepicker.DateFormatUtils;
import com.priralio.tanshu.ui.activity.BindActivity;
import com.priralio.tanshu.ui.activity.FlbdActivity;
import com.priralio.tanshu.ui.activity.MoneyActivity;
import com.priralio.tanshu.ui.activity.TraceActivity;
import com.priralio.tanshu.ui.activity.ZzcsActivity;
import com.priralio.tanshu.util.UACollector;
import com.priralio.tanshu.util.UserManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List with a header at position 0, then the data rows, then an optional footer.
 */
public class GuanxinAdapter extends RecyclerView.Adapter<GuanxinAdapter.MyViewHolder> {
    private static final String TAG = "GuanxinAdapter";

    /**
     * Values returned by getItemViewType and passed back to onCreateViewHolder as viewType.
     */
    private static final int NORMAL_VIEW = 0;
    private static final int FOOT_VIEW = 1;
    private static final int HEADER_VIEW = 2;

    private Activity mActivity;
    private List<FriendRes> mDatas;
    /**
     * Must be assigned before the header holder is constructed, as onCreateViewHolder does,
     * because MyViewHolder compares its view with this field by reference.
     */
    private View mHeaderView;
    private View mFooterView;
    /**
     * Optional listener for the settings button on data rows; when it is null, the click only logs
     * the user action.
     */
    private CallBack mCallBack;

    public GuanxinAdapter(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Copies the given items into a list owned by the adapter, replacing any earlier content;
     * datas must be non-null. No notify call is made here, so the caller must refresh the view.
     */
    public void setData(List<FriendRes> datas) {
        if (mDatas == null) {
            mDatas = new ArrayList<>();
        } else {
            mDatas.clear();
        }
        mDatas.addAll(datas);
    }

    public void setCallBack(CallBack callBack) {
        this.mCallBack = callBack;
    }

    public void setFooterView(View footerView) {
        this.mFooterView = footerView;
        // getItemCount is read after mFooterView is set, so the index is the footer's new last
        // position; with 3 rows the count becomes 5 and the insert is reported at 4.
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (mFooterView != null && viewType == FOOT_VIEW)
            return new MyViewHolder(mFooterView);

        if (viewType == HEADER_VIEW) {
            // Each header holder inflates a new header with its own listeners and replaces the
            // stored reference.
            mHeaderView = getHeaderView();
            return new MyViewHolder(mHeaderView);
        }
        View itemView = LayoutInflater.from(mActivity).inflate(R.layout.guanxin_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Rebinding the header sets the VIP-dependent visibility again, since the status can
        // change after the header was inflated.
        if (getItemViewType(position) == HEADER_VIEW) {
            if (UserManager.getInstance().isVip()) {
                holder.ivUnlock.setVisibility(View.GONE);
                holder.clFreeTrail.setVisibility(View.GONE);
            } else {
                holder.ivUnlock.setVisibility(View.VISIBLE);
                holder.clFreeTrail.setVisibility(View.VISIBLE);
            }
            return;
        }
        if (getItemViewType(position) == FOOT_VIEW) return;

        // Position 0 is the header, so position 1 binds mDatas[0]; for example, position 3 binds
        // index 2.
        int pos = position - 1;
        FriendRes friendRes = mDatas.get(pos);
        String relationship = friendRes.getRelationship();
        // A relationship that is empty or holds the literal text "null" falls back to the phone
        // number.
        String name = TextUtils.isEmpty(relationship) || (relationship.equals("null")) ? friendRes.getPhone() : relationship;
        holder.name.setText(name);
        long date = friendRes.getLast_timestamp();
        holder.time.setText(DateFormatUtils.long2Str(date, "yyyy-MM-dd HH:mm"));
        String content = friendRes.getLast_position();
        if (TextUtils.isEmpty(content) || (content.equals("null"))) {
            content = "";
        }

        // isTips needs an empty last geo, a non-null config and vip_level 0; the content then
        // becomes a prompt built from the phone. Otherwise a one-sided relationship shows its
        // text, and any other row shows the last position, blanked when it is empty or "null".
        boolean isTips = TextUtils.isEmpty(friendRes.getLast_geo()) && UserManager.getInstance().getUserConfigInfo() != null && UserManager.getInstance().getUserConfigInfo().getVip_level() == 0;
        if (isTips) {
            holder.content.setText(String.format("已追踪到%s的位置，点击查看", friendRes.getPhone()));
        } else {
            FriendRes.BothSidesBean bothFriends = friendRes.getBothSides();
            if (bothFriends != null && !bothFriends.isBothFriends()) {
                holder.content.setText(bothFriends.getText());
            } else {
                holder.content.setText(content);
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Object> params = new HashMap<>();
                params.put("phone", UserManager.getInstance().getPhone());
                params.put("friendPhone", friendRes.getPhone());
                MobclickAgent.onEventObject(mActivity, "tab_one_click_item", params);

                String refId = friendRes.getRefid();
                // An empty refId goes straight to goGuijiActivity whatever the VIP level; a
                // non-empty refId goes there only when vip_level is not 0, and vip_level 0 goes to
                // payOrLogin.
                if (TextUtils.isEmpty(refId)) {
                    goGuijiActivity(refId, pos);
                } else {
                    if (UserManager.getInstance().getUserConfigInfo().getVip_level() == 0) {
                        payOrLogin();
                    } else {
                        goGuijiActivity(refId, pos);
                    }
                }
            }
        });
        // The first data row (index 0) gets no settings button. Every other row makes it visible
        // again, which matters because holders are recycled between positions.
        if (pos == 0) {
            holder.settingView.setVisibility(View.GONE);
        } else {
            holder.settingView.setVisibility(View.VISIBLE);
            holder.settingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCallBack != null)
                        mCallBack.onClickSet(friendRes);

                    UserActionReq.Data data = new UserActionReq.Data(
                            System.currentTimeMillis(),
                            "care_list_item_setting_click",
                            "care_list_item_setting",
                            "click",
                            "care_list_tab");
                    UACollector.Companion.getInstance().sendUserAction(data);
                }
            });
        }
    }

    private void payOrLogin() {
        // A visitor on a first login goes to BindActivity with isToPay set; every other user opens
        // MoneyActivity directly.
        if (UserManager.getInstance().isLoginFirst() && UserManager.getInstance().isVisitor()) {
            Intent intent = new Intent(mActivity, BindActivity.class);
            intent.putExtra("isToPay", true);
            mActivity.startActivity(intent);
        } else {
            mActivity.startActivity(new Intent(mActivity, MoneyActivity.class));
        }
    }

    /**
     * Reads the item again from mDatas at click time, so it uses whatever the list holds at that
     * index when the row is tapped. A one-sided relationship only shows its text as a toast;
     * otherwise refId, name and last geo go to TraceActivity.
     */
    private void goGuijiActivity(String refId, int pos) {
        FriendRes friendRes = mDatas.get(pos);
        FriendRes.BothSidesBean bothFriends = friendRes.getBothSides();
        if (bothFriends != null && !bothFriends.isBothFriends()) {
            ToastUtils.showLong(bothFriends.getText());
        } else {
            Intent intent = new Intent(mActivity, TraceActivity.class);
            intent.putExtra("refId", refId);
            intent.putExtra("name", friendRes.getName());
            intent.putExtra("geo", friendRes.getLast_geo());
            mActivity.startActivity(intent);
        }
    }

    private View getHeaderView() {
        // Inflated with a null parent, so the root's layout params from the XML are not applied.
        View header = LayoutInflater.from(mActivity).inflate(R.layout.layout_guanxin_list_head, null);
        // 解锁所有功能
        View iv_unlock = header.findViewById(R.id.iv_unlock);
        View cl_free_trail = header.findViewById(R.id.cl_free_trail);
        if (UserManager.getInstance().isVip()) {
            iv_unlock.setVisibility(View.GONE);
            cl_free_trail.setVisibility(View.GONE);
        } else {
            iv_unlock.setVisibility(View.VISIBLE);
            cl_free_trail.setVisibility(View.VISIBLE);
        }

        iv_unlock.setOnClickListener(v -> {
            payOrLogin();
        });

        header.findViewById(R.id.tv_trace).setOnClickListener(v -> {
            UserActionReq.Data data = new UserActionReq.Data(
                    System.currentTimeMillis(),
                    "check_fake_trace_click",
                    "check_fake_trace",
                    "click",
                    "care_list_tab");
            UACollector.Companion.getInstance().sendUserAction(data);

            headerGoTraceActivity();
        });
        header.findViewById(R.id.tv_free_trail).setOnClickListener(v -> {
            UserActionReq.Data data = new UserActionReq.Data(
                    System.currentTimeMillis(),
                    "free_use_click",
                    "free_use",
                    "click",
                    "care_list_tab");
            UACollector.Companion.getInstance().sendUserAction(data);

            headerGoTraceActivity();
        });
        header.findViewById(R.id.rl_zzcs).setOnClickListener(v -> {
            mActivity.startActivity(new Intent(mActivity, ZzcsActivity.class));
        });
        header.findViewById(R.id.rl_flbd).setOnClickListener(v -> {
            mActivity.startActivity(new Intent(mActivity, FlbdActivity.class));
        });
        return header;
    }

    /**
     * The header's trace and free-trial buttons both open TraceActivity with fixed refId and geo
     * values, not with data from a list row.
     */
    private void headerGoTraceActivity() {
        Intent intent = new Intent(mActivity, TraceActivity.class);
        intent.putExtra("refId", "111");
        intent.putExtra("geo", "121.55278130618926,31.224030867960327");
        mActivity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // Plus 1 for the header and 1 for the footer when it is set. An empty or unset list gives
        // 1 or 2.
        return (mDatas == null ? 0 : mDatas.size()) + (mFooterView == null ? 1 : 2);
    }

    public List<FriendRes> getData() {
        return mDatas;
    }

    public interface CallBack {

        void onClickSet(FriendRes friendRes);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        View ivUnlock;
        View clFreeTrail;
        TextView name;
        TextView time;
        TextView content;
        TextView settingView;
        ConstraintLayout itemView;

        /**
         * Any view that is neither the stored header nor the stored footer is treated as a data
         * row and gets the row's child views looked up.
         */
        public MyViewHolder(View v) {
            super(v);
            if (v == mHeaderView) {
                ivUnlock = v.findViewById(R.id.iv_unlock);
                clFreeTrail = v.findViewById(R.id.cl_free_trail);
            } else if (v == mFooterView) {

            } else {
                name = v.findViewById(R.id.guanxin_item_name);
                time = v.findViewById(R.id.guanxin_item_time);
                content = v.findViewById(R.id.guanxin_item_content);
                itemView = v.findViewById(R.id.guanxin_item_id);
                settingView = v.findViewById(R.id.guanxin_set);
            }

        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header, even with no data; FOOT_VIEW is returned only for the
        // last position, and only when a footer is set.
        if (position == 0) {
            return HEADER_VIEW;
        } else if (mFooterView != null && position == getItemCount() - 1) {
            return FOOT_VIEW;
        } else {
            return NORMAL_VIEW;
        }
    }
}
