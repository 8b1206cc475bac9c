/*
 * Drives the emergency-contact and SOS screens under Robolectric against the test server, checking
 * both what the screens show and what the server stores. Contacts are seeded and read back through
 * the app's own API service, while the screens are driven by clicks. The add dialog is looked up
 * by its fragment tag after the main looper is idled, and list rows are read only after the
 * RecyclerView has been measured and laid out. Each test logs in or buys VIP first, since without
 * them the screens send the user to the bind or pay screen.
 */
package com.priralio.tanshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.priralio.tanshu.bean.response.ContactRes;
import com.priralio.tanshu.http.HttpConfig;
import com.priralio.tanshu.http.HttpHelper;
import com.priralio.tanshu.ui.activity.AddContactActivity;
import com.priralio.tanshu.ui.activity.AlarmActivity;
import com.priralio.tanshu.ui.activity.DisguisedCallActivity;
import com.priralio.tanshu.ui.activity.DisguisedVoiceActivity;
import com.priralio.tanshu.ui.activity.BindActivity;
import com.priralio.tanshu.ui.activity.MoneyActivity;
import com.priralio.tanshu.ui.activity.SOSActivity;
import com.priralio.tanshu.ui.activity.SelectContactActivity;
import com.priralio.tanshu.ui.adapter.ContactAdpter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Emergency contacts and SOS. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyContactTest extends AppTestBase {

    /**
     * Posts a contact straight through the API service and ignores the reply, so a screen opened
     * afterwards has a contact to load.
     */
    private static void addContact(String phone, String relationship) throws Exception {
        HttpHelper.getApiService().uploadSOSContact(Map.of("phone", phone, "relationship", relationship)).execute();
    }

    /**
     * The checked IOException is rethrown unchecked so this call can sit inside the lambdas given
     * to waitFor.
     */
    private static List<ContactRes> contacts() {
        try {
            return HttpHelper.getApiService().getSOSContact().execute().body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Idles the main looper first, because showing a DialogFragment commits its transaction
     * asynchronously. It returns null when no dialog with that tag is attached, which tests use to
     * check that a dialog was dismissed or never opened.
     */
    private static DialogFragment dialog(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AddContactDialogFragment");
    }

    /** Fills the add dialog and confirms it. */
    private static void fill(DialogFragment dialog, String phone, String relationship) {
        View v = dialog.requireView();
        ((EditText) v.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) v.findViewById(R.id.et_relationship)).setText(relationship);
        v.findViewById(R.id.tv_confirm).performClick();
        // Idling runs what the confirm posts to the main thread before the caller checks toasts or
        // whether the dialog is gone.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rows(Activity activity) {
        RecyclerView rv = activity.findViewById(R.id.rv_contact);
        // The list gets a fixed 1080x1920 size and is laid out by hand so its rows are bound to
        // views; otherwise the RecyclerView has no children to read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return visibleTexts(rv);
    }

    private static void clickInRow(Activity activity, int position, int id) {
        // Lays the list out first, since findViewHolderForAdapterPosition returns null for a
        // position with no bound row.
        rows(activity);
        RecyclerView rv = activity.findViewById(R.id.rv_contact);
        rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
    }

    @Test
    public void contactListAddsAndDeletes() throws Exception {
        login("13500000001");
        addContact("13600000001", "妈妈");
        AddContactActivity activity = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        waitFor(() -> rows(activity).equals("妈妈\n13600000001\n添加紧急联系人\n"));

        activity.findViewById(R.id.btn_add).performClick();
        // A ten-digit number is refused with a toast and the dialog stays open, so the next fill
        // finds it again; the eleven-digit number then closes it.
        fill(dialog(activity), "1360000000", "爸爸");
        assertEquals("请输入正确的手机号", latestToastText());
        fill(dialog(activity), "13600000002", "爸爸");
        assertNull(dialog(activity));
        waitFor(() -> rows(activity).contains("爸爸"));
        assertEquals(2, contacts().size());

        clickInRow(activity, 0, R.id.iv_delete);
        // Tapping delete only asks for confirmation; the server keeps both contacts until the
        // positive button is pressed.
        assertEquals(2, contacts().size());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        // The main looper is advanced a second so the removal shows before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("爸爸\n13600000002\n添加紧急联系人\n", rows(activity));
        waitFor(() -> "删除成功".equals(latestToastText()));
        // The remaining server contact is the one added through the dialog, so the first row was
        // the one deleted.
        assertEquals("13600000002", contacts().get(0).getPhone());

        // A row without a refid goes from the list only.
        ContactRes local = new ContactRes();
        local.setRelationship("弟弟");
        local.setPhone("13600000005");
        ((ContactAdpter) ((RecyclerView) activity.findViewById(R.id.rv_contact)).getAdapter()).addData(local);
        // The local row lands at position 1, after the one remaining contact.
        clickInRow(activity, 1, R.id.iv_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(rows(activity).contains("弟弟"));
        // The server count stays at one, so deleting the local row made no server delete.
        assertEquals(1, contacts().size());
    }

    @Test
    public void emptyViewOnlyWithoutContactsAndChecksVip() throws Exception {
        login("13500000002");
        AddContactActivity activity = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        waitFor(() -> rows(activity).equals("暂无紧急联系人\n添加紧急联系人\n"));
        activity.findViewById(R.id.tv_add).performClick();
        // Without VIP, the add tap opens no dialog and goes to the pay screen instead.
        assertNull(dialog(activity));
        startNext(MoneyActivity.class);

        vip("13500000002");
        activity.findViewById(R.id.tv_add).performClick();
        fill(dialog(activity), "13600000003", "姐姐");
        waitFor(() -> rows(activity).equals("姐姐\n13600000003\n添加紧急联系人\n"));
    }

    @Test
    public void pickFriendForContact() throws Exception {
        login("13500000005");
        // The first phone is made a contact with an empty relationship, so the picker must mark it
        // as already added.
        addContact("13600000006", "");
        for (String p : new String[]{"13600000006", "13600000007"}) {
            // Each phone gets a care request whose relationship ends with charAt(10), the last
            // digit of the eleven-digit phone: 13600000006 gives 朋友6.
            HttpHelper.getApiService().careRequest(Map.of("phone", p, "relationship", "朋友" + p.charAt(10))).execute();
        }
        AddContactActivity activity = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        waitFor(() -> rows(activity).contains("13600000006"));
        activity.findViewById(R.id.btn_add).performClick();
        DialogFragment dialog = dialog(activity);
        dialog.requireView().findViewById(R.id.tv_select).performClick();
        // The start request is peeked, not consumed, so startNext can still take it and the
        // request can later be paired with the picker's result.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        SelectContactActivity select = startNext(SelectContactActivity.class);
        waitFor(() -> rows(select).contains("朋友7"));
        // The picker lists the user's own phone first, then each friend by relationship with the
        // middle four digits starred; the friend who is already a contact reads 已添加 and its button
        // is disabled.
        assertEquals("13500000005\n135****0005\n添加\n朋友6\n136****0006\n已添加\n朋友7\n136****0007\n添加\n",
                rows(select));
        RecyclerView rv = select.findViewById(R.id.rv_contact);
        assertFalse(rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_add).isEnabled());
        clickInRow(select, 2, R.id.tv_add);
        assertTrue(select.isFinishing());
        // The picker's result code and intent are handed to the add screen by hand against the
        // captured request, because the two activities are built separately.
        shadowOf(activity).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("13600000007", ((EditText) dialog.requireView().findViewById(R.id.et_phone)).getText().toString());
    }

    @Test
    public void sosEntriesNeedLoginThenVip() throws Exception {
        // The SOS screen is opened before any login, so sending goes to the bind screen.
        SOSActivity activity = Robolectric.buildActivity(SOSActivity.class).setup().get();
        activity.findViewById(R.id.btn_now_send).performClick();
        startNext(BindActivity.class);
        login("13500000010");
        // Logged in but without VIP, both help and add lead to the pay screen and no add dialog
        // opens.
        activity.findViewById(R.id.tv_help).performClick();
        startNext(MoneyActivity.class);
        activity.findViewById(R.id.ll_add).performClick();
        startNext(MoneyActivity.class);
        assertNull(dialog(activity));

        vip("13500000010");
        // Gives every media source a 1000 ms duration and no preparation delay, so the alarm
        // screen's player can be prepared under the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.findViewById(R.id.tv_alarm).performClick();
        startNext(AlarmActivity.class);
        activity.findViewById(R.id.tv_voice).performClick();
        startNext(DisguisedVoiceActivity.class);
        activity.findViewById(R.id.tv_call).performClick();
        startNext(DisguisedCallActivity.class);
    }

    @Test
    public void sendNowWithoutContactsOffersAdd() throws Exception {
        vip("13500000011");
        SOSActivity activity = Robolectric.buildActivity(SOSActivity.class).setup().get();
        activity.findViewById(R.id.btn_now_send).performClick();
        // With no contacts, sending now shows a dialog that offers to add one; its add button
        // opens the add dialog on the SOS screen.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_add) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_add).performClick();
        fill(dialog(activity), "13600000011", "老公");
        waitFor(() -> "添加成功".equals(latestToastText()));
        assertEquals("老公", contacts().get(0).getRelationship());

        activity.findViewById(R.id.ll_add).performClick();
        fill(dialog(activity), "13600000012", "老婆");
        waitFor(() -> contacts().size() == 2);
    }

    @Test
    public void sendNowSendsToEachContactOrShowsFailure() throws Exception {
        vip("13500000012");
        addContact("13600000013", "a");
        addContact("13600000014", "b");
        SOSActivity activity = Robolectric.buildActivity(SOSActivity.class).setup().get();
        activity.findViewById(R.id.btn_now_send).performClick();
        waitFor(() -> "求救信息已发送给紧急联系人".equals(latestToastText()));
        // The server logs one SOS line per contact, so two contacts give exactly two lines from
        // this user.
        assertEquals(2, server.log().stream().filter(l -> l.startsWith("SOS from 13500000012")).count());

        // The success toast is cleared so that only the failure toast can satisfy the wait below.
        ShadowToast.reset();
        activity.findViewById(R.id.btn_now_send).performClick();
        // The contacts load, then the send meets a server that is gone.
        HttpConfig.HOST = "http://127.0.0.1:1/rest/";
        waitFor(() -> "求救信息发送失败，请重试".equals(latestToastText()));
    }
}
