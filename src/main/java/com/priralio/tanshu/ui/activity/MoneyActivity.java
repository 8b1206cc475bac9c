/*
 * Fills the purchase screen with four stored texts. On pay, it sends a logged-out user to
 * BindActivity, or otherwise fetches the REST meta list to find the allowed pay types. One type
 * pays at once, while several open PayTypeDialogFragment. The WeChat and Alipay paths both create
 * a "vip" order on the server and store its order refid in UserManager before handing off to the
 * SDK. Only the Alipay result is handled in this screen: success marks a temporary VIP and starts
 * polling, and failure reports the status.
 */
package com.priralio.tanshu.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.priralio.tanshu.CommonIntentService;
import com.priralio.tanshu.R;
import com.priralio.tanshu.base.BaseActivity;
import com.priralio.tanshu.bean.response.AlipayRes;
import com.priralio.tanshu.bean.response.UploadConfigRes;
import com.priralio.tanshu.bean.response.WXPayRes;
import com.priralio.tanshu.http.ApiCallBack;
import com.priralio.tanshu.http.HttpHelper;
import com.priralio.tanshu.ui.dialog.PayTypeDialogFragment;
import com.priralio.tanshu.util.LoadDialogUtils;
import com.priralio.tanshu.util.PayResult;
import com.priralio.tanshu.util.UserManager;
import com.priralio.tanshu.util.WXUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;

/**
 * 开通会员: shows the stored vip texts and buys the "vip" service.
 */
public class MoneyActivity extends BaseActivity {

    private static final int REQUEST_LOGIN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money);
        RelativeLayout toolbar = findViewById(com.chuangao.airtag.R.id.toolbar);
        initToolBar(toolbar, "开通会员");

        SPUtils sp = SPUtils.getInstance();
        ((TextView) findViewById(R.id.tv_vip_title)).setText(sp.getString("vip_title"));
        ((TextView) findViewById(R.id.tv_vip_subtitle)).setText(sp.getString("vip_subtitle"));
        ((TextView) findViewById(R.id.tv_vip_desc)).setText(sp.getString("vip_desc"));
        ((TextView) findViewById(R.id.tv_vip_footer)).setText(sp.getString("vip_footer"));

        findViewById(R.id.btn_pay).setOnClickListener(v -> {
            if (UserManager.getInstance().isLogin()) {
                getPayListInfo();
            } else {
                // The login result needs no handling: this screen stays so the user can tap pay.
                Intent intent = new Intent(mActivity, BindActivity.class);
                intent.putExtra("isFromMoneyActivity", true);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
        });
    }

    private void getPayListInfo() {
        LoadDialogUtils.showLoadingDialog(this, "加载中");
        Call<ArrayList<UploadConfigRes>> call = HttpHelper.getApiService().getRestMeta();
        // Passed to addCall before enqueue so the activity keeps hold of the pending call.
        addCall(call);
        call.enqueue(new ApiCallBack<ArrayList<UploadConfigRes>>() {
            @Override
            public void onSuccess(ArrayList<UploadConfigRes> datas) {
                LoadDialogUtils.closeDialog();
                // Only the first "v2_available_paytype" entry is used.
                for (UploadConfigRes data : datas) {
                    if (TextUtils.equals(data.getKey(), "v2_available_paytype")) {
                        String value = data.getValue();
                        // A value such as "wechatpay,alipay" splits into two parts and opens the
                        // chooser, while "alipay" alone pays directly. An empty value splits into
                        // one empty string, which startPay ignores.
                        String[] split = value.split(",");
                        if (split.length == 1) {
                            startPay(split[0]);
                        } else {
                            // The dialog receives the raw comma list and the entry's trimmed
                            // default type.
                            PayTypeDialogFragment.newInstance(value, data.getExtra().getDefaultX().trim())
                                    .show(getSupportFragmentManager(), "PayTypeDialogFragment");
                        }
                        // If no entry has this key, nothing happens after the loading dialog
                        // closes.
                        break;
                    }
                }
            }

            @Override
            public void onFail(int code, String msg) {
                super.onFail(code, msg);
                LoadDialogUtils.closeDialog();
            }
        });
    }

    /**
     * Unknown types are ignored.
     */
    public void startPay(String payType) {
        // "wechatpay" and "weapp" share the WeChat path and send the same request.
        switch (payType) {
            case "wechatpay":
            case "weapp":
                requestPayByWX();
                break;
            case "alipay":
                requestPayByAli();
                break;
            default:
                break;
        }
    }

    private void requestPayByWX() {
        LoadDialogUtils.showLoadingDialog(this);
        Map<String, Object> params = new HashMap<>();
        // serviceRefid "vip" names what is bought; the server answers with the order to pay.
        params.put("serviceRefid", "vip");
        HttpHelper.getApiService().wechatpay(params).enqueue(new ApiCallBack<WXPayRes>() {
            @Override
            public void onSuccess(WXPayRes res) {
                LoadDialogUtils.closeDialog();
                // The order refid is stored in UserManager before the SDK hands off, so it is
                // already set when any result comes back.
                UserManager.getInstance().setOrder_refid(res.getOrder_refid());
                // WXPayEntryActivity treats this ext data as a VIP purchase.
                res.setExtData("vip");
                WXUtils.payWechat(getApplicationContext(), res);
            }

            @Override
            public void onFail(int code, String msg) {
                LoadDialogUtils.closeDialog();
                super.onFail(code, msg);
            }
        });
    }

    private void requestPayByAli() {
        LoadDialogUtils.showLoadingDialog(this);
        Map<String, Object> params = new HashMap<>();
        params.put("serviceRefid", "vip");
        HttpHelper.getApiService().alipay(params).enqueue(new ApiCallBack<AlipayRes>() {
            @Override
            public void onSuccess(AlipayRes res) {
                LoadDialogUtils.closeDialog();
                // Same order bookkeeping as the WeChat path; then the server's order string goes
                // to Alipay.
                UserManager.getInstance().setOrder_refid(res.getOrder_refid());
                excutePayByAli(res.getOrderString());
            }

            @Override
            public void onFail(int code, String msg) {
                super.onFail(code, msg);
                LoadDialogUtils.closeDialog();
            }
        });
    }

    private void excutePayByAli(String orderInfo) {
        // payV2 blocks until the user leaves Alipay, so it runs off the main thread.
        new Thread(() -> {
            // true lets the Alipay SDK show its own loading indicator.
            Map<String, String> result = new PayTask(MoneyActivity.this).payV2(orderInfo, true);
            // The result map is handled back on the main thread, where the toasts and activity
            // starts run.
            runOnUiThread(() -> handleAliResult(result));
        }).start();
    }

    private void handleAliResult(Map<String, String> result) {
        // PayResult pulls resultStatus out of the SDK's map. In Alipay's result codes only "9000"
        // means paid.
        String resultStatus = new PayResult(result).getResultStatus();
        if (TextUtils.equals(resultStatus, "9000")) {
            ToastUtils.showLong(R.string.pay_suc_tip);
            // Counts as VIP until the polled config confirms it.
            SPUtils.getInstance().put("temp_vip", true);
            // Polling confirms VIP in the background. This screen then closes with RESULT_OK,
            // leaving the success page in front.
            CommonIntentService.startActionPollingVip(this);
            startActivity(new Intent(mActivity, PaySuccessActivity.class));
            setResult(RESULT_OK);
            finish();
        } else {
            ToastUtils.showLong(R.string.pay_fail_tip);
            // Any other status, a cancel included, is passed with the pay type to
            // CommonIntentService.
            CommonIntentService.startActionPay(this, "alipay", resultStatus);
        }
    }
}
