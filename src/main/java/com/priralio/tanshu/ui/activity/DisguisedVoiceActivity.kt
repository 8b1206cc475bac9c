/*
 * Shows a fake chat screen titled with a fixed contact name and the current time as HH:mm. Three
 * voice bubbles each play a named clip through MediaManager. Tapping a bubble hides its unread dot
 * and starts the clip with an empty completion callback, while every other control only shows a
 * toast. MediaManager follows the lifecycle: paused in onPause, resumed in onResume and released
 * in onDestroy.
 */
package com.priralio.tanshu.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.priralio.tanshu.R
import com.priralio.tanshu.base.BaseActivity
import com.priralio.tanshu.util.MediaManager
import com.priralio.tanshu.util.extension.registerOnClickListener
import com.priralio.tanshu.view.widget.RoundTextView

class DisguisedVoiceActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disguised_voice)
        initToolBar(findViewById(R.id.toolbar), "亲爱的")

        // The time is set once at creation and never refreshed while the screen stays open.
        val sDateFormat = TimeUtils.getSafeDateFormat("HH:mm")
        findViewById<TextView>(R.id.tv_time).text =
            TimeUtils.millis2String(TimeUtils.getNowMills(), sDateFormat)

        this.registerOnClickListener(
            arrayOf(
                findViewById<TextView>(R.id.tv_voice1),
                findViewById<TextView>(R.id.tv_voice2),
                findViewById<TextView>(R.id.tv_voice3),
                findViewById<ImageView>(R.id.iv_keyboard),
                findViewById<RoundTextView>(R.id.rtv_press),
                findViewById<ImageView>(R.id.iv_emoji),
                findViewById<ImageView>(R.id.iv_add),
            )
        ) { view ->
            when (view.id) {
                com.chuangao.airtag.R.id.tv_voice1 -> {
                    // Once hidden, the dot is never shown again by this code, so replaying the
                    // clip leaves it gone.
                    findViewById<ImageView>(R.id.dot_voice1).visibility = View.GONE
                    MediaManager.playSound("voice1.mp3") {
                    }
                }
                com.chuangao.airtag.R.id.tv_voice2 -> {
                    findViewById<ImageView>(R.id.dot_voice2).visibility = View.GONE
                    MediaManager.playSound("voice2.mp3") {
                    }
                }
                com.chuangao.airtag.R.id.tv_voice3 -> {
                    findViewById<ImageView>(R.id.dot_voice3).visibility = View.GONE
                    MediaManager.playSound("voice3.mp3") {
                    }
                }
                else -> {
                    ToastUtils.showShort("这里仅用来伪装")
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausing here stops a clip from playing on while the screen is hidden.
        MediaManager.pause()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs on first start, before any clip has been played.
        MediaManager.resume()
    }

    override fun onDestroy() {
        // MediaManager is released before super.onDestroy, so no clip outlives the screen.
        MediaManager.release()
        super.onDestroy()
    }
}
