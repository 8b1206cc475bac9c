package com.priralio.tanshu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.SPUtils;
import com.priralio.tanshu.bean.reqest.LoginReq;
import com.priralio.tanshu.bean.response.LoginRes;
import com.priralio.tanshu.http.HttpConfig;
import com.priralio.tanshu.http.HttpHelper;
import com.priralio.tanshu.util.UserManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Points the app at an in-process stub server and gives tests the host's part: running the
 * services the app starts and letting callbacks reach the main thread.
 */
public abstract class AppTestBase {

    protected static StubServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null) {
            String seed = System.getProperty("start.seed");
            server = StubServer.start(0, seed == null ? null : Path.of(seed));
        }
        SPUtils.getInstance().put("domain", server.baseUrl());
        HttpConfig.APP_HOST = server.baseUrl();
        HttpConfig.HOST = server.baseUrl() + "/rest/";
        // The process lives on between tests while preferences are new: drop the cached session.
        Field instance = UserManager.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        EventBus.getDefault().removeAllStickyEvents();
    }

    /**
     * Idles the main looper until the condition holds, for at most ten seconds of real time (the
     * app's clock stands still meanwhile, so delayed posts wait for an explicit idleFor).
     */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Runs each CommonIntentService start the app made, as the system would. */
    protected static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildIntentService(CommonIntentService.class, intent).create().handleIntent();
        }
    }

    /** Logs in by SMS code through the app's own API, as BindActivity does, and stores the session. */
    protected static LoginRes login(String phone) throws Exception {
        HttpHelper.getApiService().getSMSCode(phone).execute();
        LoginReq req = new LoginReq();
        req.setPhone(phone);
        req.setCode(server.smsCode(phone));
        LoginRes res = HttpHelper.getApiService().login(req).execute().body();
        UserManager.getInstance().setPhone(phone);
        UserManager.getInstance().setToken(res.getToken());
        UserManager.getInstance().setRefId(res.getRefid());
        UserManager.getInstance().setIsVisitor(false);
        UserManager.getInstance().setUserConfigInfo(HttpHelper.getApiService().getMyCurrentConfig().execute().body());
        return res;
    }

    /** The next activity the app started, built and shown. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startNext(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " but was " + next,
                next != null && next.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The text of the latest toast: a plain toast's, or the one ToastUtils puts in its own view. */
    protected static String latestToastText() {
        shadowOf(Looper.getMainLooper()).idle();
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || ShadowToast.getTextOfLatestToast() != null) {
            return ShadowToast.getTextOfLatestToast();
        }
        return visibleTexts(toast.getView()).trim();
    }

    /** Fetches the server's meta settings through the app's service, as the splash screen does. */
    protected static void loadMeta() {
        CommonIntentService.startActionMeta(RuntimeEnvironment.getApplication());
        runStartedServices();
        waitFor(() -> SPUtils.getInstance().contains("shareUrl"));
    }

    /** Logs in as phone with a paid VIP order. */
    protected static void vip(String phone) throws Exception {
        login(phone);
        HttpHelper.getApiService().alipay(Collections.singletonMap("serviceRefid", "vip")).execute();
        server.markPaid(server.lastOrderRefid(phone));
        login(phone);
    }

    /** The texts a user sees in a view tree. */
    protected static String visibleTexts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
