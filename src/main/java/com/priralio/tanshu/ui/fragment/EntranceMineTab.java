/*
 * Drives the personal-centre tab: it inflates the layout, binds its views to one click listener
 * and fills the header and unlock panel from the user config cached in the UserManager singleton.
 * updateStatus is the single place that turns that cached config into UI text and visibility, and
 * it runs on every onResume and after every successful config refresh. Refreshes follow one chain:
 * a nickname change or an OK activity result leads to getMyCurrentConfig, which stores the server
 * config and then calls updateStatus. Most click branches also record the tap through
 * MobclickAgent and UACollector before or after navigating.
 */
package com.priralio.tanshu.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;
import com.priralio.tanshu.CommonIntentService;
import com.priralio.tanshu.R;
import com.priralio.tanshu.base.BaseActivity;
import com.priralio.tanshu.bean.UserActionReq;
import com.priralio.tanshu.bean.response.BaseRes;
import com.priralio.tanshu.bean.response.FriendRes;
import com.priralio.tanshu.bean.response.UserConfigInfo;
import com.priralio.tanshu.datepicker.DateFormatUtils;
import com.priralio.tanshu.http.ApiCallBack;
import com.priralio.tanshu.http.HttpHelper;
import com.priralio.tanshu.ui.activity.AddContactActivity;
import com.priralio.tanshu.ui.activity.FlbdActivity;
import com.priralio.tanshu.ui.activity.LocationSettingActivity;
import com.priralio.tanshu.ui.activity.MainActivity;
import com.priralio.tanshu.ui.activity.MoneyActivity;
import com.priralio.tanshu.ui.activity.MyMessageActivity;
import com.priralio.tanshu.ui.activity.SettingActivity;
import com.priralio.tanshu.ui.activity.TraceActivity;
import com.priralio.tanshu.ui.activity.WebViewActivity;
import com.priralio.tanshu.ui.activity.ZzcsActivity;
import com.priralio.tanshu.ui.dialog.ModifyNameDialogFragment;
import com.priralio.tanshu.ui.dialog.PermissionSettingDialogFragment;
import com.priralio.tanshu.ui.dialog.ShareDialogFragment;
import com.priralio.tanshu.util.ProjectUtils;
import com.priralio.tanshu.util.UACollector;
import com.priralio.tanshu.util.UserManager;
import com.priralio.tanshu.window.CommonDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 个人中心
 */
public class EntranceMineTab extends Fragment implements View.OnClickListener {

