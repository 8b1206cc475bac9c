/*
 * Builds the settings screen, whose rows open the about page, three agreement pages, account
 * cancellation and logout. Each agreement row reads its URL from SharedPreferences under its own
 * key, falls back to a built-in default, and passes a title and URL to goWeb. The cancel-account
 * and logout rows take their visibility from the login state, read once in onCreate. Logout runs
 * through a confirmation dialog into logoutEvent. That method tags the push device, clears the
 * stored token and user state, then performs a visitor login. Afterwards it always returns to
 * MainActivity and closes this screen.
 */
package com.priralio.tanshu.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.priralio.tanshu.R;
import com.priralio.tanshu.base.BaseActivity;
import com.priralio.tanshu.bean.response.LoginRes;
import com.priralio.tanshu.util.UserManager;
import com.priralio.tanshu.window.CommonDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class SettingActivity extends BaseActivity {
    private static final String TAG = "SettingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Logs a "setting" analytics event each time onCreate runs, which includes a recreation of
        // the activity.
        MobclickAgent.onEvent(mActivity, "setting");

        RelativeLayout toolbar = findViewById(com.chuangao.airtag.R.id.toolbar);
        initToolBar(toolbar, "设置");
        findViewById(R.id.tv_about_tanshu).setOnClickListener(v -> {
            startActivity(new Intent(SettingActivity.this, AboutActivity.class));
        });
        findViewById(R.id.tv_privacy_agreement).setOnClickListener(v -> {
            String title = "隐私政策";
            // A stored value under "url_privacy_agreement" overrides the built-in default, which
            // is used only when the key is absent; the two agreement rows below follow the same
            // pattern with their own keys.
            String url = SPUtils.getInstance().getString("url_privacy_agreement", "https://download.app.example/agreements/privacy_agreement_ca.html");
            goWeb(title, url);
        });

        findViewById(R.id.tv_private_protocal).setOnClickListener(v -> {
            String title = "用户协议";
            String url = SPUtils.getInstance().getString("url_private_protocal", "https://download.app.example/agreements/private_protocal_ca.html");
            goWeb(title, url);
        });

        findViewById(R.id.tv_membership_protocal).setOnClickListener(v -> {
            String title = "付费会员服务协议";
            String url = SPUtils.getInstance().getString("url_membership_protocal", "https://download.app.example/agreements/membership_protocal_ca.html");
            goWeb(title, url);
        });

        TextView tv_cancel_account = findViewById(R.id.tv_cancel_account);
        tv_cancel_account.setOnClickListener(v -> {
            startActivity(new Intent(mActivity, CancelAccountActivity.class));
        });
        // This check only switches the row to visible, so when not logged in the row keeps the
        // visibility set in the layout.
        if (UserManager.getInstance().isLogin()) {
            tv_cancel_account.setVisibility(View.VISIBLE);
        }

        TextView tv_logout = findViewById(R.id.tv_logout);
        tv_logout.setOnClickListener(v -> {
            MobclickAgent.onEvent(mActivity, "logout");
            showAlert(SettingActivity.this);
        });
        // Logout is offered only to logged-in accounts that are not visitors; visitors and
        // logged-out users get the row removed with GONE.
        if (UserManager.getInstance().isLogin() && !UserManager.getInstance().isVisitor()) {
            tv_logout.setVisibility(View.VISIBLE);
        } else {
            tv_logout.setVisibility(View.GONE);
        }
    }

    private void showAlert(Context context) {
        // Only the positive button does anything here: it calls logoutEvent, while the negative
        // callback is left empty.
        new CommonDialog(context).setMessage(getString(R.string.logout_tip))
                .setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
                    @Override
                    public void onPositiveClick() {
                        logoutEvent();
                    }

                    @Override
                    public void onNegtiveClick() {

                    }
                }).setPositive("退出登录").setNegtive("取消").setTitle("提示").show();
    }

    private void logoutEvent() {
        // Adds a "logout" tag to this device in the push service; the result callback ignores
        // success and failure, so the logout below continues either way.
        PushAgent.getInstance(Utils.getApp()).getTagManager().addTags((isSuccess, result) -> {
        }, "logout");

        // The token and the UserManager state are cleared before the visitor login, so the new
        // visitor session starts with no account logged in.
        SPUtils.getInstance().remove("flag_token");
        UserManager.getInstance().logout();
        // The success and failure callbacks do the same thing, so confirming logout always opens
        // MainActivity and finishes settings, even if the visitor login fails.
        super.visitorLogin(false, new VisitorLoginCallback() {
            @Override
            public void onSuccess(LoginRes loginRes) {
                startActivity(new Intent(mActivity, MainActivity.class));
                finish();
            }

            @Override
            public void onFail(int failCode, String msg) {
                startActivity(new Intent(mActivity, MainActivity.class));
                finish();
            }
        });
    }
}
