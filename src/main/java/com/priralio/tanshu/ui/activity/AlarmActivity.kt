package com.priralio.tanshu.ui.activity

import android.media.MediaPlayer
import android.os.Bundle
import android.widget.Button
import com.priralio.tanshu.R
import com.priralio.tanshu.base.BaseActivity

/**
 * Plays a looping siren at full volume; btn_alarm toggles it through AlarmClickListener.
 */
class AlarmActivity : BaseActivity() {

    /** Flipped by AlarmClickListener on every tap. */
    var isPlaying = false
    lateinit var player: MediaPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm)
        initToolBar(findViewById(com.chuangao.airtag.R.id.toolbar), "警报")
        player = MediaPlayer.create(this, R.raw.alarm)
        findViewById<Button>(R.id.btn_alarm).setOnClickListener(AlarmClickListener(this))
    }

    override fun onDestroy() {
        if (isPlaying) {
            player.stop()
        }
        player.release()
        super.onDestroy()
    }
}
