/*
 * Buys the handbook and the loyalty test by WeChat pay against the test server and checks how each
 * screen changes once the order is paid. Payment goes through buyByWechat, which taps the pay
 * button, confirms the pay type dialog and reads the new order back from the server; the test then
 * marks that order paid. A screen learns of the payment from the pay reply, after a login, or when
 * the activity is restarted.
 */
package com.priralio.tanshu;

import static com.priralio.tanshu.VipPurchaseTest.confirmPayType;
import static com.priralio.tanshu.VipPurchaseTest.loginThrough;
import static com.priralio.tanshu.VipPurchaseTest.wechatAnswers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.SPUtils;
import com.priralio.tanshu.http.HttpHelper;
import com.priralio.tanshu.ui.activity.BindActivity;
import com.priralio.tanshu.ui.activity.FlbdActivity;
import com.priralio.tanshu.ui.activity.FlbdCourseActivity;
import com.priralio.tanshu.ui.activity.ZzcsActivity;
import com.priralio.tanshu.ui.activity.ZzcsResultActivity;
import com.priralio.tanshu.ui.activity.ZzcsTestActivity;
import com.priralio.tanshu.util.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HandbookLoyaltyTest extends AppTestBase {

    /** Taps the button, confirms the offered WeChat pay and returns the order the server made. */
    private static String buyByWechat(FragmentActivity screen, View button, String phone, String service) {
        button.performClick();
        // The pay type dialog is added asynchronously, so the test waits for its tag before
        // confirming it.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("PayTypeDialogFragment") != null);
        assertEquals("wechatpay", confirmPayType(screen));
        // The order refid comes from the server's record for the phone; the log line then ties it
        // to the service, pay type and phone.
        waitFor(() -> server.lastOrderRefid(phone) != null);
        String order = server.lastOrderRefid(phone);
        assertTrue(server.log().contains("Order " + order + " created: " + service + " via wechatpay by " + phone));
        return order;
    }

    @Test
    public void handbookBoughtByWechatOpensTheStoredPage() throws Exception {
        login("13800006101");
        loadMeta();
        FlbdActivity flbd = Robolectric.buildActivity(FlbdActivity.class).setup().get();
        TextView pay = flbd.findViewById(R.id.tv_pay);
        assertEquals("限时优惠  ¥19.9", pay.getText().toString());
        String order = buyByWechat(flbd, pay, "13800006101", "strategy001");
        server.markPaid(order);
        // Only after the order is marked paid and the WeChat answer for strategy001 is delivered
        // does the button switch to the view-handbook action.
        wechatAnswers(0, "strategy001");
        waitFor(() -> "查看宝典".equals(pay.getText().toString()));

        pay.performClick();
        FlbdCourseActivity course = startNext(FlbdCourseActivity.class);
        String url = shadowOf((WebView) course.findViewById(R.id.webview)).getLastLoadedUrl();
        // The course page loads the handbook page under the server's thirdservice path.
        assertEquals(server.baseUrl() + "/thirdservice/strategy001.html", url);
    }

    @Test
    public void handbookAsksForLoginAndRechecksAfterIt() throws Exception {
        login("13800006102");
        // The handbook is bought and paid through the API before the screen opens, and the user is
        // then logged out, so only the check made after login can find it.
        String order = HttpHelper.getApiService().wechatpay(Map.of("serviceRefid", "strategy001")).execute().body().getOrder_refid();
        server.markPaid(order);
        UserManager.getInstance().logout();

        FlbdActivity flbd = Robolectric.buildActivity(FlbdActivity.class).setup().get();
        TextView pay = flbd.findViewById(R.id.tv_pay);
        pay.performClick();
        loginThrough(startNext(BindActivity.class), "13800006102");
        waitFor(() -> "查看宝典".equals(pay.getText().toString()));
    }

    @Test
    public void loyaltyTestBoughtThenTakenShowsItsResult() throws Exception {
        login("13800006103");
        loadMeta();
        ActivityController<ZzcsActivity> controller = Robolectric.buildActivity(ZzcsActivity.class).setup();
        ZzcsActivity zzcs = controller.get();
        TextView button = zzcs.findViewById(R.id.btn_zzcs);
        TextView priceTip = zzcs.findViewById(R.id.tv_price_tip);
        waitFor(() -> "解锁测试 ¥6.60".equals(button.getText().toString()));
        assertEquals("限时优惠，原价¥19.90", priceTip.getText().toString());
        Spanned tip = (Spanned) priceTip.getText();
        // Only the original price inside the tip carries the strikethrough span.
        StrikethroughSpan strike = tip.getSpans(0, tip.length(), StrikethroughSpan.class)[0];
        assertEquals("¥19.90", tip.subSequence(tip.getSpanStart(strike), tip.getSpanEnd(strike)).toString());

        // Back from WeChat after paying, the screen finds the purchase.
        String order = buyByWechat(zzcs, button, "13800006103", "loyalTest001");
        // The order is paid only while the activity is stopped, so the new button text can come
        // only from a check made on restart or resume.
        controller.pause().stop();
        server.markPaid(order);
        controller.restart().resume();
        waitFor(() -> "开始测试".equals(button.getText().toString()));
        assertEquals(View.GONE, priceTip.getVisibility());
        assertEquals(View.GONE, zzcs.findViewById(R.id.tv_check_result).getVisibility());

        button.performClick();
        ZzcsTestActivity test = startNext(ZzcsTestActivity.class);
        // Five answers are tapped in order; together they must store a summed score of 60 in the
        // preferences file named by the user's refid.
        for (int choice : new int[]{0, 0, 1, 1, 2}) {
            ((ViewGroup) test.findViewById(R.id.ll_options)).getChildAt(choice).performClick();
        }
        assertEquals(60, SPUtils.getInstance(UserManager.getInstance().getRefId()).getInt("zzcs_sum_score"));
        ZzcsResultActivity result = startNext(ZzcsResultActivity.class);
        assertEquals("得分：60", ((TextView) result.findViewById(R.id.tv_score)).getText().toString());
        assertEquals("比较用心", ((TextView) result.findViewById(R.id.tv_result_title)).getText().toString());

        // After the test has been taken, coming back to the screen offers a retake and shows the
        // result link.
        controller.pause().stop();
        controller.restart().resume();
        waitFor(() -> "重新测试".equals(button.getText().toString()));
        assertEquals(View.VISIBLE, zzcs.findViewById(R.id.tv_check_result).getVisibility());
    }

    @Test
    public void loyaltyTestFallsBackToTheBundledConfig() {
        // The loyalTest001 key points at missing.json on the test server, and no login or meta is
        // loaded; the screen must still fill its button, description and original price, here with
        // one decimal.
        SPUtils.getInstance().put("loyalTest001", server.baseUrl() + "/thirdservice/missing.json");
        ZzcsActivity zzcs = Robolectric.buildActivity(ZzcsActivity.class).setup().get();
        TextView button = zzcs.findViewById(R.id.btn_zzcs);
        waitFor(() -> "解锁测试 ¥9.9".equals(button.getText().toString()));
        assertEquals("测一测TA对你有多专一", ((TextView) zzcs.findViewById(R.id.tv_desc)).getText().toString());
        assertEquals("原价¥29.9", ((TextView) zzcs.findViewById(R.id.tv_price_tip)).getText().toString());
    }
}
