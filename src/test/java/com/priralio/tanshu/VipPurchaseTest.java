/*
 * Covers buying membership from MoneyActivity: signing in as a visitor or by SMS code, choosing a
 * pay type, returning the answer from WeChat or Alipay, and the polling that confirms payment. The
 * helpers drive the login screen, the pay-type dialog and WeChat's reply the way a user and the
 * WeChat app would. Login, order creation and payment checks finish on background threads, so each
 * step waits with waitFor on UserManager, SPUtils or the test server's state and log. The second
 * test swaps the pay-type meta entry and restores it in finally.
 */
package com.priralio.tanshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.SPUtils;
import com.chuangao.airtag.wxapi.WXPayEntryActivity;
import com.priralio.tanshu.base.BaseActivity;
import com.priralio.tanshu.bean.response.LoginRes;
import com.priralio.tanshu.ui.activity.BindActivity;
import com.priralio.tanshu.ui.activity.MoneyActivity;
import com.priralio.tanshu.ui.activity.PaySuccessActivity;
import com.priralio.tanshu.util.UserManager;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VipPurchaseTest extends AppTestBase {

    /** Logs in through the login screen by SMS code; the screen closes. */
    static void loginThrough(BindActivity bind, String phone) {
        // The earlier code is kept so the wait below only ends on a code sent by this request, not
        // one left from an earlier login with the same phone.
        String oldCode = server.smsCode(phone);
        ((EditText) bind.findViewById(R.id.login_phone_et)).setText(phone);
        bind.findViewById(R.id.sms_send_tv).performClick();
        waitFor(() -> server.smsCode(phone) != null && !server.smsCode(phone).equals(oldCode));
        ((EditText) bind.findViewById(R.id.login_pass_et)).setText(server.smsCode(phone));
        ((CheckBox) bind.findViewById(R.id.login_user_about)).setChecked(true);
        bind.findViewById(R.id.login_btn).performClick();
        // Waits for the screen to close and for the user config to be loaded, since later steps
        // read that config.
        waitFor(() -> bind.isFinishing() && UserManager.getInstance().getUserConfigInfo() != null);
    }

    /** Confirms the pay type dialog with the type it checked; returns that type. */
    static String confirmPayType(FragmentActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PayTypeDialogFragment");
        RadioGroup group = dialog.requireView().findViewById(R.id.rg_pay_type);
        // The type is the checked radio button's tag, so the result is whichever type the dialog
        // pre-checked.
        String type = (String) group.findViewById(group.getCheckedRadioButtonId()).getTag();
        dialog.requireView().findViewById(R.id.btn_confirm).performClick();
        return type;
    }

    /** WeChat's answer, sent the way the WeChat app sends it, handled by WXPayEntryActivity. */
    static void wechatAnswers(int errCode, String extData) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.extData = extData;
        Bundle bundle = new Bundle();
        // Writes the response fields into the bundle that WXPayEntryActivity reads back.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.chuangao.airtag";
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // send must report delivery before the started entry activity is looked for.
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        // The entry activity handles the answer and finishes at once.
        assertTrue(startNext(WXPayEntryActivity.class).isFinishing());
    }

    @Test
    public void visitorPaysByWechatAndPollingConfirmsMembership() {
        loadMeta();
        MoneyActivity money = Robolectric.buildActivity(MoneyActivity.class).setup().get();
        String texts = visibleTexts(money.getWindow().getDecorView());
        assertTrue(texts, texts.contains("解锁全部守护功能") && texts.contains("会员有效期一年，到期后不自动续费"));
        Settings.Secure.putString(money.getContentResolver(), Settings.Secure.ANDROID_ID, "a0d6001");
        // The callbacks stay empty; the wait below watches UserManager instead.
        money.visitorLogin(false, new BaseActivity.VisitorLoginCallback() {
            public void onSuccess(LoginRes res) {
            }

            public void onFail(int code, String msg) {
            }
        });
        waitFor(() -> UserManager.getInstance().getUserConfigInfo() != null);

        money.findViewById(R.id.btn_pay).performClick();
        waitFor(() -> money.getSupportFragmentManager().findFragmentByTag("PayTypeDialogFragment") != null);
        // With the default meta, the dialog checks wechatpay.
        assertEquals("wechatpay", confirmPayType(money));
        waitFor(() -> UserManager.getInstance().getOrder_refid() != null);
        String order = UserManager.getInstance().getOrder_refid();
        // The server's log ties the new order to the vip service, WeChat Pay and the visitor's
        // refId.
        assertTrue(server.log().contains("Order " + order + " created: vip via wechatpay by " + UserManager.getInstance().getRefId()));
        // Creating the order stores the WeChat app id the server returned.
        assertEquals("wx0000stubappid00", SPUtils.getInstance().getString("wexin_appid"));

        wechatAnswers(0, "vip");
        // WeChat's success answer only sets temp_vip and opens the success screen; membership
        // itself waits for the server.
        assertTrue(SPUtils.getInstance().getBoolean("temp_vip"));
        PaySuccessActivity success = startNext(PaySuccessActivity.class);
        TextView des = success.findViewById(R.id.tv_des);
        waitFor(() -> des.getText().toString().startsWith("当前会员日期截止至"));
        TextView done = success.findViewById(R.id.btn_done);
        // A visitor's done button offers to bind a phone number.
        assertEquals("绑定手机号", done.getText().toString());
        done.performClick();
        waitFor(() -> shadowOf(success).peekNextStartedActivity() != null);
        Intent toBind = shadowOf(success).getNextStartedActivity();
        assertEquals(BindActivity.class.getName(), toBind.getComponent().getClassName());

        // Runs the services queued by the payment flow before the order is paid, so temp_vip stays
        // set until the next poll.
        runStartedServices();
        server.markPaid(order);
        assertTrue(SPUtils.getInstance().getBoolean("temp_vip"));
        // 1.5 s of app time lets the poll timer fire against the now paid order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitFor(() -> !SPUtils.getInstance().getBoolean("temp_vip"));
        assertTrue(UserManager.getInstance().isVip());

        // Binding a phone keeps the visitor's account and so its membership.
        String visitor = UserManager.getInstance().getRefId();
        loginThrough(Robolectric.buildActivity(BindActivity.class, toBind).setup().get(), "13800006001");
        assertEquals(visitor, UserManager.getInstance().getRefId());
        // The phone is attached to the visitor's account rather than a new one.
        assertEquals(visitor, server.refidOf("13800006001"));
    }

    @Test
    public void payingNeedsLoginThenOffersTheServersPayTypes() throws Exception {
        // The default is padded with spaces so the chooser must trim it to match alipay.
        String old = server.putMeta("{\"key\":\"v2_available_paytype\",\"value\":\"wechatpay,alipay\",\"extra\":{\"default\":\" alipay \"}}");
        try {
            MoneyActivity money = Robolectric.buildActivity(MoneyActivity.class).setup().get();
            money.findViewById(R.id.btn_pay).performClick();
            ShadowActivity.IntentForResult forLogin = shadowOf(money).getNextStartedActivityForResult();
            // Without a login the pay button opens BindActivity for a result, flagged as coming
            // from the pay screen.
            assertTrue(forLogin.intent.getBooleanExtra("isFromMoneyActivity", false));
            BindActivity bind = Robolectric.buildActivity(BindActivity.class, forLogin.intent).setup().get();
            loginThrough(bind, "13800006002");
            assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());

            // Several types: the chooser checks the trimmed default, and its choice pays.
            money.findViewById(R.id.btn_pay).performClick();
            waitFor(() -> money.getSupportFragmentManager().findFragmentByTag("PayTypeDialogFragment") != null);
            assertEquals("alipay", confirmPayType(money));
            // The alipay attempt ends in the failure toast here, yet the order was created and
            // kept as the current one.
            waitFor(() -> "支付失败，请重试".equals(latestToastText()));
            String order = server.lastOrderRefid("13800006002");
            assertEquals(order, UserManager.getInstance().getOrder_refid());
            runStartedServices();
            // Running the started services reports the payment result for that order, which the
            // server logs.
            waitFor(() -> server.log().contains("Payment result for order " + order + ": alipay 5000"));

            // One type pays at once.
            server.putMeta("{\"key\":\"v2_available_paytype\",\"value\":\"wechatpay\"}");
            money.findViewById(R.id.btn_pay).performClick();
            // A new order for the same phone shows paying began without the chooser, since only
            // one type is offered.
            waitFor(() -> !order.equals(server.lastOrderRefid("13800006002")));
            assertTrue(server.log().contains("Order " + server.lastOrderRefid("13800006002") + " created: vip via wechatpay by 13800006002"));
            assertNull(money.getSupportFragmentManager().findFragmentByTag("PayTypeDialogFragment"));

            // Alipay's success answer: the pay screen closes with RESULT_OK for the mine tab.
            Method aliAnswer = MoneyActivity.class.getDeclaredMethod("handleAliResult", Map.class);
            aliAnswer.setAccessible(true);
            aliAnswer.invoke(money, Collections.singletonMap("resultStatus", "9000"));
            assertEquals(Activity.RESULT_OK, shadowOf(money).getResultCode());
            assertTrue(money.isFinishing());
        } finally {
            server.putMeta(old);
        }
    }
}
