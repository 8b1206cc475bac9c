/*
 * Shown after a payment: it records an analytics event, tags the push device with "purchased", and
 * gives the button one of two roles depending on whether the user has a phone number. It then
 * fetches the current user config behind a loading dialog, stores it in UserManager and writes the
 * VIP expiry date as yyyy-MM-dd into the description.
 */
package com.priralio.tanshu.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.Utils;
import com.priralio.tanshu.R;
import com.priralio.tanshu.base.BaseActivity;
import com.priralio.tanshu.bean.response.UserConfigInfo;
import com.priralio.tanshu.datepicker.DateFormatUtils;
import com.priralio.tanshu.http.ApiCallBack;
import com.priralio.tanshu.http.HttpHelper;
import com.priralio.tanshu.util.LoadDialogUtils;
import com.priralio.tanshu.util.UserManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.Locale;

/**
 * 支付成功Activity
 */
public class PaySuccessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_success);
        MobclickAgent.onEvent(mActivity, "pay_success");
        RelativeLayout toolbar = findViewById(com.chuangao.airtag.R.id.toolbar);
        initToolBar(toolbar, "支付成功");

        Button btnDone = findViewById(R.id.btn_done);
        // The phone is checked once at creation, so the button's label and action stay as set here
        // while the screen is open.
        if (TextUtils.isEmpty(UserManager.getInstance().getPhone())) {
            btnDone.setText("绑定手机号");
            btnDone.setOnClickListener(v -> oneButtonBind());
        } else {
            btnDone.setText(getString(R.string.done));
            btnDone.setOnClickListener(v -> finish());
        }
        // The tag callback is empty, so the outcome of adding the tag is not acted on.
        PushAgent.getInstance(Utils.getApp()).getTagManager().addTags((isSuccess, result) -> {
        }, "purchased");
        getMyConfig();
    }

    private void getMyConfig() {
        LoadDialogUtils.showLoadingDialog(mActivity);
        HttpHelper.getApiService().getMyCurrentConfig().enqueue(new ApiCallBack<UserConfigInfo>() {
            @Override
            public void onSuccess(UserConfigInfo userConfigInfo) {
                // The loading dialog is closed in both callbacks so it does not stay up after the
                // request ends.
                LoadDialogUtils.closeDialog();
                // A null body leaves the description text as the layout defines it.
                if (userConfigInfo != null) {
                    UserManager.getInstance().setUserConfigInfo(userConfigInfo);
                    TextView tv_des = findViewById(R.id.tv_des);
                    String s = DateFormatUtils.long2Str(userConfigInfo.getVip_expired_at(), "yyyy-MM-dd");
                    tv_des.setText(String.format(Locale.getDefault(), "当前会员日期截止至%s", s));
                }
            }

            @Override
            public void onFail(int code, String msg) {
                super.onFail(code, msg);
                LoadDialogUtils.closeDialog();
            }
        });
    }
}
