/*
 * Lists incoming requests fetched from the server in a pull-to-refresh list and lets the user
 * accept one through a confirmation dialog. onCreate builds the views, turns the spinner on and
 * calls getAllMessage, whose callbacks turn it off and fill the adapter; pull-to-refresh re-runs
 * the same method. Tapping a row's status view opens the dialog, and accepting sends a pass action
 * through handleCareMeRequest, which on success reloads the list and posts a sticky EventBus
 * event. onResume shows or hides a shortcut to the system notification settings according to
 * whether notifications are enabled.
 */
package com.priralio.tanshu.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.SPUtils;
import com.priralio.tanshu.R;
import com.priralio.tanshu.base.BaseActivity;
import com.priralio.tanshu.bean.EventBusBean;
import com.priralio.tanshu.bean.response.AllMessageRes;
import com.priralio.tanshu.http.ApiCallBack;
import com.priralio.tanshu.http.HttpHelper;
import com.priralio.tanshu.ui.adapter.MessageAdapter;
import com.priralio.tanshu.util.NotificationManagerUtils;
import com.priralio.tanshu.util.SpacesItemDecoration;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class MyMessageActivity extends BaseActivity {

    private RecyclerView mMessageRecyclerView;
    private MessageAdapter mAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Spacing passed to SpacesItemDecoration for the gap between rows.
     */
    private int ITEM_MARGIN = 8;
    /**
     * Shortcut to the notification settings; onResume keeps its visibility in step with the
     * permission state.
     */
    private View iv_open;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message);
        MobclickAgent.onEvent(mActivity, "message_list");
        initView();
        // setRefreshing(true) only shows the spinner and does not fire the refresh listener, so
        // the first load is started by hand on the next line.
        mRefreshLayout.setRefreshing(true);
        getAllMessage();
    }

    /**
     * 初始化view
     */
    private void initView() {
        RelativeLayout toolbar = findViewById(com.chuangao.airtag.R.id.toolbar);
        initToolBar(toolbar, "消息");
        initMessageAdapter();
        mRefreshLayout = findViewById(R.id.srl_msg);
        // Each pull runs the same request as the first load, and only its callbacks stop the
        // spinner.
        mRefreshLayout.setOnRefreshListener(this::getAllMessage);
        iv_open = findViewById(R.id.iv_open);
        iv_open.setOnClickListener(v -> {
            NotificationManagerUtils.intentToSetting(mActivity);
        });
        mRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked in onResume rather than onCreate so the shortcut updates when the user comes
        // back from the settings screen it opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (NotificationManagerUtils.isNotificationEnabled(this)) {
                //如果已经打开了通知栏权限
                iv_open.setVisibility(View.GONE);
            } else {
                //如果通知栏权限没有打开
                iv_open.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 初始化消息Adapter
     */
    private void initMessageAdapter() {
        mMessageRecyclerView = findViewById(R.id.rv_message);
        mMessageRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mMessageRecyclerView.addItemDecoration(new SpacesItemDecoration(ITEM_MARGIN));
        mAdapter = new MessageAdapter(new ArrayList<>());
        // Only views registered here raise child clicks, so the listener below receives taps on
        // tv_status alone.
        mAdapter.addChildClickViewIds(R.id.tv_status);
        mAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            if (view.getId() == R.id.tv_status){
                showSendNowWindow(position);
            }
        });
        addEmptyView();
        mMessageRecyclerView.setAdapter(mAdapter);
    }

    private void addEmptyView(){
        View empty = getLayoutInflater().inflate(R.layout.activity_my_message_empty, null);
        mAdapter.setEmptyView(empty);
        // The empty view is attached but switched off so it does not show before the first
        // response arrives; both getAllMessage callbacks switch it on.
        mAdapter.setUseEmpty(false);
    }

    /**
     * 显示接受邀请弹窗
     */
    private void showSendNowWindow(int position) {
        // One analytics map shared by both button handlers; each adds its own status before
        // sending the message_handle event.
        Map<String, Object> map = getStringObjectMap();
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity, R.style.MyDialogStyle).create();
        View view = getLayoutInflater().inflate(R.layout.handle_care_request, null);
        TextView tvTip = view.findViewById(R.id.tv_tip);
        String tips = SPUtils.getInstance().getString("accept_invite_tips_text");
        if (!TextUtils.isEmpty(tips)) {
            tvTip.setText(tips);
        }
        view.findViewById(R.id.handle_request_cancel_bt).setOnClickListener(v -> {
            alertDialog.dismiss();
            map.put("status", "reject");
            MobclickAgent.onEventObject(mActivity, "message_handle", map);
        });
        // Closing with the icon dismisses without sending any event, unlike the two buttons.
        view.findViewById(R.id.iv_close).setOnClickListener(v -> alertDialog.dismiss());
        view.findViewById(R.id.handle_request_ok_bt).setOnClickListener(v -> {
            alertDialog.dismiss();
            map.put("status", "accept");
            MobclickAgent.onEventObject(mActivity, "message_handle", map);
            // position was captured when the dialog opened and is looked up in the adapter's
            // current list only when OK is pressed.
            handleCareMeRequest(mAdapter.getItem(position).getRefid());
        });
        alertDialog.setView(view);
        alertDialog.show();
    }

    /**
     * 获取所有别人请求关心我的请求
     */
    private void getAllMessage() {
        HttpHelper.getApiService().getALlCareMeRequest().enqueue(new ApiCallBack<AllMessageRes>() {
            @Override
            public void onSuccess(AllMessageRes allMessageRes) {
                mRefreshLayout.setRefreshing(false);
                // Enabling the empty view only after a response means an empty result shows it
                // instead of a blank list.
                mAdapter.setUseEmpty(true);
                mAdapter.setNewData(allMessageRes.getRequests());
            }

            @Override
            public void onFail(int code, String msg) {
                mRefreshLayout.setRefreshing(false);
                super.onFail(code, msg);
                // On failure the list keeps its previous rows, and the empty view appears only if
                // there were none.
                mAdapter.setUseEmpty(true);
            }
        });
    }

    /**
     * 处理关心我的请求
     */
    private void handleCareMeRequest(String refId) {
        // One entry with fixed action "pass", comment "ok" and relationship "py", wrapped in a
        // one-item list under "requests", giving a body shaped like {"requests":[{refid, action,
        // comment, relationship}]}.
        Map<String, String> request = new HashMap<>();
        request.put("refid", refId);
        request.put("action", "pass");
        request.put("comment", "ok");
        request.put("relationship", "py");

        Map<String, Object> map = new HashMap<>();
        List<Map<String, String>> list = new ArrayList<>();
        list.add(request);
        map.put("requests", list);
        // Only onSuccess is overridden, so a failure goes to ApiCallBack's default onFail and the
        // list is not reloaded.
        HttpHelper.getApiService().handleCareMeRequest(map).enqueue(new ApiCallBack<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // The list is fetched again from the server rather than edited locally; the event
                // is sticky, so subscribers that register later still receive it.
                getAllMessage();
                EventBus.getDefault().postSticky(new EventBusBean("guanxiList"));
            }
        });
    }
}
