/*
 * Plays one sound at a time from the app's assets through a single MediaPlayer kept in static
 * state. playSound reuses the player, stopping and resetting whatever was loaded before. pause and
 * resume toggle playback through the isPause flag. release frees the player, so the next playSound
 * builds a new one.
 */
package com.priralio.tanshu.util;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.blankj.utilcode.util.Utils;

import java.io.IOException;

public class MediaManager {
    private static MediaPlayer mMediaPlayer;
    private static boolean isPause;


    public static void playSound(String filePath, MediaPlayer.OnCompletionListener onCompletionListener) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            //设置一个error监听器
            mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
                // Resetting returns the player to idle so the next playSound can load a new
                // source; returning false makes MediaPlayer also call the completion listener.
                mMediaPlayer.reset();
                return false;
            });
        } else {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
            // setDataSource only works on an idle player, so a player that was already used has to
            // be reset first.
            mMediaPlayer.reset();
        }
        try {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            // openFd only opens assets stored uncompressed; otherwise the IOException is printed
            // and nothing plays.
            AssetFileDescriptor fileDescriptor = Utils.getApp().getAssets().openFd(filePath);
            mMediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(),
                    fileDescriptor.getLength());
            fileDescriptor.close();
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            isPause = true;
        }
    }

    public static void resume() {
        if (mMediaPlayer != null && isPause) {
            mMediaPlayer.start();
            isPause = false;
        }
    }

    public static void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
