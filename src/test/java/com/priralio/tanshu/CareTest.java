/*
 * These tests drive MainActivity's care list and MyMessageActivity's request list against the stub
 * server, and set up each scenario through the app's own API. invite and handle each log in as one
 * user first, so the stored session is whoever acted last. Lists are laid out 10000 px tall so
 * every row is bound at once. Rows are then found by their visible text: row picks a person, and
 * requests prints one line per request.
 */
package com.priralio.tanshu;

import static android.view.View.MeasureSpec.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.priralio.tanshu.bean.EventBusBean;
import com.priralio.tanshu.bean.MessageItemBean;
import com.priralio.tanshu.bean.response.FriendRes;
import com.priralio.tanshu.http.*;
import com.priralio.tanshu.ui.activity.*;
import com.priralio.tanshu.ui.adapter.GuanxinAdapter;
import com.priralio.tanshu.ui.adapter.MessageAdapter;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;

/** The care list (MainActivity) and care requests (MyMessageActivity). */
@RunWith(RobolectricTestRunner.class)
public class CareTest extends AppTestBase {

    static ApiService api() {
        return HttpHelper.getApiService();
    }

    /** As from, asks to care for to. */
    static void invite(String from, String to, String relationship) throws Exception {
        // After login the session belongs to from, so the request is sent as from. A null
        // relationship leaves that key out of the body.
        login(from);
        api().careRequest(relationship == null ? Map.of("phone", to) : Map.of("phone", to, "relationship", relationship)).execute();
    }

