/*
 * Runs the splash screen from a first start: the config download fills preferences, the agreement
 * dialog appears after a delay, and agreeing starts the main screen and stores the answer so a
 * second launch skips the dialog. The second test feeds the config request a web page and forces
 * reading of the agreement, and the path to the main screen must still hold.
 */
package com.priralio.tanshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.priralio.tanshu.http.HttpConfig;
import com.priralio.tanshu.ui.activity.MainActivity;
import com.priralio.tanshu.ui.activity.SplashActivity;
import com.priralio.tanshu.ui.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {

    @Test
    public void firstRunFetchesConfigThenAgreementLeadsToMainAndIsNotAskedAgain() {
        SPUtils sp = SPUtils.getInstance();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Services the splash started are run so their config fetch can fill the preferences.
        runStartedServices();
        waitFor(() -> sp.contains("shareUrl") && sp.contains("toast_tips_disagree"));
        assertEquals(server.baseUrl(), sp.getString("domain"));
        assertEquals(server.baseUrl() + "/index.html", sp.getString("shareUrl"));

        // The dialog is expected only after 1.1 s of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.btn_disagree).performClick();
        assertEquals(sp.getString("toast_tips_disagree"), latestToastText());
        assertTrue(dialog.isShowing());
        // Disagreeing shows the stored toast text, keeps the dialog up and starts no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        TextView links = dialog.findViewById(R.id.tv_agreement);
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class);
        // The first clickable span in the agreement text opens the privacy agreement URL held in
        // the preferences.
        spans[0].onClick(links);
        assertEquals(sp.getString("url_privacy_agreement"),
                startNext(WebViewActivity.class).getIntent().getStringExtra(WebViewActivity.KEY_URL));

        dialog.findViewById(R.id.btn_agree).performClick();
        assertTrue(sp.getBoolean("show_agreement_dialog"));
        startNext(MainActivity.class);

        // A second splash start must show no new dialog and go straight to the main screen.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        startNext(MainActivity.class);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aDomainConfigThatIsNotJsonAndForcedReadingOfAPageWithNothingToScrollStillLeadToMain() {
        SPUtils sp = SPUtils.getInstance();
        HttpConfig.APP_HOST = server.baseUrl() + "/index.html?"; // the config request gets a page
        Robolectric.buildActivity(SplashActivity.class).setup();
        runStartedServices();
        waitFor(() -> sp.contains("shareUrl"));
        // Forced reading is turned on after the config is stored and before the dialog appears.
        sp.put("toast_tips2_forceRead", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = dialog.findViewById(R.id.webview);
        // Reporting progress 100 finishes loading; with forced reading on, agree must still lead
        // to the main screen although the page never scrolled.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        dialog.findViewById(R.id.btn_agree).performClick();
        startNext(MainActivity.class);
    }
}
