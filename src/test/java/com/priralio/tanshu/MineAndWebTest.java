/*
 * Drives the mine tab of one MainActivity per test and the web page screen, checking shown texts,
 * started screens and calls to WeChat. The tab is reached through mineTab, which builds the
 * activity on first use and pauses and resumes it on later calls, so each check reads the tab
 * after a resume. Dialogs opened from the tab are child fragments found by tag. Web pages are
 * opened by openWeb, with the URL, title and loading flag passed as extras.
 */
package com.priralio.tanshu;

import static com.priralio.tanshu.AccountTest.assertStarted;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.SPUtils;
import com.priralio.tanshu.ui.activity.*;
import com.priralio.tanshu.util.UserManager;
import com.priralio.tanshu.util.WXUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/** The mine tab of the main screen and the web page screen. */
@RunWith(RobolectricTestRunner.class)
public class MineAndWebTest extends AppTestBase {

    /**
     * Built on the first mineTab call and kept for the test, so later taps and asserts reach the
     * same activity.
     */
    private ActivityController<MainActivity> main;

    private Fragment mineTab() {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
            main.get().findViewById(R.id.tv_tab_mine).performClick();
        } else {
            // Pausing and resuming lets the tab refresh from state changed since the last call,
            // such as a login or VIP.
            main.pause().resume();
        }
        return main.get().getSupportFragmentManager().findFragmentById(R.id.fl_mine);
    }

    private void assertShows(String texts) {
        String shown = visibleTexts(mineTab().requireView());
        // The shown text is used as the failure message, so a failing check prints what the tab
        // held.
        assertTrue(shown, shown.contains(texts));
    }

    private void tap(int id) {
        mineTab().requireView().findViewById(id).performClick();
        // Idling runs what the click posts, including dialog fragment transactions, before the
        // next lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View dialog(String tag) {
        // Fails with a NullPointerException when no child fragment has the tag.
        return mineTab().getChildFragmentManager().findFragmentByTag(tag).requireView();
    }

    @Test
    public void headerShowsLoginStateAndUnlockCard() throws Exception {
        assertShows("点击登录\n登录后获取更多服务\n功能未解锁\n解锁使用更多功能\n解锁\n");
        // A visitor has a token and the visitor flag, and the header asks them to bind a phone
        // instead of to log in.
        UserManager.getInstance().setToken("visitor");
        UserManager.getInstance().setIsVisitor(true);
        assertShows("点击绑定手机号\n绑定后获取更多服务\n");

        login("13900139001");
        assertShows("13900139001\n点击修改昵称\n");
        vip("13900139001");
        // The expiry shown is vip_expired_at, in epoch milliseconds, as a date in the system zone,
        // which LocalDate prints as year-month-day.
        LocalDate expiry = Instant.ofEpochMilli(UserManager.getInstance().getUserConfigInfo().getVip_expired_at())
                .atZone(ZoneId.systemDefault()).toLocalDate();
        assertShows("功能已解锁\n有效期至 " + expiry + "\n续费\n");
    }

    @Test
    public void renameSendsTheNameAndShowsTheServersName() throws Exception {
        login("13900139002");
        tap(R.id.tv_update_username);
        View dialog = dialog("ModifyNameDialogFragment");
        ((EditText) dialog.findViewById(R.id.et_name)).setText(" 小明 ");
        // The spaces around the typed name are trimmed before the name is stored and shown.
        dialog.findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> "小明".equals(UserManager.getInstance().getUserConfigInfo().getName()));
        assertShows("13900139002\n小明\n");

        // A name whose reply comes after the screen closed is still stored.
        tap(R.id.tv_update_username);
        dialog = dialog("ModifyNameDialogFragment");
        ((EditText) dialog.findViewById(R.id.et_name)).setText("小红");
        dialog.findViewById(R.id.tv_confirm).performClick();
        main.pause().stop().destroy();
        waitFor(() -> "小红".equals(UserManager.getInstance().getUserConfigInfo().getName()));
    }

    @Test
    public void shareSendsTheStoredUrlToWeChat() throws Exception {
        loadMeta();
        List<SendMessageToWX.Req> sent = new ArrayList<>();
        // The static WeChat API in WXUtils is swapped by reflection for a proxy that records every
        // sendReq request instead of calling WeChat.
        Field api = WXUtils.class.getDeclaredField("api");
        api.setAccessible(true);
        api.set(null, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (p, m, args) -> {
            if (m.getName().equals("sendReq")) {
                sent.add((SendMessageToWX.Req) args[0]);
            }
            // Methods returning boolean get false, since a null from a proxy for a primitive
            // return type throws when unboxed; every other method gets null.
            return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }));
        try {
            for (int choice : new int[]{R.id.tv_wx_timeline, R.id.tv_wx_session}) {
                tap(R.id.mine_share_tv);
                dialog("ShareDialogFragment").findViewById(choice).performClick();
            }
        } finally {
            // The field is set back to null even when a share throws, so no later test sees the
            // proxy.
            api.set(null, null);
        }
        assertEquals(2, sent.size());
        // Timeline was tapped first and chat session second, and the session share carries the
        // server's index page URL.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.get(0).scene);
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.get(1).scene);
        assertEquals(server.baseUrl() + "/index.html", ((WXWebpageObject) sent.get(1).message.mediaObject).webpageUrl);
    }

    @Test
    public void messagesAndContactsNeedLogin() throws Exception {
        tap(R.id.iv_msg);
        // Logged out, the message icon opens the bind screen with the one-button login extra set.
        assertTrue(assertStarted(main.get(), BindActivity.class).getBooleanExtra("isShowOneBtnLogin", false));
        tap(R.id.jingji_contact_tv);
        assertStarted(main.get(), BindActivity.class);
        login("13900139003");
        tap(R.id.iv_msg);
        // After login, the same taps open the message and add-contact screens.
        assertStarted(main.get(), MyMessageActivity.class);
        tap(R.id.jingji_contact_tv);
        assertStarted(main.get(), AddContactActivity.class);
    }

    @Test
    public void unlockAfterUnconfirmedPaymentOffersHelp() throws Exception {
        loadMeta();
        login("13900139004");
        // With temp_vip set, the renew tap shows the help dialog rather than the pay screen.
        SPUtils.getInstance().put("temp_vip", true);
        tap(R.id.btn_renewal);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(dialog.getWindow().getDecorView()).contains("支付成功但未解锁？请联系客服QQ处理"));
        dialog.findViewById(R.id.btn_negtive).performClick(); // "复制QQ号"
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The negative button copies the QQ number to the clipboard and confirms with a toast.
        assertEquals("800123456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功，打开QQ粘贴搜索", latestToastText());

        tap(R.id.btn_renewal);
        // A second renew tap shows the dialog again; its positive button continues to the pay
        // screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick(); // "继续解锁"
        assertStarted(main.get(), MoneyActivity.class);
    }

    @Test
    public void courseAndTutorialRowsOpenTheirPages() {
        loadMeta();
        tap(R.id.tv_setting_course);
        Intent course = assertStarted(main.get(), WebViewActivity.class);
        assertEquals(server.baseUrl() + "/guide.html", course.getStringExtra(WebViewActivity.KEY_URL));
        assertEquals("设置教程", course.getStringExtra(WebViewActivity.KEY_TITLE));
        tap(R.id.use_help_tv);
        // The help row opens the same guide with the tutorial anchor.
        assertEquals(server.baseUrl() + "/guide.html#tutorial",
                assertStarted(main.get(), WebViewActivity.class).getStringExtra(WebViewActivity.KEY_URL));
    }

    @Test
    public void webPageLoadsTheUrlWithTitleAndLoadingDialog() {
        String url = server.baseUrl() + "/guide.html";
        WebViewActivity web = openWeb(url, true);
        WebView view = web.findViewById(R.id.webview);
        TextView title = web.findViewById(com.chuangao.airtag.R.id.tv_title);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        assertEquals("教程", title.getText().toString());
        Dialog loading = ShadowDialog.getLatestDialog();
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // The loading dialog stays up at 60 percent and closes only at 100.
        chrome.onProgressChanged(view, 60);
        assertTrue(loading.isShowing());
        chrome.onProgressChanged(view, 100);
        assertFalse(loading.isShowing());
        // An empty received title keeps the title from the intent, while a non-empty one replaces
        // it.
        chrome.onReceivedTitle(view, "");
        assertEquals("教程", title.getText().toString());
        chrome.onReceivedTitle(view, "使用教程");
        assertEquals("使用教程", title.getText().toString());

        int shown = ShadowDialog.getShownDialogs().size();
        // With the loading flag false, no dialog is shown.
        openWeb(url, false);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void webPageHandsOtherSchemesAndDownloadsToApps() {
        WebViewActivity web = openWeb(server.baseUrl() + "/index.html", false);
        WebView view = web.findViewById(R.id.webview);
        WebViewClient client = shadowOf(view).getWebViewClient();
        String scan = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end";
        // An intent URL is claimed by the client but starts no screen here.
        assertTrue(client.shouldOverrideUrlLoading(view, scan));
        assertNull(shadowOf(web).getNextStartedActivity());

        // Other non-web schemes are claimed and handed to a started activity with the URL as its
        // data.
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://dl/business"));
        assertEquals("weixin://dl/business", shadowOf(web).getNextStartedActivity().getDataString());
        shadowOf(view).getDownloadListener().onDownloadStart(server.baseUrl() + "/app.apk", "ua", "", "application/vnd.android.package-archive", 10);
        Intent download = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.baseUrl() + "/app.apk", download.getDataString());

        // From here on, a start with no matching activity throws ActivityNotFoundException, as on
        // a device without the target app; the blob download must not crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(view).getDownloadListener().onDownloadStart("blob:" + server.baseUrl() + "/1", "ua", "", "text/plain", 10);
        // An app scheme that nothing handles is still claimed, and the user is told the app is not
        // installed.
        assertTrue(client.shouldOverrideUrlLoading(view, "tbopen://item"));
        assertEquals("您所打开的第三方App未安装！", latestToastText());
        // A plain web URL is not overridden, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(view, server.baseUrl() + "/service.html"));
    }

    private static WebViewActivity openWeb(String url, boolean loading) {
        // KEY_SHOW_LOADING decides whether a loading dialog is shown while the page loads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.KEY_URL, url).putExtra(WebViewActivity.KEY_TITLE, "教程")
                .putExtra(WebViewActivity.KEY_SHOW_LOADING, loading);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }
}
