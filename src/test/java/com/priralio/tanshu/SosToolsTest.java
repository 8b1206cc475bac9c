/*
 * Drives the alarm, fake voice message and fake call screens under Robolectric and checks their
 * sound, labels and audio mode. The before-hook makes every media source last one second. It also
 * appends each MediaPlayer the app creates to players in creation order, so a test reaches the
 * app's player by index. click performs a view click and then drains the main looper, so work the
 * click posted has run before the asserts read state. Each test ends by destroying its activity
 * and expecting its player in the END state, that is, released.
 */
package com.priralio.tanshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.priralio.tanshu.ui.activity.AlarmActivity;
import com.priralio.tanshu.ui.activity.DisguisedCallActivity;
import com.priralio.tanshu.ui.activity.DisguisedVoiceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Alarm, fake voice and fake call. */
@RunWith(RobolectricTestRunner.class)
public class SosToolsTest extends AppTestBase {

    /**
     * Filled by the create listener, oldest player first; JUnit builds a new test instance per
     * method, so each test starts with an empty list.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void recordPlayers() {
        // Every source lasts a second; assets are told apart by their offset in the package.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        // Maps an asset's descriptor to a string keyed only by its offset, so the DataSource that
        // asset() builds here compares equal to the one the app set when both open the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Without this idle, the click's posted work (view updates, player calls) would not have
        // run when the asserts look.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmPlaysLoudLoopsAndStops() {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 1 so that finding it at the maximum after the click shows the alarm
        // raised it.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class).setup();
        Activity activity = controller.get();
        Button button = activity.findViewById(R.id.btn_alarm);
        MediaPlayer player = players.get(0);

        click(activity, R.id.btn_alarm);
        assertTrue(player.isPlaying());
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("关闭警报", button.getText().toString());
        assertEquals(0xfffe386b, button.getCurrentTextColor());
        // Firing completion by hand stands for the sound reaching its end; the player still
        // playing afterwards means the alarm keeps going rather than stopping after one pass.
        shadowOf(player).invokeCompletionListener();
        assertTrue(player.isPlaying());

        // A mid-track position before stopping, so the 0 read after starting again shows a new
        // start rewinds instead of resuming at 600 ms.
        shadowOf(player).setCurrentPosition(600);
        click(activity, R.id.btn_alarm);
        assertFalse(player.isPlaying());
        assertEquals("开启警报", button.getText().toString());
        // Turning the alarm off restores both the label and the white text colour.
        assertEquals(0xffffffff, button.getCurrentTextColor());
        click(activity, R.id.btn_alarm);
        assertTrue(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());

        controller.pause().stop().destroy();
        // END means the player was released when the activity was destroyed.
        assertEquals(State.END, shadowOf(player).getState());
    }

    @Test
    public void fakeVoicePlaysEachAssetThroughOnePlayer() throws Exception {
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        String before = hhmm.format(new Date());
        ActivityController<DisguisedVoiceActivity> controller = Robolectric.buildActivity(DisguisedVoiceActivity.class).setup();
        Activity activity = controller.get();
        String shown = ((TextView) activity.findViewById(R.id.tv_time)).getText().toString();
        // A minute may pass between reading before and setup, so either minute is accepted; the
        // message shows what was on screen.
        assertTrue(shown, shown.equals(before) || shown.equals(hhmm.format(new Date())));

        click(activity, R.id.tv_voice1);
        assertEquals(View.GONE, activity.findViewById(R.id.dot_voice1).getVisibility());
        MediaPlayer player = players.get(0);
        // Both sides go through the offset transform, so this checks that the player holds the
        // voice1 asset.
        assertEquals(asset(activity, "voice1.mp3"), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        click(activity, R.id.tv_voice3);
        assertEquals(View.GONE, activity.findViewById(R.id.dot_voice3).getVisibility());
        // Still one player after switching messages: the screen reuses the first player and only
        // changes its source.
        assertEquals(1, players.size());
        assertEquals(asset(activity, "voice3.mp3"), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        // Leaving the screen stops the sound and coming back starts it again.
        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume();
        assertTrue(player.isPlaying());

        for (int id : new int[]{R.id.iv_keyboard, R.id.rtv_press, R.id.iv_emoji, R.id.iv_add}) {
            // Clearing toasts first ensures the text read belongs to this click and not to the
            // previous one.
            ShadowToast.reset();
            click(activity, id);
            assertEquals("这里仅用来伪装", latestToastText());
        }
        controller.pause().stop().destroy();
        assertEquals(State.END, shadowOf(player).getState());
    }

    private static DataSource asset(Context context, String name) throws Exception {
        // The descriptor is closed after use; only its offset matters to the comparison, through
        // the transform set in the before-hook.
        try (AssetFileDescriptor fd = context.getAssets().openFd(name)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    @Test
    public void fakeCallAnswersLoopsAndEnds() {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        ActivityController<DisguisedCallActivity> controller = Robolectric.buildActivity(DisguisedCallActivity.class).setup();
        Activity activity = controller.get();
        // Opening the screen alone switches the audio mode to in-communication, before anything is
        // answered.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        for (int id : new int[]{R.id.tv_mute, R.id.tv_keyboard, R.id.tv_hands_free, R.id.tv_add, R.id.tv_facetime, R.id.tv_contact}) {
            ShadowToast.reset();
            click(activity, id);
            assertEquals("这里仅用来伪装", latestToastText());
        }
        // The decoy buttons only toast, and no player exists until the call is answered.
        assertTrue(players.isEmpty());

        click(activity, R.id.iv_turn_on);
        assertEquals(View.GONE, activity.findViewById(R.id.iv_turn_on).getVisibility());
        TextView chronometer = activity.findViewById(R.id.chronometer);
        assertEquals(View.VISIBLE, chronometer.getVisibility());
        assertEquals("00:00", chronometer.getText().toString());
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        // As with the alarm, completion does not stop the sound, and isLooping shows looping is
        // set on the player.
        shadowOf(player).invokeCompletionListener();
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        click(activity, R.id.iv_hang_up);
        assertTrue(activity.isFinishing());
        // Hanging up restores the normal audio mode as well as finishing the screen.
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        controller.pause().stop().destroy();
        assertEquals(State.END, shadowOf(player).getState());

        // Back ends an answered call the same way.
        controller = Robolectric.buildActivity(DisguisedCallActivity.class).setup();
        click(controller.get(), R.id.iv_turn_on);
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        controller.pause().stop().destroy();
        // Index 1 is the second screen's player, since the listener appended it after the first
        // call's player.
        assertEquals(State.END, shadowOf(players.get(1)).getState());
    }
}
