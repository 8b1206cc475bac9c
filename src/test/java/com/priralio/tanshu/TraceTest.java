/*
 * Tests TraceActivity for the user's own trace, a friend's trace and the bundled demo trace, and
 * then the location-settings and guide screens. A before-hook moves the default time zone so that
 * local time is noon, and seed places positions on the test server at fixed minutes before that
 * moment. The map draws nothing under Robolectric, so the asserts read TraceActivity's fields by
 * reflection and check the text of the time bar, popups and guide views. The after-hook puts the
 * real zone back.
 */
package com.priralio.tanshu;

import static com.priralio.tanshu.CareTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.model.Polyline;
import com.blankj.utilcode.util.*;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.priralio.tanshu.datepicker.DateFormatUtils;
import com.priralio.tanshu.ui.activity.*;
import com.priralio.tanshu.ui.fragment.trace.HeightFragment;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.*;

/** Traces (TraceActivity, its stay-point and height tabs) and the location settings. */
@RunWith(RobolectricTestRunner.class)
public class TraceTest extends AppTestBase {

    /**
     * MIN is one minute in milliseconds; DAY is 1440 minutes, 86,400,000 ms.
     */
    static final long MIN = 60_000, DAY = 1440 * MIN;
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * The test start time from which every seeded point and picked window is measured.
     */
    private long now;

