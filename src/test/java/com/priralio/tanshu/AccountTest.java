/*
 * Robolectric tests drive the login, settings, about and cancel-account screens through their
 * views, against the stub server that AppTestBase starts. They check toasts, SPUtils preferences,
 * the session held by UserManager, and the next activity each screen starts. Network replies reach
 * the UI through waitFor, which idles the main looper until a condition holds. The countdown check
 * moves the looper clock forward with idleFor. assertStarted checks the next activity an activity
 * started without launching it, while startNext also builds that activity.
 */
package com.priralio.tanshu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.priralio.tanshu.http.HttpConfig;
import com.priralio.tanshu.ui.activity.*;
import com.priralio.tanshu.util.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** SMS login, one-button bind and the settings screens (about, agreements, cancel, logout). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    @Test
    public void smsLoginRefusesBadInputAndCountsDown() {
        BindActivity bind = Robolectric.buildActivity(BindActivity.class).setup().get();
        EditText phone = bind.findViewById(R.id.login_phone_et);
        EditText code = bind.findViewById(R.id.login_pass_et);
        TextView send = bind.findViewById(R.id.sms_send_tv);

        // With ten digits, the send tap is refused with the phone-number toast, and no code is
        // requested for this number.
        phone.setText("1370013700");
        send.performClick();
        assertEquals(bind.getString(R.string.phone_numberconfirm), latestToastText());
        phone.setText("13700137001");
        send.performClick();
        // A valid number starts the countdown, and its first visible label is 59s.
        waitFor(() -> "59s".contentEquals(send.getText()));
        send.performClick(); // ignored during the countdown

        // An empty code field gets the code toast first. Once a code is typed, the next refusal is
        // about the unticked agreement box.
        bind.findViewById(R.id.login_btn).performClick();
        assertEquals(bind.getString(R.string.phone_smscode_confirm), latestToastText());
        code.setText("abc");
        bind.findViewById(R.id.login_btn).performClick();
        assertEquals(bind.getString(R.string.checkbox_toast_about_text), latestToastText());
        ((CheckBox) bind.findViewById(R.id.login_user_about)).setChecked(true);
        bind.findViewById(R.id.login_btn).performClick();
        // With the box ticked, "abc" goes to the server and the reply toast follows. Both fields
        // keep their text and no session is stored.
        waitFor(() -> "验证码错误".equals(latestToastText()));
        assertEquals("13700137001", phone.getText().toString());
        assertEquals("abc", code.getText().toString());
        assertFalse(UserManager.getInstance().isLogin());
        // one code sent: none for the short number, none for the tap during the countdown
        assertEquals(1, server.log().stream().filter(l -> l.startsWith("SMS code for 1370013700")).count());

        // each tick is posted a second after the previous one ran, so it lags a little behind the clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        // After 58 seconds the label can read anything from 0s to 2s, because of the lag. Three
        // more seconds end the countdown and bring back the send text, and another tap starts a
        // new countdown.
        assertTrue(send.getText().toString().matches("[0-2]s"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(bind.getString(R.string.send_sms), send.getText().toString());
        send.performClick();
        waitFor(() -> "59s".contentEquals(send.getText()));
    }

    @Test
    public void rightCodeLogsInOpensPaymentAndReturnsOk() {
        // With both extras set, the login below must end with MoneyActivity started and RESULT_OK
        // set on this activity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BindActivity.class)
                .putExtra("isToPay", true).putExtra("isFromMoneyActivity", true);
        BindActivity bind = Robolectric.buildActivity(BindActivity.class, intent).setup().get();
        ((EditText) bind.findViewById(R.id.login_phone_et)).setText("13800138002");
        bind.findViewById(R.id.sms_send_tv).performClick();
        // The stub server generates the code, so the test polls until the server holds one for
        // this number before typing it.
        waitFor(() -> server.smsCode("13800138002") != null);
        ((EditText) bind.findViewById(R.id.login_pass_et)).setText(server.smsCode("13800138002"));
        bind.findViewById(R.id.login_user_xieyi_tv).performClick(); // ticks the box
        bind.findViewById(R.id.login_btn).performClick();
        // The user config is fetched at the end of the login chain, so its arrival means the
        // token, refid and phone have already been written to preferences.
        waitFor(() -> UserManager.getInstance().getUserConfigInfo() != null);

        assertFalse(SPUtils.getInstance().getString("login_token").isEmpty());
        assertEquals(server.refidOf("13800138002"), SPUtils.getInstance().getString("user_refid"));
        assertEquals("13800138002", SPUtils.getInstance().getString("login_phonenumber"));
        assertFalse(UserManager.getInstance().isVisitor());
        assertStarted(bind, MoneyActivity.class);
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
    }

    @Test
    public void oneButtonBindFallsBackToSmsBinding() {
        BindActivity bind = Robolectric.buildActivity(BindActivity.class).setup().get();
        View oneButton = bind.findViewById(R.id.btn_onebtn_login);
        assertEquals(View.VISIBLE, oneButton.getVisibility());
        // The tap starts a second BindActivity, and that one hides its one-button entry, which
        // leaves only SMS login.
        oneButton.performClick();
        BindActivity sms = startNext(BindActivity.class);
        assertEquals(View.GONE, sms.findViewById(R.id.btn_onebtn_login).getVisibility());
    }

    @Test
    public void settingsOpensAboutAndAgreements() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Without a login, both the logout row and the cancel-account row are hidden.
        assertEquals(View.GONE, setting.findViewById(R.id.tv_logout).getVisibility());
        assertEquals(View.GONE, setting.findViewById(R.id.tv_cancel_account).getVisibility());
        int[] rows = {R.id.tv_privacy_agreement, R.id.tv_private_protocal, R.id.tv_membership_protocal};
        String[] names = {"privacy_agreement", "private_protocal", "membership_protocal"};
        // Before any meta settings are loaded, each agreement row opens a built-in address with
        // the _ca suffix. After loadMeta stores the server's settings, the same rows open pages
        // under the server's base URL.
        for (int i = 0; i < rows.length; i++) {
            setting.findViewById(rows[i]).performClick();
            assertEquals("https://download.app.example/agreements/" + names[i] + "_ca.html",
                    assertStarted(setting, WebViewActivity.class).getStringExtra(WebViewActivity.KEY_URL));
        }
        loadMeta();
        for (int i = 0; i < rows.length; i++) {
            setting.findViewById(rows[i]).performClick();
            assertEquals(server.baseUrl() + "/agreements/" + names[i] + ".html",
                    assertStarted(setting, WebViewActivity.class).getStringExtra(WebViewActivity.KEY_URL));
        }

        setting.findViewById(R.id.tv_about_tanshu).performClick();
        AboutActivity about = startNext(AboutActivity.class);
        assertEquals("当前版本 2.0.0.4", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        // The website row sends a view intent instead of opening WebViewActivity. The next started
        // intent therefore carries ACTION_VIEW with the server root as its data.
        about.findViewById(R.id.cl_website).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(server.baseUrl() + "/", web.getDataString());
    }

    @Test
    public void cancelAccountDeletesOnlyFromConfirm() throws Exception {
        login("13800138005");
        CancelAccountActivity cancel = Robolectric.buildActivity(CancelAccountActivity.class).setup().get();
        // The dialog's positive button keeps the account, and the session is left as it was.
        cancel.findViewById(R.id.tv_cancel_account).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_positive).performClick(); // "继续使用"
        assertSame(dialog, ShadowDialog.getLatestDialog()); // no "注销中" loading dialog
        assertTrue(UserManager.getInstance().isLogin());

        cancel.findViewById(R.id.tv_cancel_account).performClick();
        // Only the negative button deletes the account. The activity finishes once the server
        // drops the account, so the phone has no refid, the session is gone, and MainActivity is
        // started.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negtive).performClick(); // "确认注销"
        waitFor(cancel::isFinishing);
        assertNull(server.refidOf("13800138005"));
        assertFalse(UserManager.getInstance().isLogin());
        assertStarted(cancel, MainActivity.class);
    }

    @Test
    public void logoutBecomesVisitorEvenWhenVisitorLoginFails() throws Exception {
        String oldToken = login("13800138006").getToken();
        // Logging out swaps the member session for a new visitor login. The user is still logged
        // in, with a different token and no phone.
        SettingActivity setting = logout();
        assertTrue(UserManager.getInstance().isVisitor());
        assertTrue(UserManager.getInstance().isLogin());
        assertNotEquals(oldToken, UserManager.getInstance().getToken());
        assertTrue(UserManager.getInstance().getPhone().isEmpty());
        assertStarted(setting, MainActivity.class);
        // On a fresh settings screen the visitor sees no logout row, but the cancel-account row is
        // still shown.
        setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, setting.findViewById(R.id.tv_logout).getVisibility());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.tv_cancel_account).getVisibility());

        login("13800138007");
        HttpConfig.HOST = "http://127.0.0.1:1/rest/"; // the visitor login cannot reach the server
        setting = logout();
        // When the visitor login fails, the app ends fully logged out but still goes back to
        // MainActivity.
        assertFalse(UserManager.getInstance().isLogin());
        assertStarted(setting, MainActivity.class);
    }

    /**
     * This helper opens settings, requires the logout row to be visible, confirms the dialog with
     * its positive button, and waits until the activity finishes. Callers then check the next
     * screen with assertStarted.
     */
    private static SettingActivity logout() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View logout = setting.findViewById(R.id.tv_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        waitFor(setting::isFinishing);
        return setting;
    }

    /**
     * This reads the given activity's own shadow, so the intent is checked and returned but no
     * activity is built from it.
     */
    static Intent assertStarted(Activity from, Class<?> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }
}
