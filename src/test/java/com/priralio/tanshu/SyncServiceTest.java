/*
 * Runs CommonIntentService's meta, domain and VIP-polling actions against the test server and
 * checks what they leave in SPUtils, HttpConfig and the app's broadcasts. Each action is started
 * through its static helper and then run with runStartedServices, and waitFor polls until the
 * background work has stored its result. The meta cases swap one server entry with putMeta and put
 * the old entry back in a finally block, so later code sees the usual meta even when an assert
 * fails.
 */
package com.priralio.tanshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.priralio.tanshu.http.HttpConfig;
import com.priralio.tanshu.http.HttpHelper;
import com.priralio.tanshu.ui.activity.MainActivity;
import com.priralio.tanshu.ui.activity.MoneyActivity;
import com.priralio.tanshu.util.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest extends AppTestBase {

    /**
     * Robolectric's application; started services and sent broadcasts are read from its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void metaStoresKnownKeysSkipsAMissingExtraAndANonNumericTimeStopsTheRest() {
        CommonIntentService.startActionMeta(app);
        runStartedServices();
        // shareUrl serves as the sign that the meta pass has finished storing.
        waitFor(() -> SPUtils.getInstance().contains("shareUrl"));
        assertEquals(60, SPUtils.getInstance().getInt("geoUploadMinTime"));
        assertEquals("800123456", SPUtils.getInstance().getString("payment_callback_issue_qq"));
        assertEquals("1", UserManager.getInstance().getShow_customer_service());

        SPUtils.getInstance().clear();
        // putMeta returns the entry it replaced, which the finally block puts back.
        String old = server.putMeta("{\"key\":\"geoUploadMinTime\",\"value\":\"sixty\"}");
        try {
            CommonIntentService.startActionMeta(app);
            runStartedServices();
            // The condition never holds, so the test expects waitFor to end by rethrowing the
            // service's parse failure instead of running out of time.
            assertThrows(NumberFormatException.class, () -> waitFor(() -> false));
        } finally {
            server.putMeta(old);
        }
        // Neither later key is stored: the bad number ends the loop, leaving the entries after it
        // unsaved.
        assertFalse(SPUtils.getInstance().contains("geoFetchMinTime"));
        assertFalse(SPUtils.getInstance().contains("shareUrl"));

        // An entry without an "extra" object.
        old = server.putMeta("{\"key\":\"payment_callback_issue\",\"value\":\"1\"}");
        try {
            CommonIntentService.startActionMeta(app);
            runStartedServices();
            // freetrail_value is stored after this entry, so seeing it means the missing extra did
            // not end the pass.
            waitFor(() -> SPUtils.getInstance().contains("freetrail_value"));
        } finally {
            server.putMeta(old);
        }
        assertEquals("1", SPUtils.getInstance().getString("payment_callback_issue_value"));
    }

    @Test
    public void domainWithAPortalRewritesTheHostOncePerDay() {
        // A host that cannot answer; the assert after handling shows the service replaced it.
        HttpConfig.HOST = "http://127.0.0.1:9/rest/";
        CommonIntentService.startActionDomain(app);
        CommonIntentService.startActionDomain(app);
        Intent domain = shadowOf(app).getNextStartedService();
        // The second call in the same day queued no service.
        assertNull(shadowOf(app).getNextStartedService());
        // The intent already came off the queue, so it is handled directly instead of through
        // runStartedServices.
        Robolectric.buildIntentService(CommonIntentService.class, domain).create().handleIntent();
        waitFor(() -> SPUtils.getInstance().contains("ads_splash"));
        assertEquals(server.baseUrl() + "/rest/", HttpConfig.HOST);
        assertEquals("5000000", SPUtils.getInstance().getString("ads_pangle_id"));
    }

    @Test
    public void vipPollingBroadcastsOnceWhileUnpaidAndStopsOncePaid() throws Exception {
        loadMeta();
        login("13900000001");
        // The main screen is set up so it is there to receive the broadcast and show the dialog.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SPUtils.getInstance().put("temp_vip", true);
        CommonIntentService.startActionPollingVip(app);
        runStartedServices();
        // 150 s of app time with nothing paid gives a single broadcast, not one per poll.
        poll(150);
        assertEquals(1, contactServiceBroadcasts());
        // The main screen tells the user with the payment-issue dialog; continuing opens the pay screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(SPUtils.getInstance().getString("payment_callback_issue_text"),
                ((TextView) dialog.findViewById(R.id.tv_dialog_message)).getText().toString());
        dialog.findViewById(R.id.btn_positive).performClick();
        assertEquals(MoneyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        login("13900000002");
        SPUtils.getInstance().put("temp_vip", true);
        CommonIntentService.startActionPollingVip(app);
        runStartedServices();
        poll(5);
        // Creates an order for the second user straight through the API; the server then marks it
        // paid while polling is running.
        HttpHelper.getApiService().wechatpay(Collections.singletonMap("serviceRefid", "vip")).execute();
        server.markPaid(server.lastOrderRefid("13900000002"));
        poll(150);
        // The count covers every broadcast in the test, so still 1 means the paid user's polling
        // sent none.
        assertEquals(1, contactServiceBroadcasts());
        assertFalse(SPUtils.getInstance().getBoolean("temp_vip"));
        assertTrue(UserManager.getInstance().isVip());
    }

    /** Lets the given seconds of app time pass, with the requests they start answered. */
    private static void poll(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            // Advancing the fake clock by a second fires any due polling timer, which starts its
            // request.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Real time for the HTTP threads to answer, since they do not run on the looper's fake
            // clock.
            Thread.sleep(40);
            // Runs the callbacks the answered requests posted back to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private long contactServiceBroadcasts() {
        // Counts over the whole test, not since the last call.
        return shadowOf(app).getBroadcastIntents().stream()
                .map(Intent::getAction).filter("contactService"::equals).count();
    }
}