    /**
     * Inflated once in onCreateView; initView looks up all other view fields from it, so they stay
     * null until then.
     */
    private View mRootView;
    private TextView mNameView;
    private TextView mUseHelpView;
    private TextView mKefuView;
    private TextView mShareView;
    private TextView mGuijiView;
    private TextView mEmergyContactView;
    /**
     * Its visibility is decided in updateStatus on every refresh, by unlock state and a server
     * flag.
     */
    private LinearLayoutCompat ll_kefu;
    private Button btn_renewal;
    /**
     * tv_update_username shows either the saved nickname or a hint, and tv_lock/tv_lock_time show
     * the unlock state and expiry.
     */
    private TextView tv_lock, tv_lock_time, tv_permission_setting, tv_update_username;
    private ImageView iv_profile_picture;
    /**
     * Kept as plain View because these two are only used as click targets.
     */
    private View ll_flbd, ll_zzcs;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_me, container, false);
        // Must run before onResume, since updateStatus writes to the fields this fills.
        initView();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the cached config each time the tab becomes visible, so changes stored while
        // another screen was open show up here.
        updateStatus();
    }

    /**
     * Reads only the cached config and never hits the network, so it shows whatever
     * getMyCurrentConfig last stored.
     */
    public void updateStatus() {
        UserConfigInfo mUserConfigInfo = UserManager.getInstance().getUserConfigInfo();

        // All three conditions must hold; a logged-in non-visitor whose config is still null falls
        // through to the not-logged-in texts.
        if (UserManager.getInstance().isLogin() && !UserManager.getInstance().isVisitor() && mUserConfigInfo != null) {
            mNameView.setText(UserManager.getInstance().getPhone());
            tv_update_username.setText(getString(R.string.login_fix_name));
            String name = mUserConfigInfo.getName();
            // A name that is empty or looks like a mobile number keeps the default label, so a
            // phone number copied into the name field is not shown twice.
            if (!TextUtils.isEmpty(name) && !RegexUtils.isMobileSimple(name)) {
                tv_update_username.setText(name);
            }
        } else if (UserManager.getInstance().isVisitor()) {
            mNameView.setText("点击绑定手机号");
            tv_update_username.setText("绑定后获取更多服务");
        } else {
            mNameView.setText("点击登录");
            tv_update_username.setText("登录后获取更多服务");
        }
        // A format string with one placeholder, filled below with the expiry date.
        String my_unlock_time_out = getString(R.string.my_unlock_time_out);

        // Any vip_level above zero counts as unlocked; in that case the ll_kefu row is always
        // shown, whatever the server flag says.
        if (mUserConfigInfo != null && mUserConfigInfo.getVip_level() > 0) {
            ll_kefu.setVisibility(View.VISIBLE);
            btn_renewal.setText("续费");
            tv_lock.setText("功能已解锁");
            // The expiry timestamp is rendered with the yyyy-MM-dd pattern through
            // DateFormatUtils.
            tv_lock_time.setText(String.format(my_unlock_time_out, DateFormatUtils.long2Str(mUserConfigInfo.getVip_expired_at(), "yyyy-MM-dd")));
        } else {
            // Only the exact string "1" shows the row; null, "0" or any other value hides it with
            // GONE, so it takes no space.
            if (TextUtils.equals(UserManager.getInstance().getShow_customer_service(), "1")) {
                ll_kefu.setVisibility(View.VISIBLE);
            } else {
                ll_kefu.setVisibility(View.GONE);
            }
            btn_renewal.setText("解锁");
            tv_lock_time.setText("解锁使用更多功能");
            tv_lock.setText("功能未解锁");
        }
    }

    /**
     * The label changes at once, before the server confirms the new name.
     */
    public void modifyNickname(String nickname) {
        tv_update_username.setText(nickname);
        // If the request fails the label keeps the new name until the next updateStatus restores
        // the cached one.
        putUserCurrent(nickname);
    }

    private void putUserCurrent(String name) {
        // The request body carries the single key "name".
        Map<String, String> map = new HashMap<>();
        map.put("name", name);
        HttpHelper.getApiService().putUserCurrent(map).enqueue(new ApiCallBack<BaseRes>() {
            @Override
            public void onSuccess(BaseRes baseRes) {
                // Reloads the config so the cache and the label match what the server saved.
                getMyCurrentConfig();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked; any OK result refreshes the config, and the
        // MoneyActivity launches here use request code 0.
        if (UserManager.getInstance().isLogin() && resultCode == Activity.RESULT_OK) {
            getMyCurrentConfig();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; every id handled here is wired to this listener in
        // initView.
        switch (v.getId()) {
            case R.id.iv_setting:
                MobclickAgent.onEvent(getActivity(), "tab_three_setting");
                startActivity(new Intent(getActivity(), SettingActivity.class));
                // 用户行为收集
                UACollector.Companion.getInstance().sendUserAction(new UserActionReq.Data(System.currentTimeMillis(), "iv_setting_click", "iv_setting", "click", "mine_tab"));
                break;
            case R.id.line_kefu_tv:
                MobclickAgent.onEvent(getActivity(), "tab_three_customer_service");
                // 用户行为收集
                UACollector.Companion.getInstance().sendUserAction(new UserActionReq.Data(System.currentTimeMillis(), "customer_service_click", "customer_service", "click", "mine_tab"));
                goWeb("在线客服", SPUtils.getInstance().getString("onlineServiceUrl"));
                break;
            case R.id.use_help_tv:
                MobclickAgent.onEvent(getActivity(), "tab_three_tutorial");
                goWeb("使用教程", SPUtils.getInstance().getString("tutorialUrl"));
                // 用户行为收集
                UACollector.Companion.getInstance().sendUserAction(new UserActionReq.Data(System.currentTimeMillis(), "user_guide_click", "user_guide", "click", "mine_tab"));
                break;
            case R.id.btn_renewal:
                MobclickAgent.onEvent(getActivity(), "tab_three_unlock");
                // 用户行为收集
                UACollector.Companion.getInstance().sendUserAction(new UserActionReq.Data(System.currentTimeMillis(), "btn_unlock_click", "btn_unlock", "click", "mine_tab"));
                // The dialog path needs all four conditions: logged in, a cached config, vip_level
                // exactly 0 and the stored temp_vip flag true. Any other case opens MoneyActivity
                // directly.
                if (UserManager.getInstance().isLogin() && UserManager.getInstance().getUserConfigInfo() != null && UserManager.getInstance().getUserConfigInfo().getVip_level() == 0 && SPUtils.getInstance().getBoolean("temp_vip")) {
                    // Starts the VIP service action before the dialog appears, whichever button
                    // the user then picks.
                    CommonIntentService.startActionVIP(getActivity());
                    // The dialog message and the copied contact string both come from SPUtils
                    // keys, so their content depends on what was stored earlier.
                    new CommonDialog(getActivity()).setMessage(SPUtils.getInstance().getString("payment_callback_issue_text")).setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
                        @Override
                        public void onPositiveClick() {
                            // Started for a result so that a successful return reaches
                            // onActivityResult and refreshes the unlock state.
                            startActivityForResult(new Intent(getActivity(), MoneyActivity.class), 0);
                        }

                        @Override
                        public void onNegtiveClick() {
                            // Copies the stored contact string to the clipboard under the "qq"
                            // label and tells the user to paste it into QQ.
                            ProjectUtils.clipTextData(Utils.getApp(), "qq", SPUtils.getInstance().getString("payment_callback_issue_qq"));
                            ToastUtils.showLong("复制成功，打开QQ粘贴搜索");
                        }
                    }).setPositive("继续解锁").setNegtive("复制QQ号").show();
                } else {
                    startActivityForResult(new Intent(getActivity(), MoneyActivity.class), 0);
                }
                break;
            case R.id.mine_share_tv:
                MobclickAgent.onEvent(getActivity(), "tab_three_share");
                // 用户行为收集
                UACollector.Companion.getInstance().sendUserAction(new UserActionReq.Data(System.currentTimeMillis(), "share_click", "share", "click", "mine_tab"));
                ShareDialogFragment.newInstance().show(getChildFragmentManager(), "ShareDialogFragment");
                break;
            case R.id.mine_guiji_tv:
                // 用户行为收集
                UACollector.Companion.getInstance().sendUserAction(new UserActionReq.Data(System.currentTimeMillis(), "my_trace_click", "my_trace", "click", "mine_tab"));
                MobclickAgent.onEvent(getActivity(), "tab_three_trace");
                Intent intent = new Intent(getActivity(), TraceActivity.class);
                // The last location comes from the host activity's own entry; when it is null the
                // trace screen is opened without the "geo" extra.
                FriendRes friendRes = ((MainActivity) getActivity()).getMySelf();
                if (friendRes != null)
                    intent.putExtra("geo", friendRes.getLast_geo());
                startActivity(intent);
                break;
            case R.id.iv_msg:
                // The tap is recorded below whether or not the login check passes.
                if (((BaseActivity) requireActivity()).checkIsLogin(true)) {
                    MobclickAgent.onEvent(getActivity(), "tab_three_msg");
                    // 跳转消息通知页面
                    startActivity(new Intent(getActivity(), MyMessageActivity.class));
                }
                // 用户行为收集
                UACollector.Companion.getInstance().sendUserAction(new UserActionReq.Data(System.currentTimeMillis(), "iv_msg_click", "iv_msg", "click", "mine_tab"));
                break;
            case R.id.jingji_contact_tv:
                MobclickAgent.onEvent(getActivity(), "tab_three_contact");
                // 用户行为收集
                UACollector.Companion.getInstance().sendUserAction(new UserActionReq.Data(System.currentTimeMillis(), "emergency_contact_click", "emergency_contact", "click", "mine_tab"));
                // The tap is recorded before the login check, so failed attempts are counted too.
                if (((BaseActivity) requireActivity()).checkIsLogin(true)) {
                    startActivity(new Intent(getActivity(), AddContactActivity.class));
                }
                break;
            // The avatar, the nickname and the name hint share one action: opening the rename
            // dialog.
            case R.id.iv_profile_picture:
            case R.id.tv_nickname:
            case R.id.tv_update_username:
                // Visitors get an extra bind_phone record, since for them this tap leads toward
                // phone binding.
                if (UserManager.getInstance().isVisitor()) {
                    UACollector.Companion.getInstance().sendUserAction(new UserActionReq.Data(System.currentTimeMillis(), "bind_phone_click", "bind_phone", "click", "mine_tab"));
                }
                MobclickAgent.onEvent(getActivity(), "tab_three_modify_name");
                // The dialog opens only when checkLoginAndBound(false) passes, and it starts with
                // an empty name.
                if (((BaseActivity) requireActivity()).checkLoginAndBound(false)) {
                    ModifyNameDialogFragment.newInstance("").show(getChildFragmentManager(), "ModifyNameDialogFragment");
                }
                break;
            case R.id.tv_location_setting:
                // 用户行为收集
                UACollector.Companion.getInstance().sendUserAction(new UserActionReq.Data(System.currentTimeMillis(), "location_permission_setting_click", "location_permission_setting", "click", "mine_tab"));
                MobclickAgent.onEvent(getActivity(), "tab_three_location_setting");
                startActivity(new Intent(getActivity(), LocationSettingActivity.class));
                break;
            case R.id.tv_setting_course:
                // 用户行为收集
                UACollector.Companion.getInstance().sendUserAction(new UserActionReq.Data(System.currentTimeMillis(), "setting_guide_click", "setting_guide", "click", "mine_tab"));
                MobclickAgent.onEvent(getActivity(), "tab_three_setting_course");
                // The hard-coded URL is used only when the setting_guide_url key has no stored
                // value.
                goWeb(getString(R.string.setting_course), SPUtils.getInstance().getString("setting_guide_url", "https://h5.app.example/mobile-setting"));
                break;
            case R.id.tv_permission_setting:
                PermissionSettingDialogFragment.newInstance().show(getChildFragmentManager(), "PermissionSettingDialogFragment");
                // 用户行为收集
                UACollector.Companion.getInstance().sendUserAction(new UserActionReq.Data(System.currentTimeMillis(), "permission_setting_click", "permission_setting", "click", "mine_tab"));
                break;
            // This case and the next only navigate and record no analytics.
            case R.id.ll_zzcs:
                startActivity(new Intent(requireActivity(), ZzcsActivity.class));
                break;
            case R.id.ll_flbd:
                startActivity(new Intent(requireActivity(), FlbdActivity.class));
                break;
        }
    }

    /**
     * WebViewActivity reads the page address from extra_url and its title from extra_title.
     */
    private void goWeb(String title, String url) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_title", title);
        startActivity(intent);
    }

    private void initView() {
        // Lookups run against mRootView, so this must be called after inflation.
        ll_flbd = mRootView.findViewById(R.id.ll_flbd);
        ll_zzcs = mRootView.findViewById(R.id.ll_zzcs);
        ll_kefu = mRootView.findViewById(R.id.ll_kefu);

        tv_permission_setting = mRootView.findViewById(R.id.tv_permission_setting);
        tv_update_username = mRootView.findViewById(R.id.tv_update_username);
        btn_renewal = mRootView.findViewById(R.id.btn_renewal);
        // 昵称
        mNameView = mRootView.findViewById(R.id.tv_nickname);
        // 使用帮助
        mUseHelpView = mRootView.findViewById(R.id.use_help_tv);
        // 在线客服
        mKefuView = mRootView.findViewById(R.id.line_kefu_tv);
        // 分享
        mShareView = mRootView.findViewById(R.id.mine_share_tv);
        // 我的轨迹
        mGuijiView = mRootView.findViewById(R.id.mine_guiji_tv);
        // 紧急联系人
        mEmergyContactView = mRootView.findViewById(R.id.jingji_contact_tv);
        tv_lock = mRootView.findViewById(R.id.tv_lock);
        tv_lock_time = mRootView.findViewById(R.id.tv_lock_time);
        iv_profile_picture = mRootView.findViewById(R.id.iv_profile_picture);

        // Views without fields are looked up and wired in one step, since nothing else in this
        // class touches them.
        mRootView.findViewById(R.id.iv_setting).setOnClickListener(this);
        mUseHelpView.setOnClickListener(this);
        mNameView.setOnClickListener(this);
        tv_update_username.setOnClickListener(this);
        iv_profile_picture.setOnClickListener(this);
        mKefuView.setOnClickListener(this);
        mShareView.setOnClickListener(this);
        btn_renewal.setOnClickListener(this);
        mGuijiView.setOnClickListener(this);
        mRootView.findViewById(R.id.iv_msg).setOnClickListener(this);
        mEmergyContactView.setOnClickListener(this);
        mRootView.findViewById(R.id.tv_location_setting).setOnClickListener(this);
        mRootView.findViewById(R.id.tv_setting_course).setOnClickListener(this);
        tv_permission_setting.setOnClickListener(this);
        ll_zzcs.setOnClickListener(this);
        ll_flbd.setOnClickListener(this);
    }

    /**
     * Only onSuccess is overridden here, so a failed request leaves the cached config and the UI
     * as they were.
     */
    private void getMyCurrentConfig() {
        HttpHelper.getApiService().getMyCurrentConfig().enqueue(new ApiCallBack<UserConfigInfo>() {
            @Override
            public void onSuccess(UserConfigInfo userConfigInfo) {
                // A null response leaves the previous cached config and the current UI unchanged.
                // A detached tab only stores the config; onResume shows it.
                if (userConfigInfo != null) {
                    // Stored before updateStatus runs, because updateStatus reads the config back
                    // from UserManager rather than from the response.
                    UserManager.getInstance().setUserConfigInfo(userConfigInfo);
                    if (isAdded()) {
                        updateStatus();
                    }
                }
            }
        });
    }
}
