/*
 * Shows a fake call screen whose only working controls are answer and hang up. On create it turns
 * the speakerphone off and switches to communication mode. Answering starts a chronometer from
 * zero and plays the call audio. Hanging up or pressing back restores normal mode. The player is
 * created lazily, and onDestroy stops and releases it.
 */
package com.priralio.tanshu.ui.activity

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.ToastUtils
import com.priralio.tanshu.R
import com.priralio.tanshu.util.StatusBarUtil
import com.priralio.tanshu.util.extension.registerOnClickListener

class DisguisedCallActivity : AppCompatActivity() {
    private val player: MediaPlayer by lazy {
        MediaPlayer.create(this, R.raw.disguised_call)
    }

    /**
     * Nullable because of the nullable cast, so every use goes through a safe call.
     */
    private var am: AudioManager? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtil.setTransparent(this, false)
        setContentView(R.layout.activity_disguised_call)

        am = getSystemService(Context.AUDIO_SERVICE) as AudioManager?

        am?.isSpeakerphoneOn = false
        // With the speakerphone off, communication mode routes the audio to the earpiece like a
        // real call.
        am?.mode = AudioManager.MODE_IN_COMMUNICATION

        initEvent()
    }

    private fun initEvent() {
        this.registerOnClickListener(
            arrayOf(
                findViewById(R.id.iv_hang_up),
                findViewById(R.id.iv_turn_on),
                findViewById(R.id.tv_mute),
                findViewById(R.id.tv_keyboard),
                findViewById(R.id.tv_hands_free),
                findViewById(R.id.tv_add),
                findViewById(R.id.tv_facetime),
                findViewById(R.id.tv_contact),
            )
        ) { v ->
            when (v.id) {
                // Hanging up restores the audio mode and finishes. Player cleanup happens in onDestroy.
                com.chuangao.airtag.R.id.iv_hang_up -> {
                    // The mode is reset before finishing; onDestroy only handles the player.
                    am?.mode = AudioManager.MODE_NORMAL
                    finish()
                }
                com.chuangao.airtag.R.id.iv_turn_on -> {
                    findViewById<ImageView>(R.id.iv_turn_on).visibility = View.GONE
                    findViewById<Chronometer>(R.id.chronometer).visibility = View.VISIBLE
                    // Setting the base to the current elapsed time makes the display count up from
                    // 00:00 at the moment of answering.
                    findViewById<Chronometer>(R.id.chronometer).base =
                        SystemClock.elapsedRealtime()
                    findViewById<Chronometer>(R.id.chronometer).start()
                    player.start()
                    // The first completion restarts playback and turns looping on, so from then on
                    // the player repeats by itself.
                    player.setOnCompletionListener {
                        player.start()
                        player.isLooping = true
                    }
                }
                else -> {
                    // Every other control only shows a toast.
                    ToastUtils.showShort("这里仅用来伪装")
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back leaves without hang-up, so it restores the normal audio mode too.
        am?.mode = AudioManager.MODE_NORMAL
        super.onBackPressed()
    }

    override fun onDestroy() {
        // onDestroy reads player, so the lazy player is created here if the call was never
        // answered and is then released at once.
        if (player.isPlaying) {
            player.stop()
        }
        player.release()
        super.onDestroy()
    }
}