    /** As phone, passes or rejects the pending request of from. */
    static void handle(String phone, String from, String action) throws Exception {
        login(phone);
        // Only pending requests (status 0) from the given phone are answered, using action as
        // given, such as "pass" or "reject". The session stays with phone afterwards.
        for (MessageItemBean r : api().getALlCareMeRequest().execute().body().getRequests()) {
            if (r.getStatus() == 0 && r.getUser().getPhone().equals(from)) {
                api().handleCareMeRequest(Map.of("requests", List.of(Map.of("refid", r.getRefid(), "action", action)))).execute();
            }
        }
    }

    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list laid out tall enough for every row. */
    static RecyclerView laid(Activity a, int id) {
        RecyclerView rv = a.findViewById(id);
        // An exact 1080 by 10000 px size makes the list far taller than its rows, so every row is
        // bound and getChildAt can reach any of them.
        rv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(10000, EXACTLY));
        rv.layout(0, 0, 1080, 10000);
        return rv;
    }

    static MainActivity main(int people) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This polls until the adapter holds the given count, and the user's own entry is included
        // in it.
        waitFor(() -> ((GuanxinAdapter) laid(main, R.id.rv_guanxin).getAdapter()).getData().size() == people);
        return main;
    }

    /** The care-list row named name, or null. */
    static View row(MainActivity main, String name) {
        RecyclerView rv = laid(main, R.id.rv_guanxin);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // The row's text must start with name followed by a line break. So 1391111000 does not
            // match a row that starts with 13911110001.
            if (visibleTexts(rv.getChildAt(i)).startsWith(name + "\n")) {
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void careListShowsPeopleOpensTracesInvitesAndRenames() throws Exception {
        String me = "13911110001", mom = "13911110002", kid = "13911110003", aunt = "13911110004";
        // Me invites mom as 妈妈 and mom accepts. handle leaves mom logged in, so the name 王芳 goes
        // on mom's own profile, and me's invite to the kid stays pending.
        invite(me, mom, "妈妈");
        handle(mom, me, "pass");
        api().putUserCurrent(Map.of("name", "王芳")).execute();
        server.addPosition(mom, 31.2, 121.5, System.currentTimeMillis());
        invite(me, kid, null);
        MainActivity main = main(3);

        assertEquals(me, main.getMySelf().getPhone());
        // The user's own row has no settings button. Mom's row has one, plus her position to four
        // decimals with longitude first.
        assertFalse(visibleTexts(row(main, me)).contains("设置"));
        String momRow = visibleTexts(row(main, "妈妈"));
        assertTrue(momRow.contains("设置") && momRow.contains("经度121.5000,纬度31.2000"));
        assertTrue(visibleTexts(row(main, kid)).contains("已追踪到" + kid + "的位置，点击查看"));
        // Before VIP, tapping a person opens MoneyActivity, and the first row's trace and
        // free-trial entries both carry the same fixed refId.
        row(main, "妈妈").performClick();
        assertEquals(MoneyActivity.class.getName(), next().getComponent().getClassName());
        RecyclerView rv = laid(main, R.id.rv_guanxin);
        for (int entry : new int[]{R.id.tv_trace, R.id.tv_free_trail}) {
            rv.getChildAt(0).findViewById(entry).performClick();
            assertEquals("111", next().getStringExtra("refId"));
        }

        // After vip the user has a paid order. The footer, the list's last child, sends an invite
        // to aunt, who then appears as a new row.
        vip(me);
        View footer = rv.getChildAt(rv.getChildCount() - 1);
        ((EditText) footer.findViewById(R.id.et_phone)).setText(aunt);
        footer.findViewById(R.id.btn_invite).performClick();
        waitFor(() -> row(main, aunt) != null);
        assertEquals("邀请已发送", latestToastText());
        // A pending row only shows a toast and starts nothing. Mom's row now opens TraceActivity
        // with her refid, her profile name, and longitude,latitude without padding.
        View pending = row(main, kid);
        assertTrue(visibleTexts(pending).contains("等待对方同意"));
        pending.performClick();
        assertEquals("等待对方同意", latestToastText());
        assertNull(next());
        row(main, "妈妈").performClick();
        Intent trace = next();
        assertEquals(TraceActivity.class.getName(), trace.getComponent().getClassName());
        assertEquals(server.refidOf(mom) + " 王芳 121.5,31.2", trace.getStringExtra("refId") + " "
                + trace.getStringExtra("name") + " " + trace.getStringExtra("geo"));

        // The settings button adds ModifyNameDialogFragment. idle lets that transaction commit
        // before the fragment is looked up by tag.
        row(main, "妈妈").findViewById(R.id.guanxin_set).performClick();
        idle();
        View rename = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ModifyNameDialogFragment")).requireView();
        ((EditText) rename.findViewById(R.id.et_name)).setText("老妈");
        rename.findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> row(main, "老妈") != null);

        // The self row's holder, bound again to another person, shows that person's settings button.
        RecyclerView.ViewHolder self = rv.getChildViewHolder(row(main, me));
        ((RecyclerView.Adapter) rv.getAdapter()).bindViewHolder(self, 2);
        assertTrue(visibleTexts(self.itemView).contains("设置"));
    }

    @Test
    public void careListWithoutAFooterShowsTheHeaderAndTheRows() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GuanxinAdapter adapter = new GuanxinAdapter(main);
        adapter.setData(List.of(new FriendRes()));
        ((RecyclerView) main.findViewById(R.id.rv_guanxin)).setAdapter(adapter);
        // A fresh adapter holding one empty FriendRes lays out as two children: the header and
        // that single row.
        assertEquals(2, laid(main, R.id.rv_guanxin).getChildCount());
    }

    /** A line per request: phone, comment, status label and "*" when it can be tapped. */
    static String requests(MyMessageActivity msg) {
        StringBuilder out = new StringBuilder();
        RecyclerView rv = laid(msg, R.id.rv_message);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View status = rv.getChildAt(i).findViewById(R.id.tv_status);
            // Lines shaped like yyyy-mm-dd are removed so the text does not depend on the day, and
            // the remaining lines are joined by spaces. A trailing * marks an enabled status view.
            out.append(visibleTexts(rv.getChildAt(i)).replaceAll("\\d{4}-\\d\\d-\\d\\d\n", "").replace('\n', ' '))
                    .append(status.isEnabled() ? "*\n" : "\n");
        }
        return out.toString();
    }

    @Test
    public void careRequestsAreListedAcceptedOrRejected() throws Exception {
        String me = "13911130001", a = "13911130002", b = "13911130003", c = "13911130004", d = "13911130005";
        login(me);
        ActivityController<MyMessageActivity> first = Robolectric.buildActivity(MyMessageActivity.class);
        synchronized (server) { // the server answers after this block
            // While this block holds the lock the reply cannot arrive, so the empty-list text is
            // not shown yet.
            first.setup();
            assertFalse(visibleTexts(laid(first.get(), R.id.rv_message)).contains("暂无消息"));
        }
        // Once the lock is released, the empty reply arrives and the empty-list text appears.
        waitFor(() -> visibleTexts(laid(first.get(), R.id.rv_message)).contains("暂无消息"));
        ShadowNotificationManager notifications = shadowOf(first.get().getSystemService(NotificationManager.class));
        // With notifications off, iv_open is shown. Each pause and resume checks again, and the
        // view is hidden once notifications are on.
        for (boolean enabled : new boolean[]{false, true}) {
            notifications.setNotificationsEnabled(enabled);
            first.pause().resume();
            assertEquals(enabled ? View.GONE : View.VISIBLE, first.get().findViewById(R.id.iv_open).getVisibility());
        }

        for (String from : new String[]{a, b, c, d}) {
            invite(from, me, null);
        }
        // Me also invites d, and d's acceptance below turns d's own request into an added one. a
        // is rejected, b is accepted, and c stays pending.
        invite(me, d, null);
        handle(me, a, "reject");
        handle(me, b, "pass");
        handle(d, me, "pass"); // covers d's own request to me
        server.addPosition(me, 31.2, 121.5, System.currentTimeMillis());
        // handle left d as the session, so me logs in again. The list shows the four requests
        // newest first: d added, c pending and tappable, b accepted, a rejected.
        login(me);
        MyMessageActivity msg = Robolectric.buildActivity(MyMessageActivity.class).setup().get();
        waitFor(() -> laid(msg, R.id.rv_message).getChildCount() == 4);
        String asked = " 请求关心你的位置 ";
        assertEquals(d + asked + "已添加 \n" + c + asked + "去处理 *\n" + b + asked + "已同意 \n" + a + asked + "已拒绝 \n", requests(msg));

        // Child 1 is c's pending request. Cancelling its dialog only closes the dialog.
        View status = laid(msg, R.id.rv_message).getChildAt(1).findViewById(R.id.tv_status);
        status.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.handle_request_cancel_bt).performClick();
        assertFalse(dialog.isShowing()); // and sends nothing: the server takes the acceptance below

        status.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.handle_request_ok_bt).performClick();
        // After OK, c's line reads ok and 已同意, a sticky guanxiList event is left for the care
        // list, and c appears among friends with relationship py.
        waitFor(() -> requests(msg).contains(c + " ok 已同意 \n"));
        assertEquals("guanxiList", EventBus.getDefault().getStickyEvent(EventBusBean.class).getMessage());
        assertTrue(api().getFriendList().execute().body().getFriends().stream()
                .anyMatch(f -> "py".equals(f.getRelationship()) && c.equals(f.getPhone())));

        // A request without a user, bound to a row that showed another, shows no phone.
        RecyclerView rv = laid(msg, R.id.rv_message);
        ((MessageAdapter) rv.getAdapter()).getData().set(1, new MessageItemBean());
        ((RecyclerView.Adapter) rv.getAdapter()).bindViewHolder(rv.getChildViewHolder(rv.getChildAt(0)), 1);
        assertFalse(visibleTexts(rv.getChildAt(0)).contains(d));

        // c, now a friend, sees me on the care list with the position added for me earlier, so
        // there are two entries counting c's own.
        login(c);
        assertTrue(visibleTexts(row(main(2), me)).contains("经度121.5000,纬度31.2000"));
    }
}
