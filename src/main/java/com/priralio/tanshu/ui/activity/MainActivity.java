/*
 * Hosts two tabs in one layout: the care list, which is a pull-to-refresh RecyclerView of friends,
 * and the mine tab, which is a fragment in fl_mine. getFriendList reloads the list on resume, on
 * pull, after an invite and on a "guanxiList" event, and every path ends in showList or stops the
 * spinner itself. The list footer sends care invites by phone number. onCreate starts guidance
 * work in CommonIntentService, plus VIP work when logged in, and registers for EventBus and the
 * "contactService" broadcast. onDestroy undoes both registrations.
 */
package com.priralio.tanshu.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;
import com.priralio.tanshu.CommonIntentService;
import com.priralio.tanshu.R;
import com.priralio.tanshu.base.BaseActivity;
import com.priralio.tanshu.bean.EventBusBean;
import com.priralio.tanshu.bean.response.BaseRes;
import com.priralio.tanshu.bean.response.FriendRes;
import com.priralio.tanshu.bean.response.FriendsRes;
import com.priralio.tanshu.http.ApiCallBack;
import com.priralio.tanshu.http.HttpHelper;
import com.priralio.tanshu.ui.adapter.GuanxinAdapter;
import com.priralio.tanshu.ui.dialog.ModifyNameDialogFragment;
import com.priralio.tanshu.ui.fragment.EntranceMineTab;
import com.priralio.tanshu.util.ProjectUtils;
import com.priralio.tanshu.util.UserManager;
import com.priralio.tanshu.window.CommonDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main screen: the care list tab, the mine tab and the SOS entry.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    private SwipeRefreshLayout srl_guanxin;
    private RecyclerView rv_guanxin;
    private View fl_mine;
    private TextView tv_tab_care, tv_tab_mine;
    /**
     * Holds the rows last passed to showList; getMySelf reads them back from here.
     */
    private GuanxinAdapter mAdapter;

    /**
     * CommonIntentService sends "contactService" when VIP polling gives up on a paid order: the
     * mine tab's payment-issue dialog tells the user.
     */
    private final BroadcastReceiver contactServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The message and the QQ number both come from stored config keys. The positive button
            // reopens the purchase screen.
            new CommonDialog(mActivity).setMessage(SPUtils.getInstance().getString("payment_callback_issue_text")).setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
                @Override
                public void onPositiveClick() {
                    startActivity(new Intent(mActivity, MoneyActivity.class));
                }

                @Override
                public void onNegtiveClick() {
                    // Puts the stored number on the clipboard under the label "qq" so the user can
                    // paste it into a QQ search.
                    ProjectUtils.clipTextData(Utils.getApp(), "qq", SPUtils.getInstance().getString("payment_callback_issue_qq"));
                    ToastUtils.showLong("复制成功，打开QQ粘贴搜索");
                }
            }).setPositive("继续解锁").setNegtive("复制QQ号").show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        srl_guanxin = findViewById(R.id.srl_guanxin);
        rv_guanxin = findViewById(R.id.rv_guanxin);
        fl_mine = findViewById(R.id.fl_mine);
        tv_tab_care = findViewById(R.id.tv_tab_care);
        tv_tab_mine = findViewById(R.id.tv_tab_mine);
        tv_tab_care.setOnClickListener(this);
        tv_tab_mine.setOnClickListener(this);
        findViewById(R.id.tv_sos).setOnClickListener(this);

        initAdapter();
        // Pull-to-refresh reuses getFriendList, and both its success and failure paths stop the
        // spinner.
        srl_guanxin.setOnRefreshListener(this::getFriendList);
        // A restored activity already has the fragment back in its container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_mine, new EntranceMineTab()).commit();
        }

        // Guidance is requested on every create; the VIP action starts only when a user is logged
        // in.
        CommonIntentService.startActionGetGuidance(this);
        if (UserManager.getInstance().isLogin()) {
            CommonIntentService.startActionVIP(this);
        }
        // Sticky: a "guanxiList" posted before this screen existed is delivered here too.
        EventBus.getDefault().register(this);
        IntentFilter filter = new IntentFilter("contactService");
        // On API 33 and up, the not-exported flag keeps the receiver to broadcasts from this app.
        // Older releases use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(contactServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(contactServiceReceiver, filter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also picks up login, binding and VIP changes made in other screens.
        getFriendList();
    }

    @Override
    protected void onDestroy() {
        // Both registrations from onCreate are removed before super, so no event or broadcast
        // reaches a destroyed activity.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(contactServiceReceiver);
        super.onDestroy();
    }

    private void initAdapter() {
        rv_guanxin.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new GuanxinAdapter(this);
        mAdapter.setData(new ArrayList<>());
        // The adapter's callback opens the rename dialog keyed by the tapped friend's refid.
        mAdapter.setCallBack(friendRes ->
                ModifyNameDialogFragment.newInstance(friendRes.getRefid()).show(getSupportFragmentManager(), "ModifyNameDialogFragment"));
        rv_guanxin.setAdapter(mAdapter);
        mAdapter.setFooterView(getFooterView());
    }

    private View getFooterView() {
        // Inflated against rv_guanxin but not attached, so it gets list layout params while the
        // adapter adds it itself.
        View footer = getLayoutInflater().inflate(R.layout.layout_guanxin_footer, rv_guanxin, false);
        EditText et_phone = footer.findViewById(R.id.et_phone);
        footer.findViewById(R.id.btn_invite).setOnClickListener(v -> {
            String phone = et_phone.getText().toString().trim();
            // Requires exactly eleven digits, because trim only strips the ends. "138 0000 0000"
            // and "+8613800000000" are both rejected before any login check.
            if (!phone.matches("\\d{11}")) {
                ToastUtils.showShort("请输入正确的手机号");
                return;
            }
            if (checkIsLogin(true)) {
                careRequest(phone);
            }
        });
        return footer;
    }

    private void careRequest(String phone) {
        Map<String, String> map = new HashMap<>();
        map.put("phone", phone);
        HttpHelper.getApiService().careRequest(map).enqueue(new ApiCallBack<BaseRes>() {
            @Override
            public void onSuccess(BaseRes baseRes) {
                // Shows the server's message and then reloads, so the newly cared-for person
                // appears.
                ToastUtils.showShort(baseRes.getMessage());
                getFriendList();
            }
        });
    }

    private void getFriendList() {
        // When logged out, the list is emptied without a request, which also ends a running
        // pull-to-refresh.
        if (!UserManager.getInstance().isLogin()) {
            showList(new ArrayList<>());
            return;
        }
        HttpHelper.getApiService().getFriendList().enqueue(new ApiCallBack<FriendsRes>() {
            @Override
            public void onSuccess(FriendsRes friendsRes) {
                // A null body and a null friends field both become an empty list, so the adapter
                // is never given null.
                List<FriendRes> friends = friendsRes == null ? null : friendsRes.getFriends();
                showList(friends == null ? new ArrayList<>() : friends);
            }

            @Override
            public void onFail(int code, String msg) {
                super.onFail(code, msg);
                // super.onFail keeps ApiCallBack's usual handling. The spinner is stopped here
                // because showList is not reached on failure.
                srl_guanxin.setRefreshing(false);
            }
        });
    }

    private void showList(List<FriendRes> list) {
        srl_guanxin.setRefreshing(false);
        mAdapter.setData(list);
        // Refreshes the whole list, since any row may have changed.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The caller's own row, the one without refid (the server sends it first), or null.
     */
    public FriendRes getMySelf() {
        // Scans the rows last shown and returns null when the list is empty or not loaded.
        List<FriendRes> data = mAdapter.getData();
        if (data != null) {
            for (FriendRes friendRes : data) {
                if (TextUtils.isEmpty(friendRes.getRefid())) {
                    return friendRes;
                }
            }
        }
        return null;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusBean bean) {
        // Other messages of the same event type are ignored.
        if ("guanxiList".equals(bean.getMessage())) {
            getFriendList();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_tab_care:
                selectTab(true);
                break;
            case R.id.tv_tab_mine:
                selectTab(false);
                break;
            case R.id.tv_sos:
                startActivity(new Intent(mActivity, SOSActivity.class));
                break;
        }
    }

    private void selectTab(boolean care) {
        // Both views stay in place and only their visibility changes, so the list and the mine
        // fragment keep their state across switches.
        srl_guanxin.setVisibility(care ? View.VISIBLE : View.GONE);
        fl_mine.setVisibility(care ? View.GONE : View.VISIBLE);
        // The selected label gets opaque ARGB 0xFF22BA88 and the other gets 0xFF999999.
        tv_tab_care.setTextColor(care ? 0xFF22BA88 : 0xFF999999);
        tv_tab_mine.setTextColor(care ? 0xFF999999 : 0xFF22BA88);
    }
}