    /** Local time is noon, so today's window holds the last twelve hours whenever this runs. */
    @Before
    public void noon() {
        now = System.currentTimeMillis();
        // The offset is half a day minus how far UTC is into its day, so wall time lands at noon:
        // at 03:00 UTC now % DAY is 10,800,000 and the offset is 43,200,000 − 10,800,000 =
        // 32,400,000 ms, UTC+9, where 03:00 UTC reads 12:00. Offsets fall between −12 h and +12 h,
        // which fits an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (DAY / 2 - now % DAY), "noon"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Two 20-minute stays, a move and a point off the map between them, and a point of yesterday. */
    private void seed(String phone) {
        // Index 4 has latitude 0 and so longitude 121.5, the point off the map; the other
        // longitudes are 121.5 plus the latitude's fraction, for example 31.22 gives 121.72.
        double[] lat = {31.22, 31.22, 31.22, 31.225, 0, 31.23, 31.23, 31.23, 31.2};
        // Minutes before now: 300–280 and 240–220 are the two 20-minute stays, 260 is the move,
        // and 780 minutes (13 hours) falls before local midnight twelve hours ago, making it
        // yesterday's point.
        int[] ago = {300, 290, 280, 260, 250, 240, 230, 220, 780};
        for (int i = 0; i < ago.length; i++) {
            server.addPosition(phone, lat[i], 121.5 + lat[i] % 1, now - ago[i] * MIN);
        }
    }

    /** The map draws nothing here, so the tests read what TraceActivity handed to it. */
    static <T> T field(Object o, String name) {
        // Reads a private field by reflection; the caller's target type fixes T.
        return ReflectionHelpers.getField(o, name);
    }

    static TraceActivity trace(String refId) {
        // A null refId opens the user's own trace, a friend's refId theirs, and "111" the demo
        // trace.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TraceActivity.class).putExtra("refId", refId);
        return Robolectric.buildActivity(TraceActivity.class, i).setup().get();
    }

    /** The window the time bar shows. */
    static String window(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_start_time)).getText() + " - " + ((TextView) a.findViewById(R.id.tv_end_time)).getText();
    }

    static String fmt(long time) {
        return DateFormatUtils.long2Str(time, "yyyy-MM-dd HH:mm");
    }

    /** The tip of the latest popup window, or null. */
    static TextView popupTip(Activity a) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        // The last view added to the window manager is the newest popup; findViewById gives null
        // when it has no tip, which is what waitFor polls on.
        return views.get(views.size() - 1).findViewById(R.id.tv_tip);
    }

    @Test
    public void myTraceDrawsTodaysPositionsAndStaysAndVipPicksItsWindow() throws Exception {
        String me = "13922210001";
        login(me);
        seed(me);
        ActivityController<TraceActivity> trace = Robolectric.buildActivity(TraceActivity.class).setup();
        TraceActivity a = trace.get();
        // Without VIP the query button is hidden, and the VIP tip and open button show.
        assertEquals(View.GONE, a.findViewById(R.id.iv_query).getVisibility());
        assertTrue(a.findViewById(R.id.tv_vip_tip).isShown() && a.findViewById(R.id.tv_open_vip).isShown());
        for (int picker : new int[]{R.id.tv_start_time, R.id.tv_end_time_tip}) {
            a.findViewById(picker).performClick();
            assertEquals("仅会员可选时间段", latestToastText());
            assertEquals(MoneyActivity.class.getName(), next().getComponent().getClassName());
        }

        a.findViewById(R.id.tv_check_trace).performClick();
        waitFor(() -> field(a, "traceFragment") != null);
        // Nine seeded points, minus yesterday's and the one at latitude 0, leave 7.
        assertEquals(7, ((List<?>) field(a, "mAllPoints")).size()); // today's, on the map
        BottomSheetBehavior<?> sheet = field(a, "bottomSheetBehavior");
        assertEquals(SizeUtils.dp2px(80), sheet.getPeekHeight());
        idle();
        RecyclerView stays = laid(a, R.id.rv_stay_points);
        // The list holds the first stay, the move, and the second stay.
        assertEquals(3, stays.getChildCount());
        stays.getChildAt(1).performClick(); // the move between the stays: its end, the move, the point off the map, the next start
        assertEquals(4, ((Polyline) field(a, "mPolylineDot")).getPoints().size());

        a.findViewById(R.id.rb_height).performClick();
        idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof HeightFragment);

        sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With the sheet expanded, back only collapses it and the screen stays open.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        assertFalse(a.isFinishing());

        vip(me);
        // Cycling the lifecycle makes the screen read the new VIP status.
        trace.pause().stop().restart().start().resume();
        assertFalse(a.findViewById(R.id.tv_vip_tip).isShown() || a.findViewById(R.id.tv_open_vip).isShown());
        String tooLong = "时间跨度不能大于24小时", reversed = "开始时间必须早于结束时间";
        pick(a, R.id.tv_start_time, now - 2 * DAY); // the end follows the start
        // Start picked at now − 2 days makes the span too long, so the end becomes start + 1 day
        // and the too-long toast shows.
        assertEquals(tooLong + fmt(now - 2 * DAY) + " - " + fmt(now - DAY), latestToastText() + window(a));
        pick(a, R.id.tv_end_time, now + DAY); // capped at now, the start follows
        long t = System.currentTimeMillis(); // the clock has moved on during this test
        assertEquals(tooLong + fmt(t - DAY) + " - " + fmt(t), latestToastText() + window(a));
        // An end two days back is earlier than the start, so the start moves to a day before it, t
        // − 3 days.
        pick(a, R.id.tv_end_time_tip, t - 2 * DAY);
        assertEquals(reversed + fmt(t - 3 * DAY) + " - " + fmt(t - 2 * DAY), latestToastText() + window(a));
        // A start one hour ago is later than the end at t − 2 days, so the end moves up to the
        // current time.
        pick(a, R.id.tv_start_time_tip, now - 60 * MIN);
        assertEquals(reversed + fmt(now - 60 * MIN) + " - " + fmt(System.currentTimeMillis()), latestToastText() + window(a));
        a.findViewById(R.id.iv_query).performClick(); // nothing in the last hour
        // An empty window drops the trace fragment and sets the sheet's peek height to 0.
        waitFor(() -> sheet.getPeekHeight() == 0 && field(a, "traceFragment") == null);

        a.onBackPressed();
        // With the sheet collapsed, back closes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void friendsTraceAndTheNoTracePopups() throws Exception {
        String me = "13922220001", friend = "13922220002";
        invite(me, friend, null);
        // The friend accepts the invite, so my account may view the friend's trace.
        handle(friend, me, "pass");
        // A single recent point is not enough for a trace, so the own no-trace popup shows.
        server.addPosition(me, 31.2, 121.5, now - MIN);
        login(me);
        TraceActivity mine = trace(null);
        mine.findViewById(R.id.tv_check_trace).performClick();
        waitFor(() -> popupTip(mine) != null);
        assertEquals("未获取到轨迹，请确认手机权限设置是否正确，点击查看", popupTip(mine).getText().toString());
        // The own popup's tip opens the permission settings dialog.
        popupTip(mine).performClick();
        idle();
        assertNotNull(mine.getSupportFragmentManager().findFragmentByTag("PermissionSettingDialogFragment"));

        TraceActivity theirs = trace(server.refidOf(friend));
        theirs.findViewById(R.id.tv_check_trace).performClick();
        waitFor(() -> popupTip(theirs) != null);
        assertEquals("未获取到TA的轨迹，请确认对方手机权限设置是否正确，点击查看设置教程", popupTip(theirs).getText().toString());
        // The friend's popup leads to a web page instead.
        popupTip(theirs).performClick();
        assertEquals(WebViewActivity.class.getName(), next().getComponent().getClassName());
        // After seeding, asking again on the same screen draws the friend's 7 points.
        seed(friend);
        theirs.findViewById(R.id.tv_check_trace).performClick();
        waitFor(() -> field(theirs, "traceFragment") != null);
        assertEquals(7, ((List<?>) field(theirs, "mAllPoints")).size());
    }

    @Test
    public void demoTraceShowsTheBundledTraceOfYesterday() {
        // The demo needs no login or seeded data.
        TraceActivity demo = trace("111");
        String yesterday = DateFormatUtils.long2Str(now - DAY, "yyyy-MM-dd ");
        // The window runs from yesterday's midnight to the time of day of the fixed timestamp,
        // both formatted in the noon zone.
        assertEquals(yesterday + "00:00 - " + yesterday + DateFormatUtils.long2Str(1598844314000L, "HH:mm"), window(demo));
        assertEquals(30, ((List<?>) field(demo, "mAllPoints")).size());
        // The fragment exists right after setup, without pressing the check button.
        assertNotNull(field(demo, "traceFragment"));
    }

    /** Picks a date and time in the pickers the view opens. */
    static void pick(Activity a, int view, long time) {
        a.findViewById(view).performClick();
        // The calendar uses the default noon zone, so the dialogs get the same local date and time
        // that fmt shows; seconds are dropped, so picks are to the minute.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The time dialog only appears once the date is confirmed and the looper has run.
        idle();
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        clock.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void locationSettingsOpenSystemPagesWithGuides() {
        // Set before the activity is built, so the screen sees this brand from creation.
        ShadowBuild.setBrand("HUAWEI");
        LocationSettingActivity a = Robolectric.buildActivity(LocationSettingActivity.class).setup().get();
        int[] rows = {R.id.tv_run_background, R.id.tv_save_battery, R.id.tv_battery_warning};
        // Each entry pairs the system settings action started after the guide with the start of
        // that guide's text.
        String[][] pages = {{Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "请按照以下步骤操作\n1、在列表中找到【探鼠】"},
                {Settings.ACTION_BATTERY_SAVER_SETTINGS, "请确保【省电模式】、【超级省电】处于关闭状态\n已经关闭"},
                {Intent.ACTION_POWER_USAGE_SUMMARY, "请按照以下步骤操作\n1、点击耗电详情"}};
        for (int i = 0; i < rows.length; i++) {
            a.findViewById(rows[i]).performClick();
            // The row opens the guide screen first; the intent started after it must be the
            // matching system settings page.
            PermissionSettingGuideActivity guide = startNext(PermissionSettingGuideActivity.class);
            assertTrue(visibleTexts(guide.findViewById(android.R.id.content)).startsWith(pages[i][1]));
            assertEquals(pages[i][0], next().getAction());
        }
        Intent other = new Intent(a, PermissionSettingGuideActivity.class).putExtra("type", "other");
        // An unrecognised type shows only the header and the close button.
        assertEquals("请按照以下步骤操作\n我知道了\n", visibleTexts(Robolectric.buildActivity(
                PermissionSettingGuideActivity.class, other).setup().get().findViewById(android.R.id.content)));

        a.findViewById(R.id.tv_regular_help).performClick();
        assertTrue(visibleTexts(startNext(RegularHelpActivity.class).findViewById(android.R.id.content)).startsWith("常见问题"));

        a.findViewById(R.id.tv_permission_guide).performClick();
        idle();
        DialogFragment guidance = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("PermissionSettingDialogFragment");
        // Before guidance has been fetched, the dialog says there is none for this model.
        assertEquals("权限设置指引\n暂无该机型的设置指引\n我知道了\n", visibleTexts(guidance.requireView()));
        // Running the started services fetches the guidance into the "guidance" key; reopening the
        // dialog then shows steps for the brand set above.
        runStartedServices();
        waitFor(() -> !SPUtils.getInstance().getString("guidance").isEmpty());
        guidance.dismiss();
        a.findViewById(R.id.tv_permission_guide).performClick();
        idle();
        guidance = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("PermissionSettingDialogFragment");
        assertTrue(visibleTexts(guidance.requireView()).contains("关闭省电限制\n设置 > 电池 > 应用启动管理"));
    }
}
