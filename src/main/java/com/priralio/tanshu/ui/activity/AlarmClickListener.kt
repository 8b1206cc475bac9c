/*
 * Toggles the alarm from the activity's button. Each click flips AlarmActivity's isPlaying flag,
 * restyles the button and pauses or restarts the activity's player. Starting forces the music
 * stream to maximum volume and rewinds to zero. A completion listener then restarts playback each
 * time the sound ends, so the alarm loops until a click pauses it.
 */
package com.priralio.tanshu.ui.activity

import android.media.AudioManager
import android.media.MediaPlayer
import android.view.View
import android.widget.Button
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.VolumeUtils
import com.priralio.tanshu.R

internal class AlarmClickListener(private val activity: AlarmActivity) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // isPlaying is the only state kept, so both branches must update the text, colour and
        // background together to keep the button in step.
        if (activity.isPlaying) {
            activity.findViewById<Button>(R.id.btn_alarm).text =
                activity.getString(R.string.open_alarm)
            activity.findViewById<Button>(R.id.btn_alarm)
                .setTextColor(ColorUtils.getColor(R.color.white))
            activity.findViewById<Button>(R.id.btn_alarm)
                .setBackgroundResource(R.drawable.bg_r26_fe386b)
            activity.isPlaying = false
            activity.player.pause()
        } else {
            activity.findViewById<Button>(R.id.btn_alarm).text =
                activity.getString(R.string.close_alarm)
            activity.findViewById<Button>(R.id.btn_alarm)
                .setTextColor(ColorUtils.getColor(R.color.fffe386b))
            activity.findViewById<Button>(R.id.btn_alarm)
                .setBackgroundResource(R.drawable.bg_r26_fe386b_stroke)
            activity.isPlaying = true
            // Raises the music stream to its maximum on every start, overriding whatever volume
            // the user had set.
            VolumeUtils.setVolume(AudioManager.STREAM_MUSIC, VolumeUtils.getMaxVolume(
                AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND)
            // Rewinding means a restart after a pause plays from the beginning, not from where it
            // stopped.
            activity.player.seekTo(0)
            activity.player.start()
            activity.player
                .setOnCompletionListener(AlarmClickListener.AlarmCompletionListener(this))
        }
    }

    // 播放结束后重新开始播放
    internal class AlarmCompletionListener(private val clickListener: AlarmClickListener) :
        MediaPlayer.OnCompletionListener {
        /**
         * Pausing does not fire completion, so a paused alarm stays silent.
         */
        override fun onCompletion(mp: MediaPlayer?) {
            clickListener.activity.player.start()
        }
    }
}
