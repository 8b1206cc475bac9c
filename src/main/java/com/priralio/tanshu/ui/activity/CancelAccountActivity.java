/*
 * Shows the account-deletion page, whose tip text can be replaced by a value stored in SPUtils.
 * The continue button returns to MainActivity. The delete link opens a CommonDialog whose negative
 * button carries the confirm label and starts cancelAccount, while its positive button only logs
 * the choice. cancelAccount sends a LoginReq of device identifiers and, on success, shows the
 * server message, logs out through UserManager and opens MainActivity before finishing.
 */
package com.priralio.tanshu.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.priralio.tanshu.R;
import com.priralio.tanshu.base.BaseActivity;
import com.priralio.tanshu.bean.reqest.LoginReq;
import com.priralio.tanshu.bean.response.BaseRes;
import com.priralio.tanshu.http.ApiCallBack;
import com.priralio.tanshu.http.HttpHelper;
import com.priralio.tanshu.util.LoadDialogUtils;
import com.priralio.tanshu.util.ProjectUtils;
import com.priralio.tanshu.util.UserManager;
import com.priralio.tanshu.window.CommonDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class CancelAccountActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_tip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_account);
        MobclickAgent.onEvent(mActivity, "cancel_account_page");
        RelativeLayout toolbar = findViewById(com.chuangao.airtag.R.id.toolbar);
        tv_tip = findViewById(R.id.tv_tip);
        initToolBar(toolbar, "注销账号");
        // The stored text wins; the string resource is used only when that key is absent.
        tv_tip.setText(SPUtils.getInstance().getString("delete_account_tips_text", getString(R.string.cancel_accout_tip1)));
        findViewById(R.id.tv_cancel_account).setOnClickListener(this);
        findViewById(R.id.btn_continue_use).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_continue_use:
                MobclickAgent.onEvent(mActivity, "cancel_account_continue_use");
                startActivity(new Intent(mActivity, MainActivity.class));
                finish();
                break;
            case R.id.tv_cancel_account:
                // A new map is made for each dialog, so each logged event carries only that
                // dialog's click entry.
                Map<String, Object> map = new HashMap<>();
                new CommonDialog(mActivity).setTitle("提示")
                        .setNegtive(getString(R.string.confirm_cancel_accout))
                        .setPositive(getString(R.string.continue_to_use))
                        .setMessage(SPUtils.getInstance().getString("delete_account_warning_text", getString(R.string.delete_account_warning_text)))
                        .setNegtiveBnColor(ContextCompat.getColor(mActivity, R.color.fffe386b))
                        .setPositiveBnColor(ContextCompat.getColor(mActivity, R.color.colorPrimary))
                        .setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
                            @Override
                            public void onPositiveClick() {
                                // The positive button carries the continue-to-use label, so this
                                // path only records the choice and sends no request.
                                map.put("click", "negtive");
                                MobclickAgent.onEventObject(mActivity, "cancel_account", map);
                            }

                            @Override
                            public void onNegtiveClick() {
                                map.put("click", "positive");
                                MobclickAgent.onEventObject(mActivity, "cancel_account", map);
                                // The deletion request starts only from this button, which carries
                                // the confirm label.
                                cancelAccount();
                            }
                        })
                        .show();
                break;
        }
    }

    /**
     * Fills a LoginReq with device identifiers, channel and the stored oaid but no phone or code,
     * and posts it to the cancel-account call behind a loading dialog.
     */
    private void cancelAccount() {
        LoadDialogUtils.showLoadingDialog(this, "注销中");
        LoginReq loginReq = new LoginReq();
        loginReq.setAndroidid(ProjectUtils.getAndroidId(getApplicationContext()));
        loginReq.setChannel(UserManager.getInstance().getChannel());
        loginReq.setDefault_imei(ProjectUtils.getDefaultIMEI(getApplicationContext()));
        loginReq.setImei(ProjectUtils.getIMEI(getApplicationContext()));
        loginReq.setIp(ProjectUtils.getIPAddress(getApplicationContext()));
        loginReq.setMac(ProjectUtils.macAddress());
        loginReq.setOaid(SPUtils.getInstance().getString("oaid"));
        loginReq.setUa(ProjectUtils.getUserAgent(getApplicationContext()));
        HttpHelper.getApiService().cancelAccount(loginReq)
                .enqueue(new ApiCallBack<BaseRes>() {
                    @Override
                    public void onSuccess(BaseRes baseRes) {
                        LoadDialogUtils.closeDialog();
                        ToastUtils.showLong(baseRes.getMessage());
                        // logout runs before MainActivity is started, so the new screen opens
                        // after the local session has been cleared.
                        UserManager.getInstance().logout();
                        startActivity(new Intent(mActivity, MainActivity.class));
                        finish();
                    }

                    @Override
                    public void onFail(int code, String message) {
                        super.onFail(code, message);
                        // On failure only the dialog closes; the user stays on this page and can
                        // confirm again.
                        LoadDialogUtils.closeDialog();
                    }
                });
    }
}
