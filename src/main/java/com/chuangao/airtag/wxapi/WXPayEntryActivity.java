/*
 * Receives the result of a WeChat payment: handleIntent in onCreate or onNewIntent makes the SDK
 * call back onReq or onResp on this screen. In onResp, a successful pay response whose extData is
 * one of the two course tags posts a sticky "wechatpay" event. Any other successful payment marks
 * the user as temporary VIP, starts VIP polling and opens PaySuccessActivity. A failed payment
 * shows a toast and reports the error code. The screen finishes after every response of any type,
 * so it never stays on top.
 */
package com.chuangao.airtag.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chuangao.airtag.R;
import com.priralio.tanshu.CommonIntentService;
import com.priralio.tanshu.bean.EventBusBean;
import com.priralio.tanshu.ui.activity.PaySuccessActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * Invisible screen WeChat opens with the payment result; it finishes right after handling it.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Created in onCreate with the stored appid; onNewIntent reuses it, so onCreate must have run
     * first.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The appid was stored by WXUtils.payWechat when the payment started.
        api = WXAPIFactory.createWXAPI(this, SPUtils.getInstance().getString("wexin_appid"));
        // Dispatches the intent's payload to onReq or onResp of this activity.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest result when the running instance is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses are handled; any other type skips straight to finish.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // The cast holds because the type check above guarantees a pay response; extData
                // is matched against the value sent with the order (WXPayRes.extData).
                String extData = ((PayResp) resp).extData;
                if (TextUtils.equals(extData, "strategy001") || TextUtils.equals(extData, "loyalTest001")) {
                    // The course screens refresh their purchase state from this sticky event.
                    EventBus.getDefault().postSticky(new EventBusBean("wechatpay"));
                } else {
                    // VIP: counts as member until the polled config confirms it.
                    SPUtils.getInstance().put("temp_vip", true);
                    CommonIntentService.startActionPollingVip(this);
                    startActivity(new Intent(this, PaySuccessActivity.class));
                }
            } else {
                // Reached for any non-OK errCode, including a user cancel.
                ToastUtils.showLong(R.string.pay_fail_tip);
                // Passes the channel name and the numeric errCode as text.
                CommonIntentService.startActionPay(this, "wechatpay", String.valueOf(resp.errCode));
            }
        }
        finish();
    }
}
